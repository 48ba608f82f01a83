package app.scene;

import app.effects.Renderer;

import java.util.Vector;

import ralrarex.android.layer.Anchor;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.TextRenderer;
import ralrarex.android.util.NetworkState;
import ralrarex.android.util.StringUtil;

/**
 * A popup over the game (scene id 4): a message, or a message with choices to pick from. The
 * cursor is selectedIndex2; select picks it (resultCode = its index), the back key cancels
 * (resultCode = -1), and the popup closes. mode tells which popup of the game it is (2: the
 * game menu).
 */
public class GameMenuScreen extends BaseScreen {
	private static final int UP = 0x20000, DOWN = 0x80000, LEFT = 0x10000, RIGHT = 0x40000;
	/** The value key of the cursor, for touch slots. */
	private static final int CURSOR = 0x20000;
	private static final int SELECT = 0x100000, BACK = 0x400000;

	public int mode;
	/** The choice under the cursor. */
	public int selectedIndex2;
	/** The chosen index once closed; -1 when cancelled. */
	public int resultCode = -1;
	/** A tag the opener may give the popup. */
	public int cursorX;
	protected String text = "";
	protected final Vector<String> choices = new Vector<String>();

	public GameMenuScreen(int mode) {
		super(4);
		this.mode = mode;
	}

	/** A message that select closes. */
	public static GameMenuScreen createPanel(String text) {
		return create(text, NetworkState.localize("确定"));
	}

	/** A message with its choices, TAB-separated. */
	public static GameMenuScreen create(String text, String choices) {
		GameMenuScreen s = new GameMenuScreen(0);
		s.text = text;
		for (String c : StringUtil.split(choices, "\t", false, false)) {
			s.choices.addElement(c);
		}
		return s;
	}

	public boolean isMode2() {
		return mode == 2;
	}

	@Override
	public boolean update() throws InterruptedException {
		super.update();
		int n = choices.size();
		if (n > 0 && (uiManager.wasPressed(UP) || uiManager.wasPressed(LEFT))) {
			selectedIndex2 = (selectedIndex2 + n - 1) % n;
		}
		if (n > 0 && (uiManager.wasPressed(DOWN) || uiManager.wasPressed(RIGHT))) {
			selectedIndex2 = (selectedIndex2 + 1) % n;
		}
		if (uiManager.wasPressed(SELECT)) {
			resultCode = selectedIndex2;
			finish();
		} else if (uiManager.wasPressed(BACK)) {
			resultCode = -1;
			finish();
		}
		return true;
	}

	@Override
	public int getValue(int key, int defaultValue) {
		return (key & 0xFFFF0000) == CURSOR ? selectedIndex2 : super.getValue(key, defaultValue);
	}

	@Override
	public void setValue(int key, int value) {
		if ((key & 0xFFFF0000) == CURSOR && value < choices.size()) {
			selectedIndex2 = value;
		} else {
			super.setValue(key, value);
		}
	}

	/** A window in the middle of the layout: the text, then the choices, the cursor's one marked. */
	@Override
	public void draw(Canvas g) {
		g.translate((display.getScreenWidth() - 240) / 2, (display.getScreenHeight() - 240) / 2);
		int rowH = 18;
		int textH = Math.max(32, g.getFont().getHeight() * (StringUtil.split(text, "\n").length + 1));
		int[] r = drawPanelWithSize(g, 200, textH + rowH * choices.size() + 30, "", 6, 6, 0);
		g.setColor(30, 30, 30);
		TextRenderer.drawCaption(g, text, r[9], r[6], r[7] - r[9], textH, 0x1E1E1E, 0, 2);
		for (int i = 0; i < choices.size(); i++) {
			int y = r[6] + textH + i * rowH;
			if (i == selectedIndex2) {
				g.setColor(200, 200, 255);
				g.fillRect(r[9], y, r[7] - r[9], rowH - 2);
			}
			g.setColor(30, 30, 30);
			g.drawAligned(choices.elementAt(i), (r[9] + r[7]) / 2, y + 2, Canvas.CENTER);
			Renderer.drawSlot(g, 3, r[9], y, r[7] - r[9], rowH - 2, CURSOR | i, Anchor.create(0, 0, 1, 1));
		}
		g.translate(0, 0);
	}
}
