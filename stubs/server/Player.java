package server;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * STAND-IN for the game's server (see GameServer): what it keeps of one player, from login on.
 */
final class Player {
	/** The user id (login's third line) and the friend code others search for (its fourth). */
	final String id, code;
	/** The name registered for friends (null before), and the play minutes sent with it. */
	String name;
	int minutes;
	final Map<String, Long> counters = new TreeMap<String, Long>();
	/** The t_gamedata rows by "owner/record/slot", each column's value as stored. */
	final Map<String, Map<String, byte[]>> rows = new HashMap<String, Map<String, byte[]>>();
	/** The players this one asked to be friends with, and its friends. */
	final Set<Player> applied = new LinkedHashSet<Player>(), friends = new LinkedHashSet<Player>();
	/** Best score and when it was set, by score type. */
	final Map<Integer, long[]> scores = new HashMap<Integer, long[]>();
	/** Who met this player: their time and result of a join (A) and of a pass (B). */
	final Map<Player, long[]> met = new LinkedHashMap<Player, long[]>();
	/** The last purchase report. */
	String purchases = "";

	Player(String id, String code) {
		this.id = id;
		this.code = code;
	}

	/** The player's own row of slot 0 (the profile that SyncProgressTask uploads), null before one. */
	Map<String, byte[]> profile() {
		return rows.get("0/0/0");
	}
}
