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
import ralrarex.android.ui.Font;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.Image;
import ralrarex.android.util.NetworkState;
import ralrarex.android.util.StringUtil;

/**
 * Base of the game's screens: the parts every screen uses, a store of values by key (the upper 16
 * bits of a key pick the value; touch slots move a screen's cursor through it), and helpers to
 * open child screens and draw windows.
 */
public abstract class BaseScreen extends BaseScene {
	protected Game engine = Game.getInstance();
	protected Dialog uiManager = Dialog.getInstance();
	protected GameLoop gameLoop = GameLoop.getInstance();
	/** Other names of engine and uiManager that some screens use (the same objects). */
	protected Game game = engine;
	protected Dialog input = uiManager;
	protected final IApplication application = IApplication.getInstance();
	protected final IApplication host = application;
	/** The top panel the screen is drawn in (tileSheet: the same panel). */
	protected final Renderer display = Renderer.getInstance();
	protected final Renderer tileSheet = display;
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
		paint(g);
	}

	@Override
	public boolean load() throws IOException {
		return onEnter();
	}

	/** Draws the screen (the name some screens override instead of draw). */
	public void paint(Canvas g) {
	}

	/** Loads the screen (the name some screens override instead of load). */
	public boolean onEnter() throws IOException {
		return true;
	}

	/** Frees the screen (the name some screens override instead of isCancellable). */
	public boolean onLeave() {
		return true;
	}

	/** Takes a touch on a slot (the name some screens override instead of accepts). */
	public boolean onEvent(Event event) {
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
		return onLeave();
	}

	/** Whether the screen runs (it has been loaded). */
	public boolean isReady() {
		return getState() == 2;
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

	/** The same as setValue. */
	@Override
	public void setLayer(int key, int value) {
		setValue(key, value);
	}

	/** The same as getValue. */
	public int getParam(int key, int defaultValue) {
		return getValue(key, defaultValue);
	}

	/** The same as setValue. */
	public void setParam(int key, int value) {
		setValue(key, value);
	}

	/** The same as pushScreen. */
	public boolean attach(BaseScene scene) {
		return pushScreen(scene);
	}

	/** The same as BaseScene.showMessage: sets the soft-key labels. */
	public void combineBits(String left, String right) {
		showMessage(left, right);
	}

	/**
	 * Takes a touch on a slot of the top panel; true lets the panel do the usual: a touch moves
	 * the cursor (setValue with the slot's id) and a tap presses the select key.
	 */
	public boolean accepts(Event event) {
		return onEvent(event);
	}

	/** Puts a screen above this one. */
	public boolean pushScreen(BaseScene scene) {
		return gameLoop.add(this, scene);
	}

	/** Closes this screen. */
	public boolean close() {
		return finish();
	}

	/** The same as isAttached: whether the screen is still on the stack. */
	public boolean isShowing() {
		return isAttached();
	}

	/** The same as close. */
	public boolean complete() {
		return close();
	}

	/** The same as pushScreen. */
	public boolean push(BaseScene scene) {
		return pushScreen(scene);
	}

	/** The same as BaseScene.showMessage: sets the soft-key labels. */
	public void setLabels(String left, String right) {
		showMessage(left, right);
	}

	/** The same as Font.get. */
	public Font font(String spec) {
		return Font.get(spec);
	}

	/** The same as NetworkState.localize. */
	public String localize(String text) {
		return NetworkState.localize(text);
	}

	/** Whether the player steers with keys (last input a key, not a touch): then a cursor shows. */
	public boolean isKeyMode() {
		return uiManager.isKeyMode();
	}

	/** Whether texts run long in this language (not Chinese): they are laid out from the left. */
	public boolean isWideLayout() {
		return !NetworkState.isChinese();
	}

	/** The y of the row of buttons at the foot of a window whose inner box ends at innerBottom. */
	public int buttonY(int innerBottom) {
		return innerBottom - 19;
	}

	/** The same as drawPanelWithSize. */
	public int[] drawWindow(Canvas g, int w, int h, String title, int side, int top, int bottom, int style) {
		return drawPanelWithSize(g, w, h, title, side, top, bottom, style);
	}

	/** A window of pages: drawWindow with the page's place ("2/5") at its top right. */
	public int[] drawPagedWindow(Canvas g, String title, int page, int pages) {
		int[] r = drawWindow(g, 224, 224, title, 11, 2, 21, 4);
		g.setColor(30, 30, 30);
		g.drawAligned((page + 1) + "/" + pages, r[7], r[0] - 14, Canvas.RIGHT);
		return r;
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
		int[] r = drawPanelWithSize(g, w, h, "", margin, margin, bottom, 0);
		drawTab(g, r, title, titleWidth);
		return r;
	}

	/** The title on its tab, width wide, above the window r (drawPanelWithSize). */
	private void drawTab(Canvas g, int[] r, String title, int width) {
		g.setColor(Game.frameColor);
		g.fillRect(r[4], r[5], width, 16);
		g.setColor(255, 255, 255);
		g.drawString(title, r[4] + 4, r[5] + 2);
	}

	/**
	 * Draws a window w by h, centred in the 240 by 240 layout, its title on a tab above it. Returns
	 * the same as the other drawPanelWithSize; the inner box is side inside left and right, top
	 * inside at the top and bottom inside at the foot. style picks nothing yet: one look.
	 */
	public int[] drawPanelWithSize(Canvas g, int w, int h, String title, int side, int top, int bottom, int style) {
		int[] r = new int[12];
		r[3] = (240 - w) / 2;
		r[0] = (240 - h) / 2;
		r[1] = r[3] + w;
		r[2] = r[0] + h;
		r[4] = r[3] + 6;
		r[5] = r[0] - 15;
		r[6] = r[0] + top;
		r[7] = r[1] - side;
		r[8] = r[2] - bottom;
		r[9] = r[3] + side;
		r[10] = w;
		r[11] = h;
		g.setColor(Game.frameColor);
		g.fillRect(r[3], r[0], w, r[2] - r[0]);
		g.setColor(255, 255, 255);
		g.fillRect(r[9], r[6], r[7] - r[9], r[8] - r[6]);
		if (title.length() > 0) {
			drawTab(g, r, title, g.getFont().stringWidth(title) + 8);
		}
		return r;
	}
}
