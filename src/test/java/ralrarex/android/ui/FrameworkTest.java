/*
 * Exercises the ui layer with native graphics. It covers Dialog's key state across update calls,
 * Layer touch areas registered while painting, SceneManager's load/update/unload order, and Canvas
 * clipping and blending on real bitmaps. TestScene logs its callbacks into a shared list so their
 * order can be asserted.
 */
package ralrarex.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ralrarex.android.layer.Anchor;
import ralrarex.android.layer.Event;
import ralrarex.android.layer.Layer;
import ralrarex.android.scene.BaseScene;
import ralrarex.android.scene.SceneManager;

/** The surface's rules that every screen rests on: keys by frame, touch areas, the scene stack, drawing. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FrameworkTest {
	@Test
	public void keysCountAsPressedForOneFrameAndHeldUntilReleased() {
		Dialog d = Dialog.getInstance();
		d.clearInput();
		d.press(0x20000);
		d.setKey(0x100000);
		d.update();
		assertTrue(d.wasPressed(0x20000));
		assertTrue(d.isHeld(0x100000));
		// On the second update the pressed key stays held, while the key given to setKey is gone:
		// setKey lasts a single update.
		d.update();
		assertFalse(d.wasPressed(0x20000));
		assertTrue(d.isHeld(0x20000));
		assertFalse(d.isHeld(0x100000));
		d.release(0x20000);
		d.update();
		assertEquals(0, d.getKeyState());
	}

	@Test
	public void touchAreasFollowTheLayerScaleAndReportDownHoldTap() {
		List<Integer> actions = new ArrayList<Integer>();
		Layer layer = new Layer() {
			@Override
			public void draw(Canvas g) {
				// Touch areas are created inside draw, so a layer has areas to hit only after
				// paint.
				createEvent(3, 10, 10, 20, 20, 0x10000, null);
				createEvent(4, 40, 10, 10, 10, 0x20000, Anchor.create(0, 0, 0, 5));
			}

			@Override
			protected void handleEvent(Event e) {
				actions.add(e.action * 100 + e.data.type);
			}
		};
		layer.setPosition(100, 0);
		layer.setScale(200);
		Canvas g = new Canvas(new android.graphics.Canvas(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
		layer.paint(g);
		// With position 100 and scale 200 (double size), area 3 spans x 10..30, which becomes
		// pixels 120..160; so x 115 misses and x 125 hits.
		assertFalse(layer.touch(MotionEvent.ACTION_DOWN, 115, 25));
		assertTrue(layer.touch(MotionEvent.ACTION_DOWN, 125, 25));
		layer.paint(g);
		assertTrue(layer.isExtraSlot(3));
		layer.touch(MotionEvent.ACTION_UP, 130, 30);
		// Each entry is action*100 + area type; for example, 1303 is action 13 on area 3.
		assertEquals(List.of(3, 1303, 603, 503), actions);
		assertFalse(layer.isExtraSlot(3));
		// an anchor's margins widen its area: 5 units (10 pixels) below the drawn one
		assertTrue(layer.touch(MotionEvent.ACTION_DOWN, 185, 45));
		assertTrue(layer.isExtraSlot(4));
	}

	@Test
	public void scenesLoadThenRunAndLeaveOnlyWhenFinished() throws Exception {
		SceneManager stack = new SceneManager() {
		};
		List<String> log = new ArrayList<String>();
		TestScene bottom = new TestScene("a", log), top = new TestScene("b", log);
		stack.add(bottom);
		stack.add(top);
		// One update loads both scenes, bottom first, and updates only the top.
		stack.update();
		assertEquals(List.of("a load", "b load", "b update"), log);
		assertTrue(bottom.isAttached());
		top.finish();
		top.finished = false;
		// finish() alone does not pop the scene while isFinished returns false.
		stack.update();
		assertSame(top, stack.getCurrentScene());
		top.finished = true;
		stack.update();
		assertSame(bottom, stack.getCurrentScene());
		// TestScene logs "unload" from isCancellable, so this shows that method ran as the top
		// scene left.
		assertTrue(log.contains("b unload"));
		assertFalse(top.isAttached());
		stack.transition(bottom, top);
		// The transition takes two updates and leaves only top on the stack.
		stack.update();
		stack.update();
		assertSame(top, stack.getCurrentScene());
		assertEquals(1, stack.getSceneCount());
	}

	@Test
	public void canvasDrawsAtTheOriginInsideTheClip() {
		Bitmap b = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		Canvas g = new Canvas(new android.graphics.Canvas(b));
		g.translate(5, 5);
		g.clipRect(0, 0, 4, 4);
		g.setColor(255, 0, 0);
		// With the 5,5 translation and the 4x4 clip, the fill covers only pixels 5..8, so 6,6 is
		// red and 10,10 stays empty.
		g.fillRect(0, 0, 10, 10);
		g.restore();
		g.setBlend(1, 128, 127);
		// This fill lands at 15,15 rather than 10,10, so the translation outlives restore while
		// the clip does not; setBlend gives the pixel alpha 128.
		g.fillRect(10, 10, 2, 2);
		assertEquals(0xFFFF0000, b.getPixel(6, 6));
		assertEquals(0, b.getPixel(10, 10));
		assertEquals(128, b.getPixel(15, 15) >>> 24);
		// weights past 255 in all add the new colour to the old
		Bitmap old = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		old.eraseColor(0xFF204060);
		Canvas add = new Canvas(new android.graphics.Canvas(old));
		add.setBlend(1, 255, 255);
		add.setColor(100, 120, 140);
		add.fillRect(0, 0, 4, 4);
		// Adding per channel: 0x20+100=0x84, 0x40+120=0xB8, 0x60+140=0xEC.
		assertEquals(0xFF84B8EC, old.getPixel(1, 1));
		// Bytes that form no image give null.
		assertNull(Image.create(new byte[] {1, 2, 3}));
	}

	/**
	 * load, update and isCancellable return the result of log.add, which is true; finished starts
	 * true, so a finished scene pops on the next update unless a test clears the flag.
	 */
	static final class TestScene extends BaseScene {
		final String name;
		final List<String> log;
		boolean finished = true;

		TestScene(String name, List<String> log) {
			super(0);
			this.name = name;
			this.log = log;
		}

		@Override
		public void draw(Canvas g) {
		}

		@Override
		public boolean load() {
			return log.add(name + " load");
		}

		@Override
		public boolean update() {
			return log.add(name + " update");
		}

		@Override
		public boolean isFinished() {
			return finished;
		}

		@Override
		public boolean isCancellable() {
			return log.add(name + " unload");
		}
	}
}
