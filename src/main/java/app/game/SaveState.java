/*
 * Tracks one timed battle slot: the units assigned to it, the remaining time, and a state and
 * mode. applyBattle starts a run from a UnitGroup, and isActive and reset use timeLeft -1 to mean
 * idle. read and write move the slot through a byte stream, resolving units by id through the
 * shared Game. units is only created by read, so read or an outside assignment must come before
 * applyBattle, write or totalScore.
 */
package app.game;

import app.battle.Unit;
import game2.Game;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import ralrarex.android.util.DataIO;
import ralrarex.android.util.StringUtil;

public final class SaveState extends Entity {
    public static Game  gameData;

    public int          version;
    public long         timeLeft;
    public int          state;
    public Vector<Unit> units;
    public int          mode;
    public int id;

    public SaveState() {
    }

    public SaveState( int id, String line ) {
        this.key = id;
        if (gameData == null) {
            gameData = Game.getInstance();
        }

        String[] parts = StringUtil.split( line, "\t", true, false );

        this.key = Integer.parseInt( parts[0] );
        this.id = Integer.parseInt( parts[1] );
        this.extra = Integer.parseInt( parts[2] );
    }

    public final void applyBattle( UnitGroup group ) {
        // The time starts at the group's duration and each assigned unit's computeReward is
        // subtracted from it, so a stronger team shortens the wait.
        this.state = group.key;
        this.timeLeft = group.durationTicks();

        for (int i = 0; i < this.units.size(); i++) {
            Unit unit = this.units.elementAt(i);
            this.timeLeft -= group.computeReward( unit );
        }
    }

    /**
     * The layout is: short version, short mode, long timeLeft, int state, a one-byte unit count,
     * then one int id per unit; write produces the same order.
     */
    public final void read( InputStream in ) {
        this.version = DataIO.readShort( in );
        this.mode = DataIO.readShort( in );
        this.timeLeft = DataIO.readLong( in );

        this.state = DataIO.readInt( in );
        this.units = new Vector<>();
        byte count = DataIO.readByte( in );

        for (int i = 0; i < count; i++) {
            int unitId = DataIO.readInt( in );
            // Units are stored as ids and looked up again through findItem, so the saved data
            // holds references, not unit contents.
            Unit unit = gameData.findItem( unitId );
            this.units.addElement( unit );
        }
    }

    public final void write( OutputStream out ) throws IOException {
        DataIO.writeShort( out, this.version );
        DataIO.writeShort( out, this.mode );
        DataIO.write( out, this.timeLeft );
        DataIO.write( out, this.state );
        // The count is written as one byte, matching the readByte in read.
        out.write( (byte)this.units.size() );

        for (int i = 0; i < this.units.size(); i++) {
            DataIO.write( out, this.units.elementAt(i).id );
        }
    }

    public final boolean isActive() {
        // -1, the value reset sets, and anything below it mean the slot is idle.
        return this.timeLeft > -1L;
    }

    public final void reset() {
        this.timeLeft = -1L;
        this.state = -1;
        Game gd = gameData;
        // mode 2 is cleared back to 0, together with version, only when the game is not a trial.
        if (!Game.isTrial() && this.mode == 2) {
            this.version = 0;
            this.mode = 0;
        }
    }

    public final int totalScore() {
        int total = 0;
        // An empty unit list totals 0.
        for (int i = 0; i < this.units.size(); i++) {
            total += this.units.elementAt(i).getSlotTotal();
        }
        return total;
    }

    /** 100 for each started hour of the remaining time. */
    public final int getCost() {
        // Integer division truncates: 0 gives 100, 3599 gives 100, and 3600 gives 200; an idle -1
        // also gives 100.
        return (int)((this.timeLeft / 3600L + 1L) * 100L);
    }
}
