package ralrarex.android.util;

import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * String helpers: splitting, replacing, "&lt;n&gt;" templates, padding and text entries of archives.
 */
public final class StringUtil {
	private StringUtil() {
	}

	/**
	 * Splits str at every sep.
	 * @param keepEmpty keep empty pieces (so that columns keep their index)
	 * @param trim trim each piece
	 */
	public static String[] split(String str, String sep, boolean keepEmpty, boolean trim) {
		Vector<String> parts = new Vector<String>();
		int start = 0;
		while (true) {
			int end = str.indexOf(sep, start);
			String part = str.substring(start, end < 0 ? str.length() : end);
			if (trim) {
				part = part.trim();
			}
			if (keepEmpty || part.length() > 0) {
				parts.addElement(part);
			}
			if (end < 0) {
				break;
			}
			start = end + sep.length();
		}
		return parts.toArray(new String[parts.size()]);
	}

	/** Splits str at every sep, keeping empty pieces. */
	public static String[] split(String str, String sep) {
		return split(str, sep, true, false);
	}

	/** Replaces every from in str with to; an empty from leaves str as it is. */
	public static String replace(String str, String from, String to) {
		return from.length() == 0 ? str : str.replace(from, to);
	}

	/**
	 * Fills the template: "&lt;0&gt;", "&lt;1&gt;"... take the TAB-separated values in turn.
	 * Example: format("&lt;0&gt;h&lt;1&gt;m", "2\t15") gives "2h15m".
	 */
	public static String format(String template, String values) {
		String[] v = split(values, "\t");
		for (int i = 0; i < v.length; i++) {
			template = replace(template, "<" + i + ">", v[i]);
		}
		return template;
	}

	/** The same as format. */
	public static String fillParam(String template, String values) {
		return format(template, values);
	}

	/** The pieces of str between seps, empty ones left out. */
	public static String[] tokenize(String str, String sep) {
		return split(str, sep, false, false);
	}

	/** Puts pad before str until it is length long. */
	public static String padLeft(String str, int length, char pad) {
		StringBuilder sb = new StringBuilder();
		for (int i = str.length(); i < length; i++) {
			sb.append(pad);
		}
		return sb.append(str).toString();
	}

	/** Puts pad after str until it is length long. */
	public static String padRight(String str, int length, char pad) {
		StringBuilder sb = new StringBuilder(str);
		while (sb.length() < length) {
			sb.append(pad);
		}
		return sb.toString();
	}

	/** The UTF-8 text of the bytes; null gives "". */
	public static String decode(byte[] data) {
		return data == null ? "" : new String(data, StandardCharsets.UTF_8);
	}

	/** The same as readEntryLines. */
	public static String[] readLines(ArchiveReader reader, String name) {
		return readEntryLines(reader, name);
	}

	/** The non-empty lines of an archive's text entry, or null when the archive lacks it. */
	public static String[] readEntryLines(ArchiveReader reader, String name) {
		if (reader.offsetOf(name) == -1) {
			return null;
		}
		return split(replace(decode(reader.read(name)), "\r", ""), "\n", false, false);
	}
}
