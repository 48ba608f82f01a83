/*
 * Forwards bit tests and changes to BitFlags under several names: isSet and hasFlag are true when
 * any mask bit is set, set, setFlag, setBit and addFlag OR the mask in, and clearBit clears it.
 */
package ralrarex.android.util;

/**
 * BitFlags under the names some callers use.
 */
public final class BitUtil {
	private BitUtil() {
	}

	public static boolean isSet(int value, int mask) {
		return BitFlags.has(value, mask);
	}

	public static boolean hasFlag(int value, int mask) {
		return BitFlags.has(value, mask);
	}

	public static int set(int value, int mask) {
		return BitFlags.set(value, mask);
	}

	public static int setFlag(int value, int mask) {
		return BitFlags.set(value, mask);
	}

	public static int setBit(int value, int mask) {
		return BitFlags.set(value, mask);
	}

	public static int addFlag(int value, int mask) {
		return BitFlags.set(value, mask);
	}

	public static int clearBit(int value, int mask) {
		return BitFlags.clear(value, mask);
	}
}
