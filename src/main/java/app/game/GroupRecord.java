/*
 * Describes one group row parsed from tab-separated text, and totals the scores of the units the
 * shared Game keeps for that group, looked up by the record's key.
 */
package app.game;

import app.battle.Unit;
import game2.Game;
import java.util.Vector;
import ralrarex.android.util.StringUtil;

public final class GroupRecord extends Entity {
    public static Game gameData;

    public int         unitCount;
    public int         rewardId;
    public int         groupId;
    /** The same as groupId: kind 1 rows are team squads. */
    public int         kind;

    public GroupRecord() {
    }

    public GroupRecord( int id, String line ) {
        this.key = id;
        if (gameData == null) {
            gameData = Game.getInstance();
        }

        String[] parts = StringUtil.split( line, "\t", true, false );

        // Only three columns are read: key, groupId and extra.
        this.key = Integer.parseInt( parts[0] );
        this.groupId = Integer.parseInt( parts[1] );
        this.extra = Integer.parseInt( parts[2] );
        this.kind = this.groupId;
    }

    /** Sums the slot totals of the units listed for this group. */
    public final int sumScores() {
        // key must be a valid index into cellUnits, and the entry must be a non-null Vector; an
        // empty group sums to 0.
        Vector<Unit> members = gameData.cellUnits[this.key];
        int total = 0;
        for (int i = 0; i < members.size(); i++) {
            total += members.elementAt(i).getSlotTotal();
        }
        return total;
    }
}
