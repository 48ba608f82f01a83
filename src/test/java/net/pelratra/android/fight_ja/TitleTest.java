package net.pelratra.android.fight_ja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import game2.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The title: a new game under the name entered. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class TitleTest {
	/** A new game asks the name: an empty one is refused (a message, then the entry again), a typed one is the player's. */
	@Test
	public void aNewGameTakesTheNameEnteredNotAnEmptyOne() throws Exception {
		Main main = Launcher.start();
		Launcher.play(main, "60:key=ok 200:key=ok 240:key=ok 250:end".split(" "));
		assertEquals("健康农园\b", Launcher.type(""));
		// 确定 on the empty name, OK on the message, and the entry shows again
		Launcher.play(main, "250:key=ok 250:key=ok 250:end".split(" "));
		assertEquals("", Launcher.type("Taro"));
		String top = Launcher.play(main, "250:key=ok 300:end".split(" "));
		assertTrue(top, top.startsWith("app.scene.BattleScreen@"));
		assertEquals("Taro\b", Game.getInstance().saveData.strings[0]);
		main.requestStop();
	}
}
