/*
 * Parses the reply text from the external bonus activity into its fields and reward entries.
 * Callers may lower the granted points but never raise them.
 */
package app.bonus.sync;

import app.bonus.InstallBonusManager;
import ralrarex.android.util.DataIO;
import value.wrap.IntValue;
import value.wrap.LongValue;
import value.wrap.PayloadCodec;

import java.io.ByteArrayInputStream;
import java.util.Vector;

public final class InstallBonusData
{

    /**
     * The text is decoded by PayloadCodec and then read in order as int version, int points, long
     * expiry, int kind, int level, an int count, and that many kind/amount int pairs. Exceptions
     * from decoding or reading propagate, and BonusLauncher reports them as -1.
     */
    public InstallBonusData(String s)
        throws Exception
    {
        byte abyte0[] = PayloadCodec.decode(s);
        ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
        version = new IntValue(DataIO.readInt(bytearrayinputstream));
        points = new IntValue(DataIO.readInt(bytearrayinputstream));
        expiry = new LongValue(DataIO.readLong(bytearrayinputstream));
        kind = new IntValue(DataIO.readInt(bytearrayinputstream));
        level = new IntValue(DataIO.readInt(bytearrayinputstream));
        entries = new Vector<>();
        int j1 = DataIO.readInt(bytearrayinputstream);
        for(int k1 = 0; k1 < j1; k1++)
        {
            // Entry is an inner class, so each one needs an enclosing instance, which the manager
            // singleton supplies.
            BonusSyncBase.Entry entry = InstallBonusManager.getManager().new Entry();
            entry.kind = new IntValue(DataIO.readInt(bytearrayinputstream));
            entry.amount = new IntValue(DataIO.readInt(bytearrayinputstream));
            entries.add(entry);
        }

        bytearrayinputstream.close();
    }

    public final int getPoints()
    {
        return points.getIntValue();
    }

    /**
     * Only ever lowers points: with points 300, reducePoints(100) gives 100, while
     * reducePoints(500) leaves 300.
     */
    protected final void reducePoints(int i)
    {
        if(points.getIntValue() > i)
            points.setIntValue(i);
    }

    public final long getExpiry()
    {
        return expiry.getLongValue();
    }

    public final int getKind()
    {
        return kind.getIntValue();
    }

    public final int getLevel()
    {
        return level.getIntValue();
    }

    private IntValue version;
    private IntValue points;
    private LongValue expiry;
    private IntValue kind;
    private IntValue level;
    public Vector<BonusSyncBase.Entry> entries;
}
