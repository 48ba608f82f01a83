package app.bonus.sync;

import app.bonus.InstallBonusManager;
import ralrarex.android.util.DataIO;
import ralrarex.android.util.Flags;
import ralrarex.android.util.Timer;
import value.wrap.PayloadCodec;

import java.io.ByteArrayInputStream;
import java.util.Vector;

public final class InstallBonusData
{

    public InstallBonusData(String s)
        throws Exception
    {
        byte abyte0[] = PayloadCodec.decode(s);
        ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
        version = new Flags(DataIO.readInt(bytearrayinputstream));
        points = new Flags(DataIO.readInt(bytearrayinputstream));
        expiry = new Timer(DataIO.readLong(bytearrayinputstream));
        kind = new Flags(DataIO.readInt(bytearrayinputstream));
        level = new Flags(DataIO.readInt(bytearrayinputstream));
        entries = new Vector<>();
        int j1 = DataIO.readInt(bytearrayinputstream);
        for(int k1 = 0; k1 < j1; k1++)
        {
            BonusSyncBase.Entry entry = InstallBonusManager.getManager().new Entry();
            entry.kind = new Flags(DataIO.readInt(bytearrayinputstream));
            entry.amount = new Flags(DataIO.readInt(bytearrayinputstream));
            entries.add(entry);
        }

        bytearrayinputstream.close();
    }

    public final int getPoints()
    {
        return points.get();
    }

    protected final void reducePoints(int i)
    {
        if(points.get() > i)
            points.set(i);
    }

    public final long getExpiry()
    {
        return expiry.get();
    }

    public final int getKind()
    {
        return kind.get();
    }

    public final int getLevel()
    {
        return level.get();
    }

    private Flags version;
    private Flags points;
    private Timer expiry;
    private Flags kind;
    private Flags level;
    public Vector<BonusSyncBase.Entry> entries;
}
