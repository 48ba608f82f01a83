/*
 * Posted by ConsumeTask after the consume loop to deliver the first collected result message to
 * the parent's primary listener on the handler's thread.
 */
package app.billing;

import java.util.List;

final class NotifyListenerTask implements Runnable {
	final ConsumeTask  parent;
	final List         results;
	
	
	NotifyListenerTask(ConsumeTask parent_, List results_){
		parent = parent_;
		results= results_;
	}
	
	public final void run() {
		BillingHelper.Listener listener = parent.listener;
		parent.purchases.get(0);
		listener.onResult((ActionMessage)results.get(0));
	}
	
}
