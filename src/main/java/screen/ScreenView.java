package screen;

import java.util.Vector;

import app.effects.Renderer;

/**
 * The camera on the map: zoom (percent), scroll position, and the sprites queued for the frame.
 */
public final class ScreenView {
	public int zoom = 100;
	public int scrollX, scrollY;
	/** Sprite draw commands queued for this frame (Game.queueSprite). */
	public final Vector<int[]> drawQueue = new Vector<int[]>();
	private int width, height;

	/** Takes the top panel's size; 1 when it changed since the last call, else 0. */
	public int refresh() {
		Renderer r = Renderer.getInstance();
		int w = r.getWidth() * 100 / r.getScale(), h = r.getHeight() * 100 / r.getScale();
		int changed = w != width || h != height ? 1 : 0;
		width = w;
		height = h;
		return changed;
	}

	public int getOffsetX() {
		return -scrollX;
	}

	public int getOffsetY() {
		return -scrollY;
	}
}
