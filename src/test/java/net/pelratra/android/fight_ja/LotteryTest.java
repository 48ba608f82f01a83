package net.pelratra.android.fight_ja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import game2.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The shop's lottery: drawn with the tickets a battle earned, its prize an equipment of its pool; refused without tickets. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class LotteryTest {
	@Test
	public void theLotteryIsDrawnWithBattleTickets() throws Exception {
		Main main = Launcher.toBase();
		Game game = Game.getInstance();
		game.getSelectedUnit().levelA = game.getSelectedUnit().levelB = 500;
		Launcher.playNow(main, "10:tap=462,121 30:key=ok 50:key=ok 60:end");
		StageSelectTest.win(main);
		int tickets = game.getPendingTickets(), had = game.armyList.size();
		assertTrue(tickets > 0);
		// the shop's third row, the first lottery (1 ticket, one prize of its pool)
		Launcher.playNow(main, "10:key=ok 30:tap=462,85 50:key=down 55:key=down 60:key=ok 80:key=ok 90:end");
		assertEquals(tickets - 1, game.getPendingTickets());
		assertEquals(1, game.shapes[0].count);
		assertEquals(had + 1, game.armyList.size());
		assertTrue(game.filterProducts(game.shapes[0]).contains(game.armyList.lastElement().level));
		// without tickets it is refused
		game.addCounter(game.getPendingTickets(), false);
		Launcher.playNow(main, "10:key=ok 20:key=ok 30:end");
		assertEquals(had + 1, game.armyList.size());
		main.requestStop();
	}
}
