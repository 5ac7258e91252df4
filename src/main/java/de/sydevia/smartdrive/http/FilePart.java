/*
 * A multipart part whose data is read from a regular, readable file, checked when the part is
 * built. Its declared length and the data it sends both leave out the first mSkipBytes bytes, so
 * the two agree.
 */
package de.sydevia.smartdrive.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A file of a multipart body. Bytes at the start of the file that the server already has can be
 * skipped, so an interrupted upload is resumed.
 */
public class FilePart extends Part
{
	private static final String DEFAULT_CONTENT_TYPE = "application/octet-stream";

	private final PartSource mSource;
	private int mSkipBytes = 0;

	public FilePart(String name, final File file, String contentType, String charset) throws FileNotFoundException
	{
		// Without a content type the part is sent as application/octet-stream.
		super(name, contentType == null ? DEFAULT_CONTENT_TYPE : contentType, charset, "binary");
		if (!file.isFile() || !file.canRead()) {
			throw new FileNotFoundException(file.getAbsolutePath());
		}
		mSource = new PartSource() {
			@Override
			public InputStream createInputStream() throws IOException
			{
				return new FileInputStream(file);
			}

			@Override
			public String getFileName()
			{
				return file.getName();
			}

			@Override
			public long getLength()
			{
				return file.length();
			}
		};
	}

	public void setSkipBytes(int n)
	{
		mSkipBytes = n;
	}

	@Override
	protected String getFileName()
	{
		return mSource.getFileName();
	}

	@Override
	protected long lengthOfData()
	{
		// A 10000-byte file with 4096 bytes to skip declares 5904 bytes; skipping more than the
		// file holds gives 0, not a negative length.
		return Math.max(0, mSource.getLength() - mSkipBytes);
	}

	@Override
	protected void sendData(OutputStream out) throws IOException
	{
		// A new stream is opened on each call, so sending the part again starts from the file's
		// beginning.
		InputStream in = mSource.createInputStream();
		try {
			long toSkip = mSkipBytes;
			while (toSkip > 0) {
				long skipped = in.skip(toSkip);
				// skip may move fewer bytes than asked, so it is repeated; when it moves none the
				// loop stops and the rest is sent.
				if (skipped <= 0) {
					break;
				}
				toSkip -= skipped;
			}
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		} finally {
			in.close();
		}
	}
}
