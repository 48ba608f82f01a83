package app.scene;

import app.battle.Unit;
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

	/** Takes the effects the tiles sent by themselves (collected pickups). */
	public void processActions(java.util.Vector<app.battle.Effect> effects) {
	}

	/** Starts a drag of the map. */
	public void beginDrag() {
	}

	/** The map changed: it is laid out again in the next frame. */
	public void refresh() {
	}

	/** One frame of the base: the map page steps its buildings, units and effects. */
	@Override
	public boolean update() throws InterruptedException {
		super.update();
		engine.mapData.getCurrentPage().update();
		return true;
	}

	/** The map page at the scroll position. */
	@Override
	public void draw(ralrarex.android.ui.Canvas g) {
		super.draw(g);
		engine.mapData.getCurrentPage().draw(g, -scrollX, -scrollY);
	}
}
