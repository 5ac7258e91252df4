/*
 * Builds one multipart/form-data body from parts and can report its exact byte length before
 * writing it, so a Content-Length can be set first. Each part writes a header block, then the data
 * its subclass supplies through sendData, then a CRLF. sendParts writes every part and then the
 * closing delimiter, and lengthOfParts adds up the same pieces without writing. Subclasses must
 * keep lengthOfData equal to the number of bytes sendData writes, or the two totals disagree.
 */
package de.sydevia.smartdrive.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * One part of a multipart/form-data body: its headers, then its data, framed by the boundary.
 */
public abstract class Part
{
	protected static final String CRLF = "\r\n";
	protected static final String DASHES = "--";

	private final String mName;
	private final String mContentType;
	private final String mCharset;
	private final String mTransferEncoding;

	protected Part(String name, String contentType, String charset, String transferEncoding)
	{
		// Only the name is required; a null content type, charset or transfer encoding just leaves
		// its header line out.
		if (name == null) {
			throw new IllegalArgumentException("part name must not be null");
		}
		mName = name;
		mContentType = contentType;
		mCharset = charset;
		mTransferEncoding = transferEncoding;
	}

	/** The file name for the Content-Disposition header, or null for a plain field. */
	protected String getFileName()
	{
		return null;
	}

	protected abstract long lengthOfData() throws IOException;

	protected abstract void sendData(OutputStream out) throws IOException;

	/**
	 * For boundary "xyz" and a plain field named "title" with no content type, this gives
	 * "--xyz\r\nContent-Disposition: form-data; name=\"title\"\r\n\r\n"; the final blank line
	 * separates the headers from the data.
	 */
	private byte[] header(String boundary) throws UnsupportedEncodingException
	{
		StringBuilder sb = new StringBuilder();
		sb.append(DASHES).append(boundary).append(CRLF);
		sb.append("Content-Disposition: form-data; name=\"").append(mName).append('"');
		if (getFileName() != null) {
			sb.append("; filename=\"").append(getFileName()).append('"');
		}
		sb.append(CRLF);
		if (mContentType != null) {
			sb.append("Content-Type: ").append(mContentType);
			if (mCharset != null) {
				sb.append("; charset=").append(mCharset);
			}
			sb.append(CRLF);
		}
		if (mTransferEncoding != null) {
			sb.append("Content-Transfer-Encoding: ").append(mTransferEncoding).append(CRLF);
		}
		sb.append(CRLF);
		// The header is encoded as UTF-8 here, and length() counts these same bytes, so non-ASCII
		// names count correctly.
		return sb.toString().getBytes("UTF-8");
	}

	void send(OutputStream out, String boundary) throws IOException
	{
		out.write(header(boundary));
		sendData(out);
		out.write(CRLF.getBytes("US-ASCII"));
	}

	long length(String boundary) throws IOException
	{
		// This must match send() byte for byte: the header, the data, and 2 bytes for the trailing
		// CRLF.
		return header(boundary).length + lengthOfData() + CRLF.length();
	}

	static void sendParts(OutputStream out, Part[] parts, String boundary) throws IOException
	{
		for (Part part : parts) {
			part.send(out, boundary);
		}
		// A boundary followed by two dashes marks the end of the body; for boundary "xyz" this
		// line is "--xyz--\r\n".
		out.write((DASHES + boundary + DASHES + CRLF).getBytes("US-ASCII"));
		out.flush();
	}

	static long lengthOfParts(Part[] parts, String boundary) throws IOException
	{
		long total = 0;
		for (Part part : parts) {
			total += part.length(boundary);
		}
		// For boundary "xyz" the closing line adds 9 to the sum of the part lengths.
		return total + (DASHES + boundary + DASHES + CRLF).length();
	}

	/**
	 * The whole body is held in memory here, so this suits only small bodies.
	 */
	static byte[] toBytes(Part[] parts, String boundary) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		sendParts(out, parts, boundary);
		return out.toByteArray();
	}
}
