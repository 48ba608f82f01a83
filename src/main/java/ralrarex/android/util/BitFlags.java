package ralrarex.android.util;

/**
 * Bit mask tests on int values.
 */
public final class BitFlags {
	private BitFlags() {
	}

	/** True when any bit of mask is set in value. */
	public static boolean has(int value, int mask) {
		return (value & mask) != 0;
	}

	/** The same as has. */
	public static boolean isSet(int value, int mask) {
		return has(value, mask);
	}

	public static int set(int value, int mask) {
		return value | mask;
	}

	public static int clear(int value, int mask) {
		return value & ~mask;
	}
}
