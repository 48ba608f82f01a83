package value.wrap;

/**
 * A long held in an object, that its owner may change.
 */
public final class LongValue {
	private long value;

	public LongValue() {
	}

	public LongValue(long value) {
		this.value = value;
	}

	public long getLongValue() {
		return value;
	}

	public void setLongValue(long value) {
		this.value = value;
	}

	/** The same as getLongValue. */
	public long get() {
		return value;
	}
}
