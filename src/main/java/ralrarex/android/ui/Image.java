package ralrarex.android.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

/**
 * A bitmap that the game draws or draws on.
 */
public final class Image {
	private Bitmap bitmap;

	private Image(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/** Decodes a PNG (or any format BitmapFactory reads); null when the data is no image. */
	public static Image load(InputStream in) {
		Bitmap b = BitmapFactory.decodeStream(in);
		return b == null ? null : new Image(b);
	}

	/** Decodes image data; null when the data is no image. */
	public static Image create(byte[] data) {
		Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length);
		return b == null ? null : new Image(b);
	}

	/** The same as create(data). */
	public static Image fromBytes(byte[] data) {
		return create(data);
	}

	/** A new transparent image to draw on. */
	public static Image create(int width, int height) {
		return create(width, height, true, Bitmap.Config.ARGB_8888);
	}

	/** A new image to draw on, with the pixel format given; alpha tells whether it has transparency. */
	public static Image create(int width, int height, boolean alpha, Bitmap.Config config) {
		Bitmap b = Bitmap.createBitmap(width, height, config);
		b.setHasAlpha(alpha);
		return new Image(b);
	}

	/** Fills the image with the colour. */
	public void clear(int r, int g, int b) {
		bitmap.eraseColor(Canvas.rgb(r, g, b));
	}

	public int getWidth() {
		return bitmap.getWidth();
	}

	public int getHeight() {
		return bitmap.getHeight();
	}

	public Bitmap getNativeImage() {
		return bitmap;
	}

	/** A canvas that draws on this image. */
	public Canvas getCanvas() {
		return new Canvas(new android.graphics.Canvas(bitmap));
	}

	public void dispose() {
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
	}
}
