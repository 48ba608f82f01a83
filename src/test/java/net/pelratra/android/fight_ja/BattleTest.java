package net.pelratra.android.fight_ja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.battle.Combatant;
import app.battle.Unit;
import app.scene.GameLoop;
import game2.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import ralrarex.android.ui.Sound;
import ralrarex.android.ui.SoundPlayer;

/**
 * The battle from the base's button: its music, an item used, the party fights the stage's monsters and wins, the
 * jingle ducking the music; then it loses a second one to the monsters' skills.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class BattleTest {
	@Test
	public void theBattleIsWonByThePartysAttacksAndLostWithoutThem() throws Exception {
		Main main = Launcher.toBase();
		Game game = Game.getInstance();
		Unit hero = game.getSelectedUnit();
		hero.levelA = 500;
		hero.levelB = 500;
		int defeated = game.saveData.values[36];
		// the battle button, its first area and stage
		Launcher.play(main, "310:tap=462,121 330:key=ok 335:key=ok 340:end".split(" "));
		assertEquals("BattleScreen2", sceneOnTop());
		assertEquals(1, game.formation.size());
		int monsters = 0;
		for (Combatant c : game.combatants) {
			monsters += c.side == 1 ? 1 : 0;
		}
		assertEquals(5, monsters);
		Sound[] sounds = game.actionSprites.sounds, playing = ReflectionHelpers.getField(SoundPlayer.getInstance(), "playing");
		int[] volumes = ReflectionHelpers.getField(SoundPlayer.getInstance(), "targets");
		assertSame(sounds[Game.buildableTypes[1]], playing[0]);
		// the menu key offers the battle items: the first is used on the party's leader
		Launcher.play(main, "345:key=menu 350:key=ok 355:end".split(" "));
		assertEquals(game.itemTypes[0].name, ShadowToast.getTextOfLatestToast());
		assertEquals(3 * game.itemTypes[0].sellPrice, game.battleManager.floatingTexts.size());
		int f = 350;
		while (!game.camera.finished && f < 700) {
			f += 10;
			Launcher.play(main, (f + ":key=ok").split(" "));
		}
		// the victory's jingle (sound 4, channel 1) and the music ducked under it
		Launcher.play(main, (f + 3 + ":end").split(" "));
		assertSame(sounds[4], playing[1]);
		assertEquals(0, volumes[0]);
		// the first clear's script unlocks a base facility (popup 126), closed by its OK
		Launcher.play(main, (f + 100 + ":end").split(" "));
		assertEquals("GameMenuScreen", sceneOnTop());
		Launcher.play(main, (f + 101 + ":key=ok " + (f + 105) + ":end").split(" "));
		assertEquals("BattleScreen", sceneOnTop());
		assertSame(sounds[Game.buildableTypes[0]], playing[0]);
		assertEquals(game.record.options[3] * 51, volumes[0]);
		assertNull(game.battleManager);
		assertTrue(game.heroes[0].pending);
		assertFalse(game.heroes[0].lost);
		assertTrue(game.saveData.values[36] >= defeated + 5);

		// without the player's commands and with 1 HP the party falls: the loss is recorded, the base shows again
		hero.levelA = 1;
		Launcher.play(main, (f + 110 + ":tap=462,121 " + (f + 130) + ":key=ok " + (f + 135) + ":key=ok " + (f + 140) + ":end").split(" "));
		// a new battle starts the stage's play anew: the last result is no longer pending
		assertFalse(game.heroes[0].pending);
		// every monster's first action a skill (its gauge full): the skills hit the hero, so the battle ends
		for (Combatant c : game.combatants) {
			if (c.side == 1) {
				c.setSkillGauge(c.getMaxSkillGauge());
			}
		}
		// the monsters' rolls are random: the fall takes a varying number of frames
		for (f += 200; f <= 4000 && !sceneOnTop().equals("BattleScreen"); f += 100) {
			Launcher.play(main, (f + ":end").split(" "));
		}
		assertEquals("BattleScreen", sceneOnTop());
		assertNull(game.battleManager);
		assertTrue(game.heroes[0].lost);
		main.requestStop();
	}

	private static String sceneOnTop() {
		GameLoop loop = GameLoop.getInstance();
		return loop.getCurrentScene().getClass().getSimpleName();
	}
}
