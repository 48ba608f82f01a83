package app.scene;

import app.battle.Unit;
import app.effects.EffectPool;
import app.effects.Renderer;
import app.game.Blueprint;

/**
 * The base (scene id 2): the map of the player's buildings and units, scrolled by dragging.
 * mode is what a tap does: 0 look and select, other values the placing and ordering modes the
 * menus start (8 placing a building of type buildingIndex).
 */
public final class BattleScreen extends BaseScreen {
	/** The size of the map panel, in the panel's pixels, for the screens drawn over it. */
	public static int panelWidth = 240, viewHeight = 218;

	public int mode;
	/** The unit tapped last, and the unit that waits for an order. */
	public Unit focusUnit, pendingUnit;
	/** Whether the focused unit's order has been given. */
	public boolean actionDone;
	/** The building type being placed (mode 8). */
	public int buildingIndex;
	/** The map's scroll position, in map pixels. */
	public int scrollX, scrollY;

	public BattleScreen() {
		super(2);
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public float getScaledWidth() {
		return display.getWidth();
	}

	public float getScaledHeight() {
		return display.getHeight();
	}

	/** Brings the scroll position back inside the map. */
	public void resetBounds() {
	}

	/** Runs the actions a gathered blueprint asks for. */
	public void processActions(Blueprint blueprint) {
	}

	/** Takes the effects the tiles sent by themselves (collected pickups): each lying one is collected. */
	public void processActions(java.util.Vector<app.battle.Effect> effects) {
		for (int i = 0; i < effects.size(); i++) {
			collect(effects.elementAt(i));
		}
	}

	/** A produced effect lying on the map is collected: it pays out (Effect.update, state 7). */
	private static void collect(app.battle.Effect effect) {
		if (effect.state == 0) {
			effect.setState(7);
		}
	}

	/** The base's music: the first track of the music list (Game.buildableTypes). */
	public static final int TRACK = game2.Game.buildableTypes[0];

	/** The base opens: the time away since the last login is caught up (Game.checkLogin), and its music plays. */
	@Override
	public boolean onEnter() {
		engine.checkLogin();
		engine.playUnitSound(TRACK);
		return true;
	}

	/** Starts a drag of the map. */
	public void beginDrag() {
	}

	/** The map changed: it is laid out again in the next frame. */
	public void refresh() {
	}

	/** The base's buttons (Game.buttonLabels): build, shop, battle, members, items, save. */
	private static final int[] BUTTONS = {32, 35, 36, 37, 25, 7};
	/** Beside them (drawIconsAt): other, invite, base. */
	private static final int[] MORE = {34, 40, 42};
	private static final int BUTTON = 0xd0000, CELL = 0xe0000, EFFECT = 0xf0000, UNIT = 0x110000, SITE = 0x120000, SELECT = 0x100000, BACK = 0x400000;
	private static final int UP = 0x20000, DOWN = 0x80000, LEFT = 0x10000, RIGHT = 0x40000, MENU_KEY = 0x200000;
	/** The button last touched, and the build list while it is open. */
	private int button = -1;
	private GameMenuScreen buildList;
	private final java.util.Vector<Integer> buildable = new java.util.Vector<Integer>();
	/** The areas with open stages and the open stages of the chosen area, while their lists are open. */
	private GameMenuScreen areaList, stageList;
	private final java.util.Vector<app.game.UnitGroup> areas = new java.util.Vector<app.game.UnitGroup>();
	private java.util.Vector<app.game.Unit> stages;

	/**
	 * One frame of the base: the game's clock (time, stamina), the map page's buildings, units and
	 * effects, the screens the game queued, and the player's input: the menu key, a touched button
	 * (build, shop, battle, members, items, save), the build list's choice, the placing cursor.
	 */
	@Override
	public boolean update() throws InterruptedException {
		super.update();
		engine.startTimer();
		engine.refresh(2);
		app.battle.TileGrid page = engine.mapData.getCurrentPage();
		page.update();
		// an achievement shown whose condition holds by the game's rules is reached (the other button counts them)
		for (app.game.RequirementRecord a : engine.animations) {
			if (a != null && a.requiredLevel == 1 && engine.allValid(a.rewards)) {
				a.setRequiredLevel(2);
			}
		}
		// the screens the game queued (Game.enqueueScreen) open one at a time
		if (!engine.pendingCommands.isEmpty()) {
			gameLoop.add(engine.pendingCommands.remove(0));
			return true;
		}
		if (buildList != null && !buildList.isShowing()) {
			if (buildList.resultCode >= 0) {
				buildingIndex = buildable.elementAt(buildList.resultCode);
				setMode(8);
			}
			buildList = null;
		}
		if (areaList != null && !areaList.isShowing()) {
			if (areaList.resultCode >= 0) {
				openStageList(areas.elementAt(areaList.resultCode));
			}
			areaList = null;
		}
		if (stageList != null && !stageList.isShowing()) {
			if (stageList.resultCode >= 0) {
				startBattle(stages.elementAt(stageList.resultCode).key);
			}
			stageList = null;
		}
		if (mode == 8) {
			int col = page.cursorCol + (uiManager.wasPressed(RIGHT) ? 1 : 0) - (uiManager.wasPressed(LEFT) ? 1 : 0);
			int row = page.cursorRow + (uiManager.wasPressed(DOWN) ? 1 : 0) - (uiManager.wasPressed(UP) ? 1 : 0);
			if (page.inBounds(col, row)) {
				page.cursorCol = col;
				page.cursorRow = row;
			}
		}
		// the menu key (the left soft key) opens the game menu
		if (uiManager.wasPressed(MENU_KEY)) {
			gameLoop.add(GameMenuScreen.createMenu(GameMenuScreen.MENU));
		}
		if (!uiManager.wasPressed(SELECT)) {
			if (uiManager.wasPressed(BACK)) {
				setMode(0);
			}
			return true;
		}
		if (button == 7) {
			engine.saveState(false);
			Renderer.getInstance().showToast(localize("存档完成。"));
		} else if (button == 32) {
			openBuildList();
		} else if (button == 36) {
			openAreaList();
		} else if (button == 35 || button == 37 || button == 25) {
			gameLoop.add(GameMenuScreen.createMenu(button));
		} else if (button == 34) {
			gameLoop.add(GameMenuScreen.createMenu(GameMenuScreen.OTHER));
		} else if (button == 42 && ralrarex.android.util.BitFlags.has(engine.saveData.values[6], 2)) {
			// the base button opens once bit 2 is set (script command 23), as Game.drawBoard draws it
			gameLoop.add(GameMenuScreen.createMenu(GameMenuScreen.BASE));
		} else if (mode == 8 && button < 0) {
			place(page, page.cursorCol, page.cursorRow);
		}
		button = -1;
		return true;
	}

	/** A battle on the stage (Game.heroes) as a saved battle reopens: its manager, its units and its screen (id 7). */
	private void startBattle(int stageIndex) {
		engine.currentJob = engine.battleData = engine.stage = engine.heroes[stageIndex];
		// the stage's play starts anew (times, summons, result), with no assists chosen
		engine.stage.startBattle(new int[][] {{}, {}});
		engine.battleManager = new app.battle.BattleManager();
		engine.battleManager.initialize();
		engine.battleManager.setupUnits();
		BattleScreen2 camera = new BattleScreen2();
		engine.camera = camera;
		engine.secondaryScene = camera;
		engine.screen = engine.battleUi = camera;
		camera.stateId = engine.battleManager.levelId;
		engine.showScreen(camera);
	}

	/** The areas (Game.hazards) that have open stages (UnitGroup.listSupportingUnits), each with its mode, whether all its stages are cleared, a timed stage's time left, to pick one. */
	private void openAreaList() {
		areas.removeAllElements();
		String names = "";
		for (app.game.UnitGroup area : engine.hazards) {
			if (area != null && area.listSupportingUnits().size() > 0) {
				areas.addElement(area);
				names += (names.length() > 0 ? "\t" : "") + area.displayLabel() + "  " + app.game.UnitGroup.modeNames[area.kind]
						+ (area.allFinished() ? "  " + localize("已通过") : "")
						+ (area.nextEndTime() > 0 ? "  " + game2.Game.formatDuration(area.nextEndTime()) : "");
			}
		}
		areaList = GameMenuScreen.create(game2.Game.buttonLabels[36], names);
		gameLoop.add(areaList);
	}

	/** The area's open stages, each "area 第N话" (as RequirementRecord names it), whether it is cleared, a timed one's time left. */
	private void openStageList(app.game.UnitGroup area) {
		stages = area.listSupportingUnits();
		String names = "";
		for (app.game.Unit stage : stages) {
			names += (names.length() > 0 ? "\t" : "") + area.displayLabel() + " "
					+ ralrarex.android.util.StringUtil.format("第<0>话", String.valueOf(area.listUnits().indexOf(stage) + 1)) + "  "
					+ localize(stage.isNormalCleared() ? "已通过" : "未通过")
					+ (stage.timeUntilEnd() > 0 ? "  " + game2.Game.formatDuration(stage.timeUntilEnd()) : "");
		}
		stageList = GameMenuScreen.create(area.displayLabel(), names);
		gameLoop.add(stageList);
	}

	/** The building types that are had (status 1), to pick one to place. */
	private void openBuildList() {
		buildable.removeAllElements();
		String names = "";
		for (int i = 0; i < engine.units.length; i++) {
			if (engine.units[i] != null && engine.units[i].status == 1) {
				buildable.addElement(i);
				names += (names.length() > 0 ? "\t" : "") + engine.units[i].name + " " + engine.units[i].baseCost;
			}
		}
		if (buildable.size() > 0) {
			buildList = GameMenuScreen.create(localize("建造什么？"), names);
			gameLoop.add(buildList);
		}
	}

	/** Places a building of type buildingIndex at the cell, paid from the money (Game.timer, script command 0); refused on a taken cell or short money. */
	private void place(app.battle.TileGrid page, int col, int row) {
		app.game.Building type = engine.units[buildingIndex];
		if (!page.isOwned(col, row) || page.buildingAt(col, row) != null || page.tiles[row][col].getBuilding() != null
				|| !engine.canPlaceAt(page, buildingIndex, col, row)) {
			Renderer.getInstance().showToast(localize("不能建在这里。"));
		} else if (engine.getTime2() < type.baseCost) {
			Renderer.getInstance().showToast(localize("钱不够。"));
		} else {
			engine.elapsedSince(type.baseCost);
			app.battle.Building b = new app.battle.Building(page, col, row);
			page.buildings.addElement(b);
			b.setTypeAndLevel(buildingIndex, 0);
			// built over game time: health is the work left (Game.advanceTime)
			b.health = b.maxHealth = type.maxHealth();
			page.tiles[row][col].setBuilding(b);
			// a ghost of the new building grows and fades over it (GameScreen.draw, kind 3)
			EffectPool.getInstance().obtain(Renderer.getInstance(), 3, 0, 0, null,
					new int[] {col, row, buildingIndex, 0, engine.mapData.pages.indexOf(page)});
			setMode(0);
		}
	}

	/** The unit waiting for an order is sent to the building: it walks there and works at it (Unit.update). */
	private void order(Unit unit, app.battle.Building building) {
		unit.releaseTarget();
		unit.target = building;
		building.linked.addElement(unit);
		unit.setStatus(1);
		pendingUnit = null;
		actionDone = true;
	}

	/** A touched button (its id), a touched cell while placing, a unit to order, the building it is sent to. */
	@Override
	public void setValue(int key, int value) {
		if ((key & 0xFFFF0000) == BUTTON) {
			button = value;
		} else if ((key & 0xFFFF0000) == EFFECT && value < engine.mapData.getCurrentPage().effects.size()) {
			collect(engine.mapData.getCurrentPage().effects.elementAt(value));
		} else if ((key & 0xFFFF0000) == UNIT && value < engine.items.size()) {
			focusUnit = pendingUnit = engine.items.elementAt(value);
			actionDone = false;
			// the chosen unit's ghost (GameScreen.draw, kind 2)
			EffectPool.getInstance().obtain(Renderer.getInstance(), 2, 0, 0, null, focusUnit);
		} else if ((key & 0xFFFF0000) == SITE && pendingUnit != null && value < engine.mapData.getCurrentPage().buildings.size()) {
			order(pendingUnit, engine.mapData.getCurrentPage().buildings.elementAt(value));
		} else if ((key & 0xFFFF0000) == CELL && mode == 8) {
			engine.mapData.getCurrentPage().cursorCol = value % 100;
			engine.mapData.getCurrentPage().cursorRow = value / 100;
		} else {
			super.setValue(key, value);
		}
	}

	/** The map page at the scroll position, the placing cursor, the top bar (money, stamina, time), the buttons and the save notice. */
	@Override
	public void draw(ralrarex.android.ui.Canvas g) {
		super.draw(g);
		g.setColor(96, 160, 224);
		g.fillRect(0, 0, display.getWidth(), display.getHeight());
		app.battle.TileGrid page = engine.mapData.getCurrentPage();
		page.draw(g, -scrollX, -scrollY);
		if (mode == 8) {
			int[] cell = page.boundsAt(page.cursorCol, page.cursorRow);
			g.setColor(255, 255, 0);
			g.drawRect(cell[0] - scrollX - cell[2], cell[1] - scrollY - cell[3], cell[2] * 2, cell[3] * 2);
		}
		engine.drawTimePanel(g, 0, display.getWidth(), this);
		engine.drawIconsAt(g, MORE, display.getWidth() - 71);
		engine.drawIcons(g, BUTTONS);
		// drawIcons dropped the slots of the column beside its own: they are registered again
		for (int i = 0; i < MORE.length; i++) {
			Renderer.drawButton(g, 25, display.getWidth() - 71, 32 + i * 36, 35, 35, BUTTON | MORE[i], null);
		}
		// "自动存档" for a moment after a save (saveState starts its timer)
		engine.drawAutoSaveNotice(g);
		// the map's touch slots come after the buttons (drawIcons clears the slots), left of their column:
		// the buildings a unit may be sent to, the player's units, the cells while placing, the produce
		for (int i = 0; pendingUnit != null && i < page.buildings.size(); i++) {
			app.battle.Tile t = page.buildings.elementAt(i).getTile();
			Renderer.drawSlot(g, 3, t.pixelX - scrollX, t.pixelY - scrollY - 15, 60, 30, SITE | i, null);
		}
		for (int i = 0; i < engine.items.size(); i++) {
			Unit u = engine.items.elementAt(i);
			if (u.map == page && u.side == 0 && u.isVisibleNow()) {
				Renderer.drawSlot(g, 3, u.posX - scrollX - 12, u.posY - scrollY - 32, 24, 32, UNIT | i, null);
			}
		}
		for (int r = 0; mode == 8 && r < page.getRows(); r++) {
			for (int c = 0; c < page.getColumns(); c++) {
				int[] cell = page.boundsAt(c, r);
				if (cell[0] - scrollX + cell[2] / 2 < display.getWidth() - 72) {
					Renderer.drawSlot(g, 3, cell[0] - scrollX - cell[2] / 2, cell[1] - scrollY - cell[3] / 2, cell[2], cell[3], CELL | (r * 100 + c), null);
				}
			}
		}
		for (int i = 0; i < page.effects.size(); i++) {
			app.battle.Effect e = page.effects.elementAt(i);
			if (e.state == 0) {
				Renderer.drawSlot(g, 3, e.getDrawX() - scrollX - 12, e.getDrawY() - scrollY - 24, 24, 24, EFFECT | i, null);
			}
		}
	}
}
