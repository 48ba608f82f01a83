package app.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.android.vending.billing.InAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import ralrarex.android.util.Base64;

/**
 * Google Play in-app billing (API 3) for the shop: sets up the service, tells what is owned and
 * the products' details, opens Play's purchase screen and reads its answer, and consumes what was
 * delivered. A purchase is verified when its signature checks with the app's licence key (base64
 * X.509 RSA key, SHA1withRSA).
 */
public final class BillingHelper {
	public static final int RESULT_OK = 0;
	public static final int RESULT_USER_CANCELED = 1;
	public static final int RESULT_BILLING_UNAVAILABLE = 3;
	public static final int ERROR_BAD_RESPONSE = -1002;
	public static final int ERROR_SEND_INTENT_FAILED = -1004;
	public static final int ERROR_USER_CANCELLED = -1005;
	public static final int ERROR_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int ERROR_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;
	public static final int ERROR_INVALID_CONSUMPTION = -1010;
	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBS = "subs";

	/** Told the first result of a consumeAsync. */
	public interface Listener {
		void onResult(ActionMessage result);
	}

	/** Told every result of a consumeAsync. */
	public interface SecondListener {
	}

	/** Set once the helper is dropped; nothing is posted after that. */
	boolean disposed;
	private final Context context;
	private final String publicKey;
	private InAppBillingService service;
	private boolean subscriptions;
	private boolean busy;
	private String purchaseType;

	public BillingHelper(Context context, String publicKey) {
		this.context = context;
		this.publicKey = publicKey;
	}

	/** Connects to Play's billing service; fails when billing is not there. */
	public void startSetup() throws BillingException {
		String pkg = context.getPackageName();
		service = InAppBillingService.bind(context);
		if (service == null || service.isBillingSupported(3, pkg, ITEM_TYPE_INAPP) != RESULT_OK) {
			service = null;
			throw new BillingException(RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
		}
		subscriptions = service.isBillingSupported(3, pkg, ITEM_TYPE_SUBS) == RESULT_OK;
	}

	public boolean isSetUp() {
		return service != null && !disposed;
	}

	/** What Play reports as owned and, with details, the details of the SKUs given. */
	public Inventory queryInventory(boolean details, List<String> skus) throws BillingException {
		Inventory inv = new Inventory();
		for (String type : types()) {
			String token = null;
			do {
				Bundle b = service.getPurchases(3, context.getPackageName(), type, token);
				check(b, "getPurchases");
				ArrayList<String> data = b.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatures = b.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				for (int i = 0; i < data.size(); i++) {
					PurchaseTime p = purchase(type, data.get(i), signatures.get(i));
					inv.purchases.put(p.sku, p);
				}
				token = b.getString("INAPP_CONTINUATION_TOKEN");
			} while (token != null);
			if (details && skus != null && !skus.isEmpty()) {
				Bundle query = new Bundle();
				query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
				Bundle b = service.getSkuDetails(3, context.getPackageName(), type, query);
				check(b, "getSkuDetails");
				for (String json : b.getStringArrayList("DETAILS_LIST")) {
					try {
						SkuDetails d = new SkuDetails(type, json);
						inv.skuDetails.put(d.productId, d);
					} catch (org.json.JSONException e) {
						throw new BillingException(ERROR_BAD_RESPONSE, "Bad product details: " + json);
					}
				}
			}
		}
		return inv;
	}

	/**
	 * Opens Play's purchase screen for the SKU; its answer comes back to the activity's
	 * onActivityResult with requestCode. The result tells whether the screen opened.
	 */
	public ActionMessage launchPurchaseFlow(Activity activity, String sku, String type, int requestCode, String payload) {
		if (ITEM_TYPE_SUBS.equals(type) && !subscriptions) {
			return new ActionMessage(ERROR_SUBSCRIPTIONS_NOT_AVAILABLE, "Subscriptions are not available.");
		}
		Bundle b = service.getBuyIntent(3, context.getPackageName(), sku, type, payload);
		int response = b.getInt("RESPONSE_CODE");
		if (response != RESULT_OK) {
			return new ActionMessage(response, "Unable to buy item");
		}
		try {
			purchaseType = type;
			PendingIntent intent = b.getParcelable("BUY_INTENT");
			activity.startIntentSenderForResult(intent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (Exception e) {
			return new ActionMessage(ERROR_SEND_INTENT_FAILED, "Failed to send intent.");
		}
		return new ActionMessage(RESULT_OK, "Purchase flow started");
	}

	/** The purchase that Play's purchase screen answered with (resultCode and data of onActivityResult). */
	public PurchaseTime handleActivityResult(int resultCode, Intent data) throws BillingException {
		if (data == null) {
			throw new BillingException(ERROR_BAD_RESPONSE, "Null data in purchase result.");
		}
		int response = data.getIntExtra("RESPONSE_CODE", RESULT_OK);
		if (resultCode == Activity.RESULT_OK && response == RESULT_OK) {
			return purchase(purchaseType, data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
		} else if (resultCode == Activity.RESULT_OK) {
			throw new BillingException(response, "Problem purchasing item.");
		} else if (resultCode == Activity.RESULT_CANCELED) {
			throw new BillingException(ERROR_USER_CANCELLED, "User canceled.");
		}
		throw new BillingException(ERROR_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
	}

	/** Uses up a bought product so that it may be bought again. */
	public void consume(PurchaseTime p) throws BillingException {
		if (!ITEM_TYPE_INAPP.equals(p.type)) {
			throw new BillingException(ERROR_INVALID_CONSUMPTION, "Items of type '" + p.type + "' can't be consumed.");
		}
		int response = service.consumePurchase(3, context.getPackageName(), p.token);
		if (response != RESULT_OK) {
			throw new BillingException(response, "Error consuming sku " + p.sku);
		}
	}

	/**
	 * Consumes the purchases on a thread of its own and tells the listener on the handler's thread;
	 * false when another consume still runs.
	 */
	public synchronized boolean consumeAsync(List<PurchaseTime> purchases, Listener listener, Handler handler) {
		if (busy || !isSetUp()) {
			return false;
		}
		busy = true;
		new Thread(new ConsumeTask(this, purchases, listener, handler)).start();
		return true;
	}

	/** Ends the running consumeAsync. */
	synchronized void flush() {
		busy = false;
	}

	public void dispose() {
		disposed = true;
		service = null;
	}

	private List<String> types() {
		List<String> t = new ArrayList<String>();
		t.add(ITEM_TYPE_INAPP);
		if (subscriptions) {
			t.add(ITEM_TYPE_SUBS);
		}
		return t;
	}

	private static void check(Bundle b, String call) throws BillingException {
		int response = b.getInt("RESPONSE_CODE");
		if (response != RESULT_OK) {
			throw new BillingException(response, "Error in " + call);
		}
	}

	private PurchaseTime purchase(String type, String json, String signature) throws BillingException {
		try {
			return new PurchaseTime(type, json, signature, verify(json, signature));
		} catch (org.json.JSONException e) {
			throw new BillingException(ERROR_BAD_RESPONSE, "Bad purchase data: " + json);
		}
	}

	private boolean verify(String json, String signature) {
		if (publicKey == null || json == null || signature == null || signature.length() == 0) {
			return false;
		}
		try {
			Signature s = Signature.getInstance("SHA1withRSA");
			s.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey.getBytes("UTF-8")))));
			s.update(json.getBytes("UTF-8"));
			return s.verify(Base64.decode(signature.getBytes("UTF-8")));
		} catch (Exception e) {
			return false;
		}
	}
}
