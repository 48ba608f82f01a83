package ralrarex.android.util;

/**
 * Base64 text of bytes (java.util.Base64's basic alphabet).
 */
public final class Base64 {
	private Base64() {
	}

	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	public static byte[] decode(byte[] text) {
		return java.util.Base64.getDecoder().decode(text);
	}
}
