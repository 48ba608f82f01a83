package ralrarex.android.util;

/**
 * The current time, corrected by the server's time from the last login.
 */
public final class ClockTime {
	/** A device clock ahead of the server by more than this counts as set forward. */
	private static final long TOLERANCE = 86400000L;
	private static long offset;

	private ClockTime() {
	}

	public static void setServerTime(long serverTime) {
		long device = System.currentTimeMillis();
		offset = serverTime - device;
		if (device - serverTime > TOLERANCE && TamperCheck.detectedTime == 0) {
			TamperCheck.detectedTime = serverTime;
		}
	}

	/** Milliseconds since 1970 on the server's clock. */
	public static long now() {
		return System.currentTimeMillis() + offset;
	}
}
