/*
 * Builds a multipart/form-data entity whose random 32-character boundary is fixed for the entity's
 * lifetime, and hands length, content and writing to Part's static helpers with that boundary.
 */
package de.sydevia.smartdrive.http;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import org.apache.http.entity.AbstractHttpEntity;

/**
 * A multipart/form-data request body made of parts. It can be sent again, as the upload does on retries.
 */
public class MultipartEntity extends AbstractHttpEntity
{
	private static final char[] BOUNDARY_CHARS = "-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

	private final Part[] mParts;
	private final String mBoundary;

	public MultipartEntity(Part[] parts)
	{
		mParts = parts;
		Random random = new Random();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 32; i++) {
			sb.append(BOUNDARY_CHARS[random.nextInt(BOUNDARY_CHARS.length)]);
		}
		mBoundary = sb.toString();
		setContentType("multipart/form-data; boundary=" + mBoundary);
	}

	@Override
	public boolean isRepeatable()
	{
		return true;
	}

	@Override
	public long getContentLength()
	{
		try {
			return Part.lengthOfParts(mParts, mBoundary);
		} catch (IOException e) {
			// A length that cannot be computed is reported as -1, which HttpEntity treats as
			// unknown.
			return -1;
		}
	}

	@Override
	public InputStream getContent() throws IOException
	{
		// The whole body is built in memory as a byte array here, while writeTo writes it out part
		// by part.
		return new ByteArrayInputStream(Part.toBytes(mParts, mBoundary));
	}

	@Override
	public void writeTo(OutputStream out) throws IOException
	{
		Part.sendParts(out, mParts, mBoundary);
	}

	@Override
	public boolean isStreaming()
	{
		return false;
	}
}
