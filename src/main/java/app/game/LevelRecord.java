/*
 * Holds one level or product row parsed from tab-separated text: costs, limits, an int list and a
 * range table. members and iconIndex are derived from the parsed values rather than read from
 * their own columns, and markLoaded is the one state change.
 */
package app.game;

import game2.Game;
import ralrarex.android.util.StringUtil;

public final class LevelRecord extends Entity {
    public static Game       gameData;

    public String            name;
    public int               cost;
    public int               duration;
    public int[]             dropIds;
    /** The same as dropIds: the materials (Game.energies) a product is made of. */
    public int[]             members;
    public int[][]           layout;
    public int rank;
    public int stars;
    public int maxCount;
    public int loaded;
    /** The frame of the product's icon: its key. */
    public int iconIndex;

    public LevelRecord() {
    }

    public LevelRecord( int id, String line ) {
        this.key = id;
        if (gameData == null) {
            gameData = Game.getInstance();
        }

        String[] parts = StringUtil.split( line, "\t", true, false );

        // Columns come in the order key, name, cost, duration, maxCount, rank, stars, list,
        // layout, extra; maxCount sits before rank, and ten columns are required.
        this.key = Integer.parseInt( parts[0] );
        this.name = parts[1];
        this.cost = Integer.parseInt( parts[2] );
        this.duration = Integer.parseInt( parts[3] );
        this.maxCount = Integer.parseInt( parts[4] );
        this.rank = Integer.parseInt( parts[5] );
        this.stars = Integer.parseInt( parts[6] );
        this.dropIds = Game.parseIntArray( parts[7] );
        // members refers to the same array as dropIds, not a copy, so writing an element through
        // either field changes both.
        this.members = this.dropIds;
        this.layout = RangeTable.parseRanges( parts[8] );
        this.extra = Integer.parseInt( parts[9] );
        this.iconIndex = this.key;
    }

    /** Sets the loaded flag. */
    public final void markLoaded() {
        this.loaded = 1;
    }
}
