package app.game;

import game2.Game;
import ralrarex.android.util.StringUtil;

public final class Task extends Entity {
    public boolean unlocked;
    public String title;
    public int goal;
    private int[] requirements;
    public int reward;
    public boolean done;
    public int state;
    /** The same as state (1 when the piece is had) and unlocked (a new piece not yet looked at); set together with them by sync(). */
    public int lifeState;
    public boolean isNew;
    /** The same as done: the piece was bought (set together with it by sync()). */
    public boolean purchased;
    /** Column 2 (goal) as the clothing slot type and column 4 (reward) as the side that may wear it (2 both). */
    public int type, side;

    public Task() {
    }

    /**
     * State starts at 1 when flag 1 is set, otherwise 0; a row needs at least six columns.
     */
    public Task(String s) {
        String as[] = StringUtil.split(s, "\t", true, false);
        key = Integer.parseInt(as[0]);
        title = as[1];
        goal = Integer.parseInt(as[2]);
        requirements = Game.parseIntList(as[3]);
        reward = Integer.parseInt(as[4]);
        extra = Integer.parseInt(as[5]);
        done = false;
        state = 0;
        if(hasFlag(1)) {
            state = 1;
        }
        type = goal;
        side = reward;
        sync();
    }

    /** Brings lifeState and isNew in line with state and unlocked after they were set. */
    public final void sync() {
        lifeState = state;
        isNew = unlocked;
        purchased = done;
    }

    /**
     * Returns -1 for an index past the end of requirements; a negative index throws.
     */
    public final int requirementAt(int i) {
        return i >= requirements.length ? -1 : requirements[i];
    }
}
