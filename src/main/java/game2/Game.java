package game2;

import app.battle.Animation;
import app.battle.BattleManager;
import battle.Board;
import app.scene.GameMenuScreen;
import battle.Unit;
import app.battle.UnitState;
import app.game.AnimationRecord;
import data.AnimationSet;
import app.game.Blueprint;
import data.Building;
import data.CharacterData;
import app.game.CharacterRecord;
import app.game.ConfigRecord;
import app.game.Difficulty;
import app.game.Energy;
import data.FrameData;
import app.game.GroupRecord;
import data.Hero;
import app.game.Item;
import app.game.LevelRecord;
import app.game.MapRecord;
import app.game.Milestone;
import data.Mission;
import app.game.Monster;
import app.game.NameTag;
import app.game.NpcRecord;
import app.game.Product;
import app.game.Quest;
import app.game.RangeTable;
import app.game.Recipe;
import app.game.Recipe2;
import app.game.RewardRecord;
import app.game.SaveState;
import app.game.Skill;
import app.game.Stage;
import app.game.Status;
import app.game.Task;
import app.game.TaskRecord;
import app.game.UnitGroup;
import app.game.Weapon;
import java.util.Random;
import java.util.Vector;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Dialog;
import ralrarex.android.ui.FrameSet;
import ralrarex.android.ui.GameBase;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.SpriteSheet;
import ralrarex.android.util.DataEntry;
import ralrarex.android.util.Flags;
import ralrarex.android.util.NetworkState;
import ralrarex.android.util.Timer;
import app.scene.BattleScreen;
import app.scene.BattleScreen2;
import app.scene.BootForm;
import app.scene.TitleForm;
import scene.Transition;
import store.billing.model.ItemStack;

public final class Game extends GameBase {
    public static int sceneIndex;
    public static String[] texts;
    public static int saveSlot;
    public static boolean initialized;
    public static float[] floatCache;
    public static boolean musicEnabled;
    private static int seedOffset;
    private static Game instance = null;
    private static Dialog renderer = null;
    public static final int[] singleZero = {0};
    public static final int colorCyan = Canvas.rgb(67, 222, 255);
    public static final int colorBlack = Canvas.rgb(0, 0, 0);
    public static final int colorDarkGray = Canvas.rgb(79, 79, 79);
    public static final int colorGray = Canvas.rgb(143, 143, 143);
    public static final int colorBlue = Canvas.rgb(25, 85, 255);
    public static final int colorGreen = Canvas.rgb(0, 255, 0);
    public static final int colorNavy = Canvas.rgb(10, 55, 146);
    public static final int colorAzure = Canvas.rgb(0, 128, 255);
    public static final int colorDarkGreen = Canvas.rgb(4, 72, 43);
    public static final int colorRed = Canvas.rgb(234, 52, 52);
    public static final int colorWhite = Canvas.rgb(255, 255, 255);
    public static final int colorYellow = Canvas.rgb(255, 255, 84);
    public static final int colorBrown = Canvas.rgb(171, 137, 110);
    public static final int colorPaleBlue = Canvas.rgb(220, 239, 245);
    public static final int colorSoftBlue = Canvas.rgb(84, 84, 255);
    public static String[] dataNames = {"data1", "data2", "data3", "data4", "data5"};
    public static int[] dataIndices = {0, 3, 6, 7, 10};
    public static final String[][] resourceNames = {{"system", "save1", "save2"},
            {"xls", "sound", "title", "com", "event", "num", "chip", "game", "map", "body_head", "body_body",
            "body_foot", "body_hair", "body_hand", "body_accessary", "body_eye", "body_mouth", "interface", "vehicle",
            "stage_bg", "body_battle", "stage_obj"}};
    public static final String glyphLess = String.valueOf('<');
    public static final String glyphEquals = String.valueOf('=');
    public static final String glyphGreater = String.valueOf('>');
    public static final String glyphQuestion = String.valueOf('?');
    public static final String glyphAt = String.valueOf('@');
    public static final String glyphA = String.valueOf('A');
    public static final String glyphB = String.valueOf('B');
    public static final String glyphC = String.valueOf('C');
    public static final String glyphE = String.valueOf('E');
    public static final String glyphF = String.valueOf('F');
    public static final String glyphH = String.valueOf('H');
    public static final String glyphK = String.valueOf('K');
    /**
     * Holds the same character as glyphH.
     */
    public static final String glyphHAlt = String.valueOf('H');
    /**
     * Together with otherIndexGroup this covers 0..55 with each index exactly once. That is the
     * same range as the 56 entries of stateFlags and cooldowns.
     */
    public static final int[] mainIndexGroup = {0, 1, 2, 3, 5, 7, 8, 10, 12, 16, 17};
    public static final int[] otherIndexGroup = {4, 6, 9, 11, 13, 14, 15, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32,
            33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55};
    public static final String[] buttonLabels = {"", NetworkState.localize("\u786e\u5b9a"), NetworkState.localize("\u7ed3\u675f"), NetworkState.localize("\u8fd4\u56de"), NetworkState.localize("\u662f"),
            NetworkState.localize("\u5426"), NetworkState.localize("\u786e\u8ba4"), NetworkState.localize("\u5b58\u6863\u4eee"), NetworkState.localize("\u83dc\u5355"), NetworkState.localize("\u81ea\u5df1"),
            NetworkState.localize("\u4e0a\u4f4d"), NetworkState.localize("\u7f51\u7ad9"), NetworkState.localize("\u8be6\u7ec6"), NetworkState.localize("\u65cb\u8f6c"), NetworkState.localize("\u63d0\u793a"),
            NetworkState.localize("\u987a\u5e8f"), NetworkState.localize("\u7ffb\u8f6c"), NetworkState.localize("\u6539\u540d"), NetworkState.localize("\u5168\u90e8"), NetworkState.localize("\u91cd\u7f6e"),
            NetworkState.localize("\u4e0bpage"), NetworkState.localize("\u88c5\u5907\n\u89e3\u9664"), NetworkState.localize("\u6539\u540d"), NetworkState.localize("\u5207\u6362"),
            NetworkState.localize("\u4e00\u89c8"), NetworkState.localize("\u9053\u5177"), NetworkState.localize("\u8ffd\u8e2a"), NetworkState.localize("\u5e74\u5ea6"), NetworkState.localize("\u6708\u6b21"),
            NetworkState.localize("\u4e2d\u6b62"), NetworkState.localize("\u5bc6\u7801"), NetworkState.localize("\u5168\u4f53"), NetworkState.localize("\u5efa\u7b51"), NetworkState.localize("\u60c5\u62a5"),
            NetworkState.localize("\u5176\u4ed6"), NetworkState.localize("\u5546\u5e97"), NetworkState.localize("\u6218\u6597"), NetworkState.localize("\u961f\u5458"), NetworkState.localize("\u4f4f\u6c11"),
            NetworkState.localize("\u66ff\u6362"), NetworkState.localize("\u62db\u5f85"), NetworkState.localize("ONOFF"), NetworkState.localize("\u57fa\u5730"), NetworkState.localize("\u4f4f\u5c45"),
            NetworkState.localize("\u5206\u522b"), NetworkState.localize("\u53bb\u9664"), NetworkState.localize("\u5c65\u5386"), NetworkState.localize("\u961f\u4f0d\u540d\n\u53d8\u66f4"),
            NetworkState.localize("\u4e00\u8d77\n\u8d2d\u5165")};
    public static final DataEntry[] emptyEntries = new DataEntry[0];
    public static final int[] defaultSettings = {109, 0, 0, 5, 5, 0, -1, 0, 0, -1, 0, 4, 0, 0, 0, 0, 0, 109, 0, 0, 0};
    public static final long[] defaultLongs = {0L, 0L, 0L, 0L};
    public static final String[] defaultStrings = {NetworkState.localize("\u6ca1\u6709\u8bb0\u5f55\u3002"), NetworkState.localize("\u6ca1\u6709\u8bb0\u5f55\u3002"), "",
            "500000", "", ""};
    public static final byte[][] defaultByteData;
    public static final DataEntry[] defaultEntries;
    public static final int[] defaultIntData;
    public static final String[] colorNames;
    public static final int[] colorValues;
    public static final long[] defaultLongData;
    public static final String[] defaultStringData;
    public static final byte[][] defaultByteTable;
    public static final String[] seasonNames;
    public static final int[][] dirOffsets;
    public static final int[][] dirOffsetsAlt;
    public static final int[][] dirOffsetsBoth;
    public static final int[][] dirOffsetsCcw;
    public static final int[] dirOrder;
    public static final int[] dirOrderB;
    public static final int[] dirOrderC;
    public static final int[][] diagonalOffsets;
    public static final int[][][] stepOffsets;
    private static Random random;
    public static final int[] levelThresholds;
    private static int[] clipBuffer;
    public static int[] pairBuffer;
    public static final int[] identityDigits;
    public static final int[] digitSequence;
    public static int[] shuffleOrder;
    private static int shuffleCursor;
    private static int shuffleCounter;
    private static int[] shuffleSlots;
    public static boolean enabledFlag;
    public SpriteSheet leftPanel;
    public SpriteSheet bodySprites;
    public SpriteSheet cardSheet;
    public SpriteSheet bodySheet;
    public SpriteSheet bossSheet;
    public SpriteSheet bannerSheet;
    public SpriteSheet headerPanel;
    public SpriteSheet bulletSheet;
    public SpriteSheet secondaryScreen;
    public SpriteSheet cardSprites;
    public SpriteSheet boardSprites;
    public SpriteSheet effectSheet;
    public SpriteSheet cardBackSprites;
    public SpriteSheet cardSheet2;
    public SpriteSheet digitSprites;
    public String[] nameTable;
    public Board mapData;
    public int[] cachedCounts;
    public SpriteSheet buildingLayer;
    public Timer timer;
    public Flags cacheA;
    public Flags cacheB;
    public Flags cacheC;
    public Flags cacheE;
    public Flags cacheF;
    public String[] stageNames;
    public CharacterData[] characterData;
    public MapRecord[] mapRecords;
    public NameTag[] nameTags;
    public Item[] itemRecords;
    public Recipe[] recipes;
    public Vector<UnitState> armyList;
    public UnitState activeEntry;
    public int selectedIndex;
    public SpriteSheet actionSprites;
    public DataEntry archive;
    public DataEntry backupEntry;
    public int[] flagCounts;
    public String[] labelTexts;
    public Mission[] shapes;
    public AnimationSet[] animations;
    public FrameData[] frames;
    public Weapon[] weapons;
    public NpcRecord[] productDefs;
    public CharacterRecord[] buttons;
    public Vector<Unit> items;
    public Vector<Animation> configs;
    public Vector<int[]> eventQueue;
    public Vector<int[]> gridTable;
    public Vector<int[]> flagList;
    public Vector[] groupLists;
    public Vector<ItemStack> stackList;
    public String[] stringSlots;
    public BattleManager currentState2;
    public Stage[] linkedUnits;
    public Hero currentJob;
    public boolean pauseRequested;
    public Vector<long[]> timeSlots;
    public String platform;
    public boolean showRange;
    public String currentName;
    public RangeTable[] cards;
    public int[] cardCounts;
    public Vector commandList;
    public String[] itemNames;
    public RewardRecord[] cardStyles;
    public UnitGroup[] hazards;
    public Hero[] heroes;
    public Difficulty[] blocks;
    public Energy[] beacons;
    public LevelRecord[] levelEntries;
    public Status[] portraits;
    public Skill[] switches;
    public TaskRecord[] bases;
    public Quest[] backgrounds;
    public Milestone[] sectors;
    public Task[] events;
    public AnimationRecord[] animRecords;
    public GroupRecord[] bitmaps;
    public SaveState[] effects;
    public Stage[] bombs;
    public Product[] blockers;
    public Blueprint[] doors;
    public Monster[] stageTable;
    public Recipe2[] orbs;
    public ConfigRecord[] configRecords;
    public int autoSaveTimer;
    private Flags savedFlags;
    private Flags pendingFlags;
    private Image cityBackground;
    private Canvas dialogFrame;
    private Canvas clipCanvas;
    private long lastTapTime;
    public Vector gameListeners;
    public int progress;
    public int progress2;
    public int animationTick;
    public int flashTimer;
    private long elapsed;
    private int animTick;
    public BootForm stageData;
    public TitleForm dataStore;
    public BattleScreen controller;
    public BattleScreen2 camera;
    public SpriteSheet overlayLayer;
    public int[] counters = new int[23];
    public int[] stateFlags = new int[56];
    public long[] cooldowns = new long[56];
    public Vector pending = new Vector<>();
    public Building[] buildingsList = new Building[0];
    public Vector buildings = new Vector<>();
    public Vector queueB = new Vector<>();
    public Vector pendingList = new Vector<>();
    public Vector<int[]> intQueue = new Vector<>();
    public boolean drawEnabled = true;
    private int[] bounds = new int[4];
    public Vector<GameMenuScreen> pendingCommands = new Vector<>();
    public Vector<GameMenuScreen> activeCommands = new Vector<>();
    public Vector[] sideLists = new Vector[0];
    private int[] tempPair = new int[2];
    private int[] savedPair = new int[2];
    private int[] offsetPair = new int[2];
    private int[][] cornerTable;
    private int cursorX;
    private int cursorY;
    private int[] tripleValues;
    private int[] rectBuffer;
    private int[] sizeBuffer;
    private int[] slotBuffer;
    private int[][][] historyTable;
    public boolean firstFrame;
    private Vector<int[]> markerList;
    private float[] floatBuffer;
    public boolean forceSave;
    public long startTime;
    public Vector<Transition> transitions;

    static {
        defaultByteData = new byte[2][0];
        defaultEntries = new DataEntry[]{new DataEntry()};
        defaultIntData = new int[]{0, 3, 0, 0, 0, 0, 0, 0, -1, 7, 1, 0, 0, 0, 0, 0, 0, 20, 0, 0, 0, 0, 1, 0, 5, 0, 0, 0, 0, 0, 1, 2,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 50, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        colorNames = new String[]{"\u65e0", "\u9ec4", "\u84dd", "\u7ea2", "\u7eff", "\u9ed1"};
        colorValues = new int[]{Canvas.rgb(255, 255, 255), Canvas.rgb(255, 255, 0), Canvas.rgb(0, 0, 255), Canvas.rgb(255, 0, 0), Canvas.rgb(0, 255, 0),
                Canvas.rgb(0, 0, 0)};
        defaultLongData = new long[]{400L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L};
        defaultStringData = new String[]{""};
        defaultByteTable = new byte[37][0];
        seasonNames = new String[]{NetworkState.localize("\u6625"), NetworkState.localize("\u590f"), NetworkState.localize("\u79cb"), NetworkState.localize("\u51ac")};
        // Four unit steps in turning order. Each entry is the previous one turned a quarter turn,
        // clockwise when y grows downward. The tables below are all derived from this one.
        dirOffsets = new int[][]{{0, -1}, {1, 0}, {0, 1}, {-1, 0}};
        // Entry i equals dirOffsets[(i + 1) % 4], the same cycle started one step later.
        dirOffsetsAlt = new int[][]{{1, 0}, {0, 1}, {-1, 0}, {0, -1}};
        // Equals dirOffsets read in dirOrderB order. Entries 0 and 1 are opposites, as are entries
        // 2 and 3.
        dirOffsetsBoth = new int[][]{{0, 1}, {0, -1}, {1, 0}, {-1, 0}};
        // Entry i equals dirOffsets[(i + 2) % 4], which is dirOffsets read in dirOrderC order. It
        // turns the same way as dirOffsets.
        dirOffsetsCcw = new int[][]{{0, 1}, {-1, 0}, {0, -1}, {1, 0}};
        // Identity order, so dirOffsets read through it is unchanged.
        dirOrder = new int[]{0, 1, 2, 3};
        dirOrderB = new int[]{2, 0, 1, 3};
        dirOrderC = new int[]{2, 3, 0, 1};
        // Entry i is dirOffsets[i] plus dirOffsets[(i + 1) % 4]. For example, entry 0 is (0, -1) +
        // (1, 0) = (1, -1).
        diagonalOffsets = new int[][]{{1, -1}, {1, 1}, {-1, 1}, {-1, -1}};
        stepOffsets = new int[][][]{{{0, 0}, {0, -2}, {0, -4}}, {{0, 6}, {0, 2}, {0, -2}}, {{0, 0}, {0, 0}, {0, 0}}};
        random = new Random();
        levelThresholds = new int[]{0, 45, 75, 100, 150, 350, 600};
        clipBuffer = new int[4];
        pairBuffer = new int[2];
        identityDigits = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
        digitSequence = new int[]{9, 1, 0, 7, 4, 5, 3, 2, 8, 6, 3, 1, 7, 2, 8, 6, 4, 5, 9, 0, 6, 5, 3, 4, 0, 2, 8, 7, 1, 9, 3, 6,
                8, 7, 4, 9, 0, 5, 2, 1, 4, 6, 3, 2, 7, 5, 9, 8, 1, 0, 6, 7, 9, 2, 3, 0, 5, 8, 1, 4, 1, 2, 7, 5, 8, 0, 3,
                4, 9, 6, 7, 6, 9, 1, 3, 0, 5, 8, 4, 2, 5, 0, 2, 9, 4, 8, 6, 7, 3, 1, 8, 1, 9, 6, 0, 2, 4, 7, 5, 3};
        // Same starting values that resetShuffle sets, so the two should be changed together.
        shuffleOrder = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
        shuffleCursor = 0;
        shuffleCounter = 0;
        shuffleSlots = new int[5];
        enabledFlag = true;
    }

    public Game() {
        cornerTable = new int[2][2];
        cursorX = 0;
        cursorY = 0;
        tripleValues = new int[3];
        rectBuffer = new int[4];
        sizeBuffer = new int[2];
        slotBuffer = new int[5];
        // Holds 5 x 100 x 15 ints, 7500 in all, allocated with every Game.
        historyTable = new int[5][100][15];
        firstFrame = true;
        markerList = new Vector<>();
        floatBuffer = new float[3];
        forceSave = false;
        startTime = -1L;
        transitions = new Vector<>();
    }

    /**
     * Builds a fresh array instead of refilling the old one, so a caller still holding the
     * previous shuffleOrder keeps its old contents. shuffleSlots is left as it is.
     */
    public static void resetShuffle() {
        shuffleOrder = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
        shuffleCursor = 0;
        shuffleCounter = 0;
    }

    public static int nextValue() {
        return toDateValue(currentTime(true));
    }

    public static float evaluateCurve(float x) {
        // Computes (x - 2)^2 - 4. It is zero at x = 0 and x = 4, with its lowest value, -4, at x =
        // 2. For example, x = 1 gives -3.
        return (1.0f * (((x - 2.0f) * (x - 2.0f))) + -4.0f);
    }

    public static float clampFloat(float curveX, float clampA, float clampB) {
        // Keeps the smaller of curveX and clampB, then raises it to at least clampA, so clampA
        // wins when it exceeds clampB. clampFloat(5, 0, 3) is 3 and clampFloat(-1, 0, 3) is 0. A
        // NaN curveX fails both comparisons and comes back as NaN.
        if (!(curveX > clampB)) {
            clampB = curveX;
        }
        return !(clampB < clampA) ? clampB : clampA;
    }

    public static float computeSpread(float tuningConst, int curveLength, int index) {
        int half = curveLength / 2;
        // A quadratic in index whose coefficients come from half = curveLength / 2, so the value
        // equals tuningConst at index half - 1 and at index half. For tuningConst 10 and
        // curveLength 6, half is 3 and indices 0 to 3 give 0, 6.67, 10 and 10. The guards keep
        // both divisors nonzero. Half 1 (curveLength 2 or 3) drops both terms and always gives 0.
        // Half 0 drops only the squared term, leaving -2 * tuningConst * index. The float factor
        // comes first, so index * (index + 1) is multiplied in float, not int.
        float spread = (half != 0 && half != 1 ? -2.0f * tuningConst / (half * (half - 1)) : 0.0f) * index * (index + 1) / 2.0f
                + (half == 1 ? 0.0f : 2.0f * tuningConst / (half - 1)) * index;
        // Negative results become 0. For a positive tuningConst the curve falls back to 0 at index
        // 2 * half - 1 and goes negative after that. With half 3, index 5 gives exactly 0 and
        // index 6 would give -10 before this clamp.
        return !(spread < 0.0f) ? spread : 0.0f;
    }

    public static int clampInt(int value, int min, int max) {
        // Min is applied last, so when min > max the result is always min. For example,
        // clampInt(1500, 0, 1000) is 1000.
        return Math.max(Math.min(value, max), min);
    }

    // Draws every part of a frame and returns the rightmost x reached.
    private static int drawSpriteLayers(Canvas g, int offsetX, int offsetY, FrameSet framePack, Image[] layerImages, int frameIndex, int scale) {
        int temp;
        int temp1;
        // Scale is a per-mille factor on each part's width, limited to 0..1000, so parts can
        // shrink but never grow. A part 40 wide at scale 500 draws 20 wide.
        temp = clampInt(scale, 0x0, 0x3e8);
        // The height factor is always 1000, so part heights are never scaled.
        temp1 = clampInt(0x3e8, 0x0, 0x3e8);
        int maxRight;
        // A scale of 0 or less draws nothing and returns offsetX.
        if ((temp > 0x0) && (temp1 > 0x0)) {
            int[][] frameRects = framePack.getParts(frameIndex);
            // Starting from offsetX means a frame with no parts, or whose parts all end left of
            // offsetX, reports offsetX.
            maxRight = offsetX;
            for (int i = 0; i < frameRects.length; i++) {
                int[] entry = frameRects[i];
                if (entry[0x8] != 0) {
                    // Flip is turned on only for parts with a nonzero value in slot 8 and is
                    // turned off again after the draw, so it never carries into the next part or
                    // later drawing.
                    g.setFlip(0x1);
                }

                int destW = entry[0x4];
                int destH = entry[0x5];
                g.drawRegion(layerImages[entry[0x1]], (entry[0x6] + offsetX), (entry[0x7] + offsetY), entry[0x2], entry[0x3], destW * temp / 0x3e8, destH * temp1 / 0x3e8);

                // Uses the same scaled width as the draw, so the returned edge matches what was
                // painted. A part at 10 with offsetX 100, width 40 and scale 500 ends at 130.
                int rightEdge = entry[0x6] + offsetX + destW * temp / 0x3e8;
                if (maxRight < rightEdge) {
                    maxRight = rightEdge;
                }

                if (entry[0x8] != 0) {
                    g.setFlip(0x0);
                }
            }
        } else {
            maxRight = offsetX;
        }
        return maxRight;
    }

    /**
     * Passes empty text on both sides of the number and 0 for the eighth argument. Only iconId,
     * the number, the position and anchorPos vary.
     */
    private int drawPlainNumber(Canvas canvas, int iconId, long number, int x, int y, int anchorPos) {
        return this.drawLabeledNumber(canvas, iconId, "", number, "", x, y, 0, anchorPos);
    }

    private int drawNamedValue(Canvas canvas, String leftLabel, long number, String rightLabel, int x, int y) {
        // Fixes the icon id at 21, the eighth argument at 0 and the anchor at 1. Only the labels,
        // the number and the position vary.
        return this.drawLabeledNumber(canvas, 21, leftLabel, number, rightLabel, x, y, 0, 1);
    }

    public static long minLong(long t1, long t2) {
        // Equal inputs return t1.
        return t1 <= t2 ? t1 : t2;
    }

    public static long clampLong(long t, long t2, long t3) {
        // Same order as clampInt: t2 is the floor, t3 the ceiling, and t2 wins if they cross.
        return Math.max(Math.min(t, t3), t2);
    }

    public static Building nonNullOrNull(Building go) {
        return go != null ? go : null;
    }
}
