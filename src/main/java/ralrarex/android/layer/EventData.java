package ralrarex.android.layer;

/**
 * A touch area that a layer registered while drawing: its slot (type), the key bits or value it
 * stands for (key), and where it lies in the layer's units.
 */
public final class EventData {
	public final int type;
	public final int key;
	/** Other names of type (category) and of key (eventId, action) that some layers and screens read. */
	public final int category, eventId, action;
	int x, y, width, height;
	final Anchor anchor;
	/** When the finger went down on the area, or 0 while it is not pressed. */
	long downTime;

	EventData(int type, int x, int y, int width, int height, int key, Anchor anchor) {
		this.type = category = type;
		this.key = eventId = action = key;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.anchor = anchor == null ? Anchor.create(0) : anchor;
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	/** How long the area has been pressed, in milliseconds (0 when it is not). */
	public long getDuration() {
		return downTime == 0 ? 0 : System.currentTimeMillis() - downTime;
	}
}
