/*
 * Reports each write of a multipart body's bytes to a ProgressListener, so a caller can add up the
 * bytes sent.
 */
package de.sydevia.smartdrive.http;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A multipart body that tells its listener how many bytes each write sends.
 */
public class CustomMultiPartEntity extends MultipartEntity
{
	public static interface ProgressListener
	{
		void transferred(long num);
	}

	private final ProgressListener mListener;

	public CustomMultiPartEntity(Part[] parts, ProgressListener listener)
	{
		super(parts);
		mListener = listener;
	}

	@Override
	public void writeTo(OutputStream out) throws IOException
	{
		super.writeTo(new FilterOutputStream(out) {
			@Override
			public void write(byte[] b, int off, int len) throws IOException
			{
				// Writes the whole chunk straight to the wrapped stream and reports it once;
				// FilterOutputStream's own array write would go byte by byte through write(int).
				out.write(b, off, len);
				mListener.transferred(len);
			}

			@Override
			public void write(int b) throws IOException
			{
				out.write(b);
				mListener.transferred(1);
			}
		});
	}
}
