package ralrarex.android.layer;

/**
 * How a touch area takes touches: type 0 only touches that start inside it, type 1 also a finger
 * that slides into it while down (as on a direction pad).
 */
public final class Anchor {
	private static final Anchor[] types = {new Anchor(0), new Anchor(1)};
	final int type;

	private Anchor(int type) {
		this.type = type;
	}

	public static Anchor create(int type) {
		return types[type];
	}
}
