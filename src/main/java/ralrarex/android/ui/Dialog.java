package ralrarex.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.KeyEvent;

import java.util.Vector;

import ralrarex.android.layer.Layer;

/**
 * The game's surface: the layers drawn on it each frame, its size, the soft-key labels, and the
 * keys. Keys are bits: 0x20000 up, 0x80000 down, 0x10000 left, 0x40000 right, 0x100000 select,
 * 0x200000 left soft key, 0x400000 right soft key, 0x800 the support key.
 */
public final class Dialog {
	private static final Dialog instance = new Dialog();

	private final Vector<Layer> layers = new Vector<Layer>();
	private Activity activity;
	private int color;
	private Bitmap frame;
	private String altLabel = "";
	private String label = "";
	private boolean blink;
	private boolean enabled = true;
	/** Whether the last input was a key (not a touch). */
	private volatile boolean keyMode;
	/** Keys held now, keys pressed since the last frame, and the frame's snapshot of both. */
	private int held, pressedSince, heldNow, pressedNow;
	/** Frames counted by update, and the frame each held key went down in (for isRepeating). */
	private static final int REPEAT_DELAY = 8, REPEAT_STEP = 3;
	private int frameCount;
	private final java.util.HashMap<Integer, Integer> heldSince = new java.util.HashMap<Integer, Integer>();
	/** Touches from the UI thread, {action, x, y}, for the next frame. */
	private final Vector<int[]> touches = new Vector<int[]>();

	private Dialog() {
	}

	public static Dialog getInstance() {
		return instance;
	}

	/** The key bit of an Android key code, or 0. */
	static int keyBit(int keyCode) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP: return 0x20000;
		case KeyEvent.KEYCODE_DPAD_DOWN: return 0x80000;
		case KeyEvent.KEYCODE_DPAD_LEFT: return 0x10000;
		case KeyEvent.KEYCODE_DPAD_RIGHT: return 0x40000;
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER: return 0x100000;
		case KeyEvent.KEYCODE_MENU: return 0x200000;
		case KeyEvent.KEYCODE_BACK: return 0x400000;
		case KeyEvent.KEYCODE_SEARCH: return 0x800;
		default: return 0;
		}
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	/** The background colour (0xRRGGBB). */
	public void setColor(int rgb) {
		color = 0xFF000000 | rgb;
	}

	public void addLayer(Layer layer) {
		layers.addElement(layer);
	}

	public int getWidth() {
		return IApplication.getInstance().getDisplayWidth();
	}

	public int getHeight() {
		return IApplication.getInstance().getDisplayHeight();
	}

	// keys

	public synchronized void press(int key) {
		held |= key;
		pressedSince |= key;
	}

	public synchronized void release(int key) {
		held &= ~key;
	}

	/** A tap of the key: it counts as pressed in the next frame, and is not held. */
	public synchronized void setKey(int key) {
		pressedSince |= key;
	}

	/** Whether the key is down in this frame (a tap counts for its frame). */
	public boolean isHeld(int key) {
		return ((heldNow | pressedNow) & key) != 0;
	}

	/** The same as isHeld. */
	public boolean isPressed(int key) {
		return isHeld(key);
	}

	/** The same as isHeld. */
	public boolean isKeyPressed(int key) {
		return isHeld(key);
	}

	/** Whether the key went down since the frame before. */
	public boolean wasPressed(int key) {
		return (pressedNow & key) != 0;
	}

	/** The same as getKeyState. */
	public int getFlags() {
		return getKeyState();
	}

	/** The same as clearInput. */
	public synchronized void clearState() {
		clearInput();
	}

	/** The same as wasPressed. */
	public boolean isTriggered(int key) {
		return wasPressed(key);
	}

	/**
	 * Whether the key acts in this frame as a key held down repeats: when it goes down, then
	 * after REPEAT_DELAY frames every REPEAT_STEP frames while it stays down.
	 */
	public boolean isRepeating(int key) {
		if (wasPressed(key)) {
			return true;
		}
		Integer since = heldSince.get(key);
		return isHeld(key) && since != null && frameCount - since >= REPEAT_DELAY
				&& (frameCount - since - REPEAT_DELAY) % REPEAT_STEP == 0;
	}

	/** The keys down in this frame. */
	public int getKeyState() {
		return heldNow | pressedNow;
	}

	/** Forgets the keys until they are pressed again. */
	public synchronized void clearInput() {
		held = pressedSince = heldNow = pressedNow = 0;
	}

	/**
	 * Starts a frame: takes the keys pressed and held since the last one, hands the touches to
	 * the layers, and steps them.
	 */
	public void update() {
		int[][] t;
		synchronized (this) {
			t = touches.toArray(new int[touches.size()][]);
			touches.clear();
		}
		for (int[] touch : t) {
			for (int i = layers.size() - 1; i >= 0 && !layers.elementAt(i).touch(touch[0], touch[1], touch[2]); i--) {
			}
		}
		synchronized (this) {
			heldNow = held;
			pressedNow = pressedSince;
			pressedSince = 0;
		}
		frameCount++;
		for (int bit = 1; bit != 0; bit <<= 1) {
			if ((pressedNow & bit) != 0) {
				heldSince.put(bit, frameCount);
			}
		}
		for (int i = 0; i < layers.size(); i++) {
			layers.elementAt(i).update();
		}
	}

	// soft keys

	/** Sets the soft-key labels: left (title) and right (message). */
	public void show(String left, String right) {
		altLabel = left == null ? "" : left;
		label = right == null ? "" : right;
	}

	/** The left soft-key label ("" while the soft keys are off). */
	public String getAltLabel() {
		return enabled ? altLabel : "";
	}

	/** The right soft-key label ("" while the soft keys are off). */
	public String getLabel() {
		return enabled ? label : "";
	}

	/** Turns the soft keys on or off. */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/** The same as show: sets the soft-key labels. */
	public void open(String left, String right) {
		show(left, right);
	}

	/** The same as reset. */
	public void close() {
		reset();
	}

	/** Turns the soft keys on again (setEnabled(true)). */
	public void init() {
		setEnabled(true);
	}

	/** Clears the soft-key labels and the blink, and forgets the keys (clearInput), so that a press is not seen again. */
	public void reset() {
		show("", "");
		blink = false;
		clearInput();
	}

	public boolean isBlink() {
		return blink;
	}

	public void setBlink(boolean blink) {
		this.blink = blink;
	}

	// layout: the game runs full screen, so no part of the view is kept free for the system

	/** The part of the view's height kept free at its foot: none. */
	public int computeInset() {
		return 0;
	}

	/** The view's width, the screen the game may use. */
	public static int getScreenSize() {
		return instance.getWidth();
	}

	/** The view's height less the inset. */
	public int getAvailableHeight() {
		return getHeight() - computeInset();
	}

	/** Whether the view has been laid out, so that its size is known. */
	public boolean isReady() {
		IApplication app = IApplication.getInstance();
		return app.getView() != null && app.getView().getWidth() > 0;
	}

	/** Asks the view to be laid out again. */
	public void relayout() {
		IApplication app = IApplication.getInstance();
		if (app.getView() != null) {
			app.getView().post(app.getView()::requestLayout);
		}
	}

	/** Shows an error text and waits until it is read. */
	public void showError(String text) {
		MessageBox box = new MessageBox(0, "错误");
		box.setMessage(text);
		box.show();
	}

	// drawing

	/** The threads painting now: a repaint asked for from inside a paint does not paint again. */
	private final ThreadLocal<Boolean> painting = new ThreadLocal<Boolean>();

	/** Draws the layers into a new frame and shows it. */
	public void repaint() {
		int w = getWidth(), h = getHeight();
		if (w <= 0 || h <= 0 || painting.get() != null) {
			return;
		}
		painting.set(Boolean.TRUE);
		try {
			paintFrame(w, h);
		} finally {
			painting.remove();
		}
	}

	private void paintFrame(int w, int h) {
		Bitmap next = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas g = new Canvas(new android.graphics.Canvas(next));
		next.eraseColor(color);
		for (int i = 0; i < layers.size(); i++) {
			layers.elementAt(i).paint(g);
			g.flush();
			layers.elementAt(i).drawOverlay(g);
			g.flush();
		}
		synchronized (this) {
			frame = next;
		}
		IApplication app = IApplication.getInstance();
		if (app.getView() != null) {
			app.getView().postInvalidate();
		}
	}

	/** The last frame drawn, or null before the first. */
	public synchronized Bitmap getFrame() {
		return frame;
	}

	void paint(android.graphics.Canvas canvas) {
		Bitmap f = getFrame();
		if (f != null) {
			canvas.drawBitmap(f, 0, 0, null);
		}
	}

	/** Whether the player's last input was a key rather than a touch. */
	public boolean isKeyMode() {
		return keyMode;
	}

	/** A key of the device went down or up. */
	void key(int key, boolean down) {
		keyMode = true;
		if (down) {
			press(key);
		} else {
			release(key);
		}
	}

	/** Keeps a touch (a MotionEvent action at view pixels) for the layers in the next frame. */
	synchronized void touch(int action, int x, int y) {
		keyMode = false;
		touches.addElement(new int[] {action, x, y});
	}

	/** The window shown over the game (a message or a panel of widgets), or null. */
	private volatile android.app.Dialog window;

	/** Keeps the window shown over the game, so that dismiss can close it. */
	public void setWindow(android.app.Dialog window) {
		this.window = window;
	}

	/** Closes the window shown over the game, if any (a message counts as cancelled). */
	public void dismiss() {
		android.app.Dialog w = window;
		window = null;
		if (w != null) {
			IApplication.getInstance().getHandler().post(w::dismiss);
		}
	}

	/** The canvas a screen draws the frame into instead of the surface (an off-screen picture), or null. */
	private Canvas target;

	public void setTarget(Canvas target) {
		this.target = target;
	}

	/** The soft keys' panel: this surface. */
	public Dialog getPanel() {
		return this;
	}

	/** Shows the soft keys again (setEnabled(true)). */
	public void show() {
		setEnabled(true);
	}

	/** Opens the address like openUrl; false when nothing on the device can show it. */
	public static boolean show(String url) {
		try {
			openUrl(url);
			return true;
		} catch (android.content.ActivityNotFoundException e) {
			return false;
		}
	}

	/** Opens the address in the device's browser or store. */
	public static void openUrl(String url) {
		Activity a = instance.activity != null ? instance.activity : IApplication.getInstance();
		a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
