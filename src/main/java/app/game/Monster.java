package app.game;

import game2.Game;
import ralrarex.android.util.StringUtil;

public final class Monster extends Entity {

	public static Game game;

	public int maxHp;
	public int attack;
	public int defense;
	public int exp;
	public int gold;
	/** Column 1 as the rank's time limit, 2 as its cost cap and 3 as its duration (the rank table's own names). */
	public int timeLimit, cost, duration;
	/** The rank number (the key): the last row's gives the highest rank. */
	public int maxLevel, name;

	public Monster() {
	}

	/**
	 * Reads six fields. extra is not set here.
	 */
	public Monster(String data) {
		if (game == null)
			game = Game.getInstance();
		String[] f = StringUtil.split(data, "\t", true, false);

		key = Integer.parseInt(f[0]);
		maxHp = Integer.parseInt(f[1]);
		attack = Integer.parseInt(f[2]);
		defense = Integer.parseInt(f[3]);
		exp = Integer.parseInt(f[4]);
		gold = Integer.parseInt(f[5]);
		timeLimit = maxHp;
		cost = attack;
		duration = defense;
		maxLevel = name = key;
	}
}
