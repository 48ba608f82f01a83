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
