package app.game;

/**
 * Base of every table row in this package: the row's key (column 0, the index that
 * Game.createTypedArray files the row under) and its flag bits (the last column).
 */
public abstract class Entity {
    public int key;
    public int extra;

    /** True when the row's flags hold any bit of flag, e.g. hasFlag(1) for "available from the start". */
    public final boolean hasFlag(int flag) {
        return (extra & flag) != 0;
    }

    /** The same as hasFlag. */
    public final boolean rollChance(int flag) {
        return hasFlag(flag);
    }
}
