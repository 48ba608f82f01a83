package net.pelratra.android.fight_ja;

import static org.junit.Assert.assertEquals;

import app.friend.model.FriendManager;
import app.game.Product;
import app.scene.GameLoop;
import game2.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The company battle from the game menu's 战斗 row, played from the start: one company won and kept, one lost. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class CompanyBattleTest {
	@Test
	public void aCompanyIsWonByWavesAndKeptOverAContinueAnotherLostWithout() throws Exception {
		Main main = Launcher.toBase();
		Game game = Game.getInstance();
		Product smith = game.companies[1], knights = game.companies[2];
		assertEquals(1, smith.state);
		// the game menu's last row lists the companies open to a challenge; the first is challenged with waves of 25
		Launcher.playNow(main, "10:key=menu 20:key=down 22:key=down 24:key=down 26:key=down 30:key=ok 40:key=ok 45:key=right 50:end");
		assertEquals("CompanyBattleScreen", sceneOnTop());
		// ok sends a wave once the last has landed and takes each skill offered; the win ends on the base
		for (int i = 0; i < 200 && !sceneOnTop().equals("BattleScreen"); i++) {
			Launcher.playNow(main, "5:key=ok 6:end");
		}
		Launcher.playNow(main, "5:key=ok 10:end");
		assertEquals("BattleScreen", sceneOnTop());
		assertEquals(2, smith.state);
		assertEquals(1, game.collectSortedTroopsNoHero().size());
		// its trigger ran: the training ground (building type 5) can be built
		assertEquals(1, game.units[5].status);
		// the win was saved: it comes back when the slot is continued from the title
		smith.state = 1;
		FriendManager.getInstance().setUserId("Taro");
		GameLoop.getInstance().goBack();
		Launcher.playNow(main, "10:key=ok 60:end");
		assertEquals("BattleScreen", sceneOnTop());
		assertEquals(2, smith.state);
		// the other company (now the only row) is lost when no wave is sent: the offers are declined
		Launcher.playNow(main, "10:key=menu 20:key=down 22:key=down 24:key=down 26:key=down 30:key=ok 40:key=ok 50:end");
		assertEquals("CompanyBattleScreen", sceneOnTop());
		for (int i = 0; i < 200 && !sceneOnTop().equals("BattleScreen"); i++) {
			Launcher.playNow(main, "5:key=back 6:end");
		}
		assertEquals("BattleScreen", sceneOnTop());
		assertEquals(1, knights.state);
		assertEquals(1, game.collectSortedTroopsNoHero().size());
		main.requestStop();
	}

	static String sceneOnTop() {
		return GameLoop.getInstance().getCurrentScene().getClass().getSimpleName();
	}
}
