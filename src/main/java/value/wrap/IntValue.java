package value.wrap;

/**
 * An int held in an object, that its owner may change.
 */
public final class IntValue {
	private int value;

	public IntValue(int value) {
		this.value = value;
	}

	public int getIntValue() {
		return value;
	}

	public void setIntValue(int value) {
		this.value = value;
	}

	/** The same as getIntValue. */
	public int get() {
		return value;
	}
}
