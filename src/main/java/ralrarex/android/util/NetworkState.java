package ralrarex.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Locale;

import ralrarex.android.ui.IApplication;

/**
 * The device's language and network state, and the text tables (softkey.txt, text.txt) that
 * replace texts: each row is the original text, TAB, its replacement.
 */
public final class NetworkState {
	private static String[][] softKeys = new String[0][];
	private static String[][] texts = new String[0][];

	private NetworkState() {
	}

	public static void setSoftKeys(String[][] rows) {
		softKeys = rows;
	}

	public static void setTexts(String[][] rows) {
		texts = rows;
	}

	/**
	 * The replacement of text from the text tables; text itself (the same instance) when no row
	 * replaces it.
	 */
	public static String localize(String text) {
		String[][][] tables = {texts, softKeys};
		for (String[][] table : tables) {
			for (String[] row : table) {
				if (row.length > 1 && row[0].equals(text)) {
					return row[1];
				}
			}
		}
		return text;
	}

	/** The same as localize. */
	public static String overrideText(String text) {
		return localize(text);
	}

	/** The same as isChinese. */
	public static boolean isOriginalLanguage() {
		return isChinese();
	}

	/** The same as isChinese. */
	public static boolean isChineseLanguage() {
		return isChinese();
	}

	/** The same as isConnected. */
	public static boolean isAvailable() {
		return isConnected();
	}

	/** The same as isConnected. */
	public static boolean isReady() {
		return isConnected();
	}

	/** The same as localize. */
	public static String translate(String text) {
		return localize(text);
	}

	/** The device's language code, also the name of the assets' language folders. */
	public static String getLocale() {
		return Locale.getDefault().getLanguage();
	}

	/** Chinese, the language the game's texts are written in. */
	public static boolean isChinese() {
		return "zh".equals(getLocale());
	}

	public static boolean isJapanese() {
		return "ja".equals(getLocale());
	}

	public static boolean isEnglish() {
		return "en".equals(getLocale());
	}

	/** Whether texts show in the device's font at its size: in Chinese, the game's own language. */
	public static boolean usesDefaultFont() {
		return isChinese();
	}

	/** A language written in full-width characters. */
	public static boolean isDoubleByteLocale() {
		return isChinese() || isJapanese() || "ko".equals(getLocale());
	}

	/** How good the network is: 0 none, 1 a metered one (mobile), 2 an unmetered one (wifi). */
	public static int getLevel() {
		if (!isConnected()) {
			return 0;
		}
		ConnectivityManager cm = (ConnectivityManager) IApplication.getInstance()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.isActiveNetworkMetered() ? 1 : 2;
	}

	/** Whether the device has a connected network. */
	public static boolean isConnected() {
		ConnectivityManager cm = (ConnectivityManager) IApplication.getInstance()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
