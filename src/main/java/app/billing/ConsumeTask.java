/*
 * Consumes each purchase in order through the billing helper and records a success or error
 * ActionMessage for each one, then flushes the helper once. The result list goes to notify tasks
 * posted on the given Handler. Those tasks read the listeners back from this object.
 */
package app.billing;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class ConsumeTask implements Runnable {
	
	final BillingHelper helper;
	final List           purchases;
	final BillingHelper.Listener listener;
	final BillingHelper.SecondListener secondListener;
	final Handler        handler;
    
	ConsumeTask(BillingHelper helper_, List purchases_, BillingHelper.Listener listener_, Handler handler_){
		helper   = helper_;
		purchases= purchases_;
		listener = listener_;
		handler  = handler_;
		secondListener = null;
	}

	// Consumes every purchase, then posts the collected results to the listeners
	public final void run() {
        List results = new ArrayList();
        for(Iterator i = purchases.iterator(); i.hasNext();){
        	PurchaseTime pt = (PurchaseTime)i.next();
        	try{
        		helper.consume(pt);
        		// A consumed purchase adds a message with code 0. A BillingException adds its own
        		// message instead, so one failure does not stop the remaining purchases and
        		// results keep purchase order.
        		results.add(new ActionMessage(0,
        				                      "Successful consume of sku " + pt.sku));
        	}catch(BillingException e){
        		results.add(e.toMessage());
        	};
        }
        helper.flush();
        
		if ( !helper.disposed && listener != null ) handler.post(new NotifyListenerTask(this, results));
		if ( !helper.disposed && secondListener != null ) handler.post(new NotifySecondListenerTask(this, results));
	}

}
