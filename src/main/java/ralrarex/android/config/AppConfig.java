package ralrarex.android.config;

import ralrarex.android.club.ClubInfo;

/**
 * Addresses the app opens: where the club app (the install bonus) is installed from.
 */
public final class AppConfig {
	public static final String installUrl = "market://details?id=" + ClubInfo.PACKAGE_NAME;

	private AppConfig() {
	}
}
