package ralrarex.android.ui;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Drawing on a bitmap: colour, blending, flip, origin, clip, transform, images, shapes and text.
 * Coordinates are relative to the origin set by translate (absolute: translate(0, 0) resets it),
 * then mapped by the matrix (getMatrix/setMatrix).
 */
public final class Canvas {
	/** Text anchors of drawAligned: 1 left, 2 centre, 4 right. */
	public static final int LEFT = 1, CENTER = 2, RIGHT = 4;

	private final android.graphics.Canvas canvas;
	private final int baseSave;
	private final Paint paint = new Paint();
	private final Paint imagePaint = new Paint();
	private Font font = new Font();
	private int color = 0xFF000000;
	private int blendMode;
	private int alpha = 255;
	private int dstWeight;
	private static final PorterDuffXfermode ADD = new PorterDuffXfermode(PorterDuff.Mode.ADD);
	private int flipMode;
	private int originX, originY;
	private int clipDepth;

	public Canvas(android.graphics.Canvas canvas) {
		this.canvas = canvas;
		this.baseSave = canvas.save();
		paint.setColor(color);
	}

	public static int rgb(int r, int g, int b) {
		return 0xFF000000 | (r & 255) << 16 | (g & 255) << 8 | (b & 255);
	}

	public void setColor(int rgb) {
		color = 0xFF000000 | rgb;
		applyColor();
	}

	public void setColor(int r, int g, int b) {
		setColor(rgb(r, g, b));
	}

	/** The same as setColor(r, g, b). */
	public void setRgb(int r, int g, int b) {
		setColor(r, g, b);
	}

	/** The same as setColor(r, g, b). */
	public void setColorRgb(int r, int g, int b) {
		setColor(r, g, b);
	}

	/** The same as setColor(rgb). */
	public void setPaint(int rgb) {
		setColor(rgb);
	}

	public int getColor() {
		return color & 0xFFFFFF;
	}

	/**
	 * Blending of what is drawn next: mode 0 draws with opacity src/255; mode 1 mixes src/255 of
	 * the new colour with dst/255 of the old (src + dst = 255 is plain alpha blending).
	 */
	public void setBlend(int mode, int src, int dst) {
		blendMode = mode;
		alpha = Math.max(0, Math.min(255, src));
		dstWeight = Math.max(0, Math.min(255, dst));
		applyColor();
	}

	/** The same as setBlend. */
	public void setBlendMode(int mode, int src, int dst) {
		setBlend(mode, src, dst);
	}

	/** Back to plain drawing: setBlend(0, 255, 0). */
	public void resetBlendMode() {
		setBlend(0, 255, 0);
	}

	public int getBlendMode() {
		return blendMode;
	}

	public int getAlpha() {
		return alpha;
	}

	/** Flip of the images drawn next: 0 none, 1 mirrored left-right, 2 upside down. */
	public void setFlipMode(int mode) {
		flipMode = mode;
	}

	/** The flip mode set last (0 none). */
	public int getMode() {
		return flipMode;
	}

	/** The same as setFlipMode. */
	public void setFlip(int mode) {
		setFlipMode(mode);
	}

	/** The same as setFlipMode. */
	public void setMode(int mode) {
		setFlipMode(mode);
	}

	/** The same as setFlipMode. */
	public void setMirror(int mode) {
		setFlipMode(mode);
	}

	public boolean getSmoothing() {
		return imagePaint.isFilterBitmap();
	}

	public void setSmoothing(boolean smoothing) {
		imagePaint.setFilterBitmap(smoothing);
	}

	/** Sets the origin that later coordinates are relative to. */
	public void translate(int x, int y) {
		originX = x;
		originY = y;
	}

	/** The same as translate. */
	public void setOffset(int x, int y) {
		translate(x, y);
	}

	/** The same as getTranslateX. */
	public int getOffsetX() {
		return originX;
	}

	/** The same as getTranslateY. */
	public int getOffsetY() {
		return originY;
	}

	public int getTranslateX() {
		return originX;
	}

	public int getTranslateY() {
		return originY;
	}

	/** Draws what follows at percent/100 of its size, from the top left of the surface. */
	public void setScale(int percent) {
		Matrix m = new Matrix();
		m.setScale(percent / 100f, percent / 100f);
		canvas.setMatrix(m);
	}

	/** The same as setScale (the bar draws at its layer's scale). */
	public void setAlpha(int percent) {
		setScale(percent);
	}

	public Matrix getMatrix() {
		return canvas.getMatrix();
	}

	public void setMatrix(Matrix matrix) {
		canvas.setMatrix(matrix);
	}

	/** Replaces the clip (relative to the origin). */
	public void setClip(float x, float y, float w, float h) {
		clearClip();
		clipRect(x, y, w, h);
	}

	/** Narrows the clip; restore() takes the narrowing back. */
	public void clipRect(float x, float y, float w, float h) {
		canvas.save();
		clipDepth++;
		canvas.clipRect(x + originX, y + originY, x + originX + w, y + originY + h);
	}

	/** Takes back the last clipRect. */
	public void restore() {
		if (clipDepth > 0) {
			Matrix m = canvas.getMatrix();
			canvas.restore();
			clipDepth--;
			canvas.setMatrix(m);
		}
	}

	/** The same as clearClip. */
	public void resetClip() {
		clearClip();
	}

	/** Removes every clip. */
	public void clearClip() {
		Matrix m = canvas.getMatrix();
		canvas.restoreToCount(baseSave);
		canvas.save();
		clipDepth = 0;
		canvas.setMatrix(m);
	}

	public Font getFont() {
		return font;
	}

	public void setFont(Font font) {
		this.font = font;
	}

	/** The same as setFont. */
	public void setPanel(Font font) {
		setFont(font);
	}

	public void fillRect(float x, float y, float w, float h) {
		paint.setStyle(Paint.Style.FILL);
		if (mixing()) {
			canvas.drawRect(x + originX, y + originY, x + originX + w, y + originY + h, shade(paint));
		}
		canvas.drawRect(x + originX, y + originY, x + originX + w, y + originY + h, paint);
	}

	public void drawLine(float x1, float y1, float x2, float y2) {
		paint.setStyle(Paint.Style.STROKE);
		if (mixing()) {
			canvas.drawLine(x1 + originX, y1 + originY, x2 + originX, y2 + originY, shade(paint));
		}
		canvas.drawLine(x1 + originX, y1 + originY, x2 + originX, y2 + originY, paint);
	}

	/** Fills the pie slice of the oval in the box, from start through sweep degrees. */
	public void fillArc(float x, float y, float w, float h, float start, float sweep) {
		paint.setStyle(Paint.Style.FILL);
		if (mixing()) {
			canvas.drawArc(oval(x, y, w, h), start, sweep, true, shade(paint));
		}
		canvas.drawArc(oval(x, y, w, h), start, sweep, true, paint);
	}

	/** Outlines the arc of the oval in the box, from start through sweep degrees. */
	public void drawArc(float x, float y, float w, float h, float start, float sweep) {
		paint.setStyle(Paint.Style.STROKE);
		if (mixing()) {
			canvas.drawArc(oval(x, y, w, h), start, sweep, false, shade(paint));
		}
		canvas.drawArc(oval(x, y, w, h), start, sweep, false, paint);
	}

	/** Outlines the whole oval in the box. */
	public void drawArc(float x, float y, float w, float h) {
		drawArc(x, y, w, h, 0, 360);
	}

	public void drawImage(Image image, float x, float y) {
		drawImage(image, x, y, image.getWidth(), image.getHeight(), 0, 0, image.getWidth(), image.getHeight());
	}

	/** Draws the source rectangle of the image into the destination box, flipped as set. */
	public void drawImage(Image image, float x, float y, float w, float h, int sx, int sy, int sw, int sh) {
		RectF dst = new RectF(x + originX, y + originY, x + originX + w, y + originY + h);
		canvas.save();
		if (flipMode == 1) {
			canvas.scale(-1, 1, dst.centerX(), dst.centerY());
		} else if (flipMode == 2) {
			canvas.scale(1, -1, dst.centerX(), dst.centerY());
		}
		imagePaint.setAlpha(alpha);
		imagePaint.setXfermode(mixing() ? ADD : null);
		if (mixing()) {
			canvas.drawBitmap(image.getNativeImage(), new Rect(sx, sy, sx + sw, sy + sh), dst, shade(imagePaint));
		}
		canvas.drawBitmap(image.getNativeImage(), new Rect(sx, sy, sx + sw, sy + sh), dst, imagePaint);
		canvas.restore();
	}

	/** The same as drawImage with a destination box. */
	public void drawRegion(Image image, float x, float y, float w, float h, int sx, int sy, int sw, int sh) {
		drawImage(image, x, y, w, h, sx, sy, sw, sh);
	}

	/** The same as drawImage with a destination box. */
	public void drawRegionScaled(Image image, float x, float y, float w, float h, int sx, int sy, int sw, int sh) {
		drawImage(image, x, y, w, h, sx, sy, sw, sh);
	}

	/** The same as drawImage with a destination box. */
	public void drawScaledRegion(Image image, float x, float y, float w, float h, int sx, int sy, int sw, int sh) {
		drawImage(image, x, y, w, h, sx, sy, sw, sh);
	}

	/** The same as drawImage with a destination box. */
	public void drawStretchedRegion(Image image, float x, float y, float w, float h, int sx, int sy, int sw, int sh) {
		drawImage(image, x, y, w, h, sx, sy, sw, sh);
	}

	/** Draws text with its top left at x, y. */
	public void drawString(String text, float x, float y) {
		drawAligned(text, x, y, LEFT);
	}

	/** Draws text in the given font (in its colour when it has one) with its top left at x, y. */
	public void drawString(Font font, String text, float x, float y) {
		Font old = this.font;
		int oldColor = color;
		this.font = font;
		if (font.getColor() != 0) {
			setColor(font.getColor());
		}
		drawAligned(text, x, y, LEFT);
		this.font = old;
		setColor(oldColor);
	}

	/** Draws text in color with an outline width pixels wide in the current colour. */
	public void drawText(String text, float x, float y, int color, int width) {
		int outline = this.color;
		for (int dx = -width; dx <= width; dx++) {
			for (int dy = -width; dy <= width; dy++) {
				if (dx != 0 || dy != 0) {
					drawString(text, x + dx, y + dy);
				}
			}
		}
		setColor(color);
		drawString(text, x, y);
		setColor(outline);
	}

	/** Draws text in the given font with its top at y, its left, centre or right (anchor 1, 2, 4) at x. */
	public void drawAligned(Font font, String text, float x, float y, int anchor) {
		Font old = this.font;
		this.font = font;
		drawAligned(text, x, y, anchor);
		this.font = old;
	}

	/** Outlines the rectangle: it covers w + 1 by h + 1 pixels, as the classic phone drawRect did. */
	public void drawRect(float x, float y, float w, float h) {
		fillRect(x, y, w + 1, 1);
		fillRect(x, y + h, w + 1, 1);
		fillRect(x, y, 1, h + 1);
		fillRect(x + w, y, 1, h + 1);
	}

	/** The measures of text in any font. */
	public Canvas getMetrics() {
		return this;
	}

	/** The width of text in the font. */
	public int stringWidth(Font font, String text) {
		return font.stringWidth(text);
	}

	/** The same as translate. */
	public void setOrigin(int x, int y) {
		translate(x, y);
	}

	/** The same as restore. */
	public void restoreClip() {
		restore();
	}

	// The short names ConnectSession draws with; each is the same as the named method.

	/** setColor(rgb). */
	public void a(int rgb) {
		setColor(rgb);
	}

	/** setColor(r, g, b). */
	public void d(int r, int g, int b) {
		setColor(r, g, b);
	}

	/** translate(x, y). */
	public void a(int x, int y) {
		translate(x, y);
	}

	/** getTranslateX(). */
	public int j() {
		return getTranslateX();
	}

	/** getTranslateY(). */
	public int k() {
		return getTranslateY();
	}

	/** clipRect(x, y, w, h). */
	public void a(float x, float y, float w, float h) {
		clipRect(x, y, w, h);
	}

	/** restore(). */
	public void c() {
		restore();
	}

	/** fillRect(x, y, w, h). */
	public void g(float x, float y, float w, float h) {
		fillRect(x, y, w, h);
	}

	/** drawRect(x, y, w, h). */
	public void e(float x, float y, float w, float h) {
		drawRect(x, y, w, h);
	}

	/** setBlend(mode, src, dst). */
	public void e(int mode, int src, int dst) {
		setBlend(mode, src, dst);
	}

	/** drawString(text, x, y). */
	public void a(String text, float x, float y) {
		drawString(text, x, y);
	}

	/** drawString(font, text, x, y). */
	public void a(Font font, String text, float x, float y) {
		drawString(font, text, x, y);
	}

	/** drawAligned(text, x, y, anchor). */
	public void b(String text, float x, float y, int anchor) {
		drawAligned(text, x, y, anchor);
	}

	/** drawAligned(font, text, x, y, anchor). */
	public void b(Font font, String text, float x, float y, int anchor) {
		drawAligned(font, text, x, y, anchor);
	}

	/** The same as drawString. */
	public void drawText(String text, float x, float y) {
		drawString(text, x, y);
	}

	/** The same as drawAligned. */
	public void drawText(String text, float x, float y, int anchor) {
		drawAligned(text, x, y, anchor);
	}

	/** Draws text with its top at y, its left, centre or right (anchor 1, 2, 4) at x. */
	public void drawAligned(String text, float x, float y, int anchor) {
		Paint p = font.paint;
		p.setColor(paint.getColor());
		p.setXfermode(mixing() ? ADD : null);
		p.setTextAlign(anchor == CENTER ? Paint.Align.CENTER : anchor == RIGHT ? Paint.Align.RIGHT : Paint.Align.LEFT);
		if (mixing()) {
			canvas.drawText(text, x + originX, y + originY - p.ascent(), shade(p));
		}
		canvas.drawText(text, x + originX, y + originY - p.ascent(), p);
	}

	/** The same as flush. */
	public void release() {
		flush();
	}

	/** Ends drawing on this frame's clips and transform. */
	public void flush() {
		canvas.restoreToCount(baseSave);
		canvas.save();
		clipDepth = 0;
	}

	private RectF oval(float x, float y, float w, float h) {
		return new RectF(x + originX, y + originY, x + originX + w, y + originY + h);
	}

	private void applyColor() {
		paint.setColor(color);
		paint.setAlpha(alpha);
		paint.setXfermode(mixing() ? ADD : null);
	}

	/** Whether blend mode 1 mixes other than plain alpha blending (src + dst != 255). */
	private boolean mixing() {
		return blendMode == 1 && alpha + dstWeight != 255;
	}

	/** A copy of base that scales the old colour under its shape by dst/255. */
	private Paint shade(Paint base) {
		Paint p = new Paint(base);
		p.setXfermode(null);
		p.setColorFilter(new PorterDuffColorFilter(0xFF000000, PorterDuff.Mode.SRC_IN));
		p.setAlpha(255 - dstWeight);
		return p;
	}
}
