package app.purchase.model;

import android.content.Intent;

import app.billing.ActionMessage;
import app.billing.BillingException;
import app.billing.BillingHelper;
import app.billing.Inventory;
import app.billing.PurchaseTime;
import ralrarex.android.ui.IApplication;
import ralrarex.android.util.DataIO;
import ralrarex.android.util.UrlText;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The shop's purchases over Google Play billing (BillingHelper): the product table, what Play
 * reports as owned, Play's purchase screen, and handing each purchase to the game once
 * (handlePurchase; deliver uses up what is consumable). The paid-coin slots are kept in the
 * service's record (save/load), what a game save has taken in that save (saveData/loadData).
 */
public abstract class BasePurchaseHandler {
	/** The request code of Play's purchase screen; AppManager hands its answer to onActivityResult. */
	public static final int REQUEST_CODE = 10001;
	protected static BasePurchaseHandler instance;
	/** The app's licence key on Play (base64 X.509 RSA); purchases are checked with it. */
	protected UrlText publicKey;
	private final Vector<ItemStack> stacks = new Vector<ItemStack>();
	/** Purchase tokens that the game save has taken. */
	private final Vector<String> taken = new Vector<String>();
	/** What was handed to handlePurchase in this run: purchase tokens, SKUs of products not owned. */
	private final Vector<String> handed = new Vector<String>();
	private BillingHelper helper;
	private boolean queried;
	private boolean completed;

	private final BillingHelper.Listener consumed = new BillingHelper.Listener() {
		@Override
		public void onResult(ActionMessage result) {
			if (!result.isSuccess()) {
				completed = false;
			}
		}
	};

	public static BasePurchaseHandler getInstance() {
		return instance;
	}

	/** Fills the product table with load(String[][]). */
	public abstract void initProducts();

	/** Gives the order to the game; false keeps it for a later sync. */
	public abstract boolean handlePurchase(PurchaseOrder order);

	/** Takes the product table: rows of id, code, SKU, name, button label, subscription flag, description. */
	public void load(String[][] rows) {
		stacks.clear();
		for (String[] row : rows) {
			stacks.addElement(new ItemStack(row));
		}
	}

	public Vector<ItemStack> getStacks() {
		return stacks;
	}

	/** The product with the id, or null. */
	public ItemStack getPurchase(int id) {
		for (ItemStack s : stacks) {
			if (s.id == id) {
				return s;
			}
		}
		return null;
	}

	/** The products bought: owned on Play or holding paid coins. */
	public Vector<ItemStack> getItems() {
		Vector<ItemStack> v = new Vector<ItemStack>();
		for (ItemStack s : stacks) {
			if (s.isOwned() || !s.slots.isEmpty()) {
				v.addElement(s);
			}
		}
		return v;
	}

	/** Whether the last sync handed on everything Play reports. */
	public boolean isCompleted() {
		return completed;
	}

	/** Whether Play's billing is set up and has told what is owned. */
	public boolean isReady() {
		return helper != null && helper.isSetUp() && queried;
	}

	/** Before the service's record is read. */
	public void prepare() {
		initProducts();
	}

	/** Asks Play what is owned (with details, also the products' prices); sets billing up first. */
	public synchronized void update(boolean details) throws BillingException {
		if (helper == null || !helper.isSetUp()) {
			helper = new BillingHelper(IApplication.getInstance(), UrlText.getString(publicKey));
			helper.startSetup();
		}
		Vector<String> skus = new Vector<String>();
		for (ItemStack s : stacks) {
			skus.addElement(s.sku);
		}
		Inventory inv = helper.queryInventory(details, skus);
		for (ItemStack s : stacks) {
			s.purchase = inv.getPurchase(s.sku);
			if (inv.getSkuDetails(s.sku) != null) {
				s.details = inv.getSkuDetails(s.sku);
			}
		}
		queried = true;
	}

	/**
	 * When the game is ready, hands it each owned purchase that this save has not taken (flagged:
	 * bought just now, the player is told) and, once a run, each product not owned; uses up again
	 * what was taken and is still owned.
	 */
	public synchronized void sync(boolean flagged) {
		if (!isReady()) {
			return;
		}
		boolean done = true;
		for (ItemStack s : stacks) {
			PurchaseTime p = s.purchase;
			String key = p != null ? p.getToken() : s.sku;
			if (p != null && taken.contains(key)) {
				if (s.isConsumable()) {
					consume(p);
				}
			} else if (!handed.contains(key)) {
				if (handlePurchase(new PurchaseOrder(s, p, flagged))) {
					handed.addElement(key);
				} else {
					done = false;
				}
			}
		}
		completed = done;
	}

	/** The game has taken the order: remembered in the game save, used up on Play if consumable. */
	public void deliver(PurchaseOrder order) {
		PurchaseTime p = order.getPurchase();
		if (p != null && !taken.contains(p.getToken())) {
			taken.addElement(p.getToken());
		}
		if (p != null && order.stack.isConsumable()) {
			consume(p);
		}
	}

	/** The game has shown a product's unpaid state; nothing is kept for it. */
	public void updateAd(PurchaseOrder order) {
	}

	private void consume(PurchaseTime p) {
		Vector<PurchaseTime> v = new Vector<PurchaseTime>();
		v.addElement(p);
		if (helper != null) {
			helper.consumeAsync(v, consumed, IApplication.getInstance().getHandler());
		}
	}

	/** Opens Play's purchase screen for the product; the result tells whether it opened. */
	public ActionMessage purchase(ItemStack s) {
		if (helper == null || !helper.isSetUp()) {
			return new ActionMessage(BillingHelper.RESULT_BILLING_UNAVAILABLE, "Billing is not set up.");
		}
		String type = s.isSubscription() ? BillingHelper.ITEM_TYPE_SUBS : BillingHelper.ITEM_TYPE_INAPP;
		return helper.launchPurchaseFlow(IApplication.getInstance(), s.sku, type, REQUEST_CODE, "");
	}

	/** Takes the answer of Play's purchase screen: what was bought is handed on at once. */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_CODE || helper == null) {
			return false;
		}
		try {
			PurchaseTime p = helper.handleActivityResult(resultCode, data);
			for (ItemStack s : stacks) {
				if (s.sku.equals(p.getSku())) {
					s.purchase = p;
				}
			}
			sync(true);
		} catch (BillingException e) {
			// cancelled or failed: nothing was bought
		}
		return true;
	}

	/** Asks Play again and hands on what it reports. */
	public void refresh() throws BillingException {
		update(false);
		sync(false);
	}

	/** The service's record: the paid-coin slots of each product. */
	public byte[] save() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataIO.writeInt(out, stacks.size());
		for (ItemStack s : stacks) {
			DataIO.writeString(out, s.sku);
			DataIO.writeInt(out, s.slots.size());
			for (ItemSlot slot : s.slots) {
				DataIO.writeLong(out, slot.time);
				DataIO.writeInt(out, slot.remaining);
				DataIO.writeBoolean(out, slot.expired);
			}
		}
		return out.toByteArray();
	}

	public void load(byte[] data) throws IOException {
		for (ItemStack s : stacks) {
			s.slots = new Vector<ItemSlot>();
		}
		if (data == null || data.length == 0) {
			return;
		}
		ByteArrayInputStream in = new ByteArrayInputStream(data);
		for (int i = DataIO.readInt(in); i > 0; i--) {
			String sku = DataIO.readString(in);
			for (int j = DataIO.readInt(in); j > 0; j--) {
				long time = DataIO.readLong(in);
				int remaining = DataIO.readInt(in);
				boolean expired = DataIO.readBoolean(in);
				for (ItemStack s : stacks) {
					if (s.sku.equals(sku)) {
						ItemSlot slot = new ItemSlot(s, time);
						slot.remaining = remaining;
						slot.expired = expired;
						s.slots.addElement(slot);
					}
				}
			}
		}
	}

	/** The game save's block: the purchases that this save has taken. */
	public byte[] saveData() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataIO.writeInt(out, taken.size());
		for (String t : taken) {
			DataIO.writeString(out, t);
		}
		return out.toByteArray();
	}

	public void loadData(byte[] data) {
		clear();
		if (data != null && data.length > 0) {
			ByteArrayInputStream in = new ByteArrayInputStream(data);
			for (int i = DataIO.readInt(in); i > 0; i--) {
				taken.addElement(DataIO.readString(in));
			}
		}
	}

	/** A new game: it takes what is owned again. */
	public void clear() {
		taken.clear();
		handed.clear();
		completed = false;
	}

	/** The service starts again: billing is set up anew. */
	public void reset() {
		handed.clear();
		completed = false;
		queried = false;
		if (helper != null) {
			helper.dispose();
			helper = null;
		}
	}
}
