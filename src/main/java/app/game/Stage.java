/*
 * Holds one stage row plus its saved progress. The constructor parses the static row, and reset
 * sets the starting unlock state and step. readState and writeState move the mutable part through
 * a stream in one order. advance, positionAt and getTargetX turn currentStep and stepProgress into
 * per-step totals, positions and prices.
 */
package app.game;

import app.friend.FriendManager;
import game2.Game;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.util.DataIO;
import ralrarex.android.util.StringUtil;

public final class Stage extends Entity {

	public static Game game;

	public static final String[] unitSuffixes = { "", "%", "秒", "" };

	private String teamTemplate;
	public int maxLevel;
	public int rank;
	public String title;
	public int minValue;
	public int state;
	public boolean locked;
	public int baseValue;
	public int startPrice;
	public int endPrice;
	public int stepCount;
	public int currentStep;
	public int stepProgress;
	public int startValue;
	public int endValue;
	public String note;
	public int[] ranges;
	public int retries = -1;
	public int attempts = -1;
	public int[][] enemyIds;
	public int[][] drops;

	public Stage() {
	}

	public Stage(int idx, String data) {
		this.key = idx;
		if (game == null)
			game = Game.getInstance();
		String[] f = StringUtil.split(data, "\t", true, false);
		this.key = Integer.parseInt(f[0]);
		teamTemplate = f[1];
		maxLevel = Integer.parseInt(f[2]);
		title = f[3];
		minValue = Integer.parseInt(f[4]);
		stepCount = Integer.parseInt(f[5]);
		startValue = Integer.parseInt(f[6]);
		endValue = Integer.parseInt(f[7]);
		baseValue = Integer.parseInt(f[8]);
		startPrice = Integer.parseInt(f[9]);
		endPrice = Integer.parseInt(f[10]);
		note = f[11];
		rank = Integer.parseInt(f[12]);
		ranges = Game.parseIntList(f[13]);
		enemyIds = RangeTable.parseRanges(f[14]);
		drops = RangeTable.parseRanges(f[15]);
		extra = Integer.parseInt(f[16]);
	}

	/**
	 * i is 1-based, so i must be at least 1. Returns -1 once i passes ranges.length.
	 */
	private int valueAt(int i) {
		return i > ranges.length ? -1 : ranges[i - 1];
	}

	/**
	 * Stages with flag 1 start open (state 1, unlocked) and the others start locked. Counting
	 * starts at step 1, matching valueAt's 1-based index.
	 */
	public final void reset() {
		state = 0;
		locked = true;
		if (hasFlag(1)) {
			state = 1;
			locked = false;
		}
		currentStep = 1;
	}

	/**
	 * Reads state as one signed byte, then locked, currentStep, stepProgress, retries and
	 * attempts. writeState must keep this exact order.
	 */
	public final void readState(InputStream r) {
		state = DataIO.readBytes(r, 1)[0];
		locked = DataIO.readBoolean(r);
		currentStep = DataIO.readInt(r);
		stepProgress = DataIO.readInt(r);
		retries = DataIO.readInt(r);
		attempts = DataIO.readInt(r);
	}

	public final void writeState(OutputStream r) throws IOException {
		r.write((byte) state);
		DataIO.writeBoolean(r, locked);
		DataIO.writeInt(r, currentStep);
		DataIO.writeInt(r, stepProgress);
		DataIO.writeInt(r, retries);
		DataIO.writeInt(r, attempts);
	}

	// Steps linearly from startValue to endValue; the last step is endValue.
	public final int positionAt(int n) {
		n--;
		int s = startValue;
		int e = endValue;
		if (stepCount <= 1)
			return endValue;
		// The difference is divided as integers before the float cast, so the step is truncated.
		// Start 0, end 10 and 4 steps give 0, 3, 6, and then 10 from the forced last step.
		int pos = s + (int) ((float) ((e - s) / (stepCount - 1)) * n);
		if (n + 1 >= stepCount)
			pos = endValue;
		return pos;
	}

	public final void markCleared() {
		state = 1;
	}

	public final int getCurrentPosition() {
		return positionAt(currentStep);
	}

	/**
	 * Adds to the current step's progress; reaching the step's total moves one step on and returns
	 * the surplus. Example: total 100, progress 80 and add 50 move to the next step, set progress
	 * to 0 and return 30. Once currentStep reaches stepCount nothing changes and 0 is returned.
	 */
	public final int advance(int add) {
		int left = 0;
		if (currentStep < stepCount) {
			int total = valueAt(currentStep);
			if (stepProgress + add < total)
				stepProgress += add;
			else {
				currentStep++;
				left = add - (total - stepProgress);
				stepProgress = 0;
			}
		}
		return left;
	}

	public final int getCurrentValue() {
		return valueAt(currentStep);
	}

	public final void tick() {
		if (retries > 0)
			retries--;
	}

	/**
	 * Unlike positionAt, a single step gives startPrice rather than the end value.
	 */
	public final int getTargetX() {
		int n = currentStep;
		n--;
		int s = startPrice;
		int e = endPrice;
		if (stepCount <= 1)
			return s;
		int x = s + (int) ((float) ((e - s) / (stepCount - 1)) * n);
		if (++n >= stepCount)
			x = e;
		return x;
	}

	public final void incrementAttempts() {
		// attempts starts at -1, so the first call gives 0; the count then stops at 300.
		attempts = Game.min(++attempts, 300);
	}

	public final String getTeamName() {
		if (FriendManager.getInstance().store.strings[1].length() == 0)
			return "";
		return StringUtil.replace(teamTemplate, "<team>", FriendManager.getInstance().store.strings[1]);
	}
}
