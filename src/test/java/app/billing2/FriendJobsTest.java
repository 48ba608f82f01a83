package app.billing2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.battle.Unit;
import app.core.AppManager;
import app.core.ServerJobsTest;
import app.friend.FriendManager;
import app.friend.model.Friend;
import app.scene.GameLoop;
import app.game.Character;
import app.scene.GameMenuScreen;
import game2.Game;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ralrarex.android.scene.BaseScene;
import ralrarex.android.service.RecordSet;
import ralrarex.android.service.SyncService;
import ralrarex.android.util.BitUtil;
import ralrarex.android.util.Flags;
import ralrarex.android.util.UrlText;

/** The friend screen's tasks against the server stand-in, with two players (two devices' services). */
@RunWith(RobolectricTestRunner.class)
public class FriendJobsTest {
	@Test
	public void playersFindApplyRefuseApproveAndDeleteEachOther() throws Exception {
		Object[] bob = player("Bob", 30);
		String bobId = FriendManager.myId();
		Object[] alice = player("Alice", 0);
		String aliceId = FriendManager.myId();

		ConnectSession search = session(3);
		search.friendId = bobId;
		new FetchTask(search).run();
		ConnectSession found = (ConnectSession) top();
		assertEquals(4, found.state);
		assertEquals("Bob", UrlText.getString(found.friend.profile).trim());
		found.load();
		new SendTask(found).run();
		assertEquals(5, ((ConnectSession) top()).state);

		// Bob refuses the first request, Alice asks again, Bob approves
		use(bob);
		ConnectSession request = session(6);
		new PollTask(request).run();
		assertEquals(aliceId, UrlText.getString(request.friend.friendName));
		ConnectSession refuse = session(8);
		refuse.friend = request.friend;
		new RetryConnectTask(refuse).run();
		assertTrue(FriendManager.clearFlags().requests.isEmpty());
		use(alice);
		new SendTask(found).run();
		use(bob);
		new PollTask(request).run();
		new ReportTask(request).run();
		assertEquals(7, request.nextForm.state);
		assertTrue(request.nextForm.isShowing());

		// Alice's list shows Bob as a friend, with his play time for the new-friend reward
		use(alice);
		ConnectSession list = session(2);
		while (list.worker != null) {
			Thread.sleep(10);
		}
		FriendManager fm = FriendManager.clearFlags();
		assertEquals(1, fm.friends.size());
		assertEquals(bobId, UrlText.getString(((Friend) fm.friends.get(0)).friendName));
		assertEquals(1, fm.sent.size());
		assertEquals(30, fm.store.values[3]);

		ConnectSession delete = session(9);
		delete.friend = (Friend) fm.friends.get(0);
		new ReconnectTask(delete).run();
		assertTrue(fm.friends.isEmpty());
	}

	@Test
	public void aSearchForAnUnknownIdSaysSo() throws Exception {
		player("Carol", 0);
		ConnectSession search = session(3);
		search.friendId = "0";
		new FetchTask(search).run();
		assertTrue(top() instanceof GameMenuScreen);
	}

	@Test
	public void highScoresRandomPlayersAndEncountersComeFromTheOtherPlayersProfiles() throws Exception {
		Object[] dan = player("Dan", 0);
		// friends from the lists become units' heroes: a game runs (player level 3), with no units yet and no equipment table
		Game.getInstance().cacheF = new Flags(3);
		Game.getInstance().items = new Vector<Unit>();
		Game.getInstance().equipData = new Character[0];
		String danId = FriendManager.myId();
		RecordSet profile = new RecordSet((byte) 0);
		profile.put("rank", 7);
		profile.put("gender", 1);
		profile.put("s0", "1&0");
		SyncService.syncRecord(profile);
		FriendManager.submitHighScore(5, 900);
		player("Eve", 0);
		String eveId = FriendManager.myId();
		FriendManager.submitHighScore(5, 1200);

		Vector<Friend> scores = FriendManager.clearFlags().fetchHighScores(5, 0);
		assertTrue(scores.size() >= 2);
		assertEquals(1, scores.get(0).flags & 1);
		Friend danScore = null;
		for (Friend f : scores) {
			danScore = UrlText.getString(f.friendName).equals(danId) ? f : danScore;
		}
		assertEquals(7, danScore.score.getValue());
		assertEquals(1, danScore.group.getValue());
		assertEquals("1&0", UrlText.getString(danScore.message));

		// the random list (state 17) brings players who uploaded a profile; Dan then sees Eve meet him
		ConnectSession random = session(17);
		while (random.worker != null) {
			Thread.sleep(10);
		}
		assertEquals(0, random.adState);
		Friend met = null;
		for (Friend f : FriendManager.clearFlags().friendList) {
			met = UrlText.getString(f.friendName).equals(danId) ? f : met;
		}
		assertNotNull(met);
		Vector<Friend> joined = new Vector<Friend>();
		joined.add(met);
		FriendManager.submitEncounters(joined, true);
		use(dan);
		Vector<Friend> encounters = FriendManager.clearFlags().fetchEncounters();
		assertEquals(1, encounters.size());
		assertEquals(eveId, UrlText.getString(encounters.get(0).friendName));
		assertTrue(BitUtil.isSet(encounters.get(0).mode.getValue(), 4));
	}

	/** A new device: its service logs in as a new player, who registers name (and play minutes) for friends (state 0's task). */
	static Object[] player(String name, int minutes) throws Exception {
		ServerJobsTest.online();
		put(SyncService.class, "instance", null);
		put(app.friend.model.FriendManager.class, "instance", null);
		AppManager app = AppManager.login();
		app.setHosts("primary.example", "secondary.example", null);
		app.start();
		FriendManager.clearFlags().store.values[1] = minutes;
		ConnectSession register = session(0);
		register.nickname = name;
		new CheckConnectionTask(register).run();
		assertEquals(name, FriendManager.clearFlags().getUserId());
		return current();
	}

	/** The device in use: its service and friend data. */
	static Object[] current() {
		return new Object[] {SyncService.getInstance(), FriendManager.clearFlags()};
	}

	static void use(Object[] device) throws Exception {
		put(SyncService.class, "instance", device[0]);
		put(app.friend.model.FriendManager.class, "instance", device[1]);
		put(AppManager.class, "friendManager", device[1]);
	}

	/** A friend screen in the state, entered as the scene stack enters it. */
	static ConnectSession session(int state) throws Exception {
		ConnectSession s = new ConnectSession(state);
		GameLoop.getInstance().add(s);
		s.load();
		return s;
	}

	static BaseScene top() {
		return GameLoop.getInstance().getCurrentScene();
	}

	private static void put(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}
}
