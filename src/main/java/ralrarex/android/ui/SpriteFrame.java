package ralrarex.android.ui;

import java.util.Vector;

/**
 * One sprite of a SpriteSet: its animation frames, each a list of part rows (layout in SpriteSet).
 */
public final class SpriteFrame {
	private final SpriteSet set;
	private final int[][][] frames;
	private int current;

	SpriteFrame(SpriteSet set, Vector<int[]> rows) {
		this.set = set;
		Vector<Vector<int[]>> byFrame = new Vector<Vector<int[]>>();
		for (int[] row : rows) {
			while (byFrame.size() <= row[0]) {
				byFrame.addElement(new Vector<int[]>());
			}
			byFrame.elementAt(row[0]).addElement(row);
		}
		frames = new int[byFrame.size()][][];
		for (int f = 0; f < frames.length; f++) {
			frames[f] = byFrame.elementAt(f).toArray(new int[0][]);
		}
	}

	/** The set this sprite belongs to. */
	public SpriteSet getInfo() {
		return set;
	}

	public int getFrameCount() {
		return frames.length;
	}

	/** The part rows of the frame. */
	public int[][] getParts(int frame) {
		return frames[frame];
	}

	/** Part part's row of the frame: [1] image, [2..5] source rect, [6..7] offset, [8] [9] flips. */
	public int[] getPart(int frame, int part) {
		return frames[frame][part];
	}

	/** The same as getPart. */
	public int[] getRegion(int frame, int part) {
		return getPart(frame, part);
	}

	/** The same as getPart. */
	public int[] getFrame(int frame, int part) {
		return getPart(frame, part);
	}

	/** The box {x, y, w, h} around the frame's parts, relative to the draw position. */
	public short[] getFrameRect(int frame) {
		int[] b = box(frame, frame + 1);
		return new short[] {(short) b[0], (short) b[1], (short) b[2], (short) b[3]};
	}

	/** The box {x, y, w, h} around the parts of every frame, relative to the draw position. */
	public int[] getBounds() {
		return box(0, frames.length);
	}

	public void draw(Canvas g, float x, float y, Image[] images, int frame) {
		drawMirrored(g, x, y, images, frame, 0);
	}

	/** Draws the current frame, the one that advance() steps through. */
	public void draw(Canvas g, float x, float y, Image[] images) {
		draw(g, x, y, images, current);
	}

	/** Steps the current frame on, back to 0 after the last. */
	public void advance() {
		current = (current + 1) % frames.length;
	}

	/** The same as draw(g, x, y, images, frame). */
	public void drawPart(Canvas g, float x, float y, Image[] images, int frame) {
		draw(g, x, y, images, frame);
	}

	/** draw(g, x, y, images, frame). */
	public void a(Canvas g, float x, float y, Image[] images, int frame) {
		draw(g, x, y, images, frame);
	}

	/** draw(g, x, y, images). */
	public void a(Canvas g, float x, float y, Image[] images) {
		draw(g, x, y, images);
	}

	/** getPart(frame, part). */
	public int[] a(int frame, int part) {
		return getPart(frame, part);
	}

	/** The same as getFrameCount. */
	public int frameCount() {
		return getFrameCount();
	}

	/** The same as getParts. */
	public int[][] getFrameParts(int frame) {
		return getParts(frame);
	}

	/** The same as getParts. */
	public int[][] getFrames(int frame) {
		return getParts(frame);
	}

	/** The same as getPart. */
	public int[] frame(int frame, int part) {
		return getPart(frame, part);
	}

	/** The same as getFrameRect(frame). */
	public short[] getPart(int frame) {
		return getFrameRect(frame);
	}

	/** Draws the frame with the set's own images. */
	public void draw(Canvas g, float x, float y, int frame) {
		draw(g, x, y, set.images, frame);
	}

	/** Back to the first frame (see advance). */
	public void reset() {
		current = 0;
	}

	/** getFrameCount(). */
	public int f() {
		return getFrameCount();
	}

	/** advance(). */
	public void g() {
		advance();
	}

	/** The same as getPart(frame, part). */
	public int[] getFrameInfo(int frame, int part) {
		return getPart(frame, part);
	}

	/** The same as getBounds. */
	public int[] getSize() {
		return getBounds();
	}

	public void drawPart(Canvas g, float x, float y, Image[] images, int frame, int part) {
		drawRow(g, x, y, images, frames[frame][part], false);
	}

	/** Draws the frame, mirrored left-right about x when flip is 1. */
	public void drawMirrored(Canvas g, float x, float y, Image[] images, int frame, int flip) {
		for (int[] row : frames[frame]) {
			drawRow(g, x, y, images, row, flip == 1);
		}
	}

	private static void drawRow(Canvas g, float x, float y, Image[] images, int[] r, boolean mirror) {
		if (r[1] < 0) {
			return;
		}
		g.setFlipMode(r[9] != 0 ? 2 : (r[8] != 0) != mirror ? 1 : 0);
		g.drawImage(images[r[1]], mirror ? x - r[6] - r[4] : x + r[6], y + r[7], r[4], r[5], r[2], r[3], r[4], r[5]);
		g.setFlipMode(0);
	}

	private int[] box(int from, int to) {
		int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE, x1 = Integer.MIN_VALUE, y1 = Integer.MIN_VALUE;
		for (int f = from; f < to; f++) {
			for (int[] r : frames[f]) {
				if (r[4] > 0 && r[5] > 0) {
					x0 = Math.min(x0, r[6]);
					y0 = Math.min(y0, r[7]);
					x1 = Math.max(x1, r[6] + r[4]);
					y1 = Math.max(y1, r[7] + r[5]);
				}
			}
		}
		return x0 > x1 ? new int[4] : new int[] {x0, y0, x1 - x0, y1 - y0};
	}

	/** The same as getFrameCount: the animation's length in frames. */
	public int width() {
		return frames.length;
	}

	/** The most part rows of any frame. */
	public int height() {
		int h = 0;
		for (int[][] f : frames) {
			h = Math.max(h, f.length);
		}
		return h;
	}

	/** Part row of frame col (an empty row where the frame has fewer). */
	public int[] cellAt(int col, int row) {
		return row < frames[col].length ? frames[col][row] : new int[10];
	}

	/** The same as advance. */
	public void refresh() {
		advance();
	}

	/** Draws sprite under of the same set (the base) at frame, then this sprite's first frame on it. */
	public void drawPart(Canvas g, float x, float y, int under, int frame) {
		SpriteFrame base = set.frames[under];
		base.draw(g, x, y, set.images, frame % base.getFrameCount());
		draw(g, x, y, set.images, 0);
	}
}
