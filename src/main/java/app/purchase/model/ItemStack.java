package app.purchase.model;

import app.billing.PurchaseTime;
import app.billing.SkuDetails;

import java.util.Vector;

/**
 * One product of the shop, a row of the product table (id, code, SKU, name, button label,
 * subscription flag, description), with what Play reports of it (the owned purchase, the price)
 * and the paid-coin slots bought with it.
 */
public final class ItemStack {
	public final int id;
	public final String sku;
	/** The name, or "name|unit|units" for coins. */
	private final String name;
	private final String button;
	/** Four flags; the first is '1' for a product that is used up when delivered. */
	private final String code;
	private final boolean subscription;
	public Vector<ItemSlot> slots = new Vector<ItemSlot>();
	PurchaseTime purchase;
	SkuDetails details;

	ItemStack(String[] row) {
		id = Integer.parseInt(row[0]);
		code = row[1];
		sku = row[2];
		name = row[3];
		button = row[4];
		subscription = row[5].equals("1");
	}

	/** The purchase Play reports as owned, or null. */
	public PurchaseTime getPurchaseTime() {
		return purchase;
	}

	public boolean isOwned() {
		return purchase != null;
	}

	/** The name as the game's tables know the product. */
	public String getName() {
		return name;
	}

	public boolean isConsumable() {
		return code.charAt(0) == '1';
	}

	public boolean isSubscription() {
		return subscription;
	}

	/** What is bought: the SKU's first word, e.g. "coin" for coin_200_case0. */
	public String getTag() {
		return sku.split("_")[0];
	}

	/** The coins one purchase gives: the SKU's number, e.g. 200 for coin_200_case0; else 0. */
	public int getAmount() {
		String[] w = sku.split("_");
		return w.length > 1 && w[1].matches("\\d+") ? Integer.parseInt(w[1]) : 0;
	}

	/** The name to show, e.g. "硬币200枚". */
	public String getLabel() {
		String[] n = name.split("\\|", -1);
		return getAmount() > 0 && n.length > 1 ? n[0] + getAmount() + n[1] : n[0];
	}

	/** The price Play gives, or the button label while it is not known. */
	public String getPrice() {
		return details != null ? details.getPrice() : button;
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder(sku).append(',').append(purchase);
		for (ItemSlot slot : slots) {
			s.append(',').append(slot.getTime()).append(':').append(slot.getBonus());
		}
		return s.toString();
	}
}
