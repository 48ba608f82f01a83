package net.pelratra.android.fight_ja;

import static org.junit.Assert.assertEquals;

import app.battle.Battle;
import app.scene.CompanyBattleScreen;
import app.scene.GameLoop;
import app.scene.GameMenuScreen;
import game2.Game;

import java.lang.reflect.Field;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The company's offers (popup 80): a skill taken is queued for the player's side, one declined is not. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class CompanyOfferTest {
	@Test
	public void aSkillTakenIsQueuedOneDeclinedIsNot() throws Exception {
		Main main = Launcher.toBase();
		Game game = Game.getInstance();
		// the dice never offer a skill by chance (Game.random(5) is 1): only the low-gold offer comes
		Field dice = Game.class.getDeclaredField("random");
		dice.setAccessible(true);
		dice.set(null, new Random() {
			@Override
			public int nextInt() {
				return 1;
			}
		});
		game.blueprints[5].stock = 10000;
		Launcher.playNow(main, "10:key=menu 20:key=down 22:key=down 24:key=down 26:key=down 30:key=ok 40:key=ok 50:end");
		Battle battle = ((CompanyBattleScreen) GameLoop.getInstance().getCurrentScene()).battle;
		// the company is short of gold: each of its turns offers skill 5
		battle.playerGold = 0;
		GameMenuScreen offer = waitForOffer(main, null);
		assertEquals(5, offer.selectedIndex);
		assertEquals(0, battle.queuedDefenses.size());
		Launcher.playNow(main, "2:key=ok 3:end");
		offer = waitForOffer(main, offer);
		assertEquals(1, battle.queuedDefenses.size());
		int[] queued = battle.queuedDefenses.firstElement();
		assertEquals(5, queued[0]);
		assertEquals(game.blueprints[5].level, queued[1]);
		Launcher.playNow(main, "2:key=back 3:end");
		waitForOffer(main, offer);
		assertEquals(1, battle.queuedDefenses.size());
		main.requestStop();
	}

	/** The next offer (another than the last) once it is open over the battle, which waits for its answer. */
	private static GameMenuScreen waitForOffer(Main main, GameMenuScreen last) throws Exception {
		for (int i = 0; i < 100; i++) {
			Object top = GameLoop.getInstance().getCurrentScene();
			if (top instanceof GameMenuScreen && top != last) {
				return (GameMenuScreen) top;
			}
			Launcher.playNow(main, "2:end");
		}
		throw new AssertionError("no offer");
	}
}
