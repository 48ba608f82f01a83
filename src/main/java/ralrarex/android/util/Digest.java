/*
 * MD5-hashes bytes and writes each of the 16 digest bytes as two hex digits, high half first.
 */
package ralrarex.android.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A printable digest of bytes: MD5 as 32 lower-case hex digits.
 */
public final class Digest {
	private Digest() {
	}

	public static String hash(byte[] data) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
				// Masking after the shift drops sign bits, so byte -1 gives "ff".
				sb.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
