/*
 * Parses one tab-separated quest row of at least 10 fields into its fields and builds dataKey from
 * the parsed key.
 */
package app.game;

import game2.Game;
import ralrarex.android.util.StringUtil;

public final class Quest extends Entity {

	public static Game game;

	public String name;
	public String description;
	public int kind;
	public int questLevel;
	public int reward;
	public int duration;
	public int target;
	public int step;
	public int rewardAmount;
	/** The name of the page's entry in the map archive (RecordStore 1 record 8): "map" + key + ".txt". */
	public String dataKey;

	public Quest() {
	}

	public Quest(int k, String data) {
		// k is overwritten by f[0] a few lines down, so the row's own first column decides the
		// key.
		this.key = k;
		if (game == null)
			game = Game.getInstance();
		String[] f = StringUtil.split(data, "\t", true, false);
		this.key = Integer.parseInt(f[0]);
		name = f[1];
		description = f[2];
		kind = Integer.parseInt(f[3]);
		reward = Integer.parseInt(f[4]);
		target = Integer.parseInt(f[5]);
		duration = Integer.parseInt(f[6]);
		step = Integer.parseInt(f[7]);
		rewardAmount = Integer.parseInt(f[8]);
		extra = Integer.parseInt(f[9]);
		dataKey = "map" + key + ".txt";
	}
}
