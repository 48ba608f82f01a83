package net.pelratra.android.fight_ja;

import static org.junit.Assert.assertEquals;

import app.battle.TileGrid;
import game2.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ralrarex.android.util.Flags;

/** The base: a building from the build list is placed on a free cell, paid from the balance. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class BaseTest {
	@Test
	public void aBuildingIsPlacedOnAFreeCellOnlyWithTheMoneyForIt() throws Exception {
		Main main = Launcher.start();
		Launcher.play(main, "60:key=ok 200:key=ok 240:key=ok 300:end".split(" "));
		Game game = Game.getInstance();
		TileGrid page = game.mapData.getCurrentPage();
		int before = page.buildings.size();
		// the build button, the first type (a road, 10), the cursor to cell 3,3: a new game has no money
		Launcher.play(main, ("310:tap=462,49 350:key=ok 380:key=right 385:key=right 390:key=right 395:key=down"
				+ " 400:key=down 405:key=down 420:key=ok 430:end").split(" "));
		assertEquals(before, page.buildings.size());
		game.cacheB = new Flags(100);
		Launcher.play(main, "440:key=ok 460:end".split(" "));
		assertEquals(before + 1, page.buildings.size());
		assertEquals(90, game.getBalance());
		// the cell is taken now
		Launcher.play(main, "470:tap=462,49 500:key=ok 520:key=ok 540:end".split(" "));
		assertEquals(before + 1, page.buildings.size());
		main.requestStop();
	}
}
