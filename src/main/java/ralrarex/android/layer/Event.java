package ralrarex.android.layer;

/**
 * A touch on a layer's area. Actions: 0 down, 13 still down (each frame), 5 tap (up where it went
 * down), 6 up, 10 cancelled (the finger left the area).
 */
public final class Event {
	public static final int DOWN = 0, TAP = 5, UP = 6, CANCEL = 10, HOLD = 13;

	public final int action;
	/** Other names of action that some layers and screens read. */
	public final int code, type;
	public final EventData data;

	Event(int action, EventData data) {
		this.action = code = type = action;
		this.data = data;
	}
}
