package ralrarex.android.layer;

/**
 * How a touch area takes touches: type 0 only touches that start inside it, type 1 also a finger
 * that slides into it while down (as on a direction pad); and the margins that widen an area
 * beyond what is drawn, so that small slots are easy to hit.
 */
public final class Anchor {
	private static final Anchor[] types = {new Anchor(0, 0, 0, 0, 0), new Anchor(1, 0, 0, 0, 0)};
	final int type;
	public final int left, right, top, bottom;

	private Anchor(int type, int left, int right, int top, int bottom) {
		this.type = type;
		this.left = left;
		this.right = right;
		this.top = top;
		this.bottom = bottom;
	}

	public static Anchor create(int type) {
		return types[type];
	}

	/** Margins that widen a slot: left, right, top and bottom, in the slot's units. */
	public static Anchor create(int left, int right, int top, int bottom) {
		return new Anchor(0, left, right, top, bottom);
	}
}
