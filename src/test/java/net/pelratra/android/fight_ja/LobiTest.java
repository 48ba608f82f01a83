/*
 * Drives the game under a Japanese locale to the game menu's Lobi row twice: first with nothing to
 * answer the chat action, then after an activity for it is registered. The first pass checks that
 * no activity starts and the menu screen stays current. The second checks the started Intent's
 * action, target, flags and extras. Each script step pairs a number with an event, and the second
 * script's numbers continue past the first script's 320.
 */
package net.pelratra.android.fight_ja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import app.scene.GameLoop;
import app.scene.GameMenuScreen;

import java.io.ByteArrayInputStream;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ralrarex.android.util.DataIO;
import value.wrap.PayloadCodec;

/** The Lobi chat from the game menu (Japan only): its Intent to the companion app goes out as written; without the app, a notice. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class LobiTest {
	@Test
	public void theChatIntentGoesToTheCompanionApp() throws Exception {
		// The default locale must be set before Launcher.start, since the game reads it while
		// starting.
		Locale.setDefault(Locale.JAPAN);
		Main main = Launcher.start();
		// the game menu's Lobi row (the last) without the companion app: a notice, no Intent
		Launcher.play(main, "60:key=ok 200:key=ok 240:key=ok 250:key=ok 300:key=menu 310:key=up 315:key=ok 320:end".split(" "));
		// Nothing resolves the chat action yet, so no Intent is recorded.
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals(0, ((GameMenuScreen) GameLoop.getInstance().getCurrentScene()).mode);
		ComponentName lobi = new ComponentName("net.pelratra.android.kairoclub", "net.pelratra.android.kairoclub.LobiActivity");
		// Registering the activity together with its filter lets the next try resolve the action;
		// without both, this assertion would stay null as before.
		shadowOf(main.getPackageManager()).addActivityIfNotPresent(lobi);
		shadowOf(main.getPackageManager()).addIntentFilterForActivity(lobi, new IntentFilter("net.pelratra.android.LOBI_CHAT"));
		Launcher.play(main, "330:key=ok 340:key=ok 345:end".split(" "));
		Intent sent = shadowOf(main).getNextStartedActivity();
		assertEquals("net.pelratra.android.LOBI_CHAT", sent.getAction());
		assertEquals(lobi, sent.getComponent());
		// The flags are compared whole, so any extra flag fails the test.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, sent.getFlags());
		assertEquals(100, sent.getIntExtra("net.pelratra.android.LobiDataVersion", 0));
		// The LobiData extra is decoded by PayloadCodec and then read with DataIO in the order
		// written: an int, then a long.
		ByteArrayInputStream data = new ByteArrayInputStream(PayloadCodec.decode(sent.getStringExtra("net.pelratra.android.LobiData")));
		assertEquals(112, DataIO.readInt(data));
		assertEquals(0L, DataIO.readLong(data));
		main.requestStop();
	}
}
