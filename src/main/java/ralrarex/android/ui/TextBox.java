package ralrarex.android.ui;

import java.util.Arrays;
import java.util.Vector;

/**
 * A text laid out in lines that wrap at the box width. In the text, "&lt;br&gt;" and "\n" break
 * the line, and "&lt;co=RRGGBB&gt;" (hex) or "&lt;co=r,g,b&gt;" colours what follows up to "&lt;/co&gt;".
 */
public final class TextBox {
	Font font = new Font();
	/** Canvas.LEFT, CENTER or RIGHT: where the lines sit in the width. */
	int align = Canvas.LEFT;
	float width, height;
	private int color;
	private int lineSpacing;
	private String text = "";
	private final Vector<String> lines = new Vector<String>();
	private final Vector<int[]> colors = new Vector<int[]>();

	/** The box size; a width of 0 or less never wraps. */
	public void setSize(float width, float height) {
		this.width = width;
		this.height = height;
	}

	/** Removes the text and its lines. */
	public void clear() {
		text = "";
		lines.clear();
		colors.clear();
	}

	public void setColor(int rgb) {
		color = rgb;
	}

	/** Pixels between two lines. */
	public void setLineSpacing(int spacing) {
		lineSpacing = spacing;
	}

	public void setText(String text) {
		this.text = text;
	}

	/** Lays the text out in lines. */
	public void build() {
		StringBuilder chars = new StringBuilder();
		int[] cols = new int[text.length()];
		int c = color;
		for (int i = 0; i < text.length();) {
			int end = text.indexOf('>', i);
			if (text.startsWith("<br>", i)) {
				cols[chars.length()] = c;
				chars.append('\n');
				i += 4;
			} else if (text.startsWith("</co>", i)) {
				c = color;
				i += 5;
			} else if (text.startsWith("<co=", i) && end > 0) {
				String v = text.substring(i + 4, end);
				String[] rgb = v.split(",");
				c = rgb.length == 3 ? Canvas.rgb(Integer.parseInt(rgb[0].trim()), Integer.parseInt(rgb[1].trim()),
						Integer.parseInt(rgb[2].trim())) : Integer.parseInt(v, 16);
				i = end + 1;
			} else {
				cols[chars.length()] = c;
				chars.append(text.charAt(i++));
			}
		}
		lines.clear();
		colors.clear();
		int start = 0;
		for (int i = 0; i <= chars.length(); i++) {
			boolean end = i == chars.length() || chars.charAt(i) == '\n';
			if (end || width > 0 && i > start && font.stringWidth(chars.substring(start, i + 1)) > width) {
				lines.addElement(chars.substring(start, i));
				colors.addElement(Arrays.copyOfRange(cols, start, i));
				start = end ? i + 1 : i;
			}
		}
	}

	/** The height of the built lines. */
	// The short names ConnectSession uses; each is the same as the named method.

	/** setSize(width, height). */
	public void a(float width, float height) {
		setSize(width, height);
	}

	/** setText(text). */
	public void a(String text) {
		setText(text);
	}

	/** draw(g, x, y). */
	public void a(Canvas g, float x, float y) {
		draw(g, x, y);
	}

	/** setColor(rgb). */
	public void b(int rgb) {
		setColor(rgb);
	}

	/** clear(). */
	public void d() {
		clear();
	}

	/** setLineSpacing(spacing). */
	public void d(int spacing) {
		setLineSpacing(spacing);
	}

	/** build(). */
	public void e() {
		build();
	}

	/** The width the box was given. */
	public int getWidth() {
		return (int) width;
	}

	public int getHeight() {
		return lines.isEmpty() ? 0 : lines.size() * (font.getHeight() + lineSpacing) - lineSpacing;
	}

	/** Draws the built lines with the top left of the box at x, y. */
	public void draw(Canvas g, float x, float y) {
		int old = g.getColor();
		for (int n = 0; n < lines.size(); n++) {
			String line = lines.elementAt(n);
			int[] cols = colors.elementAt(n);
			int w = font.stringWidth(line);
			float lx = x + (align == Canvas.CENTER ? (width - w) / 2 : align == Canvas.RIGHT ? width - w : 0);
			for (int i = 0, j; i < line.length(); i = j) {
				for (j = i + 1; j < line.length() && cols[j] == cols[i]; j++) {
				}
				String run = line.substring(i, j);
				g.setColor(cols[i]);
				g.drawString(font, run, lx, y + n * (font.getHeight() + lineSpacing));
				lx += font.stringWidth(run);
			}
		}
		g.setColor(old);
	}
}
