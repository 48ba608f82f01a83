/*
 * Gives a byte array's CRC-32, a value from 0 to 2^32 - 1, hence a long.
 */
package ralrarex.android.util;

import java.util.zip.CRC32;

/**
 * CRC-32 of bytes.
 */
public final class Checksum {
	private Checksum() {
	}

	public static long compute(byte[] data) {
		CRC32 crc = new CRC32();
		crc.update(data);
		return crc.getValue();
	}
}
