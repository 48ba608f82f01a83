/*
 * Parses one tab-separated skill row of at least 8 fields and copies the parsed key into index.
 */
package app.game;

import game2.Game;
import ralrarex.android.util.StringUtil;

public final class Skill extends Entity {

	public static Game game;
	public String name;
	public String description;
	public int kind;
	public int skillLevel;
	public int power;
	public int cost;
	public int range;
	/** The row's index: the same as key. */
	public int index;

	public Skill() {
	}

	public Skill(int k, String data) {
		// Replaced by f[0] below; the first column is the key that stays.
		this.key = k;
		if (game == null)
			game = Game.getInstance();
		String[] f = StringUtil.split(data, "\t", true, false);
		this.key = Integer.parseInt(f[0]);
		name = f[1];
		description = f[2];
		kind = Integer.parseInt(f[3]);
		power = Integer.parseInt(f[4]);
		cost = Integer.parseInt(f[5]);
		range = Integer.parseInt(f[6]);
		extra = Integer.parseInt(f[7]);
		index = key;
	}
}
