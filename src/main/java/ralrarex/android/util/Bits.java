/*
 * Forwards to BitFlags: has and isSet are the same test, true when value and mask share a set bit,
 * so has(6, 3) holds as 6 & 3 is 2.
 */
package ralrarex.android.util;

/**
 * BitFlags under the names some callers use.
 */
public final class Bits {
	private Bits() {
	}

	public static boolean has(int value, int mask) {
		return BitFlags.has(value, mask);
	}

	public static boolean isSet(int value, int mask) {
		return BitFlags.has(value, mask);
	}

	public static int set(int value, int mask) {
		return BitFlags.set(value, mask);
	}

	public static int clear(int value, int mask) {
		return BitFlags.clear(value, mask);
	}
}
