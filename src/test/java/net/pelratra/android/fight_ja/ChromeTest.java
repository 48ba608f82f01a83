package net.pelratra.android.fight_ja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;

import app.scene.BaseScreen;
import app.scene.GameLoop;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The screen's chrome: a scene that fails shows the error box, and with the support key held the support form. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class ChromeTest {
	@Test
	public void aFailingSceneShowsTheErrorBoxThenTheSupportForm() throws Exception {
		Main main = Launcher.toBase();
		main.getView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
		Launcher.play(main, "305:end".split(" "));
		GameLoop.getInstance().add(new BaseScreen(9) {
			@Override
			public boolean update() {
				throw new IllegalStateException("a scene failed");
			}
		});
		// the error box waits for its ok; then the support form (ArchiveSendForm) is the only scene
		String top = Launcher.play(main, "320:key=ok 400:end".split(" "));
		assertEquals("エラーが発生しました。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(top, top.startsWith("SpForm:"));
		main.requestStop();
	}
}
