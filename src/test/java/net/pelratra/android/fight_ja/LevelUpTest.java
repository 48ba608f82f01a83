package net.pelratra.android.fight_ja;

import static org.junit.Assert.assertEquals;

import app.battle.Effect;
import app.battle.TileGrid;
import app.scene.GameLoop;
import app.scene.GameMenuScreen;
import game2.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import ralrarex.android.util.Timer;

/** A training ground's experience, collected on the base, levels the player up: the popup tells the new level. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class LevelUpTest {
	@Test
	public void theLevelUpPopupTellsTheNewLevel() throws Exception {
		Main main = Launcher.toBase();
		Game game = Game.getInstance();
		TileGrid page = game.mapData.getCurrentPage();
		// the training ground had (as a card gives it) and its price: the fifth in the build list, placed at 3,3
		game.units[5].setStatus(1);
		game.timer = new Timer(500);
		Launcher.play(main, ("310:tap=462,49 340:key=down 342:key=down 344:key=down 346:key=down 350:key=ok 370:key=right"
				+ " 375:key=right 380:key=right 385:key=down 390:key=down 395:key=down 400:key=ok 403:end").split(" "));
		assertEquals(0, game.getTime2());
		// built in 120 s of game time, its experience made in 3 minutes more, then collected by a tap
		game.startTime -= 121000;
		Launcher.play(main, "410:end".split(" "));
		game.startTime -= 181000;
		Launcher.play(main, "460:end".split(" "));
		Effect made = page.effects.firstElement();
		int level = game.getLevel();
		Launcher.play(main, ("470:tap=" + made.posX + "," + (made.posY - 12) + " 510:end").split(" "));
		GameMenuScreen popup = (GameMenuScreen) GameLoop.getInstance().getCurrentScene();
		assertEquals(21, popup.mode);
		assertEquals("现在 等级" + game.getLevel(), ReflectionHelpers.getField(popup, "text"));
		assertEquals(level + 1, game.getLevel());
		main.requestStop();
	}
}
