package app.scene;

import java.util.Vector;

import ralrarex.android.ui.Canvas;

/**
 * A battle (scene id 7), seen through its camera (zoom in percent, scroll and offset): each frame
 * the battle manager steps the combatants and draws them, then the battle's effects are drawn.
 * state is the battle's phase (0 fighting, 7/8/9 ending, 11 a cut-in), phase the result panel's.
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

	public BattleScreen2() {
		super(7);
		engine.supports[0] = engine.getSelectedUnit();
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

	@Override
	public boolean update() throws InterruptedException {
		super.update();
		if (battleTimer > 0) {
			battleTimer--;
		}
		engine.battleManager.step();
		return true;
	}

	@Override
	public void draw(Canvas g) {
		super.draw(g);
		engine.battleManager.draw(g, offsetX - scrollX, offsetY - scrollY, 2);
		engine.drawCommands(g, scrollX, scrollY, effectList);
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
