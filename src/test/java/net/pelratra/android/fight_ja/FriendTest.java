package net.pelratra.android.fight_ja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.friend.model.FriendManager;
import game2.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Friends from the title: the friend screen registers the player, who then continues the saved game. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class FriendTest {
	/**
	 * 好友 on the title: an empty nickname is refused, a typed one registers; a new game is saved on
	 * the base. At the next start (the lineup first, no notice) OK on the title continues it through the
	 * friend sync (state 16), which must reach the server for the base to open. The server answers
	 * friend requests 300 ms late, as a network does: each connecting box shows while its request runs.
	 */
	@Test
	public void aRegisteredPlayerContinuesTheSavedGame() throws Exception {
		System.setProperty(server.GameServer.DELAY_PROPERTY, "300");
		Main main = Launcher.start();
		String top = Launcher.play(main, "60:key=ok 200:key=ok 220:tap=436,44 240:tap=240,209 250:end".split(" "));
		assertTrue(top, top.startsWith("app.scene.GameMenuScreen@"));
		top = Launcher.play(main, ("260:key=ok 270:tap=240,159 271:text=Hero 271:key=ok 290:tap=240,209"
				+ " 320:key=back 340:key=back 350:end").split(" "));
		assertTrue(top, top.startsWith("TitleForm"));
		assertEquals("Hero\b", FriendManager.getInstance().getUserId());
		Launcher.play(main, "360:key=ok 361:text=Taro 361:key=ok 400:tap=462,229 420:end".split(" "));
		long money = Game.getInstance().getTime2();

		main = Launcher.restart(main);
		top = Launcher.play(main, "60:key=ok 200:key=ok 220:key=ok 280:end".split(" "));
		assertTrue(top, top.startsWith("app.scene.BattleScreen@"));
		assertEquals("Taro\b", Game.getInstance().saveData.strings[0]);
		assertEquals(money, Game.getInstance().getTime2());
		// the first boot's notice was read: this boot was counted
		assertEquals(1, Game.getInstance().settings.values[13]);
		main.requestStop();
	}
}
