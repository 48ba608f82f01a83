package ralrarex.android.util;

/**
 * An int value held in an object; a new value makes a new holder, except through set.
 */
public final class Flags {
	private int value;

	public Flags() {
	}

	public Flags(int value) {
		this.value = value;
	}

	/** A holder of the other's value. */
	public Flags(Flags other) {
		this(other.get());
	}

	public int get() {
		return value;
	}

	/** The same as get. */
	public int getValue() {
		return value;
	}

	/** The same as get. */
	public int value() {
		return value;
	}

	/** The same as get. */
	public int a() {
		return value;
	}

	public void set(int value) {
		this.value = value;
	}
}
