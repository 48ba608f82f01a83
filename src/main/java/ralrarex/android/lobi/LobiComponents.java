package ralrarex.android.lobi;

import ralrarex.android.util.UrlText;

/**
 * The companion app's activity that opens the game's Lobi chat, and the message shown when it is
 * not installed.
 */
public final class LobiComponents {
	public static final UrlText packageName = new UrlText("net.pelratra.android.kairoclub");
	public static final UrlText activityClass = new UrlText("net.pelratra.android.kairoclub.LobiActivity");
	public static final String errorMessage = "没有找到应用。";

	private LobiComponents() {
	}
}
