package value.wrap;

/**
 * A byte held in an object.
 */
public final class ByteValue {
	private final byte value;

	public ByteValue(byte value) {
		this.value = value;
	}

	public byte getByteValue() {
		return value;
	}

	/** The same as getByteValue. */
	public byte get() {
		return value;
	}
}
