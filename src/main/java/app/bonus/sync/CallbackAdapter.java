/*
 * Passes launcher results to a BonusSyncBase, storing the data before pendingResult so a waiter
 * that sees pendingResult also finds response.
 */
package app.bonus.sync;

final class CallbackAdapter
    implements BonusLauncher.Callback
{

    CallbackAdapter(BonusSyncBase bonussyncbase)
    {
        owner = bonussyncbase;
    }

    @Override
    public final void onResult(BonusResponse bonusresponse, InstallBonusData installbonusdata)
    {
        owner.response = installbonusdata;
        owner.pendingResult = bonusresponse;
    }

    final BonusSyncBase owner;
}
