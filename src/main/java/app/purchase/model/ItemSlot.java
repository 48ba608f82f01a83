package app.purchase.model;

import ralrarex.android.util.ClockTime;

/**
 * The paid coins of one purchase. They count toward the balance (getBonus) until they are spent
 * (applyBonus) or their validity period, VALIDITY_DAYS from the purchase, is out and expire()
 * takes what is left.
 */
public final class ItemSlot {
	public static final int VALIDITY_DAYS = 180;
	private final ItemStack stack;
	final long time;
	int remaining;
	boolean expired;

	public ItemSlot(ItemStack stack, long time) {
		this.stack = stack;
		this.time = time;
		this.remaining = stack.getAmount();
	}

	/** When the coins were bought. */
	public long getTime() {
		return time;
	}

	/** Whether the coins still count (expire() was not called). */
	public boolean isValid() {
		return !expired;
	}

	/** The coins left. */
	public int getBonus() {
		return remaining;
	}

	/** Spends up to x coins from the slot; returns what is left of x to spend elsewhere. */
	public int applyBonus(int x) {
		int used = Math.max(0, Math.min(remaining, x));
		remaining -= used;
		return x - used;
	}

	public boolean isUsedUp() {
		return remaining <= 0;
	}

	/** Whether the validity period is out (by the clock that the server sets). */
	public boolean isExpired() {
		return ClockTime.now() >= time + VALIDITY_DAYS * 86400000L;
	}

	/** The coins left (spent: the coins spent instead). */
	public int remainingTime(boolean spent) {
		return spent ? stack.getAmount() - remaining : remaining;
	}

	/** The coins left are lost. */
	public void expire() {
		expired = true;
		remaining = 0;
	}
}
