package app.effects;

import android.content.Context;
import android.graphics.Matrix;

import app.scene.BaseScreen;
import app.scene.GameLoop;

import ralrarex.android.layer.Anchor;
import ralrarex.android.layer.Event;
import ralrarex.android.layer.Layer;
import ralrarex.android.scene.BaseScene;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Dialog;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.Image;
import ralrarex.android.util.ArchiveReader;

/**
 * The top panel: the layer the scenes are drawn in, in its own pixels from its top left (a screen
 * lays out in getWidth() by getHeight(); a 240-pixel layout is centred in it), and the touch slots
 * the scenes register while drawing. A slot's id is a value key of the top screen (upper 16 bits) and an index: a touch
 * sets that value to the index, a tap then presses the select key, unless the screen's accepts()
 * takes the touch itself.
 */
public final class Renderer extends Layer {
	/** The select key, pressed by a tap on a slot. */
	private static final int SELECT = 0x100000;
	private static Renderer instance;
	private static Image badge;
	private static int mode;

	/** Where toasts are shown and their text (see the toast tasks). */
	public Context context;
	public String message;

	/** Shows the text for a moment over the game (a toast, on the UI thread). */
	public void showToast(String text) {
		IApplication app = IApplication.getInstance();
		context = app;
		message = text;
		app.getHandler().post(new ShortToastTask(this));
	}

	public static synchronized Renderer getInstance() {
		if (instance == null) {
			instance = new Renderer();
		}
		return instance;
	}

	/** Takes the panel's art from system.dat: "badge.png", the mark of a screen that waits for a tap. */
	public static void load(ArchiveReader archive) {
		byte[] png = archive.read("badge.png");
		badge = png == null ? null : Image.create(png);
	}

	/** The width of the whole screen the panel is on. */
	public int getScreenWidth() {
		return Dialog.getInstance().getWidth();
	}

	/** The height of the whole screen the panel is on. */
	public int getScreenHeight() {
		return Dialog.getInstance().getHeight();
	}

	/** Whether the slot of that category is pressed now (isExtraSlot). */
	public boolean isEnabled(int category) {
		return isExtraSlot(category);
	}

	/** The scenes draw in the panel's pixels: the ghosts over them (GameScreen.draw) and the map camera take scale 100. */
	@Override
	public int getScale() {
		return 100;
	}

	/** Touch slots are in the panel's pixels. */
	@Override
	protected int areaScale() {
		return 100;
	}

	/** The same as getWidth: the panel's width, which screens lay out in. */
	public int width() {
		return getWidth();
	}

	/** The same as getHeight. */
	public int height() {
		return getHeight();
	}

	/** The same as drawSlot(g, category, x, y, w, h, id, null). */
	public static void render(Canvas g, int category, int x, int y, int w, int h, int id) {
		drawSlot(g, category, x, y, w, h, id, null);
	}

	/** The same as drawSlot. */
	public static void render(Canvas g, int category, int x, int y, int w, int h, int id, Anchor margins) {
		drawSlot(g, category, x, y, w, h, id, margins);
	}

	/** Mode 2: in the next frame a tap anywhere else on the panel presses the select key. */
	public static void setMode(int m) {
		mode = m;
	}

	/** Draws the wait-for-a-tap mark at the foot of a w by h screen; a tap anywhere selects. */
	public static void drawBadge(Canvas g, int w, int h) {
		if (badge != null) {
			g.drawImage(badge, (w - badge.getWidth()) / 2, h - badge.getHeight() - 20);
		}
		setMode(2);
	}

	/**
	 * Registers a touch slot of the given category where the screen draws one (x, y relative to
	 * the canvas origin), widened by the margins of the anchor.
	 */
	public static void drawSlot(Canvas g, int category, int x, int y, int w, int h, int id, Anchor margins) {
		Anchor m = margins == null ? Anchor.create(0) : margins;
		getInstance().createEvent(category, x + g.getTranslateX() - m.left, y + g.getTranslateY() - m.top,
				w + m.left + m.right, h + m.top + m.bottom, id, null);
	}

	/** The same as drawSlot (a button slot; the font is the label's and takes no part in touch). */
	public static void drawButton(Canvas g, int style, int x, int y, int w, int h, int id, ralrarex.android.ui.Font font) {
		drawSlot(g, style, x, y, w, h, id, null);
	}

	/** The same as drawSlot(g, kind, x, y, w, h, id, null). */
	public static void drawEffect(Canvas g, int kind, int x, int y, int w, int h, int id) {
		drawSlot(g, kind, x, y, w, h, id, null);
	}

	/** The same as drawSlot(g, kind, x, y, w, h, id, null); phase is the caller's animation step. */
	public static void drawEffectFrame(Canvas g, int kind, int x, int y, int w, int h, int id, int phase) {
		drawSlot(g, kind, x, y, w, h, id, null);
	}

	/** The room left and right of a 240-pixel layout centred in the panel. */
	public int getMarginX() {
		return (getWidth() - 240) / 2;
	}

	/** Ends the tap-anywhere mode (setMode(0)). */
	public void reset() {
		setMode(0);
	}

	/** Drops the touch slots registered so far in this frame, before a screen registers its own. */
	public void clear() {
		clearEvents();
	}

	/** The same as clear. */
	public void refresh() {
		clear();
	}

	/** Draws the scenes in the panel. */
	@Override
	public void draw(Canvas g) {
		Matrix matrix = new Matrix();
		matrix.setTranslate(getX(), getY());
		g.setMatrix(matrix);
		g.setClip(0, 0, getWidth(), getHeight());
		GameLoop.getInstance().draw(g);
		g.translate(0, 0);
		if (mode == 2) {
			// under the screen's own slots (a title's buttons), which keep their taps
			sendToBack(createEvent(0, 0, 0, getWidth(), getHeight(), SELECT, null));
			mode = 0;
		}
		g.setMatrix(new Matrix());
	}

	/** The top scene when the touch went down: the rest of a touch that opened another scene (a long press) is not its. */
	private BaseScene downTop;

	@Override
	protected void handleEvent(Event event) {
		BaseScene top = GameLoop.getInstance().getCurrentScene();
		if (event.action == Event.DOWN) {
			downTop = top;
		} else if (top != downTop) {
			return;
		}
		if (top instanceof BaseScreen && !((BaseScreen) top).accepts(event)) {
			return;
		}
		int key = event.data.key;
		if (event.data.type == 0) {
			if (event.action == Event.TAP) {
				Dialog.getInstance().setKey(key);
			}
		} else if (top instanceof BaseScreen) {
			if (event.action == Event.DOWN || event.action == Event.HOLD) {
				((BaseScreen) top).setParam(key, key & 0xFFFF);
			} else if (event.action == Event.TAP) {
				Dialog.getInstance().setKey(SELECT);
			}
		}
	}
}
