package app.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
* This class represents the description of an in-app product
*/
public final class SkuDetails {
    String itemType;
    String json;
    String productId;
    String type;
    String price;
    String title;
    String description;

    //
    // @param   jsonSkuDetails   A JSON object containing the in-app product details.
    // @throws  JSONException
    //
    public SkuDetails( String itemType, String jsonSkuDetails ) throws JSONException {
        // itemType comes from the caller. It is separate from the JSON "type", which is what
        // getType returns.
        this.itemType = itemType;
        json = jsonSkuDetails;
        JSONObject o = new JSONObject( json );
        // optString gives an empty string for a missing key, so these fields are never null. Only
        // malformed JSON throws.
        productId = o.optString("productId");
        type = o.optString("type");
        price = o.optString("price");
        title = o.optString("title");
        description = o.optString("description");
    }

    public final String getType() {
        return type;
    }

    public final String getPrice() { 
        return price; 
    }

    public final String toString() {
        // Shows the unparsed JSON exactly as received.
        return "SkuDetails:" + json;
    }
}
