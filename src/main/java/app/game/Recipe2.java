package app.game;

import game2.Game;
import ralrarex.android.util.StringUtil;

public final class Recipe2 extends Entity {

	public static Game game;

	public String name;
	public int[][] ingredients;
	public int[][] outputs;
	public int unusedLevel;
	public boolean unusedFlag;

	public Recipe2() {
	}

	/**
	 * Needs at least 5 fields. Ingredients and outputs are both in the parseRanges format.
	 */
	public Recipe2(String data) {
		if (game == null)
			game = Game.getInstance();
		String[] f = StringUtil.split(data, "\t", true, false);
		key = Integer.parseInt(f[0]);
		name = f[1];
		ingredients = RangeTable.parseRanges(f[2]);
		outputs = RangeTable.parseRanges(f[3]);
		extra = Integer.parseInt(f[4]);
	}
}
