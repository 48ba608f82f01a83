/*
 * Builds a display name for a kind by joining a prefix from pickPrefix and a suffix from
 * pickSuffix, both chosen from game.nameTags rows of kind 2 or of that kind. Each picks its main
 * part in turn from a counter in game.saveData.values. Offline, when the main row lacks flag 64,
 * it may append a side part that keeps the joined text within a length limit.
 */
package app.game;

import game2.Game;
import java.util.Vector;
import ralrarex.android.util.NetworkState;
import ralrarex.android.util.StringUtil;

public final class NameTag extends Entity {

	public static Game game;

	public String text;
	public int kind;
	public int enabled;

	public NameTag() {
	}

	/**
	 * Needs at least 4 tab fields; enabled is 1 only for rows where hasFlag(1) holds.
	 */
	public NameTag(String data) {
		if (game == null)
			game = Game.getInstance();
		String[] f = StringUtil.split(data, "\t", true, false);
		key = Integer.parseInt(f[0]);
		text = f[1];
		kind = Integer.parseInt(f[2]);
		extra = Integer.parseInt(f[3]);
		enabled = 0;
		if (hasFlag(1))
			enabled = 1;
	}

	public static String buildTag(int kind) {
		return pickPrefix(kind) + pickSuffix(kind);
	}

	private static String pickPrefix(int kind) {
		Vector n = new Vector();
		Vector n2 = new Vector();
		for (int i = 0; i < game.nameTags.length; i++) {
			NameTag d = game.nameTags[i];
			if (d == null || d.kind != 2 && d.kind != kind)
				continue;
			// Online, rows with flag 4 join the main list n as well, and a row with flags 2 and 4
			// is added twice, so it comes up twice as often. Offline, flag 4 rows form the side
			// list n2 instead.
			if (NetworkState.isConnected()) {
				if (d.hasFlag(2))
					n.addElement(d);
				if (d.hasFlag(4))
					n.addElement(d);
			} else {
				if (d.hasFlag(2))
					n.addElement(d);
				if (d.hasFlag(4))
					n2.addElement(d);
			}
		}
		// Goes round the main list in turn using values[60]. The counter wraps before
		// Integer.MAX_VALUE.
		NameTag b = (NameTag) n.elementAt(game.saveData.values[60] % n.size());
		String e = "" + b.text;
		// Example: with 3 rows in n and values[60] = 7, row 7 % 3 = 1 is picked and the counter
		// becomes 8. An empty n makes the modulo throw ArithmeticException.
		game.saveData.values[60] = (game.saveData.values[60] + 1) % Integer.MAX_VALUE;
		if (!b.hasFlag(64) && !NetworkState.isConnected()) {
			if (n2.size() == 0)
				return e;
			int k = Game.random(n2.size());
			// Tries each side row once, starting at the index from Game.random and wrapping. An
			// empty text is taken unless the main row has flag 32; a non-empty one is taken only
			// if the joined text is at most 3 characters. If none fits, the main part stands
			// alone.
			for (int i = 0; i < n2.size(); ++i) {
				NameTag f = (NameTag) n2.elementAt(k);
				if (f.text.length() == 0) {
					if (!b.hasFlag(32))
						return e + f.text;
				} else if (e.length() + f.text.length() <= 3)
					return e + f.text;
				k = (k + 1 + n2.size()) % n2.size();
			}
		}
		return e;
	}

	/**
	 * Same scheme as pickPrefix, using flags 8 and 16 and values[59], with a length limit of 4.
	 */
	private static String pickSuffix(int kind) {
		Vector n = new Vector();
		Vector n2 = new Vector();
		for (int i = 0; i < game.nameTags.length; i++) {
			NameTag d = game.nameTags[i];
			if (d == null || d.kind != 2 && d.kind != kind)
				continue;
			if (NetworkState.isConnected()) {
				if (d.hasFlag(8))
					n.addElement(d);
				if (d.hasFlag(16))
					n.addElement(d);
			} else {
				if (d.hasFlag(8))
					n.addElement(d);
				if (d.hasFlag(16))
					n2.addElement(d);
			}
		}
		NameTag b = (NameTag) n.elementAt(game.saveData.values[59] % n.size());
		String e = "" + b.text;
		game.saveData.values[59] = (game.saveData.values[59] + 1) % Integer.MAX_VALUE;
		if (!b.hasFlag(64) && !NetworkState.isConnected()) {
			if (n2.size() == 0)
				return e;
			int k = Game.randomInt(n2.size());
			for (int i = 0; i < n2.size(); ++i) {
				NameTag f = (NameTag) n2.elementAt(k);
				if (f.text.length() == 0) {
					if (!b.hasFlag(32))
						return e + f.text;
				} else if (e.length() + f.text.length() <= 4)
					return e + f.text;
				k = (k + 1 + n2.size()) % n2.size();
			}
		}
		return e;
	}

}
