package net.pelratra.android.fight_ja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import app.game.Item;
import app.scene.GameLoop;
import game2.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import ralrarex.android.resource.RecordStore;
import ralrarex.android.ui.SoundPlayer;
import ralrarex.android.util.SaveData;
import ralrarex.android.util.Timer;

/** The base's menus: the shop, the items, the members (rename) and the settings, played from the start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class MenuTest {
	@Test
	public void theShopItemsMembersAndSettingsMenusWork() throws Exception {
		Main main = Launcher.toBase();
		Game game = Game.getInstance();
		Item bread = game.buildingList[0], box = game.buildingList[2];
		int breads = bread.getHealth();
		// the shop, its item shop (the first of two): bread (50) refused without money, then bread and a box (300) bought
		game.timer = new Timer(0);
		Launcher.playNow(main, "10:tap=462,85 30:key=ok 50:key=ok 60:end");
		assertEquals("refused without money", breads, bread.getHealth());
		game.timer = new Timer(400);
		Launcher.playNow(main, "10:key=ok 15:key=down 20:key=down 25:key=ok 30:key=back 40:key=back 50:end");
		assertEquals(50, game.getTime2());
		assertEquals(breads + 1, bread.getHealth());
		assertEquals(1, box.getHealth());
		// the items: the box (the second row) is used: gone, its effects give 3 bread
		int material = game.beacons[0].count;
		Launcher.playNow(main, "10:tap=462,193 30:key=down 35:key=ok 40:end");
		assertEquals(0, box.getHealth());
		// its popup tells the item got and how many
		assertEquals(bread.name + "  x3\n取得了。", ReflectionHelpers.getField(GameLoop.getInstance().getCurrentScene(), "text"));
		// it closes, and the rest of its effects run: 5 of material 0
		Launcher.playNow(main, "20:key=ok 30:key=back 40:end");
		assertEquals(breads + 4, bread.getHealth());
		assertEquals(material + 5, game.beacons[0].count);
		// the members: the first unit renamed; an empty name is refused and asked again
		app.battle.Unit unit = game.items.firstElement();
		android.app.Dialog named = ShadowDialog.getLatestDialog();
		Launcher.playNow(main, "10:tap=462,157 30:key=ok 31:end");
		android.app.Dialog form = waitForDialog(named);
		enter(form, "");
		AlertDialog refused = (AlertDialog) waitForDialog(form);
		refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		enter(waitForDialog(refused), "Taro");
		Launcher.playNow(main, "20:key=back 30:end");
		assertEquals("Taro", unit.getName());
		// the settings (menu key, 4th row): BGM 5 -> 0 (off) -> 1, SE 5 -> 0, kept in the system record
		Launcher.playNow(main, "10:key=menu 30:key=down 35:key=down 40:key=down 45:key=ok 60:key=ok 65:key=ok 70:key=down 75:key=ok 90:end");
		assertEquals(1, game.archive.values[3]);
		assertEquals(0, game.archive.values[4]);
		int[] volumes = ReflectionHelpers.getField(SoundPlayer.getInstance(), "volumes");
		boolean[] muted = ReflectionHelpers.getField(SoundPlayer.getInstance(), "muted");
		assertEquals(51, volumes[0]);
		assertEquals(false, muted[0]);
		assertEquals(true, muted[1]);
		// the system record (record 0) keeps them
		SaveData kept = new SaveData(Game.emptyEntries, Game.defaultSettings, Game.defaultLongs, Game.defaultStrings,
				Game.defaultByteData);
		kept.load(RecordStore.readRecord(0, 0));
		assertEquals(1, kept.values[3]);
		assertEquals(0, kept.values[4]);
		main.requestStop();
	}

	/** The window shown over the game once it is another than the one before. */
	private static android.app.Dialog waitForDialog(android.app.Dialog before) throws Exception {
		for (int i = 0; i < 4000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			android.app.Dialog d = ShadowDialog.getLatestDialog();
			if (d != null && d != before && d.isShowing()) {
				return d;
			}
			Thread.sleep(5);
		}
		throw new AssertionError("no window shown");
	}

	/** Types the text (null: leaves it) into the text input window and presses its confirm button. */
	private static void enter(android.app.Dialog form, String text) {
		View root = form.getWindow().getDecorView();
		EditText edit = find(root, EditText.class, null);
		assertNotNull(edit);
		if (text != null) {
			edit.setText(text);
		}
		find(root, Button.class, "确定").performClick();
	}

	private static <T extends View> T find(View v, Class<T> type, String text) {
		if (type.isInstance(v) && (text == null || ((Button) v).getText().toString().equals(text))) {
			return type.cast(v);
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = find(((ViewGroup) v).getChildAt(i), type, text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
