package app.scene;

import app.effects.ClockStatusBar;
import app.effects.Renderer;
import game2.Game;

import java.io.IOException;
import java.util.HashMap;

import ralrarex.android.layer.Event;
import ralrarex.android.scene.BaseScene;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Dialog;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.Image;
import ralrarex.android.util.StringUtil;

/**
 * Base of the game's screens: the parts every screen uses, a store of values by key (the upper 16
 * bits of a key pick the value; touch slots move a screen's cursor through it), and helpers to
 * open child screens and draw windows.
 */
public abstract class BaseScreen extends BaseScene {
	protected final Game engine = Game.getInstance();
	protected final Dialog uiManager = Dialog.getInstance();
	protected final GameLoop gameLoop = GameLoop.getInstance();
	protected final IApplication application = IApplication.getInstance();
	/** The top panel the screen is drawn in. */
	protected final Renderer display = Renderer.getInstance();
	/** The bottom bar with the soft keys. */
	protected final ClockStatusBar iconSheet = ClockStatusBar.getInstance();
	/** The choice window opened by showChoice, with its answer. */
	protected GameMenuScreen dialog;
	/** Frames since the screen started. */
	protected int animTick;
	/** An off-screen picture the screen may draw on, and its canvas. */
	protected Image backBuffer;
	protected Canvas backCanvas;
	private final HashMap<Integer, Integer> values = new HashMap<Integer, Integer>();

	protected BaseScreen(int sceneId) {
		super(sceneId);
	}

	@Override
	public void draw(Canvas g) {
	}

	@Override
	public boolean load() throws IOException {
		return true;
	}

	@Override
	public boolean update() throws InterruptedException {
		animTick++;
		return true;
	}

	@Override
	public boolean isFinished() {
		return true;
	}

	/** Frees what the screen loaded; it is leaving. */
	@Override
	public boolean isCancellable() {
		return true;
	}

	/** How long the key must be held before func repeats, in frames (0: no wait). */
	public int getPauseTime(int key, int func) {
		return 0;
	}

	/** Told that the panel the screen is drawn in changed its size, in units. */
	public void onSizeChanged(int w, int h) {
	}

	/** The value under the key's upper 16 bits, or defaultValue. */
	public int getValue(int key, int defaultValue) {
		Integer v = values.get(key & 0xFFFF0000);
		return v == null ? defaultValue : v;
	}

	public void setValue(int key, int value) {
		values.put(key & 0xFFFF0000, value);
	}

	/**
	 * Takes a touch on a slot of the top panel; true lets the panel do the usual: a touch moves
	 * the cursor (setValue with the slot's id) and a tap presses the select key.
	 */
	public boolean accepts(Event event) {
		return true;
	}

	/** Puts a screen above this one. */
	public boolean pushScreen(BaseScene scene) {
		return gameLoop.add(this, scene);
	}

	/** Closes this screen. */
	public boolean close() {
		return finish();
	}

	/** Whether this screen is the top one, the one that takes the input. */
	public boolean hasFocus() {
		return gameLoop.getCurrentScene() == this;
	}

	/** Opens a window with the text and its choices (TAB-separated); dialog.resultCode tells the answer. */
	public void showChoice(String text, String choices) {
		dialog = GameMenuScreen.create(text, choices);
		pushScreen(dialog);
	}

	/** The template with "&lt;0&gt;", "&lt;1&gt;"... filled from the TAB-separated values. */
	public String formatText(String template, String values) {
		return StringUtil.format(template, values);
	}

	/** The number with a comma every three digits. */
	public String formatGrouped(long n) {
		return String.format(java.util.Locale.US, "%,d", n);
	}

	/**
	 * Draws a window w by h, centred in the 240 by 240 layout, with its title on a tab titleWidth
	 * wide above it. Returns {top, right, bottom, left, tab x, tab y, inner top, inner right,
	 * inner bottom, inner left, w, h}; the inner box is margin inside, bottom inside at the foot.
	 */
	public int[] drawPanelWithSize(Canvas g, int w, int h, String title, int margin, int bottom, int titleWidth) {
		int[] r = new int[12];
		r[3] = (240 - w) / 2;
		r[0] = (240 - h) / 2 + 15;
		r[1] = r[3] + w;
		r[2] = r[0] + h - 15;
		r[4] = r[3] + 6;
		r[5] = r[0] - 15;
		r[6] = r[0] + margin;
		r[7] = r[1] - margin;
		r[8] = r[2] - bottom;
		r[9] = r[3] + margin;
		r[10] = w;
		r[11] = h;
		g.setColor(Game.frameColor);
		g.fillRect(r[4], r[5], titleWidth, 16);
		g.fillRect(r[3], r[0], w, r[2] - r[0]);
		g.setColor(255, 255, 255);
		g.fillRect(r[9], r[6], r[7] - r[9], r[8] - r[6]);
		g.drawString(title, r[4] + 4, r[5] + 2);
		return r;
	}
}
