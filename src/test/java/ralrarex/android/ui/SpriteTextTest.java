/*
 * Reads a SpriteSet from an in-memory zip holding a PNG sheet and a sprite table, then draws its
 * sprite plainly and mirrored. It also lays out a coloured, wrapped TextBox. Results are checked
 * on real Bitmap pixels, which native graphics mode provides.
 */
package ralrarex.android.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Sprite sets drawn from their archive, and text laid out in boxes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpriteTextTest {
	@Test
	public void spritePartsDrawTheirSourceRectAtTheirOffsetAndMirrorAboutX() throws Exception {
		// A 4x2 sheet whose columns 0-1 are red and 2-3 are blue, so a part cut from sx 2 draws
		// only blue.
		Bitmap sheet = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
		sheet.eraseColor(0xFFFF0000);
		sheet.setPixel(2, 0, 0xFF0000FF);
		sheet.setPixel(3, 0, 0xFF0000FF);
		sheet.setPixel(2, 1, 0xFF0000FF);
		sheet.setPixel(3, 1, 0xFF0000FF);
		ByteArrayOutputStream png = new ByteArrayOutputStream(), zip = new ByteArrayOutputStream();
		sheet.compress(Bitmap.CompressFormat.PNG, 100, png);
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry("0.png"));
			out.write(png.toByteArray());
			out.putNextEntry(new ZipEntry("img4.inf"));
			// The rows, split by commas, tabs or spaces, give sprite 3 two frames: frame 0 is the
			// 2x2 blue block at offset (3,1) plus a 9x9 row with image -1, and frame 1 is one
			// pixel cut at (0,0).
			out.write("# sprite frame image sx sy sw sh ox oy\n3,0,0,2,0,2,2,3,1\n3\t0\t-1\t0\t0\t9\t9\t0\t0\n3 1 0 0 0 1 1 0 0\n"
					.getBytes(StandardCharsets.UTF_8));
		}
		SpriteSet set = new SpriteSet("img4.inf", "seb4.inf").init();
		set.load(zip.toByteArray());
		SpriteFrame sprite = set.frames[3];
		assertEquals(null, set.frames[0]);
		assertEquals(2, sprite.getFrameCount());
		// The rect and bounds come from the image -1 row, which draws nothing, so (10,10) stays
		// clear below.
		assertArrayEquals(new short[] {0, 0, 9, 9}, sprite.getFrameRect(0));
		assertArrayEquals(new int[] {0, 0, 9, 9}, sprite.getBounds());

		Bitmap b = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		Canvas g = new Canvas(new android.graphics.Canvas(b));
		sprite.draw(g, 10, 10, set.images, 0);
		// Drawn at (10,10), offset (3,1) puts the block on x 13-14, y 11-12.
		assertEquals(0xFF0000FF, b.getPixel(13, 11));
		assertEquals(0xFF0000FF, b.getPixel(14, 12));
		assertEquals(0, b.getPixel(12, 11));
		assertEquals(0, b.getPixel(10, 10));
		sprite.drawMirrored(g, 10, 10, set.images, 0, 1);
		// Mirrored about x=10, the span 13..15 maps to 5..7, so pixels 5 and 6 are blue and 7 is
		// clear.
		assertEquals(0xFF0000FF, b.getPixel(5, 11));
		assertEquals(0xFF0000FF, b.getPixel(6, 12));
		assertEquals(0, b.getPixel(7, 11));
	}

	@Test
	public void textWrapsAtTheWidthBreaksAtBrAndColoursCoRuns() {
		TextBox box = new TextBox();
		Font font = new Font();
		// One pixel wider than "WW", so "WWW" wraps after two Ws, and the br tag starts a third
		// line.
		box.setSize(font.stringWidth("WW") + 1, 100);
		box.setColor(0x00FF00);
		box.setLineSpacing(4);
		box.setText("<co=255,0,0>WWW</co><br>WW");
		box.build();
		int line = font.getHeight() + 4;
		// The spacing falls only between lines: three lines of height plus 4, less the 4 after the
		// last.
		assertEquals(3 * line - 4, box.getHeight());

		Bitmap b = Bitmap.createBitmap(60, 3 * line, Bitmap.Config.ARGB_8888);
		box.draw(new Canvas(new android.graphics.Canvas(b)), 0, 0);
		// The red run covers both lines of the wrapped "WWW"; after the closing tag, the box
		// colour (green at full alpha) returns.
		assertTrue(has(b, 0, line, 0xFFFF0000));
		assertTrue(has(b, line, 2 * line, 0xFFFF0000));
		assertTrue(has(b, 2 * line, 3 * line, 0xFF00FF00));
		assertTrue(!has(b, 2 * line, 3 * line, 0xFFFF0000));
	}

	private static boolean has(Bitmap b, int top, int bottom, int color) {
		for (int y = top; y < bottom; y++) {
			for (int x = 0; x < b.getWidth(); x++) {
				if (b.getPixel(x, y) == color) {
					return true;
				}
			}
		}
		return false;
	}
}
