/*
 * Holds one NPC or item row parsed from tab-separated text: its name, icon path, prices and flags.
 * production is derived at parse time from the cost column.
 */
package app.game;

import game2.Game;
import ralrarex.android.util.StringUtil;

public final class NpcRecord extends Entity {
    public static Game gameData;

    public String      name;
    public String      iconPath;
    public int         rarity;
    public int         cost;
    public int         sellPrice;
    public int         maxStack;
    public int         category;
    public int         flags;
    /** Column 4 (cost) as what one queued row of this bonus adds to Game.totalProduction. */
    public int         production;

    public NpcRecord() {
    }

    public NpcRecord( String line ) {
        if (gameData == null) {
            gameData = Game.getInstance();
        }

        String[] parts = StringUtil.split( line, "\t", true, false );

        // Ten columns are required, read in the order of the assignments below; there is no id
        // argument, so key comes from column 0.
        this.key = Integer.parseInt( parts[0] );
        this.name = parts[1];
        this.iconPath = parts[2];
        this.rarity = Integer.parseInt( parts[3] );
        this.cost = Integer.parseInt( parts[4] );
        this.sellPrice = Integer.parseInt( parts[5] );
        this.maxStack = Integer.parseInt( parts[6] );
        this.category = Integer.parseInt( parts[7] );
        this.flags = Integer.parseInt( parts[8] );
        this.extra = Integer.parseInt( parts[9] );
        // An int copy made once: changing cost later does not change production.
        this.production = this.cost;
    }
}
