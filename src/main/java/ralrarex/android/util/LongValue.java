package ralrarex.android.util;

/**
 * A long (a time) held in an object; a new value makes a new holder.
 */
public final class LongValue {
	private final long value;

	public LongValue() {
		this(0);
	}

	public LongValue(long value) {
		this.value = value;
	}

	public long get() {
		return value;
	}

	public long getValue() {
		return value;
	}
}
