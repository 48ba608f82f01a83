package net.pelratra.android.fight_ja;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The start: boot, the title, a new game, the base; as README's start command plays it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class StartTest {
	@Test
	public void bootTitleNewGameBase() throws Exception {
		Main main = Launcher.start();
		String top = Launcher.play(main, "60:key=ok 200:key=ok 240:key=ok 250:key=ok 300:end".split(" "));
		assertTrue(top, top.startsWith("app.scene.BattleScreen@"));
	}
}
