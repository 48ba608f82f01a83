package app.game;

import game2.Game;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import ralrarex.android.util.DataIO;
import ralrarex.android.util.StringUtil;

/**
 * Stage data read from one tab-separated row, plus per-play progress that readState and writeState
 * persist. key and extra are filled in here but declared on Entity.
 */
public final class Unit extends Entity {
    public static Game game;

    public static final String[] aiNames = { "AI_ランダム", "AI_弱点を狙う", "AI_HP低い人狙う", "AI_集中攻撃" };

    public int index;

    public int groupId;
    public int kind;

    public int speed;
    public int attack;
    public int defense;
    public int hp;
    public int luck;
    public int delay;
    public int delayLast;
    public int gainA;
    public int gainB;
    public int gainC;
    public int gainD;
    public int dropRate;
    public int dropBase;
    public int assistRate;

    // rows of [weight, item index]
    public int[][] primarySkills;

    public int backupIndex;

    public int[][] secondarySkills;
    public int maxTurns;

    public int rewardA;
    public int rewardB;
    public int timeMul;
    public int rewardC;
    public long rewardLong;
    public int fairness;
    public int extraRate;

    public int[][] actionsA;
    public int[][] actionsB;
    public int[][] actionsC;
    public int capture;
    public int[][] actionsD;
    public int finalGate;

    public int[][] partySlots;
    public int[][] backupSlots;

    public boolean ready;
    public int status;

    public boolean ended;
    public int clearedNormal;
    public int clearedHard;
    public int clearedSuper;
    public int lastCounted;
    public long elapsed;
    public boolean lost;
    public boolean pending;
    public long startTime;
    public long bestNormal;
    public long bestHard;
    public long bestSuper;
    /** The same as pending: a result not yet seen (set together with it); the menu marks such stages. */
    public boolean isNew;
    /** Column 18 (backupIndex): -1 when the stage has no fixed backup. */
    public int targetId;
    /** Column 33 (finalGate) as the command id that must be actionable before a friend-mode stage is marked. */
    public int actionId;
    /** As the rules of the battle it sets (Game.stage): kind as the spawn mode (1 waves), maxTurns as the most summons, extraRate/fairness as the chance and rule (aiNames) of aimed attacks, gainA..gainD as the HP rates (base, special, awakened, percent) and the bond gain. */
    public int mode, maxCount, targetRate, targetRule, baseHpRate, specialHpRate, awakenedHpRate, bondGain;
    /** Summons so far in the battle under way (startBattle clears it). */
    public int spawnedCount;

    public Unit() {
    }

    /**
     * info needs at least 37 tab-separated columns (0 to 36). A short row throws
     * ArrayIndexOutOfBoundsException and a non-numeric cell throws NumberFormatException. The
     * shared Game is cached on first construction, and buildItems reads it.
     */
    public Unit(int index, String info) {
        if (game == null)
            game = Game.getInstance();
        this.index = index;
        String[] d = StringUtil.split(info, "\t", true, false);
        key = Integer.parseInt(d[0]);
        groupId = Integer.parseInt(d[1]);
        kind = Integer.parseInt(d[2]);
        speed = Integer.parseInt(d[3]);
        attack = Integer.parseInt(d[4]);
        defense = Integer.parseInt(d[5]);
        hp = Integer.parseInt(d[6]);
        luck = Integer.parseInt(d[7]);
        delay = Integer.parseInt(d[8]);
        delayLast = Integer.parseInt(d[9]);
        gainA = Integer.parseInt(d[10]);
        gainB = Integer.parseInt(d[11]);
        gainC = Integer.parseInt(d[12]);
        gainD = Integer.parseInt(d[13]);
        dropRate = Integer.parseInt(d[14]);
        dropBase = Integer.parseInt(d[15]);
        assistRate = Integer.parseInt(d[16]);
        primarySkills = RangeTable.parseRanges(d[17]);
        backupIndex = Integer.parseInt(d[18]);
        secondarySkills = RangeTable.parseRanges(d[19]);
        maxTurns = Integer.parseInt(d[20]);
        rewardA = Integer.parseInt(d[21]);
        rewardB = Integer.parseInt(d[22]);
        timeMul = Integer.parseInt(d[23]);
        rewardC = Integer.parseInt(d[24]);
        rewardLong = Long.parseLong(d[25]);
        fairness = Integer.parseInt(d[26]);
        extraRate = Integer.parseInt(d[27]);
        actionsA = RangeTable.parseRanges(d[28]);
        actionsB = RangeTable.parseRanges(d[29]);
        actionsC = RangeTable.parseRanges(d[30]);
        capture = Integer.parseInt(d[31]);
        actionsD = RangeTable.parseRanges(d[32]);
        finalGate = Integer.parseInt(d[33]);
        partySlots = RangeTable.parseRanges(d[34]);
        backupSlots = RangeTable.parseRanges(d[35]);
        extra = Integer.parseInt(d[36]);
        targetId = backupIndex;
        actionId = finalGate;
        mode = kind;
        maxCount = maxTurns;
        targetRate = extraRate;
        targetRule = fairness;
        baseHpRate = gainA;
        specialHpRate = gainB;
        awakenedHpRate = gainC;
        bondGain = gainD;
    }

    /**
     * Each result row has four entries for the matching input row. Entry 1 is never set, rows
     * whose type is not 18 stay all null, and -1 maps to null.
     */
    private static Character[][] buildItems(int[][] slots) {
        Character[][] itemSlots = new Character[slots.length][4];
        for (int i = 0; i < slots.length; i++) {
            int[] slot = slots[i];
            // only rows of type 18 carry character indices in columns 1 to 3
            if (slot[0] != 18)
                continue;
            itemSlots[i][0] = slot[1] == -1 ? null : game.buildings2[slot[1]];
            itemSlots[i][2] = slot[2] == -1 ? null : game.buildings2[slot[2]];
            itemSlots[i][3] = slot[3] == -1 ? null : game.buildings2[slot[3]];
        }
        return itemSlots;
    }

    /**
     * Upper bound for startTime, at 20 ticks per second. It is rewardLong seconds plus count times
     * minutes for each owned item flagged with bit 29. For example, 2 items of 30 minutes add
     * 2*30*60*20 = 72000 ticks.
     */
    private long maxTicks() {
        long result = 20L * rewardLong;
        for (int i = 0; i < game.buildingList.length; i++) {
            if (game.buildingList[i] == null || game.buildingList[i].count <= 0)
                continue;
            if (!game.buildingList[i].hasFlag(1 << 29))
                continue;
            result += (long) (game.buildingList[i].count * game.buildingList[i].durationMinutes * 60 * 20);
        }
        return result;
    }

    /**
     * Returns null when assistRate is 0, level is negative, or the roll misses. The hit threshold
     * is assistRate + weaknessBoost + the hit bonus of the party character at level. For example,
     * 30 + 10 + 5 = 45, so a roll under 45 hits.
     */
    public final Item pickTarget(int level, int weaknessBoost) {
        if (assistRate == 0)
            return null;
        if (level < 0)
            return null;
        int rate = Game.random(100);
        int threshold = assistRate;
        threshold += weaknessBoost;
        int itemIndex = partySlots[level][1];
        if (itemIndex != -1)
            threshold += game.buildings2[itemIndex].hitRate;
        if (rate >= threshold)
            return null;
        // Gathers distinct items from the primary skills of this unit and of every unit at a lower
        // slot.
        Vector<Item> items = new Vector<>();
        if (kind == 0) {
            for (int s = this.key; s >= 0; s--) {
                Unit u = game.heroes[s];
                for (int k = 0; k < u.primarySkills.length; k++) {
                    int idx = u.primarySkills[k][1];
                    Item item = game.buildingList[idx];
                    if (!items.contains(item))
                        items.addElement(item);
                }
            }
        }
        if (items.isEmpty())
            return null;
        return items.elementAt(Game.random(items.size()));
    }

    /**
     * status becomes 1 only when hasFlag(1) succeeds. Best times, lost and pending are kept.
     */
    public final void reset() {
        status = 0;
        if (hasFlag(1))
            status = 1;
        ready = true;
        clearedNormal = 0;
        clearedHard = 0;
        clearedSuper = 0;
        ended = false;
    }

    /**
     * Field order and widths must stay identical to writeState. status is one signed byte, so only
     * values from -128 to 127 round-trip.
     */
    public final void readState(InputStream in) {
        status = DataIO.readBytes(in, 1)[0];
        ready = DataIO.readBoolean(in);
        clearedNormal = DataIO.readInt(in);
        clearedHard = DataIO.readInt(in);
        clearedSuper = DataIO.readInt(in);
        lost = DataIO.readBoolean(in);
        lastCounted = DataIO.readInt(in);
        pending = DataIO.readBoolean(in);
        isNew = pending;
        startTime = DataIO.readLong(in);
        elapsed = DataIO.readLong(in);
        bestNormal = DataIO.readLong(in);
        bestHard = DataIO.readLong(in);
        bestSuper = DataIO.readLong(in);
        ended = DataIO.readBoolean(in);
    }

    public final void writeState(OutputStream out) throws IOException {
        out.write((byte) status);
        DataIO.writeBoolean(out, ready);
        DataIO.writeInt(out, clearedNormal);
        DataIO.writeInt(out, clearedHard);
        DataIO.writeInt(out, clearedSuper);
        DataIO.writeBoolean(out, lost);
        DataIO.writeInt(out, lastCounted);
        DataIO.writeBoolean(out, pending);
        DataIO.writeLong(out, startTime);
        DataIO.writeLong(out, elapsed);
        DataIO.writeLong(out, bestNormal);
        DataIO.writeLong(out, bestHard);
        DataIO.writeLong(out, bestSuper);
        DataIO.writeBoolean(out, ended);
    }

    /**
     * Row 0 of opponent holds assist indices and row 1 holds a flag per column, so row 1 must be
     * at least as long as row 0. This also zeroes saveData.longs[8], the counter that tickTimer
     * increments.
     */
    public final void startBattle(int[][] opponent) {
        ready = false;
        startTime = 0L;

        game.saveData.longs[8] = 0L;
        spawnedCount = 0;
        lastCounted = 0;
        pending = false;
        isNew = pending;
        lost = false;

        for (int i = 0; i < opponent[0].length; i++) {
            if (opponent[1][i] == 0)
                continue;
            int unitIdx = opponent[0][i];
            game.assists[unitIdx].unlocked = true;
        }
        elapsed = 0;
    }

    /**
     * Same roll as pickTarget, but it uses backupSlots. At the last backup level, a set
     * backupIndex returns that item without rolling.
     */
    public final Item pickBackup(int level, int weaknessBoost) {
        if (assistRate == 0)
            return null;
        if (level < 0)
            return null;
        if (level == backupSlots.length - 1 && backupIndex != -1)
            return game.buildingList[backupIndex];
        int rate = Game.randomInt(100);
        int threshold = assistRate;
        threshold += weaknessBoost;
        int itemIndex = backupSlots[level][1];
        if (itemIndex != -1)
            threshold += game.buildings2[itemIndex].hitRate;
        if (rate >= threshold)
            return null;
        int total = 0;
        for (int i = 0; i < primarySkills.length; i++) {
            total += primarySkills[i][0];
        }

        // weighted pick over the skill rows
        int pick = Game.random(total);
        // For example, weights 3 and 1 give a total of 4: picks 0 to 2 choose the first row and 3
        // chooses the second.
        for (int i = 0; i < primarySkills.length; i++) {
            if (pick < primarySkills[i][0]) {
                int itemIndex2 = primarySkills[i][1];
                return game.buildingList[itemIndex2];
            }
            pick -= primarySkills[i][0];
        }
        return null;
    }

    public final void markPending() {
        pending = true;
        isNew = pending;
    }

    /**
     * Maps columns 1, 2 and 3 of the level's row to positions 0, 2 and 3. Position 1 is always
     * null, and -1 gives null.
     */
    public final Character[] partyItems(int level) {
        int[] slot = partySlots[level];
        return new Character[]{
                slot[1] == -1 ? null : game.buildings2[slot[1]],
                null,
                slot[2] == -1 ? null : game.buildings2[slot[2]],
                slot[3] == -1 ? null : game.buildings2[slot[3]]
        };
    }

    /**
     * The exception is thrown and caught only to print the current stack trace; the bookkeeping
     * runs inside the catch. A countRankedUnits result of 0, 1 or 2 picks the normal, hard or
     * super counter and best time; other values update none of them. Best times keep the largest
     * elapsed.
     */
    public final void recordLoss() {
        try {
            throw new Exception();
        } catch (Exception e) {
            e.printStackTrace();
            int level = Difficulty.countRankedUnits();
            if (level == 0) {
                clearedNormal = Game.min(clearedNormal + 1, Integer.MAX_VALUE);
            }
            if (level == 1) {
                clearedHard = Game.min(clearedHard + 1, Integer.MAX_VALUE);
            }
            if (level == 2) {
                clearedSuper = Game.min(clearedSuper + 1, Integer.MAX_VALUE);
            }
            pending = true;
            isNew = pending;
            lost = true;
            int level2 = Difficulty.countRankedUnits();
            if (level2 == 0 && elapsed > bestNormal)
                bestNormal = elapsed;
            if (level2 == 1 && elapsed > bestHard)
                bestHard = elapsed;
            if (level2 == 2 && elapsed > bestSuper)
                bestSuper = elapsed;
        }
    }

    public final Character[] backupItems(int level) {
        int[] slot = backupSlots[level];
        return new Character[]{
                slot[1] == -1 ? null : game.buildings2[slot[1]],
                null,
                slot[2] == -1 ? null : game.buildings2[slot[2]],
                slot[3] == -1 ? null : game.buildings2[slot[3]]
        };
    }

    /**
     * -1 gives dropBase unchanged. Otherwise the party character's dodgeRate acts as a percentage
     * of dropBase, with 100 used when there is no character or the rate is not positive. For
     * example, 150 with dropBase 40 gives 60.
     */
    public final int attackRange(int value) {
        if (value == -1)
            return 100 * dropBase / 100;
        int skill = partySlots[value][1];
        int result = skill == -1 ? 100 : game.buildings2[skill].dodgeRate;
        if (result <= 0)
            result = 100;
        return result * dropBase / 100;
    }

    /**
     * Does nothing once lost. startTime stops at maxTicks while saveData.longs[8] keeps counting.
     */
    public final void tickTimer() {
        if (lost)
            return;
        startTime = Game.minLong(startTime + 1L, maxTicks());
        game.saveData.longs[8]++;
    }

    public final int backupRange(int level) {
        if (level < 0)
            return 0;
        int skill = backupSlots[level][1];
        int result = skill == -1 ? 100 : game.buildings2[skill].dodgeRate;
        if (result <= 0)
            result = 100;
        return result * dropBase / 100;
    }

    /**
     * Ticks left before maxTicks, converted to seconds. For example, maxTicks 1200 and startTime
     * 200 give 50.
     */
    public final long elapsedTicks() {
        return (maxTicks() - startTime) / 20L;
    }

    /**
     * Never below zero.
     */
    public final int remainingTime() {
        return Game.max(totalTime() - lastCounted, 0);
    }

    /** How much of totalTime() is used up: lastCounted, the part remainingTime() leaves out. */
    public final int getProgress() {
        return lastCounted;
    }

    /**
     * The character's critRate, or 100 when absent or not positive, is taken as a percentage of
     * dropRate and then multiplied by 1 + countRankedUnits. For example, 120 with dropRate 50
     * gives 60, and 180 with 2 ranked.
     */
    public final int partyPower(int setting) {
        if (setting < 0)
            return 0;
        int skill = partySlots[setting][1];
        int result = skill == -1 ? 100 : game.buildings2[skill].critRate;
        if (result <= 0)
            result = 100;
        result = result * dropRate / 100;
        return result += Difficulty.countRankedUnits() * result;
    }

    /**
     * timeMul times the summed amount of enabled type-0 assists. If that sum is not positive, the
     * result is timeMul alone.
     */
    public final int totalTime() {
        int result = timeMul;
        int total = 0;
        for (int i = 0; i < game.assists.length; i++) {
            if (game.assists[i] == null)
                continue;
            if (game.assists[i].type != 0)
                continue;
            if (!game.assists[i].unlocked)
                continue;
            total += game.assists[i].amount;
        }
        return total > 0 ? result * total : result;
    }

    public final int backupPower(int depth) {
        if (depth < 0)
            return 0;
        int result = dropRate;
        int skill = backupSlots[depth][1];
        result = skill == -1 ? 100 : game.buildings2[skill].critRate;
        if (result <= 0)
            result = 100;
        result = result * dropRate / 100;
        return result += Difficulty.countRankedUnits() * result;
    }

    /**
     * Character of the last type-18 row in backupSlots, or null when no row has type 18.
     */
    public final Character lastBackupSkill() {
        for (int i = backupSlots.length - 1; i >= 0; i--) {
            int[] slot = backupSlots[i];
            if (slot[0] == 18)
                return slot[1] == -1 ? null : game.buildings2[slot[1]];
        }
        return null;
    }

    /**
     * The last backup level uses delayLast. Each ranked unit adds 25 and the result is held to 0
     * to 500, so 450 with 3 ranked gives 500.
     */
    public final int delayFor(int difficultyLevel) {
        int base = delay;
        if (difficultyLevel == backupSlots.length - 1)
            base = delayLast;
        else
            base = delay;
        base += 25 * Difficulty.countRankedUnits();
        return Game.clampInt(base, 0, 500);
    }

    public final Character[][] allPartyItems() {
        return buildItems(partySlots);
    }

    public final Character[][] allBackupItems() {
        return buildItems(backupSlots);
    }

    public final int baseDelay() {
        int value = delay;
        value += 25 * Difficulty.countRankedUnits();
        return Game.clampInt(value, 0, 500);
    }

    public final UnitGroup getGroup() {
        return game.hazards[groupId];
    }

    /**
     * Zero-based position of this unit among units sharing its groupId, in game.heroes order.
     * Returns -1 if the group has no units, and the last position if this unit is not found.
     */
    public final int slotIndex() {
        int result = -1;
        for (int i = 0; i < game.heroes.length; i++) {
            if (game.heroes[i] == null)
                continue;
            if (game.heroes[i].groupId != groupId)
                continue;
            result = result == -1 ? 0 : result + 1;
            if (game.heroes[i] == this)
                return result;
        }
        return result;
    }

    public final boolean isNormalCleared() {
        return clearedNormal > 0;
    }

    public final boolean isHardCleared() {
        return clearedHard > 0;
    }

    public final boolean isSuperCleared() {
        return clearedSuper > 0;
    }

    /**
     * Returns -1 unless some actionsA row has 10 in column 1. In that case it returns a countdown
     * in seconds built from the current hour, minute and second.
     */
    public final long timeUntilEnd() {
        for (int i = 0; i < actionsA.length; i++) {
            if (actionsA[i][1] != 10)
                continue;
            return (24 - 1 - Game.currentHour()) * 60 * 60
                    + (59 - Game.currentMinute()) * 60
                    + (60 - Game.currentSecond());
        }
        return -1;
    }

    /** The same as hasFlag: the battle rule bit is set. */
    public final boolean hasRule(int rule) {
        return hasFlag(rule);
    }

    /** The same as attackRange: coins for a drop at party level slot. */
    public final int getCoinBySkill(int slot) {
        return attackRange(slot);
    }

    /** The same as backupRange. */
    public final int getCoinByItem(int slot) {
        return backupRange(slot);
    }

    /** The same as partyPower. */
    public final int getGemBySkill(int slot) {
        return partyPower(slot);
    }

    /** The same as backupPower. */
    public final int getGemByItem(int slot) {
        return backupPower(slot);
    }

    /** The same as pickTarget: the item dropped at party level slot, or null. */
    public final Item getDropBySkill(int slot, int boost) {
        return pickTarget(slot, boost);
    }

    /** The same as pickBackup. */
    public final Item getDropByItem(int slot, int boost) {
        return pickBackup(slot, boost);
    }

    /** The same as allPartyItems: the monster groups of each level. */
    public final Character[][] getMonsterGroups() {
        return allPartyItems();
    }

    /** The same as allBackupItems: the boss groups. */
    public final Character[][] getBossGroups() {
        return allBackupItems();
    }

    /** Column 7 (luck) as the level the stage's monsters start from. */
    public final int getItemCount() {
        return luck;
    }
}
