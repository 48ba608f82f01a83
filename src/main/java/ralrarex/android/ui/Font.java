package ralrarex.android.ui;

import android.graphics.Paint;

/**
 * The text settings a Canvas draws with, and their measures.
 * A spec string "size,spacing,weight" gives them: size in units (12 when empty), letter spacing
 * in 1/100 em, weight as "+n" extra stroke of n/4 pixel, at most one pixel (a lighter weight, "-n", is the plain
 * one); e.g. "10,,+2" or ",-20".
 */
public final class Font {
	final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int color;

	public Font() {
		paint.setTextSize(12);
	}

	/** A copy of the other's settings. */
	public Font(Font other) {
		paint.set(other.paint);
		color = other.color;
	}

	/** The text colour (0xRRGGBB) of texts drawn in this font with drawString(Font,...); 0 follows the canvas. */
	public int getColor() {
		return color;
	}

	public void setColor(int rgb) {
		color = rgb;
	}

	public int getSize() {
		return (int) paint.getTextSize();
	}

	/** The typeface style: Typeface.NORMAL, BOLD, ITALIC or BOLD_ITALIC. */
	public int getStyle() {
		return paint.getTypeface() == null ? 0 : paint.getTypeface().getStyle();
	}

	public void setStyle(int style) {
		paint.setTypeface(android.graphics.Typeface.defaultFromStyle(style));
	}

	public static Font get(String spec) {
		Font font = new Font();
		String[] f = spec.split(",", -1);
		if (f.length > 0 && f[0].length() > 0) {
			font.setSize(Integer.parseInt(f[0].trim()));
		}
		if (f.length > 1 && f[1].length() > 0) {
			font.paint.setLetterSpacing(Integer.parseInt(f[1].trim().replace("+", "")) / 100f);
		}
		int weight = f.length > 2 && f[2].length() > 0 ? Integer.parseInt(f[2].trim().replace("+", "")) : 0;
		if (weight > 0) {
			font.paint.setStrokeWidth(Math.min(weight, 4) * 0.25f);
			font.paint.setStyle(Paint.Style.FILL_AND_STROKE);
		}
		return font;
	}

	public void setSize(int size) {
		paint.setTextSize(size);
	}

	public int stringWidth(String text) {
		return (int) Math.ceil(paint.measureText(text));
	}

	/** The line height. */
	public int getHeight() {
		return (int) Math.ceil(paint.getFontSpacing());
	}
}
