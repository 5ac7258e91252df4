/*
 * Sends a text value as a text/plain field. The value is encoded once, in the constructor, with
 * the given charset or US-ASCII, and that same charset name goes into the Content-Type header, so
 * the declared encoding matches the bytes.
 */
package de.sydevia.smartdrive.http;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * A text field of a multipart body.
 */
public class StringPart extends Part
{
	private static final String DEFAULT_CHARSET = "US-ASCII";

	private final byte[] mContent;

	public StringPart(String name, String value, String charset)
	{
		super(name, "text/plain", charset == null ? DEFAULT_CHARSET : charset, "8bit");
		if (value == null) {
			throw new IllegalArgumentException("value of part " + name + " must not be null");
		}
		try {
			// An unknown charset name is reported as an IllegalArgumentException at construction,
			// not later while sending.
			mContent = value.getBytes(charset == null ? DEFAULT_CHARSET : charset);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException("unknown charset " + charset);
		}
	}

	public StringPart(String name, String value)
	{
		this(name, value, null);
	}

	@Override
	protected long lengthOfData()
	{
		return mContent.length;
	}

	@Override
	protected void sendData(OutputStream out) throws IOException
	{
		out.write(mContent);
	}
}
