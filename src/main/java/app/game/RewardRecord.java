/*
 * Holds one reward row parsed from tab-separated text: a type, a count, a level range, weight and
 * chance values, and an int list of item ids.
 */
package app.game;

import game2.Game;
import ralrarex.android.util.StringUtil;

public final class RewardRecord extends Entity {
    public static Game gameData;

    public int         typeId;
    public int         count;
    public int         minLevel;
    public int         maxLevel;
    public int         weight;
    public int         chance;
    public int[]       itemIds;

    public RewardRecord() {
    }

    public RewardRecord( int id, String line ) {
        this.key = id;
        if (gameData == null) {
            gameData = Game.getInstance();
        }

        String[] parts = StringUtil.split( line, "\t", true, false );

        // Nine columns are required; column 7 becomes itemIds through Game.parseIntArray, and the
        // key comes from column 0.
        this.key = Integer.parseInt( parts[0] );
        this.typeId = Integer.parseInt( parts[1] );
        this.count = Integer.parseInt( parts[2] );
        this.minLevel = Integer.parseInt( parts[3] );
        this.maxLevel = Integer.parseInt( parts[4] );
        this.weight = Integer.parseInt( parts[5] );
        this.chance = Integer.parseInt( parts[6] );
        this.itemIds = Game.parseIntArray( parts[7] );
        this.extra = Integer.parseInt( parts[8] );
    }
}
