package app.purchase.model;

import app.billing.PurchaseTime;
import ralrarex.android.util.UrlText;

/**
 * A product for the game to take: bought (kind 0, with the purchase Play reports) or not owned
 * (kind 1, so that the game shows the unpaid state, e.g. the ads).
 */
public final class PurchaseOrder {
	/** An amount of money or coins. */
	public static final class Price {
		private final int value;

		Price(int value) {
			this.value = value;
		}

		public int amount() {
			return value;
		}
	}

	public final ItemStack stack;
	public final int productId;
	public final int kind;
	/** What is bought: coin, item, subscription, ad. */
	public final UrlText tag;
	/** The coins it gives. */
	public final Price price;
	/** The product's name. */
	public final UrlText productKey;
	/** The purchase's developer payload, a message for the player; null when none. */
	public final UrlText payload;
	/** Bought just now in the shop (the player is told) rather than found owned. */
	public final boolean flagged;
	private final PurchaseTime purchase;

	PurchaseOrder(ItemStack stack, PurchaseTime purchase, boolean flagged) {
		this.stack = stack;
		this.purchase = purchase;
		this.flagged = flagged;
		productId = stack.id;
		kind = purchase != null ? 0 : 1;
		tag = new UrlText(stack.getTag());
		price = new Price(stack.getAmount());
		productKey = new UrlText(stack.getName());
		payload = purchase == null || purchase.getPayload().length() == 0 ? null : new UrlText(purchase.getPayload());
	}

	/** Whether the purchase's signature checks with the app's licence key. */
	public boolean isVerified() {
		return purchase != null && purchase.isVerified();
	}

	/** Whether the coin cap applies: a product that is used up when delivered. */
	public boolean hasLimit() {
		return stack.isConsumable();
	}

	PurchaseTime getPurchase() {
		return purchase;
	}
}
