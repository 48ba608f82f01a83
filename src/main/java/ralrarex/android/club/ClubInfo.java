package ralrarex.android.club;

import android.content.pm.PackageManager;

import ralrarex.android.ui.IApplication;
import ralrarex.android.util.UrlText;

/**
 * The companion club app that gives the install bonus: its package and the activity that answers
 * the install-bonus Intent.
 */
public final class ClubInfo {
	public static final UrlText PACKAGE_NAME = new UrlText("net.pelratra.android.kairoclub");
	public static final UrlText CLASS_NAME = new UrlText("net.pelratra.android.kairoclub.InstallBonusActivity");

	private ClubInfo() {
	}

	/** Whether the club app is installed on the device. */
	public static boolean isInstalled() {
		try {
			IApplication.getInstance().getPackageManager().getPackageInfo(PACKAGE_NAME.toString(), 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
