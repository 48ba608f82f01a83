package net.pelratra.android.fight_ja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.game.SaveState;
import app.scene.GameLoop;
import app.scene.GameMenuScreen;
import game2.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ralrarex.android.util.Timer;

/** The base button: a base equipment bought step by step from the money, a patrol sent with a team and back with its reward. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class BaseListTest {
	@Test
	public void equipmentStepsAreBoughtAndAPatrolComesBackWithItsReward() throws Exception {
		Main main = Launcher.toBase();
		Game game = Game.getInstance();
		// locked until script command 23; command 41 unlocks another equipment with its popup
		Launcher.playNow(main, "10:tap=426,121 30:end");
		assertFalse(GameLoop.getInstance().getCurrentScene() instanceof GameMenuScreen);
		game.runCommand(new int[] {23});
		game.runCommand(new int[] {41, 2});
		assertEquals(1, game.bombs[2].state);
		assertEquals(126, game.pendingCommands.firstElement().mode);
		// the wall (the second row) goes to step 2 for 100 of the 400: its effect 10% -> 20%
		Launcher.playNow(main, "10:key=ok 30:tap=426,121 50:key=down 55:key=ok 60:end");
		assertEquals(2, game.bombs[0].currentStep);
		assertEquals(20, game.bombs[0].getCurrentPosition());
		assertEquals(300, game.getTime2());
		game.timer = new Timer(100);
		Launcher.playNow(main, "10:key=ok 20:end");
		assertEquals("refused without money", 2, game.bombs[0].currentStep);
		// the first patrol (after the two equipments) takes the first team to its area for a minute
		SaveState patrol = game.effects[0];
		Launcher.playNow(main, "10:key=down 15:key=down 20:key=ok 40:key=ok 50:key=back 60:end");
		assertTrue(patrol.isActive());
		assertEquals(game.cellUnits[0], patrol.units);
		assertTrue(patrol.timeLeft > 0 && patrol.timeLeft <= 60);
		// a minute later it is back: its member brings the area's reward
		game.startTime -= 61000;
		Launcher.playNow(main, "20:end");
		assertEquals(200, game.getTime2());
		assertFalse(patrol.isActive());
		main.requestStop();
	}
}
