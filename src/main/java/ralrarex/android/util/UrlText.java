package ralrarex.android.util;

/**
 * A text (a name, an address, an action) held in an object.
 */
public final class UrlText {
	private final String text;

	public UrlText() {
		this("");
	}

	public UrlText(String text) {
		this.text = text;
	}

	/** The text of t; "" for null. */
	public static String getString(UrlText t) {
		return t == null ? "" : t.text;
	}

	/** The same as new UrlText(text). */
	public static UrlText of(String text) {
		return new UrlText(text);
	}

	/** The same as new UrlText(text). */
	public static UrlText encode(String text) {
		return new UrlText(text);
	}

	/** The same as new UrlText(text). */
	public static UrlText parse(String text) {
		return new UrlText(text);
	}

	/** The text; "" for null. */
	public static String textOf(String text) {
		return text == null ? "" : text;
	}

	/** The same as toString. */
	public String get() {
		return text;
	}

	/** The same as toString. */
	public String getText() {
		return text;
	}

	/** The same as toString. */
	public String getName() {
		return text;
	}

	/** Whether the other holds the same text. */
	public boolean sameAs(UrlText other) {
		return other != null && text.equals(other.text);
	}

	public int length() {
		return text.length();
	}

	/** The same as getString. */
	public static String decode(UrlText t) {
		return getString(t);
	}

	/** The same as getString. */
	public static String textOf(UrlText t) {
		return getString(t);
	}

	public boolean endsWith(String suffix) {
		return text.endsWith(suffix);
	}

	public boolean matches(String regex) {
		return text.matches(regex);
	}

	@Override
	public String toString() {
		return text;
	}
}
