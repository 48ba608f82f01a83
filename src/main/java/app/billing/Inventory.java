package app.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds one entry per SKU in each map, because map keys are unique.
 */
public final class Inventory {
    //
    // Product details keyed by SKU
    //
    Map skuDetails;   
    //
    // Purchases keyed by SKU
    //
    Map purchases;    
    
    Inventory(){
    	skuDetails = new HashMap();
        purchases  = new HashMap();
    }

    //
    // Returns the product details stored for the SKU, or null
    //
    public final SkuDetails getSkuDetails( String sku ) {
        return (SkuDetails)skuDetails.get( sku );
    }

    //
    // Returns the purchase stored for the SKU, or null
    //
    public final PurchaseTime getPurchase( String sku ) {
        return (PurchaseTime)purchases.get( sku );
    }

    /**
     * True when any purchase is stored for the SKU, whatever its type.
     */
    public final boolean hasPurchase( String sku ) {
        return purchases.containsKey( sku );
    }

    //
    // Returns the SKUs of all purchases of the given item type
    //
    final List getPurchasedSkus( String itemType ) {
        List skus = new ArrayList();
        for(Iterator i=purchases.values().iterator(); i.hasNext(); ){
            PurchaseTime pt = (PurchaseTime)i.next();
            // Each stored purchase needs a non-null type. The order of the returned SKUs follows
            // HashMap iteration and is unspecified.
            if ( pt.type.equals( itemType ) ) skus.add( pt.sku );
        }
        return skus;
    }
}
