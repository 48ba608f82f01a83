package server;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

/**
 * STAND-IN for the game's server (see GameServer): the friend requests, friend/*.php (register,
 * search, list, apply, approve, refuse) and friend112/*.php (high scores, friends' data, random
 * players, encounters, purchase report). Records are "|" fields, a list joins them with ",".
 */
final class Friends {
	/** The t_gamedata columns of a player's profile, in the order of the record's fields 2 to 20. */
	private static final String[] PROFILE = {"rank", "gender", "kosei", "syumi", "equip0", "equip1", "equip2", "equip3",
			"equip0_level", "equip0_skill", "equip0_kaizou_lv", "s0", "cloth0", "cloth1", "cloth2", "p0", "p1", "p2", "p3"};

	private Friends() {
	}

	static String answer(String name, Player me, Map<String, String> q) {
		long now = System.currentTimeMillis();
		switch (name) {
		case "friend/regist_friend.php":
			if (q.containsKey("name")) {
				me.name = q.get("name");
			}
			if (!q.getOrDefault("m", "").isEmpty()) {
				me.minutes = Integer.parseInt(q.get("m"));
			}
			return "";
		case "friend/friend_search.php": {
			Player f = byCode(q.get("friendid"));
			return f == null || f == me || f.name == null ? "" : entry(me, f);
		}
		case "friend/friend_get.php": {
			StringJoiner list = new StringJoiner(",");
			for (Player f : GameServer.players.values()) {
				if (f != me && status(me, f) != 0) {
					list.add(entry(me, f));
				}
			}
			return list.toString();
		}
		case "friend/friend_apply.php": {
			Player f = other(me, q);
			if (!me.friends.contains(f) && !me.applied.contains(f)) {
				full(q, me, f);
				me.applied.add(f);
			}
			return "";
		}
		case "friend/friend_approve.php": {
			Player f = other(me, q);
			if (!f.applied.contains(me)) {
				throw new GameServer.Refused(404);
			}
			full(q, me, f);
			f.applied.remove(me);
			me.applied.remove(f);
			me.friends.add(f);
			f.friends.add(me);
			return "";
		}
		case "friend/friend_refuse.php": {
			Player f = other(me, q);
			f.applied.remove(me);
			me.applied.remove(f);
			me.friends.remove(f);
			f.friends.remove(me);
			return "";
		}
		case "friend112/set_high_score.php": {
			long score = Long.parseLong(q.get("score"));
			long[] best = me.scores.get(Integer.valueOf(q.get("type")));
			if (best == null || best[0] < score) {
				me.scores.put(Integer.valueOf(q.get("type")), new long[] {score, now});
			}
			return "";
		}
		case "friend112/get_high_score.php": {
			Integer type = Integer.valueOf(q.get("type"));
			List<Player> ranked = new ArrayList<Player>();
			for (Player f : GameServer.players.values()) {
				if (f.scores.containsKey(type)) {
					ranked.add(f);
				}
			}
			ranked.sort(Comparator.comparingLong(f -> -f.scores.get(type)[0]));
			int offset = Integer.parseInt(q.get("offset"));
			int end = Math.min(ranked.size(), Math.min(Integer.parseInt(q.get("max")), offset + Integer.parseInt(q.get("limit"))));
			StringJoiner list = new StringJoiner(",");
			for (Player f : ranked.subList(Math.min(offset, end), end)) {
				// flags: 1 the asking player, 2 a friend of theirs
				list.add(profile(f) + "|" + ((f == me ? 1 : 0) | (me.friends.contains(f) ? 2 : 0)) + "|" + f.scores.get(type)[1]);
			}
			return list.toString();
		}
		case "friend112/get_friend_data_list.php": {
			StringJoiner list = new StringJoiner(",");
			for (String code : q.getOrDefault("data", "").split(",")) {
				Player f = byCode(code);
				if (f != null && f.profile() != null) {
					list.add(profile(f));
				}
			}
			return list.toString();
		}
		case "friend112/friend_random_list.php": {
			List<Player> others = new ArrayList<Player>();
			for (Player f : GameServer.players.values()) {
				if (f != me && f.profile() != null) {
					others.add(f);
				}
			}
			// at random among those of the nearest rank
			Collections.shuffle(others);
			int rank = Integer.parseInt(q.getOrDefault("rank", "1"));
			others.sort(Comparator.comparingInt(f -> Math.abs(Integer.parseInt(column(f, "rank", "1")) - rank)));
			StringJoiner list = new StringJoiner(",");
			for (Player f : others.subList(0, Math.min(others.size(), Integer.parseInt(q.getOrDefault("num", "30"))))) {
				list.add(profile(f));
			}
			return list.toString();
		}
		case "friend112/get_surechigai.php": {
			StringJoiner list = new StringJoiner(",");
			for (Map.Entry<Player, long[]> e : me.met.entrySet()) {
				long[] m = e.getValue();
				list.add(profile(e.getKey()) + "|" + m[0] + "|" + m[1] + "|" + m[2] + "|" + m[3]);
			}
			return list.toString();
		}
		case "friend112/set_surechigai.php":
			// join=1: these players joined this one (time and result A), else they passed it (B)
			for (String code : q.getOrDefault("data", "").split(",")) {
				Player f = byCode(code);
				if (f != null) {
					long[] m = f.met.computeIfAbsent(me, k -> new long[] {0, 0, -1, -1});
					int at = "1".equals(q.get("join")) ? 0 : 1;
					m[at] = now;
					m[at + 2] = 0;
				}
			}
			return "";
		case "friend112/set_kounyuu_naiyou.php":
			me.purchases = q.getOrDefault("data", "");
			return "";
		default:
			throw new GameServer.Refused(404);
		}
	}

	static Player byCode(String code) {
		for (Player p : GameServer.players.values()) {
			if (p.code.equals(code)) {
				return p;
			}
		}
		return null;
	}

	/** The registered player that friendid names, other than me (who must be registered too). */
	private static Player other(Player me, Map<String, String> q) {
		Player f = byCode(q.get("friendid"));
		if (me.name == null || f == null || f == me || f.name == null) {
			throw new GameServer.Refused(404);
		}
		return f;
	}

	/** Refuses when either player has max friends already. */
	private static void full(Map<String, String> q, Player a, Player b) {
		int max = Integer.parseInt(q.getOrDefault("max", "0"));
		if (a.friends.size() >= max || b.friends.size() >= max) {
			throw new GameServer.Refused(409);
		}
	}

	/** f as me sees it: 3 a friend, 1 asked me, 2 I asked, 0 none. */
	private static int status(Player me, Player f) {
		return me.friends.contains(f) ? 3 : f.applied.contains(me) ? 1 : me.applied.contains(f) ? 2 : 0;
	}

	/** code|name|status|play minutes|rank. */
	private static String entry(Player me, Player f) {
		return f.code + "|" + URLEncoder.encode(f.name, StandardCharsets.UTF_8) + "|" + status(me, f) + "|" + f.minutes + "|"
				+ column(f, "rank", "0");
	}

	/** code|name|the profile's columns (-1 for one not sent, "" for s0). */
	private static String profile(Player f) {
		StringBuilder s = new StringBuilder(f.code).append('|').append(URLEncoder.encode(f.name == null ? "" : f.name, StandardCharsets.UTF_8));
		for (String c : PROFILE) {
			s.append('|').append(column(f, c, c.equals("s0") ? "" : "-1"));
		}
		return s.toString();
	}

	private static String column(Player f, String name, String none) {
		byte[] v = f.profile() == null ? null : f.profile().get(name);
		return v == null ? none : new String(v, StandardCharsets.UTF_8);
	}
}
