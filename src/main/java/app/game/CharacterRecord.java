/*
 * Holds one character row parsed from tab-separated text, its saved progress, and the logic that
 * draws it. The constructor fills the static columns, while stage, progress and locked form the
 * mutable state. resetState or activate sets that state, and readState and writeState move it
 * through streams in one fixed order. draw chooses between a fixed effect animation and a
 * character composed from equipment slots, reading both from the shared Game that the first
 * constructed record looks up.
 */
package app.game;

import game2.Game;
import ralrarex.android.ui.Canvas;
import ralrarex.android.util.NetworkState;
import ralrarex.android.util.DataIO;
import ralrarex.android.util.StringUtil;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class CharacterRecord extends Entity {
    public static Game     gameData;

    /**
     * The two entries go through NetworkState.localize when the class is initialised; the other
     * two tables are used as literal text.
     */
    public static final String[] GENDER_NAMES = new String[]{
        NetworkState.localize("\u7537"), NetworkState.localize("\u5973")
    };

    public static final String[] WORK_TYPES = new String[]{
        "力气活儿", "田地活儿", "鱼", "挖洞"
    };

    public static final String[] STAT_NAMES = new String[]{
        "HP", "力量", "防御", "人气"
    };

    public int             stage;
    public int             progress;
    public boolean         locked;
    public int             ownerId;
    public String          title;
    public int             category;
    public int             skillIds[];
    public int             baseAttack;
    public int             baseDefense;
    public int             baseSpeed;
    public int             weaponId;
    public int             armorId;
    public int             accessoryId;
    public int             costGold;
    public int             actionType;
    public int             actionCount;
    public int             trainingIndex;
    public int             growthRate;
    public float           growthFactor;
    public int             strength;
    public int             agility;
    public int             intelligence;
    public int             luck;
    public int[][]         attackFrames;
    public int[][]         defendFrames;
    public int             maxHp;
    public int             maxMp;
    public int[][]         specialFrames;
    public int             rank;

    public CharacterRecord() {
    }

    /**
     * Needs 26 tab-separated columns, indexes 0 to 25; column 3 becomes an int list and columns
     * 20, 21 and 24 become range tables.
     */
    public CharacterRecord( int id, String line ) {
        this.ownerId = id;
        if (gameData == null) {
            gameData = Game.getInstance();
        }

        String[] parts = StringUtil.split( line, "\t", true, false );

        this.key = Integer.parseInt( parts[0] );
        this.title = parts[1];
        this.category = Integer.parseInt( parts[2] );
        this.skillIds = Game.parseIntArray( parts[3] );
        this.baseAttack = Integer.parseInt( parts[4] );
        this.baseDefense = Integer.parseInt( parts[5] );
        this.baseSpeed = Integer.parseInt( parts[6] );
        this.weaponId = Integer.parseInt( parts[7] );
        this.armorId = Integer.parseInt( parts[8] );
        this.accessoryId = Integer.parseInt( parts[9] );
        this.costGold = Integer.parseInt( parts[10] );
        this.actionType = Integer.parseInt( parts[11] );
        this.actionCount = Integer.parseInt( parts[12] );
        this.trainingIndex = Integer.parseInt( parts[13] );
        this.growthRate = Integer.parseInt( parts[14] );
        this.growthFactor = Float.parseFloat( parts[15] );
        this.strength = Integer.parseInt( parts[16] );
        this.agility = Integer.parseInt( parts[17] );
        this.intelligence = Integer.parseInt( parts[18] );
        this.luck = Integer.parseInt( parts[19] );
        this.attackFrames = RangeTable.parseRanges( parts[20] );
        this.defendFrames = RangeTable.parseRanges( parts[21] );
        this.maxHp = Integer.parseInt( parts[22] );
        this.maxMp = Integer.parseInt( parts[23] );
        this.specialFrames = RangeTable.parseRanges( parts[24] );
        this.extra = Integer.parseInt( parts[25] );
    }

    /**
     * A record starts locked at stage 0 unless hasFlag(1) holds, in which case it starts unlocked
     * at stage 1.
     */
    public final void resetState() {
        this.locked = true;
        this.stage = 0;
        if (this.hasFlag( 1 )) {
            this.stage = 1;
            this.locked = false;
        }
    }

    /**
     * Reads a short, an int and a boolean, the same order writeState uses; both methods must
     * change together or saved data will be misread.
     */
    public final void readState( InputStream in ) {
        this.stage = DataIO.readShort( in );
        this.progress = DataIO.readInt( in );
        this.locked = DataIO.readBoolean( in );
    }

    /**
     * The stream is named in but is written to: stage as a short, progress as an int, then locked.
     */
    public final void writeState( OutputStream in ) throws IOException {
        DataIO.writeShort( in, this.stage );
        DataIO.write( in, this.progress );
        DataIO.write( in, this.locked );
    }

    public final void draw( Canvas g, int x, int y, int turnIndex, int frame ) {
        // actionType -1 draws the composed character from its equipment; -2, -3 and -4 each draw
        // one of a fixed pair of effect frames; any other value goes to drawEffect.
        if (this.actionType != -1) {
            if (this.actionType == -2) {
                // Within each pair the second frame shows when turnIndex % 4 is 2, for example
                // turnIndex 6; a negative turnIndex gives a negative remainder in Java, so it
                // never selects that frame.
                if (turnIndex % 4 == 2) {
                    // The modulo wraps the running frame counter into the sheet's length: frame 7
                    // on a 3-frame animation shows frame 1.
                    gameData.effectSheets.frames[96].draw( g, x, y, gameData.effectSheets.images, frame % gameData.effectSheets.frames[96].getFrameCount() );
                } else {
                    gameData.effectSheets.frames[95].draw( g, x, y, gameData.effectSheets.images, frame % gameData.effectSheets.frames[95].getFrameCount() );
                }
            } else if (this.actionType == -3) {
                if (turnIndex % 4 == 2) {
                    gameData.effectSheets.frames[105].draw( g, x, y, gameData.effectSheets.images, frame % gameData.effectSheets.frames[105].getFrameCount() );
                } else {
                    gameData.effectSheets.frames[104].draw( g, x, y, gameData.effectSheets.images, frame % gameData.effectSheets.frames[104].getFrameCount() );
                }
            } else if (this.actionType == -4) {
                if (turnIndex % 4 == 2) {
                    gameData.effectSheets.frames[119].draw( g, x, y, gameData.effectSheets.images, frame % gameData.effectSheets.frames[119].getFrameCount() );
                } else {
                    gameData.effectSheets.frames[118].draw( g, x, y, gameData.effectSheets.images, frame % gameData.effectSheets.frames[118].getFrameCount() );
                }
            } else if (turnIndex % 4 == 2) {
                gameData.drawEffect( g, x, y, 51, this.actionType );
            } else {
                gameData.drawEffect( g, x, y, 57, this.actionType );
            }
        } else {
            int costType;

            // For each slot, -1 means empty and yields a parameter of -1. Any other value must be
            // a valid index into gameData.events (the clothing parts).
            if (this.weaponId != -1) {
                // costType and costParam both come from the weaponId entry, at positions 0 and 1
                // of its requirements.
                costType = gameData.events[this.weaponId].requirementAt( 0 );
            } else {
                costType = -1;
            }

            int costParam;
            if (this.weaponId != -1) {
                costParam = gameData.events[this.weaponId].requirementAt( 1 );
            } else {
                costParam = -1;
            }

            int weaponSubtype;
            if (this.baseSpeed != -1) {
                weaponSubtype = gameData.events[this.baseSpeed].requirementAt( 0 );
            } else {
                weaponSubtype = -1;
            }

            int earringId;
            if (this.armorId != -1) {
                earringId = gameData.events[this.armorId].requirementAt( 0 );
            } else {
                earringId = -1;
            }

            int ringId;
            if (this.accessoryId != -1) {
                ringId = gameData.events[this.accessoryId].requirementAt( 0 );
            } else {
                ringId = -1;
            }

            int amulet;
            if (this.costGold != -1) {
                amulet = gameData.events[this.costGold].requirementAt( 0 );
            } else {
                amulet = -1;
            }

            // turnIndex also picks the motion in motionBank, so it must be a valid index there;
            // the last argument is 0 whenever costType is not -1 and -1 otherwise.
            gameData.drawCharacter( g, this.key, x, y, turnIndex, frame % gameData.motionBank.frames[turnIndex].getFrameCount(), costType, this.baseDefense, weaponSubtype, earringId, costParam, ringId, amulet, costType != -1 ? 0 : -1 );
        }
    }

    public final int getStatByIndex( int idx ) {
        // Indexes 0 to 3 map to strength, agility, intelligence and luck; any other index,
        // negative ones included, gives 0.
        return idx == 0 ? this.strength : (idx == 1 ? this.agility : (idx == 2 ? this.intelligence : (idx == 3 ? this.luck : 0)));
    }

    /**
     * Only stage changes; locked keeps whatever value it had.
     */
    public final void activate() {
        this.stage = 1;
    }

    public final int getCategoryCode() {
        // Swaps categories 1 and 2 (1 gives 2, 2 gives 1); every other category gives 0.
        return this.category == 1 ? 2 : (this.category == 2 ? 1 : 0);
    }

    public final String getTitle() {
        return this.title;
    }

    public final int getActionCount() {
        return this.actionCount;
    }

    /** Records have no scale column: they are drawn at full size (percent). */
    public final int getScale() {
        return 100;
    }

    /** The scale an item slot draws this record at: getScale(). */
    public final int getItemId() {
        return getScale();
    }

    /** The slot's overlay frame: none (-1), records have no held item. */
    public final int getItemCount() {
        return -1;
    }
}
