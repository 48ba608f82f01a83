package net.pelratra.android.fight_ja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.battle.BattleManager;
import app.battle.Combatant;
import app.game.Status;
import app.scene.BattleScreen2;
import app.scene.GameLoop;
import game2.Game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The rules a battle rests on, called on the battle's own fighters with the dice fixed: the damage
 * formula, a critical hit (75% of the action gauge), a dodge, the poison's ticks and the loot of a
 * victory.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class BattleRulesTest {
	private static Game game;
	/** What every roll of the game's dice gives: Game.random(n) is roll % n. */
	private static int roll;
	private Combatant hero, monster;

	/** The game is started to the base once (then its thread ends); each test opens stage 0's battle as the base does. */
	@Before
	public void openBattle() throws Exception {
		if (game == null) {
			Main main = Launcher.toBase();
			main.requestStop();
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				if (t.getName().equals("game")) {
					t.join(20000);
				}
			}
			game = Game.getInstance();
			Field dice = Game.class.getDeclaredField("random");
			dice.setAccessible(true);
			dice.set(null, new Random() {
				@Override
				public int nextInt() {
					return roll;
				}
			});
		}
		game.combatants.removeAllElements();
		game.formation.removeAllElements();
		game.configs.removeAllElements();
		game.battleData = game.stage = game.heroes[0];
		game.battleManager = new BattleManager();
		game.battleManager.initialize();
		game.battleManager.setupUnits();
		BattleScreen2 camera = new BattleScreen2();
		game.screen = game.battleUi = camera;
		// on the stack (and so active), not run: the loop has stopped
		GameLoop.getInstance().add(camera);
		hero = game.formation.firstElement();
		for (Combatant c : game.combatants) {
			if (c.side == 1 && c != game.battleManager.getLeader()) {
				monster = c;
			}
		}
	}

	@Test
	public void aHitFollowsTheFormulaCritsFromThreeQuartersOfTheGaugeAndIsDodgedInADisadvantage() {
		// neutral matchup and elements: no bonus, no dodge; the dice give 80% of the formula
		int traits = monster.state.getMonster().extraP;
		monster.state.getMonster().extraP = 0;
		roll = 0;
		int attack = hero.state.getAttack(false), defense = monster.getDefense();
		float formula = Math.max(attack / 5f - defense / 6f + attack / 2f / (Math.max(defense, 1) / 5f), 0)
				+ (hero.state.souls[0] != null ? hero.state.equipSlots[0].position + 10 : 0);
		int damage = Math.max((int) (formula * 80 / 100f), 1);
		int hp = monster.getHp(), score = game.battleManager.score;
		hero.actionGauge = (hero.getGaugeLength() * 3 + 3) / 4 - 1;
		assertTrue(hero.act(monster, false, true));
		assertEquals(hp - damage, monster.getHp());
		// below 75% of the gauge no critical: a plain flinch, the neutral score (10 a point)
		assertEquals(7, game.screen.effectList.lastElement()[0]);
		assertEquals(score + 10 * damage, game.battleManager.score);
		assertEquals(2, monster.stunTimer);
		monster.enterMode(2);
		monster.setHp(hp);
		hero.actionGauge++;
		hero.act(monster, false, true);
		// from 75%: a critical, the same damage, 25 more score a point, knocked back
		assertEquals(hp - damage, monster.getHp());
		assertEquals(14, game.screen.effectList.lastElement()[0]);
		assertEquals(score + 10 * damage + 35 * damage, game.battleManager.score);
		assertEquals(4, monster.mode);

		// against an agile monster the attacker is at a disadvantage: a roll under 20 is dodged, no damage
		monster.state.getMonster().extraP = 16;
		roll = 19;
		monster.setHp(hp);
		assertFalse(hero.act(monster, false, true));
		assertEquals(hp, monster.getHp());
		assertEquals(23, game.screen.effectList.lastElement()[0]);
		roll = 20;
		assertTrue(hero.act(monster, false, true));
		assertTrue(monster.getHp() < hp);
		monster.state.getMonster().extraP = traits;
	}

	@Test
	public void poisonTicksEverySixtyFramesOfItsDurationThenWearsOff() {
		roll = 0;
		Status poison = game.statuses[4];
		hero.addStatus(game.combatants.indexOf(monster), poison.power, poison.duration, 4);
		// a tenth of the source's magic power, at most 5% of the hero's HP, 1 to 3 when that is 0
		int tick = Math.min(monster.state.getMagicPower(monster.isTransformed()) * 10 / 100, hero.getMaxHp() * 5 / 100);
		tick = tick == 0 ? 1 : tick;
		int hp = hero.getHp();
		for (int f = 0; f < 60; f++) {
			hero.update();
		}
		assertEquals(hp - tick, hero.getHp());
		assertTrue(hero.isPoisoned());
		for (int f = 60; f < poison.duration + 20; f++) {
			hero.update();
		}
		assertEquals(hp - poison.duration / 60 * tick, hero.getHp());
		assertFalse(hero.isPoisoned());
	}

	@Test
	public void aDefeatedMonstersCoinsArePaidOnVictory() {
		// the dice miss every crit, dodge and drop roll
		roll = 99;
		int coins = game.stage.getCoinBySkill(monster.skillSlot);
		coins = coins == 0 ? game.stage.getCoinByItem(monster.itemSlot) : coins;
		long money = game.getTime2();
		int defeated = game.saveData.values[36];
		monster.setHp(1);
		hero.act(monster, false, true);
		assertEquals(0, monster.getHp());
		assertEquals(defeated + 1, game.saveData.values[36]);
		// held until the battle is won
		assertEquals(money, game.getTime2());
		game.battleManager.finish(true);
		assertTrue(coins > 0);
		assertEquals(money + coins, game.getTime2());
	}

	@Test
	public void anAwakenedLeaderFightsOnOnceItsCutInEnds() {
		// rule 2: the leader (state flag 4096), felled last, awakens at the end of its fall
		roll = 99;
		int rules = game.stage.extra;
		game.stage.extra |= 2;
		Combatant leader = monster;
		leader.state.statusFlags |= 4096;
		for (Combatant c : game.combatants) {
			if (c.side == 1 && c != leader) {
				c.setHp(0);
			}
		}
		leader.setHp(1);
		hero.act(leader, false, true);
		for (int f = 0; f < 60 && game.screen.state == 0; f++) {
			leader.update();
			leader.updateMode();
		}
		// the battle holds (screen state 9) for its cut-in, the leader at full HP
		assertEquals(9, game.screen.state);
		assertEquals(leader.getMaxHp(), leader.getHp());
		for (int f = 0; f < 100 && game.screen.state == 9; f++) {
			leader.update();
			leader.updateMode();
		}
		assertEquals(0, game.screen.state);
		assertEquals(2, leader.mode);
		game.stage.extra = rules;
	}

	@Test
	public void aBattleSavedAfterAnItemLoadsBackWhole() throws Exception {
		// an item of sell price 50 leaves 150 floating icons, more than a byte counts
		game.battleManager.applyItem(game.itemTypes[0], hero);
		game.battleManager.currentTime = 12345;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		game.battleManager.save(out);
		BattleManager loaded = new BattleManager();
		loaded.load(new ByteArrayInputStream(out.toByteArray()));
		assertEquals(12345, loaded.currentTime);
		assertEquals(127, loaded.floatingTexts.size());
	}
}
