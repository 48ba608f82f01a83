/*
 * Holds one status or battle-skill row. The constructor parses the tab fields, with an optional
 * three-column tail, and keeps flags as a 64-bit mask. hasFlag, hasEffect and hasFlagBit all test
 * that mask through testBits. getLabel picks a label format from statusKind and prints value with
 * a sign.
 */
package app.game;

import game2.Game;
import ralrarex.android.util.StringUtil;

public final class Status extends Entity {

	public static Game game;

	public int slot;
	public String label;
	public int value;
	/** The same as value (column 4). */
	public int power;
	public int stackLimit;
	public int priority;
	public int duration;
	public int tickRate;
	public int maxStack;
	public int mode;
	public long flags;
	/** As a battle skill: column 3 (priority) its animation sprite, 5 (stackLimit) its hit effect, 7 (tickRate) its element (-1 none, 1..5); optional columns 12..14 the screen effect and sound (-1 none) and the steal chance. */
	public int spriteIndex, effectId, element, effectSkill = -1, soundId = -1, stealRate;

	public Status() {
	}

	public Status(int idx, String data) {
		this.key = idx;
		if (game == null)
			game = Game.getInstance();
		String[] f = StringUtil.split(data, "\t", true, false);
		this.key = Integer.parseInt(f[0]);
		label = f[1];
		flags = Long.parseLong(f[2]);
		priority = Integer.parseInt(f[3]);
		value = Integer.parseInt(f[4]);
		power = value;
		stackLimit = Integer.parseInt(f[5]);
		duration = Integer.parseInt(f[6]);
		tickRate = Integer.parseInt(f[7]);
		maxStack = Integer.parseInt(f[8]);
		slot = Integer.parseInt(f[9]);
		mode = Integer.parseInt(f[10]);
		extra = Integer.parseInt(f[11]);
		spriteIndex = priority;
		effectId = stackLimit;
		element = tickRate;
		// Columns 12 to 14 are read only when the row has at least 15 fields; otherwise
		// effectSkill and soundId stay -1 and stealRate stays 0.
		if (f.length > 14) {
			effectSkill = Integer.parseInt(f[12]);
			soundId = Integer.parseInt(f[13]);
			stealRate = Integer.parseInt(f[14]);
		}
	}

	public static boolean testBits(long v, long flag) {
		// True when v shares any bit with flag, so a mask of several bits passes if any one of
		// them is set.
		return (v & flag) != 0;
	}

	public final boolean hasFlagBit(long flag) {
		return testBits(flags, flag);
	}

	/** The same as hasFlagBit. */
	public final boolean hasFlag(long flag) {
		return hasFlagBit(flag);
	}

	/** The same as hasFlagBit. */
	public final boolean hasEffect(long flag) {
		return hasFlagBit(flag);
	}

	// Label format: 0 none, 1 percent, 2 frames, 3 plain number.
	private int statusKind() {
		// The checks run in order and the first set bit decides. Any of bits 1 to 512 yields 0
		// even when a later bit would give a format, so with bits 2 and 1024 both set the result
		// is 0.
		if (hasFlagBit(1L) || hasFlagBit(2L) || hasFlagBit(4L) || hasFlagBit(8L) || hasFlagBit(16L) || hasFlagBit(32L) || hasFlagBit(64L) || hasFlagBit(128L) || hasFlagBit(256L) || hasFlagBit(512L))
			return 0;
		if (hasFlagBit(1024L))
			return 1;
		if (hasFlagBit(2048L))
			return 3;
		if (hasFlagBit(4096L))
			return 3;
		if (hasFlagBit(8192L))
			return 3;
		if (hasFlagBit(16384L))
			return 1;
		if (hasFlagBit(32768L))
			return 1;
		if (hasFlagBit(65536L))
			return 0;
		if (hasFlagBit(131072L))
			return 1;
		if (hasFlagBit(262144L))
			return 1;
		if (hasFlagBit(524288L))
			return 1;
		if (hasFlagBit(1048576L))
			return 1;
		if (hasFlagBit(2097152L))
			return 1;
		if (hasFlagBit(4194304L))
			return 1;
		if (hasFlagBit(16777216L))
			return 1;
		if (hasFlagBit(33554432L))
			return 1;
		if (hasFlagBit(67108864L))
			return 3;
		if (hasFlagBit(134217728L))
			return 3;
		if (hasFlagBit(268435456L))
			return 3;
		if (hasFlagBit(536870912L))
			return 1;
		if (hasFlagBit(1073741824L))
			return 0;
		if (hasFlagBit(-2147483648L))
			return 0;
		return 0;
	}

	public final String getLabel() {
		String ret = "";
		// statusKind is recomputed for each comparison; it only reads flags, so every call gives
		// the same kind.
		if (statusKind() == 0)
			return ret;
		// Only a positive value gets a plus sign: with kind 1, value 15 reads +15%, while 0 and -5
		// read 0% and -5%.
		if (statusKind() == 1)
			ret = StringUtil.format("<0>%", (value > 0 ? "+" : "") + value);
		else if (statusKind() == 2)
			ret = StringUtil.format("<0>ﾌﾚｰﾑ", (value > 0 ? "+" : "") + value);
		else if (statusKind() == 3)
			ret = StringUtil.format("<0>", (value > 0 ? "+" : "") + value);
		return ret;
	}

}
