package net.pelratra.android.fight_ja;

import static org.junit.Assert.assertEquals;

import app.battle.Unit;
import app.battle.UnitState;
import game2.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ralrarex.android.util.Timer;

/** The members' equipment: strengthened a level for its kind's price, its wearer's stats rising; evolved once complete. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class StrengthenTest {
	@Test
	public void anEquipmentIsStrengthenedThenEvolved() throws Exception {
		Main main = Launcher.toBase();
		Game game = Game.getInstance();
		Unit hero = game.getSelectedUnit();
		UnitState archer = hero.equipSlots[0];
		int hp = hero.getMaxHp(true);
		// the members' last row: the hero's archer equipment (grade 1), level 1 -> 2 for two thirds of 10 (its growth) + 2
		Launcher.playNow(main, "10:tap=462,157 30:key=up 35:key=ok 45:end");
		assertEquals(2, archer.position);
		assertEquals(392, game.getTime2());
		assertEquals(hp + 10, hero.getMaxHp(true));
		// its attack runs from 10 at level 1 to 2500 at level 500 in equal steps, not steps cut to a whole number
		archer.position = 250;
		assertEquals(1252, archer.getValue(1));
		// at level 60 it is complete: it evolves into a knight (its pattern) for 500
		archer.position = 59;
		Launcher.playNow(main, "10:key=ok 20:end");
		game.timer = new Timer(500);
		Launcher.playNow(main, "10:key=ok 20:end");
		assertEquals(game.buildings2[4], archer.level);
		assertEquals(0, game.getTime2());
		main.requestStop();
	}
}
