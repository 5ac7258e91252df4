package de.sydevia.smartdrive.utils;

import java.io.IOException;

/**
 * Decodes Base64 text, such as the content of a data URL.
 */
public class Base64
{
	/**
	 * Malformed input becomes an IOException, so callers treat it like a failed read. DEFAULT also
	 * accepts line breaks.
	 */
	public static byte[] decode(String base64) throws IOException
	{
		try {
			return android.util.Base64.decode(base64, android.util.Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			throw new IOException("bad base64: " + e.getMessage());
		}
	}
}
