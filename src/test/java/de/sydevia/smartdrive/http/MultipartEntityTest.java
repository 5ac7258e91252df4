/*
 * Writes a three-part upload body to memory. It checks that the declared length, the progress
 * total and the written size agree, that the file part holds only the bytes after the skipped
 * prefix, and that writing again gives the same text.
 */
package de.sydevia.smartdrive.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

public class MultipartEntityTest
{
	@Test
	public void uploadBodySkipsTheBytesTheServerHasAndMatchesItsLength() throws Exception
	{
		File file = File.createTempFile("upload", ".txt");
		FileOutputStream out = new FileOutputStream(file);
		out.write("ALREADY-SENT|rest of the file".getBytes("UTF-8"));
		out.close();

		FilePart filePart = new FilePart("file-1", file, null, "utf-8");
		// "ALREADY-SENT|" is 13 bytes in UTF-8, so the file part should start at "rest of the
		// file".
		filePart.setSkipBytes("ALREADY-SENT|".length());
		// A one-element array lets the anonymous listener keep a running total that the test reads
		// after writeTo.
		final long[] reported = new long[1];
		MultipartEntity entity = new CustomMultiPartEntity(new Part[] {
				new StringPart("targetFolder", "/u1/Docs/", "utf-8"), new StringPart("uploadToken", "t1"), filePart },
				new CustomMultiPartEntity.ProgressListener() {
					@Override
					public void transferred(long num)
					{
						reported[0] += num;
					}
				});

		ByteArrayOutputStream body = new ByteArrayOutputStream();
		entity.writeTo(body);
		String text = body.toString("UTF-8");

		assertEquals(entity.getContentLength(), body.size());
		assertEquals(body.size(), reported[0]);
		assertTrue(entity.getContentType().getValue().startsWith("multipart/form-data; boundary="));
		assertTrue(text.contains("name=\"file-1\"; filename=\"" + file.getName() + "\""));
		assertTrue(text.contains("\r\n\r\nrest of the file\r\n"));
		assertFalse(text.contains("ALREADY-SENT"));
		assertTrue(text.contains("/u1/Docs/"));
		// sent again on a retry, the body is the same
		ByteArrayOutputStream again = new ByteArrayOutputStream();
		entity.writeTo(again);
		assertEquals(text, again.toString("UTF-8"));
	}
}
