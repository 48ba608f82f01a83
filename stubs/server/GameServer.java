package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import ralrarex.config.UrlConfig;

/**
 * STAND-IN for the game's server, which can't be had: a small in-memory HTTP server on this
 * machine's loopback. start() serves it and sets the system property UrlConfig.SERVER_PROPERTY,
 * which points the hosts that the code names at it. It reads the requests as the game builds them
 * (SyncService.signUrl's signed query _1/_2/_3, the support form's plain query, the binary bodies)
 * and answers from what was sent to it before: login.php, counter.php, user_counter.php,
 * gamedata.php (the t_gamedata rows), save.php (the support form's saves), lineup.php (the
 * cross-promotion list it holds); Friends answers friend/ and friend112/. JDK only.
 */
public final class GameServer {
	/** The app version the server offers; a login reports it, and a higher one than the app's asks for an update. */
	private static final int VERSION = 109;
	/** The setting that answers friend requests this many milliseconds late, as a network does (none when unset). */
	public static final String DELAY_PROPERTY = "game.server.delay";

	/** The players by user id. */
	static final Map<String, Player> players = new LinkedHashMap<String, Player>();
	/** The usage counters of counter.php, by name. */
	static final Map<String, Long> counters = new TreeMap<String, Long>();
	/** The support form's saves by file name ("code.bin"), and the code of each upload by its date stamp. */
	static final Map<String, byte[]> saves = new HashMap<String, byte[]>();
	private static final Map<String, String> uploads = new HashMap<String, String>();
	/** The cross-promotion lineup: one line per group, the images by file name, and when it last changed. */
	private static final Map<Integer, String> lineup = new TreeMap<Integer, String>();
	private static final Map<String, byte[]> images = new HashMap<String, byte[]>();
	private static long lineupTime;

	private static final SecureRandom random = new SecureRandom();
	private static HttpServer http;

	static {
		// the one other app the game names: the companion club app
		addLineup(1, "club", "net.pelratra.android.kairoclub", 100, 0x3366cc);
	}

	private GameServer() {
	}

	/**
	 * Serves on a free port of 127.0.0.1, once for the process (the game keeps the host it was
	 * started with), and points the game's hosts at it; returns the port.
	 */
	public static synchronized int start() {
		try {
			if (http == null) {
				http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
				http.createContext("/", GameServer::serve);
				http.start();
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		int port = http.getAddress().getPort();
		System.setProperty(UrlConfig.SERVER_PROPERTY, "127.0.0.1:" + port);
		return port;
	}

	/** The count that counter.php has summed for name. */
	public static synchronized long counter(String name) {
		return counters.getOrDefault(name, 0L);
	}

	/**
	 * Adds a group to the lineup, offered at every network level: an app (key, market id or URL)
	 * with its weight, and its image gm(group).png, a block of one colour.
	 */
	private static synchronized void addLineup(int group, String key, String url, int weight, int rgb) {
		lineup.put(group, group + ("\t" + key + "@" + url + "@@1@0," + weight).repeat(3));
		images.put("gm" + group + ".png", png(240, 60, rgb));
		lineupTime = System.currentTimeMillis();
	}

	private static void serve(HttpExchange x) throws IOException {
		byte[] body = x.getRequestBody().readAllBytes();
		if (x.getRequestURI().getPath().contains("friend")) {
			try {
				Thread.sleep(Long.getLong(DELAY_PROPERTY, 0L));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		int code = 200;
		byte[] reply;
		try {
			Map<String, String> q = query(x.getRequestURI().getRawQuery(), body);
			synchronized (GameServer.class) {
				reply = answer(x.getRequestURI().getPath(), q, body);
			}
		} catch (Refused e) {
			code = e.code;
			reply = new byte[0];
		} catch (RuntimeException e) {
			code = 500;
			reply = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		x.sendResponseHeaders(code, reply.length == 0 ? -1 : reply.length);
		try (OutputStream out = x.getResponseBody()) {
			out.write(reply);
		}
	}

	/**
	 * The parameters: those of a signed query (_1, the query as Base64, scrambled with the app's key,
	 * which is empty; _2, its digest; _3, the body's digest) once the digests match, else those of
	 * the plain query.
	 */
	private static Map<String, String> query(String raw, byte[] body) {
		Map<String, String> q = pairs(raw);
		if (!q.containsKey("_1")) {
			return q;
		}
		String text = q.get("_1");
		if (!md5(text.getBytes(StandardCharsets.US_ASCII)).equals(q.get("_2"))
				|| (q.containsKey("_3") || body.length > 0) && !md5(body).equals(q.get("_3"))) {
			throw new Refused(403);
		}
		return pairs(new String(Base64.getDecoder().decode(text), StandardCharsets.UTF_8));
	}

	private static Map<String, String> pairs(String raw) {
		Map<String, String> q = new HashMap<String, String>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq >= 0) {
				q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return q;
	}

	private static byte[] answer(String path, Map<String, String> q, byte[] body) {
		if (path.endsWith("/save.php")) {
			return save(q, body);
		}
		// SyncService asks for "android" + the name, with or without a slash between
		String name = path.replaceFirst("^/android/?", "");
		Player me = players.get(q.getOrDefault("userid", ""));
		if (name.equals("login.php")) {
			return login(me);
		} else if (name.equals("lineup.php")) {
			return lineup(q);
		} else if (me == null) {
			throw new Refused(403);
		} else if (name.equals("counter.php")) {
			count(counters, q.get("values"));
		} else if (name.equals("user_counter.php")) {
			count(me.counters, q.get("values"));
		} else if (name.equals("gamedata.php")) {
			return gamedata(me, q.get("mode"), body);
		} else if (name.startsWith("friend")) {
			return Friends.answer(name, me, q).getBytes(StandardCharsets.UTF_8);
		} else {
			throw new Refused(404);
		}
		return new byte[0];
	}

	/** A new player without a known user id; the reply's lines: version, time, user id, friend code, flags. */
	private static byte[] login(Player me) {
		if (me == null) {
			String code;
			do {
				code = String.valueOf(100000000 + random.nextInt(900000000));
			} while (Friends.byCode(code) != null);
			me = new Player(Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Integer.toHexString(players.size()), code);
			players.put(me.id, me);
		}
		return (VERSION + "\n" + System.currentTimeMillis() + "\n" + me.id + "\n" + me.code + "\n0").getBytes(StandardCharsets.UTF_8);
	}

	/** Adds the counts of values, "name+n" or "name-n" apart by commas. */
	private static void count(Map<String, Long> to, String values) {
		for (String v : values == null ? new String[0] : values.split(",")) {
			int sign = Math.max(v.lastIndexOf('+'), v.lastIndexOf('-'));
			if (sign > 0) {
				to.merge(v.substring(0, sign), Long.parseLong(v.substring(sign + (v.charAt(sign) == '+' ? 1 : 0))), Long::sum);
			}
		}
	}

	/**
	 * The player's t_gamedata rows. The body holds a group of rows for each mode ("set", "get",
	 * in the mode's order): the row count, then each row's owner, record and slot, its column
	 * count and columns (name, value). Set stores the values; get answers one part per row with
	 * the same keys and the stored values (-1 for none).
	 */
	private static byte[] gamedata(Player me, String mode, byte[] body) {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			for (String group : (mode == null ? "" : mode).split(",")) {
				for (int n = group.isEmpty() ? 0 : in.readInt(); n > 0; n--) {
					ByteArrayOutputStream part = new ByteArrayOutputStream();
					DataOutputStream out = new DataOutputStream(part);
					String key = in.readInt() + "/" + in.readInt() + "/" + in.readInt();
					Map<String, byte[]> row = me.rows.computeIfAbsent(key, k -> new LinkedHashMap<String, byte[]>());
					int columns = in.readInt();
					for (String k : key.split("/")) {
						out.writeInt(Integer.parseInt(k));
					}
					out.writeInt(columns);
					for (int i = 0; i < columns; i++) {
						String column = new String(bytes(in), StandardCharsets.UTF_8);
						byte[] value = bytes(in);
						if (group.equals("set")) {
							row.put(column, stored(column, value));
						} else {
							writeBytes(out, column.getBytes(StandardCharsets.UTF_8));
							writeBytes(out, row.get(column));
						}
					}
					if (group.equals("get")) {
						writeBytes(new DataOutputStream(reply), part.toByteArray());
					}
				}
			}
			return reply.toByteArray();
		} catch (IOException e) {
			throw new Refused(400);
		}
	}

	/** A column's value as the table keeps it: the text columns come quoted ('' for ') or as CURRENT_TIMESTAMP(). */
	private static byte[] stored(String column, byte[] value) {
		if (value == null || !column.matches("^(s[0-9]+|country|ins_date|login|upload)$")) {
			return value;
		}
		String text = new String(value, StandardCharsets.UTF_8);
		if (text.equals("CURRENT_TIMESTAMP()")) {
			text = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		} else if (text.length() >= 2 && text.startsWith("'") && text.endsWith("'")) {
			text = text.substring(1, text.length() - 1).replace("''", "'");
		}
		return text.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * The support form's saves. An upload is an info text (its "friend=" line names the user id,
	 * friend code and name), then the save in pieces of the same date stamp, kept as
	 * "(friend code).bin" ("save.bin" without one). A download asks the size, then pieces; a
	 * missing save answers "NG", -200 and a notice.
	 */
	private static byte[] save(Map<String, String> q, byte[] body) {
		String stamp = q.get("date");
		if ("info".equals(q.get("file"))) {
			String code = "save";
			for (String line : new String(body, StandardCharsets.UTF_8).split("\n")) {
				String[] friend = line.startsWith("friend=") ? line.substring(7).split(" ", -1) : new String[0];
				if (friend.length > 1 && friend[1].length() > 0) {
					code = friend[1];
				}
			}
			uploads.put(stamp, code + ".bin");
			saves.put(code + ".bin", new byte[0]);
		} else if ("save".equals(q.get("file"))) {
			String name = uploads.get(stamp);
			if (name == null) {
				throw new Refused(400);
			}
			byte[] old = saves.get(name);
			byte[] all = Arrays.copyOf(old, old.length + body.length);
			System.arraycopy(body, 0, all, old.length, body.length);
			saves.put(name, all);
		} else if (q.containsKey("delete")) {
			saves.remove(q.get("delete"));
		} else {
			byte[] save = saves.get(q.get("load"));
			if (save == null) {
				return ("NG\n-200\nno save " + q.get("load")).getBytes(StandardCharsets.UTF_8);
			} else if (q.containsKey("size")) {
				return String.valueOf(save.length).getBytes(StandardCharsets.UTF_8);
			}
			int pos = Integer.parseInt(q.get("pos"));
			return Arrays.copyOfRange(save, pos, Math.min(save.length, pos + Integer.parseInt(q.get("len"))));
		}
		return "OK".getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * mode=list: the list (zlib lines "group TAB item...", an item per network level) and the time
	 * it changed, or no part when the app's time is that one; mode=img: the image named by files.
	 */
	private static byte[] lineup(Map<String, String> q) {
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(reply);
		try {
			if ("img".equals(q.get("mode"))) {
				if (images.containsKey(q.get("files"))) {
					writeBytes(out, images.get(q.get("files")));
				}
			} else if (!String.valueOf(lineupTime).equals(q.get("time"))) {
				ByteArrayOutputStream list = new ByteArrayOutputStream();
				try (DeflaterOutputStream z = new DeflaterOutputStream(list)) {
					z.write(String.join("\n", lineup.values()).getBytes(StandardCharsets.UTF_8));
				}
				writeBytes(out, list.toByteArray());
				writeBytes(out, String.valueOf(lineupTime).getBytes(StandardCharsets.UTF_8));
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return reply.toByteArray();
	}

	/** A PNG of w x h pixels of one colour. */
	private static byte[] png(int w, int h, int rgb) {
		ByteArrayOutputStream rows = new ByteArrayOutputStream();
		for (int y = 0; y < h; y++) {
			rows.write(0);
			for (int x = 0; x < w; x++) {
				rows.write(rgb >> 16);
				rows.write(rgb >> 8);
				rows.write(rgb);
			}
		}
		Deflater z = new Deflater();
		z.setInput(rows.toByteArray());
		z.finish();
		byte[] buf = new byte[rows.size() + 64];
		byte[] idat = Arrays.copyOf(buf, z.deflate(buf));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(png);
		try {
			out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
			chunk(out, "IHDR", ihdr(w, h));
			chunk(out, "IDAT", idat);
			chunk(out, "IEND", new byte[0]);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return png.toByteArray();
	}

	/** IHDR's data: width, height, 8 bits, RGB, no interlace. */
	private static byte[] ihdr(int w, int h) {
		return new byte[] {(byte) (w >> 24), (byte) (w >> 16), (byte) (w >> 8), (byte) w,
				(byte) (h >> 24), (byte) (h >> 16), (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0};
	}

	private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes(StandardCharsets.US_ASCII));
		crc.update(data);
		out.writeInt(data.length);
		out.write(type.getBytes(StandardCharsets.US_ASCII));
		out.write(data);
		out.writeInt((int) crc.getValue());
	}

	/** A block as DataIO reads it: an int length (-1 for null), then the bytes. */
	private static byte[] bytes(DataInputStream in) throws IOException {
		int n = in.readInt();
		if (n < 0) {
			return null;
		}
		byte[] b = new byte[n];
		in.readFully(b);
		return b;
	}

	private static void writeBytes(DataOutputStream out, byte[] b) throws IOException {
		out.writeInt(b == null ? -1 : b.length);
		if (b != null) {
			out.write(b);
		}
	}

	private static String md5(byte[] data) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A request the server turns down, with its HTTP code. */
	static final class Refused extends RuntimeException {
		final int code;

		Refused(int code) {
			super("HTTP " + code);
			this.code = code;
		}
	}
}
