package app.bonus;

import app.billing2.BillingForm;
import app.bonus.sync.BonusSyncBase;
import app.bonus.sync.InstallBonusData;
import game2.Game;
import value.wrap.IntValue;

public final class InstallBonusManager extends BonusSyncBase
{

    private InstallBonusManager()
    {
        label = "\u786C\u5E01";
        maxPoints = new IntValue(500);
        variant = 4;
    }

    public static InstallBonusManager getManager()
    {
        if(instance == null)
            instance = new InstallBonusManager();
        return (InstallBonusManager)instance;
    }

    /** The same as getManager. */
    public static InstallBonusManager waitForResult()
    {
        return getManager();
    }

    /** The same as loadState: the service's record. */
    public final void load(byte abyte0[])
        throws java.io.IOException
    {
        loadState(abyte0);
    }

    /** The same as saveState. */
    public final byte[] save()
        throws java.io.IOException
    {
        return saveState();
    }

    /** The game save's block, the same as emptyPayload: the bonus keeps nothing in a game save. */
    public static byte[] saveData()
        throws java.io.IOException
    {
        return emptyPayload();
    }

    /** A game save's block was read: the bonus keeps nothing there, so nothing is reset. */
    public static void resetData()
    {
    }

    /** A new game: the bonus keeps nothing in a game save, so nothing is cleared. */
    public static void clear()
    {
    }

    @Override
    public final boolean applyBonus(InstallBonusData installbonusdata)
    {
        BillingForm billingform = new BillingForm(9);
        billingform.coinsReceived = installbonusdata.getPoints();
        platform.addForm(billingform);
        settings.status.flags[53] = 1;
        commitResult(installbonusdata);
        return true;
    }

    @Override
    protected final int[][] getRewardTiers()
    {
        int ai[][];
        if(variant == 5)
            ai = (new int[][] {
                new int[] {
                    120
                }
            });
        else
            ai = (new int[][] {
                new int[] {
                    0, 2500
                }, new int[] {
                    100, 1000
                }
            });
        return ai;
    }

    @Override
    public final void commitResult(InstallBonusData installbonusdata)
    {
        settings.grantReward(installbonusdata.getPoints(), Game.RewardSource.INSTALL_BONUS);
        super.commitResult(installbonusdata);
    }

    @Override
    public final void initialize()
    {
        super.initialize();
    }
}
