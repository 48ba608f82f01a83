package app.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import app.friend.FriendManager;
import app.lineup.LineupManager;
import app.lineup.model.LineupItem;
import app.scene.ArchiveSendForm;
import app.scene.GameMenuScreen;
import game2.Game;
import net.pelratra.android.fight_ja.Main;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import ralrarex.android.resource.SaveStore;
import ralrarex.android.service.RecordSet;
import ralrarex.android.service.SyncService;
import ralrarex.android.util.DataIO;
import server.GameServer;

/** The jobs that talk to the game server, against its stand-in: login and counters, records, the support form. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
	/** The game started as the boot does it (data, hosts, login), with the stand-in serving. */
	public static AppManager online() throws Exception {
		GameServer.start();
		// Only builds the activity instance; Robolectric's get() drives none of its lifecycle
		// calls.
		Robolectric.buildActivity(Main.class).get();
		Game.getInstance().initData();
		AppManager app = AppManager.login();
		app.setHosts("primary.example", "secondary.example", null);
		app.start();
		return app;
	}

	@Test
	public void loginGivesAPlayerAndTheCountersReachTheServer() throws Exception {
		AppManager app = online();
		assertTrue(app.isLoggedIn());
		assertTrue(app.hasUserId());
		assertFalse(FriendManager.myId().isEmpty());
		assertTrue(GameServer.counter("boot") >= 1);

		long before = GameServer.counter("support_test");
		app.count("support_test");
		// The assertion below is made only after this round trip to the server.
		SyncService.fetchData(null);
		assertEquals(before + 1, GameServer.counter("support_test"));
	}

	@Test
	public void recordsAreSetAndReadBackWithTheirTextColumnsUnquoted() throws Exception {
		online();
		RecordSet set = new RecordSet((byte) 3);
		set.put("rank", 12);
		set.put("s0", "it's 1&0");
		SyncService.syncRecord(set);

		RecordSet get = new RecordSet((byte) 3);
		// Columns put with null values name what to read back; the returned set holds each value
		// as UTF-8 bytes.
		get.put("rank", (byte[]) null);
		get.put("s0", (byte[]) null);
		RecordSet got = SyncService.syncRecord(get);
		assertTrue(got.received);
		assertEquals("12", new String(got.columns.get("rank"), StandardCharsets.UTF_8));
		assertEquals("it's 1&0", new String(got.columns.get("s0"), StandardCharsets.UTF_8));
	}

	@Test
	public void supportFormSendsAllSavesAndReceivesThemByTheFriendCode() throws Exception {
		online();
		Game.getInstance().save();
		ArchiveSendForm send = new ArchiveSendForm();
		send.load();
		confirm(send, 0); // "send all saves"
		assertEquals(true, field(send, "done"));

		// the system record changes; the form receives the saves by the code and restores them
		SaveStore store = SaveStore.open(0);
		// Overwriting slot 0 with three bytes makes the restore visible: the check below needs the
		// received block, which is longer than 3 bytes, to replace them.
		store.set(0, new byte[] {1, 2, 3});
		SaveStore.close();
		ArchiveSendForm receive = new ArchiveSendForm();
		receive.load();
		set(receive, "saveName", FriendManager.myId());
		confirm(receive, 1); // "enter the code"
		assertEquals(true, field(receive, "done"));
		// The received archive starts with the ASCII tag "save" and three more bytes, followed by
		// a length-prefixed block read by DataIO.readBlock.
		ByteArrayInputStream in = new ByteArrayInputStream((byte[]) field(receive, "archiveData"));
		assertEquals("save", new String(DataIO.readBytes(in, 4), StandardCharsets.US_ASCII));
		assertArrayEquals(new byte[] {'0', 2, -1}, DataIO.readBytes(in, 3));
		byte[] sent = DataIO.readBlock(in);
		assertTrue(sent.length > 3);
		// The restore asks questions in dialogs on the main looper, so the frame runs on another
		// thread while this one clicks yes.
		updateAnsweringYes(receive);
		store = SaveStore.open(0);
		try {
			assertArrayEquals(sent, store.get(0));
		} finally {
			SaveStore.close();
		}

		// a save received is gone from the server
		ArchiveSendForm again = new ArchiveSendForm();
		again.load();
		set(again, "saveName", FriendManager.myId());
		confirm(again, 1);
		assertEquals(false, field(again, "done"));
		// A second receive by the same code fails, and the form reports status -200.
		assertEquals(-200, field(again, "status"));
	}

	@Test
	public void theLineupComesFromTheServerWithItsImage() throws Exception {
		online();
		LineupManager lineup = LineupManager.getInstance();
		lineup.reload();
		assertTrue(lineup.isPending());
		LineupItem item = lineup.getItems()[0];
		assertTrue(item.getUrl().startsWith("market://details?id=net.pelratra.android.kairoclub&"));
		assertEquals(240, item.getImage().getWidth());
	}

	/** Answers yes to the form's question for the entry at index and waits for the transfer it starts. */
	private static void confirm(ArchiveSendForm form, int entry) throws Exception {
		set(form, "cursor", entry);
		GameMenuScreen yes = new GameMenuScreen(1);
		// A menu screen whose resultCode is already 0 is put in as the form's dialog, so the
		// form's next update reads it as a yes.
		yes.resultCode = 0;
		set(form, "dialog", yes);
		form.update();
		// Polls every 10 ms until the form's worker field is null.
		while (field(form, "worker") != null) {
			Thread.sleep(10);
		}
	}

	/** Runs the form's next frame on another thread, as the game's, and answers yes to each message it shows. */
	private static void updateAnsweringYes(ArchiveSendForm form) throws Exception {
		Thread frame = new Thread(() -> {
			try {
				form.update();
			} catch (InterruptedException e) {
				// update() may throw InterruptedException; the thread's interrupt flag is set
				// again so it is not lost.
				Thread.currentThread().interrupt();
			}
		});
		frame.start();
		while (frame.isAlive()) {
			// Idling the main looper runs posted UI work, so a dialog the frame asks for is
			// showing before its positive button is clicked.
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
			if (shown != null && shown.isShowing()) {
				shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			}
			Thread.sleep(10);
		}
	}

	static Object field(Object o, String name) throws Exception {
		return find(o.getClass(), name).get(o);
	}

	static void set(Object o, String name, Object value) throws Exception {
		find(o.getClass(), name).set(o, value);
	}

	private static Field find(Class<?> c, String name) throws NoSuchFieldException {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f;
		} catch (NoSuchFieldException e) {
			// Object's superclass is null, so the search stops there and rethrows; otherwise it
			// retries one class up.
			if (c.getSuperclass() == null) {
				throw e;
			}
			return find(c.getSuperclass(), name);
		}
	}
}
