package ralrarex.android.util;

/**
 * NetworkState.localize under the name the game's tables use.
 */
public final class Text {
	private Text() {
	}

	/** The same as NetworkState.localize. */
	public static String convert(String text) {
		return NetworkState.localize(text);
	}
}
