/*
 * Represents one requirement row parsed from tab-separated text: a label template, condition and
 * reward range tables, and a target count. buildDescription and buildStatus both branch on the
 * type code in rewards[0][1] and use rewards[0][2] as its value, filling in the label or reading
 * current progress from the shared Game. requiredLevel and state are kept equal by going through
 * setRequiredLevel.
 */
package app.game;

import game2.Game;
import app.friend.FriendManager;
import ralrarex.android.util.StringUtil;

public final class RequirementRecord extends Entity {
    public static Game gameData;

    public int requiredLevel;
    public String      label;
    public int[][]     conditions;
    public int[][]     rewards;
    public int targetCount;
    /** The same as requiredLevel (0 hidden, 1 shown, 2 reached, 3 taken); set together with it by sync(). */
    public int state;

    public RequirementRecord() {
    }

    public RequirementRecord( int key, String line ) {
        this.key = key;
        if (gameData == null) {
            gameData = Game.getInstance();
        }

        String[] parts = StringUtil.split( line, "\t", true, false );

        this.key = Integer.parseInt( parts[0] );
        this.label = parts[1];
        // Both range tables come from RangeTable.parseRanges; the text methods below need rewards
        // to have at least one row of at least three values.
        this.conditions = RangeTable.parseRanges( parts[2] );
        this.rewards = RangeTable.parseRanges( parts[3] );
        this.targetCount = Integer.parseInt( parts[4] );
        this.extra = Integer.parseInt( parts[5] );
    }

    /** Label text with the requirement's value filled in. */
    public final String buildDescription() {
        String result = "";
        int[] entry = this.rewards[0];
        // Types 25, 39 and 40 refer to a hero; the seven numeric types below put entry[2] into the
        // label, and any other type leaves the result empty.
        if (entry[1] != 25 && entry[1] != 39 && entry[1] != 40) {
            if (entry[1] == 18) {
                result = StringUtil.format( this.label, String.valueOf(entry[2]) );
            } else if (entry[1] == 32) {
                result = StringUtil.format( this.label, String.valueOf(entry[2]) );
            } else if (entry[1] == 33) {
                result = StringUtil.format( this.label, String.valueOf(entry[2]) );
            } else if (entry[1] == 30) {
                result = StringUtil.format( this.label, String.valueOf(entry[2]) );
            } else if (entry[1] == 35) {
                result = StringUtil.format( this.label, String.valueOf(entry[2]) );
            } else if (entry[1] == 13) {
                result = StringUtil.format( this.label, String.valueOf(entry[2]) );
            } else if (entry[1] == 36) {
                result = StringUtil.format( this.label, String.valueOf(entry[2]) );
            }
        } else if (FriendManager.clearFlags().store.strings[1].length() == 0) {
            result = "？？？？？";
        } else {
            // entry[2] indexes heroes; that hero's groupId then indexes hazards to find its group.
            UnitGroup group = gameData.hazards[gameData.heroes[entry[2]].groupId];
            // The episode number is the hero's 1-based position in the group's unit list: position
            // 2 shows 3, and a hero missing from the list shows 0.
            String unitName = group.displayLabel() + " " + StringUtil.format( "第<0>话", String.valueOf(group.listUnits().indexOf(gameData.heroes[entry[2]]) + 1) );
            result = StringUtil.format( this.label, unitName );
        }

        return result;
    }

    /** Current progress text for the requirement. */
    public final String buildStatus() {
        String result = "";
        int[] entry = this.rewards[0];
        // Hero types report whether the normal, hard or super stage is cleared; the counting types
        // report a live value, three of them from saveData.values slots 36, 37 and 38; unknown
        // types give an empty string.
        if (entry[1] == 25) {
            result = gameData.heroes[entry[2]].isNormalCleared() ? "已通过" : "未通过";
        } else if (entry[1] == 39) {
            result = gameData.heroes[entry[2]].isHardCleared() ? "已通过" : "未通过";
        } else if (entry[1] == 40) {
            result = gameData.heroes[entry[2]].isSuperCleared() ? "已通过" : "未通过";
        } else if (entry[1] == 18) {
            result = StringUtil.format( "现在 <0>人", String.valueOf(gameData.getPeopleCount()) );
        } else if (entry[1] == 32) {
            result = StringUtil.format( "现在 <0>体", String.valueOf(gameData.saveData.values[36]) );
        } else if (entry[1] == 33) {
            result = StringUtil.format( "现在 <0>次", String.valueOf(gameData.saveData.values[37]) );
        } else if (entry[1] == 30) {
            result = StringUtil.format( "现在 等级<0>", String.valueOf(gameData.getLevel()) );
        } else if (entry[1] == 35) {
            result = StringUtil.format( "现在 <0>次", String.valueOf(gameData.saveData.values[38]) );
        } else if (entry[1] == 13) {
            result = StringUtil.format( "现在 <0>个", String.valueOf(gameData.getBagItems().size()) );
        } else if (entry[1] == 36) {
            result = StringUtil.format( "现在 <0>个", String.valueOf(gameData.getCollection().size()) );
        }

        return result;
    }

    /**
     * Use this rather than assigning the field, so state is updated in the same call.
     */
    public final void setRequiredLevel( int level ) {
        this.requiredLevel = level;
        sync();
    }

    /** Brings state in line with requiredLevel after it was set. */
    public final void sync() {
        state = requiredLevel;
    }
}
