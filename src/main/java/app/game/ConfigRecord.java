/*
 * Holds one configuration row, parsed from tab-separated text into a type, a position, a size, a
 * cooldown, damage and a range. On first use it also fetches the shared Game instance.
 */
package app.game;

import game2.Game;
import ralrarex.android.util.StringUtil;

public final class ConfigRecord extends Entity {
    public static Game gameData;

    public int         typeId;
    public int         posX;
    public int         posY;
    public int         width;
    public int         height;
    public int         cooldown;
    public int         damage;
    public int         range;

    public ConfigRecord() {
    }

    /** Inflate this record from a tab-delimited row. */
    public ConfigRecord( String line ) {
        if (gameData == null) {
            gameData = Game.getInstance();
        }

        String[] parts = StringUtil.split( line, "\t", true, false );

        this.key = Integer.parseInt( parts[0] );
        this.typeId = Integer.parseInt( parts[1] );
        this.posX = Integer.parseInt( parts[2] );
        this.posY = Integer.parseInt( parts[3] );
        this.width = Integer.parseInt( parts[4] );
        this.height = Integer.parseInt( parts[5] );
        this.cooldown = Integer.parseInt( parts[6] );
        this.damage = Integer.parseInt( parts[7] );
        this.range = Integer.parseInt( parts[8] );
        this.extra = Integer.parseInt( parts[9] );
    }
}
