package ralrarex.android.resource;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * A byte buffer that grows as it is written; slice copies a part of what it holds.
 */
public final class ByteBuilder extends ByteArrayOutputStream {
	/** A copy of length bytes from offset. */
	public synchronized byte[] slice(int offset, int length) {
		return Arrays.copyOfRange(buf, offset, offset + length);
	}
}
