package net.pelratra.android.fight_ja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.scene.GameLoop;
import app.scene.GameMenuScreen;
import game2.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import ralrarex.android.ui.Sound;
import ralrarex.android.ui.SoundPlayer;

/** The start: boot (its notice), the title, a new game, the base and its music; as README's start command plays it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class StartTest {
	@Test
	public void bootTitleNewGameBase() throws Exception {
		Main main = Launcher.start();
		Launcher.play(main, "50:end".split(" "));
		GameMenuScreen notice = (GameMenuScreen) GameLoop.getInstance().getCurrentScene();
		assertEquals(111, notice.mode);
		String text = ReflectionHelpers.getField(notice, "text");
		assertTrue(text, text.contains("connections"));
		String top = Launcher.play(main, "60:key=ok 200:key=ok 240:key=ok 250:key=ok 300:end".split(" "));
		assertTrue(top, top.startsWith("app.scene.BattleScreen@"));
		// the base's music: the first track of the music list, on SoundPlayer's channel 0
		Sound[] playing = ReflectionHelpers.getField(SoundPlayer.getInstance(), "playing");
		assertSame(Game.getInstance().actionSprites.sounds[Game.buildableTypes[0]], playing[0]);
		main.requestStop();
	}
}
