package app.scene;

import java.util.Vector;

import ralrarex.android.ui.Canvas;

/**
 * A battle (scene id 7), seen through its camera (zoom in percent, scroll and offset): each frame
 * the battle manager steps the combatants and draws them, then the battle's effects are drawn.
 * state is the battle's phase (0 fighting, 7/8 ending, 9 an awakening's cut-in, 11 a cut-in), phase the result panel's.
 */
public final class BattleScreen2 extends BaseScreen {
	/** The battle's layout width and height, and the screen width it is drawn in. */
	public static int referenceWidth = 360, viewHeight = 218, baseHeight = 218, screenWidth = 360;

	public int stateId;
	public int zoom = 100;
	public int offsetX, offsetY, scrollX, scrollY;
	/** Where floating texts are anchored. */
	public int cursorX, cursorY;
	/** The battle's phase (hides the scene's own state: getState() is the scene's). */
	public int state;
	/** The result panel's phase, whether the battle is over, and the input mode (0 the player's turn). */
	public int phase, mode;
	public boolean finished;
	/** Frames left on the round clock. */
	public int battleTimer;
	/** The battle's effects (Game's add*Text/addEffect helpers fill it); effectSheet is the same list. */
	public final Vector<int[]> effectList = new Vector<int[]>();
	public final Vector<int[]> effectSheet = effectList;

	/** Frames since the battle ended (phase 1 won, 2 lost), before it returns to the base. */
	private int endTimer;
	private static final int SELECT = 0x100000, MENU_KEY = 0x200000, BUTTON = 0xd0000, ITEMS = 25;
	/**
	 * The battle's music, the second track of the music list (Game.buildableTypes), and its end's
	 * jingles, the first two sounds of the others: 4 won, 6 lost.
	 */
	private static final int TRACK = game2.Game.buildableTypes[1], WON = 4, LOST = 6;
	/** The button last touched, the item list while it is open and the battle items it offers. */
	private int button = -1;
	private GameMenuScreen itemList;
	private final Vector<app.game.NpcRecord> items = new Vector<app.game.NpcRecord>();

	public BattleScreen2() {
		super(7);
		engine.supports[0] = engine.getSelectedUnit();
		battleTimer = (int) (20 * engine.stage.rewardLong);
	}

	/** The left of the layout in the panel: 0 when the panel is as wide as the layout. */
	public static int getZero() {
		return 0;
	}

	public int getWidth() {
		return display.getWidth();
	}

	public int getHeight() {
		return display.getHeight();
	}

	public void setState(int state) {
		this.state = state;
	}

	public void setPhase(int phase) {
		this.phase = phase;
	}

	/** The battle opens: its music plays. */
	@Override
	public boolean onEnter() {
		engine.playUnitSound(TRACK);
		return true;
	}

	/**
	 * One frame: the battle steps; the player commands the party (select, a tap), or opens the
	 * items (the menu key, the items button) and uses the one picked on the party's first standing
	 * member. At its end the battle's jingle plays, the music ducked under it (Main.switchScene);
	 * then the base and its music again.
	 */
	@Override
	public boolean update() throws InterruptedException {
		super.update();
		if (battleTimer > 0) {
			battleTimer--;
		}
		app.battle.BattleManager battle = engine.battleManager;
		if (itemList != null && !itemList.isShowing()) {
			if (itemList.resultCode >= 0) {
				battle.applyItem(items.elementAt(itemList.resultCode), standing());
				display.showToast(items.elementAt(itemList.resultCode).name);
			}
			itemList = null;
		}
		battle.step();
		if (!finished) {
			if (uiManager.wasPressed(MENU_KEY) || button == ITEMS && uiManager.wasPressed(SELECT)) {
				openItems();
			} else if (uiManager.wasPressed(SELECT)) {
				battle.commandParty();
			}
			if (uiManager.wasPressed(SELECT)) {
				button = -1;
			}
			if (app.battle.BattleManager.isSideDown(1) || app.battle.BattleManager.isSideDown(0)) {
				setPhase(app.battle.BattleManager.isSideDown(1) ? 1 : 2);
				finished = true;
			}
		} else if (++endTimer == 1) {
			engine.openSoundDetail(phase == 1 ? WON : LOST);
		} else if (endTimer == 60) {
			// the loot has flown in: it is granted (or the loss recorded) and the base shows again
			battle.finish(phase == 1);
			close();
			engine.playUnitSound(BattleScreen.TRACK);
		}
		return true;
	}

	/** The party's member that an item is used on: the first one standing, or null. */
	private app.battle.Combatant standing() {
		for (app.battle.Combatant c : engine.formation) {
			if (c.getHp() > 0) {
				return c;
			}
		}
		return null;
	}

	/** The battle items (Game.itemTypes) the party may use: one that a squad keeps once (flag 16) only while its squad has none. */
	private void openItems() {
		items.removeAllElements();
		String names = "";
		app.battle.Combatant user = standing();
		for (app.game.NpcRecord a : engine.itemTypes) {
			if (user != null && (!a.hasFlag(16) || !app.battle.BattleManager.squadHasItem(a, user))) {
				items.addElement(a);
				names += (names.length() > 0 ? "\t" : "") + a.name;
			}
		}
		if (items.size() > 0) {
			itemList = GameMenuScreen.create(game2.Game.buttonLabels[ITEMS], names);
			gameLoop.add(itemList);
		}
	}

	/** A touched button (the items). */
	@Override
	public void setValue(int key, int value) {
		if ((key & 0xFFFF0000) == BUTTON) {
			button = value;
		} else {
			super.setValue(key, value);
		}
	}

	@Override
	public void draw(Canvas g) {
		super.draw(g);
		if (engine.battleManager == null) {
			return;
		}
		// the field: sky over ground, a tap anywhere is the party's command
		g.setColor(120, 170, 230);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(90, 150, 70);
		g.fillRect(0, getHeight() * 2 / 5, getWidth(), getHeight());
		// the items button (drawIcons drops the slots below), then a tap anywhere else is the party's command
		engine.drawIcons(g, new int[] {ITEMS});
		app.effects.Renderer.setMode(2);
		engine.battleManager.draw(g, offsetX - scrollX, offsetY - scrollY, 2);
		engine.drawCommands(g, scrollX, scrollY, effectList);
		// the battle's last three messages (BattleManager.addMessage: attacks, items, a transformation)
		Vector<app.battle.BattleManager.BattleMessage> messages = engine.battleManager.messages;
		g.setColor(255, 255, 255);
		int first = Math.max(0, messages.size() - 3);
		for (int i = first; i < messages.size(); i++) {
			g.drawString(messages.elementAt(i).text, 8, 8 + (i - first) * 14);
		}
		// the queued sprites fly to their targets in 20 frames, then leave
		Vector<int[]> queue = engine.view.drawQueue;
		for (int i = queue.size() - 1; i >= 0; i--) {
			int[] q = queue.elementAt(i);
			g.setFlipMode(q[1]);
			engine.effectSheet.frames[q[0]].draw(g, q[2] + (q[4] - q[2]) * q[6] / 20, q[3] + (q[5] - q[3]) * q[6] / 20, engine.effectSheet.images, 0);
			g.setFlipMode(0);
			if (++q[6] > 20) {
				queue.removeElementAt(i);
			}
		}
	}
}
