/*
 * Finds each part between the boundary lines of a multipart/form-data body and copies its data
 * into the map under the part's name attribute. It returns the last filename attribute seen, or
 * null.
 */
package stub;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Splits a multipart/form-data body into its parts by name.
 */
final class Multipart
{
	private Multipart()
	{
	}

	/** Fills parts with each part's data and gives back the file name of the part that has one. */
	static String parse(byte[] body, String boundary, Map<String, byte[]> parts)
	{
		byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.US_ASCII);
		byte[] first = ("--" + boundary).getBytes(StandardCharsets.US_ASCII);
		String fileName = null;
		int pos = indexOf(body, first, 0);
		if (pos < 0) {
			return null;
		}
		pos += first.length;
		while (pos + 2 <= body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
			int headersStart = pos + 2; // CRLF after the boundary
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.US_ASCII), headersStart);
			if (headersEnd < 0) {
				break;
			}
			String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
			int dataStart = headersEnd + 4;
			int dataEnd = indexOf(body, delimiter, dataStart);
			if (dataEnd < 0) {
				break;
			}
			String name = attribute(headers, "name");
			byte[] data = new byte[dataEnd - dataStart];
			System.arraycopy(body, dataStart, data, 0, data.length);
			if (name != null) {
				parts.put(name, data);
				if (attribute(headers, "filename") != null) {
					fileName = attribute(headers, "filename");
				}
			}
			pos = dataEnd + delimiter.length;
		}
		return fileName;
	}

	private static String attribute(String headers, String key)
	{
		String marker = " " + key + "=\"";
		int start = headers.indexOf(marker);
		if (start < 0) {
			start = headers.indexOf(";" + key + "=\"");
			if (start < 0) {
				return null;
			}
		}
		start += marker.length();
		int end = headers.indexOf('"', start);
		return end < 0 ? null : headers.substring(start, end);
	}

	private static int indexOf(byte[] data, byte[] pattern, int from)
	{
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
