package ralrarex.android.ui;

/**
 * Draws text (with TextBox's line breaks and colours) wrapped and aligned in a box.
 */
public final class TextRenderer {
	/** Anchor bit: the lines are centred in the box height (else they start at its top). */
	public static final int VCENTER = 32;

	private TextRenderer() {
	}

	/**
	 * Draws the text in the canvas font and the colour, wrapped at width w (w of 0 or less never
	 * wraps), lineSpacing pixels between lines. The anchor's low bits place the lines left, centre or
	 * right in w (Canvas.LEFT, CENTER, RIGHT), and VCENTER centres them in height h: 33 is left and
	 * centred, 34 centred both ways.
	 */
	public static void drawCaption(Canvas g, String text, float x, float y, float w, float h, int color, int lineSpacing, int anchor) {
		TextBox box = new TextBox();
		box.font = g.getFont();
		box.align = anchor & 7;
		box.setSize(w, h);
		box.setColor(color);
		box.setLineSpacing(lineSpacing);
		box.setText(text);
		box.build();
		box.draw(g, x, (anchor & VCENTER) != 0 ? y + (box.height - box.getHeight()) / 2 : y);
	}
}
