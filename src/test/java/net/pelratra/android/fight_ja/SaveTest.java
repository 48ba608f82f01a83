package net.pelratra.android.fight_ja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.friend.model.FriendManager;
import app.scene.GameLoop;
import game2.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ralrarex.android.resource.RecordStore;
import ralrarex.android.util.Flags;
import ralrarex.android.util.SaveData;
import ralrarex.android.util.Timer;

/** Save and load: the game's slot written on the base and on a pause, continued from the title. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class SaveTest {
	/**
	 * Saved by the base's button, then changed and continued from the title: money, coins, buildings and
	 * units come back; a pause saves as well.
	 */
	@Test
	public void aGameSavedOnTheBaseContinuesFromTheTitle() throws Exception {
		Main main = Launcher.toBase();
		Game game = Game.getInstance();
		// a house on cell 3,3 (as BaseTest places it), coins, then the save button
		Launcher.play(main, ("310:tap=462,49 340:key=down 345:key=down 350:key=ok 370:key=right 375:key=right"
				+ " 380:key=right 385:key=down 390:key=down 395:key=down 400:key=ok 420:end").split(" "));
		game.cacheB = new Flags(55);
		Launcher.play(main, "430:tap=462,229 450:end".split(" "));
		long money = game.getTime2();
		int buildings = game.mapData.getCurrentPage().buildings.size();
		int level = game.items.elementAt(0).levelA;
		// the game goes on unsaved: money and coins spent, the buildings gone, a unit grown
		game.timer = new Timer(0);
		game.cacheB = new Flags(0);
		game.mapData.getCurrentPage().buildings.removeAllElements();
		game.items.elementAt(0).levelA += 7;
		// back on the title, which continues the slot for a player with a friend id (TitleForm.startOrResume)
		FriendManager.getInstance().setUserId("Taro");
		GameLoop.getInstance().goBack();
		String top = Launcher.play(main, "470:key=ok 530:end".split(" "));
		assertTrue(top, top.startsWith("app.scene.BattleScreen@"));
		assertEquals(300, money);
		assertEquals(money, game.getTime2());
		assertEquals(55, game.getBalance());
		assertEquals(buildings, game.mapData.getCurrentPage().buildings.size());
		assertEquals(level, game.items.elementAt(0).levelA);
		// leaving the app saves too (the coins are save value 18)
		game.cacheB = new Flags(77);
		java.lang.reflect.Method pause = ralrarex.android.ui.IApplication.class.getDeclaredMethod("onPause");
		pause.setAccessible(true);
		pause.invoke(main);
		SaveData saved = new SaveData(Game.defaultEntries, Game.defaultIntData, Game.defaultLongData, Game.defaultStringData,
				Game.defaultByteTable);
		saved.load(RecordStore.readRecord(0, Game.saveSlot + 1));
		assertEquals(77, saved.values[18]);
		main.requestStop();
	}
}
