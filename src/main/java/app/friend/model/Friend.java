/*
 * Holds one friend's profile as wrapped values and converts it between three forms: a
 * pipe-separated server line, the 25-value form passed to initFrom, and a fixed binary layout for
 * saves. The default constructor fills placeholders, -1 for index, type and result fields and 0
 * for counts and times, and the string constructor overwrites only the leading fields it finds.
 * buildRecord turns the friend into a battle Unit, reusing one from the game's item list that
 * carries the same name, and caches it until initFrom replaces the values. readFrom and writeTo
 * must keep the same field order for saved data to load.
 */
package app.friend.model;

import app.battle.Unit;
import app.battle.UnitState;
import game2.Game;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;

import ralrarex.android.util.BitUtil;
import ralrarex.android.util.DataIO;
import ralrarex.android.util.Flags;
import ralrarex.android.util.LongValue;
import ralrarex.android.util.StringUtil;
import ralrarex.android.util.UrlText;

public final class Friend
{
    /**
     * Stays null after the default constructor; buildRecord and FriendManager's name matching read
     * its text, so it must be set before either runs.
     */
    public UrlText friendName;
    public Flags points = new Flags();
    public Flags rank = new Flags();
    public Flags score = new Flags();
    public Flags group = new Flags();
    public Flags category = new Flags();
    public Flags lineIndex = new Flags();
    public Flags imageIndexA = new Flags();
    public Flags imageIndexB = new Flags();
    public Flags imageIndexC = new Flags();
    public Flags imageIndexD = new Flags();
    public Flags imageSlot = new Flags();
    public Flags hatIndex = new Flags();
    public Flags costumeIndex = new Flags();
    public UrlText message = new UrlText();
    public Flags typeA = new Flags();
    public Flags typeB = new Flags();
    public Flags typeC = new Flags();
    public Flags extraA = new Flags();
    public Flags extraB = new Flags();
    public Flags extraC = new Flags();
    public Flags extraD = new Flags();
    public LongValue timeA = new LongValue();
    public LongValue timeB = new LongValue();
    public Flags resultA = new Flags();
    public Flags resultB = new Flags();
    public Flags mode = new Flags();
    /**
     * The string constructor and initFrom both end this text with a backspace character ("\b"),
     * appending it when absent; readFrom keeps whatever text was stored.
     */
    public UrlText profile;
    /**
     * Unit built by buildRecord; null until first built, and cleared only by initFrom.
     */
    private Unit cachedRecord = null;
    /**
     * Relation code from the server: FriendManager files 1 as a pending request and 3 as an
     * accepted friend; the default constructor sets 1.
     */
    public Flags status = new Flags();
    public int flags;
    public long timestamp;

    /**
     * The -1 placeholders read as "none" further on; for example isEquipIndex rejects -1, so no
     * equipment slot is filled from a default friend.
     */
    public Friend() {
        this.friendName = null;
        this.profile = UrlText.of("");
        this.status = new Flags(1);
        this.points = new Flags(0);
        this.rank = new Flags(0);
        this.score = new Flags(0);
        this.group = new Flags(-1);
        this.category = new Flags(-1);
        this.lineIndex = new Flags(-1);
        this.imageIndexA = new Flags(-1);
        this.imageIndexB = new Flags(-1);
        this.imageIndexC = new Flags(-1);
        this.imageIndexD = new Flags(-1);
        this.imageSlot = new Flags(-1);
        this.hatIndex = new Flags(-1);
        this.costumeIndex = new Flags(-1);
        this.message = UrlText.of("");
        this.typeA = new Flags(-1);
        this.typeB = new Flags(-1);
        this.typeC = new Flags(-1);
        this.extraA = new Flags(-1);
        this.extraB = new Flags(-1);
        this.extraC = new Flags(-1);
        this.extraD = new Flags(-1);
        this.timeA = new LongValue((long)0);
        this.timeB = new LongValue((long)0);
        this.resultA = new Flags(-1);
        this.resultB = new Flags(-1);
        this.mode = new Flags(0);
    }

    /**
     * Fields are taken by position: name, URL-decoded profile, status, points, rank. For example
     * "ann|hi%20there|3|120|2" gives name ann, profile "hi there\b", status 3, points 120 and rank
     * 2; a line with only "ann" keeps every other default.
     */
    public Friend(String data) {
        this();
        final String[] array = StringUtil.split(data, "|", true, false);
        if (array.length > 0) {
            this.friendName = new UrlText(array[0]);
        }
        if (1 < array.length) {
            // URLDecoder.decode(String) uses the platform default charset and turns "+" into a
            // space.
            this.profile = new UrlText(URLDecoder.decode(array[1]));
        }
        if (2 < array.length) {
            // Integer.valueOf throws NumberFormatException on a non-numeric field, which aborts
            // construction.
            this.status = new Flags(Integer.valueOf(array[2]));
        }
        if (3 < array.length) {
            this.points = new Flags(Integer.valueOf(array[3]));
        }
        if (4 < array.length) {
            this.rank = new Flags(Integer.valueOf(array[4]));
        }
        // Runs even when the line had no profile field, so the default "" becomes "\b".
        if (!this.profile.endsWith("\b")) {
            this.profile = new UrlText(this.profile.toString() + "\b");
        }
    }

    /**
     * Does not run the default constructor, so status, points and rank keep their
     * field-initializer values; initFrom then sets everything else and builds the Unit, so the
     * Game instance must already exist.
     */
    public Friend(String friendName, String profile, int score, int group, int category, int lineIndex, int imageIndexA, int imageIndexB, int imageIndexC, int imageIndexD, int imageSlot, int hatIndex, int costumeIndex, String message, int typeA, int typeB, int typeC, int extraA, int extraB, int extraC, int extraD, long timeA, long timeB, int resultA, int resultB) {
        this.initFrom(friendName, profile, score, group, category, lineIndex, imageIndexA, imageIndexB, imageIndexC, imageIndexD, imageSlot, hatIndex, costumeIndex, message, typeA, typeB, typeC, extraA, extraB, extraC, extraD, timeA, timeB, resultA, resultB, 0);
    }

    /**
     * The bytes are decoded with the platform default charset before the pipe line is parsed.
     */
    public Friend(final byte[] array) {
        this(new String(array));
    }

    // Returns the cached unit for this friend, reusing a game unit with the same name when there is one.
    public final Unit buildRecord() {
        if (this.cachedRecord == null) {
            final Game game = Game.getInstance();
            Unit record = null;
            int i = 0;
            // Linear search over game.items; record is reset to null after each miss, so running
            // off the end leaves it null instead of holding the last item.
            while (true) {
                if (i >= game.items.size()) {
                    break;
                }
                record = game.items.elementAt(i);
                // Units without heroInfo are skipped and names must match exactly; this.friendName
                // must be non-null here.
                if (record.heroInfo != null && record.heroInfo.friendName.getText().compareTo(this.friendName.getText()) == 0) {
                    break;
                }
                ++i;
                record = null;
            }
            if (record == null) {
                record = new Unit(1, 10);
            }
            // A reused unit is changed in place, so the new values show wherever that unit is
            // already referenced.
            record.heroInfo = this;
            record.cloth0 = this.typeA.getValue();
            record.cloth1 = this.typeB.getValue();
            record.cloth2 = this.typeC.getValue();
            record.gender = this.group.getValue();
            record.personality = this.category.getValue();
            record.lineIndex = this.lineIndex.getValue();
            // A slot is replaced only for an index inside equipData; -1 or an out-of-range index
            // leaves the slot as it was, which on a reused unit keeps its old equipment. Only slot
            // 0 takes imageSlot as its position.
            if (isEquipIndex(this.imageIndexA.getValue())) {
                record.equipSlots[0] = new UnitState(Game.getInstance().equipData[this.imageIndexA.getValue()]);
                record.equipSlots[0].position = this.imageSlot.getValue();
            }
            if (isEquipIndex(this.imageIndexB.getValue())) {
                record.equipSlots[1] = new UnitState(Game.getInstance().equipData[this.imageIndexB.getValue()]);
            }
            if (isEquipIndex(this.imageIndexC.getValue())) {
                record.equipSlots[2] = new UnitState(Game.getInstance().equipData[this.imageIndexC.getValue()]);
            }
            if (isEquipIndex(this.imageIndexD.getValue())) {
                record.equipSlots[3] = new UnitState(Game.getInstance().equipData[this.imageIndexD.getValue()]);
            }
            // The four extra values become the unit's four level fields in order.
            record.levelA = this.extraA.getValue();
            record.levelB = this.extraB.getValue();
            record.levelC = this.extraC.getValue();
            record.levelD = this.extraD.getValue();
            // From here on buildRecord returns this same unit, and later field changes reach it
            // only after initFrom clears the cache.
            return this.cachedRecord = record;
        }
        return this.cachedRecord;
    }

    /**
     * Bounds check against the game's equipment table; with 50 entries, 0 to 49 pass while -1 and
     * 50 fail.
     */
    private static boolean isEquipIndex(final int index) {
        return index >= 0 && index < Game.getInstance().equipData.length;
    }

    /**
     * Replaces the display fields, builds mode from the given bits plus change flags, then
     * rebuilds the cached Unit. status, points and rank are left as they are.
     */
    public final void initFrom(final String friendName, final String profile, final int score, final int group, final int category, final int lineIndex, final int imageIndexA, final int imageIndexB, final int imageIndexC, final int imageIndexD, final int imageSlot, final int hatIndex, final int costumeIndex, final String message, final int typeA, final int typeB, final int typeC, final int extraA, final int extraB, final int extraC, final int extraD, final long timeA, final long timeB, final int resultA, final int resultB, int mode) {
        this.friendName = UrlText.of(friendName);
        this.profile = new UrlText(URLDecoder.decode(profile));
        if (!this.profile.endsWith("\b")) {
            this.profile = UrlText.of(this.profile.toString() + "\b");
        }
        this.score = new Flags(score);
        this.group = new Flags(group);
        this.category = new Flags(category);
        this.lineIndex = new Flags(lineIndex);
        this.imageIndexA = new Flags(imageIndexA);
        this.imageIndexB = new Flags(imageIndexB);
        this.imageIndexC = new Flags(imageIndexC);
        this.imageIndexD = new Flags(imageIndexD);
        this.imageSlot = new Flags(imageSlot);
        this.hatIndex = new Flags(hatIndex);
        this.costumeIndex = new Flags(costumeIndex);
        this.message = UrlText.of(message);
        this.typeA = new Flags(typeA);
        this.typeB = new Flags(typeB);
        this.typeC = new Flags(typeC);
        this.extraA = new Flags(extraA);
        this.extraB = new Flags(extraB);
        this.extraC = new Flags(extraC);
        this.extraD = new Flags(extraD);
        this.resultA = new Flags(resultA);
        this.resultB = new Flags(resultB);
        // The new time is compared with the stored one before it is overwritten: with stored 0,
        // new 5000 and resultA 0, flag 4 is added, while passing 5000 again adds nothing. A zero
        // time clears the stored value and never adds a flag.
        if (timeA != 0L) {
            if (resultA == 0 && timeA != this.timeA.getValue()) {
                mode = BitUtil.addFlag(mode, 4);
            }
            this.timeA = new LongValue(timeA);
        }
        else {
            this.timeA = new LongValue((long)0);
        }
        // Same rule for timeB, with resultB and flag 8.
        if (timeB != 0L) {
            if (resultB == 0 && timeB != this.timeB.getValue()) {
                mode = BitUtil.addFlag(mode, 8);
            }
            this.timeB = new LongValue(timeB);
        }
        else {
            this.timeB = new LongValue((long)0);
        }
        this.mode = new Flags(mode);
        // buildRecord returns a cached unit unchanged, so the cache is dropped first; otherwise
        // the unit would keep the previous values.
        if (this.cachedRecord != null) {
            this.cachedRecord = null;
        }
        this.cachedRecord = this.buildRecord();
    }

    /**
     * Reads the 29 values in writeTo's order: 3 strings, 24 ints and 2 longs. The profile is taken
     * as stored, and cachedRecord is not touched, so a unit built before this call keeps the
     * earlier values.
     */
    public final void readFrom(final InputStream inputStream) {
        this.friendName = new UrlText(DataIO.readString(inputStream));
        this.status = new Flags(DataIO.readInt(inputStream));
        this.points = new Flags(DataIO.readInt(inputStream));
        this.rank = new Flags(DataIO.readInt(inputStream));
        this.profile = new UrlText(DataIO.readString(inputStream));
        this.score = new Flags(DataIO.readInt(inputStream));
        this.group = new Flags(DataIO.readInt(inputStream));
        this.category = new Flags(DataIO.readInt(inputStream));
        this.lineIndex = new Flags(DataIO.readInt(inputStream));
        this.imageIndexA = new Flags(DataIO.readInt(inputStream));
        this.imageIndexB = new Flags(DataIO.readInt(inputStream));
        this.imageIndexC = new Flags(DataIO.readInt(inputStream));
        this.imageIndexD = new Flags(DataIO.readInt(inputStream));
        this.imageSlot = new Flags(DataIO.readInt(inputStream));
        this.hatIndex = new Flags(DataIO.readInt(inputStream));
        this.costumeIndex = new Flags(DataIO.readInt(inputStream));
        this.message = new UrlText(DataIO.readString(inputStream));
        this.typeA = new Flags(DataIO.readInt(inputStream));
        this.typeB = new Flags(DataIO.readInt(inputStream));
        this.typeC = new Flags(DataIO.readInt(inputStream));
        this.extraA = new Flags(DataIO.readInt(inputStream));
        this.extraB = new Flags(DataIO.readInt(inputStream));
        this.extraC = new Flags(DataIO.readInt(inputStream));
        this.extraD = new Flags(DataIO.readInt(inputStream));
        this.timeA = new LongValue(DataIO.readLong(inputStream));
        this.timeB = new LongValue(DataIO.readLong(inputStream));
        this.resultA = new Flags(DataIO.readInt(inputStream));
        this.resultB = new Flags(DataIO.readInt(inputStream));
        this.mode = new Flags(DataIO.readInt(inputStream));
    }

    /**
     * Adding, removing or reordering a value here must be matched in readFrom, or saved friends
     * load with shifted values; FriendManager stores lists of these entries in its save blocks.
     */
    public final void writeTo(final OutputStream outputStream) throws IOException {
        DataIO.writeString(outputStream, UrlText.textOf(this.friendName));
        DataIO.writeInt(outputStream, this.status.getValue());
        DataIO.writeInt(outputStream, this.points.getValue());
        DataIO.writeInt(outputStream, this.rank.getValue());
        DataIO.writeString(outputStream, UrlText.textOf(this.profile));
        DataIO.writeInt(outputStream, this.score.getValue());
        DataIO.writeInt(outputStream, this.group.getValue());
        DataIO.writeInt(outputStream, this.category.getValue());
        DataIO.writeInt(outputStream, this.lineIndex.getValue());
        DataIO.writeInt(outputStream, this.imageIndexA.getValue());
        DataIO.writeInt(outputStream, this.imageIndexB.getValue());
        DataIO.writeInt(outputStream, this.imageIndexC.getValue());
        DataIO.writeInt(outputStream, this.imageIndexD.getValue());
        DataIO.writeInt(outputStream, this.imageSlot.getValue());
        DataIO.writeInt(outputStream, this.hatIndex.getValue());
        DataIO.writeInt(outputStream, this.costumeIndex.getValue());
        DataIO.writeString(outputStream, UrlText.textOf(this.message));
        DataIO.writeInt(outputStream, this.typeA.getValue());
        DataIO.writeInt(outputStream, this.typeB.getValue());
        DataIO.writeInt(outputStream, this.typeC.getValue());
        DataIO.writeInt(outputStream, this.extraA.getValue());
        DataIO.writeInt(outputStream, this.extraB.getValue());
        DataIO.writeInt(outputStream, this.extraC.getValue());
        DataIO.writeInt(outputStream, this.extraD.getValue());
        DataIO.writeLong(outputStream, this.timeA.getValue());
        DataIO.writeLong(outputStream, this.timeB.getValue());
        DataIO.writeInt(outputStream, this.resultA.getValue());
        DataIO.writeInt(outputStream, this.resultB.getValue());
        DataIO.writeInt(outputStream, this.mode.getValue());
    }
}
