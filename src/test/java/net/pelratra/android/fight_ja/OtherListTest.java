package net.pelratra.android.fight_ja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.game.RequirementRecord;
import app.scene.GameLoop;
import game2.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** The other button: an achievement reached by its condition is taken for its reward; the manual and the news are read. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class OtherListTest {
	@Test
	public void anAchievementIsReachedAndTakenAndTheManualAndNewsRead() throws Exception {
		Main main = Launcher.toBase();
		Game game = Game.getInstance();
		// one member: the first achievement's condition holds, the second's (level 5) not
		RequirementRecord members = game.animations[0];
		assertEquals(2, members.requiredLevel);
		assertEquals(1, game.animations[1].requiredLevel);
		int bread = game.buildingList[0].getHealth();
		// taken: its reward script gives a bread (popup 96)
		Launcher.playNow(main, "10:tap=426,49 30:key=ok 40:end");
		assertEquals(3, members.requiredLevel);
		assertEquals(bread + 1, game.buildingList[0].getHealth());
		// the manual (after the three achievements), then the first news
		Launcher.playNow(main, "10:key=ok 20:key=down 25:key=down 30:key=down 35:key=ok 45:end");
		assertTrue(shown().contains(game.manualLines[0] + "\n" + game.manualLines[1]));
		Launcher.playNow(main, "10:key=ok 20:key=down 25:key=ok 35:end");
		assertTrue(shown().startsWith(game.newsTitles[0] + "\n" + game.newsBodies[0]));
		main.requestStop();
	}

	private static String shown() {
		return ReflectionHelpers.getField(GameLoop.getInstance().getCurrentScene(), "text");
	}
}
