/*
 * Holds one task row parsed from tab-separated text, with a list of target values. A 1-based index
 * selects the current target and bonus counts progress toward it. reset must run before the peek
 * methods, because index starts at 0 and values[index - 1] would then read values[-1] and throw.
 */
package app.game;

import game2.Game;
import ralrarex.android.util.StringUtil;

public final class TaskRecord extends Entity {
    public static Game gameData;
    public int         selected;
    public int         index;
    public int         bonus;
    public final int   maxTasks = 99;
    public String      name;
    public int         reward;
    public int         timeLimit;
    public int[]       values;

    public TaskRecord() {
    }

    public TaskRecord( int id, String line ) {
        this.key = id;
        if (gameData == null) {
            gameData = Game.getInstance();
        }

        String[] parts = StringUtil.split( line, "\t", true, false );

        this.key = Integer.parseInt( parts[0] );
        this.name = parts[1];
        this.reward = Integer.parseInt( parts[2] );
        this.timeLimit = Integer.parseInt( parts[3] );
        this.values = Game.parseIntArray( parts[4] );
        this.extra = Integer.parseInt( parts[5] );
    }

    public final void reset() {
        this.selected = 0;
        if (this.hasFlag( 1 )) {
            this.selected = 1;
        }

        // index is 1-based, so 1 selects values[0].
        this.index = 1;
    }

    public final int getNextIndex() {
        // Reports the following index without moving index.
        return this.index + 1;
    }

    public final int getIndex() {
        return this.index;
    }

    /** Value for the current index, or Integer.MAX_VALUE past the end of the list. */
    public final int peekValue() {
        return this.index - 1 >= this.values.length ? Integer.MAX_VALUE : this.values[this.index - 1];
    }

    public final int peekAdjustedValue() {
        // For example, with values {5, 8}, index 1 and bonus 2, this returns 3; past the end of
        // values it returns 0.
        return this.index - 1 >= this.values.length ? 0 : this.values[this.index - 1] - this.bonus;
    }

    /** Increments the bonus, bounded by the current value. */
    public final void advance() {
        // Past the end of values the cap is Integer.MAX_VALUE, so bonus keeps rising; with a
        // target of 5 it stops at 5.
        this.bonus = Game.min( this.bonus + 1, this.peekValue() );
    }
}
