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
	/** What the popup is about, as its opener gives it: an index and an amount, a building, a unit's
	 * card and its template, a unit, the record of the command chain it belongs to, its owner. */
	public int selectedIndex, subIndex;
	public app.game.Building actionCursor;
	public app.battle.UnitState cardEntry;
	public app.game.Character cardTemplate;
	public app.battle.Unit selectedUnit;
	public app.battle.SaveRecord battleInfo;
	public Object owner;
	/** The popup's text laid out, when its opener lays it out. */
	public ralrarex.android.ui.TextBox textBox;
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

	/** A message of the given kind: its text, then more text (TAB-separated lines). */
	public static GameMenuScreen create(int kind, String text, String more) {
		GameMenuScreen s = createPanel(more == null || more.length() == 0 ? text : text + "\n" + StringUtil.replace(more, "\t", "\n"));
		s.mode = kind;
		return s;
	}

	/** The same as create(kind, text, more). */
	public static GameMenuScreen createMessage(int kind, String text, String more) {
		return create(kind, text, more);
	}

	/** A message with a title (a name) and its description. */
	public static GameMenuScreen createMessage(String title, String description) {
		return create(0, title, description);
	}

	/** A message given as "kind&amp;text". */
	public static GameMenuScreen parseLayout(String layout, String more) {
		int amp = layout.indexOf('&');
		return create(amp < 0 ? 0 : Integer.parseInt(layout.substring(0, amp)), layout.substring(amp + 1), more);
	}

	/** A message popup of the given kind (id) with its text. */
	public static GameMenuScreen createFromIndex(int id, String text) {
		GameMenuScreen s = createPanel(text);
		s.mode = id;
		return s;
	}

	/** A message popup of the given kind (id) about one thing (param, e.g. a unit's id). */
	public static GameMenuScreen createFromConfig(int id, int param, String text) {
		GameMenuScreen s = createFromIndex(id, text);
		s.subIndex = param;
		return s;
	}

	/** The popup of the given kind. */
	public static GameMenuScreen createWithType(int id) {
		return new GameMenuScreen(id);
	}

	/** A message popup of the given kind about a skill. */
	public static GameMenuScreen createForSkill(int id, int skillKey, String text) {
		GameMenuScreen s = createFromIndex(id, text);
		s.selectedIndex = skillKey;
		return s;
	}

	/** Whether the popup is leaving the stack. */
	public boolean isClosing() {
		return getState() == 3;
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
		g.translate((display.getWidth() - 240) / 2, (display.getHeight() - 240) / 2);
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
