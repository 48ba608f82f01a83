package ralrarex.android.util;

/**
 * A long value (a time or a count) held in an object; a new value makes a new holder, except through set.
 */
public final class Timer {
	private long value;

	public Timer() {
	}

	public Timer(long value) {
		this.value = value;
	}

	public long get() {
		return value;
	}

	/** The same as get. */
	public long getValue() {
		return value;
	}

	public void set(long value) {
		this.value = value;
	}
}
