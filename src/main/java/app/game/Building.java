/*
 * Building describes one building type parsed from a tab-separated table row, plus per-save state
 * (status, level, upgraded, savedCount) that load and save stream in a fixed order. The
 * constructor reads columns 0..56, and 57..59 when present. It copies several columns into alias
 * fields and expands effectGrid and countGrid into rows x cols grids padded with -1. Stat values
 * grow linearly with level through statFor, which bonusAt and the bonus lists share. levelUp
 * raises level toward maxLevel and may also raise one linked entry of the shared gameData.units,
 * where gameData is filled from Game.getInstance by the first Building constructed.
 */
package app.game;

import game2.Game;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import ralrarex.android.util.DataIO;
import ralrarex.android.util.StringUtil;

public final class Building extends Entity {
    public static Game gameData;

    public static final String[] tagNames = new String[]{"环境", "建筑物", "设施", "强化\n设备"};
    public static final String[] bonusNames = new String[]{"贩卖时肉的奖励", "价格提升", "商品制作时间缩短", "存储数提升", "回复力提升", "耐久度提升"};
    public static final String[] themeNames = new String[]{"生活", "娱乐", "生意", "电", "自然"};
    public static final String[] themeAttrNames = new String[]{"生活", "娱乐", "生意", "电", "自然", "回复力", "攻击力", "蓄力", "耐久度"};
    public static final String[] levelUnits;
    public boolean active;
    public int areaMask;
    /**
     * Column 34; isMultiSlot counts how many of its low four bits are set.
     */
    public int bitFlags;
    public int buyLimit;
    public int capacity;
    /**
     * After construction a rows x cols grid holding -1 in empty cells, with baseValue in the
     * bottom-right cell when the column held at most one value.
     */
    public int countGrid[][];
    public int cycleTime;
    public int defense;
    public int durationMinutes;
    /**
     * After construction a rows x cols grid holding -1 in empty cells, with key in the
     * bottom-right cell when the column held at most one value.
     */
    public int effectGrid[][];
    public int energy;
    public int extraCount;
    public int[] extraIds;
    public int heat;
    public int hp;
    public String icon;
    public int level;
    public int maxCount;
    public int maxLevel;
    public int minLevel;
    public String name;
    /**
     * Index into gameData.units of a linked building, -1 for none; levelUp raises that building
     * too, and isMultiSlot treats any link as multi-slot.
     */
    public int nextIndex;
    public int output;
    public int power;
    public int prereq;
    public int quality;
    public int range;
    public int rank;
    public int ration;
    public int requireGrid[][];
    public int savedCount;
    public int spanMinutes;
    public int speedBonus;
    /**
     * 0 or 1 after reset; save writes it as a single byte, so only values in -128..127 survive a
     * save and load.
     */
    public int status;
    public int storage;
    public int tickAmount;
    public int tier;
    public int[] linkIds;
    public int typeId;
    public int baseCost;
    public int baseValue;
    /**
     * bonus0..bonus8 are columns 39..47 and are read only through statFor, where stat index n
     * selects bonusn.
     */
    private int bonus0;
    private int bonus1;
    private int bonus2;
    private int bonus3;
    private int bonus4;
    private int bonus5;
    private int bonus6;
    private int bonus7;
    private int bonus8;
    public int bonusLimit;
    public int cols;
    public int wear;
    public int rows;
    public int radius;
    public int speed;
    /**
     * Column 19; baseStatAt and currentStat multiply it by a level.
     */
    private int statBase;
    public int[][] unlockGrid;
    public boolean upgraded;
    /** Frame that Item.draw shows this type with (0, the still frame). */
    public int variant;
    public int workTime;
    public int yieldBase;
    /** The footprint: the same as cols and rows. */
    public int sizeX, sizeY;
    /** Column 36 as how far the sprite's base sits above its cell, for depth sorting. */
    public int baseOffset;
    /** Column 18 (workTime) as the time and column 29 (tickAmount) as the cost the building adds to the day's limits. */
    public int upkeepTime, upkeepCost;
    /** The part of the building's frame that a garrison slot shows it with: the same as variant. */
    public int iconId;
    /** The same as range (targeting radius in cells), baseCost (sale price), areaMask and maxCount (its sprite in Game.buildingLayer). */
    public int reach, sellValue, tagBits, animIndex;
    /** Optional columns 57..59: 1 for a tall sprite (effects land 12 px lower), the garrison-slot sprite in Game.buildingLayer, and the six garrison bonuses (bonusNames order, "a,b,c,d,e,f"). */
    public int style, slotAnimIndex;
    /**
     * Stays all zeros unless the row has more than 59 columns; column 59 values past the sixth are
     * dropped, and fewer than six leave the rest at 0.
     */
    public int[] bonusValues = new int[6];

    static {
        levelUnits = new String[]{"<0>", "<0>", "<0>", "<0>", "<0>", "<0>/秒", "<0>", "<0>秒", "<0>"};
    }

    public Building() {
    }

    /**
     * Builds a building from one tab-separated table row; i becomes typeId and key comes from
     * column 0.
     */
    public Building(int i, String s) {
        // gameData is static, so every Building shares the instance fetched by whichever one is
        // built first.
        if(gameData == null) {
            gameData = Game.getInstance();
        }
        typeId = i;
        String as[] = StringUtil.split(s, "\t", true, false);
        key = Integer.parseInt(as[0]);
        name = as[1];
        // Column 2 is not read; the fields below take columns 3..56 in order.
        tier = Integer.parseInt(as[3]);
        baseCost = Integer.parseInt(as[4]);
        maxCount = Integer.parseInt(as[5]);
        baseValue = Integer.parseInt(as[6]);
        cycleTime = Integer.parseInt(as[7]);
        effectGrid = RangeTable.parseRanges(as[8]);
        countGrid = RangeTable.parseRanges(as[9]);
        requireGrid = RangeTable.parseRanges(as[10]);
        minLevel = Integer.parseInt(as[11]);
        cols = Integer.parseInt(as[12]);
        rows = Integer.parseInt(as[13]);
        range = Integer.parseInt(as[14]);
        radius = Integer.parseInt(as[15]);
        // j is reused below as a loop index for the grid expansion.
        int j = Integer.parseInt(as[16]);
        speed = j;
        icon = as[17];
        workTime = Integer.parseInt(as[18]);
        statBase = Integer.parseInt(as[19]);
        bonusLimit = Integer.parseInt(as[20]);
        buyLimit = Integer.parseInt(as[21]);
        durationMinutes = Integer.parseInt(as[22]);
        output = Integer.parseInt(as[23]);
        storage = Integer.parseInt(as[24]);
        spanMinutes = Integer.parseInt(as[25]);
        yieldBase = Integer.parseInt(as[26]);
        speedBonus = Integer.parseInt(as[27]);
        defense = Integer.parseInt(as[28]);
        tickAmount = Integer.parseInt(as[29]);
        capacity = Integer.parseInt(as[30]);
        unlockGrid = RangeTable.parseRanges(as[31]);
        hp = Integer.parseInt(as[32]);
        power = Integer.parseInt(as[33]);
        bitFlags = Integer.parseInt(as[34]);
        extra = Integer.parseInt(as[35]);
        heat = Integer.parseInt(as[36]);
        wear = Integer.parseInt(as[37]);
        energy = Integer.parseInt(as[38]);
        bonus0 = Integer.parseInt(as[39]);
        bonus1 = Integer.parseInt(as[40]);
        bonus2 = Integer.parseInt(as[41]);
        bonus3 = Integer.parseInt(as[42]);
        bonus4 = Integer.parseInt(as[43]);
        bonus5 = Integer.parseInt(as[44]);
        bonus6 = Integer.parseInt(as[45]);
        bonus7 = Integer.parseInt(as[46]);
        bonus8 = Integer.parseInt(as[47]);
        ration = Integer.parseInt(as[48]);
        maxLevel = Integer.parseInt(as[49]);
        nextIndex = Integer.parseInt(as[50]);
        prereq = Integer.parseInt(as[51]);
        areaMask = Integer.parseInt(as[52]);
        extraIds = Game.parseIntList(as[53]);
        quality = Integer.parseInt(as[54]);
        rank = Integer.parseInt(as[55]);
        linkIds = Game.parseIntList(as[56]);
        // More than 59 columns means indexes 57..59 all exist.
        if(as.length > 59) {
            style = Integer.parseInt(as[57]);
            slotAnimIndex = Integer.parseInt(as[58]);
            int[] values = Game.parseIntList(as[59]);
            System.arraycopy(values, 0, bonusValues, 0, Math.min(values.length, bonusValues.length));
        }
        // The aliases are taken before the grids are expanded; the expansion keeps rows and cols
        // unchanged, so sizeX and sizeY still match afterwards.
        sizeX = cols;
        sizeY = rows;
        baseOffset = heat;
        upkeepTime = workTime;
        upkeepCost = tickAmount;
        iconId = variant;
        reach = range;
        sellValue = baseCost;
        tagBits = areaMask;
        animIndex = maxCount;
        // An empty effect column becomes a single cell, which then takes the single-cell branch
        // below.
        if(effectGrid.length == 0) {
            effectGrid = (new int[][] {
                new int[] {
                    key
                }
            });
        }
        if(countGrid.length == 0) {
            countGrid = (new int[][] {
                new int[] {
                    baseValue
                }
            });
        }
        // Expand each grid to rows x cols, empty cells hold -1; shorter rows are right-aligned
        int ai[][] = new int[rows][cols];
        for(int k = 0; k < ai.length; k++) {
            for(j = 0; j < ai[k].length; j++) {
                ai[k][j] = -1;
            }

        }

        // More than one cell: a row exactly cols long is copied as is, while a shorter row fills
        // from the right in reversed order, e.g. cols 3 and row [5,6] gives [-1,6,5]. A grid with
        // more rows than rows, or a row longer than cols, throws ArrayIndexOutOfBoundsException.
        if(effectGrid.length * effectGrid[0].length > 1) {
            for(int l = 0; l < effectGrid.length; l++) {
                for(j = 0; j < effectGrid[l].length; j++) {
                    if(effectGrid[l].length == ai[l].length) {
                        ai[l][j] = effectGrid[l][j];
                        continue;
                    }
                    ai[l][(ai[l].length - 1) - j] = effectGrid[l][j];
                }

            }

            effectGrid = ai;
        } else {
            // One cell: the parsed value is not kept; only the bottom-right cell gets key, e.g.
            // 2x2 gives [[-1,-1],[-1,key]]. rows or cols of 0 makes the index -1 and throws.
            effectGrid = ai;
            effectGrid[rows - 1][cols - 1] = key;
        }
        ai = new int[rows][cols];
        for(int i1 = 0; i1 < ai.length; i1++) {
            for(int k1 = 0; k1 < ai[i1].length; k1++) {
                ai[i1][k1] = -1;
            }

        }

        // Same expansion as effectGrid, with baseValue filling the single-cell case.
        if(countGrid.length * countGrid[0].length > 1) {
            for(int j1 = 0; j1 < countGrid.length; j1++) {
                for(int l1 = 0; l1 < countGrid[j1].length; l1++) {
                    if(countGrid[j1].length == ai[j1].length) {
                        ai[j1][l1] = countGrid[j1][l1];
                        continue;
                    }
                    ai[j1][(ai[j1].length - 1) - l1] = countGrid[j1][l1];
                }

            }

            countGrid = ai;
        } else {
            countGrid = ai;
            countGrid[rows - 1][cols - 1] = baseValue;
        }
        // The clamp comes after countGrid was filled, so a negative baseValue still sits in the
        // grid's bottom-right cell while the field becomes 0.
        if(baseValue < 0) {
            baseValue = 0;
        }
        // effectGrid is rows x cols at this point, so both keep their values.
        rows = effectGrid.length;
        cols = effectGrid[0].length;
    }

    /**
     * Returns stat i's bonus times level j, since k + (j-1)*k equals k*j; e.g. bonus2 = 5 at level
     * 3 gives 15. Index 7 comes back unscaled, and any index outside 0..8 gives 0.
     */
    private int statFor(int i, int j) {
        int k = 0;
        if(i == 0) {
            k = 0 + bonus0;
        } else if(i == 1) {
            k = 0 + bonus1;
        } else if(i == 2) {
            k = 0 + bonus2;
        } else if(i == 3) {
            k = 0 + bonus3;
        } else if(i == 4) {
            k = 0 + bonus4;
        } else if(i == 5) {
            k = 0 + bonus5;
        } else if(i == 6) {
            k = 0 + bonus6;
        } else if(i == 7) {
            // this stat does not scale with level
            return bonus7;
        } else if(i == 8) {
            k = 0 + bonus8;
        }
        return k + (j - 1) * k;
    }

    /**
     * Returns the building to its starting state: level 1, not upgraded, and status 1 when
     * hasFlag(1) holds, else 0; savedCount is left as it was.
     */
    public final void reset() {
        upgraded = false;
        status = 0;
        if(hasFlag(1)) {
            status = 1;
        }
        level = 1;
    }

    /**
     * Reads the four fields in the order and widths save writes them (status as one byte, then
     * level, upgraded, savedCount); a change on one side needs the same change on the other.
     */
    public final void load(InputStream inputstream) {
        status = DataIO.readBytes(inputstream, 1)[0];
        level = DataIO.readInt(inputstream);
        upgraded = DataIO.readBoolean(inputstream);
        savedCount = DataIO.readInt(inputstream);
    }

    public final void save(OutputStream outputstream) throws IOException {
        outputstream.write((byte) status);
        DataIO.writeInt(outputstream, level);
        DataIO.writeBoolean(outputstream, upgraded);
        DataIO.writeInt(outputstream, savedCount);
    }

    /**
     * The larger of cols and the first grid row's length; after the constructor both are equal.
     */
    public final int width() {
        return effectGrid[0].length <= cols ? cols : effectGrid[0].length;
    }

    /**
     * upgraded turns true on a move into status 1 from any other value; setting 1 while already 1
     * leaves it as is, and only reset clears it.
     */
    public final void setStatus(int i) {
        if(status != 1 && i == 1) {
            upgraded = true;
        }
        status = i;
    }

    public final int height() {
        return effectGrid.length <= rows ? rows : effectGrid.length;
    }

    public final int bonusAt(int i) {
        return statFor(i, level);
    }

    /**
     * Linear in level, e.g. yieldBase 4 at level 3 gives 12.
     */
    public final int yieldPerLevel() {
        return yieldBase * (level);
    }

    /**
     * Equals statBase * i; i of 1 gives statBase itself and i of 0 gives 0.
     */
    public final int baseStatAt(int i) {
        return statBase + (i - 1) * statBase;
    }

    /**
     * True for any link, or when two or more of bitFlags' low four bits are set; e.g. 0b0101 gives
     * true, 0b1000 gives false, and higher bits are ignored.
     */
    public final boolean isMultiSlot() {
        if(nextIndex != -1) {
            return true;
        }
        int i = 0;
        for(int j = 0; j < 4; j++) {
            if((bitFlags & 1 << j) != 0) {
                i++;
            }
        }

        return i > 1;
    }

    /**
     * Collects {stat index, value} pairs for stats 0..8 at level i, skipping index 7 and any zero
     * value, in index order.
     */
    public final int[][] listBonusesAt(int i) {
        Vector vector = new Vector();
        for(int j = 0; j < 9; j++) {
            if(j == 7) {
                continue;
            }
            int k = statFor(j, i);
            if(k != 0) {
                vector.addElement(new int[] {
                    j, k
                });
            }
        }

        int ai[][] = new int[vector.size()][];
        for(int l = 0; l < vector.size(); l++) {
            ai[l] = (int[]) vector.elementAt(l);
        }

        return ai;
    }

    public final int currentStat() {
        return baseStatAt(level);
    }

    public final int doubleStat() {
        return currentStat() * 2;
    }

    /**
     * Unlike listBonusesAt, this keeps index 7 (unscaled) and always uses the current level.
     */
    public final int[][] listBonuses() {
        int i = level;
        Vector vector = new Vector();
        for(int j = 0; j < 9; j++) {
            int k = statFor(j, i);
            if(k != 0) {
                vector.addElement(new int[] {
                    j, k
                });
            }
        }

        int ai[][] = new int[vector.size()][];
        for(int l = 0; l < vector.size(); l++) {
            ai[l] = (int[]) vector.elementAt(l);
        }

        return ai;
    }

    public final int[][] listBonusesAtLevel() {
        return listBonusesAt(level);
    }

    public final boolean isUnlocked() {
        // Needs flag 256 and a footprint at least four cells wide.
        return hasFlag(256) && width() >= 4;
    }

    public final int spanSeconds() {
        return spanMinutes * 60;
    }

    // Raises this building's level and, if linked, the next building's level once
    public final void levelUp() {
        Building building = this;
        // flag allows exactly one hop, so only the directly linked building is raised, never a
        // chain of links; each level passes through Game.min with that building's own maxLevel.
        boolean flag = true;
        do {
            int i = building.level + 1;
            int j = building.maxLevel;
            building.level = Game.min(i, j);
            if(!flag || building.nextIndex == -1) {
                break;
            }
            building = gameData.units[building.nextIndex];
            flag = false;
        } while(true);
    }

    public final long cycleSeconds() {
        return durationMinutes * 60;
    }

    /** The same as hp: the full work to build or repair it. */
    public final long maxHealth() {
        return hp;
    }
}
