package net.pelratra.android.fight_ja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.scene.GameLoop;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ralrarex.config.UrlConfig;

/**
 * The title's keys: 网站 opens the home page, a long press on it the support form; 结束 asks whether
 * to quit, and no stays.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class QuitTest {
	@Test
	public void theHomePageTheQuitPromptAndTheSupportFormByALongPress() throws Exception {
		Main main = Launcher.start();
		Launcher.play(main, "60:key=ok 200:key=ok 210:tap=18,295 220:end".split(" "));
		Intent page = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals(UrlConfig.homeUrl, page.getDataString());
		// the quit prompt (a popup over the title), its no (the second choice): the title stays
		String prompt = Launcher.play(main, "230:key=back 250:end".split(" "));
		assertTrue(prompt, prompt.startsWith("app.scene.GameMenuScreen@"));
		String title = Launcher.play(main, "255:key=down 260:key=ok 280:end".split(" "));
		assertTrue(title, title.startsWith("TitleForm"));
		// 网站 held for more than five seconds
		Launcher.play(main, "290:down=18,295 291:end".split(" "));
		GameLoop loop = GameLoop.getInstance();
		for (int i = 0; i < 300 && !String.valueOf(loop.getCurrentScene()).startsWith("SpForm"); i++) {
			Thread.sleep(100);
		}
		assertTrue(String.valueOf(loop.getCurrentScene()).startsWith("SpForm"));
		main.requestStop();
	}
}
