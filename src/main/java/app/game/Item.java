package app.game;

import game2.Game;
import app.scene.GameMenuScreen;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.ui.Canvas;
import ralrarex.android.util.DataIO;
import ralrarex.android.util.StringUtil;

/**
 * One master-data row parsed from a tab-separated line, plus the per-save state that readState and
 * writeState carry.
 */
public final class Item extends Entity {

	public static Game game;

	public static final String[] categoryNames = { "道具", "特殊" };

	public int typeId;
	public String category;
	public int kind;
	public String name;
	public int sellPrice;
	public int buyPrice;
	public int usedCount;
	public int useLimit;
	public int level;
	public int power;
	public int cooldown;
	public int icon;
	public String image;
	public int count;
	public int maxValue;
	public int minValue;
	public int rarity;
	public String detail;
	public String description;
	public int durationMinutes;
	public boolean enabled;
	public boolean hasBonus;
	public int turnCount;
	public int status;
	public int health;
	public int maxHealth;
	public int baseHealth;
	public int bonus;
	public int bonusId;
	public int[][] effects;
	public int savedHealth;
	/** Column 9 (level) as the day from which the item is handed out (Game compares it with saveData.values[19]). */
	public int spawnTime;
	/** The same as kind (column 2): kind 1 items are not handed out by day. */
	public int phase;
	/** The same as status (0 not had, 1 had): set together with it by sync(). */
	public int active, state;
	/** Flag 8: using the item runs its effects chain. */
	public boolean usable;
	/** Set when a command hands the item out (the "new" mark of the item list). */
	public boolean finished;
	/** A per-period count that Game clears with resetSlotFlags. */
	public int counter;
	/** The item's id as the server knows it: the same as key. */
	public int id;
	/** How many times it was bought (use()). */
	public int purchaseCount;
	/** Optional columns 24 and 25: the energy (Game.energies) a summon card uses and the skill (Game.statuses) it gives; -1 none. */
	public int energyIndex = -1, skillIndex = -1;
	/** Worn as an accessory: its skill (skillIndex) applies as a passive in battle. */
	public boolean equipped;

	public Item() {
	}

	/**
	 * Needs at least 24 tab fields in this fixed order. Too few fields throws
	 * ArrayIndexOutOfBoundsException, and a non-numeric number field throws NumberFormatException.
	 * typeId is kept apart from key, which comes from f[0].
	 */
	public Item(int typeId, String data) {
		this.typeId = typeId;
		if (game == null)
			game = Game.getInstance();
		String[] f = StringUtil.split(data, "\t", true, false);
		key = Integer.parseInt(f[0]);
		name = f[1];
		kind = Integer.parseInt(f[2]);
		sellPrice = Integer.parseInt(f[3]);
		buyPrice = Integer.parseInt(f[4]);
		power = Integer.parseInt(f[5]);
		baseHealth = Integer.parseInt(f[6]);
		maxHealth = Integer.parseInt(f[7]);
		rarity = Integer.parseInt(f[8]);
		level = Integer.parseInt(f[9]);
		category = f[10];
		effects = RangeTable.parseRanges(f[11]);
		icon = Integer.parseInt(f[12]);
		description = f[13];
		detail = f[14];
		image = f[15];
		minValue = Integer.parseInt(f[16]);
		maxValue = Integer.parseInt(f[17]);
		bonus = Integer.parseInt(f[18]);
		count = Integer.parseInt(f[19]);
		cooldown = Integer.parseInt(f[20]);
		bonusId = Integer.parseInt(f[21]);
		durationMinutes = Integer.parseInt(f[22]);
		extra = Integer.parseInt(f[23]);
		if (f.length > 25) {
			energyIndex = Integer.parseInt(f[24]);
			skillIndex = Integer.parseInt(f[25]);
		}

		enabled = false;
		status = 0;
		// Items with flag 1 start with status 1.
		if (hasFlag(1)) {
			status = 1;
		}
		id = key;
		spawnTime = level;
		phase = kind;
		usable = hasFlag(8);
		sync();
	}

	/** Brings active and state in line with status after it was set. */
	public final void sync() {
		active = state = status;
	}

	/**
	 * hasBonus is set only when flags 1 and 2 are both present. health restarts from baseHealth,
	 * not maxHealth.
	 */
	public final void reset() {
		usedCount = 0;
		useLimit = 0;
		status = 0;
		enabled = true;
		hasBonus = false;
		if (hasFlag(1)) {
			status = 1;
			if (hasFlag(2)) {
				hasBonus = true;
			}
		}
		turnCount = 0;
		health = baseHealth;
		sync();
	}

	/**
	 * Must read the same fields in the same order as writeState writes them. Any change to one
	 * needs the same change to the other, or older saves misread.
	 */
	public final void readState(InputStream r) {
		usedCount = DataIO.readInt(r);
		useLimit = DataIO.readInt(r);
		// status is stored as one signed byte, so values above 127 come back negative.
		status = DataIO.readBytes(r, 1)[0];
		enabled = DataIO.readBoolean(r);
		turnCount = DataIO.readInt(r);
		hasBonus = DataIO.readBoolean(r);
		health = DataIO.readInt(r);
		savedHealth = DataIO.readInt(r);
		sync();
	}

	public final void writeState(OutputStream r) throws IOException {
		DataIO.writeInt(r, usedCount);
		DataIO.writeInt(r, useLimit);
		r.write((byte) status);
		DataIO.writeBoolean(r, enabled);
		DataIO.writeInt(r, turnCount);
		DataIO.writeBoolean(r, hasBonus);
		DataIO.writeInt(r, health);
		DataIO.writeInt(r, savedHealth);
	}

	/**
	 * Returns the first non-null item in game.buildingList with the flag, or null when none has it.
	 */
	public static Item findActive(int flag) {
		Game game = Game.getInstance();
		for (int i = 0; i < game.buildingList.length; ++i)
			if (game.buildingList[i] != null && game.buildingList[i].hasFlag(flag))
				return game.buildingList[i];
		return null;
	}

	public final void draw(Canvas g, int x, int y) {
		if (bonusId != -1) {
			// With a bonusId, game.bonuses[bonusId] must exist. The frame of sprite 161 is picked
			// by sellPrice.
			game.imageBank.frames[161].draw(g, x, y, game.imageBank.images, sellPrice);
			game.imageBank.frames[34].draw(g, x + 1, y + 1, game.imageBank.images, game.bonuses[bonusId].iconIndex);
		} else {
			if (this.icon != -1) {
				// icon indexes game.units. The listed icons get their own draw offsets.
				Building b = game.units[this.icon];
				if (this.icon == 241)
					game.drawBuilding(g, b, x, y + 40, b.variant, 100);
				else if (this.icon == 243)
					game.drawBuilding(g, b, x - 6, y + 50, b.variant, 100);
				else if (this.icon == 247)
					game.drawBuilding(g, b, x + 35, y + 120, b.variant, 100);
				else if (this.icon == 244)
					game.drawBuilding(g, b, x, y + 40, b.variant, 100);
				else if (this.icon == 246)
					game.drawBuilding(g, b, x - 6, y + 50, b.variant, 100);
				else if (this.icon == 248)
					game.drawBuilding(g, b, x - 70, y + 100, b.variant, 100);
				else
					game.drawBuilding(g, b, x, y + 35, b.variant, 100);
			} else {
				game.imageBank.frames[161].draw(g, x, y, game.imageBank.images, sellPrice);
				// The number is shown only with flag 4096 and only while minValue is below 999.
				if (hasFlag(4096) && minValue < 999) {
					game.drawLabeledNumber(g, 20, "", minValue, "", x + 18, y + 2, 0, 2);
				}
				if (hasFlag(262144))
					game.drawLabeledNumber(g, 20, "", minValue, "", x + 18, y + 36 - 2, 0, 66);
			}

		}
	}

	public final GameMenuScreen useOnce() {
		return consume(1);
	}

	/**
	 * Returns null unless flag 8 opens a reward screen. times is added both to health and to
	 * usedCount.
	 */
	public final GameMenuScreen consume(int times) {
		GameMenuScreen i = null;
		if (hasFlag(8))
			i = game.createElementChain(effects, null, null, 0);
		heal(times);
		usedCount = Game.min(usedCount + times, Integer.MAX_VALUE);
		return i;
	}

	/**
	 * Clamps only at maxHealth. A negative n can take health below zero. A linked bonus is marked
	 * updated.
	 */
	public final int heal(int n) {
		markUsed();
		health += n;
		if (health > maxHealth)
			health = maxHealth;
		if (bonusId != -1)
			game.bonuses[bonusId].updated = 1;
		return health;
	}

	/**
	 * enabled is forced true only on the change from status 0.
	 */
	public final void markUsed() {
		if (status == 0)
			enabled = true;
		status = 1;
		sync();
	}

	public final int getHealth() {
		return health;
	}

	public final int getDuration() {
		// Minutes to seconds, e.g. 5 gives 300.
		return durationMinutes * 60;
	}

	/**
	 * Floors at 0, e.g. health 3 and n 5 gives 0.
	 */
	public final int damage(int n) {
		health -= n;
		if (health <= 0)
			health = 0;
		return health;
	}

	/** A bought item handed over: counted, then used once (consume(1)). */
	public final GameMenuScreen use() {
		purchaseCount = Game.min(purchaseCount + 1, Integer.MAX_VALUE);
		return consume(1);
	}
}
