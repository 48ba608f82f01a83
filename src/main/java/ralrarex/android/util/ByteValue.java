package ralrarex.android.util;

/**
 * A byte value held in an object.
 */
public final class ByteValue {
	private final byte value;

	public ByteValue(byte value) {
		this.value = value;
	}

	public byte get() {
		return value;
	}
}
