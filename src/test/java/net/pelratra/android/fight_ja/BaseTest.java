package net.pelratra.android.fight_ja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.battle.Building;
import app.battle.Effect;
import app.battle.TileGrid;
import app.battle.Unit;
import app.effects.EffectPool;
import app.effects.MotionState;
import game2.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import ralrarex.android.util.Flags;
import ralrarex.android.util.NetworkState;

/**
 * The base: a building from the build list goes on a free cell only with the money for it, is built
 * over game time, then produces; a tap collects what it made; a unit sent there walks to it and works; stamina
 * comes back for the time away.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class BaseTest {
	@Test
	public void aBuildingIsPaidBuiltOverTimeAndProduces() throws Exception {
		Main main = Launcher.toBase();
		Game game = Game.getInstance();
		TileGrid page = game.mapData.getCurrentPage();
		int before = page.buildings.size();
		// a new game has 400: the build button, the third type (a house, 100), the cursor to cell 3,3, place
		Launcher.play(main, ("310:tap=462,49 340:key=down 345:key=down 350:key=ok 370:key=right 375:key=right"
				+ " 380:key=right 385:key=down 390:key=down 395:key=down 396:tap=426,85 398:end").split(" "));
		// the invite button touched while placing places nothing
		assertEquals(before, page.buildings.size());
		Launcher.play(main, "400:key=ok 403:end".split(" "));
		assertEquals(before + 1, page.buildings.size());
		// its ghost grows and fades over it for 400 ms (GameScreen.draw, kind 3)
		assertEquals(3, ((MotionState) EffectPool.getInstance().activeEffects.items[0]).kind);
		assertEquals(300, game.getTime2());
		Building house = page.buildings.lastElement();
		assertTrue(house.isUnderConstruction());
		// the cell is taken now, and with 50 left no house elsewhere either
		Launcher.play(main, "440:tap=462,49 470:key=down 475:key=down 480:key=ok 500:key=ok 510:key=back 520:end".split(" "));
		game.elapsedSince(250);
		Launcher.play(main, "540:tap=462,49 570:key=down 575:key=down 580:key=ok 600:key=right 610:key=ok 620:key=back 630:end".split(" "));
		assertEquals(before + 1, page.buildings.size());
		assertEquals(NetworkState.localize("钱不够。"), ShadowToast.getTextOfLatestToast());
		// 31 s of game time build it, a minute more makes its produce (60), which a tap collects
		game.startTime -= 31000;
		Launcher.play(main, "700:end".split(" "));
		assertFalse(house.isUnderConstruction());
		game.startTime -= 61000;
		Launcher.play(main, "710:end".split(" "));
		assertEquals(1, page.effects.size());
		Effect made = page.effects.firstElement();
		Launcher.play(main, "750:end".split(" "));
		Launcher.play(main, ("760:tap=" + made.posX + "," + (made.posY - 12) + " 790:end").split(" "));
		assertEquals(110, game.getTime2());
		// the player's unit, tapped, then the house: it walks there and works at it
		Unit unit = game.items.firstElement();
		int[] at = house.getTile().getAnchorPosition();
		Launcher.play(main, ("800:tap=" + unit.posX + "," + (unit.posY - 16) + " 820:tap=" + (house.getTile().pixelX + 30)
				+ "," + house.getTile().pixelY + " 1200:end").split(" "));
		assertEquals(unit, house.target);
		assertEquals(at[0], unit.posX);
		assertEquals(at[1], unit.posY);
		// two hours away from an empty stamina bar: a point per 3599 s comes back, once (not twice)
		game.setPosition(0);
		game.recoverySeconds = new Flags(17995);
		game.saveData.longs[2] = game.saveData.longs[1] = Math.max(game.saveData.longs[1], game.saveData.longs[2]) - 7200 * 1000L;
		game.checkLogin();
		assertEquals(2, game.getLives());
		main.requestStop();
	}
}
