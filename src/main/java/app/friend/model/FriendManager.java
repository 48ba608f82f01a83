/*
 * Keeps the player's friend state and talks to the friend web endpoints through
 * AppManager.request. fetchFriends downloads the list and splits it into accepted friends and
 * pending requests; mergeFriends compares them with the stored FriendRecord list, adds points
 * gained since the last merge to counters in the SaveData store, and marks friends who dropped
 * out. serialize packs the records, the sent list and sentFriends into three byte blocks of the
 * store, and load unpacks them in the same order. tick runs a minute counter and posts
 * ConnectSession prompts to the GameLoop, and alias fields and pass-through methods expose the
 * same values under other names.
 */
package app.friend.model;

import android.content.Intent;

import app.core.AppManager;
import app.core.TextTranslator;
import app.billing2.ConnectSession;
import app.scene.GameLoop;
import game2.Game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Vector;

import ralrarex.android.service.SyncService;
import ralrarex.android.ui.IApplication;
import ralrarex.android.util.DataIO;
import ralrarex.android.util.Flags;
import ralrarex.android.util.SaveData;
import ralrarex.android.util.StringUtil;
import ralrarex.android.util.UrlText;

public abstract class FriendManager
{
    /**
     * Shape of a fresh SaveData: no items, 13 int values, no longs, two strings and three byte
     * blocks. This class uses values[1] (minutes counted by tick), values[2], values[3] (points
     * that getFreeSlots divides), values[4] (total points gained), the first string and byte
     * blocks 0 to 2.
     */
    public static final SaveData[] emptyItems;
    public static final int[] zeroCounts;
    public static final long[] emptyLongs;
    public static final String[] defaultStrings;
    public static final byte[][] emptyByteArrays;
    /**
     * Returned by getInstance; null until assigned.
     */
    protected static FriendManager instance;
    /**
     * Seconds counted by tick since its last minute roll-over; lastTick holds the time of the last
     * counted second and is -1 before the first tick.
     */
    private long tickCount;
    private Friend self;
    /**
     * Sent as the max parameter of apply and approve requests.
     */
    public int maxPerRequest = 5;
    public String applyTitle = TextTranslator.translate("フレンド申請 お住まい夢物語");
    public String approveMessage;
    public String refuseTitle;
    public String inviteMessage;
    /**
     * slotCost points make one slot in getFreeSlots, capped at maxSlots; maxPending must be
     * positive for tick to post the pending-friend prompt.
     */
    public int slotCost = 40;
    public int maxSlots = 20;
    public int maxPending = 7;
    /**
     * Filled by fetchFriends: friends holds status 3 entries, requests status 1 entries.
     */
    public Vector friends;
    public Vector requests;
    /**
     * Friends first seen as accepted during mergeFriends, plus those loaded from byte block 1.
     */
    public Vector sent;
    /**
     * tick posts its prompts only while these are false; onResume and onPause clear both.
     */
    public boolean alertShown;
    public boolean warned;
    public Flags lastPoints;
    /**
     * One FriendRecord per name seen as accepted, holding the points at the last merge and the
     * last state; saved in byte block 0.
     */
    private Vector records;
    private long lastTick;
    /**
     * Loaded from byte block 2 and written back by serialize; load replaces this Vector and
     * reassigns friendList with it so both names keep pointing at one object.
     */
    public Vector<Friend> sentFriends;
    public SaveData store;
    /** The same as sentFriends (the friend sync tasks read it as friendList). */
    public Vector<Friend> friendList;
    /** The same as maxPerRequest, slotCost, maxSlots and maxPending: the names the friend screens read; set with them. */
    public int maxFriends, rewardInterval, maxReward, newFriendReward;
    /** The same as applyTitle, inviteMessage, refuseTitle and approveMessage (the share mails); set with them. */
    public String idSubject, idBody, notifySubject, notifyBody;
    /**
     * Set by mergeFriends when the server lists a name with no record; cleared at the start of
     * each merge and on failure.
     */
    private boolean dirty;

    static {
        emptyItems = new SaveData[0];
        zeroCounts = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        emptyLongs = new long[0];
        defaultStrings = new String[] { "", "" };
        emptyByteArrays = new byte[3][0];
    }

    /**
     * setAliases runs last so the alias fields copy the values set above.
     */
    protected FriendManager() {
        this.approveMessage = TextTranslator.translate("お住まい夢物語for Androidで\nフレンド申請したよ!\n承認してね。");
        this.refuseTitle = TextTranslator.translate("フレンド申請 お住まい夢物語");
        this.inviteMessage = TextTranslator.translate("お住まい夢物語for Androidをインストールして\nフレンドで\nID：「<0>」\nを探してね。\n\nDLはこっちだよ\n") + "http://friends.example/friend/?gm=112&dl=store";
        this.friends = new Vector();
        this.requests = new Vector();
        this.sent = new Vector();
        this.alertShown = false;
        this.warned = false;
        this.lastPoints = new Flags(-1);
        this.records = new Vector();
        this.lastTick = -1L;
        this.sentFriends = new Vector<Friend>();
        this.friendList = this.sentFriends;
        this.store = new SaveData(FriendManager.emptyItems, FriendManager.zeroCounts, FriendManager.emptyLongs, FriendManager.defaultStrings, FriendManager.emptyByteArrays);
        this.setAliases();
    }

    private void clearFlags() {
        this.alertShown = false;
        this.warned = false;
    }

    /**
     * Rejects null, empty and whitespace-only names, then any name whose UTF-8 URL encoding is
     * empty or throws; "  " fails on trim, while "Ann B" passes.
     */
    private static boolean isValidName(final String s) {
        if (s == null || s.length() == 0 || s.trim().length() == 0) {
            return false;
        }
        try {
            final String encode = URLEncoder.encode(s, "UTF-8");
            if (encode == null || encode.length() == 0 || encode.trim().length() == 0) {
                return false;
            }
        }
        catch (Exception ex) {
            return false;
        }
        return true;
    }

    /**
     * Sends an empty m parameter when n is -1, otherwise its decimal text; the response is not
     * used.
     */
    public static void registerFriend(final String s, final long n) {
        AppManager.request("friend/regist_friend.php" + AppManager.param("name", s) + AppManager.param("m", (n == -1L) ? "" : String.valueOf(n)));
    }

    /**
     * Starts an ACTION_SEND activity from the application context with the subject and body in the
     * standard extras.
     */
    public static void sendMail(final String s, final String s2) {
        final Intent intent = new Intent();
        intent.setAction("android.intent.action.SEND");
        intent.setType("text/Gmail");
        intent.putExtra("android.intent.extra.SUBJECT", s);
        intent.putExtra("android.intent.extra.TEXT", s2);
        IApplication.getContext().startActivity(intent);
    }

    public static FriendManager getInstance() {
        return FriendManager.instance;
    }

    public static void reset() {
        // Intentionally empty.
    }

    public static boolean checkName(final String s) {
        return isValidName(s);
    }

    /**
     * Nothing is written before toByteArray, so the result is always a zero-length array.
     */
    public static byte[] newEmptyBytes() throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = null;
        try {
            byteArrayOutputStream = new ByteArrayOutputStream();
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            return byteArray;
        }
        finally {
            if (byteArrayOutputStream != null) {
                byteArrayOutputStream.close();
            }
        }
    }

    /**
     * Gives an empty string while no SyncService exists.
     */
    public static String getPlayerName() {
        final SyncService instance = SyncService.getInstance();
        String nickname;
        if (instance == null) {
            nickname = "";
        }
        else {
            nickname = instance.getNickname();
        }
        return nickname;
    }

    /**
     * Picks the session code by state: 0 with the friend attached when no user ID is stored, 2
     * when friend is null, otherwise 4 with the friend attached. The ID check comes first, so a
     * null friend without an ID still gives 0.
     */
    public final ConnectSession buildRequest(final Friend friend) {
        if (!this.hasUserId()) {
            final ConnectSession connectSession = new ConnectSession(0);
            connectSession.friend = friend;
            return connectSession;
        }
        if (friend == null) {
            return new ConnectSession(2);
        }
        final ConnectSession connectSession2 = new ConnectSession(4);
        connectSession2.friend = friend;
        return connectSession2;
    }

    /**
     * Starts from a fresh store shaped by the static defaults, then fills it from the bytes. The
     * lists are rebuilt only when block 0 has data; otherwise records, sent and sentFriends keep
     * their current contents.
     */
    public final void load(final byte[] array) throws IOException {
        this.store = new SaveData(FriendManager.emptyItems, FriendManager.zeroCounts, FriendManager.emptyLongs, FriendManager.defaultStrings, FriendManager.emptyByteArrays);
        this.store.load(array);
        if (this.store.byteValues[0] != null && this.store.byteValues[0].length != 0) {
            this.records.clear();
            final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(this.store.byteValues[0]);
            // Each block is an int count followed by that many entries; an empty block yields
            // none.
            if (byteArrayInputStream.available() > 0) {
                for (int count = DataIO.readInt(byteArrayInputStream), i = 0; i < count; ++i) {
                    final FriendRecord friendRecord = new FriendRecord();
                    friendRecord.name = UrlText.of(DataIO.readString(byteArrayInputStream));
                    friendRecord.points = new Flags(DataIO.readInt(byteArrayInputStream));
                    friendRecord.state = new Flags(DataIO.readInt(byteArrayInputStream));
                    this.records.addElement(friendRecord);
                }
            }
            byteArrayInputStream.close();
            this.sent.clear();
            // ByteArrayInputStream needs a non-null array, so blocks 1 and 2 must exist whenever
            // block 0 has data, as serialize always writes all three.
            final ByteArrayInputStream byteArrayInputStream2 = new ByteArrayInputStream(this.store.byteValues[1]);
            if (byteArrayInputStream2.available() > 0) {
                for (int count = DataIO.readInt(byteArrayInputStream2), j = 0; j < count; ++j) {
                    final Friend friend = new Friend();
                    friend.readFrom(byteArrayInputStream2);
                    this.sent.addElement(friend);
                }
            }
            byteArrayInputStream2.close();
            this.sentFriends = new Vector<Friend>();
            this.friendList = this.sentFriends;
            final ByteArrayInputStream byteArrayInputStream3 = new ByteArrayInputStream(this.store.byteValues[2]);
            if (byteArrayInputStream3.available() > 0) {
                for (int count = DataIO.readInt(byteArrayInputStream3), k = 0; k < count; ++k) {
                    final Friend friend2 = new Friend();
                    friend2.readFrom(byteArrayInputStream3);
                    this.sentFriends.addElement(friend2);
                }
            }
            byteArrayInputStream3.close();
        }
        // On every load values[2] takes the running total of gained points, whether or not the
        // blocks were read.
        this.store.values[2] = this.store.values[4];
    }

    /**
     * Throws when no user ID is stored. An empty response means no match and gives null; otherwise
     * the bytes are parsed as one pipe-separated friend line.
     */
    public final Friend searchFriend(final String s) throws Exception {
        if (!this.hasUserId()) {
            throw new Exception();
        }
        final byte[] data = AppManager.request("friend/friend_search.php" + AppManager.param("friendid", s.trim()));
        if (data.length == 0) {
            return null;
        }
        return new Friend(data);
    }

    /**
     * Both lists are emptied before the request, so a failure leaves them empty. The response
     * holds comma-separated friend lines; status 1 goes to requests, 3 to friends and any other
     * status is dropped, so entries with status 1, 3 and 2 give one request, one friend and
     * nothing else. The returned Vector is the friends field itself.
     */
    public Vector fetchFriends() {
        this.friends.removeAllElements();
        this.requests.removeAllElements();
        try {
            final byte[] data = AppManager.request("friend/friend_get.php");
            if (data.length == 0) {
                return this.friends;
            }
            final String[] parts = StringUtil.tokenize(new String(data), ",");
            for (int i = 0; i < parts.length; ++i) {
                final Friend friend = new Friend(parts[i]);
                if (friend.status.getValue() == 1) {
                    this.requests.addElement(friend);
                }
                else if (friend.status.getValue() == 3) {
                    this.friends.addElement(friend);
                }
            }
            return this.friends;
        }
        catch (Exception ex) {
            this.friends.removeAllElements();
            this.requests.removeAllElements();
            throw ex;
        }
    }

    /**
     * Needs a stored user ID; sends the target ID with maxPerRequest as the limit.
     */
    public final void applyFriend(final String s) throws Exception {
        if (!this.hasUserId()) {
            throw new Exception();
        }
        AppManager.request("friend/friend_apply.php" + AppManager.param("friendid", s) + AppManager.param("max", String.valueOf(this.maxPerRequest)));
    }

    public final void approveFriend(final String s) throws Exception {
        if (!this.hasUserId()) {
            throw new Exception();
        }
        AppManager.request("friend/friend_approve.php" + AppManager.param("friendid=", s) + AppManager.param("max", String.valueOf(this.maxPerRequest)));
    }

    public final void refuseFriend(final String s) throws Exception {
        if (!this.hasUserId()) {
            throw new Exception();
        }
        AppManager.request("friend/friend_refuse.php" + AppManager.param("friendid=", s));
    }

    /**
     * Writes into strings[0] of the current store; load replaces the store, so an ID set before a
     * load is replaced by the loaded one.
     */
    public final void setUserId(final String s) {
        this.store.strings[0] = s;
    }

    /**
     * Writes the blocks in the order load reads them: records as name, points and state, then sent
     * and sentFriends as a count plus Friend.writeTo entries. The store, now holding the new
     * blocks, is then packed by toBytes.
     */
    public final byte[] serialize() throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = null;
        try {
            byteArrayOutputStream = new ByteArrayOutputStream();
            DataIO.writeInt(byteArrayOutputStream, this.records.size());
            for (int i = 0; i < this.records.size(); ++i) {
                final FriendRecord friendRecord = (FriendRecord) this.records.elementAt(i);
                DataIO.writeString(byteArrayOutputStream, UrlText.textOf(friendRecord.name));
                DataIO.writeInt(byteArrayOutputStream, friendRecord.points.getValue());
                DataIO.writeInt(byteArrayOutputStream, friendRecord.state.getValue());
            }
            this.store.byteValues[0] = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();
            byteArrayOutputStream = new ByteArrayOutputStream();
            DataIO.writeInt(byteArrayOutputStream, this.sent.size());
            for (int j = 0; j < this.sent.size(); ++j) {
                final Friend friend = (Friend) this.sent.elementAt(j);
                friend.writeTo(byteArrayOutputStream);
            }
            this.store.byteValues[1] = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();
            byteArrayOutputStream = new ByteArrayOutputStream();
            DataIO.writeInt(byteArrayOutputStream, this.sentFriends.size());
            for (int k = 0; k < this.sentFriends.size(); ++k) {
                final Friend friend = this.sentFriends.elementAt(k);
                friend.writeTo(byteArrayOutputStream);
            }
            this.store.byteValues[2] = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();
        }
        finally {
            if (byteArrayOutputStream != null) {
                byteArrayOutputStream.close();
            }
        }
        return this.store.toBytes();
    }

    /**
     * Clearing alertShown and warned lets tick post its prompts again.
     */
    public final void onResume() {
        this.clearFlags();
    }

    public final void onPause() {
        this.clearFlags();
    }

    public final String getUserId() {
        return UrlText.textOf(this.store.stringValues[0]);
    }

    /**
     * searchFriend, the apply, approve and refuse calls, mergeFriends and buildRequest all check
     * this first.
     */
    public final boolean hasUserId() {
        return this.store.stringValues[0] != null && this.store.stringValues[0].length() > 0;
    }

    /**
     * Integer division capped at maxSlots: with slotCost 40 and maxSlots 20, 130 points give 3
     * slots and 1000 points give 25, cut to 20. Either limit at 0 gives 0.
     */
    public final int getFreeSlots() {
        if (this.maxSlots != 0 && this.slotCost != 0) {
            final int slots = this.store.values[3] / this.slotCost;
            return (slots <= this.maxSlots) ? slots : this.maxSlots;
        }
        return 0;
    }

    // Fetches the friend list, adds the points gained since the last merge and marks records of friends no longer listed.
    public final void mergeFriends() {
        if (!this.hasUserId()) {
            return;
        }
        try {
            // dirty becomes true only for listed names with no record.
            this.dirty = false;
            this.fetchFriends();
            // Accepted friends, then requests, are matched against the records together.
            final Vector<Friend> vector = new Vector<Friend>();
            for (int i = 0; i < this.friends.size(); ++i) {
                vector.addElement((Friend) this.friends.elementAt(i));
            }
            for (int j = 0; j < this.requests.size(); ++j) {
                vector.addElement((Friend) this.requests.elementAt(j));
            }
            int gained = 0;
            for (int k = 0; k < vector.size(); ++k) {
                final Friend friend = vector.elementAt(k);
                boolean found = false;
                for (int l = 0; l < this.records.size(); ++l) {
                    final FriendRecord friendRecord = (FriendRecord) this.records.elementAt(l);
                    if (friend.friendName.sameAs(friendRecord.name)) {
                        // Points count only for accepted friends: a rise over the stored value is
                        // added to gained, a drop adds nothing, and the stored value follows the
                        // server either way; stored 100 and server 130 add 30. A request updates
                        // only the state.
                        if (friend.status.getValue() == 3) {
                            final int diff = friend.points.getValue() - friendRecord.points.getValue();
                            if (diff > 0) {
                                gained += diff;
                            }
                            friendRecord.points = new Flags(friend.points);
                        }
                        friendRecord.state = new Flags(friend.status);
                        found = true;
                        break;
                    }
                }
                // An unknown accepted friend gets a new record, counts all its points as gained
                // and is appended to sent; an unknown request gets no record, so it sets dirty
                // again on every merge.
                if (!found) {
                    if (friend.status.getValue() == 3) {
                        this.records.addElement(new FriendRecord(UrlText.textOf(friend.friendName), friend.points.getValue(), friend.status.getValue()));
                        gained += friend.points.getValue();
                        this.sent.addElement(friend);
                    }
                    this.dirty = true;
                }
            }
            // gained raises both the points behind getFreeSlots and the running total; 30 from a
            // known friend plus 50 from a new one moves values[3] from 10 to 90, which is 2 slots
            // at slotCost 40.
            this.store.values[3] = this.store.values[3] + gained;
            this.store.values[4] = gained + this.store.values[4];
            // A record still at state 3 whose name is missing from the accepted list drops to -1;
            // if the friend returns, the record is found by name again and its stored points are
            // the base for the next gain.
            for (int i = 0; i < this.records.size(); ++i) {
                final FriendRecord friendRecord2 = (FriendRecord) this.records.elementAt(i);
                if (friendRecord2.state.getValue() == 3) {
                    boolean stillFriend = false;
                    for (int j = 0; j < this.friends.size(); ++j) {
                        if (friendRecord2.name.sameAs(((Friend) this.friends.elementAt(j)).friendName)) {
                            stillFriend = true;
                            break;
                        }
                    }
                    if (!stillFriend) {
                        friendRecord2.state = new Flags(-1);
                    }
                }
            }
            // Saving is reached only after the whole merge has run.
            SyncService.getInstance().saveState();
        }
        catch (Exception ex) {
            // A failed fetch or merge clears dirty and passes the exception on.
            this.dirty = false;
            throw ex;
        }
    }

    public final Friend getSelf() {
        return this.self;
    }

    /**
     * Counts at most one second per call: a call more than 1000 ms after lastTick adds one, so a
     * 5-second gap between calls still adds only one. After 60 counted seconds values[1] rises by
     * one and the count restarts.
     */
    public final void tick() {
        long currentTimeMillis = System.currentTimeMillis();
        if (this.lastTick == -1L) {
            this.tickCount = 0L;
            this.lastTick = currentTimeMillis;
        }
        if (currentTimeMillis - this.lastTick > 1000L) {
            ++this.tickCount;
            this.lastTick = currentTimeMillis;
        }
        if (this.tickCount >= 60L) {
            this.store.values[1] = this.store.values[1] + 1;
            this.tickCount = 0L;
        }
        final GameLoop instance = GameLoop.getInstance();
        // The pending-friend prompt (14) takes precedence over the slot prompt (12); tick never
        // sets warned or alertShown itself, so a prompt is posted on every call while its
        // condition holds.
        if (!this.warned && this.sent.size() > 0 && this.maxPending > 0) {
            instance.post(new ConnectSession(14));
        }
        else if (!this.alertShown && this.store.values[3] >= this.slotCost && this.slotCost > 0) {
            instance.post(new ConnectSession(12));
        }
    }

    /** Sets the names the friend screens read (maxFriends, rewardInterval...) from the fields they stand for. */
    protected final void setAliases() {
        this.maxFriends = this.maxPerRequest;
        this.rewardInterval = this.slotCost;
        this.maxReward = this.maxSlots;
        this.newFriendReward = this.maxPending;
        this.idSubject = this.applyTitle;
        this.idBody = this.inviteMessage;
        this.notifySubject = this.refuseTitle;
        this.notifyBody = this.approveMessage;
    }

    /** The same as getPlayerName: the player's friend ID, as the game server gave it at login. */
    public static String myId() {
        return getPlayerName();
    }

    /** The same as sendMail. */
    public static void share(final String subject, final String text) {
        sendMail(subject, text);
    }

    /** The same as getFreeSlots: the reward the friends' play time has earned. */
    public final int currentReward() {
        return this.getFreeSlots();
    }

    /** The same as serialize. */
    public final byte[] save() throws IOException {
        return this.serialize();
    }

    /** The same as newEmptyBytes: the friend block of a game save (the friend data is kept per device, not per save). */
    public static byte[] saveData() throws IOException {
        return newEmptyBytes();
    }

    /** The same as reset. */
    public static void prepare() {
        reset();
    }

    /** The same as reset: a game save carries no friend data to reset. */
    public final void resetData() {
        reset();
    }

    /** The same as reset: a new game keeps the device's friends. */
    public final void clear() {
        reset();
    }

    /** Adds friend-reward coins to the player's balance. */
    public static void addCoins(final int coins) {
        Game.getInstance().advanceSection(coins, Game.GameMode.NET);
    }

    /** The same as tick. */
    public final void refresh() {
        tick();
    }

    /** The same as myId. */
    public static String getFriendId() {
        return myId();
    }
}
