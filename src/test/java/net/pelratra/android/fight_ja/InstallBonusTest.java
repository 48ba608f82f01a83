package net.pelratra.android.fight_ja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import app.scene.GameLoop;
import game2.Game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import ralrarex.android.util.DataIO;
import value.wrap.PayloadCodec;

/** The install bonus, from the game menu: the club app is asked by its Intent, and its answer gives the coins, at most 500; its forms close after the notice. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class InstallBonusTest {
	@Test
	public void theClubAppsAnswerGivesTheCappedBonus() throws Exception {
		Main main = Launcher.start();
		ComponentName club = new ComponentName("net.pelratra.android.kairoclub", "net.pelratra.android.kairoclub.InstallBonusActivity");
		shadowOf(main.getPackageManager()).addActivityIfNotPresent(club);
		shadowOf(main.getPackageManager()).addIntentFilterForActivity(club, new IntentFilter("net.pelratra.android.INSTALL_BONUS"));
		Launcher.play(main, "60:key=ok 200:key=ok 240:key=ok 250:key=ok 300:end".split(" "));
		Game game = Game.getInstance();
		int balance = game.getBalance();
		// the game menu's install bonus row (the second to last)
		Launcher.play(main, "310:key=menu 320:key=up 325:key=up 330:key=ok 331:end".split(" "));
		ShadowActivity activity = shadowOf(main);
		Intent sent = null;
		for (int frame = 340; sent == null && frame < 600; frame += 10) {
			Launcher.play(main, new String[] {frame + ":end"});
			sent = activity.peekNextStartedActivityForResult() == null ? null : activity.peekNextStartedActivityForResult().intent;
		}
		assertNotNull("no Intent to the club app", sent);
		assertEquals("net.pelratra.android.INSTALL_BONUS", sent.getAction());
		assertEquals(club, sent.getComponent());
		assertEquals(100, sent.getIntExtra("net.pelratra.android.InstallBonusDataVersion", 0));
		ByteArrayInputStream request = new ByteArrayInputStream(PayloadCodec.decode(sent.getStringExtra("net.pelratra.android.InstallBonusData")));
		assertEquals(112, DataIO.readInt(request));
		assertEquals(main.getPackageName(), DataIO.readString(request));

		// the club app answers 800 coins: version, points, expiry, kind, level, no entries
		ByteArrayOutputStream bonus = new ByteArrayOutputStream();
		DataIO.writeInt(bonus, 100);
		DataIO.writeInt(bonus, 800);
		DataIO.writeLong(bonus, 1L);
		DataIO.writeInt(bonus, 0);
		DataIO.writeInt(bonus, 1);
		DataIO.writeInt(bonus, 0);
		activity.receiveResult(sent, Activity.RESULT_OK, new Intent().putExtra("net.pelratra.android.Response", 0)
				.putExtra("net.pelratra.android.InstallBonusData", PayloadCodec.encode(bonus.toByteArray()).getText()));
		GameLoop loop = GameLoop.getInstance();
		Launcher.play(main, new String[] {loop.getFrame() + 30 + ":end"});
		// the shop's notice of the coins, its popup on top
		assertEquals("BillingForm:9", loop.getSceneName(loop.getDepth() - 2));
		assertEquals(balance + 500, game.getBalance());
		assertEquals(1, game.status.flags[53]);
		// OK on the notice closes the install forms: the menu takes the next key (back: to the base)
		String top = Launcher.playNow(main, "1:key=ok 20:key=back 40:end");
		assertTrue(top, top.startsWith("app.scene.BattleScreen@"));
		main.requestStop();
	}
}
