package ralrarex.android.layer;

import android.view.MotionEvent;

import java.util.Vector;

import ralrarex.android.ui.Canvas;

/**
 * A rectangle of the screen that draws itself and takes touches on the areas it registers with
 * createEvent while drawing. Positions and sizes are in pixels; touch areas are in the layer's
 * units (pixels at scale 100), from its top left.
 */
public class Layer {
	private int x, y, width, height;
	private int scale = 100;
	private Vector<EventData> areas = new Vector<EventData>();
	private Vector<EventData> nextAreas = new Vector<EventData>();
	private EventData pressed;

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/** The size of the layer's units, in percent of a pixel. */
	public int getScale() {
		return scale;
	}

	public void setScale(int scale) {
		this.scale = scale;
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	/** Whether the layer has an area to show. */
	public boolean isVisible() {
		return width > 0 && height > 0;
	}

	/** One frame's step. */
	public void update() {
	}

	/** Draws the layer; by default what onDraw draws. */
	public void draw(Canvas g) {
		onDraw(g);
	}

	/** Draws the layer (the name some layers override instead of draw). */
	public void onDraw(Canvas g) {
	}

	/** Draws what only the debug view shows: the outlines of the touch areas. */
	public void drawOverlay(Canvas g) {
		for (int i = 0; i < areas.size(); i++) {
			EventData e = areas.elementAt(i);
			g.setColor(e.downTime != 0 ? 0xFF0000 : 0x00FF00);
			g.fillRect(px(e.x) + x, py(e.y) + y, 1, py(e.height));
			g.fillRect(px(e.x) + x, py(e.y) + y, px(e.width), 1);
			g.fillRect(px(e.x + e.width) + x - 1, py(e.y) + y, 1, py(e.height));
			g.fillRect(px(e.x) + x, py(e.y + e.height) + y - 1, px(e.width), 1);
		}
	}

	/** Whether the layer takes every touch on it, also where it has no area; by default isBlocking. */
	public boolean isDismissable() {
		return isBlocking();
	}

	/** The same as isDismissable (the name some layers override). */
	public boolean isBlocking() {
		return false;
	}

	/** Told that the layer leaves the screen; by default onPause. */
	public void onDetached() {
		onPause();
	}

	/** The same as onDetached (the name some layers override). */
	public void onPause() {
	}

	/** Takes a touch on one of this layer's areas; by default onEvent. */
	protected void handleEvent(Event event) {
		onEvent(event);
	}

	/** Takes a touch (the name some layers override instead of handleEvent). */
	protected void onEvent(Event event) {
	}

	/** Registers a touch area for the frame being drawn. */
	public EventData createEvent(int type, int x, int y, int width, int height, int key, Anchor anchor) {
		EventData e = new EventData(type, x, y, width, height, key, anchor);
		nextAreas.addElement(e);
		return e;
	}

	/** Puts an area registered for this frame under the others: they take a touch before it. */
	protected void sendToBack(EventData e) {
		if (nextAreas.removeElement(e)) {
			nextAreas.insertElementAt(e, 0);
		}
	}

	/** Drops the touch areas registered so far for the frame being drawn. */
	public void clearEvents() {
		nextAreas.clear();
	}

	/** The same as createEvent; value is the area's key. */
	public EventData drawItem(int type, int x, int y, int width, int height, int key, Object anchor) {
		return createEvent(type, x, y, width, height, key, anchor instanceof Anchor ? (Anchor) anchor : null);
	}

	/** Whether the touch area of that slot is not pressed now. */
	public boolean isItemIdle(int type) {
		return !isExtraSlot(type);
	}

	/** Whether the touch area of that slot is pressed now. */
	public boolean isExtraSlot(int type) {
		EventData e = pressed;
		return e != null && e.type == type;
	}

	/**
	 * Draws the layer for a frame: the areas it registers replace those of the frame before, and
	 * a pressed area hears that it is still down.
	 */
	public final void paint(Canvas g) {
		nextAreas = new Vector<EventData>();
		draw(g);
		EventData held = null;
		for (int i = 0; i < nextAreas.size(); i++) {
			EventData e = nextAreas.elementAt(i);
			if (pressed != null && pressed.type == e.type && pressed.key == e.key) {
				e.downTime = pressed.downTime;
				held = e;
			}
		}
		areas = nextAreas;
		pressed = held;
		if (held != null) {
			handleEvent(new Event(Event.HOLD, held));
		}
	}

	/**
	 * Hands a touch (a MotionEvent action at view pixels) to the area under it, on the game
	 * thread; true when one took it.
	 */
	public boolean touch(int action, int px, int py) {
		EventData hit = null;
		for (int i = areas.size() - 1; i >= 0 && hit == null; i--) {
			EventData e = areas.elementAt(i);
			if (px >= x + px(e.x - e.anchor.left) && px < x + px(e.x + e.width + e.anchor.right)
					&& py >= y + py(e.y - e.anchor.top) && py < y + py(e.y + e.height + e.anchor.bottom)) {
				hit = e;
			}
		}
		EventData was = pressed;
		if (action == MotionEvent.ACTION_DOWN) {
			if (hit != null) {
				press(hit);
			}
		} else if (action == MotionEvent.ACTION_MOVE) {
			if (was != null && hit != was) {
				pressed = null;
				handleEvent(new Event(Event.CANCEL, was));
			}
			if (hit != null && hit != pressed && hit.anchor.type == 1) {
				press(hit);
			}
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			if (was != null) {
				pressed = null;
				was.downTime = 0;
				handleEvent(new Event(Event.UP, was));
				if (action == MotionEvent.ACTION_UP && hit == was) {
					handleEvent(new Event(Event.TAP, was));
				}
			}
		}
		boolean inside = px >= x && px < x + width && py >= y && py < y + height;
		return hit != null || was != null || inside && isDismissable();
	}

	private void press(EventData e) {
		pressed = e;
		e.downTime = System.currentTimeMillis();
		handleEvent(new Event(Event.DOWN, e));
	}

	private int px(int units) {
		return units * areaScale() / 100;
	}

	private int py(int units) {
		return units * areaScale() / 100;
	}

	/** The size of the touch areas' units in percent of a pixel: the layer's scale by default. */
	protected int areaScale() {
		return scale;
	}
}
