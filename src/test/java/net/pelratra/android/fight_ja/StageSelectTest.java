package net.pelratra.android.fight_ja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.scene.GameLoop;
import game2.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ralrarex.android.util.BitFlags;

/** The battle button picks an area and one of its open stages; clearing the first stage opens the first area's second stage and the second area's stage. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class StageSelectTest {
	@Test
	public void aClearedStageOpensTheNextOneToPick() throws Exception {
		Main main = Launcher.toBase();
		Game game = Game.getInstance();
		game.getSelectedUnit().levelA = game.getSelectedUnit().levelB = 500;
		assertFalse(game.hazards[1].listSupportingUnits().size() > 0);
		assertEquals(1, game.hazards[0].listSupportingUnits().size());
		// battle: the one area, its one stage
		Launcher.playNow(main, "10:tap=462,121 30:key=ok 50:key=ok 60:end");
		assertEquals(game.heroes[0], game.stage);
		win(main);
		assertTrue(game.heroes[0].isNormalCleared());
		// its clear script opened the base button (bit 2) and a base equipment (popup 126)
		assertTrue(BitFlags.has(game.saveData.values[6], 2));
		assertEquals(1, game.bombs[1].state);
		// the first area's second stage needed it too
		assertEquals(game.heroes[1], game.hazards[0].listSupportingUnits().elementAt(1));
		// the second area (with a friend's help) holds the stage that needed the first cleared
		Launcher.playNow(main, "10:key=ok 30:tap=462,121 50:key=down 55:key=ok 75:key=ok 85:end");
		assertEquals(game.heroes[2], game.stage);
		win(main);
		assertTrue(game.heroes[2].isNormalCleared());
		main.requestStop();
	}

	/** Commands the party until the battle is over and the base shows. */
	static void win(Main main) throws Exception {
		for (int f = 0; f < 3000 && !(GameLoop.getInstance().getCurrentScene() instanceof app.scene.BattleScreen); f += 10) {
			Launcher.playNow(main, "10:key=ok 11:end");
		}
		assertTrue(GameLoop.getInstance().getCurrentScene() instanceof app.scene.BattleScreen);
	}
}
