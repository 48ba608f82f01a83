/*
 * Background job for AppManager.detectCheat that updates and syncs the purchase handler, then
 * reports the outcome through the owner's fields.
 */
package app.core;

import app.billing2.ConnectForm;
import app.purchase.model.BasePurchaseHandler;

final class LoadTask
  implements Runnable
{
  final AppManager owner;
  
  LoadTask(AppManager owner)
  {
    this.owner = owner;
  }
  
  @Override
  public final void run()
  {
    // A completed handler or any Throwable disables further loads, while the finally block always
    // nulls loadThread and sets ConnectForm.pending.
    try
    {
      BasePurchaseHandler handler = BasePurchaseHandler.getInstance();
      handler.update(true);
      handler.sync(true);
      if (handler.isCompleted())
      {
        owner.enabled = false;
        return;
      }
    }
    catch (Throwable e)
    {
      owner.enabled = false;
      return;
    }
    finally
    {
      ConnectForm.pending = true;
      owner.loadThread = null;
    }
  }
}
