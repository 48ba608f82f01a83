/*
 * Keeps per-install client state for a server-synced app (user id, nickname, boot count, flag
 * bits, usage counters, queued requests) and reaches the server through signed URLs. start() sets
 * defaults, runs subclass hooks, restores saved bytes and builds the base URL; ensureReady() then
 * logs in once. postData, fetchData and fetchAll go through request(), which logs in if needed,
 * sends via Transport, then uploads counters and retries queued requests. State round-trips
 * through toBytes() and loadState() in one fixed field order. syncRecords() batches record set and
 * get calls into a single payload with per-column encoding.
 */
package ralrarex.android.service;

import android.content.Intent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Vector;

import ralrarex.android.resource.Transport;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.MessageBox;
import ralrarex.android.util.Base64;
import ralrarex.android.util.ByteUtil;
import ralrarex.android.util.ClockTime;
import ralrarex.android.util.Compressor;
import ralrarex.android.util.DataIO;
import ralrarex.android.util.Digest;
import ralrarex.android.util.Flags;
import ralrarex.android.util.NetworkState;
import ralrarex.android.util.StringUtil;
import ralrarex.android.util.TamperCheck;
import ralrarex.android.util.UrlText;
import ralrarex.config.UrlConfig;

public abstract class SyncService {
    /**
     * A named tally kept in either the global or the user counter list and saved as a name
     * followed by a long.
     */
    protected static final class Counter {
        public String name;
        public long count;

        public Counter() {}

        public Counter(String name, long count) {
            this.name = name;
            this.count = count;
        }

        @Override
        public final String toString() {
            // Produces the form sent to the server, with an explicit sign: name "boot" and count 3
            // give "boot+3", and count -2 gives "boot-2" because the minus comes from
            // append(long).
            return new StringBuilder().append(name).append(count >= 0 ? "+" : "").append(count).toString();
        }
    }

    /**
     * A queued request retried by flushPending; time is compared with ClockTime.now() in
     * milliseconds, and toBytes writes tries, maxDays and maxTries as single bytes, so only their
     * low eight bits are saved.
     */
    protected static final class PendingRequest {
        public UrlText url;
        public byte[] data;
        public long time;
        public int tries;
        public int maxDays;
        public int maxTries;
    }

    /**
     * Default appId set in start; getServerId falls back to it while serverId is 0.
     */
    private static final int PRODUCT_ID = 109;

    /**
     * request() reads this without a null check, so it must be assigned before any postData,
     * fetchData or fetchAll call.
     */
    protected static SyncService instance = null;
    /**
     * Raised by setLevel and never lowered in this class.
     */
    public int accessLevel;
    public boolean enabled;
    protected int appId;
    protected UrlText baseUrl;
    protected UrlText userId;
    protected UrlText nickname;
    protected boolean loggedIn;
    /**
     * -1 until the first login sets it to 1; 0 selects devBaseUrl and 1 selects releaseBaseUrl in
     * start; persisted as one byte.
     */
    protected int serverType;
    protected int mode;
    protected int serverId;
    protected int bootCount;
    protected long firstRunTime;
    /**
     * Starts with every bit set and is replaced by the fifth line of the login response.
     */
    protected int serverFlag;
    /**
     * Low 16 bits are saved locally through toBytes, while the high 16 bits travel through
     * exportFlags and loadFlags and are dropped by clearFlags.
     */
    protected Flags flags;
    protected boolean purchased;
    /**
     * First-in, first-out queue drained by flushPending and saved by toBytes.
     */
    protected Vector pendingRequests;
    /**
     * Counters added with flags 0; userCounters takes any other value. Both stay null until start
     * creates them, so counting needs start first.
     */
    protected Vector counters;
    protected Vector userCounters;
    /**
     * Set at the end of start; toBytes returns an empty array and ensureReady throws until it is
     * true.
     */
    protected boolean initialized;
    /**
     * Set by ensureReady once login and onStart succeed, cleared by reset so the next ensureReady
     * logs in again.
     */
    protected boolean started;

    /**
     * Counter vectors are left null here and created in start, so addCounter and toBytes require
     * start to have run.
     */
    protected SyncService() {
        enabled = true;
        userId = new UrlText("");
        nickname = new UrlText("");
        serverFlag = 0xFFFFFFFF;
        flags = new Flags();
        pendingRequests = new Vector();
    }

    /**
     * Returns "&key=value", URL-encoded, or an empty string for a null or empty value, so callers
     * can concatenate parameters without checks. The key gets a leading "&" and trailing "=" only
     * if missing: buildParam("pid=", "112") gives "&pid=112", and buildParam("userid", "a b")
     * gives "&userid=a+b".
     */
    public static String buildParam(String key, String value) {
        String param;
        if (value != null && value.length() != 0) {
            String replaced = StringUtil.replace(value, "", "");
            String encoded;
            try {
                encoded = URLEncoder.encode(replaced, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // If the UTF-8 charset name is rejected, the platform-default one-argument encoder
                // is used instead.
                encoded = URLEncoder.encode(replaced);
            }
            if (!key.startsWith("&")) {
                key = "&" + key;
            }
            param = (!key.endsWith("=") ? key + "=" : key) + encoded;
        } else {
            param = "";
        }
        return param;
    }

    /**
     * Linear search by exact name; a missing name is appended at 0 and then incremented, so its
     * first call leaves it at 1. Save failures are swallowed, so counting never throws.
     */
    public final void addCounter(int flags, String name, boolean saveAfter) {
        Vector counters = (flags == 0 ? this.counters : userCounters);
        Counter counter = null;
        for (int i = 0; i < counters.size() && counter == null; ++i) {
            Counter counter2 = (Counter) counters.elementAt(i);
            if (name.equals(counter2.name)) {
                counter = counter2;
            }
        }
        if (counter == null) {
            counter = new Counter(name, 0);
            counters.addElement(counter);
        }
        ++counter.count;
        if (saveAfter) {
            try {
                saveState();
            } catch (Exception localException) {
            }
        }
    }

    /**
     * Hook called at the very end of loadState; it must read exactly the bytes writeExtra wrote,
     * because nothing follows them in the stream.
     */
    protected void readExtra(InputStream in) throws IOException {}

    /**
     * Hook called last in toBytes, mirroring readExtra.
     */
    protected void writeExtra(OutputStream out) throws IOException {}

    /**
     * Increments a global counter and saves state straight away.
     */
    public final void count(String name) {
        addCounter(0, name, true);
    }

    /**
     * Runs its body once per instance; later calls do nothing after initialized is set. Defaults
     * are assigned before onPrepare and loadState, so saved state overrides both, and they remain
     * in force when savedState is null or empty.
     */
    public final void start(String devBaseUrl, String releaseBaseUrl, byte[] savedState) throws IOException {
        boolean exit = false;
        if (!initialized) {
            reset();

            String url = releaseBaseUrl;
            appId = PRODUCT_ID;
            serverType = -1;
            mode = 2;
            purchased = false;
            counters = new Vector();
            userCounters = new Vector();

            onPrepare();
            loadState(savedState);

            // A restored serverType of 0 picks the development URL; -1 (no saved state or never
            // logged in) keeps the release URL.
            if (serverType == 0) {
                url = devBaseUrl;
            } else if (serverType == 1) {
                url = releaseBaseUrl;
            }

            if (serverType != 0) {
                // no prompt outside the development server
            } else if (serverType != 0) {
                while (true) {
                    MessageBox box = new MessageBox(0x00000004, "");
                    box.setMessage("本番服务器的用户ID。\n" +
                        "要连接到本番服务器吗？");
                    int choice = box.show();
                    if (choice == 4) {
                        box = new MessageBox(3, "");
                        box.setMessage("即将连接到本番服务器。");
                        if (box.show() == 4) {
                            break;
                        }
                    } else if (choice == 8) {
                        box = new MessageBox(3, "");
                        box.setMessage("即将连接到开发服务器。");
                        if (box.show() == 4) {
                            url = devBaseUrl;
                            serverType = 0;
                            break;
                        }
                    } else if (choice == 2) {
                        exit = true;
                        break;
                    }
                }
            } else {
                MessageBox box = new MessageBox(0x00000000, "");
                box.setMessage("开发服务器的用户ID。\n" +
                    "即将连接到开发服务器。");
                box.show();
            }

            if (exit) {
                IApplication app = IApplication.getInstance();
                app.getView().shutdown();
                app.quit();
            } else {
                url = UrlConfig.host(url);
                baseUrl = new UrlText(new StringBuilder().append("http://").append(url).toString());
                if (!baseUrl.endsWith("/")) {
                    baseUrl = new UrlText(new StringBuilder().append(baseUrl).append("/").toString());
                }

                // A boot count of 0 means no earlier boot was saved, which records a first_boot
                // count before the regular boot count.
                if (bootCount == 0) {
                    count("first_boot");
                }
                count("boot");
                // Capped at Integer.MAX_VALUE so the increment cannot wrap to a negative number.
                if (bootCount < 2147483647) {
                    ++bootCount;
                }

                // Persists the new boot count and counters; an exception here leaves initialized
                // false, so start can run its body again.
                saveState();
            }

            initialized = true;
        }
    }

    /**
     * Only uploads while logged in. Each list is joined as name and signed count separated by
     * commas, e.g. boot 3 and first_boot 1 give values=boot+3,first_boot+1 before URL encoding,
     * and is sent to its own endpoint. Any failure is swallowed so the caller's request result is
     * unaffected.
     */
    protected void sendCounters(String url, byte[] data, boolean fetchAll) {
        try {
            if (loggedIn) {
                if (counters.size() > 0) {
                    String str = "";
                    for (int i = 0; i < counters.size(); ++i) {
                        if (str.length() > 0) {
                            str = new StringBuilder().append(str).append(",").toString();
                        }
                        str = new StringBuilder().append(str).append(counters.elementAt(i)).toString();
                    }
                    String counterUrl = new StringBuilder().append("counter.php").append(buildParam("values", str)).append(buildParam("pkg", IApplication.getInstance().getPackageName())).toString();
                    // The list is swapped for an empty one before sending so a successful send
                    // clears it. On failure the old list is restored and the rethrow leaves the
                    // block, which skips the user-counter upload too.
                    Vector oldCounters = counters;
                    counters = new Vector();
                    try {
                        Transport.send(buildUrl(counterUrl), null, true);
                        saveState();
                    } catch (Exception e) {
                        counters = oldCounters;
                        throw e;
                    }
                }
                if (userCounters.size() > 0) {
                    String str = "";
                    for (int i = 0; i < userCounters.size(); ++i) {
                        if (str.length() > 0) {
                            str = new StringBuilder().append(str).append(",").toString();
                        }
                        str = new StringBuilder().append(str).append(userCounters.elementAt(i)).toString();
                    }
                    String counterUrl = new StringBuilder().append("user_counter.php").append(buildParam("values", str)).toString();
                    Vector oldUserCounters = userCounters;
                    userCounters = new Vector();
                    try {
                        Transport.send(buildUrl(counterUrl), null, true);
                        saveState();
                    } catch (Exception e) {
                        userCounters = oldUserCounters;
                        throw e;
                    }
                }
            }
        } catch (Exception localException) {
        }
        // Queued requests are retried whether or not the counter upload worked.
        try {
            flushPending();
        } catch (Exception localException) {
        }
    }

    /**
     * Raises accessLevel to 1, or 2 for the alternative case, and never lowers it: after
     * setLevel(true), setLevel(false) leaves it at 2.
     */
    public final void setLevel(boolean isAlternative) {
        int newLevel = (isAlternative ? 2 : 1);
        if (accessLevel < newLevel) {
            accessLevel = newLevel;
        }
    }

    /**
     * Reads an int, ORs it into the current low 16 bits, then passes the rest of the stream to
     * readData. Current 0x00000005 and incoming 0x00030000 give 0x00030005. A null or empty array
     * changes nothing.
     */
    public final void loadFlags(byte[] data) throws IOException {
        if ((data != null) && (data.length != 0)) {
            ByteArrayInputStream in = null;
            try {
                in = new ByteArrayInputStream(data);
                int flagVal = DataIO.readInt(in);
                flags = new Flags((flags.get() & 0xFFFF) | flagVal);
                readData(in);
            } finally {
                if (in != null) {
                    in.close();
                }
            }
        }
    }

    /**
     * True when any bit of the mask is set, so a multi-bit mask tests for at least one of its
     * bits.
     */
    public final boolean hasFlag(int flagBit) {
        return (flags.get() & flagBit) != 0;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * started is set only after both login and onStart return, so a failure in either makes the
     * next call try again.
     */
    public final void ensureReady() throws Exception {
        if (!initialized) {
            throw new Exception("RalrarexService没有被初始化。");
        }

        if (!started) {
            login();
            onStart();
            started = true;
        }
    }

    /**
     * Replaces the Flags object rather than changing it, keeping existing bits.
     */
    public final void setFlag(int flagBit) {
        flags = new Flags(flags.get() | flagBit);
    }

    /**
     * Hook for the bytes after the flag int in loadFlags, paired with writeData in exportFlags.
     */
    protected void readData(InputStream in) throws IOException {}

    protected void writeData(OutputStream out) throws IOException {}

    /**
     * Saves state in the exact order loadState reads it: version byte, user id, nickname, server
     * type, boot count, first-run time, low flag bits, both counter lists, pending requests, then
     * subclass extras. Before start it returns an empty array, which loadState treats as no saved
     * state.
     */
    public final byte[] toBytes() throws IOException {
        byte[] result = null;
        if (!initialized) {
            result = new byte[0];
        } else {
            ByteArrayOutputStream out = null;
            try {
                out = new ByteArrayOutputStream();
                // Leading byte that loadState reads and discards.
                out.write(0);
                DataIO.writeString(out, userId.toString());
                DataIO.writeString(out, nickname.toString());
                out.write(serverType);
                DataIO.writeInt(out, bootCount);
                DataIO.writeLong(out, firstRunTime);
                // Only the low 16 bits are stored here; the high bits go through exportFlags.
                DataIO.writeInt(out, flags.get() & 0xFFFF);

                // The count is written as one byte and read back into a Java byte in loadState, so
                // the list length must fit a signed byte to be restored.
                out.write((byte) counters.size());
                for (int i = 0; i < counters.size(); ++i) {
                    Counter counter = (Counter) counters.elementAt(i);
                    DataIO.writeString(out, counter.name);
                    DataIO.writeLong(out, counter.count);
                }

                out.write((byte) userCounters.size());
                for (int i = 0; i < userCounters.size(); ++i) {
                    Counter counter = (Counter) userCounters.elementAt(i);
                    DataIO.writeString(out, counter.name);
                    DataIO.writeLong(out, counter.count);
                }

                // Pending requests use a full int count, unlike the counter lists.
                DataIO.writeInt(out, pendingRequests.size());
                for (int i = 0; i < pendingRequests.size(); ++i) {
                    PendingRequest pr = (PendingRequest) pendingRequests.elementAt(i);
                    DataIO.writeString(out, UrlText.getString(pr.url));
                    boolean hasData = (pr.data != null);
                    DataIO.writeBoolean(out, hasData);
                    if (hasData) {
                        DataIO.writeByteArray(out, pr.data, true);
                    }
                    DataIO.writeLong(out, pr.time);
                    out.write(pr.tries);
                    out.write(pr.maxDays);
                    out.write(pr.maxTries);
                }

                // Subclass data goes last so that readExtra consumes whatever remains.
                writeExtra(out);
                result = out.toByteArray();
            } finally {
                if (out != null) {
                    out.close();
                }
            }
        }
        return result;
    }

    /**
     * Drops the high 16 bits, the part handled by exportFlags and loadFlags, keeps the local low
     * bits, then calls the subclass hook.
     */
    public final void clearFlags() {
        flags = new Flags(flags.get() & 0xFFFF);
        onClear();
    }

    /**
     * Writes only the high 16 flag bits, followed by subclass data, which is the format loadFlags
     * reads back.
     */
    public final byte[] exportFlags() throws IOException {
        ByteArrayOutputStream out = null;
        try {
            out = new ByteArrayOutputStream();
            DataIO.writeInt(out, flags.get() & 0xFFFF0000);
            writeData(out);
            byte[] result = out.toByteArray();
            return result;
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    protected void onPrepare() {}

    protected void onStart() throws InterruptedException {}

    protected void onClear() {}

    /**
     * Clears only started, so the next ensureReady logs in and calls onStart again; start calls it
     * first.
     */
    public void reset() {
        started = false;
    }

    public final String getUserId() {
        return UrlText.getString(userId);
    }

    /**
     * False until login or restored state supplies a non-empty id.
     */
    public final boolean hasUserId() {
        return UrlText.getString(userId).length() > 0;
    }

    public final String getNickname() {
        return UrlText.getString(nickname);
    }

    /**
     * Uses the server-assigned id once login has set a nonzero value, otherwise the product id.
     */
    public final int getServerId() {
        return (serverId == 0 ? appId : serverId);
    }

    /**
     * Runs its body at most once: only while firstRunTime is still 0 and TamperCheck reports a
     * positive time. It stores that time, which makes hasRunBefore true and stops later runs,
     * bumps "cheat" in both lists without saving each time, then saves once, ignoring errors.
     */
    public void detectCheat() {
        if ((firstRunTime == 0) && (TamperCheck.getDetectedTime() > 0)) {
            firstRunTime = TamperCheck.getDetectedTime();
            addCounter(0, "cheat", false);
            addCounter(1, "cheat", false);
            try {
                saveState();
            } catch (Exception localException) {
            }
        }
    }

    /**
     * Reads fields in exactly the order toBytes writes them; any change to one side must be made
     * to the other, or every later field shifts. Null or empty input leaves the defaults from
     * start in place.
     */
    private void loadState(byte[] savedState) throws IOException {
        if ((savedState != null) && (savedState.length != 0)) {
            ByteArrayInputStream in = null;
            try {
                in = new ByteArrayInputStream(savedState);
                DataIO.readByte(in);
                userId = new UrlText(DataIO.readString(in));
                nickname = new UrlText(DataIO.readString(in));
                serverType = DataIO.readByte(in);
                bootCount = DataIO.readInt(in);
                firstRunTime = DataIO.readLong(in);
                // The whole stored int becomes the flags, which holds only the low 16 bits as
                // written by toBytes.
                flags = new Flags(DataIO.readInt(in));
                counters = new Vector();
                byte counterCount = DataIO.readByte(in);
                for (int i = 0; i < counterCount; ++i) {
                    counters.addElement(new Counter(DataIO.readString(in), DataIO.readLong(in)));
                }
                userCounters = new Vector();
                counterCount = DataIO.readByte(in);
                for (int i = 0; i < counterCount; ++i) {
                    userCounters.addElement(new Counter(DataIO.readString(in), DataIO.readLong(in)));
                }
                // The queue is rebuilt from the saved data, replacing whatever was queued before.
                pendingRequests = new Vector();
                int prCount = DataIO.readInt(in);
                for (int i = 0; i < prCount; ++i) {
                    PendingRequest pr = new PendingRequest();
                    pr.url = UrlText.parse(DataIO.readString(in));
                    if (DataIO.readBoolean(in)) {
                        pr.data = DataIO.readByteArray(in);
                    }
                    pr.time = DataIO.readLong(in);
                    pr.tries = DataIO.readByte(in);
                    pr.maxDays = DataIO.readByte(in);
                    pr.maxTries = DataIO.readByte(in);
                    pendingRequests.addElement(pr);
                }
                readExtra(in);
            } finally {
                if (in != null) {
                    in.close();
                }
            }
        }
    }

    /**
     * Called after each change this class wants kept; its exceptions are swallowed in addCounter
     * and detectCheat but propagate from start, login and the counter uploads.
     */
    public abstract void saveState();

    /**
     * Encodes a column value for the record payload according to classifyField. Type 1 values are
     * trimmed and quoted as text literals unless they are CURRENT_TIMESTAMP(), e.g. O'Neil becomes
     * 'O''Neil'. Type 2 values get a one-byte prefix; other types and null pass through unchanged.
     */
    protected static byte[] encodeField(String tableName, String columnName, byte[] rawData) {
        if (rawData != null) {
            int fieldType = classifyField(tableName, columnName);
            if (fieldType == 1) {
                String str = new String(rawData);
                String trimmed = str.trim();
                if (!trimmed.equals("CURRENT_TIMESTAMP()")) {
                    // quote as a text literal, doubling single quotes
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < trimmed.length(); ++i) {
                        char ch = trimmed.charAt(i);
                        sb.append(ch);
                        if (ch == '\'') {
                            sb.append(ch);
                        }
                    }
                    str = new StringBuilder().append("'").append(sb.toString()).append("'").toString();
                }
                // UTF-8 is tried first; on failure the platform default charset is used.
                try {
                    rawData = str.getBytes("UTF-8");
                } catch (Exception localException) {
                    rawData = str.getBytes();
                }
            } else if (fieldType == 2) {
                // first byte marks whether the payload is compressed
                byte[] compressed = null;
                try {
                    compressed = Compressor.compress(rawData);
                    // Compression is kept only if strictly smaller: 100 bytes compressing to 40
                    // become 41 bytes starting with 1, while output of 100 or more falls back to
                    // 101 bytes starting with 0.
                    if (compressed.length >= rawData.length) {
                        compressed = null;
                    }
                } catch (Exception localException) {
                    compressed = null;
                }
                if (compressed == null) {
                    byte[] buf = new byte[rawData.length + 1];
                    buf[0] = 0;
                    System.arraycopy(rawData, 0, buf, 1, rawData.length);
                    rawData = buf;
                } else {
                    byte[] buf = new byte[compressed.length + 1];
                    buf[0] = 1;
                    System.arraycopy(compressed, 0, buf, 1, compressed.length);
                    rawData = buf;
                }
            }
        }
        return rawData;
    }

    /**
     * Reverses the type 2 prefix, decompressing when the first byte is 1. Type 1 text is read as
     * UTF-8 and re-encoded in the platform charset; the quoting is not removed. When nothing
     * applies or decoding fails, the input is returned unchanged, so null stays null.
     */
    private static byte[] decodeField(String tableName, String columnName, byte[] encoded) {
        byte[] result = null;
        int fieldType = classifyField(tableName, columnName);
        if (encoded != null) {
            if (fieldType == 1) {
                try {
                    String str = new String(encoded, "UTF-8");
                    result = str.getBytes();
                } catch (Exception localException) {
                }
            } else if ((fieldType == 2) && (encoded.length > 0)) {
                boolean isCompressed = (encoded[0] == 1);
                byte[] payload = new byte[encoded.length - 1];
                System.arraycopy(encoded, 1, payload, 0, payload.length);
                result = (isCompressed ? Compressor.decompress(payload) : payload);
            }
        }
        return result == null ? encoded : result;
    }

    /**
     * Returns -1 for a null argument or any table other than t_gamedata. Within that table the
     * trimmed column name picks the type: "s12", "country" or " login " give 1, and names that
     * match no pattern give 0, which encodeField leaves as is.
     */
    private static int classifyField(String table, String column) {
        int type = -1;
        if (table != null) {
            if (column != null) {
                column = column.trim();
                if (table.equals("t_gamedata")) {
                    if (column.matches("^(s[0-9]+|country|ins_date|login|upload)$")) {
                        type = 1;
                    } else if (column.matches("")) {
                        type = 2;
                    } else {
                        type = 0;
                    }
                }
            }
        }
        return type;
    }

    /**
     * Narrows each int to its low byte, unscrambles the bytes in place with ByteUtil and
     * Base64-decodes the result into a String.
     */
    private static String intsToString(int[] ints) {
        byte[] bytes = new byte[ints.length];
        for (int i = 0; i < ints.length; ++i) {
            bytes[i] = (byte) ints[i];
        }
        ByteUtil.unscramble(bytes, new byte[0]);
        return new String(Base64.decode(bytes));
    }

    /**
     * Returns only the first response body, or null when there is none.
     */
    public static byte[] postData(String url, byte[] data) {
        byte[][] responses = request(url, data, false);
        return (responses == null || responses.length == 0 ? null : responses[0]);
    }

    public static byte[] fetchData(String url) {
        byte[][] responses = request(url, null, false);
        return (responses == null || responses.length == 0 ? null : responses[0]);
    }

    /**
     * Returns every response body, as syncRecords needs one per record.
     */
    public static byte[][] fetchAll(String url) {
        return request(url, null, true);
    }

    /**
     * A null url skips login and sending but still runs sendCounters, which uploads counters and
     * flushes the queue; login uses this after it succeeds. Exceptions from login reach the
     * caller.
     */
    private static byte[][] request(String url, byte[] data, boolean fetchAll) {
        SyncService svc = instance;
        if ((url != null) && (!svc.loggedIn)) {
            svc.login();
        }
        byte[][] responses = null;
        if (url != null) {
            responses = Transport.sendAll(svc.signUrl(url, data), data, true, fetchAll);
        }
        svc.sendCounters(url, data, fetchAll);
        return responses;
    }

    /**
     * Signs without a body, so no _3 digest is added.
     */
    private String buildUrl(String url) {
        return signUrl(url, null);
    }

    public final String signUrl(String url, byte[] data) {
        // A full URL is cut to its last path segment, so the host always comes from baseUrl.
        if (url.startsWith("http://")) {
            int slashIndex = url.lastIndexOf('/');
            if (slashIndex != -1) {
                url = url.substring(slashIndex + 1);
            }
        }

        String extraParams = "";
        // Falls back to "&" because callers join buildParam output directly, e.g.
        // "counter.php&values=...".
        int paramIndex = url.indexOf("?");
        if (paramIndex == -1) {
            paramIndex = url.indexOf("&");
        }
        if (paramIndex != -1) {
            extraParams = url.substring(paramIndex + 1);
            url = url.substring(0, paramIndex);
            if (extraParams.length() > 0) {
                extraParams = new StringBuilder().append("&").append(extraParams).toString();
            }
        }

        // Parameters already supplied by the caller take precedence over the defaults added here.
        if (!extraParams.contains("&pid=")) {
            extraParams = new StringBuilder().append(extraParams).append(buildParam("pid=", String.valueOf(112))).toString();
        }
        if (!extraParams.contains("")) {
            extraParams = new StringBuilder().append(extraParams).append(buildParam("", String.valueOf(appId))).toString();
        }

        if (!extraParams.contains("&userid=")) {
            extraParams = new StringBuilder().append(extraParams).append(buildParam("userid=", UrlText.getString(userId))).toString();
        }
        // Collapses doubled separators left by concatenation, such as a trailing "&" in the
        // caller's query.
        extraParams = StringUtil.replace(extraParams, "&&", "&");
        String signedUrl = url;
        if (extraParams.length() > 0) {
            // substring(1) drops the leading "&" that every parameter carries.
            signedUrl = new StringBuilder().append(signedUrl).append("?").append(extraParams.substring(1)).toString();
        }

        signedUrl = new StringBuilder().append(baseUrl.toString()).append("android").append("").append(signedUrl).toString();

        // Replaces every occurrence, not just the first.
        while (true) {
            int keyIndex = signedUrl.indexOf("NULLGWDOCOMO");
            if (keyIndex == -1) {
                break;
            }
            String prefix = signedUrl.substring(0, keyIndex);
            signedUrl = new StringBuilder().append(prefix).append("android_id").append(signedUrl.substring(keyIndex + "NULLGWDOCOMO".length())).toString();
        }

        // the query is replaced by its scrambled, encoded form plus a digest
        int questionIndex = signedUrl.indexOf('?');
        // Without a query only the body digest, if any, is appended.
        if (questionIndex != -1) {
            String query = signedUrl.substring(questionIndex + 1);
            signedUrl = signedUrl.substring(0, questionIndex);
            byte[] queryBytes = query.getBytes();
            ByteUtil.scramble(queryBytes, new byte[0]);
            String encodedQuery = Base64.encode(queryBytes);
            String auth = new StringBuilder().append("&_1=").append(URLEncoder.encode(encodedQuery)).toString();
            auth = new StringBuilder().append(auth).append("&_2=").append(Digest.hash(encodedQuery.getBytes())).toString();
            extraParams = auth;
        } else {
            extraParams = "";
        }

        // Hashes the raw body so it can be checked against this URL.
        if (data != null) {
            extraParams = new StringBuilder().append(extraParams).append("&_3=").append(Digest.hash(data)).toString();
        }

        extraParams = new StringBuilder().append(extraParams).append("").append(NetworkState.isAvailable() ? "" : "").toString();
        // No "?" is added when there are no parameters.
        if (extraParams.length() > 0) {
            signedUrl = new StringBuilder().append(signedUrl).append("?").append(extraParams.substring(1)).toString();
        }

        return signedUrl;
    }

    /**
     * Sends userid, country, package and paid state to login.php with the device id as body. It
     * then parses five response lines: server id, server time, user id, nickname and server flag.
     * A short or non-numeric response throws before loggedIn is set, so the next request tries
     * again.
     */
    private boolean login() {
        boolean success = false;
        Locale locale = Locale.getDefault();

        String urlStr = "";
        urlStr = urlStr + "login.php" + buildParam("userid", UrlText.getString(userId));
        urlStr = urlStr + buildParam("", locale.getCountry());
        urlStr = urlStr + buildParam("pkg", IApplication.getInstance().getPackageName());
        // "1" only when purchased and isPaid() both hold; isPaid() here always returns false.
        String credentials = (purchased && isPaid() ? "1" : "0");
        urlStr = urlStr + buildParam("", credentials);

        byte[] postData = getDeviceId().getBytes();

        byte[] responseBytes;
        try {
            responseBytes = Transport.send(signUrl(urlStr, postData), postData, true);
            String response = new String(responseBytes);

            String[] parts = StringUtil.split(response, "\n");
            serverId = Integer.parseInt(parts[0]);
            long serverTime = Long.parseLong(parts[1]);
            userId = new UrlText(parts[2]);
            nickname = new UrlText(parts[3]);
            serverFlag = Integer.parseInt(parts[4]);

            ClockTime.setServerTime(serverTime);
            // The first successful login marks the release server unless saved state already chose
            // one.
            if (serverType == -1) {
                serverType = 1;
            }

            // State is saved before loggedIn is set, so a save failure leaves the service logged
            // out.
            saveState();
            loggedIn = true;
            success = true;
        } catch (Exception e) {
            throw e;
        }

        // Runs after loggedIn is true so sendCounters uploads counters and flushes the queue; the
        // null url avoids calling login again.
        fetchData(null);
        return success;
    }

    private static String getDeviceId() {
        return "";
    }

    /**
     * Sends queued requests in order as stored, without signUrl, adding the user id if absent. On
     * the first failure it stops. If Transport reports status 2, the request goes back to the
     * front with its try undone. Otherwise it is dropped once its day or try limit is reached, or
     * moved to the end. With maxTries 3 and tries 2, the failing third try reaches 3 and drops it.
     */
    private void flushPending() {
        if (loggedIn) {
            while (pendingRequests.size() > 0) {
                PendingRequest pr = (PendingRequest) pendingRequests.firstElement();
                pendingRequests.removeElementAt(0);
                try {
                    pr.tries += 1;
                    String urlStr = UrlText.getString(pr.url);
                    if (!urlStr.contains("&userid=")) {
                        urlStr = new StringBuilder().append(urlStr).append("&userid=").append(UrlText.getString(userId)).toString();
                    }
                    Transport.send(urlStr, pr.data, true);
                } catch (Throwable t) {
                    if (Transport.getStatus() == 2) {
                        pr.tries -= 1;
                        pendingRequests.insertElementAt(pr, 0);
                        return;
                    }
                    // -1 means no limit
                    long elapsedDays = (ClockTime.now() - pr.time) / 86400000L;
                    if (((pr.maxDays != -1) && (elapsedDays >= pr.maxDays)) || ((pr.maxTries != -1) && (pr.tries >= pr.maxTries))) {
                        return;
                    } else {
                        pendingRequests.addElement(pr);
                        return;
                    }
                }
            }
        }
    }

    public final boolean isInitialized() {
        return initialized;
    }

    /**
     * True once firstRunTime is positive, which only detectCheat or restored state sets.
     */
    public final boolean hasRunBefore() {
        return firstRunTime > 0;
    }

    public static SyncService getInstance() {
        return instance;
    }

    public abstract void onUpdate();

    public static boolean isPaid() {
        return false;
    }

    /**
     * Returns a synced copy, or the original record when nothing needed sending or no responses
     * came back.
     */
    public static RecordSet syncRecord(RecordSet record) throws IOException {
        RecordSet[] results = syncRecords(new RecordSet[] {record});
        return results[0];
    }

    /**
     * Sends all set values and get requests of the records in one gamedata.php call and applies
     * returned values to copies. Records are ordered by recordKey times 1000 plus getOrder, so
     * keys 2 and 1 with orders 5 and 7 give 2005 and 1007 and the second goes first. The returned
     * array keeps the caller's order.
     */
    private static RecordSet[] syncRecords(RecordSet[] records) throws IOException {
        if (records.length == 0) {
            return records;
        }

        Vector[] groups = new Vector[2];
        int[] order = new int[records.length];
        for (int i = 0; i < order.length; ++i) {
            order[i] = i;
        }
        // Bubble sort of indices only, swapping on strictly greater so equal keys keep their input
        // order.
        for (int i = 0; i < order.length - 1; ++i) {
            for (int j = order.length - 1; j > i; --j) {
                RecordSet rec1 = records[order[j - 1]];
                RecordSet rec2 = records[order[j]];
                long ts1 = rec1.recordKey.get() * 1000L + rec1.getOrder();
                long ts2 = rec2.recordKey.get() * 1000L;
                if (ts1 > rec2.getOrder() + ts2) {
                    int temp = order[j];
                    order[j] = order[j - 1];
                    order[j - 1] = temp;
                }
            }
        }

        Vector data = null;
        ByteArrayOutputStream out = null;

        try {
            out = new ByteArrayOutputStream();
            // group 0 holds the values to set, group 1 the values to get
            for (int i = 0; i < groups.length; ++i) {
                data = new Vector();
                groups[i] = data;
                for (int j = 0; j < order.length; ++j) {
                    // select(true) takes the values to set and select(false) the values to get;
                    // empty selections are left out.
                    RecordSet rec = records[order[j]].select(i == 0);
                    if (rec.columns.size() > 0) {
                        data.addElement(rec);
                    }
                }
                // An empty group writes nothing, not even a zero count; the mode parameter tells
                // the server which sections the payload holds.
                if (data.size() != 0) {
                    DataIO.writeInt(out, data.size());
                    for (int j = 0; j < data.size(); ++j) {
                        RecordSet rec = (RecordSet) data.elementAt(j);
                        rec.write(out);
                    }
                }
            }
            byte[] payload = out.toByteArray();
            out.close();
            out = null;

            // Nothing is sent when no record has anything to set or get.
            if ((groups[0].size() == 0) && (groups[1].size() == 0)) {
                return records;
            }

            byte[][] responses = null;
            String urlStr = "gamedata.php";
            String mode = "";
            // Mode becomes "set", "get" or "set,get" following the group order in the payload.
            for (int i = 0; i < groups.length; ++i) {
                if (groups[i].size() != 0) {
                    if (mode.length() > 0) {
                        mode = new StringBuilder().append(mode).append(",").toString();
                    }
                    if (i == 0) {
                        mode = new StringBuilder().append(mode).append("set").toString();
                    } else if (i == 1) {
                        mode = new StringBuilder().append(mode).append("get").toString();
                    }
                }
            }
            urlStr = new StringBuilder().append(urlStr).append(buildParam("mode", mode)).toString();
            // Responses are only requested when there is something to get; a set-only call ignores
            // the reply and returns the records unchanged.
            if (groups[1].size() > 0) {
                responses = request(urlStr, payload, true);
            } else {
                postData(urlStr, payload);
            }

            if (responses != null) {
                RecordSet[] synced = new RecordSet[records.length];
                RecordSet rec;
                for (int i = 0; i < records.length; ++i) {
                    rec = records[i];
                    // Results go into copies so the caller's records stay unchanged; received
                    // stays false unless a response matches the copy.
                    synced[i] = rec.copy();
                    synced[i].received = false;
                }
                for (int i = 0; i < responses.length; ++i) {
                    if (responses[i].length != 0) {
                        ByteArrayInputStream in = null;
                        try {
                            in = new ByteArrayInputStream(responses[i]);
                            // Each response starts with the owner, record and slot keys that must
                            // match exactly one copy; an unmatched response throws IOException.
                            int ownerId = DataIO.readInt(in);
                            int recordId = DataIO.readInt(in);
                            int slotId = DataIO.readInt(in);
                            rec = null;
                            for (int j = 0; j < synced.length; ++j) {
                                RecordSet r = synced[j];
                                if ((r.ownerKey.get() != ownerId) || (r.recordKey.get() != recordId) || (r.slotKey.get() != slotId)) {
                                    continue;
                                }
                                rec = r;
                                break;
                            }
                            if (rec == null) {
                                throw new IOException("unknown record in response");
                            }
                            rec.received = true;
                            int fieldCount = DataIO.readInt(in);
                            // Counts and sizes are checked against the remaining bytes, so a
                            // corrupt length throws before the loop runs or a buffer is allocated.
                            if (fieldCount < 0 || fieldCount > in.available()) {
                                throw new IOException("invalid field count in response");
                            }
                            for (int j = 0; j < fieldCount; ++j) {
                                String columnName = DataIO.readString(in);
                                byte[] value = null;
                                int valueSize = DataIO.readInt(in);
                                // A size of -1 stands for a null value, which decodeField passes
                                // through as null.
                                if (valueSize != -1) {
                                    if (valueSize < 0 || valueSize > in.available()) {
                                        throw new IOException("invalid value size in response");
                                    }
                                    value = DataIO.readBytes(in, valueSize);
                                }
                                value = decodeField("t_gamedata", columnName, value);
                                rec.put(columnName, value);
                            }
                        } finally {
                            if (in != null) {
                                in.close();
                            }
                        }
                    }
                }
                // Only when responses arrived are the copies returned instead of the originals.
                records = synced;
            }
        } finally {
            if (out != null) {
                out.close();
            }
        }
        return records;
    }
}
