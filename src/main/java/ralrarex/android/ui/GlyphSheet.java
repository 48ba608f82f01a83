package ralrarex.android.ui;

/**
 * Glyphs on one image: glyph i is the rectangle getMetrics(i) of image.
 */
public final class GlyphSheet {
	public final Image image;
	private final short[][] metrics;

	/** metrics[i] is glyph i's {x, y, w, h} in the image. */
	public GlyphSheet(Image image, short[][] metrics) {
		this.image = image;
		this.metrics = metrics;
	}

	/** Glyph id's {x, y, w, h} in the image. */
	public short[] getMetrics(int id) {
		return metrics[id];
	}
}
