package game2;

import app.battle.Animation;
import app.battle.BattleManager;
import app.battle.Board;
import app.battle.Combatant;
import app.battle.SaveRecord;
import app.battle.UnitState;
import app.core.AppManager;
import app.game.Blueprint;
import app.game.Building;
import app.game.Character;
import app.game.CharacterRecord;
import app.game.Difficulty;
import app.game.Energy;
import app.game.GroupRecord;
import app.game.Item;
import app.game.LevelRecord;
import app.game.MapRecord;
import app.game.Milestone;
import app.game.Mission;
import app.game.Product;
import app.game.RangeTable;
import app.game.RequirementRecord;
import app.game.SaveState;
import app.game.Stage;
import app.game.Task;
import app.game.TaskRecord;
import app.game.Unit;
import app.scene.BattleScreen;
import app.scene.BattleScreen2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Vector;
import ralrarex.android.resource.RecordStore;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Screen;
import ralrarex.android.ui.SpriteSheet;
import ralrarex.android.util.BitFlags;
import ralrarex.android.util.Counter;
import ralrarex.android.util.DataIO;
import ralrarex.android.util.DataNode;
import ralrarex.android.util.Flags;

public final class Game extends Screen {

    public static int saveSlot;

    public static final int[] defaultIndexes = {0};

    public static final DataNode[] itemLists;

    public static final int[] intTemplates;

    public static final int
            colorBlack = Canvas.rgb(0, 0, 0),
            colorGray = Canvas.rgb(79, 79, 79),
            colorDarkGreen = Canvas.rgb(4, 72, 43),
            colorRed = Canvas.rgb(234, 52, 52),
            colorWhite = Canvas.rgb(255, 255, 255),
            colorYellow = Canvas.rgb(255, 255, 84),
            colorBrown = Canvas.rgb(171, 137, 110),
            colorBlue2 = Canvas.rgb(84, 84, 255);

    public static final long[] longTemplates;


    public static final String[] stringTemplates;

    public static String[] dataKeys = {"data1", "data2", "data3", "data4", "data5"};

    public static final byte[][] byteTemplates;

    public static int[] dataOffsets = {0, 3, 6, 7, 10};

    public static final String openTag = String.valueOf('<');

    public static final String glyphHAlt = String.valueOf('H');


    public int[] counters = new int[23];

    public Vector pending = new Vector();

    public Vector<Combatant> completedOrders = new Vector();

    public Vector[] cellUnits = new Vector[0];

    public Board mapData;

    public int[] cachedCounts;

    public Building[] units = new Building[0];

    public Vector pendingList = new Vector();

    public Flags flags17;

    public Flags flags18;

    public Flags flags34;

    public Flags flags25;

    public Flags flags22;

    private Flags flags24;

    private Flags flags23;

    public Counter timer;

    public Vector gameListeners;

    public Vector<Animation> configs;

    public Vector<int[]> eventQueue;

    public Vector<int[]> gridTable;

    public Vector<int[]> flagList;

    public Vector[] groupLists;


    public BattleManager currentState;

    public Stage[] linkedUnits;

    public Unit currentJob;

    public RangeTable[] cards;

    public int[] cardCounts;

    public Vector commandList;

    public Unit[] heroes;

    public Difficulty[] blocks;

    public Energy[] beacons;

    public LevelRecord[] levelEntries;

    public TaskRecord[] bases;

    public Vector<Combatant> bonusList = new Vector();

    public Milestone[] sectors;

    public Task[] events;

    public GroupRecord[] bitmaps;

    public SaveState[] effects;

    public Stage[] bombs;

    public Product[] blockers;

    public Blueprint[] doors;

    public Vector<UnitState> armyList;

    public UnitState activeEntry;

    public Character[] buildings2;

    public Item[] buildingList;

    public Vector<app.battle.Unit> items;

    public DataNode archive;

    public DataNode saveData;

    public Mission[] shapes;

    public RequirementRecord[] animations;

    public MapRecord[] frames;

    public int progress;

    public int progress2;

    public CharacterRecord[] buttons;

    public BattleScreen controller;

    public SpriteSheet actionSprites;

    public BattleScreen2 camera;

    /**
     * Restores the game from save slot slotIndex. Each section of the saved DataNode is parsed in
     * a fixed order, applied to the live objects, and then set to null so its bytes can be freed.
     * progress2 climbs in steps of 10 so the stage the load reached can be seen.
     */
    public final void loadSave(int slotIndex) throws IOException {
        progress2 = 0;
        progress2 = 10;
        saveSlot = slotIndex;
        // The chosen slot is written into archive before saveStatRecords runs.
        archive.ints[7] = slotIndex;
        saveStatRecords();
        progress2 = 20;
        pending.removeAllElements();
        RecordStore resourceManager = null;
        ByteArrayInputStream stream = null;
        try {
            progress2 = 30;
            resourceManager = RecordStore.open(0);
            // Record ids are one past the slot index, so slot 0 reads record 1 and slot 4 reads
            // record 5.
            byte[] saveBytes = RecordStore.readRecord(0, saveSlot + 1);
            saveData = new DataNode(itemLists, intTemplates, longTemplates, stringTemplates, byteTemplates);
            saveData.load(saveBytes);
            String debugLog = "save_.ints[AppData.SAVEI_SAVEDATA_VERSION]:" + saveData.ints[20];
            progress2 = 40;
            // From here on the loops write into buttons, units, events, sectors and the other
            // arrays, so those arrays must exist by this point.
            resetAllObjects();
            initState();
            progress2 = 50;
            AppManager.login().load(saveData.bytes[0]);
            gameListeners = new Vector();
            // Section 1 may be empty. In that case gameListeners stays an empty Vector and no
            // count is read.
            if (saveData.bytes[1].length > 0) {
                stream = new ByteArrayInputStream(saveData.bytes[1]);
                int count = DataIO.readInt(stream);
                for (int i = 0; i < count; i++) {
                    gameListeners.addElement(DataIO.readString(stream));
                }
                stream.close();
                saveData.bytes[1] = null;
            }
            progress2 = 60;
            // Every fixed-array section uses the same layout: an int count, then one record per
            // array slot in index order. Reading stops at the count, the array length or the end
            // of the data, whichever comes first. Slots past that point keep the values they had
            // before the load.
            stream = new ByteArrayInputStream(saveData.bytes[4]);
            int buttonCount = DataIO.readInt(stream);
            for (int i = 0; i < buttonCount
                    && i < buttons.length && stream.available() > 0; i++) {
                // A null slot reads nothing, so its saved bytes would be taken by the next slot.
                // The array layout must match the one the save was written with.
                if (buttons[i] != null) {
                    buttons[i].readState(stream);
                }
            }
            stream.close();
            saveData.bytes[4] = null;
            progress2 = 70;
            stream = new ByteArrayInputStream(saveData.bytes[5]);
            int unitCount = DataIO.readInt(stream);
            for (int i = 0; i < unitCount
                    && i < units.length && stream.available() > 0; i++) {
                if (units[i] != null) {
                    units[i].load(stream);
                }
            }
            stream.close();
            saveData.bytes[5] = null;
            progress2 = 80;
            stream = new ByteArrayInputStream(saveData.bytes[6]);
            int eventCount = DataIO.readInt(stream);
            for (int i = 0; i < eventCount
                    && i < events.length && stream.available() > 0; i++) {
                if (events[i] != null) {
                    // Per-event record layout: boolean completed, long startTime, long endTime.
                    events[i].completed = DataIO.readBoolean(stream);
                    events[i].startTime = DataIO.readLong(stream);
                    events[i].endTime = DataIO.readLong(stream);
                }
            }
            stream.close();
            saveData.bytes[6] = null;
            progress2 = 90;
            stream = new ByteArrayInputStream(saveData.bytes[7]);
            int sectorCount = DataIO.readInt(stream);
            for (int i = 0; i < sectorCount
                    && i < sectors.length && stream.available() > 0; i++) {
                if (sectors[i] != null) {
                    sectors[i].reached = DataIO.readBoolean(stream);
                    sectors[i].reachedTime = DataIO.readLong(stream);
                }
            }
            stream.close();
            saveData.bytes[7] = null;
            progress2 = 100;
            stream = new ByteArrayInputStream(saveData.bytes[8]);
            int blockerCount = DataIO.readInt(stream);
            for (int i = 0; i < blockerCount
                    && i < blockers.length && stream.available() > 0; i++) {
                if (blockers[i] != null) {
                    blockers[i].state = DataIO.readBoolean(stream);
                    blockers[i].time = DataIO.readLong(stream);
                }
            }
            stream.close();
            saveData.bytes[8] = null;
            progress2 = 110;
            stream = new ByteArrayInputStream(saveData.bytes[9]);
            int doorCount2 = DataIO.readInt(stream);
            for (int i = 0; i < doorCount2
                    && i < doors.length && stream.available() > 0; i++) {
                if (doors[i] != null) {
                    doors[i].weight = DataIO.readBoolean(stream);
                }
            }
            stream.close();
            saveData.bytes[9] = null;
            progress2 = 120;
            stream = new ByteArrayInputStream(saveData.bytes[10]);
            int itemCount = DataIO.readInt(stream);
            for (int i = 0; i < itemCount
                    && i < buildings2.length && stream.available() > 0; i++) {
                if (buildings2[i] != null) {
                    buildings2[i].readState(stream);
                }
            }
            stream.close();
            saveData.bytes[10] = null;
            progress2 = 130;
            stream = new ByteArrayInputStream(saveData.bytes[11]);
            int buildingCount = DataIO.readInt(stream);
            for (int i = 0; i < buildingCount
                    && i < buildingList.length; i++) {
                if (buildingList[i] != null) {
                    buildingList[i].readState(stream);
                }
            }
            stream.close();
            progress2 = 140;
            stream = new ByteArrayInputStream(saveData.bytes[12]);
            int bombCount = DataIO.readInt(stream);
            for (int i = 0; i < bombCount
                    && i < bombs.length && stream.available() > 0; i++) {
                if (bombs[i] != null) {
                    bombs[i].readState(stream);
                }
            }
            stream.close();
            saveData.bytes[12] = null;
            progress2 = 150;
            stream = new ByteArrayInputStream(saveData.bytes[13]);
            int energyCount = DataIO.readInt(stream);
            for (int i = 0; i < energyCount
                    && i < beacons.length && stream.available() > 0; i++) {
                if (beacons[i] != null) {
                    // Per-beacon record layout: boolean, int, long. The read order is the record
                    // format.
                    beacons[i].active = DataIO.readBoolean(stream);
                    beacons[i].amount = DataIO.readInt(stream);
                    beacons[i].time = DataIO.readLong(stream);
                }
            }
            stream.close();
            saveData.bytes[13] = null;
            progress2 = 160;
            stream = new ByteArrayInputStream(saveData.bytes[14]);
            int stage2Count = DataIO.readInt(stream);
            for (int i = 0; i < stage2Count
                    && i < heroes.length && stream.available() > 0; i++) {
                if (heroes[i] != null) {
                    heroes[i].readState(stream);
                }
            }
            stream.close();
            saveData.bytes[14] = null;
            progress2 = 170;
            stream = new ByteArrayInputStream(saveData.bytes[15]);
            int spriteCount = DataIO.readInt(stream);
            for (int i = 0; i < spriteCount
                    && i < blocks.length && stream.available() > 0; i++) {
                if (blocks[i] != null) {
                    blocks[i].readState(stream);
                }
            }
            stream.close();
            saveData.bytes[15] = null;
            progress2 = 180;
            stream = new ByteArrayInputStream(saveData.bytes[16]);
            int taskCount2 = DataIO.readInt(stream);
            for (int i = 0; i < taskCount2
                    && i < levelEntries.length && stream.available() > 0; i++) {
                if (levelEntries[i] != null) {
                    levelEntries[i].loaded = DataIO.readBoolean(stream);
                }
            }
            stream.close();
            saveData.bytes[16] = null;
            progress2 = 190;
            stream = new ByteArrayInputStream(saveData.bytes[17]);
            int baseCount = DataIO.readInt(stream);
            for (int i = 0; i < baseCount
                    && i < bases.length && stream.available() > 0; i++) {
                if (bases[i] != null) {
                    bases[i].selected = DataIO.readBoolean(stream);
                    bases[i].index = DataIO.readInt(stream);
                    bases[i].bonus = DataIO.readInt(stream);
                }
            }
            stream.close();
            saveData.bytes[17] = null;
            progress2 = 200;
            stream = new ByteArrayInputStream(saveData.bytes[18]);
            int resultCount = DataIO.readInt(stream);
            for (int i = 0; i < resultCount
                    && i < bitmaps.length && stream.available() > 0; i++) {
                if (bitmaps[i] != null) {
                    // Both fields are stored as shorts.
                    bitmaps[i].unitCount = DataIO.readShort(stream);
                    bitmaps[i].rewardId = DataIO.readShort(stream);
                }
            }
            stream.close();
            saveData.bytes[18] = null;
            progress2 = 210;
            stream = new ByteArrayInputStream(saveData.bytes[20]);
            int trophyCount = DataIO.readInt(stream);
            for (int i = 0; i < trophyCount
                    && i < animations.length && stream.available() > 0; i++) {
                if (animations[i] != null) {
                    animations[i].requiredLevel = DataIO.readBoolean(stream);
                }
            }
            stream.close();
            saveData.bytes[20] = null;
            progress2 = 220;
            stream = new ByteArrayInputStream(saveData.bytes[21]);
            int spriteCount2 = DataIO.readInt(stream);
            for (int i = 0; i < spriteCount2
                    && i < frames.length && stream.available() > 0; i++) {
                if (frames[i] != null) {
                    frames[i].selectedIndex = DataIO.readShort(stream);
                }
            }
            stream.close();
            saveData.bytes[21] = null;
            progress2 = 230;
            stream = new ByteArrayInputStream(saveData.bytes[22]);
            int missionCount = DataIO.readInt(stream);
            for (int i = 0; i < missionCount
                    && i < shapes.length && stream.available() > 0; i++) {
                if (shapes[i] != null) {
                    shapes[i].amount = DataIO.readShort(stream);
                    shapes[i].count = DataIO.readInt(stream);
                }
            }
            stream.close();
            saveData.bytes[22] = null;
            progress2 = 240;
            stream = new ByteArrayInputStream(saveData.bytes[25]);
            int roleCount = DataIO.readInt(stream);
            // armyList is rebuilt from scratch. Its entries come only from the saved data, not
            // from any array.
            armyList = new Vector();
            for (int i = 0; i < roleCount
                    && stream.available() > 0; i++) {
                UnitState acc = new UnitState();
                acc.read(stream);
                armyList.addElement(acc);
            }
            stream.close();
            saveData.bytes[25] = null;
            progress2 = 250;
            // Sections are not read in numeric order: 25, 23, 24, 27, 28, 29, then 19. Any change
            // to this sequence must match how the save is laid out.
            stream = new ByteArrayInputStream(saveData.bytes[23]);
            items = readEntityList(stream);
            stream.close();
            saveData.bytes[23] = null;
            progress2 = 260;
            stream = new ByteArrayInputStream(saveData.bytes[24]);
            mapData = new Board();
            mapData.read(stream);
            stream.close();
            saveData.bytes[24] = null;
            progress2 = 270;
            stream = new ByteArrayInputStream(saveData.bytes[27]);
            int bonusCount = DataIO.readInt(stream);
            bonusList = new Vector();
            for (int i = 0; i < bonusCount
                    && stream.available() > 0; i++) {
                Combatant bonus = new Combatant();
                bonus.readState(stream);
                bonusList.addElement(bonus);
            }
            stream.close();
            saveData.bytes[27] = null;
            progress2 = 280;
            stream = new ByteArrayInputStream(saveData.bytes[28]);
            int completedCount = DataIO.readInt(stream);
            // completedOrders starts empty here, and each saved int is looked up by uid among its
            // own entries.
            completedOrders = new Vector();
            for (int i = 0; i < completedCount
                    && stream.available() > 0; i++) {
                int itemIndex = DataIO.readInt(stream);
                Combatant completed = null;
                for (int j = 0; j < completedOrders.size(); j++) {
                    Combatant candidate = completedOrders.elementAt(j);
                    if (itemIndex == candidate.uid) {
                        completed = candidate;
                        break;
                    }
                }
                if (completed != null) {
                    completedOrders.addElement(completed);
                }
            }
            stream.close();
            saveData.bytes[28] = null;
            progress2 = 290;
            stream = new ByteArrayInputStream(saveData.bytes[29]);
            int cellCount = DataIO.readInt(stream);
            // The array size comes from the save. If the data ends early, the remaining cells stay
            // null.
            cellUnits = new Vector[cellCount];
            for (int i = 0; i < cellCount
                    && stream.available() > 0; i++) {
                int unitCount2 = DataIO.readInt(stream);
                cellUnits[i] = new Vector();
                for (int j = 0; j < unitCount2; j++) {
                    int unitIndex = DataIO.readInt(stream);
                    // Unit indices that findItem cannot resolve are dropped, so a cell can hold
                    // fewer units than were saved.
                    app.battle.Unit item = findItem(unitIndex);
                    if (item != null) {
                        cellUnits[i].addElement(item);
                    }
                }
            }
            stream = new ByteArrayInputStream(saveData.bytes[19]);
            int effectCount = DataIO.readInt(stream);
            for (int i = 0; i < effectCount
                    && i < effects.length && stream.available() > 0; i++) {
                if (effects[i] != null) {
                    effects[i].read(stream);
                }
            }
            stream.close();
            saveData.bytes[19] = null;
            progress2 = 300;
            stream = new ByteArrayInputStream(saveData.bytes[30]);
            int linkedCount = DataIO.readInt(stream);
            for (int i = 0; i < linkedCount
                    && stream.available() > 0; i++) {
                int bIdx = DataIO.readInt(stream);
                // -1 marks an empty link. Any other value is an index into bombs.
                if (bIdx != -1) {
                    linkedUnits[i] = bombs[bIdx];
                }
            }
            stream.close();
            saveData.bytes[30] = null;
            progress2 = 310;
            stream = new ByteArrayInputStream(saveData.bytes[32]);
            int configCount = DataIO.readInt(stream);
            configs = new Vector();
            for (int i = 0; i < configCount
                    && stream.available() > 0; i++) {
                Animation config = new Animation();
                // Per-animation record layout: three floats (x, y, progress), three ints (frame,
                // type, index), one long, two ints (extra, state), then four floats for the start
                // and target points.
                config.x = DataIO.readFloat(stream);
                config.y = DataIO.readFloat(stream);
                config.progress = DataIO.readFloat(stream);
                config.frame = DataIO.readInt(stream);
                config.type = DataIO.readInt(stream);
                config.index = DataIO.readInt(stream);
                config.showName = DataIO.readLong(stream);
                config.extra = DataIO.readInt(stream);
                config.state = DataIO.readInt(stream);
                config.startX = DataIO.readFloat(stream);
                config.startY = DataIO.readFloat(stream);
                config.targetX = DataIO.readFloat(stream);
                config.targetY = DataIO.readFloat(stream);
                configs.addElement(config);
            }
            stream.close();
            saveData.bytes[32] = null;
            progress2 = 320;
            stream = new ByteArrayInputStream(saveData.bytes[33]);
            int eventCount2 = DataIO.readInt(stream);
            eventQueue = new Vector();
            for (int i = 0; i < eventCount2
                    && stream.available() > 0; i++) {
                // Each entry is a length-prefixed int array. For example, a length of 3 is
                // followed by three ints.
                int fieldLen = DataIO.readInt(stream);
                int[] fieldData = new int[fieldLen];
                for (int j = 0; j < fieldLen; j++) {
                    fieldData[j] = DataIO.readInt(stream);
                }
                eventQueue.addElement(fieldData);
            }
            stream.close();
            saveData.bytes[33] = null;
            progress2 = 330;
            stream = new ByteArrayInputStream(saveData.bytes[34]);
            int listCount = DataIO.readInt(stream);
            gridTable = new Vector();
            for (int i = 0; i < listCount
                    && stream.available() > 0; i++) {
                int fieldLen = DataIO.readInt(stream);
                int[] fieldData = new int[fieldLen];
                for (int j = 0; j < fieldLen; j++) {
                    fieldData[j] = DataIO.readInt(stream);
                }
                gridTable.addElement(fieldData);
            }
            stream.close();
            saveData.bytes[34] = null;
            progress2 = 340;
            stream = new ByteArrayInputStream(saveData.bytes[35]);
            int listCount2 = DataIO.readInt(stream);
            flagList = new Vector();
            for (int i = 0; i < listCount2
                    && stream.available() > 0; i++) {
                int fieldLen = DataIO.readInt(stream);
                int[] fieldData = new int[fieldLen];
                for (int j = 0; j < fieldLen; j++) {
                    fieldData[j] = DataIO.readInt(stream);
                }
                flagList.addElement(fieldData);
            }
            stream.close();
            saveData.bytes[35] = null;
            progress2 = 345;
            // Section 36 may be empty. Then one empty Vector is made per cell, so
            // groupLists.length equals cellUnits.length. For example, 5 cells give 5 empty groups.
            if (saveData.bytes[36].length > 0) {
                stream = new ByteArrayInputStream(saveData.bytes[36]);
                int listCount3 = DataIO.readInt(stream);
                groupLists = new Vector[listCount3];
                for (int i = 0; i < listCount3
                        && stream.available() > 0; i++) {
                    int fieldLen = DataIO.readInt(stream);
                    groupLists[i] = new Vector();
                    for (int j = 0; j < fieldLen; j++) {
                        int rowLen = DataIO.readInt(stream);
                        int[] rowData = new int[rowLen];
                        for (int k = 0; k < rowLen; k++) {
                            rowData[k] = DataIO.readInt(stream);
                        }
                        groupLists[i].addElement(rowData);
                    }
                }
                stream.close();
                saveData.bytes[36] = null;
            } else {
                groupLists = new Vector[cellUnits.length];
                for (int i = 0; i < groupLists.length; i++) {
                    groupLists[i] = new Vector();
                }
            }
            progress = 350;
            stream = new ByteArrayInputStream(saveData.bytes[31]);
            // -1 means no current job. Any other value indexes heroes.
            int heroIdx = DataIO.readInt(stream);
            if (heroIdx != -1) {
                currentJob = heroes[heroIdx];
            }
            stream.close();
            saveData.bytes[31] = null;
            progress2 = 355;
            // cardCounts is sized by cards, and the saved child ints are copied into its start. If
            // fewer ints were saved, the rest stay 0. If more were saved than cards.length,
            // System.arraycopy throws IndexOutOfBoundsException.
            cardCounts = new int[cards.length];
            System.arraycopy(saveData.children[0].ints, 0, cardCounts, 0, saveData.children[0].ints.length);
            progress2 = 360;
            commandList = new Vector();
            stream = new ByteArrayInputStream(saveData.bytes[2]);
            int commandCount = DataIO.readInt(stream);
            // This loop is bounded only by the saved count, so the count must match the number of
            // records in the section.
            for (int i = 0; i < commandCount; i++) {
                SaveRecord s = new SaveRecord();
                s.read(stream);
                commandList.addElement(s);
            }
            stream.close();
            saveData.bytes[2] = null;
            progress2 = 370;
            cachedCounts = readIntArray(saveData.bytes[3], units.length);
            saveData.bytes[3] = null;
            progress2 = 380;
            // mapData.reset and the restoreState passes below run only after every list has been
            // read, so restored entries can see the whole loaded state.
            mapData.reset();
            progress2 = 390;
            for (int i = 0; i < items.size(); i++) {
                items.elementAt(i).restoreState();
            }
            progress2 = 400;
            for (int i = 0; i < bonusList.size(); i++) {
                bonusList.elementAt(i).restoreState();
            }
            progress2 = 410;
            // ints[42] is an index into the armyList just read, with -1 meaning no active entry.
            // An index at or past armyList.size() throws.
            if (saveData.ints[42] != -1) {
                activeEntry = armyList.elementAt(saveData.ints[42]);
            } else {
                activeEntry = null;
            }
            progress2 = 420;
            stream = new ByteArrayInputStream(saveData.bytes[26]);
            // An empty section 26 means no battle was in progress. A BattleManager is only created
            // when data is present.
            if (stream.available() > 0) {
                currentState = new BattleManager();
                currentState.load(stream);
            }
            stream.close();
            saveData.bytes[26] = null;
            progress2 = 430;
        } finally {
            if (stream != null) {
                stream.close();
            }
            if (resourceManager != null) {
                RecordStore.close();
            }
        }
        // A frame whose selectedIndex is 2 and whose condition holds unlocks the achievement with
        // the same index as the frame.
        for (int i = 0; i < frames.length; i++) {
            if (frames[i] != null && frames[i].selectedIndex == 2 && isConditionMet(frames[i].conditionId)) {
                mapData.getAchievements().unlock(i);
            }
        }
        // frames must have at least 16 entries. Achievement 15 unlocks when
        // frames[15].selectedIndex is 1 and at least one listed unit has an owner.
        if (frames[15].selectedIndex == 1) {
            Vector vector = listUnits(true);
            for (int i = 0; i < vector.size(); i++) {
                if (((app.battle.Unit) vector.elementAt(i)).owner != null) {
                    mapData.getAchievements().unlock(15);
                    break;
                }
            }
        }
        // Units flagged 64 share their cached count with the unit they are linked to
        for (int i = 0; i < units.length; i++) {
            if (units[i] != null && units[i].hasFlag(64) && units[i].linkedId != -1) {
                // Both linked units end up with the larger of the two counts. For example, 3 and 5
                // both become 5, whichever side held the 5.
                if (cachedCounts[units[i].id] > cachedCounts[units[i].linkedId]) {
                    cachedCounts[units[i].linkedId] = cachedCounts[units[i].id];
                }
                if (cachedCounts[units[i].id] < cachedCounts[units[i].linkedId]) {
                    cachedCounts[units[i].id] = cachedCounts[units[i].linkedId];
                }
            }
        }
        // The timer and flag sets are rebuilt from the saved ints only after all sections are
        // loaded.
        pendingList.removeAllElements();
        timer = new Counter(saveData.longs[0]);
        flags17 = new Flags(saveData.ints[17]);
        flags18 = new Flags(saveData.ints[18]);
        flags34 = new Flags(saveData.ints[34]);
        flags24 = new Flags(saveData.ints[24]);
        flags25 = new Flags(saveData.ints[25]);
        flags22 = new Flags(saveData.ints[22]);
        flags23 = new Flags(saveData.ints[23]);
        // A saved battle reopens its screen with the stored stateId.
        if (currentState != null) {
            camera = new BattleScreen2();
            camera.stateId = currentState.stateId;
            showScreen(camera);
        }
        // One-time grant: bit 16 of ints[6] records that item 407 was added, and it is set before
        // addItem, so later loads skip this step. The grant also requires unlock 407 and an empty
        // command list.
        if (isUnlocked(407) && !BitFlags.has(saveData.ints[6], 16) && commandList.size() == 0) {
            saveData.ints[6] = BitFlags.set(saveData.ints[6], 16);
            System.out.println("###### add a");
            addItem(407, null, null);
            System.out.println("###### add b");
        }
    }

}
