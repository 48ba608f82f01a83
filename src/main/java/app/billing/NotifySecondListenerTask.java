/*
 * Companion to NotifyListenerTask, posted by ConsumeTask only when the parent has a secondary
 * listener. It keeps the parent task and the same result list.
 */
package app.billing;

import java.util.List;

final class NotifySecondListenerTask implements Runnable {
	final ConsumeTask  parent;
	final List         results;
	
	
	NotifySecondListenerTask(ConsumeTask parent_, List results_){
		parent = parent_;
		results= results_;
	}
	
	// Reads the listener and lists but forwards nothing
	public final void run() {
		BillingHelper.SecondListener secondListener = parent.secondListener;
		List purchases = parent.purchases;
		List results = this.results;
	}
	
}
