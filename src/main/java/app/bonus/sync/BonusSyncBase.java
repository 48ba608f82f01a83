/*
 * Keeps the install bonus state (a protocol byte, a running total, the last result code, per-level
 * records and reward entries), sends it to an external activity through BonusLauncher and applies
 * the reply. requestBonus serialises this state together with the subclass's reward tiers and
 * limits, launches the flow, then polls in waitForResult until CallbackAdapter stores
 * pendingResult and response. It then caps the points and calls the overridable applyBonus, and
 * commitResult folds the reply into the state and asks AppManager to save. saveState and loadState
 * convert the state to and from two sections of a SaveData. initialize fills the static app,
 * platform and settings and fresh state that requestBonus relies on.
 */
package app.bonus.sync;

import android.content.Intent;

import app.core.AppManager;
import app.billing2.InstallForm;
import game2.Game;
import ralrarex.android.club.ClubInfo;
import ralrarex.android.service.SyncService;
import ralrarex.android.scene.SceneManager;
import ralrarex.android.ui.IApplication;
import ralrarex.android.util.DataIO;
import ralrarex.android.util.SaveData;
import ralrarex.android.util.UrlText;
import value.wrap.ByteValue;
import value.wrap.IntValue;
import value.wrap.LongValue;
import value.wrap.PayloadCodec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Vector;

public abstract class BonusSyncBase
{
    /**
     * Holds one level's entry: recordId is the reply's level and recordTotal the expiry last
     * stored for it.
     */
    final class Record
    {

        private IntValue recordId;
        private LongValue recordTotal;

        private Record()
        {
            this(0, 0L);
        }

        private Record(int i, long l)
        {
            recordId = new IntValue(i);
            recordTotal = new LongValue(l);
        }

    }

    /**
     * Serialised as two ints, kind then amount; loadEntries and InstallBonusData read the same
     * order.
     */
    public final class Entry
    {

        public IntValue kind = new IntValue(0);
        public IntValue amount = new IntValue(0);

        public final void writeTo(OutputStream outputstream)
            throws IOException
        {
            DataIO.writeInt(outputstream, kind.getIntValue());
            DataIO.writeInt(outputstream, amount.getIntValue());
        }

    }


    /**
     * sectionData gets two byte sections: sections[0] holds the state and sections[1] the entries.
     */
    protected BonusSyncBase()
    {
        sectionData = new SaveData(EMPTY_SECTIONS, DEFAULT_FLAGS, EMPTY_LONGS, EMPTY_STRINGS, EMPTY_BYTE_ARRAYS);
    }

    /**
     * Uses the same layout as buildEntryData, a count and then each entry. Closing a
     * ByteArrayOutputStream does not block toByteArray, so requestBonus can still read the stream
     * afterwards.
     */
    private void writeEntries(ByteArrayOutputStream bytearrayoutputstream)
        throws IOException
    {
        try
        {
            DataIO.writeInt(bytearrayoutputstream, entries.size());
            for(Entry entry : entries)
                entry.writeTo(bytearrayoutputstream);
        }
        finally
        {
            if(bytearrayoutputstream != null)
                bytearrayoutputstream.close();
        }
    }

    /**
     * Replaces records entirely. It reads a short count, then an int id and a long total for each
     * record.
     */
    private void readRecords(InputStream inputstream)
    {
        records = new Vector<>();
        short i = DataIO.readShort(inputstream);
        for(int j = 0; j < i; j++)
        {
            Record record = new Record();
            record.recordId = new IntValue(DataIO.readInt(inputstream));
            record.recordTotal = new LongValue(DataIO.readLong(inputstream));
            records.add(record);
        }

    }

    private void writeRecords(OutputStream outputstream)
        throws IOException
    {
        // The count is cast to short, so 32768 records would be written as -32768 and readRecords
        // would then read none.
        DataIO.writeShort(outputstream, (short)records.size());
        for(int i = 0; i < records.size(); i++)
        {
            Record record = records.elementAt(i);
            DataIO.writeInt(outputstream, record.recordId.getIntValue());
            DataIO.writeLong(outputstream, record.recordTotal.getLongValue());
        }

    }

    // Busy-waits until the launcher callback has delivered a result.
    private void waitForResult()
        throws IOException
    {
        // pendingResult is volatile, so this loop sees the value CallbackAdapter stores. Each pass
        // sleeps 10 ms, and there is no timeout.
        while(pendingResult == null)
        {
            try
            {
                Thread.sleep(10L);
                Thread.yield();
            }
            catch(InterruptedException interruptedexception)
            {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Interrupted while waiting for result");
            }
        }
        // The message joins the code and text with a comma; a cancel response would read "-3,User
        // canceled.".
        if(!pendingResult.isSuccess())
            throw new IOException(pendingResult.getCode() + "," + pendingResult.getMessage());
    }

    public static BonusSyncBase getInstance()
    {
        return instance;
    }

    public static void onResume()
    {
    }

    public static void onPause()
    {
    }

    /**
     * Writes nothing, so it always returns a zero-length array; its only effect is to set
     * AppManager flag 0x200000 when that flag is missing.
     */
    public static byte[] emptyPayload()
        throws IOException
    {
        ByteArrayOutputStream bytearrayoutputstream = null;
        byte abyte0[];
        try
        {
            bytearrayoutputstream = new ByteArrayOutputStream();
            AppManager appmanager = AppManager.login();
            if(!appmanager.hasFlag(0x200000))
                appmanager.setFlag(0x200000);
            abyte0 = bytearrayoutputstream.toByteArray();
        }
        finally
        {
            if(bytearrayoutputstream != null)
                bytearrayoutputstream.close();
        }
        return abyte0;
    }

    /**
     * Creates the launcher on first use, and clears pendingResult only on that creation. The same
     * launcher then serves requestBonus and onActivityResult, so handleResult sees the request
     * code and callback that launch stored.
     */
    private BonusLauncher ensureLauncher()
    {
        BonusLauncher bonuslauncher;
        if(launcher != null)
        {
            bonuslauncher = launcher;
        } else
        {
            pendingResult = null;
            launcher = new BonusLauncher();
            launcher.disableLogging();
            bonuslauncher = launcher;
        }
        return bonuslauncher;
    }

    /**
     * Section 0 layout: one byte protocolVersion, a long bonusTotal, an int lastResult, then the
     * records, in the order loadState reads them.
     */
    private byte[] buildSaveData()
        throws IOException
    {
        ByteArrayOutputStream bytearrayoutputstream = null;
        byte abyte0[];
        try
        {
            bytearrayoutputstream = new ByteArrayOutputStream();
            bytearrayoutputstream.write(protocolVersion.getByteValue());
            DataIO.writeLong(bytearrayoutputstream, bonusTotal.getLongValue());
            DataIO.writeInt(bytearrayoutputstream, lastResult.getIntValue());
            writeRecords(bytearrayoutputstream);
            abyte0 = bytearrayoutputstream.toByteArray();
        }
        finally
        {
            if(bytearrayoutputstream != null)
                bytearrayoutputstream.close();
        }
        return abyte0;
    }

    /**
     * Section 1 layout: an int count, then each entry's kind and amount.
     */
    private byte[] buildEntryData()
        throws IOException
    {
        ByteArrayOutputStream bytearrayoutputstream = null;
        byte abyte0[];
        try
        {
            bytearrayoutputstream = new ByteArrayOutputStream();
            DataIO.writeInt(bytearrayoutputstream, entries.size());
            for(Entry entry : entries)
                entry.writeTo(bytearrayoutputstream);
            abyte0 = bytearrayoutputstream.toByteArray();
        }
        finally
        {
            if(bytearrayoutputstream != null)
                bytearrayoutputstream.close();
        }
        return abyte0;
    }

    /**
     * When section 1 is missing or empty, entries is left as it was, so the list from initialize
     * or an earlier load stays.
     */
    private void loadEntries()
        throws IOException
    {
        byte abyte0[] = sectionData.sections[1];
        if(abyte0 != null && abyte0.length != 0)
        {
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
            if(bytearrayinputstream.available() > 0)
            {
                entries = new Vector<>();
                int i = DataIO.readInt(bytearrayinputstream);
                for(int j = 0; j < i; j++)
                {
                    Entry entry = new Entry();
                    entry.kind = new IntValue(DataIO.readInt(bytearrayinputstream));
                    entry.amount = new IntValue(DataIO.readInt(bytearrayinputstream));
                    entries.add(entry);
                }

            }
            bytearrayinputstream.close();
        }
    }

    /**
     * Starts from a fresh SaveData so sections from an earlier load do not carry over. If section
     * 0 is empty, the state fields keep their current values.
     */
    public final void loadState(byte abyte0[])
        throws IOException
    {
        sectionData = new SaveData(EMPTY_SECTIONS, DEFAULT_FLAGS, EMPTY_LONGS, EMPTY_STRINGS, EMPTY_BYTE_ARRAYS);
        sectionData.load(abyte0);
        byte abyte1[] = sectionData.sections[0];
        if(abyte1 != null && abyte1.length != 0)
        {
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte1);
            if(bytearrayinputstream.available() > 0)
            {
                protocolVersion = new ByteValue(DataIO.readByte(bytearrayinputstream));
                bonusTotal = new LongValue(DataIO.readLong(bytearrayinputstream));
                lastResult = new IntValue(DataIO.readInt(bytearrayinputstream));
                readRecords(bytearrayinputstream);
            }
            bytearrayinputstream.close();
        }
        loadEntries();
    }

    /**
     * Returns true when the result matched the launcher's request. Any exception while handling it
     * is swallowed and reported as false.
     */
    public final boolean onActivityResult(int i, int j, Intent intent)
    {
        boolean flag = false;
        try
        {
            flag = ensureLauncher().handleResult(i, j, intent);
        }
        catch(Exception exception) { }
        return flag;
    }

    /**
     * Caps the points at maxPoints and then commits. For example, 250 points with maxPoints 100
     * become 100.
     */
    public boolean applyBonus(InstallBonusData installbonusdata)
    {
        if(installbonusdata.getPoints() > maxPoints.getIntValue())
            installbonusdata.reducePoints(maxPoints.getIntValue());
        commitResult(installbonusdata);
        return true;
    }

    /**
     * The tier table goes into the request: variant 5 gets a single one-value row, and any other
     * variant gets two rows.
     */
    protected int[][] getRewardTiers()
    {
        int ai[][];
        if(variant == 5)
            ai = (new int[][] {
                new int[] {
                    100
                }
            });
        else
            ai = (new int[][] {
                new int[] {
                    0, 100
                }, new int[] {
                    100, 300
                }
            });
        return ai;
    }

    /**
     * Only the very object stored in response changes state, since InstallBonusData does not
     * override equals. Every call, matching or not, then tries to save.
     */
    public void commitResult(InstallBonusData installbonusdata)
    {
        int i = 0;
        if(response != null && installbonusdata != null && installbonusdata.equals(response))
        {
            // bonusTotal only grows: it takes the reply's expiry when that is larger.
            if(response.getExpiry() > bonusTotal.getLongValue())
                bonusTotal.setLongValue(response.getExpiry());
            // lastResult moves from -1 to 0 on kind 0 and from 0 to -1 on kind -1; any other pair
            // leaves it unchanged.
            if(lastResult.getIntValue() == -1 && response.getKind() == 0)
                lastResult.setIntValue(0);
            else
            if(lastResult.getIntValue() == 0 && response.getKind() == -1)
                lastResult.setIntValue(-1);
            int level = response.getLevel();
            Record record = null;
            for(int j = 0; j < records.size(); j++)
            {
                if(records.elementAt(j).recordId.getIntValue() == level)
                {
                    record = records.elementAt(j);
                    break;
                }
            }
            // A new level adds a record. A known level has its total overwritten, even with a
            // smaller expiry.
            if(record == null)
            {
                Record record1 = new Record(response.getLevel(), response.getExpiry());
                records.add(record1);
            } else
            {
                record.recordTotal.setLongValue(response.getExpiry());
            }
            // The reply's entry list replaces the old one outright. Clearing response keeps the
            // same reply from being folded in twice.
            entries = response.entries;
            response = null;
        }
        AppManager appmanager = AppManager.login();
        // Try the save up to three times, freeing memory between attempts.
        while(i < 3)
        {
            try
            {
                appmanager.save();
            }
            catch(Throwable throwable)
            {
                // After a failure it requests garbage collection and waits 500 ms. After three
                // failures it stops without reporting an error.
                System.gc();
                try
                {
                    Thread.sleep(500L);
                }
                catch(InterruptedException interruptedexception) { }
                i++;
                continue;
            }
            break;
        }
    }

    /**
     * Resets all instance state: lastResult starts at -1, bonusTotal is a new LongValue, and
     * records and entries start empty. It also fills the static app, platform and settings shared
     * by every instance.
     */
    public void initialize()
    {
        IApplication iapplication = IApplication.getInstance();
        app = iapplication;
        platform = app.getSceneManager();
        settings = Game.getInstance();
        protocolVersion = new ByteValue((byte)1);
        bonusTotal = new LongValue();
        pendingResult = null;
        response = null;
        lastResult = new IntValue(-1);
        records = new Vector<>();
        entries = new Vector<>();
    }

    /**
     * A blocking call that returns true once a reply has been applied, and throws when the flow
     * fails with no reply data. SyncService stays disabled for the whole call; even on failure,
     * its state is saved and it is re-enabled.
     */
    public final boolean requestBonus()
        throws IOException, InterruptedException
    {
        SyncService syncservice;
        BonusLauncher bonuslauncher;

        syncservice = SyncService.getInstance();
        bonuslauncher = ensureLauncher();
        try
        {
            syncservice.enabled = false;
            // When ClubInfo reports the target installed, InstallForm 2 is shown and the scene is
            // paused for one second first.
            if(ClubInfo.isInstalled())
            {
                InstallForm installform = new InstallForm(2);
                platform.addForm(installform);
                platform.pause();
                Thread.sleep(1000L);
                InstallForm.skipSleep = true;
                platform.resume();
            }
            // Cleared before the launch, so waitForResult waits for this request's reply and not
            // an older one.
            pendingResult = null;
            response = null;
            AppManager appmanager = AppManager.login();
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            // Request layout: int 112, package name, reward tier matrix, label, protocol byte,
            // total, variant, a byte that is 0 when AppManager is paused and 1 otherwise,
            // lastResult, maxPoints, records and entries.
            DataIO.writeInt(bytearrayoutputstream, 112);
            DataIO.writeString(bytearrayoutputstream, app.getPackageName());
            DataIO.writeIntMatrix(bytearrayoutputstream, getRewardTiers());
            DataIO.writeString(bytearrayoutputstream, label);
            bytearrayoutputstream.write(protocolVersion.get());
            DataIO.writeLong(bytearrayoutputstream, bonusTotal.get());
            DataIO.writeInt(bytearrayoutputstream, variant);
            bytearrayoutputstream.write(appmanager.isPaused() ? 0 : 1);
            DataIO.writeInt(bytearrayoutputstream, lastResult.get());
            DataIO.writeInt(bytearrayoutputstream, maxPoints.getIntValue());
            writeRecords(bytearrayoutputstream);
            writeEntries(bytearrayoutputstream);
            byte abyte0[] = bytearrayoutputstream.toByteArray();
            String s = "[writeSendData] Data size is " + abyte0.length + "bytes.";
            // The bytes are encoded as text to fit the intent's string extra.
            UrlText urltext = PayloadCodec.encode(abyte0);
            // The adapter stores the reply in this object, which releases waitForResult.
            bonuslauncher.launch(IApplication.getInstance(), urltext, new CallbackAdapter(this));
            try
            {
                waitForResult();
            }
            catch(IOException ioexception)
            {
                // Code -2, meaning no activity was found, shows InstallForm 1. The error is
                // rethrown only when no reply data arrived.
                if(pendingResult != null && pendingResult.getCode() == -2)
                {
                    InstallForm installform1 = new InstallForm(1);
                    platform.addForm(installform1);
                }
                if(response == null)
                    throw ioexception;
            }
            if(response != null && response.getPoints() > maxPoints.getIntValue())
                response.reducePoints(maxPoints.getIntValue());
            // applyBonus is overridable, so a subclass decides how the reply is granted.
            applyBonus(response);
        }
        finally
        {
            syncservice.saveState();
            syncservice.enabled = true;
        }
        return true;
    }

    /**
     * Sets AppManager flag 1 when missing, rebuilds both sections from the current state and
     * returns the serialised SaveData, which loadState reverses.
     */
    public final byte[] saveState()
        throws IOException
    {
        AppManager appmanager = AppManager.login();
        if(!appmanager.hasFlag(1))
            appmanager.setFlag(1);
        sectionData.sections[0] = buildSaveData();
        sectionData.sections[1] = buildEntryData();
        return sectionData.save();
    }

    protected static IApplication app;
    /**
     * Static, so it is shared by every instance. It picks the reward tiers and is sent in the
     * request.
     */
    protected static int variant = 0;
    private BonusLauncher launcher;
    public static String label = "\u5956\u52B1";
    protected static IntValue maxPoints = new IntValue(100);
    /**
     * Written by CallbackAdapter and polled by waitForResult.
     */
    volatile BonusResponse pendingResult;
    /**
     * Reply data from the latest callback. It is null after a failed flow and after commitResult
     * consumes it.
     */
    InstallBonusData response;
    protected static SceneManager platform;
    protected static Game settings;
    protected static BonusSyncBase instance;
    protected ByteValue protocolVersion;
    protected LongValue bonusTotal;
    private IntValue lastResult;
    private Vector<Record> records;
    private Vector<Entry> entries;
    public static final SaveData EMPTY_SECTIONS[] = new SaveData[0];
    public static final int DEFAULT_FLAGS[] = {
        0
    };
    public static final long EMPTY_LONGS[] = new long[0];
    public static final String EMPTY_STRINGS[] = new String[0];
    /**
     * Two zero-length arrays, one for each section that saveState and loadState index as 0 and 1.
     */
    public static final byte EMPTY_BYTE_ARRAYS[][] = new byte[2][0];
    protected SaveData sectionData;

}
