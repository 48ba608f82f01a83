package ralrarex.android.util;

/**
 * Whether the device clock was found set forward against the server (ClockTime.setServerTime).
 */
public final class TamperCheck {
	static long detectedTime;

	private TamperCheck() {
	}

	/** The server time at which the device clock was first found set forward, or 0. */
	public static long getDetectedTime() {
		return detectedTime;
	}
}
