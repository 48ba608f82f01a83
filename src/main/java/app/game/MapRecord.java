/*
 * Holds one map row parsed from tab-separated text: a label and two range tables. conditionId is
 * set to the gridB table, and selectedIndex is the only field changed after parsing.
 */
package app.game;

import game2.Game;
import ralrarex.android.util.StringUtil;

public final class MapRecord extends Entity {
    public static Game gameData;

    public int         selectedIndex;
    public String      label;
    public int[][]     gridA;
    public int[][]     gridB;
    /** The same table as gridB: the conditions that complete the guidance (Game.isConditionMet). */
    public int[][]     conditionId;

    public MapRecord() {
    }

    /** Inflate this record from a tab-delimited row. */
    public MapRecord( String line ) {
        if (gameData == null) {
            gameData = Game.getInstance();
        }

        String[] parts = StringUtil.split( line, "\t", true, false );

        // Five columns are required; gridA and gridB are parsed by RangeTable.parseRanges, and the
        // key comes only from column 0.
        this.key = Integer.parseInt( parts[0] );
        this.label = parts[1];
        this.gridA = RangeTable.parseRanges( parts[2] );
        this.gridB = RangeTable.parseRanges( parts[3] );
        this.extra = Integer.parseInt( parts[4] );
        this.conditionId = this.gridB;
    }

    public final void setSelectedIndex( int index ) {
        this.selectedIndex = index;
    }
}
