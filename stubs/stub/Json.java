package stub;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The small JSON reader and string writer the stub server needs for the client's request bodies.
 */
final class Json
{
	private final String mText;
	private int mPos;

	private Json(String text)
	{
		mText = text;
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> parseObject(byte[] body)
	{
		Json json = new Json(new String(body, StandardCharsets.UTF_8));
		Object value = json.value();
		return value instanceof Map ? (Map<String, Object>) value : new LinkedHashMap<String, Object>();
	}

	/** A JSON string literal; non-ASCII characters are written as \\u escapes. */
	static String quote(String s)
	{
		StringBuilder out = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') {
				out.append('\\').append(c);
			} else if (c < 0x20 || c > 0x7e) {
				out.append(String.format("\\u%04x", (int) c));
			} else {
				out.append(c);
			}
		}
		return out.append('"').toString();
	}

	private void skipSpace()
	{
		while (mPos < mText.length() && Character.isWhitespace(mText.charAt(mPos))) {
			mPos++;
		}
	}

	private Object value()
	{
		skipSpace();
		if (mPos >= mText.length()) {
			return null;
		}
		char c = mText.charAt(mPos);
		if (c == '{') {
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			mPos++;
			skipSpace();
			if (mText.charAt(mPos) == '}') {
				mPos++;
				return map;
			}
			while (true) {
				skipSpace();
				String key = string();
				skipSpace();
				// Neither this colon nor the commas are checked, so malformed text is read where a
				// JSON parser would refuse it.
				mPos++; // ':'
				map.put(key, value());
				skipSpace();
				if (mText.charAt(mPos++) == '}') {
					return map;
				}
			}
		}
		if (c == '[') {
			List<Object> list = new ArrayList<Object>();
			mPos++;
			skipSpace();
			if (mText.charAt(mPos) == ']') {
				mPos++;
				return list;
			}
			while (true) {
				list.add(value());
				skipSpace();
				if (mText.charAt(mPos++) == ']') {
					return list;
				}
			}
		}
		if (c == '"') {
			return string();
		}
		int start = mPos;
		while (mPos < mText.length() && ",}] \t\r\n".indexOf(mText.charAt(mPos)) < 0) {
			mPos++;
		}
		String word = mText.substring(start, mPos);
		if (word.equals("true") || word.equals("false")) {
			return Boolean.valueOf(word);
		}
		if (word.equals("null")) {
			return null;
		}
		return word.contains(".") || word.contains("e") || word.contains("E") ? (Object) Double.valueOf(word) : (Object) Long.valueOf(word);
	}

	private String string()
	{
		StringBuilder out = new StringBuilder();
		mPos++; // opening quote
		while (true) {
			char c = mText.charAt(mPos++);
			if (c == '"') {
				return out.toString();
			}
			if (c != '\\') {
				out.append(c);
				continue;
			}
			char e = mText.charAt(mPos++);
			switch (e) {
			case 'n': out.append('\n'); break;
			case 't': out.append('\t'); break;
			case 'r': out.append('\r'); break;
			case 'b': out.append('\b'); break;
			case 'f': out.append('\f'); break;
			case 'u':
				out.append((char) Integer.parseInt(mText.substring(mPos, mPos + 4), 16));
				mPos += 4;
				break;
			default: out.append(e);
			}
		}
	}
}
