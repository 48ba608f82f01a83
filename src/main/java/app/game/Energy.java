package app.game;

import game2.Game;
import ralrarex.android.util.StringUtil;

public final class Energy extends Entity {

	public static Game game;

	public String label;
	public int value;
	public int maxValue;
	public int tier;
	public int level;
	public int cost;
	public int hours;
	public int bonus;
	public int rate;
	public String note;
	public int dirty;
	public boolean flagged;
	/** Column 3 (tier) as the material's type; kind is the same. */
	public int type, kind;
	/** Column 4 (level): the building type or level the material belongs to; category is the same. */
	public int targetId, category;
	/** Column 5 (cost) as the material's rank, which orders materials of one kind. */
	public int rank;
	/** Column 7 (bonus) as the frame of the material's icon. */
	public int iconIndex;
	/** getMinutes(), kept as a field. */
	public int minutes;
	/** The same as minutes: how long a tile effect of this kind runs. */
	public int duration;
	/** The same as value: how many are held (set together with it). */
	public int count;
	/** dirty as the unlock state: status 1 and enabled once the material is known (set together with dirty by sync()). */
	public int status;
	public boolean enabled;
	/** Set to 1 by Item.heal when the stock of an item linked to this row changed. */
	public int updated;

	public Energy() {
	}

	public Energy(int k, String data) {
		this.key = k;
		if (game == null)
			game = Game.getInstance();
		String[] f = StringUtil.split(data, "\t", true, false);
		this.key = Integer.parseInt(f[0]);
		label = f[1];
		maxValue = Integer.parseInt(f[2]);
		tier = Integer.parseInt(f[3]);
		level = Integer.parseInt(f[4]);
		cost = Integer.parseInt(f[5]);
		hours = Integer.parseInt(f[6]);
		bonus = Integer.parseInt(f[7]);
		rate = Integer.parseInt(f[8]);
		note = f[9];
		extra = Integer.parseInt(f[10]);
		type = kind = tier;
		targetId = category = level;
		rank = cost;
		iconIndex = bonus;
		minutes = duration = getMinutes();
	}

	/** Brings count, status and enabled in line with value and dirty after they were set. */
	public final void sync() {
		count = value;
		status = dirty;
		enabled = dirty == 1;
	}

	public final int getValue() {
		return value;
	}

	public final int getMinutes() {
		// Hours to minutes, e.g. 2 gives 120.
		return hours * 60;
	}

	/**
	 * Caps at 999, not at maxValue, and marks the entry dirty.
	 */
	public final int add(int n) {
		dirty = 1;
		value += n;
		if (value > 999)
			value = 999;
		sync();
		return value;
	}

	/**
	 * Floors at 0 and, unlike add, leaves dirty unchanged.
	 */
	public final int subtract(int n) {
		value -= n;
		if (value <= 0)
			value = 0;
		sync();
		return value;
	}

}
