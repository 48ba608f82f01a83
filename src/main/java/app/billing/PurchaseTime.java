package app.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase that Play reports: its JSON (orderId, productId, purchaseTime, developerPayload,
 * purchaseToken) and its signature.
 */
public final class PurchaseTime {
	/** "inapp" or "subs". */
	final String type;
	final String sku;
	final String orderId;
	final long time;
	final String payload;
	final String token;
	final String json;
	final String signature;
	/** Whether the signature verifies with the app's licence key. */
	final boolean verified;

	PurchaseTime(String type, String json, String signature, boolean verified) throws JSONException {
		JSONObject o = new JSONObject(json);
		this.type = type;
		this.sku = o.optString("productId");
		this.orderId = o.optString("orderId");
		this.time = o.optLong("purchaseTime");
		this.payload = o.optString("developerPayload");
		this.token = o.optString("purchaseToken");
		this.json = json;
		this.signature = signature;
		this.verified = verified;
	}

	/** When it was bought, in milliseconds. */
	public long getTime() {
		return time;
	}

	public String getSku() {
		return sku;
	}

	public String getToken() {
		return token;
	}

	public String getPayload() {
		return payload;
	}

	public boolean isVerified() {
		return verified;
	}

	@Override
	public String toString() {
		return sku + "," + orderId + "," + time;
	}
}
