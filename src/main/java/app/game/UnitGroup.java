/*
 * Reads a group row and finds its units by scanning game.heroes for a groupId equal to key.
 * listUnits is the base that allFinished and nextEndTime walk. listSupportingUnits filters the
 * same scan further. computeReward turns the group's minute span and a battle unit's first equip
 * slot into whole minutes of seconds. displayLabel formats displayName with a string taken from
 * the friend clear flags.
 */
package app.game;

import app.battle.UnitState;
import game2.Game;
import java.util.Vector;
import ralrarex.android.math.Interpolation;
import ralrarex.android.util.StringUtil;

/**
 * A unit group read from a tab-separated row. Units belong to it when their groupId equals this
 * group's key, not its index.
 */
public final class UnitGroup extends Entity {
    /**
     * Shared by every instance and set by the first row constructor that finds it null.
     */
    public static Game game;

    public static final String[] modeNames = { "通常", "与好友协助" };

    public String displayName;
    public int kind;
    public int startMinute;
    public int endMinute;
    public int stepSize;
    public int[][] members;
    public int rewardBase;

    public boolean initialized;

    public int index;
    public int choice;

    public UnitGroup() {
    }

    public UnitGroup(int i, String info) {
        if (game == null)
            game = Game.getInstance();
        index = i;
        String[] d = StringUtil.split(info, "\t", true, false);
        key = Integer.parseInt(d[0]);
        displayName = d[1];
        kind = Integer.parseInt(d[2]);
        startMinute = Integer.parseInt(d[3]);
        endMinute = Integer.parseInt(d[4]);
        stepSize = Integer.parseInt(d[5]);
        members = RangeTable.parseRanges(d[6]);
        rewardBase = Integer.parseInt(d[7]);
        extra = Integer.parseInt(d[8]);
    }

    /**
     * Returns 0 when the first equip slot is empty. Otherwise it interpolates up to a fifth of the
     * start-to-end span in seconds over (key + 1) * 5 steps, halves it for level type 0 and
     * rounds down to a whole minute, so 125 becomes 120.
     */
    public final long computeReward(app.battle.Unit u) {
        long reward = 0L;
        // Key 0 gives 5 steps and key 3 gives 20.
        int levelIdx = (key + 1) * 5;
        UnitState s = u.equipSlots[0];
        if (s != null) {
            // With startMinute 10 and endMinute 60, base is 600 and the upper bound is (3600 -
            // 600) / 5 = 600 seconds.
            long base = startMinute * 60;
            long value = Interpolation.interpolateLong(0L, (endMinute * 60 - base) / 5L, levelIdx,
                    s.position + s.level.durability);
            // Halving comes before rounding. An interpolated 250 becomes 125 and then 120 for kind
            // 0, and 240 for any other kind.
            reward = (s.level.kind == 0 ? value / 2L : value) / 60L * 60L;
        }
        return reward;
    }

    public final void reset() {
        choice = 0;
        if (hasFlag(1))
            choice = 1;
        initialized = true;
    }

    /**
     * Keeps heroes of this group whose status is 1, which Unit.reset sets when hasFlag(1) holds.
     * In a kind 1 group, a hero also needs game.allValid to accept its actionsA.
     */
    public final Vector<Unit> listSupportingUnits() {
        Vector<Unit> result = new Vector<>();
        for (int i = 0; i < game.heroes.length; i++) {
            if (game.heroes[i] == null) {
                // 除外
            } else if (key != game.heroes[i].groupId) {
                // 除外
            } else if (game.heroes[i].status != 1) {
                // 除外
            } else if (kind == 1 && !game.allValid(game.heroes[i].actionsA)) {
            } else {
                result.addElement(game.heroes[i]);
            }
        }
        return result;
    }

    /**
     * Every non-null hero whose groupId equals key, in heroes order.
     */
    public final Vector<Unit> listUnits() {
        Vector<Unit> result = new Vector<>();
        for (int i = 0; i < game.heroes.length; i++) {
            if (game.heroes[i] == null) {
                // 除外
            } else if (key != game.heroes[i].groupId) {
                // 除外
            } else {
                result.addElement(game.heroes[i]);
            }
        }
        return result;
    }

    /**
     * A unit counts as finished once it has a clear at any of the three difficulties. An empty
     * group returns true.
     */
    public final boolean allFinished() {
        boolean result = false;
        Vector<Unit> units = listUnits();
        for (int i = 0; i < units.size(); i++) {
            Unit u = units.elementAt(i);
            if (u.isNormalCleared())
                continue;
            if (u.isHardCleared())
                continue;
            if (u.isSuperCleared())
                continue;
            return false;
        }
        result = true;
        return result;
    }

    public final long durationTicks() {
        // Only endMinute is converted to seconds, so 30 gives 1800. startMinute is not subtracted.
        return endMinute * 60;
    }

    public final String displayLabel() {
        // When strings[1] has no characters, a fixed placeholder is shown. Otherwise displayName
        // is used as the pattern for that string.
        if (app.friend.FriendManager.clearFlags().store.strings[1].length() == 0)
            return "？？？？？";
        return StringUtil.format(displayName, app.friend.FriendManager.clearFlags().store.strings[1]);
    }

    public final long nextEndTime() {
        Vector<Unit> units = listUnits();
        for (int i = 0; i < units.size(); i++) {
            Unit u = units.elementAt(i);
            // Returns the first positive value in listUnits order. At 23:00:00 a unit with an
            // actionsA row whose column 1 is 10 gives 59 * 60 + 60 = 3600 seconds.
            if (u.timeUntilEnd() > 0)
                return u.timeUntilEnd();
        }
        return -1;
    }
}
