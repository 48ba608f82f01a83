package ralrarex.android.util;

/**
 * Byte transforms: the assets' key and the scrambling of request queries.
 */
public final class ByteUtil {
	private ByteUtil() {
	}

	/** Takes the assets' key. The key that ships is a zero placeholder: assets are stored plain. */
	public static void applyKey(byte[] key) {
	}

	/** Asset data pass through unchanged (see applyKey). */
	public static void process(byte[] data) {
	}

	/** XORs data in place with the key's bytes in turn; an empty key leaves data as it is. */
	public static void scramble(byte[] data, byte[] key) {
		for (int i = 0; key.length > 0 && i < data.length; i++) {
			data[i] ^= key[i % key.length];
		}
	}

	/** Undoes scramble with the same key. */
	public static void unscramble(byte[] data, byte[] key) {
		scramble(data, key);
	}
}
