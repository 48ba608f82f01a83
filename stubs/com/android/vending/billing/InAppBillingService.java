package com.android.vending.billing;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN for Google Play's in-app billing service (API 3, the IInAppBillingService that Play
 * binds), with the calls app.billing.BillingHelper makes. It lives in this process and answers
 * unpaid: billing is supported, nothing is owned, a purchase attempt comes back cancelled by the
 * user (no purchase screen opens), no product details are known, and a consume finds nothing
 * owned. Only a test's own call to own() makes a purchase owned.
 */
public final class InAppBillingService {
	private static final InAppBillingService SERVICE = new InAppBillingService();
	private final ArrayList<String[]> owned = new ArrayList<String[]>();

	private InAppBillingService() {
	}

	/** The service for the app (Play binds it; the stand-in is always there). */
	public static InAppBillingService bind(Context context) {
		return SERVICE;
	}

	/** For tests only: Play reports this purchase (its JSON and signature) as owned. */
	public static synchronized void own(String type, String purchaseJson, String signature) throws JSONException {
		String token = new JSONObject(purchaseJson).getString("purchaseToken");
		SERVICE.owned.add(new String[] {type, purchaseJson, signature, token});
	}

	/** For tests only: nothing is owned again. */
	public static synchronized void reset() {
		SERVICE.owned.clear();
	}

	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return 0;
	}

	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
		Bundle b = answer(0);
		b.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
		return b;
	}

	/** Answers RESULT_USER_CANCELED (1): the purchase does not happen. */
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		return answer(1);
	}

	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		synchronized (InAppBillingService.class) {
			for (String[] p : owned) {
				if (p[0].equals(type)) {
					data.add(p[1]);
					signatures.add(p[2]);
				}
			}
		}
		Bundle b = answer(0);
		b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
		b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return b;
	}

	/** 0 when an owned purchase has the token (it is owned no more), else ITEM_NOT_OWNED (8). */
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		synchronized (InAppBillingService.class) {
			for (String[] p : owned) {
				if (p[3].equals(purchaseToken)) {
					owned.remove(p);
					return 0;
				}
			}
		}
		return 8;
	}

	private static Bundle answer(int responseCode) {
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", responseCode);
		return b;
	}
}
