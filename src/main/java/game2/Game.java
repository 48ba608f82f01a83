package game2;

import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Matrix;
import app.battle.Animation;
import app.battle.BattleManager;
import app.battle.Board;
import app.battle.Combatant;
import app.battle.Countdown;
import app.battle.Effect;
import app.battle.SaveRecord;
import app.battle.Tile;
import app.battle.TileGrid;
import app.battle.Unit;
import app.battle.UnitState;
import app.core.AppManager;
import app.effects.GameScreen;
import app.effects.Renderer;
import app.friend.FriendManager;
import app.friend.model.Friend;
import app.game.AnimationRecord;
import app.game.Blueprint;
import app.game.Building;
import app.game.Character;
import app.game.CharacterRecord;
import app.game.ConfigRecord;
import app.game.Difficulty;
import app.game.Energy;
import app.game.Entity;
import app.game.GroupRecord;
import app.game.Item;
import app.game.LevelRecord;
import app.game.MapRecord;
import app.game.Milestone;
import app.game.Mission;
import app.game.Monster;
import app.game.NameTag;
import app.game.NpcRecord;
import app.game.Product;
import app.game.Quest;
import app.game.RangeTable;
import app.game.Recipe;
import app.game.Recipe2;
import app.game.RequirementRecord;
import app.game.RewardRecord;
import app.game.SaveState;
import app.game.Skill;
import app.game.SkillCurve;
import app.game.Stage;
import app.game.Status;
import app.game.Task;
import app.game.TaskRecord;
import app.game.UnitGroup;
import app.game.Weapon;
import app.purchase.PurchaseHandler;
import app.purchase.model.ItemStack;
import app.scene.BattleScreen;
import app.scene.BattleScreen2;
import app.scene.BootForm;
import app.scene.GameLoop;
import app.scene.GameMenuScreen;
import app.scene.Panel;
import app.scene.TitleForm;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;
import net.pelratra.android.fight_ja.Main;
import ralrarex.android.data.ResourceIndex;
import ralrarex.android.geom.Collision;
import ralrarex.android.geom.vector.Vector2;
import ralrarex.android.math.Interpolation;
import ralrarex.android.resource.FileSystem;
import ralrarex.android.resource.RecordStore;
import ralrarex.android.resource.ResourceLoader;
import ralrarex.android.scene.BaseScene;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Dialog;
import ralrarex.android.ui.Font;
import ralrarex.android.ui.GameBase;
import ralrarex.android.ui.GlyphSheet;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.SoundPlayer;
import ralrarex.android.ui.SpriteFrame;
import ralrarex.android.ui.SpriteSet;
import ralrarex.android.ui.TextBox;
import ralrarex.android.ui.TextRenderer;
import ralrarex.android.util.BitFlags;
import ralrarex.android.util.BitUtil;
import ralrarex.android.util.Bits;
import ralrarex.android.util.ByteUtil;
import ralrarex.android.util.ClockTime;
import ralrarex.android.util.DataIO;
import ralrarex.android.util.Flags;
import ralrarex.android.util.GameCalendar;
import ralrarex.android.util.NetworkState;
import ralrarex.android.util.Rng;
import ralrarex.android.util.SaveData;
import ralrarex.android.util.StringUtil;
import ralrarex.android.util.Timer;
import ralrarex.config.UrlConfig;
import screen.ScreenView;

public final class Game extends GameBase {

    public static int sceneIndex;
    public static String[] texts;
    public static int saveSlot;
    public static boolean initialized;
    public static float[] floatCache;
    public static boolean musicEnabled;
    private static int seedOffset;
    private static Game instance = null;
    public static Dialog renderer = null;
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
    public static final SaveData[] emptyEntries = new SaveData[0];
    public static final int[] defaultSettings = {109, 0, 0, 5, 5, 0, -1, 0, 0, -1, 0, 4, 0, 0, 0, 0, 0, 109, 0, 0, 0};
    public static final long[] defaultLongs = {0L, 0L, 0L, 0L};
    public static final String[] defaultStrings = {NetworkState.localize("\u6ca1\u6709\u8bb0\u5f55\u3002"), NetworkState.localize("\u6ca1\u6709\u8bb0\u5f55\u3002"), "",
            "500000", "", ""};
    public static final byte[][] defaultByteData;
    public static final SaveData[] defaultEntries;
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
    public SpriteSet leftPanel;
    public SpriteSet bodySprites;
    public SpriteSet cardSheet;
    public SpriteSet bodySheet;
    public SpriteSet bossSheet;
    public SpriteSet bannerSheet;
    public SpriteSet headerPanel = null;
    public SpriteSet bulletSheet;
    public SpriteSet secondaryScreen = null;
    public SpriteSet cardSprites = null;
    public SpriteSet boardSprites;
    public SpriteSet effectSheet = null;
    public SpriteSet cardBackSprites = null;
    public SpriteSet cardSheet2 = null;
    public SpriteSet digitSprites = null;
    public String[] nameTable;
    public Board mapData;
    public int[] cachedCounts;
    public SpriteSet buildingLayer;
    public Timer timer;
    public Flags cacheA;
    public Flags cacheB;
    public Flags cacheC;
    public Flags cacheE;
    public Flags cacheF;
    public String[] stageNames;
    public NameTag[] nameTags;
    public Recipe[] recipes;
    public SkillCurve[] skillCurves;
    public Vector<UnitState> armyList;
    public UnitState activeEntry;
    public int selectedIndex;
    public SpriteSet actionSprites;
    public SaveData archive;
    public SaveData backupEntry;
    public int[] flagCounts;
    public String[] labelTexts;
    public Mission[] shapes;
    public RequirementRecord[] animations;
    public MapRecord[] frames;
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
    public app.game.Unit currentJob;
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
    public app.game.Unit[] heroes;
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
    public SpriteSet overlayLayer;
    public int[] counters = new int[23];
    public int[] stateFlags = new int[56];
    public long[] cooldowns = new long[56];
    public Vector pending = new Vector();
    public Vector buildings = new Vector<>();
    public Vector queueB = new Vector<>();
    public Vector pendingList = new Vector();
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
    public Vector<BaseScene> transitions;

    static {
        defaultByteData = new byte[2][0];
        defaultEntries = new SaveData[]{new SaveData()};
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
        // Draw-command layers 0 to 4 (addSpriteCommand*, sortRow, drawCommands), grown as needed.
        commandCounts = new int[5];
        commandBuffers = new int[5][0][];
        deferredCommands = new Vector<>();
        batchMode = true;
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
        return getYear(currentTime(true));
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
    private static int drawSpriteLayers(Canvas g, int offsetX, int offsetY, SpriteFrame framePack, Image[] layerImages, int frameIndex, int scale) {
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
                g.drawImage(layerImages[entry[0x1]], (entry[0x6] + offsetX), (entry[0x7] + offsetY), destW * temp / 0x3e8, destH * temp1 / 0x3e8, entry[0x2], entry[0x3], destW * temp / 0x3e8, destH * temp1 / 0x3e8);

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


public static String[] labelNames;
public static final int[] ZERO_INDEX = {0};
public static final int COLOR_BLACK = Canvas.rgb(0, 0, 0);
public static final int COLOR_YELLOW = Canvas.rgb(255, 255, 84);
public static final int COLOR_BROWN = Canvas.rgb(171, 137, 110);
public static final String LESS_THAN = String.valueOf('<');
public static final String LETTER_B = String.valueOf('B');
public Flags bonusTimer;    // 奖励计时 | Bonus timer

public Character[] buildings2;
public SaveData saveData; // 存档数据 | Save data
public Item[] buildingList;    // 物品定义目录 | Item catalog
public Building[] units = new Building[0];   // 单位模板目录 | Unit template catalog

/** 执行脚本命令序列 | Execute script command sequence */
private GameMenuScreen executeCommand(final int[] cmdList, final String type, final int[] params) {
 if (cmdList == null || cmdList.length == 0) {
  return null;
 }
 GameMenuScreen result = null;
 int cmd = cmdList[0];

 // 参数替换：不大于 MIN_VALUE+99 的值是 params 的下标 | Parameter substitution: values up to MIN_VALUE+99 index into params
 final int[] expandedCmd = new int[cmdList.length];
 System.arraycopy(cmdList, 0, expandedCmd, 0, expandedCmd.length);
 for (int i = 1; i < expandedCmd.length; i++) {
  // Only slots after the opcode are substituted. MIN_VALUE+2 becomes params[2], so any such slot
  // needs params to hold at least that many entries.
  if (expandedCmd[i] <= -2147483549) {
   expandedCmd[i] = params[expandedCmd[i] - Integer.MIN_VALUE];
  }
 }

 switch (cmd) {
  case 0: {
   // The sign of the argument selects decrease or increase, and the magnitude is passed on.
   if (expandedCmd[1] < 0) {
    this.elapsedSince((long) -expandedCmd[1]);
   }
   else {
    this.nextTimerTick((long) expandedCmd[1]);
   }
  }
  break;
  case 1: {
   result = this.createElement(expandedCmd[1], type, params);
  }
  break;
  case 2: {
   // Without params, slots from 3 on are formatted through RangeTable and joined by tabs. The
   // label is the last tab-separated part of labelNames[slot 1]. With exactly three slots the
   // description is type itself. With one param, a screen appears only if findItem finds that
   // item. Longer params show nothing.
   if (params == null || (params != null && params.length == 0)) {
    String descStr;
    if (expandedCmd.length > 2) {
     if (expandedCmd.length > 3) {
      descStr = "";
      for (int i = 3; i < expandedCmd.length; i++) {
       if (i != 3) {
        descStr += "\t";
       }
       descStr += StringUtil.format(RangeTable.names[expandedCmd[i]], type);
      }
     }
     else {
      descStr = type;
     }
     final String[] labelParts = StringUtil.split(Game.labelNames[expandedCmd[1]], "\t");
     result = GameMenuScreen.create(expandedCmd[2], labelParts[labelParts.length - 1], descStr);
    }
    else {
     result = GameMenuScreen.createFromIndex(expandedCmd[1], type);
    }
    this.enqueueScreen(result);
   }
   else if (params.length == 1) {
    if (this.findItem(params[0]) != null) {
     result = GameMenuScreen.createFromConfig(expandedCmd[1], params[0], type);
     this.enqueueScreen(result);
    }
   }
  }
  break;
  case 4: {
   String descStr2;
   // The description comes from slots 2 onward if present, else from the first param, else from
   // type.
   if (expandedCmd.length > 2) {
    descStr2 = "";
    for (int i = 2; i < expandedCmd.length; i++) {
     if (i != 2) {
      descStr2 += "\t";
     }
     descStr2 += StringUtil.format(RangeTable.names[expandedCmd[i]], type);
    }
   }
   else if (params != null) {
    descStr2 = String.valueOf(params[0]);
   }
   else {
    descStr2 = type;
   }
   result = GameMenuScreen.createMessage(this.itemNames[expandedCmd[1]], descStr2);
   this.enqueueScreen(result);
  }
  break;
  case 6: {
   result = GameMenuScreen.createWithType(expandedCmd[1]);
   this.enqueueScreen(result);
  }
  break;
  case 7: {
   this.scrollBy(expandedCmd[1]);
  }
  break;
  case 8: {
   this.advance(expandedCmd[1]);
  }
  break;
  case 9: {
   result = new GameMenuScreen(96);
   result.selectedIndex2 = expandedCmd[1];
   // With no third slot the amount is 1, and the same value is both shown and passed to heal.
   if (expandedCmd.length <= 2) {
    result.subIndex = 1;
   }
   else {
    result.subIndex = expandedCmd[2];
   }
   this.buildingList[expandedCmd[1]].heal(result.subIndex);
   this.enqueueScreen(result);
  }
  break;
  case 10: {
   final int fidx = expandedCmd[1];
   // Only units flagged 0x40 are counted. A nextIndex other than -1 names a second entry that
   // rises by the same amount, one per command by default.
   if (this.units[fidx].hasFlag(0x40)) {
    if (expandedCmd.length <= 2) {
     ++this.cachedCounts[fidx];
     if (this.units[fidx].nextIndex != -1) {
      ++this.cachedCounts[this.units[fidx].nextIndex];
     }
    }
    else {
     this.cachedCounts[fidx] += expandedCmd[2];
     if (this.units[fidx].nextIndex != -1) {
      final int[] cachedCounts = this.cachedCounts;
      final int nextIndex = this.units[fidx].nextIndex;
      cachedCounts[nextIndex] += expandedCmd[2];
     }
    }
   }
   // Status is read before setStatus(1) below, so only the first upgrade shows the plain screen.
   // Later upgrades of a 0x40 unit show the variant with selectedIndex2 1.
   if (this.units[fidx].status == 0) {
    result = new GameMenuScreen(11);
    result.actionCursor = this.units[fidx];
    this.enqueueScreen(result);
   }
   else if (this.units[fidx].hasFlag(0x40)) {
    result = new GameMenuScreen(11);
    result.actionCursor = this.units[fidx];
    result.selectedIndex2 = 1;
    this.enqueueScreen(result);
   }
   this.units[fidx].setStatus(1);
   this.units[fidx].upgraded = true;
  }
  break;
  case 11: {
   result = new GameMenuScreen(97);
   result.selectedIndex2 = expandedCmd[1];
   this.enqueueScreen(result);
   this.buildingList[expandedCmd[1]].markUsed();
   this.buildingList[expandedCmd[1]].finished = true;
  }
  break;
  case 12: {
   this.buttons[expandedCmd[1]].activate();
   result = new GameMenuScreen(123);
   result.selectedIndex2 = expandedCmd[1];
   this.enqueueScreen(result);
  }
  break;
  case 13: {
   result = GameMenuScreen.createPanel("\u6269\u5f20\u5730\u56fe");
   this.controller.beginDrag();
  }
  break;
  case 15: {
   // Uses the first unit whose typeId matches slot 2. If none matches, no screen is queued and
   // null is returned.
   Unit firstUnit = null;
   for (int i = 0; i < this.items.size(); ++i) {
    final Unit tmpUnit = this.items.elementAt(i);
    if (tmpUnit.typeId == expandedCmd[2]) {
     firstUnit = tmpUnit;
     break;
    }
   }
   if (firstUnit != null) {
    result = GameMenuScreen.create(expandedCmd[1], firstUnit.label, type);
    this.enqueueScreen(result);
   }
  }
  break;
  case 16: {
   this.saveData.values[9] = 7;
  }
  break;
  case 19: {
   final UnitState t_e = new UnitState(this.buildings2[expandedCmd[1]]);
   this.armyList.addElement(t_e);
   if (t_e.level.kind == 0) {
    // activeEntry is taken only while empty, so the first qualifying kind-0 entry keeps it.
    if (t_e.level.hasFlag(0x4) && this.activeEntry == null) {
     this.activeEntry = t_e;
     result = new GameMenuScreen(46);
     result.cardEntry = t_e;
     result.selectedIndex2 = 2;
     this.enqueueScreen(result);
    }
   }
   else if (t_e.level.kind == 2 || t_e.level.kind == 3) {
    // Kinds 2 and 3 copy their template stats into the bonus fields before the card screen is
    // shown.
    t_e.bonusA = t_e.level.statWidth;
    t_e.bonusB = t_e.level.statHeight;
    t_e.bonusC = t_e.level.statDepth;
    t_e.bonusD = t_e.level.statWeight;
    result = new GameMenuScreen(124);
    result.cardEntry = t_e;
    result.cardTemplate = t_e.level;
    result.selectedIndex2 = 1;
    this.enqueueScreen(result);
   }
   else {
    result = new GameMenuScreen(124);
    result.cardEntry = t_e;
    result.cardTemplate = t_e.level;
    result.selectedIndex2 = 1;
    this.enqueueScreen(result);
   }
  }
  break;
  case 20: {
   // Templates at level 1 are left untouched.
   if (this.buildings2[expandedCmd[1]].level != 1) {
    result = new GameMenuScreen(124);
    result.cardTemplate = this.buildings2[expandedCmd[1]];
    this.enqueueScreen(result);
    this.buildings2[expandedCmd[1]].markActive();
   }
  }
  break;
  case 22: {
   result = new GameMenuScreen(85);
   result.selectedUnit = this.getFirstItem();
   this.enqueueScreen(result);
  }
  break;
  case 23: {
   // Opcodes 23 to 34 each set one bit in values[6]. None of them clears a bit.
   this.saveData.values[6] = BitUtil.setFlag(this.saveData.values[6], 2);
  }
  break;
  case 24: {
   this.saveData.values[6] = BitUtil.setFlag(this.saveData.values[6], 4);
  }
  break;
  case 26: {
   this.saveData.values[6] = BitUtil.setFlag(this.saveData.values[6], 16);
  }
  break;
  case 27: {
   this.saveData.values[6] = BitUtil.setFlag(this.saveData.values[6], 32);
  }
  break;
  case 28: {
   this.saveData.values[6] = BitUtil.setFlag(this.saveData.values[6], 64);
  }
  break;
  case 29: {
   this.saveData.values[6] = BitUtil.setFlag(this.saveData.values[6], 128);
  }
  break;
  case 31: {
   this.saveData.values[6] = BitUtil.setFlag(this.saveData.values[6], 512);
  }
  break;
  case 33: {
   this.saveData.values[6] = BitUtil.setFlag(this.saveData.values[6], 2048);
  }
  break;
  case 34: {
   this.saveData.values[6] = BitUtil.setFlag(this.saveData.values[6], 4096);
  }
  break;
  case 38: {
   this.beacons[expandedCmd[1]].add(expandedCmd[2]);
  }
  break;
  case 39: {
   result = new GameMenuScreen(112);
   result.selectedIndex2 = expandedCmd[1];
   this.enqueueScreen(result);
  }
  break;
  case 40: {
   result = GameMenuScreen.createForSkill(expandedCmd[1], this.heroes[expandedCmd[2]].lastBackupSkill().key, type);
   this.enqueueScreen(result);
  }
  break;
  case 41: {
   this.bombs[expandedCmd[1]].markCleared();
   result = new GameMenuScreen(126);
   result.selectedIndex2 = expandedCmd[1];
   this.enqueueScreen(result);
  }
  break;
  case 42: {
   result = new GameMenuScreen(127);
   result.selectedUnit = this.getAllItems().firstElement();
   this.enqueueScreen(result);
  }
  break;
 }
 // Null for unknown opcodes and for branches that build no screen.
 return result;
}

 /** 把画面加入待显示队列 | Queue a screen in pendingCommands; the base scene opens queued screens in order */
 private void enqueueScreen(final GameMenuScreen screen) {
  this.pendingCommands.addElement(screen);
 }

/** 数字转千分位字符串 | Format number with thousand separators */
public static String formatNumber(final long value) {
 final boolean neg = value < 0L;
 String digits = String.valueOf(neg ? (-value) : value);
 String formatted = "";
 int posCount = 0;
 for (int i = digits.length() - 1; i >= 0; --i) {
  // A comma goes before every third digit counted from the right, never at the front: 1234567
  // gives "1,234,567", and -1000 gives "-1,000".
  if (posCount > 0 && posCount % 3 == 0) {
   formatted = "," + formatted;
  }
  formatted = digits.charAt(i) + formatted;
  ++posCount;
 }
 return neg ? ("-" + formatted) : formatted;
}

/** 读取int数组列表 | Read int array list */
public static Vector readIntArrays(final InputStream in) {
 final Vector result = new Vector<>();
 // Layout: an array count, then for each array its length followed by its values. writeIntArrays
 // writes the same layout.
 final int count = DataIO.readInt(in);
 for (int i = 0; i < count; ++i) {
  final int[] arr = new int[DataIO.readInt(in)];
  for (int j = 0; j < arr.length; ++j) {
   arr[j] = DataIO.readInt(in);
  }
  result.addElement(arr);
 }
 return result;
}

/** 按经过的时间推进计时与地图对象 | Advance timers and map objects by the elapsed ticks */
private void advanceTime(final long elapsed, final boolean tickAll) {
 if (elapsed > 0L) {
  refreshRatings();
  // When the elapsed time does not reach the bonus timer, it steps down one tick at a time. Each
  // multiple of 3599 it lands on raises the bonus count, capped at the maximum. From 7200 with
  // elapsed 5, it passes 7198 (2 × 3599) and adds one.
  if (elapsed < this.recoverySeconds.get()) {
   for (int i = 0; i < elapsed; ++i) {
    this.recoverySeconds = new Flags(max(this.recoverySeconds.get() - 1, 0));
    cacheE = recoverySeconds;
    if (this.recoverySeconds.get() % 3599 == 0) {
     this.setPosition(clampInt(this.bonusTimer.get() + 1, 0, this.getMaxCount()));
    }
    if (this.recoverySeconds.get() <= 0) {
     break;
    }
   }
  }
  else {
   // An elapsed time that reaches or passes the timer drains it at once and fills the bonus count
   // to its maximum, skipping the tick-by-tick loop.
   this.recoverySeconds = new Flags(0);
   cacheE = recoverySeconds;
   this.setPosition(this.getMaxCount());
  }
  final TileGrid tempMainPage = this.mapData.getMainPage();
  for (int j = 0; j < tempMainPage.buildings.size(); ++j) {
   final app.battle.Building tempEntry = tempMainPage.buildings.elementAt(j);
   if (tempMainPage.inBounds(tempEntry.col, tempEntry.row)) {
    if (tempEntry.linked.size() <= 0 || tempEntry.linked.firstElement().side != 2) {
     tempEntry.tickCooldown(elapsed);
     if (tempEntry.isSummoner() && !tempEntry.isUnderConstruction() && !tempEntry.dead) {
      tempEntry.updateDecay(elapsed);
     }
     if (tempEntry.target != null && !tempEntry.isUnderConstruction() && !tempEntry.dead) {
      // Without tickAll, only the first phase-0 countdown ticks and the scan stops there. A
      // phase-2 countdown that no item in items carries drops back to phase 1. With tickAll, every
      // phase-0 countdown ticks.
      if (!tickAll) {
       if (tempEntry.skills != null) {
        for (int k = 0; k < tempEntry.skills.size(); ++k) {
         final Countdown countdown = tempEntry.skills.elementAt(k);
         if (countdown.phase == 0) {
          countdown.tick(elapsed);
          break;
         }
         if (countdown.phase != 2) {
          continue;
         }
         boolean carried = false;
         for (int l = 0; l < this.items.size(); ++l) {
          if (this.items.elementAt(l).carried == countdown) {
           carried = true;
           break;
          }
         }
         if (!carried) {
          countdown.setPhase(1);
         }
        }
       }
      }
      else {
       for (int k = tempEntry.skills.size() - 1; k >= 0; --k) {
        final Countdown tempItem = tempEntry.skills.elementAt(k);
        if (tempItem.phase == 0) {
         tempItem.tick(elapsed);
        }
       }
      }
     }
     if (tempEntry.isUnderConstruction() && !tempEntry.dead) {
      tempEntry.applyDamage(elapsed);
     }
     if (!tempEntry.isUnderConstruction() && !tempEntry.dead) {
      tempEntry.advanceCycle(elapsed);
      tempEntry.autoSummon();
     }
    }
   }
  }
  if (!tempMainPage.config.hasFlag(4)) {
   for (int i2 = tempMainPage.effects.size() - 1; i2 >= 0; --i2) {
    final Effect tempEffect = tempMainPage.effects.elementAt(i2);
    if (tempEffect.owner == null || !tempEffect.owner.isSummoner() || (!tempEffect.owner.isSummoner() && !tempEffect.owner.isUnderConstruction() && !tempEffect.owner.dead)) {
     tempEffect.updateTimer(elapsed);
    }
   }
  }
  for (int i2 = 0; i2 < this.effects.length; ++i2) {
   if (this.effects[i2] != null) {
    // A timeLeft of -1 or less means the entry has no timer. Entries that run out raise screen 76
    // at once only inside the menu scene in mode 72, adding card 75 first if it is absent.
    // Otherwise the screen waits in pendingCommands.
    if (this.effects[i2].timeLeft > -1L) {
     final SaveState bc = this.effects[i2];
     bc.timeLeft -= elapsed;
     if (!this.effects[i2].isActive()) {
      final GameMenuScreen screen = new GameMenuScreen(76);
      screen.selectedIndex2 = i2;
      final BaseScene scene = GameLoop.getInstance().currentScene();
      if (scene.getSceneId() == 4 && ((GameMenuScreen)scene).mode == 72) {
       if (!this.hasCard(75)) {
        this.createElement(75, null, null);
       }
       GameLoop.getInstance().add(screen);
      }
      else {
       this.pendingCommands.addElement(screen);
      }
     }
    }
   }
  }
  // Auto-send runs only while the main page is the page on screen. It gathers effects in state 0
  // once each, skipping beacon-type-3 targets whenever the scroll offset has reached the current
  // cost. It calls the controller only if something was gathered.
  if (this.saveData.values[43] == 1 && isCurrentPlayer(this.controller)) {
   final TileGrid tempMainPage2 = this.mapData.getMainPage();
   if (tempMainPage2 == this.mapData.currentPage) {
    final Vector<Effect> tempBlueprint = new Vector<>();
    for (int k2 = 0; k2 < tempMainPage2.effects.size(); ++k2) {
     final Effect tempCommand = tempMainPage2.effects.elementAt(k2);
     final int[] tempPos = tempMainPage2.toCell(tempCommand.posX, tempCommand.posY);
     final Tile tempItemData = tempMainPage2.tiles[tempPos[1]][tempPos[0]];
     final Building terrainObj = tempItemData.getTerrain();
     final app.battle.Building buildingObj = tempItemData.getBuilding();
     if (buildingObj == null && terrainObj == null) {
      final int x = tempCommand.posX;
      final int y = tempCommand.posY;
      if (tempCommand.state != 0) {
       continue;
      }
      if (tempCommand.targetIndex != -1 && this.beacons[tempCommand.targetIndex].type == 3 && this.getScrollOffset() >= this.getCurrentCost()) {
       continue;
      }
      if (tempBlueprint.contains(tempCommand)) {
       continue;
      }
      tempBlueprint.addElement(tempCommand);
     }
     else {
      // A facility on the tile is refreshed before its effect is judged, whether or not the effect
      // is then sent.
      if (buildingObj != null) {
       buildingObj.refreshState();
       buildingObj.refreshView();
      }
      if (tempCommand.state != 0) {
       continue;
      }
      if (tempCommand.targetIndex != -1 && this.beacons[tempCommand.targetIndex].type == 3 && this.getScrollOffset() >= this.getCurrentCost()) {
       continue;
      }
      if (tempBlueprint.contains(tempCommand)) {
       continue;
      }
      tempBlueprint.addElement(tempCommand);
     }
    }
    if (tempBlueprint.size() > 0) {
     this.controller.processActions(tempBlueprint);
    }
   }
  }
 }
}

/** 写入int数组列表 | Write int array list */
public static void writeIntArrays(final OutputStream out, final Vector vec) throws IOException {
 DataIO.writeInt(out, vec.size());
 for (int i = 0; i < vec.size(); ++i) {
  // Every element of vec must be an int[]; any other type fails the cast.
  final int[] arr = (int[])vec.elementAt(i);
  DataIO.writeInt(out, arr.length);
  for (int j = 0; j < arr.length; ++j) {
   DataIO.writeInt(out, arr[j]);
  }
 }
}

public static void trackPage(final String category, final String page) {
 try {
  // The path is "en/category/page" or "ja/category/page". Any exception is dropped so tracking
  // never reaches the caller.
  com.umeng.analytics.MobclickAgent.onEvent(IApplication.getInstance(), String.valueOf(NetworkState.isEnglish() ? "en" : "ja") + "/" + category + "/" + page);
 } catch (final Exception e) {}
}

/** 追加类型为2的命令 | Append a type-2 command */
public static void addRecord2(final Vector vector, final int int1, final int int2) {
 // Layout is {2, 0, 0, int1, int2}. The other addRecord helpers use leading codes 0 and 8 the same
 // way.
 vector.addElement(new int[] { 2, 0, 0, int1, int2 });
}

public static void addRecord3(final Vector v, final int a, final int b, final int c) {
 v.addElement(new int[] { 0, 0, 0, a, b, c });
}

public static void addRecord6(final Vector v, final int a, final int b, final int c, final int d, final int f, final int g) {
 v.addElement(new int[] { 8, 0, 0, a, b, c, d, f, g });
}

public static void fillLines(final Canvas canvas, final float x, final float y, final float endX, final float endY, final int color) {
 canvas.setColor(color);
 // Draws 1-unit-wide vertical stripes every 3 units. An x at or past endX draws nothing.
 for (float j = x; j < endX; j += 3.0f) {
  canvas.fillRect(j, y, 1.0f, endY - y);
 }
}

/** 绘制带边框的矩形 | Draw a filled rectangle with a border */
public static void drawFrame(final Canvas canvas, final float x, final float y, final float width, final float height, final int borderColor, final int fillColor) {
 setColorRect(canvas, x, y, width - 1.0f, height - 1.0f, borderColor);
 // The fill is inset by one pixel on each side, so a frame 10 wide gets an 8-wide fill.
 setClipRect(canvas, x + 1.0f, y + 1.0f, width - 2.0f, height - 2.0f, fillColor);
}

public static void drawGradient(final Canvas canvas, final float x, final float y, final float width, final float height, final int fromColor, final int toColor, final float curve) {
 // An empty or negative size draws nothing.
 if (width <= 0.0f || height <= 0.0f) {
  return;
 }
 final int fromRed = fromColor >> 16 & 0xFF;
 final int fromGreen = fromColor >> 8 & 0xFF;
 final int fromBlue = fromColor & 0xFF;
 final int toRed = toColor >> 16 & 0xFF;
 final int toGreen = toColor >> 8 & 0xFF;
 final int toBlue = toColor & 0xFF;
 final float bottom = y + height;
 double red = Interpolation.interpolateFloat(fromRed, toRed, height, y - y, curve);
 double green = Interpolation.interpolateFloat(fromGreen, toGreen, height, y - y, curve);
 double blue = Interpolation.interpolateFloat(fromBlue, toBlue, height, y - y, curve);
 float rowY = y;
 // 每次绘制最多2像素高的色带 | Paint bands at most 2 pixels high
 while (rowY < bottom) {
  // Each band takes the colour sampled at its top edge. A height of 5 gives bands of 2, 2 and 1.
  canvas.setColor(Canvas.rgb((int)red, (int)green, (int)blue));
  float step;
  if (2.0f + rowY > bottom) {
   step = bottom - rowY;
  }
  else {
   step = 2.0f;
  }
  canvas.fillRect(x, rowY, width, step);
  rowY += step;
  red = Interpolation.interpolateFloat(fromRed, toRed, height, rowY - y, curve);
  green = Interpolation.interpolateFloat(fromGreen, toGreen, height, rowY - y, curve);
  blue = Interpolation.interpolateFloat(fromBlue, toBlue, height, rowY - y, curve);
 }
}

public static void drawBevel(final Canvas canvas, final float x, final float y, final float width, final float height, final int outerColor, final int innerColor, final int fillColor) {
 setColorRect(canvas, x, y, width - 1.0f, height - 1.0f, outerColor);
 setColorRect(canvas, x + 1.0f, y + 1.0f, width - 3.0f, height - 3.0f, innerColor);
 // Two nested rings, then a fill inset by two pixels on each side.
 setClipRect(canvas, x + 2.0f, y + 2.0f, width - 4.0f, height - 4.0f, fillColor);
}

public static void drawUiSprite(final Canvas canvas, final float x, final float y, float width, float height, final SpriteFrame layout, final int group, final int index, int srcX, int srcY, int srcWidth, int srcHeight) {
 final SpriteSet imageSet = layout.getInfo();
 final int[] frame = layout.getFrame(group, index);
 // A negative image index in the frame means nothing is drawn.
 if (frame[1] < 0) {
  return;
 }
 // A value of -1 for any size or source argument falls back to the frame's own value.
 if (width == -1.0f) {
  width = (float)frame[4];
 }
 if (height == -1.0f) {
  height = (float)frame[5];
 }
 if (srcX == -1) {
  srcX = frame[2];
 }
 if (srcY == -1) {
  srcY = frame[3];
 }
 if (srcWidth == -1) {
  srcWidth = frame[4];
 }
 if (srcHeight == -1) {
  srcHeight = frame[5];
 }
 final Image image = imageSet.images[frame[1]];
 if (frame[8] != 0) {
  canvas.setFlip(1);
 }
 // Offsets from the frame are added to the position. The flip mode is set to 0 again afterwards.
 canvas.drawImage(image, x + frame[6], y + frame[7], width, height, srcX, srcY, srcWidth, srcHeight);
 if (frame[8] != 0) {
  canvas.setFlip(0);
 }
}

public static void drawSprite(final Canvas canvas, final float x, final float y, final Image image, final int[] frame, final int scale) {
 if (frame[8] != 0) {
  canvas.setFlipMode(1);
 }
 if (frame[9] != 0) {
  canvas.setFlipMode(2);
 }
 // Scale is a percentage: at 50, a 40-wide frame is drawn 20 wide and its offsets are halved. The
 // source rectangle stays unscaled. If both flip slots are set, mode 2 is the one in effect.
 canvas.drawImage(image, x + frame[6] * scale / 100.0f, y + frame[7] * scale / 100.0f, frame[4] * scale / 100.0f, frame[5] * scale / 100.0f, frame[2], frame[3], frame[4], frame[5]);
 if (frame[8] != 0) {
  canvas.setFlipMode(0);
 }
 if (frame[9] != 0) {
  canvas.setFlipMode(0);
 }
}
public static final int[] defaultIndexes = { 0 };

    /** Tiles a frame over a clipped area; -1 takes the frame's own width or height. */
    private static void drawTiledRegion( Canvas canvas, float x, float y, SpriteFrame sheet, int frame, float w, float h )
    {
        // Entry 2 is the frame width and entry 3 the frame height. Both are also the loop steps,
        // so they must be positive or the loops never advance.
        short[] frameInfo = sheet.getFrameRect( frame );

        if ( w == -1.0F )
        {
            w = frameInfo[ 2 ];
        }

        if ( h == -1.0F )
        {
            h = frameInfo[ 3 ];
        }

        // The clip cuts off the last partial tile on the right and bottom. Every clipPush here is
        // matched by the clipPop below.
        canvas.clipRect( x, y, w, h );
        SpriteSet spriteSet = sheet.getInfo();

        for ( float cx = x; cx < x + w; cx += frameInfo[ 2 ] )
        {
            for ( float cy = y; cy < y + h; cy += frameInfo[ 3 ] )
            {
                sheet.draw( canvas, cx, cy, spriteSet.images, frame );
            }
        }

        canvas.restore();
    }

    public static void drawScaledFrames( Canvas canvas, float x, float y, SpriteFrame sheetPack, int frame, int scale )
    {
        SpriteSet spriteSet = sheetPack.getInfo();
        int[][] frameTable = sheetPack.getParts( frame );

        for ( int i = 0; i < frameTable.length; ++i )
        {
            int[] region = frameTable[ i ];

            // Entry 1 is the image index, and a negative value skips the entry. Entries 2 to 5 are
            // the source rectangle, 6 and 7 the offset, and 8 the mirror flag.
            if ( region[ 1 ] >= 0 )
            {
                // Scale is a percentage, where 100 draws at source size. The product is divided as
                // an int before it becomes a float, so width 33 at scale 50 gives 16, not 16.5.
                float w = region[ 4 ] * scale / 100;
                float h = region[ 5 ] * scale / 100;
                int sx = region[ 2 ];
                int sy = region[ 3 ];
                int w2 = region[ 4 ];
                int h2 = region[ 5 ];
                float ox = region[ 6 ] * scale / 100;
                float oy = region[ 7 ] * scale / 100;
                Image img = spriteSet.images[ region[ 1 ] ];

                if ( region[ 8 ] != 0 )
                {
                    canvas.setMirror( 1 );
                }

                canvas.drawImage( img, x + ox, y + oy, w, h, sx, sy, w2, h2 );

                // Mirroring is turned back off after each entry so it does not carry into later
                // draws on the same canvas.
                if ( region[ 8 ] != 0 )
                {
                    canvas.setMirror( 0 );
                }
            }
        }
    }

    public static void drawScaledFrame( Canvas canvas, float x, float y, SpriteFrame sheetPack, int frame, int part, int scale )
    {
        SpriteSet spriteSet = sheetPack.getInfo();
        int[] region = sheetPack.getPart( frame, part );

        if ( region[ 1 ] >= 0 )
        {
            float w = region[ 4 ] * scale / 100;
            float h = region[ 5 ] * scale / 100;
            int sx = region[ 2 ];
            int sy = region[ 3 ];
            int w2 = region[ 4 ];
            int h2 = region[ 5 ];
            float ox = region[ 6 ] * scale / 100;
            float oy = region[ 7 ] * scale / 100;
            Image img = spriteSet.images[ region[ 1 ] ];

            if ( region[ 8 ] != 0 )
            {
                canvas.setFlipMode( 1 );
            }

            canvas.drawImage( img, x + ox, y + oy, w, h, sx, sy, w2, h2 );

            if ( region[ 8 ] != 0 )
            {
                canvas.setFlipMode( 0 );
            }
        }
    }

    /** n/5 段階のレーティングを描画 */
    public static void drawRatingBar( Canvas canvas, int startX, int y, int rating )
    {
        // Bars 0 to rating - 1 are lit. A rating of 0 or less lights none, and anything from 5 up
        // lights all five.
        int level = rating - 1;

        for ( int i = 0; i < 5; ++i )
        {
            int barColor = Canvas.rgb( 53, 52, 50 );

            if ( i <= level )
            {
                barColor = Canvas.rgb( 19, 211, 75 );
            }

            canvas.setColor( barColor );
            // Each bar is 4 px wide on a 5 px pitch, which leaves a 1 px gap and makes the whole
            // strip 24 px wide.
            canvas.fillRect( i * 5 + startX, y, 4.0F, 5.0F );
        }
    }

    public static void drawScrollBar( Canvas canvas, int x, int y, int height, int top, int total, int visible )
    {
        // Raising total to visible - 1 makes total + 1 at least visible, so the thumb is never
        // longer than the track when everything fits on one screen.
        if ( total < visible - 1 )
        {
            total = visible - 1;
        }

        canvas.setColor( Canvas.rgb( 90, 59, 10 ) );
        canvas.fillRect( x - 1, y, 5.0F, height );
        canvas.setColor( Canvas.rgb( 141, 111, 77 ) );
        canvas.fillRect( x + 1, y + 1, 1.0F, height - 4 );
        canvas.setColor( Canvas.rgb( 141, 111, 77 ) );
        canvas.fillRect( x, y + 1, 3.0F, 1.0F );
        canvas.setColor( Canvas.rgb( 141, 111, 77 ) );
        canvas.fillRect( x, y + height - 4, 3.0F, 1.0F );

        // This runs after the visible clamp because a zero or negative visible can leave total
        // negative. At 0 the divisor total + 1 is at least 1.
        if ( total < 0 )
        {
            total = 0;
        }

        // The thumb offset and length are scaled by the track height (height - 2) over total + 1
        // rows, in integer math. For example, with height 100, top 10, total 49 and visible 10,
        // thumbY is y + 1 + 980 / 50 = y + 20 and thumbHeight is 980 / 50 = 19.
        int thumbY = y + 1 + ( height - 2 ) * top / ( total + 1 );
        int thumbHeight = ( height - 2 ) * visible / ( total + 1 );

        if ( thumbY + thumbHeight > y + 1 + height )
        {
            thumbHeight = height - 2 - thumbY;
        }

        // A zero or negative length draws no thumb at all, not even a one-pixel one.
        if ( thumbHeight > 0 )
        {
            canvas.setColor( Canvas.rgb( 255, 141, 73 ) );
            canvas.fillRect( x, thumbY, 3.0F, thumbHeight );
            canvas.setColor( Canvas.rgb( 255, 141, 73 ) );
            canvas.fillRect( x, thumbY, 1.0F, 1.0F );
            canvas.fillRect( x + 3 - 1, thumbY, 1.0F, 1.0F );
            canvas.fillRect( x, thumbY + thumbHeight - 1, 1.0F, 1.0F );
            canvas.fillRect( x + 3 - 1, thumbHeight + thumbY - 1, 1.0F, 1.0F );
        }
    }

    public static void drawGradientBar(
        Canvas canvas,
        int x, int y, int width, int height,
        int colorStartR, int colorStartG, int colorStartB,
        int colorEndR, int colorEndG, int colorEndB
    )
    {
        if ( width > 0 && height > 0 )
        {
            int offsetY = y + height;
            // The bar is painted in 4-pixel bands, with height / 4 + 1 colour steps. For height 20
            // and a channel going from 0 to 60, the step is 10 and the five bands get 0, 10, 20,
            // 30 and 40. The end colour itself is never reached.
            double deltaR = ( double ) ( colorEndR - colorStartR ) / ( height / 4 + 1 );
            double deltaG = ( double ) ( colorEndG - colorStartG ) / ( height / 4 + 1 );
            double deltaB = ( double ) ( colorEndB - colorStartB ) / ( height / 4 + 1 );
            double r = colorStartR + 0 * deltaR;
            double g = colorStartG + 0 * deltaG;
            double b = colorStartB + 0 * deltaB;

            while ( y < offsetY )
            {
                // Each channel is clamped to 0..255 before Canvas.rgb. Out-of-range start or end
                // values just saturate.
                if ( r > 255.0D )
                {
                    r = 255.0D;
                }

                if ( r < 0.0D )
                {
                    r = 0.0D;
                }

                if ( g > 255.0D )
                {
                    g = 255.0D;
                }

                if ( g < 0.0D )
                {
                    g = 0.0D;
                }

                if ( b > 255.0D )
                {
                    b = 255.0D;
                }

                if ( b < 0.0D )
                {
                    b = 0.0D;
                }

                canvas.setColor( Canvas.rgb( ( int ) r, ( int ) g, ( int ) b ) );
                int indexd = 4;

                // The last band is cut short so that nothing is painted below y + height. For
                // height 10 the bands are 4, 4 and 2 pixels.
                if ( y + 4 > offsetY )
                {
                    indexd = offsetY - y;
                }

                canvas.fillRect( x, y, width, indexd );
                y += indexd;
                // The colour steps after each band, so the first band always uses the start
                // colour.
                g += deltaG;
                b += deltaB;
                r += deltaR;
            }
        }
    }

    /** Draws one unit slot; the facility's current target gets the highlighted frame parts. */
    private void drawPlayerSlot(
        Canvas canvas,
        int x, int y,
        RewardRecord group, int partFlag, int animMode, int frameCount,
        Unit actorUnit, app.battle.Building building
    )
    {
        // The target slot, or an empty one, anchors the actor at entry 12; other slots use entry
        // 7. Entries 6 and 7 of that node give the actor's offset from x, y.
        int nodeIdx = ( building.target == actorUnit || actorUnit == null ) ? 12 : 7;
        // The frame is animTick modulo frameCount, so frameCount must be non-zero.
        int frame = ( actorUnit != null ) ? ( actorUnit.animTick % frameCount ) : 0;
        int[][] slotNodes = cardBackSprites.frames[ partFlag ].getParts( frame );

        if ( actorUnit == null )
        {
            cardBackSprites.frames[ partFlag ].drawPart( canvas, x, y, cardBackSprites.images, frame, 4 );
            cardBackSprites.frames[ partFlag ].drawPart( canvas, x, y, cardBackSprites.images, frame, 5 );
            cardBackSprites.frames[ partFlag ].drawPart( canvas, x, y, cardBackSprites.images, frame, 6 );
        }

        int[] node = slotNodes[ nodeIdx ];
        int actorX = node[ 6 ] + x;
        int actorY = node[ 7 ] + y;
        int motionId;

        if ( animMode == -1 )
        {
            motionId = ( building.target == actorUnit ) ? 22 : 21;
        }
        else
        {
            motionId = animMode + ( ( building.target == actorUnit ) ? 2 : 1 );
        }

        // Units whose template has flag 8 always use motion 21 or 22, whatever animMode asks for.
        if ( actorUnit != null &&
             actorUnit.getTemplate().hasFlag( 8 ) )
        {
            motionId = ( building.target == actorUnit ) ? 22 : 21;
        }

        if ( actorUnit != null )
        {
            actorUnit.draw(
                canvas, actorX, actorY, motionId, actorUnit.animTick %
                bodySprites.frames[ motionId ].getFrameCount(), group.weight, group.chance
            );
        }

        if ( building.target == actorUnit )
        {
            cardBackSprites.frames[ partFlag ].drawPart( canvas, x, y, cardBackSprites.images, frame, 8 );
            cardBackSprites.frames[ partFlag ].drawPart( canvas, x, y, cardBackSprites.images, frame, 9 );
            cardBackSprites.frames[ partFlag ].drawPart( canvas, x, y, cardBackSprites.images, frame, 10 );
            cardBackSprites.frames[ partFlag ].drawPart( canvas, x, y, cardBackSprites.images, frame, 11 );
            // An output of 0 or less falls back to 60. The portrait appears from 25% of that
            // value, so with the fallback it shows once attackCount reaches 15.
            int maxAttack = ( building.getType().output > 0 ) ? building.getType().output : 60;

            if ( actorUnit.attackCount >= maxAttack *
                                         25 / 100 && group.itemIds.length > 0 )
            {
                float portraitY = ( float ) (
                    getPanel( actorUnit.typeId ).frames[ motionId ].getPart( 0, 14 )[ 7 ] +
                    actorY
                );
                drawUnitPortrait( canvas, ( float ) actorX, portraitY, group.itemIds[ 0 ] );
            }
        }
    }

    public static void drawTileGrid(
        Canvas canvas,
        int x, int y,
        SpriteSet resources, int part, int frameBase, int cols, int rows
    )
    {
        // The corner frame index grows with size. For cols 2 and rows 3 it is frameBase + (1 + 4)
        // * 2 = frameBase + 10.
        resources.frames[ part ].draw( canvas, x, y, resources.images, frameBase + ( cols - 1 + ( ( rows - 1 ) << 1 ) ) * 2 );

        // Edges step 30 px sideways and 14.5 px vertically per tile. The grid draws cols - 1 and
        // rows - 1 edge segments, so a 1 by 1 grid draws only the corner frame.
        for ( int i = 0; i < cols - 1; ++i )
        {
            resources.frames[ part ].drawPart(
                canvas,
                x -
                i * 30 + ( rows - 2 ) * 30,
                2.0F + (
                    y -
                    i * 14.5F - ( rows + 0 ) * 14.5F
                ),
                resources.images, frameBase + 44, 5
            );
            resources.frames[ part ].drawPart(
                canvas,
                x -
                i * 30 + ( rows - 2 ) * 30,
                2.0F + (
                    y -
                    i * 14.5F - ( rows + 0 ) * 14.5F
                ),
                resources.images, frameBase + 44, 6
            );
            resources.frames[ part ].drawPart( canvas, x - i * 30, y - i * 14.5F, resources.images, frameBase + 44, 9 );
            resources.frames[ part ].drawPart( canvas, x - i * 30, y - i * 14.5F, resources.images, frameBase + 44, 10 );
        }

        for ( int i = 0; i < rows - 1; ++i )
        {
            resources.frames[ part ].drawPart( canvas, i * 30 + x, y - i * 14.5F, resources.images, frameBase + 44, 7 );
            resources.frames[ part ].drawPart( canvas, i * 30 + x, y - i * 14.5F, resources.images, frameBase + 44, 8 );
            resources.frames[ part ].drawPart(
                canvas,
                i * 30 +
                x - ( cols - 2 ) * 30,
                2.0F + (
                    y -
                    i * 14.5F - cols *
                                14.5F
                ),
                resources.images, frameBase + 44, 11
            );
            resources.frames[ part ].drawPart(
                canvas,
                i * 30 +
                x - ( cols - 2 ) * 30,
                2.0F + (
                    y -
                    i * 14.5F - cols *
                                14.5F
                ),
                resources.images, frameBase + 44, 12
            );
        }
    }

    /** Tiles a frame over a clipped area; -1 takes the frame's own width or height. */
    public static void drawTileAt( Canvas canvas, int x, int y, SpriteFrame sheet, int frame, int w, int h )
    {
        short[] frameInfo = sheet.getFrameRect( frame );

        if ( w == -1 )
        {
            w = frameInfo[ 2 ];
        }

        if ( h == -1 )
        {
            h = frameInfo[ 3 ];
        }

        canvas.clipRect( x, y, w, h );
        SpriteSet set = sheet.getInfo();

        for ( int xx = x; xx < x + w; xx += frameInfo[ 2 ] )
        {
            for ( int yy = y; yy < y + h; yy += frameInfo[ 3 ] )
            {
                sheet.draw( canvas, xx, yy, set.images, frame );
            }
        }

        canvas.restore();
    }

    public static void drawTileRegion( Canvas canvas, int x, int y, SpriteFrame sheet, int frame, int scaleW, int scaleH, int clipH )
    {
        SpriteSet set = sheet.getInfo();
        // scaleW selects the entry read from the sheet. scaleH and clipH are the drawn width and
        // height, and -1 takes the entry's source width or height.
        int[] frameSet = sheet.getPart( frame, scaleW );

        if ( frameSet[ 1 ] >= 0 )
        {
            if ( scaleH == -1 )
            {
                scaleH = frameSet[ 4 ];
            }

            if ( clipH == -1 )
            {
                clipH = frameSet[ 5 ];
            }

            Image img = set.images[ frameSet[ 1 ] ];

            if ( frameSet[ 8 ] != 0 )
            {
                canvas.setFlipMode( 1 );
            }

            canvas.drawImage(
                img, frameSet[ 6 ] + x, frameSet[ 7 ] + y, scaleH, clipH, frameSet[ 2 ], frameSet[ 3 ], frameSet[ 4 ], frameSet[ 5 ]
            );

            if ( frameSet[ 8 ] != 0 )
            {
                canvas.setFlipMode( 0 );
            }
        }
    }

    public static void drawShadowedText( Canvas canvas, String text, float x, float y, float width, float height, int color, int shadowColor, int mode )
    {
        int oldColor = canvas.getFont().getColor();
        // The shadow offset grows with the paint scale and is capped at 0.7 px. Scale 10 gives
        // about 0.64, and scale 11 or more gives 0.7.
        float offPx = 0.06363636F * canvas.getFont().getSize();

        if ( offPx > 0.7F )
        {
            offPx = 0.7F;
        }

        Font oldPaint = canvas.getFont();

        try
        {
            Font customPaint = new Font( oldPaint );
            customPaint.setColor( oldColor );
            canvas.setFont( customPaint );

            // The shadow is drawn first so the main text is painted over it.
            TextRenderer.drawCaption(
                canvas, text, x + offPx,
                y + offPx, width, height, shadowColor, mode, 34
            );
            TextRenderer.drawCaption( canvas, text, x, y, width, height, color, mode, 34 );
        }
        catch ( Exception e )
        {
            throw e;
        }
        finally
        {
            // The caller's paint is put back even when drawing throws.
            canvas.setFont( oldPaint );
        }
    }

    public static void drawColoredText( Canvas canvas, String text, float x, float y, int paintColor, int drawColor, int fontSize )
    {
        Font oldPaint = canvas.getFont();

        try
        {
            Font customPaint = new Font( oldPaint );
            customPaint.setColor( fontSize );
            canvas.setFont( customPaint );
            canvas.setColor( paintColor );
            canvas.drawAligned( text, x, y, drawColor );
        }
        catch ( Exception e )
        {
            throw e;
        }
        finally
        {
            // The caller's paint is restored whether or not drawString throws.
            canvas.setFont( oldPaint );
        }
    }

    public static void drawOutlinedText( Canvas canvas, String text, float x, float y, int color, int outlineColor, int width, int glowColor )
    {
        Font oldPaint = canvas.getFont();

        try
        {
            Font customPaint = new Font( oldPaint );
            customPaint.setColor( glowColor );
            canvas.setFont( customPaint );
            canvas.setColor( outlineColor );
            canvas.drawText( text, x, y, color, width );
        }
        catch ( Exception e )
        {
            throw e;
        }
        finally
        {
            // The caller's paint is restored whether or not drawText throws.
            canvas.setFont( oldPaint );
        }
    }

    public final static boolean segmentIntersectsRectCoords(
        float x, float y,
        float dx, float dy,
        float sx, float sy, float sw, float sh
    )
    {
        float sx2 = sx + sw;
        float sy2 = sy + sh;
        Vector2 p1 = new Vector2( x, y );
        Vector2 p2 = new Vector2( dx, dy );

        // The endpoint tests come first. A segment lying wholly inside the rectangle crosses no
        // edge, so only they can catch it.
        if ( Collision.pointInRect( p1.x, p1.y, sx, sy, sw, sh ) )
        {
            return true;
        }
        else if ( Collision.pointInRect( p2.x, p2.y, sx, sy, sw, sh ) )
        {
            return true;
        }
        else if ( Collision.segmentsIntersect( p1, p2, new Vector2( sx, sy ), new Vector2( sx2, sy ) ) )
        {
            return true;
        }
        else if ( Collision.segmentsIntersect( p1, p2, new Vector2( sx, sy2 ), new Vector2( sx2, sy2 ) ) )
        {
            return true;
        }
        else if ( Collision.segmentsIntersect( p1, p2, new Vector2( sx, sy ), new Vector2( sx, sy2 ) ) )
        {
            return true;
        }
        else
        {
            return Collision.segmentsIntersect( p1, p2, new Vector2( sx2, sy ), new Vector2( sx2, sy2 ) );
        }
    }

    public static boolean hasAccessFlag( int index, int flag )
    {
        String classType = renderer.getAltLabel();
        String race = renderer.getLabel();

        // The primary name matching the label only counts when the 2097152 flag is also set.
        if ( classType.equals( buttonLabels[ index ] ) &&
             renderer.isHeld( 2097152 ) )
        {
            return true;
        }
        else if ( renderer.isHeld( flag ) )
        {
            return true;
        }
        else
        {
            // At this point hasFlag(flag) is already known to be false, so the result is true only
            // through the secondary-name match with the 4194304 flag.
            return race.equals( buttonLabels[ index ] ) && renderer.isHeld( 4194304 ) ? true : renderer.isHeld( flag );
        }
    }

    public static boolean isCurrentPlayer( BaseScene scene )
    {
        // This compares by reference, so only the exact scene instance that is current counts.
        return scene == GameLoop.getInstance().getCurrentScene();
    }

    // ── Geometry helpers ──────────────────────────────────────────────────

    public final static boolean segmentIntersectsRect(
        Vector2 p1, Vector2 p2,
        float sx, float sy, float sw, float sh
    )
    {
        float sx2 = sx + sw;
        float sy2 = sy + sh;

        // This has the same test order as segmentIntersectsRectCoords, but takes the endpoints as
        // Vector2 objects.
        if ( Collision.pointInRect( p1.x, p1.y, sx, sy, sw, sh ) )
        {
            return true;
        }
        else if ( Collision.pointInRect( p2.x, p2.y, sx, sy, sw, sh ) )
        {
            return true;
        }
        else if ( Collision.segmentsIntersect( p1, p2, new Vector2( sx, sy ), new Vector2( sx2, sy ) ) )
        {
            return true;
        }
        else if ( Collision.segmentsIntersect( p1, p2, new Vector2( sx, sy2 ), new Vector2( sx2, sy2 ) ) )
        {
            return true;
        }
        else if ( Collision.segmentsIntersect( p1, p2, new Vector2( sx, sy ), new Vector2( sx, sy2 ) ) )
        {
            return true;
        }
        else
        {
            return Collision.segmentsIntersect( p1, p2, new Vector2( sx2, sy ), new Vector2( sx2, sy2 ) );
        }
    }

    /**
     * Computes the tile bounds around the given tile, clamped to the grid.
     * A building widens the bounds by its footprint.
     *
     * @param grid      the tile grid
     * @param col       focal column
     * @param row       focal row
     * @param viewRange radius in tiles
     * @param excluded  building whose footprint widens the bounds, or null
     */
    public static int[] computeClipBounds( TileGrid grid, int col, int row, int viewRange, Building excluded )
    {
        // The result is the shared static clipBuffer, holding min column, min row, max column and
        // max row. The next call overwrites it, so callers must copy it if they need it later.
        if ( excluded == null )
        {
            clipBuffer[ 0 ] = col - viewRange;
            clipBuffer[ 1 ] = row - viewRange;
            clipBuffer[ 2 ] = col + viewRange;
            clipBuffer[ 3 ] = row + viewRange;

            if ( clipBuffer[ 0 ] < grid.minX )
            {
                clipBuffer[ 0 ] = grid.minX;
            }

            if ( clipBuffer[ 1 ] < grid.minY )
            {
                clipBuffer[ 1 ] = grid.minY;
            }

            if ( clipBuffer[ 2 ] > grid.maxX )
            {
                clipBuffer[ 2 ] = grid.maxX;
            }

            if ( clipBuffer[ 3 ] > grid.maxY )
            {
                clipBuffer[ 3 ] = grid.maxY;
            }
        }
        else
        {
            // The footprint widens the bounds only toward the lower columns and rows. For example,
            // col 10, row 5, range 2 and a 3 by 2 building give 6, 2, 12, 7 before clamping.
            clipBuffer[ 0 ] = col - ( excluded.cols - 1 ) - viewRange;
            clipBuffer[ 1 ] = row - ( excluded.rows - 1 ) - viewRange;
            clipBuffer[ 2 ] = col + viewRange;
            clipBuffer[ 3 ] = row + viewRange;

            // Each side is clamped to the grid limits independently. A focus outside the grid can
            // therefore leave min greater than max.
            if ( clipBuffer[ 0 ] < grid.minX )
            {
                clipBuffer[ 0 ] = grid.minX;
            }

            if ( clipBuffer[ 1 ] < grid.minY )
            {
                clipBuffer[ 1 ] = grid.minY;
            }

            if ( clipBuffer[ 2 ] > grid.maxX )
            {
                clipBuffer[ 2 ] = grid.maxX;
            }

            if ( clipBuffer[ 3 ] > grid.maxY )
            {
                clipBuffer[ 3 ] = grid.maxY;
            }
        }

        return clipBuffer;
    }

    /** The same as parseIntList. */
    public static int[] parseIntArray( String csv )
    {
        return parseIntList( csv );
    }

    public static int[] parseIntList( String csv )
    {
        String[] parts = StringUtil.split( csv, ",", true, false );
        int[] result = new int[ parts.length ];

        for ( int i = 0; i < result.length; ++i )
        {
            // Integer.parseInt throws NumberFormatException on any part that is not a plain
            // integer.
            result[ i ] = Integer.parseInt( parts[ i ] );
        }

        return result;
    }

    // ── UI drawing helpers ────────────────────────────────────────────────

    public static int[] drawBevelBox( Canvas canvas, float startX, float startY, float width, float height, int col1, int col2, int col3, int col4 )
    {
        // The layers go outermost first: the border, then a 1 px inset, then a gradient inset 3
        // px. Each layer covers the middle of the one before it.
        drawRoundRect( canvas, startX, startY, width, height, col1 );
        drawRoundRect(
            canvas, startX + 1.0F, startY + 1.0F, width -
                                                  2.0F, height -
                                                        2.0F, col2
        );
        drawGradient(
            canvas, startX + 3.0F, startY + 3.0F, width -
                                                  6.0F, height -
                                                        6.0F, col3, col4, 0.0F
        );
        // Each call returns a new array holding the box position and size, truncated to int.
        return new int[]{ (int) startX, (int) startY, (int) width, (int) height };
    }

    public static int[] drawBevelBoxFaded( Canvas canvas, float startX, float startY, float width, float height, int col1, int col2, int col3, int col4, float col5 )
    {
        // The widths shrink by one more pixel than twice the inset: -1, -3, then -4 for the
        // gradient.
        setColorRect( canvas, startX, startY, width - 1.0F, height - 1.0F, col1 );
        setColorRect(
            canvas,
            startX + 1.0F,
            startY +
            1.0F, width -
                  3.0F, height -
                        3.0F, col2
        );
        drawGradient(
            canvas,
            startX + 2.0F, startY +
                           2.0F, width -
                                 4.0F, height -
                                       4.0F, col3, col4, col5
        );
        return new int[]{ (int) startX, (int) startY, (int) width, (int) height };
    }

    public static int[] drawBevelBox3( Canvas canvas, float startX, float startY, float width, float height, int col1, int col2, int col3, int col4, int col5 )
    {
        setColorRect( canvas, startX, startY, width - 1.0F, height - 1.0F, col1 );
        setColorRect(
            canvas, startX + 1.0F,
            startY +
            1.0F, width -
                  3.0F, height -
                        3.0F, col2
        );
        // The third layer starts at the same 1 px inset as the second but is one pixel smaller, so
        // only the right and bottom edges of the second layer stay visible.
        setColorRect(
            canvas,
            startX +
            1.0F,
            startY +
            1.0F, width -
                  4.0F, height -
                        4.0F, col3
        );
        drawGradient(
            canvas,
            startX + 2.0F, startY +
                           2.0F, width -
                                 5.0F, height -
                                       5.0F, col4, col5, 0.0F
        );
        return new int[]{ (int) startX, (int) startY, (int) width, (int) height };
    }

    public static int[] drawBevelBox4(
        Canvas canvas,
        float startX, float startY, float width, float height,
        int col1, int col2, int col3, int col4, int col5, int col6
    )
    {
        setColorRect( canvas, startX, startY, width - 1.0F, height - 1.0F, col1 );
        setColorRect(
            canvas, startX + 1.0F,
            startY +
            1.0F, width -
                  3.0F, height -
                        3.0F, col2
        );
        setColorRect(
            canvas,
            startX +
            1.0F,
            startY +
            1.0F, width -
                  4.0F, height -
                        4.0F, col3
        );
        // col4 fills the 2 px inset, and the gradient is then drawn over exactly the same
        // rectangle.
        setColorRect(
            canvas,
            startX +
            2.0F,
            startY +
            2.0F, width -
                  5.0F, height -
                        5.0F, col4
        );
        drawGradient(
            canvas,
            startX + 2.0F, startY +
                           2.0F, width -
                                 5.0F, height -
                                       5.0F, col5, col6, 0.0F
        );
        return new int[]{ (int) startX, (int) startY, (int) width, (int) height };
    }
	private static int timer2;
	/**
	 * Each offset pairs with the entry at the same position in dataNames, so both arrays must keep
	 * the same length and order.
	 */
	public static int[] dataOffsets =
	{ 0, 3, 6, 7, 10 };
	public static final String symbolK = String.valueOf('K');
	public static final String symbolH = String.valueOf('H');
	public static final int[] buildableTypes =
	{ 0, 1, 2, 3, 5, 7, 8, 10, 12, 16, 17 };
	// together with buildableTypes this covers every type from 0 to 55
	public static final int[] nonBuildableTypes =
	{ 4, 6, 9, 11, 13, 14, 15, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32,
	  33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55 };
	/**
	 * A shared zero-length array.
	 */
	public static final SaveData[] emptyRecords = new SaveData[0];

	/**
	 * Draws a fixed 208 by 26 panel; startX and startY only move it. The four edge lines stop one
	 * pixel short of each corner, and the single pixels drawn next give the corners their rounded
	 * look. The returned array is {x, y, 208, 26}.
	 */
	public static int[] drawPanel(Canvas canvas, float startX, float startY, int borderColor, int bkgColor, int fillColor)
	{
		drawRoundBorder(canvas, startX + 1.0F, startY + 1.0F, 206.0F, 24.0F, bkgColor, fillColor);
		canvas.setColor(borderColor);
		canvas.drawLine(startX + 1.0F, startY, (startX + 208.0F) - 2.0F, startY);
		canvas.drawLine(startX + 1.0F, (startY + 26.0F) - 1.0F, (startX + 208.0F) - 2.0F, (startY + 26.0F) - 1.0F);
		canvas.drawLine(startX, startY + 1.0F, startX, (startY + 26.0F) - 2.0F);
		canvas.drawLine((startX + 208.0F) - 1.0F, startY + 1.0F, (startX + 208.0F) - 1.0F, (startY + 26.0F) - 2.0F);
		canvas.fillRect(startX + 1.0F, startY + 1.0F, 1.0F, 1.0F);
		canvas.fillRect(startX + 1.0F, (startY + 26.0F) - 2.0F, 1.0F, 1.0F);
		canvas.fillRect((startX + 208.0F) - 2.0F, startY + 1.0F, 1.0F, 1.0F);
		canvas.fillRect((startX + 208.0F) - 2.0F, (startY + 26.0F) - 2.0F, 1.0F, 1.0F);

		return new int[] { (int)startX, (int)startY, (int)208.0F, (int)26.0F };
	}

	/**
	 * The layers are drawn outer to inner, each inset one more pixel, so later layers cover the
	 * middle of earlier ones and the order must stay.
	 */
	public static int[] drawBevelFrame(Canvas canvas, int startX, int startY, int width, int height, int outerColor, int innerColor, int topGradColor, int botGradColor)
	{
		setColorRect(canvas, (float) startX, (float) startY, (float) (width - 1), (float) (height - 1), outerColor);
		setColorRect(canvas, (float) (startX + 1), (float) (startY + 1), (float) (width - 3), (float) (height - 3), innerColor);
		setColorRect(canvas, (float) (startX + 2), (float) (startY + 2), (float) (width - 5), (float) (height - 5), topGradColor);
		setClipRect(canvas, (float) (startX + 3), (float) (startY + 3), (float) (width - 6), (float) (height - 6), botGradColor);
		
		return new int[] { startX, startY, width, height };
	}
	
	public static int[] drawProgressBar(Canvas canvas, int startX, int startY, int width, int height, long current, long total, int outerColor, int fillColor, int innerColor)
	{
		canvas.setColor(outerColor);
		canvas.fillRect(startX, startY, width, height);
		canvas.setColor(innerColor);
		canvas.fillRect(startX + 1, startY + 1, width - 2, height - 2);
		// Computed in long because current and total are long, so (width - 2) * current cannot
		// overflow int. Example: width 102, current 30, total 60 gives 100 * 30 / 60 = 50. A total
		// of 0 throws ArithmeticException.
		long fillWidth = (width - 2) * current / total;
		canvas.setColor(fillColor);
		canvas.fillRect(startX + 1, startY + 1, fillWidth, height - 2);
		
		return new int[] { startX, startY, width, height };
	}

	public static int[] drawTimedBar(Canvas canvas, int startX, int startY, int width, int height, long current, long total, int outerColor, int fillColorA, int fillColorB, int innerColor)
	{
		canvas.setColor(outerColor);
		canvas.fillRect(startX, startY, width, height);
		canvas.setColor(innerColor);
		canvas.fillRect(startX + 1, startY + 1, width - 2, height - 2);
		// The fill width uses the same (width - 2) * current / total rule as drawProgressBar, and
		// a total of 0 throws ArithmeticException here too.
		drawRoundBorder(canvas, startX + 1, startY + 1, (width - 2) * current / total, height - 2, fillColorA, fillColorB);
		
		return new int[] { startX, startY, width, height };
	}

	public static int[] drawButton(Canvas canvas, int startX, int startY, int width, int height, boolean isHovered, boolean hasBorder)
	{
		return drawButtonFull(canvas, startX, startY, width, height, isHovered, hasBorder, Canvas.rgb(0xc6, 0xf2, 0xd5), colorWhite);
	}
	
	/**
	 * isHovered changes only the gradient colours. The border is drawn only when hasBorder is set,
	 * the fill box is inset 1 pixel and the gradient 3 pixels.
	 */
	public static int[] drawButtonFull(Canvas canvas, int startX, int startY, int width, int height, boolean isHovered, boolean hasBorder, int borderColor, int fillColor)
	{
		if(isHovered)
		{
			if(hasBorder)
			{
				drawRoundedBox(canvas, startX, startY, width, height, borderColor);
			}
			drawRoundedBox(canvas, startX + 1, startY + 1, width - 2, height - 2, fillColor);
			drawGradient(canvas, startX + 3, startY + 3, width - 6, height - 6, Canvas.rgb(0xff, 0xff, 0x45), Canvas.rgb(0xff, 0xff, 0xa2), 0.0F);
		}
		else
		{
			if(hasBorder)
			{
				drawRoundedBox(canvas, startX, startY, width, height, borderColor);
			}
			drawRoundedBox(canvas, startX + 1, startY + 1, width - 2, height - 2, fillColor);
			drawGradient(canvas, startX + 3, startY + 3, width - 6, height - 6, Canvas.rgb(0x66, 0xd1, 0xff), Canvas.rgb(0xac, 0xea, 0xf8), 0.0F);
		}
		
		return new int[] { startX, startY, width, height };
	}
	
	/**
	 * A fixed 105 by 58 button drawn without a border.
	 */
	public static int[] drawSmallButton(Canvas canvas, int startX, int startY, boolean isHovered)
	{
		return drawButton(canvas, startX, startY, 105, 58, isHovered, false);
	}
	
	public static int[] drawLabel(Canvas canvas, String text, float startX, float startY, float width, float height)
	{
		return drawLabelBox(canvas, text, startX, startY, width, height, colorBlack, Canvas.rgb(0x75, 0x75, 0x75), Canvas.rgb(0xe4, 0xe3, 0xe1), Canvas.rgb(0xaa, 0xaa, 0xa9), Canvas.rgb(0xfe, 0xfe, 0xfe));
	}
	
	public static int[] drawLabelBox(Canvas canvas, String text, float startX, float startY, float width, float height, int outerColor, int borderColor, int outerGradColor, int innerGradColor, int topGradColor)
	{
		setColorRect(canvas, startX, startY, width - 1, height - 1, outerColor);
		setColorRect(canvas, startX + 1, startY + 1, width - 3, height - 3, borderColor);
		setColorRect(canvas, startX + 1, startY + 1, width - 4, height - 4, outerGradColor);
		setColorRect(canvas, startX + 2, startY + 2, width - 5, height - 5, innerGradColor);
		drawGradient(canvas, startX + 2, startY + 2, width - 5, height - 5, outerGradColor, topGradColor, 0.0F);
		// With null text only the box is drawn.
		if (text != null)
		{
			TextRenderer.drawCaption(canvas, text, startX + 2.0F, startY + 2.0F, width - 4.0F, height - 4.0F, Canvas.rgb(0x0, 0x0, 0x0), 0, 34);
		}
		
		return new int[] { (int)startX, (int)startY, (int)width, (int)height };
	}
	
	public static int[] drawTextBox(Canvas canvas, String text, float startX, float startY, float width, float height, int outerColor, int borderColor, int innerColor, int clipColor, int outerGradColor, int innerGradColor)
	{
		setColorRect(canvas, startX, startY, width - 1, height - 1, outerColor);
		setColorRect(canvas, startX + 1, startY + 1, width - 3, height - 3, borderColor);
		setColorRect(canvas, startX + 2, startY + 2, width - 5, height - 5, innerColor);
		setClipRect(canvas, startX + 3, startY + 3, width - 6, height - 6, clipColor);
		// The gradient covers only the lower half of the box. Example: with height 40 it starts 20
		// pixels down and is 17 pixels tall.
		drawGradient(canvas, startX + 3, startY + height / 2, width - 6, height / 2 - 3, outerGradColor, innerGradColor, 0.0F);
		if (text != null)
		{
			// The text is drawn last so that it sits above every layer.
			TextRenderer.drawCaption(canvas, text, startX + 2.0F, startY + 2.0F, width - 4.0F, height - 4.0F, Canvas.rgb(0x0, 0x0, 0x0), 0, 34);
		}
		
		return new int[] { (int)startX, (int)startY, (int)width, (int)height };
	}
	
	private static int[] readIntArray(byte[] data, int fields) throws IOException
	{
		ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
		int arraySize = DataIO.readInt(inputStream);
		// A fields value of -1 sizes the array from the count stored in the data. Any other value
		// fixes the size: surplus stored values are not read, and missing ones stay 0. Example:
		// stored count 2 with fields 4 gives {a, b, 0, 0}.
		int[] returnArray = new int[fields == -1 ? arraySize : fields];
		
		for (int i = 0; i < arraySize && i < returnArray.length; i++)
		{
			returnArray[i] = DataIO.readInt(inputStream);
		}
		inputStream.close();
		
		return returnArray;
	}

	/**
	 * Returns the linked cell when one is set. Otherwise returns the in-bounds neighbour with the
	 * smallest slot 0. Because the comparison is strict, ties go to the first offset in
	 * dirOffsetsBoth. The result is null only if no neighbour is in bounds or every one holds
	 * Integer.MAX_VALUE. The column bound is read from row 0, so every row must be as long as row
	 * 0.
	 */
	public static int[] findNearestCell(int[][][] dataBoard, int searchX, int searchY)
	{
		int[] returnData = null;

		// slots 5 and 4 of a cell link to another cell by row and column
		if (dataBoard[searchY][searchX][5] != -1)
		{
			returnData = dataBoard[dataBoard[searchY][searchX][5]][dataBoard[searchY][searchX][4]];
		}
		else
		{
			int lowDist = Integer.MAX_VALUE;
			
			// pick the neighbour inside the board with the lowest value in slot 0
			for (int i = 0; i < dirOffsetsBoth.length; i++)
			{
				int offsetX = dirOffsetsBoth[i][0] + searchX;
				int offsetY = dirOffsetsBoth[i][1] + searchY;

				if (offsetY >= 0 && dataBoard.length > offsetY && offsetX >= 0 && dataBoard[0].length > offsetX)
				{
					int[] cell = dataBoard[offsetY][offsetX];

					if (cell[0] < lowDist)
					{
						lowDist = cell[0];
						returnData = cell;
					}
				}
			}
		}

		return returnData;
	}

	/**
	 * Builds an array indexed by each entity's own index, with length equal to the highest index
	 * plus 1. Unused slots stay null, and when two entities share an index the later one wins.
	 * Each element must be an instance of the class picked by type, or the store throws
	 * ArrayStoreException.
	 */
	public static Entity[] createTypedArray(Entity[] ary, int type)
	{
		int maxIndex = 0;

		for (int i = 0; i < ary.length; i++)
		{
			if (maxIndex < ary[i].key)
			{
				maxIndex = ary[i].key;
			}
		}
		maxIndex++;

		// Stays null for a type code not listed below. The fill loop then throws
		// NullPointerException if ary has elements, and null is returned if ary is empty.
		Entity[] returnValue = null;
		
		if (type == 1)
		{
			returnValue = new CharacterRecord[maxIndex];
		}
		if (type == 2)
		{
			returnValue = new Building[maxIndex];
		}
		if (type == 3)
		{
			returnValue = new RangeTable[maxIndex];
		}
		if (type == 4)
		{
			returnValue = new Item[maxIndex];
		}
		if (type == 5)
		{
			returnValue = new AnimationRecord[maxIndex];
		}
		if (type == 7)
		{
			returnValue = new Task[maxIndex];
		}
		if (type == 8)
		{
			returnValue = new Quest[maxIndex];
		}
		if (type == 10)
		{
			returnValue = new Energy[maxIndex];
		}
		if (type == 12)
		{
			returnValue = new RewardRecord[maxIndex];
		}
		if (type == 13)
		{
			returnValue = new TaskRecord[maxIndex];
		}
		if (type == 14)
		{
			returnValue = new Status[maxIndex];
		}
		if (type == 16)
		{
			returnValue = new Character[maxIndex];
		}
		if (type == 17)
		{
			returnValue = new app.game.Unit[maxIndex];
		}
		if (type == 18)
		{
			returnValue = new Skill[maxIndex];
		}
		if (type == 19)
		{
			returnValue = new LevelRecord[maxIndex];
		}
		if (type == 20)
		{
			returnValue = new UnitGroup[maxIndex];
		}
		if (type == 22)
		{
			returnValue = new Stage[maxIndex];
		}
		if (type == 24)
		{
			returnValue = new SkillCurve[maxIndex];
		}
		if (type == 25)
		{
			returnValue = new Recipe[maxIndex];
		}
		if (type == 26)
		{
			returnValue = new Product[maxIndex];
		}
		if (type == 27)
		{
			returnValue = new Blueprint[maxIndex];
		}
		if (type == 28)
		{
			returnValue = new Weapon[maxIndex];
		}
		if (type == 29)
		{
			returnValue = new Difficulty[maxIndex];
		}
		if (type == 30)
		{
			returnValue = new GroupRecord[maxIndex];
		}
		if (type == 31)
		{
			returnValue = new SaveState[maxIndex];
		}
		if (type == 32)
		{
			returnValue = new Monster[maxIndex];
		}
		if (type == 33)
		{
			returnValue = new Milestone[maxIndex];
		}
		if (type == 34)
		{
			returnValue = new Recipe2[maxIndex];
		}
		if (type == 35)
		{
			returnValue = new ConfigRecord[maxIndex];
		}
		if (type == 36)
		{
			returnValue = new Mission[maxIndex];
		}
		if (type == 37)
		{
			returnValue = new RequirementRecord[maxIndex];
		}
		if (type == 38)
		{
			returnValue = new MapRecord[maxIndex];
		}
		if (type == 39)
		{
			returnValue = new NameTag[maxIndex];
		}
		if (type == 40)
		{
			returnValue = new NpcRecord[maxIndex];
		}

		for (int i = 0; i < ary.length; i++)
		{
			returnValue[ary[i].key] = ary[i];
		}

		return returnValue;
	}

	/**
	 * The value comes from getMonth of currentTime(true), so calls made close together return the
	 * same result.
	 */
	public static int currentMonth()
	{
		return getMonth(currentTime(true));
	}

	public static int currentDay()
	{
		return getDay(currentTime(true));
	}

	public static int currentHour()
	{
		return getHour(currentTime(true));
	}

	public static int currentMinute()
	{
		return getMinute(currentTime(true));
	}

	public static int currentSecond()
	{
		return getSecond(currentTime(true));
	}

	/**
	 * Returns the current time from currentTime(true) itself.
	 */
	public static long randomLong()
	{
		return currentTime(true);
	}

	public static boolean hasUnlockedLevel()
	{
		app.core.AppManager appManager = app.core.AppManager.login();
		app.purchase.PurchaseHandler purchaseHandler = app.purchase.PurchaseHandler.getInstance();
		
		// Returns false without looking at purchases when no one is logged in. Otherwise it
		// reports whether purchase 1 is owned.
		return appManager.isLoggedIn() ? purchaseHandler.getPurchase(1).isOwned() : false;
	}
	
	public static void initDefaults()
	{
		timer2 = 20;
		initialized = true;
		loaded = true;
	}

	/**
	 * If the main page has no building of type 256, saveData values 4 and 5 keep their previous
	 * contents.
	 */
	private void readStartPosition()
	{
		app.battle.TileGrid currentPage = mapData.getMainPage();

		for (int i = 0; i < currentPage.buildings.size(); i++)
		{
			app.battle.Building currentBuilding = currentPage.buildings.elementAt(i);

			if (currentBuilding.getType().key == 256)
			{
				// the first building of type 256 gives the start cell
				int[] importedStartData = currentBuilding.board.tiles[currentBuilding.row][currentBuilding.col].getOffsetPosition(8);
				saveData.values[4] = importedStartData[0];
				saveData.values[5] = importedStartData[1];
				break;
			}
		}
	}

	/**
	 * Sets every loaded object back to its starting state. Every array may contain null slots, as
	 * produced by createTypedArray, so each entry is null-checked. Flags are first cleared to 0
	 * and then set to 1 only when rollChance(1) passes.
	 */
	private void resetAllObjects()
	{
		for (int i = 0; i < units.length; i++)
		{
			if (units[i] != null)
			{
				units[i].reset();
			}
		}

		for (int i = 0; i < buildingList.length; i++)
		{
			if (buildingList[i] != null)
			{
				// The reset runs before the spawn-time test, so the markUsed call below is not
				// undone by it.
				buildingList[i].reset();

				if (buildingList[i].spawnTime <= saveData.values[19])
				{
					// mark as used if necessary
					if( buildingList[i].phase != 1  )
					{
						buildingList[i].markUsed();
					}
				}
			}
		}

		for (int i = 0; i < bases.length; i++)
		{
			if (bases[i] != null)
			{
				bases[i].reset();
			}
		}

		for (int i = 0; i < switches.length; i++)
		{
			if (switches[i] != null)
			{
				switches[i].skillLevel = 0;
				if (switches[i].rollChance(1))
				{
					switches[i].skillLevel = 1;
				}
			}
		}

		for (int i = 0; i < bases.length; i++)
		{
			if (bases[i] != null)
			{
				bases[i].reset();
			}
		}

		for (int i = 0; i < buttons.length; i++)
		{
			if (buttons[i] != null)
			{
				buttons[i].resetState();
			}
		}

		for (int i = 0; i < backgrounds.length; i++)
		{
			if (backgrounds[i] != null)
			{
				backgrounds[i].questLevel = 0;
				if (backgrounds[i].rollChance(1))
				{
					backgrounds[i].questLevel = 1;
				}
			}
		}

		for (int i = 0; i < beacons.length; i++)
		{
			if (beacons[i] != null)
			{
				beacons[i].dirty = 0;
				if (beacons[i].rollChance(1))
				{
					beacons[i].dirty = 1;
				}
				beacons[i].flagged = false;
				beacons[i].sync();
			}
		}

		for (int i = 0; i < levelEntries.length; i++)
		{
			if (levelEntries[i] != null)
			{
				levelEntries[i].loaded = 0;
				if (levelEntries[i].rollChance(1))
				{
					levelEntries[i].loaded = 1;
				}
			}
		}

		// buildings2 entries are reset before the loop below wraps them in UnitState objects.
		for (int i = 0; i < buildings2.length; i++)
		{
			if (buildings2[i] != null)
			{
				buildings2[i].reset();
			}
		}

		// A new Vector replaces the old one, so anyone still holding the previous armyList keeps
		// the old contents.
		armyList = new Vector<UnitState>();

		for (int i = 0; i < buildings2.length; i++)
		{
			if (buildings2[i] != null)
			{
				if (buildings2[i].rollChance(1))
				{
					UnitState newUnit = new UnitState(buildings2[i]);
					armyList.addElement(newUnit);
				}
			}
		}

		for (int i = 0; i < heroes.length; i++)
		{
			if (heroes[i] != null)
			{
				heroes[i].reset();
			}
		}

		for (int i = 0; i < hazards.length; i++)
		{
			if (hazards[i] != null)
			{
				hazards[i].reset();
			}
		}

		for (int i = 0; i < blocks.length; i++)
		{
			if (blocks[i] != null)
			{
				blocks[i].reset();
			}
		}

		for (int i = 0; i < bombs.length; i++)
		{
			if (bombs[i] != null)
			{
				bombs[i].reset();
			}
		}

		for (int i = 0; i < blockers.length; i++)
		{
			if (blockers[i] != null)
			{
				blockers[i].state = 0;
				if (blockers[i].rollChance(1))
				{
					blockers[i].state = 1;
				}
				// ready is only ever set to true here, and the entry with index 0 keeps whatever
				// value it already had.
				if (blockers[i].index != 0)
				{
					blockers[i].ready = true;
				}
			}
		}

		for (int i = 0; i < doors.length; i++)
		{
			if (doors[i] != null)
			{
				doors[i].weight = 0;
				if (doors[i].rollChance(1))
				{
					doors[i].weight = 1;
				}
			}
		}

		for (int i = 0; i < bitmaps.length; i++)
		{
			if (bitmaps[i] != null)
			{
				bitmaps[i].unitCount = 0;
				if (bitmaps[i].rollChance(1))
				{
					bitmaps[i].unitCount = 1;
				}
			}
		}

		for (int i = 0; i < effects.length; i++)
		{
			if (effects[i] != null)
			{
				effects[i].version = 0;
				if (effects[i].rollChance(1))
				{
					effects[i].version = 1;
				}
				// Each entry gets a timeLeft of -1 and its own new, empty units Vector.
				effects[i].timeLeft = -1L;
				effects[i].units = new Vector<>();
			}
		}

		for (int i = 0; i < sectors.length; i++)
		{
			if (sectors[i] != null)
			{
				sectors[i].changed = false;
				sectors[i].status = 0;
				if (sectors[i].rollChance(1))
				{
					sectors[i].status = 1;
				}
			}
		}

		for (int i = 0; i < orbs.length; i++)
		{
			if (orbs[i] != null)
			{
				orbs[i].unusedLevel = 0;
				if (orbs[i].rollChance(1))
				{
					orbs[i].unusedLevel = 1;
				}
				orbs[i].unusedFlag = true;
			}
		}

		for (int i = 0; i < animations.length; i++)
		{
			if (animations[i] != null)
			{
				animations[i].requiredLevel = 0;
				if (animations[i].rollChance(1))
				{
					animations[i].requiredLevel = 1;
				}
				animations[i].sync();
			}
		}

		for (int i = 0; i < frames.length; i++)
		{
			if (frames[i] != null)
			{
				frames[i].selectedIndex = 0;
			}
		}

		// Runs after the reset calls at the start, so upgraded ends false whatever reset left in
		// it.
		for (int i = 0; i < units.length; i++)
		{
			if (units[i] != null)
			{
				units[i].upgraded = false;
			}
		}
	}
	public final static int colorBlue2   = Canvas.rgb(0x54, 0x54, 0xff);
	public static final String bTag = String.valueOf('B');
	public BattleManager battleManager;
	private Flags cacheG;
	public Vector<int[]> queueC = new Vector<int[]>();
	public Vector<Combatant> bonusList = new Vector<Combatant>();
	public Vector<Combatant> completedOrders = new Vector<Combatant>();
	/** The same list as bonusList: every combatant of the battle (reassigned together with it). */
	public Vector<Combatant> combatants = bonusList;
	/** The same list as completedOrders: the player's side in slot order (reassigned together with it). */
	public Vector<Combatant> formation = completedOrders;
	/** The same stage row as currentJob: the battle stage under way (set together with it). */
	public app.game.Unit battleData;
	/** The same record as archive (the system record: settings, save slots, error log); set together with it. */
	public SaveData settings, saveInfo, record, flagStore, state;
	/** The same record as saveData (the game in progress); set together with it. */
	public SaveData options, shopRecord, rng;
	public Vector[] cellUnits = new Vector[0];

	/**
	 * Needs saveData and bombs to be loaded first. Counters come from fixed saveData.values slots,
	 * and all runtime lists start out empty.
	 */
	private void initState() {
		timer = new Timer(saveData.longs[0]);

		cacheA = new Flags(saveData.values[17]);
		cacheB = new Flags(saveData.values[18]);
		cacheC = new Flags(saveData.values[34]);
		bonusTimer = new Flags(saveData.values[24]);
		cacheE = new Flags(saveData.values[25]);
		recoverySeconds = cacheE;
		cacheF = new Flags(saveData.values[22]);
		cacheG = new Flags(saveData.values[23]);

		items = new Vector<Unit>();
		this.selectedIndex = 0;
		currentName = null;
		buildings = new Vector();
		queueB = new Vector();
		pendingList = new Vector();
		queueC = new Vector<int[]>();
		sprites = queueB; damageLog = queueC; tileMarks = pendingList;
		
		// Slots 1 and 2 of linkedUnits stay null.
		linkedUnits = new Stage[5];
		linkedUnits[0] = bombs[3];
		linkedUnits[3] = bombs[0];
		linkedUnits[4] = bombs[2];

		this.armyList = new Vector<UnitState>();
		this.activeEntry = null;
		this.configs = new Vector<Animation>();
		this.eventQueue = new Vector<int[]>();		
		this.gridTable = new Vector<int[]>();
		this.flagList = new Vector<int[]>();
		this.groupLists = new Vector[0];
		squadItems = groupLists;
		battleManager = null;
		bonusList = new Vector<Combatant>();
		completedOrders = new Vector<Combatant>();
		combatants = bonusList;
		allUnits = bonusList;
		formation = completedOrders;
		playerUnits = completedOrders;
		cellUnits = new Vector[0];
		squadUnits = cellUnits;
		currentJob = null;
		battleData = currentJob;
		stage = currentJob;
		autoSaveTimer = 0;
	}
	
	/**
	 * With no zone id stored in archive.strings[5], the device default is used and its id is saved
	 * there, so later calls read the stored id.
	 */
	private static TimeZone currentTimeZone() {
		final Game activeGame = getInstance();
		final TimeZone tz;

		if (activeGame.archive.strings[5] == null || activeGame.archive.strings[5].length() <= 0) {
			tz = TimeZone.getDefault();
			activeGame.archive.strings[5] = tz.getID();
		} else {
			tz = TimeZone.getDefault();
			tz.setID(activeGame.archive.strings[5]);
		}

		return tz;
	}

	private boolean isEnabled() {
		// This is false when no archive is loaded.
		return archive != null && archive.values[15] != 0;
	}
	
	/**
	 * On a tie, i is returned.
	 */
	public static int max(int i, int j) {
		return i >= j ? i : j;
	}

	// Encodes which table holds the array: base offset per table plus its index, -1 if none.
	private int indexOfArray(final int[][] arr) {
		for (int i = 0; i < cards.length; ++i) {
			if (cards[i] != null && arr == cards[i].extraRanges) {
				return 0 + i;
			}
		}
		for (int i = 0; i < buttons.length; ++i) {
			if (buttons[i] != null && arr == buttons[i].specialFrames) {
				return 4000 + i;
			}
		}
		for (int i = 0; i < buttons.length; ++i) {
			if (buttons[i] != null && arr == buttons[i].defendFrames) {
				return 5000 + i;
			}
		}
		for (int i = 0; i < buildingList.length; ++i) {
			if (buildingList[i] != null && arr == buildingList[i].effects) {
				return 6000 + i;
			}
		}
		for (int i = 0; i < levelEntries.length; ++i) {
			if (levelEntries[i] != null && arr == levelEntries[i].layout) {
				return 7000 + i;
			}
		}
		for (int i = 0; i < heroes.length; ++i) {
			if (heroes[i] != null && arr == heroes[i].actionsB) {
				return 8000 + i;
			}
		}
		return -1;
	}

	/**
	 * Reads a counted list of units from a stream.
	 * 
	 * @param stream
	 * @return the units read, or null when the stored count is -1
	 */
	private static Vector readEntityList(InputStream stream) {
		final int count = DataIO.readInt(stream);

		if (count == -1) {
			return null;
		}

		final Vector v = new Vector();
		int i = 0;

		for (i = 0; i < count; i++) {
			v.addElement(new Unit());
		}

		for (i = 0; i < v.size(); i++) {
			((Unit) v.elementAt(i)).readState(stream);
		}

		return v;
	}

	/**
	 * Every object in the clipped rectangle is returned once, even when it covers several cells.
	 * bounds holds minX, minY, maxX, maxY, all inclusive.
	 */
	public static Vector collectRegionObjects(final TileGrid tiles,
			final int centerX, final int centerY, final int radius, final Building exclude) {
		final Vector b = new Vector<app.battle.Building>();
		final int[] bounds = computeClipBounds(tiles, centerX, centerY, radius, exclude);

		for (int y = bounds[1]; y <= bounds[3]; y++) {
			for (int x = bounds[0]; x <= bounds[2]; x++) {
				final app.battle.Building object = tiles.tiles[y][x].getBuilding();

				if (object != null && !b.contains(object)) {
					b.add(object);
				}
			}
		}

		return b;
	}

	/** The objects placed on the map's main page (condition kind 13 counts them). */
	private Vector getMapObjects() {
		return mapData.getMainPage().buildings;
	}

	/**
	 * A null list is written as -1 and an empty list as 0, so readEntityList can tell them apart
	 * on the way back.
	 */
	private static void writeEntityList(OutputStream stream, final Vector v)
			throws IOException {
		if (v == null) {
			DataIO.write(stream, -1);
		} else {
			DataIO.writeInt(stream, v.size());

			for (int i = 0; i < v.size(); i++) {
				((Unit) v.elementAt(i)).writeState(stream);
			}
		}
	}

	/**
	 * The first element is the command code. The short form keeps st and ar at [4] and [5], while
	 * the medium and long forms keep them at [3] and [4].
	 */
	public static void addShortCommand(Vector vec, int st, int ar) {
		int[] cmd = { 11, 0, 0, 0, st, ar };

		vec.addElement(cmd);
	}

	public static void addMediumCommand(Vector vec, int st, int ar, int wt) {
		int[] cmd = { 1, 0, 0, st, ar, wt };

		vec.addElement(cmd);
	}

	public static void addLongCommand(Vector vec, int st, int ar, int picsY, int spd,
			int picsId) {
		int[] cmd = { 7, 0, 0, st, ar, picsY, spd, picsId };

		vec.addElement(cmd);
	}

	public static void fillRect(Canvas g, float x1, float y1, float x2, float y2, int color) {
		g.setColor(color);
		g.fillRect(x1, y1, x2, y2);
	}

	public static void drawSprites(final Canvas canvas, final int x, int y,
			final SpriteFrame spriteSheet, int frame, int w, int h) {
		final SpriteSet imgSet = spriteSheet.getInfo();
		final int[][] def = spriteSheet.getParts(frame);

		for (int j = 0; j < def.length; j++) {
			final int[] d = def[j];

			// d: [1] image index, [2..5] source rect, [6..7] destination offset, [8] flip flag
			if (d[1] < 0) {
				continue;
			}
			// A width or height of -1 means the part's own source size.
			int wi = w == -1 ? d[4] : w;
			int hi = h == -1 ? d[5] : h;
			final Image img = imgSet.images[d[1]];

			if (d[8] != 0) {					
				canvas.setFlipMode(1);
			}

			canvas.drawImage(img, x + d[6], y + d[7],
					wi, hi, d[2], d[3],
					d[4], d[5]);

			// Flip is reset after each flipped part so it does not carry over to the next part or
			// to the caller.
			if (d[8] != 0) {					
				canvas.setFlipMode(0);
			}

		}
	}

	public static void drawShadowText(Canvas g, String s, float x, float y,
			int color, int shadow, int anchor) {
		drawShadowTextColored(g, s, x, y, color, shadow, anchor, g.getFont().getStyle());
	}

	public static void drawShadowTextColored(Canvas g, String s, float x, float y,
			int color, int shadow, int anchor, int style) {
		// The shadow offset scales with text size and is capped at 0.7. Size 11 gives about 0.7,
		// and size 20 would give 1.27, which is capped.
		float off = 0.06363636f * g.getFont().getSize();

		if (off > 0.7f) {
			off = 0.7f;
		}

		Font ps = g.getFont();

		try {
			Font tmp = new Font(ps);

			tmp.setStyle(style);
			g.setFont(tmp);
			// The shadow is drawn first so the main text lands on top of it.
			g.setColor(shadow);
			g.drawAligned(s, x + off, off + y, anchor);
			g.setColor(color);
			g.drawAligned(s, x, y, anchor);
		} catch (Exception e) {
			throw e;
		} finally {
			// The caller's paint state is restored even when drawing throws.
			g.setFont(ps);
		}
	}

	public static boolean isSceneShowing(final BaseScene form) {
		final GameLoop gl = GameLoop.getInstance();

		return gl.isShowing(gl.getCurrentScene(), form);
	}

	// condition: [0] 1 negates the result, [1] kind, then kind parameters and an optional min/max range.
	private boolean evaluateCondition(final int[] condition) {
		boolean flag = true;
		int count = 2;
		long compare = 0;
		
		try {
			switch (condition[1]) {	
			case 0:
				flag = false;
				break;				
			case 1:
				compare = timer.get();
				break;
			case 2:
				count = 3;
				flag = hasCard(condition[2]);
				break;
			case 5: {
				count = 3;

				final int targetWeek = condition[2];
				final long refDate = currentTime(true);
				final Calendar cal = Calendar.getInstance();

				cal.setTimeZone(currentTimeZone());					
				final Date d = new Date();
				d.setTime(refDate);
				cal.setTime(d);

				// A Sunday is moved back seven days, so it takes the week number of the days
				// before it.
				if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
					cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
					cal.add(Calendar.DAY_OF_MONTH, -7);
				}

				// With a minimum of 1, week 1 is the week that contains the first of January.
				cal.setMinimalDaysInFirstWeek(1);
				flag = (cal.get(Calendar.WEEK_OF_YEAR) == targetWeek);
				break;
			}

			// The window starts at midnight on day condition[2] of the current month and lasts
			// condition[3] days, or 1 day when that is absent. Day 15 with a duration of 3 covers
			// the 15th up to the start of the 18th.
			case 6: {
				count = 3;

				final int dayOfMonth = condition[2];
				int duration = 1;

				if (count < condition.length) {
					duration = condition[count++];	
				}

				final Calendar cal = Calendar.getInstance();

				cal.setTimeZone(currentTimeZone());
				final int year = getYear(currentTime(true));
				final int month = getMonth(currentTime(true)) - 1;
				getDay(currentTime(true));

				cal.set(year, month, dayOfMonth, 0, 0, 0);

				final long startTime = cal.getTimeInMillis();

				cal.add(Calendar.DAY_OF_MONTH, duration);

				final long endTime = cal.getTimeInMillis();
				final long targetTime = currentTime(true);

				flag = (targetTime >= startTime && targetTime < endTime);
				break;
			}
			case 7: {
				count = 3;

				final int hour = condition[2];
				final long targetTime = currentTime(true);
				final int hour2 = getHour(targetTime);

				flag = (hour2 >= hour);
				break;
			}

			case 8: {
				count = 3;

				final int yyyymmdd = condition[2];
				int duration = 1;					

				if (count < condition.length) {
					duration = condition[count++];
				}

				final Calendar cal = Calendar.getInstance();

				cal.setTimeZone(currentTimeZone());
				// yyyymmdd / 10000 gives the year, the middle two digits give the 1-based month
				// (made 0-based for Calendar), and the last two digits give the day.
				cal.set(yyyymmdd / 10000, (yyyymmdd % 10000) / 100 - 1, yyyymmdd % 100, 0, 0, 0);

				final long startTime = cal.getTimeInMillis();

				cal.add(Calendar.DAY_OF_MONTH, duration);

				final long endTime = cal.getTimeInMillis();
				final long targetTime = currentTime(true);

				flag = (targetTime >= startTime && targetTime < endTime);
				break;
			}

			case 9: {
				count = 3;

				final int monthDay = condition[2];
				int totalDuration = 1;

				if (count < condition.length) {
					totalDuration = condition[count++];
				}

				final Calendar cal = Calendar.getInstance();

				cal.setTimeZone(currentTimeZone());
				int year = getYear(currentTime(true));
				final int month = monthDay / 100;

				// A month later than the current one means the window began last year, so a window
				// that crosses the new year still matches.
				if (month > getMonth(currentTime(true))) {
					--year;
				}

				final int dayOfMonth = monthDay % 100;

				cal.set(year, month - 1, dayOfMonth, 0, 0, 0);

				final long startTime = cal.getTimeInMillis();

				cal.add(Calendar.DAY_OF_MONTH, totalDuration);

				final long endTime = cal.getTimeInMillis();
				final long targetTime = currentTime(true);

				flag = (targetTime >= startTime && targetTime < endTime);
				break;
			}
			case 10: {
				count = 3;

				final int dayOfWeek = condition[2];
				final long refDate = currentTime(true);
				final Calendar cal = Calendar.getInstance();

				cal.setTimeZone(currentTimeZone());
				final Date d = new Date();
				d.setTime(refDate);
				cal.setTime(d);

				// condition[2] uses Calendar day constants, from SUNDAY = 1 to SATURDAY = 7.
				flag = (cal.get(Calendar.DAY_OF_WEEK) == dayOfWeek);
				break;
			}

			case 11: {
				count = 3;

				final int hour = condition[2];
				final long targetTime = currentTime(true);
				final int hour2 = getHour(targetTime);
				flag = (hour2 == hour);
				break;
			}
			case 13:
				// The map is updated before its objects are counted.
				mapData.update();
				flag = true;
				compare = getMapObjects().size();
				break;
			case 14: {
				count = 3;

				int units = buildingList[condition[2]].usedCount;
				compare = units;					
				flag = true;
				
				// When a range follows, the range alone decides. Without one, the condition holds
				// only when usedCount > 0.
				if (count < condition.length) {
					break;
				}

				flag = (units > 0);
				break;
			}
			case 15:
				count = 3;
				flag = true;
				compare = mapData.pages.firstElement().counts[condition[2]];
				break;
			case 16:
				flag = true;
				compare = getScrollOffset();
				break;
			case 17:
				flag = true;
				compare = getBalance();
				break;
			case 18:
				flag = true;
				compare = countItems();
				break;
			case 19: {
				compare = 0;

				for (int i = 0; i < units.length; ++i) {
					if (units[i] != null) {
						if (units[i].status == 1) {
							++compare;
						}
					}
				}

				flag = true;
				break;
			}
			case 20: {				
				compare = 0;

				for (int j = 0; j < buildingList.length; ++j) {
					if (buildingList[j].active == 1) {
						++compare;
					}
				}

				flag = true;
				break;
			}

			case 21:
				count = 3;
				flag = (timer.get() <= condition[2]);
				break;
			case 22:
				count = 3;
				flag = (getScrollOffset() <= condition[2]);
				break;
				
			case 23:
				count = 3;
				flag = (getBalance() <= condition[2]);
				break;
				
			case 25:
				count = 3;
				flag = heroes[condition[2]].isNormalCleared();
				break;
			
			case 26:
				flag =  isSceneShowing(controller);
				break;
			case 27:
				count = 3;
				flag = (blockers[condition[2]].state == 2);
				break;
			case 29: {
				flag = true;
				compare = getAllItems().size();
				break;
			}
			case 30:
				flag = true;
				compare = cacheF.get();
				break;
			case 31: {
				compare = 0;
				UnitState entry;

				// counts each kind-0 entry once if some unit's first slot holds a different entry
				for (int j = 0; j < armyList.size(); ++j) {
					entry = armyList.elementAt(j);

					if (entry.level.kind == 0) {
						for (int k = 0; k < items.size(); ++k) {
							if (items.elementAt(k).equipSlots[0] != entry) {
								++compare;
								break;
							}
						}
					}
				}

				flag = true;
				break;
			}
			case 32:
				flag = true;
				compare = saveData.values[36];
				break;
			case 33:
				flag = true;
				compare = saveData.values[37];
				break;
			case 34:
				count = 3;
				flag = (animations[condition[2]].state == 3);
				break;
			case 35:
				flag = true;
				compare = saveData.values[38];
				break;
			case 36:
				flag = true;
				compare = collectSortedTroopsNoHero().size();
				break;
			case 37: {
				// Counts level-1 entries whose kind is 2 or 3.
				for (int i = 0; i < buildings2.length; ++i) {
					if (buildings2[i] != null && buildings2[i].level == 1) {
						if (buildings2[i].kind == 2) {
							++compare;
						} else if (buildings2[i].kind == 3) {
							++compare;
						}
					}
				}

				flag = true;
				break;
			}
			case 38:
				count = 3;
				flag = (units[condition[2]].savedCount > 0);
				break;
			case 39:
				count = 3;
				flag = heroes[condition[2]].isHardCleared();
				break;
				
			case 40:
				count = 3;
				flag = heroes[condition[2]].isSuperCleared();
				break;
			case 41:
				compare = 0;
				for (int i = 0; i < items.size(); ++i) {
					final Unit grp = items.elementAt(i);
					compare = (grp.heroInfo != null && grp.side == 0) ?
							compare + 1 : compare;
				}
				flag = true;
				break;
			case 42:
				count = 3;
				flag = (levelEntries[condition[2]].loaded == 1);
				break;
			case 43:
				count = 3;
				compare = bombs[condition[2]].currentStep;
				flag = true;
				break;
			}
			// A range applies only to a result that is still true: min <= compare and, if a max
			// follows, compare <= max. For example {0, 17, 100, 500} holds while the balance is
			// from 100 to 500.
			if (flag && count < condition.length) {
				flag = (condition[count] <= compare && (
						condition.length <= count + 1 || compare <= condition[count + 1]));
			}
			if (condition[0] == 1) {
				flag = !flag;
			}
			if (!flag) {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}
	

	public static final String[][] resourceGroups = new String[][]{
	    new String[]{"system", "save1", "save2"},
	    new String[]{
	    	"xls", "sound", "title", "com", "event", "num",
	        "chip", "game", "map", "body_head", "body_body", "body_foot",
	        "body_hair", "body_hand", "body_accessary", "body_eye", "body_mouth", "interface",
	        "vehicle", "stage_bg", "body_battle", "stage_obj"
	    }
	};


	/**
	 * Returns the shared clipBuffer itself, so the next call overwrites it and callers must copy
	 * what they keep. Each edge is clamped on its own, e.g. x=2, r=5 with grid.minX=0 gives left 0
	 * rather than -3.
	 */
	public static int[] clipToGrid(TileGrid grid, int x, int y, int r) {
		clipBuffer[0] = x - r;
		clipBuffer[1] = y - r;
		clipBuffer[2] = x + r;
		clipBuffer[3] = y + r;
		if (clipBuffer[0] < grid.minX) clipBuffer[0] = grid.minX;
		if (clipBuffer[1] < grid.minY) clipBuffer[1] = grid.minY;
		if (clipBuffer[2] > grid.maxX) clipBuffer[2] = grid.maxX;
		if (clipBuffer[3] > grid.maxY) clipBuffer[3] = grid.maxY;
		return clipBuffer;
	}

 
	public static int[] drawBorderBox(Canvas canvas, float x, float y, float w, float h, int borderColor, int fillColor) {
		setColorRect(canvas, x, y, w - 1f, h - 1f, borderColor);
		setClipRect(canvas, x + 1f, y + 1f, w - 2f, h - 2f, fillColor);
		return new int[]{(int) x, (int) y, (int) w, (int) h};
	}

 
	public static int[] drawFramedBox(Canvas canvas, float x, float y, float w, float h,
			int borderColor, int topColor, int bottomColor) {
		drawFrame(canvas, x, y, w, h, borderColor);
		canvas.setColor(topColor);
		// Highlight lines are inset 2 px at each end so they stay inside the outer frame's
		// corners.
		canvas.drawLine(x + 2f, y + 1f, x + w - 3f, y + 1f);
		canvas.setColor(bottomColor);
		canvas.drawLine(x + 2f, y + h - 2f, x + w - 3f, y + h - 2f);
		drawGradient(canvas, x + 1f, y + 2f, w - 2f, h - 4f, topColor, bottomColor, 0f);
		drawFrame(canvas, x + 2f, y + 2f, w - 4f, h - 4f, borderColor);
		return new int[]{(int) x, (int) y, (int) w, (int) h};
	}

 
	public static int[] drawGradientBox(Canvas canvas, float x, float y, float w, float h,
			int frameColor, int fillColor, int topColor, int bottomColor) {
		// Only the outer ring is drawn with the 128/127 blend. The blend is put back to 0, 255, 0
		// before the inner layers, which leaves the canvas in that state afterwards.
		canvas.setBlend(1, 128, 127);
		drawRoundRect(canvas, x, y, w, h, frameColor);
		canvas.setBlend(0, 255, 0);
		drawRoundRect(canvas, x + 1f, y + 1f, w - 2f, h - 2f, fillColor);
		drawGradient(canvas, x + 3f, y + 3f, w - 6f, h - 6f, topColor, bottomColor, 0f);
		return new int[]{(int) x, (int) y, (int) w, (int) h};
	}


	public static int[] drawInsetBox(Canvas canvas, int x, int y, int w, int h,
			int outerColor, int innerColor, int fillColor) {
		setColorRect(canvas, x, y, w - 1, h - 1, outerColor);
		setColorRect(canvas, x + 1, y + 1, w - 3, h - 3, innerColor);
		setClipRect(canvas, x + 2, y + 2, w - 4, h - 4, fillColor);
		return new int[]{x, y, w, h};
	}


	// Fills the inner area with 2-pixel vertical strips whose colour blends from fromColor to toColor.
	public static int[] drawStripedGradientBox(Canvas canvas, int x, int y, int w, int h,
			int outer, int inner, int fromColor, int toColor) {
		drawRoundedBox(canvas, x, y, w, h, outer);
		drawRoundedBox(canvas, x + 1, y + 1, w - 2, h - 2, inner);
		float left = x + 3;
		float top = y + 3;
		float width = w - 6;
		float height = h - 6;
		// Nothing is filled when w or h is 6 or less. Only bits 0-23 of each colour are used, so
		// alpha is ignored.
		if (width > 0f && height > 0f) {
			int fromRed = fromColor >> 16 & 0xff;
			int fromGreen = fromColor >> 8 & 0xff;
			int fromBlue = fromColor & 0xff;
			int toRed = toColor >> 16 & 0xff;
			int toGreen = toColor >> 8 & 0xff;
			int toBlue = toColor & 0xff;
			float right = left + width;
			double red = Interpolation.interpolateFloat(fromRed, toRed, height, 0f, 0f);
			double green = Interpolation.interpolateFloat(fromGreen, toGreen, height, 0f, 0f);
			double blue = Interpolation.interpolateFloat(fromBlue, toBlue, height, 0f, 0f);
			float stripX = left;
			while (stripX < right) {
				canvas.setColor(Canvas.rgb((int) red, (int) green, (int) blue));
				float stripW;
				// Narrows the last strip so the fill never passes right. Width 5 gives strips of
				// 2, 2 and 1.
				if (2f + stripX > right) {
					stripW = right - stripX;
				} else {
					stripW = 2f;
				}
				canvas.fillRect(stripX, top, stripW, height);
				stripX += stripW;
				red = Interpolation.interpolateFloat(fromRed, toRed, width, stripX - left, 0f);
				green = Interpolation.interpolateFloat(fromGreen, toGreen, width, stripX - left, 0f);
				blue = Interpolation.interpolateFloat(fromBlue, toBlue, width, stripX - left, 0f);
			}
		}
		return new int[]{x, y, w, h};
	}
	

 
	/**
	 * Gives one int array per "&"-separated row, each parsed by parseIntList.
	 */
	public static int[][] parseIntRows(String encoded) {
		String[] rows = StringUtil.split(encoded, "&", true, false);
		int[][] result = new int[rows.length][];
		for (int i = 0; i < result.length; i++) {
			result[i] = parseIntList(rows[i]);
		}
		return result;
	}
	

	public static int min(int a, int b) {
		if (a <= b) return a;
		else return b;
	}

	/**
	 * Each op is an int array with the op code at [0]. Arguments start at [3], and readers find
	 * them by position, so the order must stay as written.
	 */
	public static void addOpPair(Vector ops, int a, int b) {
		ops.addElement(new int[]{13, 0, 0, a, b });
	}


	public static void addOpTriple(Vector ops, int a, int b, int c) {
		ops.addElement(new int[]{9, 0, 0, a, b, c });
	}


	public static int lesser(int a, int b) {
		if (a >= b) return b;
		else return a;
	}
	

	/**
	 * Here e goes in slot [2], ahead of the other arguments.
	 */
	public static void addOpSpan(Vector ops, int a, int b, int c, int d, int e) {
		ops.addElement(new int[]{19, 0, e, a, b, c, d });
	}
 

	private static void setColorRect(Canvas canvas, float x, float y, float w, float h, int color) {
		canvas.setColor(color);
		canvas.drawLine(x, y, x + w, y);
		canvas.drawLine(x, y + h, x + w, y + h);
		canvas.drawLine(x, y, x, y + h);
		canvas.drawLine(x + w, y, x + w, y + h);
	}

	// Fills the box in the colour: the fill that goes with setColorRect's outline.
	private static void setClipRect(Canvas canvas, float x, float y, float w, float h, int color) {
		canvas.setColor(color);
		canvas.fillRect(x, y, w, h);
	}
	
	
	private static void drawSpriteTiles(Canvas canvas, int x, int y, SpriteFrame sprite, int w, int h, int imageIndex) {
		short[] headers = sprite.getFrameRect(1);
		// Passing -1 for w or h uses one tile's size from header 1. Larger sizes repeat the tile
		// every headers[2] by headers[3] pixels inside the clip.
		if (w == -1) w = headers[2];
		if (h == -1) h = headers[3];
		canvas.setClip(x, y, w, h);
		SpriteSet images = sprite.getInfo();
		for (int tx = x; tx < x + w; tx += headers[2]) {
			for (int ty = y; ty < y + h; ty += headers[3]) {
				int[][] frames = sprite.getFrames(1);
				for (int fi = 0; fi < frames.length; fi++) {
					int[] frame = frames[fi];
					if (frame[8] != 0) canvas.setMode(1);
					if (frame[9] != 0) canvas.setMode(2);
					int srcX = frame[2];
					int srcY = frame[3];
					int srcW = frame[4];
					int srcH = frame[5];
					canvas.drawImage(images.images[imageIndex], tx + frame[6], ty + frame[7], srcW, srcH, srcX, srcY, srcW, srcH);
					// Puts the mode back to 0 after each flagged part so it does not carry over to
					// the next part.
					if (frame[8] != 0) canvas.setMode(0);
					if (frame[9] != 0) canvas.setMode(0);
				}
			}
		}
		canvas.flush();
	}
	 

 
	private void drawChipGrid(Canvas canvas, Building b, int x, int y, int a, int c) {
		int[][] grid = b.effectGrid;
		if (b.cols * b.rows > 1) {
			grid = b.effectGrid;
		}
		// Cells are laid out on a diamond grid, 30 px across and 15 px down per step. With 2 rows
		// of 3 columns, startX = x - 60 + 30 = x - 30 and startY = y - 30 - 15 = y - 45.
		int startX = x - (grid[0].length - 1) * 30 + (grid.length - 1) * 30;
		int startY = y - (grid[0].length - 1) * 15 - (grid.length - 1) * 15;
		for (int r = 0; r < grid.length; r++) {
			for (int ci = 0; ci < grid[r].length; ci++) {
				int dx = startX + ci * 30 - r * 30;
				int dy = startY + ci * 15 + r * 15;
				if (grid[r][ci] == -1) continue;
				Building unit = units[grid[r][ci]];
				int spriteIndex = unit.baseValue;
				int frame = a;
				// Cells owned by another unit use that cell's countGrid frame when it is not -1.
				// Cells of b itself always use frame a.
				if (unit != b && b.countGrid[r][ci] != -1) frame = b.countGrid[r][ci];
				int imgIdx = unit.maxCount;
				// When c is -1, only frame parts whose field [1] is 5 or more are drawn.
				if (c == -1) {
					int[][] frames = buildingLayer.frames[imgIdx].getParts(frame);
					for (int fi = 0; fi < frames.length; fi++) {
						if (frames[fi][1] >= 5) {
							buildingLayer.frames[imgIdx].drawPart(canvas, dx, dy, buildingLayer.images, frame, fi);
						}
					}
				} else {
					buildingLayer.frames[imgIdx].drawPart(canvas, dx, dy, buildingLayer.images, frame, c);
				}
			}
		}
	}

	public static int[] drawDefaultPanel(Canvas canvas, float x, float y, float w, float h, int level, int flags) {
		return drawBevelBoxFaded(canvas, x, y, w, h,
				Canvas.rgb(108, 151, 248),
				Canvas.rgb(255, 255, 255),
				level, flags, -80f);
	}


	public static int[] drawTriFrame(Canvas canvas, float x, float y, float w, float h,
			int outer, int middle, int inner, int core) {
		canvas.setBlend(1, 128, 127);
		drawRoundRect(canvas, x, y, w, h, outer);
		canvas.setBlend(0, 255, 0);
		drawRoundRect(canvas, x + 1f, y + 1f, w - 2f, h - 2f, middle);
		drawRoundRect(canvas, x + 1f, y + 1f, w - 3f, h - 3f, inner);
		drawRoundRect(canvas, x + 1f, y + 1f, w - 4f, h - 4f, core);
		return new int[]{(int) x, (int) y, (int) w, (int) h};
	}


	public static int[] drawPlainBox(Canvas canvas, int x, int y, int w, int h, int color) {
		setClipRect(canvas, x, y, w, h, color);
		return new int[]{x, y, w, h};
	}


	public static boolean hasFlag(int flag) {
		return hasAccessFlag(flag, 0);
	}


	public static int[] drawTriFrameInt(Canvas canvas, int x, int y, int w, int h,
			int outer, int middle, int inner, int core) {
		drawRoundedBox(canvas, x, y, w, h, outer);
		drawRoundedBox(canvas, x + 1, y + 1, w - 2, h - 2, middle);
		drawGradient(canvas, x + 3, y + 3, w - 6, h - 6, inner, core, 0f);
		return new int[]{x, y, w, h};
	}


	public static int max2(int a, int b) {
		if (a >= b) return a;
		else return b;
	}
	

 
	/**
	 * Only NameNotFoundException is treated as "not installed". Any other exception reaches the
	 * caller.
	 */
	public static boolean isPackageInstalled(String packageName) {
		boolean installed = false;
		PackageManager pm = IApplication.getInstance().getPackageManager();
		try {
			pm.getApplicationInfo(packageName, 0);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return installed;
	}


	/**
	 * Returns 1 for 0 and for every negative value, because value / 10 is never above 0 for them.
	 * For example, 12345 gives 5.
	 */
	public static int digitCount(long value) {
		int count = 1;
		while (value / 10 > 0) {
			value /= 10;
			count++;
		}
		return count;
	}


	public static void addOpPoint(Vector ops, int a, int b) {
		ops.addElement(new int[]{16, 0, 0, a, b });
	}
 

	public static void addOpRect(Vector ops, int a, int b, int c) {
		ops.addElement(new int[]{18, 0, 0, a, b, c });
	}


	public static void addOpQuad(Vector ops, int a, int b, int c, int d) {
		ops.addElement(new int[]{14, 0, 0, a, b, c, d });
	}
 

	/**
	 * Writes the count first and then each value in order. An empty array writes only the count.
	 */
	private static byte[] encodeInts(int[] data) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataIO.writeInt(baos, data.length);
		for (int i = 0; i < data.length; i++) {
			DataIO.writeInt(baos, data[i]);
		}
		byte[] result = baos.toByteArray();
		baos.close();
		return result;
	}
	

 
	public static void addOpFrame(Vector ops, int a, int b, int c, int d, int e) {
		// A fixed 50 sits at [5], between b and c.
		ops.addElement(new int[]{20, 0, e, a, b, 50, c, d });
	}
 

	private static void drawRoundRect(Canvas canvas, float x, float y, float w, float h, int color) {
		float ex = x + w;
		float ey = y + h;
		float bw = ex - x;
		float radius = 6f;
		float half = 3f;
		canvas.setColor(color);
		// Three rectangles cover everything but the 3 px corners, and four 90-degree arcs of
		// diameter 6 fill those corners. For w=20 the top strip spans x+3 to x+17.
		canvas.fillRect(x + half, y, bw - half * 2f, half);
		canvas.fillRect(x, y + half, bw, ey - y - half * 2f);
		canvas.fillRect(x + half, ey - half, bw - half * 2f, half);
		canvas.drawArc(x, y, radius, radius, 180f, 90f);
		canvas.drawArc(ex - radius, y, radius, radius, 270f, 90f);
		canvas.drawArc(ex - radius, ey - radius, radius, radius, 0f, 90f);
		canvas.drawArc(x, ey - radius, radius, radius, 90f, 90f);
	}


	public static void drawRoundBorder(Canvas canvas, float x, float y, float w, float h, int c1, int c2) {
		drawGradient(canvas, x, y, w, h, c1, c2, 0f);
	}

 
	public static int[] drawCardPanel(Canvas canvas, float x, float y, float w, float h,
			int outline, int border, int fill, int alpha) {
		// Only the fill is blended. The blend is reset before the outline so that edges and corner
		// dots are drawn at full strength.
		if (alpha != 255) {
			canvas.setBlend(1, alpha, 255 - alpha);
		}
		canvas.setColor(fill);
		canvas.fillRect(x + 1f, y + 1f, w - 2f, h - 2f);
		if (alpha != 255) {
			canvas.setBlend(0, 255, 0);
		}
		canvas.setColor(outline);
		canvas.drawLine(x + 1f, y, x + w - 2f, y);
		canvas.drawLine(x + 1f, y + h - 1f, x + w - 2f, y + h - 1f);
		canvas.drawLine(x, y + 1f, x, y + h - 2f);
		canvas.drawLine(x + w - 1f, y + 1f, x + w - 1f, y + h - 2f);
		canvas.fillRect(x + 1f, y + 1f, 1f, 1f);
		canvas.fillRect(x + 1f, y + h - 2f, 1f, 1f);
		canvas.fillRect(x + w - 2f, y + 1f, 1f, 1f);
		canvas.fillRect(x + w - 2f, y + h - 2f, 1f, 1f);
		canvas.setColor(border);
		canvas.drawLine(x + 2f, y + 1f, x + w - 3f, y + 1f);
		canvas.drawLine(x + 2f, y + h - 2f, x + w - 3f, y + h - 2f);
		canvas.drawLine(x + 1f, y + 2f, x + 1f, y + h - 3f);
		canvas.drawLine(x + w - 2f, y + 2f, x + w - 2f, y + h - 3f);
		canvas.fillRect(x + 2f, y + 2f, 1f, 1f);
		canvas.fillRect(x + 2f, y + h - 3f, 1f, 1f);
		canvas.fillRect(x + w - 3f, y + 2f, 1f, 1f);
		canvas.fillRect(x + w - 3f, y + h - 3f, 1f, 1f);
		return new int[]{(int) x, (int) y, (int) w, (int) h};
	}


	public static int[] drawDialogFrame(Canvas canvas, int x, int y) {
		// Fixed-size dialog. The 99x52 inner box sits 2 px inside the 103x56 frame, and its
		// rectangle is what gets returned.
		drawRoundedBox(canvas, x + 1, y + 1, 103, 56, colorWhite);
		return drawPlainBox(canvas, x + 3, y + 3, 99, 52, Canvas.rgb(78, 78, 78));
	}

  
	/**
	 * Math.abs is applied after %, so a positive bound gives 0 to bound-1. A bound of 0 throws
	 * ArithmeticException.
	 */
	public static int randomInt(int bound) {
		return Math.abs(random.nextInt() % bound);
	}

 
	public static int[] drawRectFrame(Canvas canvas, int x, int y, int w, int h, int color) {
		drawRoundedBox(canvas, x, y, w, h, color);
		return new int[]{x, y, w, h};
	}

 
	public static int[] drawDoubleFrame(Canvas canvas, int x, int y, int w, int h, int c1, int c2) {
		drawRoundedBox(canvas, x, y, w, h, c1);
		drawRoundedBox(canvas, x + 1, y + 1, w - 2, h - 2, c2);
		drawRoundedBox(canvas, x + 2, y + 2, w - 4, h - 4, c1);
		drawRoundedBox(canvas, x + 3, y + 3, w - 6, h - 6, c2);
		return new int[]{x, y, w, h};
	}


	/** The same as getInstance. */
	public static Game createDefault() {
		return getInstance();
	}

	public static Game getInstance() {
		
		if (instance == null) {
			// Game.instance is set before the rest of setup runs, so a nested getInstance call
			// made during setup gets this partly built object instead of creating a second one.
			Game instance = new Game(); 
			Game.instance = instance;
			renderer = Dialog.getInstance();
			instance.platform = IApplication.getProperty("microedition.platform");
			instance.deviceName = instance.platform;
			IApplication.getProperty("MIDlet-Jar-URL");
			UrlConfig.initUrls();

			// A failed ResourceIndex.init is printed and setup carries on.
			try {
				ResourceIndex.init();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Only the second group list is registered here. The "system"/"save" names in
			// resourceGroups[0] are not passed on.
			ResourceIndex.setGroups(resourceGroups[1]);
			FileSystem.setRootFolder("pelratra/noujou");
			int[] encKey = new int[]{0}; // key placeholder
			byte[] expanded = new byte[4 * encKey.length];
			// Expands each int into four bytes, low byte first: 0x01020304 becomes 04, 03, 02, 01.
			for (int i = 0; i < expanded.length; i++) {
				expanded[i] = (byte) ((encKey[i / 4] >> (i % 4) * 8) & 255);
			}
			ByteUtil.applyKey(expanded);
			ResourceLoader.setChecksums(new long[]{
					1888489139, 1611399865, 2801051160L, 1808295141, 2761474071L, 2534505613L, 31069003, 2230860867L, 758098664, 1068091659,
					874171465, 1324175489, 993169504, 3006330848L, 664727474, 2926480492L, 3577462056L, 906184022, 3491900398L, 949626758,
					3061746431L, 3364685728L, 904761513, 2452658344L, 4188198356L, 1968527186, 1523167900, 1508240233, 1416911673, 3669293032L,
					1637031807, 2740119799L, 397312356, 879297210, 3724125921L, 2217469668L, 2928711961L, 2212429071L, 4066141192L, 625742878,
					1348013988, 1927785034, 199728330, 728210486, 976786921, 98873972, 2811521123L, 2144504443L, 634029043,
					2309013386L, 1766122277, 2410300256L, 2612373199L, 939140465, 613614482, 2989325369L, 3309258413L, 3571378067L});
			GameScreen.initialize();
			Image scratch = null;
			Canvas scratchCanvas = null;
			try {
				scratch = Image.create(4, 4);
				scratchCanvas = scratch.getCanvas();
				scratchCanvas.setColor(Canvas.rgb(0, 0, 0));
				scratchCanvas.fillRect(0f, 0f, 4f, 4f);
				scratchCanvas.setBlend(1, 128, 128);
				scratchCanvas.setColor(Canvas.rgb(255, 255, 255));
				scratchCanvas.fillRect(0f, 0f, 4f, 4f);
				scratchCanvas.setBlend(0, 255, 0);
				instance.showRange = false;
			} finally {
				if (scratchCanvas != null) scratchCanvas.release();
				if (scratch != null) scratch.dispose();
			}

			instance.stageData = new BootForm();
			instance.dataStore = new TitleForm();
			instance.controller = new BattleScreen();
			instance.startScene = instance.dataStore;
			instance.saveIndex = instance.primaryScene = instance.rootScene = instance.controller;
			instance.currentScene = instance.dataStore;
			// the boot is the first scene
			GameLoop.getInstance().add(instance.stageData);
			// Square-root lookup table
			floatCache = new float['\u3000'];
			for (int i = 1; i < floatCache.length; i++) {
				floatCache[i] = (float) (Math.sqrt(i));
			}
		}
		
		return instance;
	}
	public static String[] dataKeys = { "data1", "data2", "data3", "data4", "data5" };
	private static int[] timeParts;
	public SpriteSet frameSprites;
	public SpriteSet iconSprites;
	public SpriteSet buttonSprites;
	public SpriteSet effectSprites;
	public SpriteSet faceSprites;
	public SpriteSet groundSprites;
	public SpriteSet hudSprites;
	public SpriteSet menuSprites;
	public Flags recoverySeconds;
	public Flags progressValue;
	public BaseScene resultScreen;
	public Vector entries = new Vector<>();
	public boolean firstLogin;

	/**
	 * Seconds are dropped. Minutes are zero-padded to two digits only after a larger unit. For
	 * 90061 the result is 1 day, 1 hour, "01" minutes.
	 */
	public static String formatDuration(long totalSeconds) {
		long days = totalSeconds / 86400L;
		long hours = totalSeconds / 3600L % 24L;
		long minutes = totalSeconds % 3600L / 60L;
		return days > 0L ? days + "\u65e5" + hours + "\u5c0f\u65f6" + StringUtil.padLeft(String.valueOf(minutes), 2, '0') + "\u5206" : (hours > 0L ? hours + "\u5c0f\u65f6" + StringUtil.padLeft(String.valueOf(minutes), 2, '0') + "\u5206" : minutes + "\u5206");
	}

	public static void addArc(Vector vector, int x, int y) {
		vector.addElement(new int[] { 27, 0, 20, x, y });
	}

	public static void addTextBox(Vector vector, int x, int y, int width) {
		vector.addElement(new int[] { 21, 0, width, x, y });
	}

	public static void addImage(Vector vector, int x, int y, int width, int height) {
		vector.addElement(new int[] { 12, 0, height, x, y, width, 25 });
	}

	public static void addButton(Vector vector, int x, int y, int width, int height, int id) {
		vector.addElement(new int[] { 22, 0, id, x, y, width, height });
	}

	private static void drawFrame(Canvas canvas, float x, float y, float w, float h, int color) {
		canvas.setColor(color);
		canvas.drawLine(x + 1.0F, y, x + w - 2.0F, y);
		canvas.drawLine(x + 1.0F, y, x + 1.0F, y + 1.0F);
		canvas.drawLine(x, y + 1.0F, x + 1.0F, y + 1.0F);
		canvas.drawLine(x, y + 1.0F, x, y + h - 2.0F);
		canvas.drawLine(x, y + h - 2.0F, x + 1.0F, y + h - 2.0F);
		canvas.drawLine(x + 1.0F, y + h - 2.0F, x + 1.0F, y + h - 1.0F);
		canvas.drawLine(x + 1.0F, y + h - 1.0F, x + w - 2.0F, y + h - 1.0F);
		canvas.drawLine(x + w - 2.0F, y, x + w - 2.0F, y + 1.0F);
		canvas.drawLine(x + w - 2.0F, y + 1.0F, x + w - 1.0F, y + 1.0F);
		canvas.drawLine(x + w - 1.0F, y + 1.0F, x + w - 1.0F, y + h - 2.0F);
		canvas.drawLine(x + w - 2.0F, y + h - 2.0F, x + w - 1.0F, y + h - 2.0F);
		canvas.drawLine(x + w - 2.0F, y + h - 2.0F, x + w - 1.0F, y + h - 1.0F);
	}

	public static void drawBox(Canvas canvas, int x, int y, int width, int height) {
		drawCornerBox(canvas, x, y, width, height, Canvas.rgb(240, 249, 255));
	}

	/**
	 * The inner box is inset 2 on every side. The returned bounds are the outer box.
	 */
	public static int[] drawPanel(Canvas canvas, int x, int y, int w, int h, int strokeColor, int fillColor) {
		drawRoundedBox(canvas, x, y, w, h, strokeColor);
		drawRoundedBox(canvas, x + 2, y + 2, w - 4, h - 4, fillColor);
		return new int[] { x, y, w, h };
	}

	public static int randomMod(int range) {
		// The sign follows nextInt(), so results lie between -(range - 1) and range - 1. A range
		// of 0 throws.
		return random.nextInt() % range;
	}

	/** The same as randomMod. */
	public static int randomSigned(int range) {
		return randomMod(range);
	}

	/** The same as randomInt. */
	public static int random(int bound) {
		return randomInt(bound);
	}

	public static int getYear(long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeZone(currentTimeZone());
		Date date = new Date();
		date.setTime(time);
		calendar.setTime(date);
		return calendar.get(1);
	}

	public static long currentTime(boolean adjusted) {
		Game game = getInstance();
		long time = ClockTime.now();
		// The stored offset in longData[3] is added only when adjusted and after saveData exists.
		return game.saveData != null && adjusted ? time + game.saveData.longs[3] : time;
	}

	public static void addLine(Vector vector, int x, int y, int length) {
		vector.addElement(new int[] { 23, 0, 2, x, y, length });
	}

	public static void addRect(Vector vector, int x, int y, int width, int height) {
		vector.addElement(new int[] { 17, 0, 0, x, y, width, height });
	}

	public static void addFilledRect(Vector vector, int x, int y, int width, int height, int color) {
		vector.addElement(new int[] { 25, 0, 0, x, y, width, height, color });
	}

	private static void drawRoundRect(Canvas canvas, int x, int y, int width, int height, int radius) {
		int diameter = radius * 2;
		canvas.fillRect(x, y + radius, radius, height - diameter);
		canvas.fillRect(x + width - radius, y + radius, radius, height - diameter);
		canvas.fillRect(x + radius, y, width - diameter, radius);
		canvas.fillRect(x + radius, y + height - radius, width - diameter, radius);
		canvas.fillRect(x + radius, y + radius, width - diameter, height - diameter);
		canvas.fillArc(x, y, diameter, diameter, 90.0F, 90.0F);
		canvas.fillArc(x, y + height - diameter, diameter, diameter, 180.0F, 90.0F);
		canvas.fillArc(x + width - diameter, y, diameter, diameter, 0.0F, 90.0F);
		canvas.fillArc(x + width - diameter, y + height - diameter, diameter, diameter, 270.0F, 90.0F);
	}

	public static int[] drawBorder(Canvas canvas, int x, int y, int w, int h, int color1, int color2) {
		drawRoundedBox(canvas, x, y, w, h, color1);
		drawRoundedBox(canvas, x + 1, y + 1, w - 2, h - 2, color2);
		return new int[] { x, y, w, h };
	}

	public static int getMonth(long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeZone(currentTimeZone());
		Date date = new Date();
		date.setTime(time);
		calendar.setTime(date);
		// Calendar.MONTH is zero-based, so this returns 1..12.
		return calendar.get(2) + 1;
	}

	public static void addCircle(Vector vector, int x, int y, int radius) {
		vector.addElement(new int[] { 26, 0, 0, x, y, radius });
	}

	/**
	 * Vertical capsule: height must be at least 2 * radius.
	 */
	private static void drawEdge(Canvas canvas, int x, int y, int width, int height, int radius) {
		canvas.fillRect(x, y + radius, width, height - radius * 2);
		canvas.fillArc(x, y, radius * 2, radius * 2, 180.0F, 180.0F);
		canvas.fillArc(x, y + height - radius * 2, radius * 2, radius * 2, 0.0F, 180.0F);
	}

	public static void drawProgress(Canvas canvas, int x, int y, int height, int total, int max, int filled) {
		if (max < filled - 1) {
			max = filled - 1;
		}
		canvas.setColor(colorBlack);
		drawEdge(canvas, x + 1, y + 1, 8, height, 4);
		canvas.setColor(Canvas.rgb(208, 208, 208));
		drawEdge(canvas, x, y, 8, height, 4);
		canvas.setColor(colorBlack);
		drawEdge(canvas, x + 1, y + 1, 6, height - 2, 3);
		if (max < 0) {
			max = 0;
		}
		// max is raised so the filled span fits, and is never below 0. With height 100, max 9,
		// total 2 and filled 3, the thumb starts 20 down and is 30 tall.
		int sliderY = y + total * height / (max + 1);
		int sliderHeight = filled * height / (max + 1);
		if (sliderHeight > 0) {
			canvas.setColor(Canvas.rgb(21, 172, 66));
			drawEdge(canvas, x + 1, sliderY + 1, 6, sliderHeight - 2, 3);
			canvas.setColor(Canvas.rgb(61, 187, 86));
			drawEdge(canvas, x + 2, sliderY + 2, 4, sliderHeight - 4, 2);
			canvas.setColor(Canvas.rgb(168, 225, 147));
			// The highlight is clipped to the right half of the 8-pixel track.
			canvas.setClip(x + 4, y, 4.0F, height);
			drawEdge(canvas, x + 2, sliderY + 2, 4, sliderHeight - 4, 2);
			canvas.resetClip();
		}
	}

	public static int getDay(long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeZone(currentTimeZone());
		Date date = new Date();
		date.setTime(time);
		calendar.setTime(date);
		return calendar.get(5);
	}

	private static void drawRoundedBox(Canvas canvas, int x, int y, int width, int height, int color) {
		// Converts width and height into the far corner coordinates drawCornerBox expects.
		drawCornerBox(canvas, x, y, x + width, y + height, color);
	}

	public static int getHour(long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeZone(currentTimeZone());
		Date date = new Date();
		date.setTime(time);
		calendar.setTime(date);
		// Field 11 is HOUR_OF_DAY, 0..23.
		return calendar.get(11);
	}

	public static void drawSlider(Canvas canvas, int trackLength, int index, int max, int count) {
		if (max < count - 1) {
			max = count - 1;
		}
		canvas.setColor(colorBlack);
		drawRoundRect(canvas, 14, 162, trackLength, 8, 4);
		canvas.setColor(Canvas.rgb(208, 208, 208));
		drawRoundRect(canvas, 13, 161, trackLength, 8, 4);
		canvas.setColor(colorBlack);
		drawRoundRect(canvas, 14, 162, trackLength - 2, 6, 3);
		if (max < 0) {
			max = 0;
		}
		// With trackLength 200, max 9, index 2 and count 3, the thumb starts at x 53 and is 60
		// long. The track is fixed at x 13, y 161.
		int sliderX = index * trackLength / (max + 1) + 13;
		int sliderLength = count * trackLength / (max + 1);
		if (sliderLength > 0) {
			canvas.setColor(Canvas.rgb(21, 172, 66));
			drawRoundRect(canvas, sliderX + 1, 162, sliderLength - 2, 6, 3);
			canvas.setColor(Canvas.rgb(61, 187, 86));
			drawRoundRect(canvas, sliderX + 2, 163, sliderLength - 4, 4, 2);
			canvas.setColor(Canvas.rgb(168, 225, 147));
			// The highlight is clipped to the lower half of the track.
			canvas.setClip(13.0F, 165.0F, trackLength, 4.0F);
			drawRoundRect(canvas, sliderX + 2, 163, sliderLength - 4, 4, 2);
			canvas.clearClip();
		}
	}

	/**
	 * Takes corner coordinates, not a size. Corners have radius 3, so both sides need at least 6.
	 */
	private static void drawCornerBox(Canvas canvas, int x1, int y1, int x2, int y2, int color) {
		int width = x2 - x1;
		canvas.setColor(color);
		canvas.fillRect(x1 + 3, y1, width - 6, 3.0F);
		canvas.fillRect(x1, y1 + 3, width, y2 - y1 - 6);
		canvas.fillRect(x1 + 3, y2 - 3, width - 6, 3.0F);
		canvas.fillArc(x1, y1, 6.0F, 6.0F, 180.0F, 90.0F);
		canvas.fillArc(x2 - 6, y1, 6.0F, 6.0F, 270.0F, 90.0F);
		canvas.fillArc(x2 - 6, y2 - 6, 6.0F, 6.0F, 0.0F, 90.0F);
		canvas.fillArc(x1, y2 - 6, 6.0F, 6.0F, 90.0F, 90.0F);
	}

	public static int getMinute(long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeZone(currentTimeZone());
		Date date = new Date();
		date.setTime(time);
		calendar.setTime(date);
		return calendar.get(12);
	}

	public static void drawDots(Canvas canvas, int x, int y, int activeIndex, int count) {
		if (count < 0) {
			count = 0;
		}
		for (int i = 0; i < count; i++) {
			int offsetY = y + i * 14;
			canvas.setColor(colorBlack);
			canvas.fillArc(x, offsetY, 8.0F, 8.0F, 0.0F, 360.0F);
			if (i == activeIndex) {
				canvas.setColor(Canvas.rgb(255, 255, 0));
				canvas.fillArc(x + 1, offsetY + 1, 6.0F, 6.0F, 0.0F, 360.0F);
			} else {
				canvas.setColor(Canvas.rgb(96, 96, 96));
				canvas.fillArc(x + 1, offsetY + 1, 6.0F, 6.0F, 0.0F, 360.0F);
			}
		}
	}

	public static int getSecond(long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeZone(currentTimeZone());
		Date date = new Date();
		date.setTime(time);
		calendar.setTime(date);
		return calendar.get(13);
	}

	/**
	 * Negative input is treated as 0.
	 */
	public static int[] splitTime(long ms) {
		if (ms < 0L) {
			ms = 0L;
		}
		// Returns the shared timeParts array, so each call overwrites the previous result. The
		// order is ms, s, min, h, days. For 90061000 ms this gives {0, 1, 1, 1, 1}.
		int[] result = timeParts;
		result[0] = (int) (ms % 1000L);
		ms /= 1000L;
		result[1] = (int) (ms % 60L);
		ms /= 60L;
		result[2] = (int) (ms % 60L);
		ms /= 60L;
		result[3] = (int) (ms % 24L);
		result[4] = (int) (ms / 24L);
		return result;
	}

	// Cached value, or the integer square root of value * 10000 scaled down by 100.
	private static float fastSqrt(long value) {
		float result = 0.0F;
		int intValue = (int) value;
		// Only a nonzero cached entry is used, and computed roots are never written back, so a
		// root of exactly 0 always takes the slow path. Zero and negative values return 0.
		if (value >= 0L && value < (long) floatCache.length && floatCache[intValue] != 0.0F) {
			result = floatCache[intValue];
		} else {
			long v = value * 10000L;
			if (v > 0L) {
				// Doubles shift while halving test, which gives a power of two at or above the
				// root as the starting guess for the Newton loop.
				long shift = 1L;
				for (long test = v; shift < test; shift <<= 1) {
					test >>= 1;
				}
				for (;;) {
					// Newton step: (v / shift + shift) >> 1, because >> binds looser than +. Once
					// the guess stops shrinking, shift is the integer root of v, and dividing by
					// 100 turns it back into the root of value. For value 2, v is 20000, the
					// guesses run 256, 167, 143, 141, and the result is 1.41.
					long high = v / shift + shift >> 1;
					if (high >= shift) {
						return (float) shift / 100.0F;
					}
					shift = high;
				}
			}
		}
		return result;
	}

	public static int identity(int v) {
		return v;
	}

	public static void reset() {}

	public static boolean clearFinishedTasks() {
		GameLoop loop = GameLoop.getInstance();
		// Walks backwards so removing a scene does not shift the indexes still to be visited.
		// Scenes of kind 4 must be GameMenuScreen or the cast throws.
		for (int i = loop.getSceneCount() - 1; i >= 0; i--) {
			ralrarex.android.scene.BaseScene scene = loop.getScene(i);
			if (scene.getSceneId() == 4) {
				GameMenuScreen menuScene = (GameMenuScreen) scene;
				if (menuScene.isFinished()) {
					loop.remove(menuScene);
				}
			}
		}
		return true;
	}

	public static boolean clearAllTasks() {
		GameLoop loop = GameLoop.getInstance();
		for (int i = loop.getSceneCount() - 1; i >= 0; i--) {
			ralrarex.android.scene.BaseScene child = loop.getScene(i);
			if (child.getSceneId() == 4) {
				loop.remove((GameMenuScreen) child);
			}
		}
		return true;
	}

	public final int setPosition(int event) {
		bonusTimer = new Flags(event);
		// Same rule as movePosition, but the event value is not clamped.
		if (bonusTimer.get() == getMaxCount()) {
			recoverySeconds = new Flags(0);
			cacheE = recoverySeconds;
		}
		return bonusTimer.get();
	}

	public final Vector<CharacterRecord> getActiveSlots() {
		Vector<CharacterRecord> active = new Vector<>();
		for (int i = 0; i < buttons.length; i++) {
			if (buttons[i] != null && buttons[i].stage == 1 && buttons[i].hasFlag(8)) {
				active.addElement(buttons[i]);
			}
		}
		return active;
	}

	public final int movePosition(int delta) {
		// Keeps the position within 0..getMaxCount(). Reaching the maximum zeroes the recovery
		// counter.
		bonusTimer = new Flags(clampInt(bonusTimer.get() + delta, 0, getMaxCount()));
		if (bonusTimer.get() == getMaxCount()) {
			recoverySeconds = new Flags(0);
			cacheE = recoverySeconds;
		}
		return bonusTimer.get();
	}

	public final Vector getAll() {
		return filterItems(true);
	}

	public final int advanceTime(int n) {
		// While isEnabled() holds, neither counter changes.
		if (isEnabled()) {
			return bonusTimer.get();
		}
		int idx = clampInt(bonusTimer.get() - n, 0, getMaxCount());
		bonusTimer = new Flags(idx);
		// Each step given back adds 3599 seconds to the recovery counter, capped at 17995 (5 ×
		// 3599).
		int t = recoverySeconds.get() + n * 3599;
		getMaxCount();
		t = clampInt(t, 0, 17995);
		recoverySeconds = new Flags(t);
		cacheE = recoverySeconds;
		return bonusTimer.get();
	}

	public final boolean checkLogin() {
		long curr_time = -1L;
		long tmpTime = 0L;
		try {
			curr_time = currentTime(true);
		} catch (Exception e) {
		}
		// -1 means the clock call threw. In that case nothing is recorded and nothing is saved.
		if (curr_time == -1L) {
			return false;
		}
		firstLogin = false;
		// A zero last-login time marks the first login. It starts longData[4] at 1 and sets
		// firstLogin.
		if (saveData.longs[1] == 0L) {
			saveData.longs[1] = curr_time;
			saveData.longs[4] = 1L;
			firstLogin = true;
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeZone(currentTimeZone());
		} else {
			Date curr_date = new Date();
			curr_date.setTime(curr_time);
			int yr_now = getYear(curr_time);
			int mo_now = getMonth(curr_time);
			int da_now = getDay(curr_time);
			int ho_now = getHour(curr_time);
			String temp_str1 = "@@ \u670d\u52a1\u5668" + yr_now + "/" + mo_now + "/" + da_now + " " + ho_now;
			tmpTime = saveData.longs[1];
			if (saveData.longs[2] > tmpTime) {
				tmpTime = saveData.longs[2];
			}
			curr_date.setTime(tmpTime);
			int yr_last = getYear(tmpTime);
			int mo_last = getMonth(tmpTime);
			int da_last = getDay(tmpTime);
			int ho_last = getHour(tmpTime);
			String temp_str2 = "@@ \u524d\u6b21\u767b\u5f55" + yr_last + "/" + mo_last + "/" + da_last + " " + ho_last;
			// Seconds since the later of longData[1] and longData[2]. A clock set backwards makes
			// this negative.
			long dis_sec = (curr_time - tmpTime) / 1000L;
			String temp_str3 = "@@ \u79d2\u6570\u5dee" + dis_sec + " " + curr_time + " " + tmpTime;
			advanceTime(dis_sec, true);
			// longData[1] is read again after advance(), so the day comparison uses whatever
			// advance left there.
			tmpTime = saveData.longs[1];
			yr_last = getYear(tmpTime);
			mo_last = getMonth(tmpTime);
			da_last = getDay(tmpTime);
			ho_last = getHour(tmpTime);
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeZone(currentTimeZone());
			// Calendar months are zero-based, getMonth is one-based
			calendar.set(yr_now, mo_now - 1, da_now);
			long time_2 = calendar.getTimeInMillis();
			calendar.set(yr_last, mo_last - 1, da_last);
			long time_last = calendar.getTimeInMillis();
			long dis_day = (time_2 - time_last) / 86400000L;
			String temp_str4 = "@@ \u65e5\u6570\u5dee" + dis_day;
			// Any positive day gap adds only one to longData[4], however many days passed.
			if (dis_day > 0L) {
				saveData.longs[4]++;
				saveData.values[62] = 0;
			}
			// The stamina for the time away came with advanceTime above (one point per 3599 s).
			saveData.longs[1] = curr_time;
		}
		saveState(false);
		return true;
	}

	public final long getElapsedSeconds() {
		if (startTime == -1L) {
			return -1L;
		}
		return (currentTime(true) - startTime) / 1000L;
	}

	public final SpriteSet getPanel(int arg) {
		if (arg == -1) {
			return bodySprites;
		}
		return bodySprites;
	}

	public final int totalValue(int stat) {
		TileGrid tMap = mapData.getMainPage();
		int sum = 0;
		for (int i = 0; i < tMap.buildings.size(); i++) {
			app.battle.Building b = tMap.buildings.elementAt(i);
			// Only buildings inside the grid count, and only those whose isUnderConstruction() and
			// dead are both false. Null garrison slots are skipped.
			if (!tMap.inBounds(b.col, b.row) || b.isUnderConstruction() || b.dead) {
				continue;
			}
			sum += b.getStat(stat);
			if (b.garrison != null) {
				for (int j = 0; j < b.garrison.length; j++) {
					if (b.garrison[j] != null) {
						sum += b.garrison[j].getStat(stat);
					}
				}
			}
		}
		return sum;
	}

	public final void startTimer() {
		// Runs only once. If the adjusted clock reports -1, it falls back to the system clock.
		if (startTime == -1L) {
			startTime = currentTime(true);
			if (startTime == -1L) {
				startTime = Calendar.getInstance().getTime().getTime();
			}
			// Seeds both marks with the same value, so the first saveAndSync advances only time
			// passed since start.
			lastTapTime = getElapsedSeconds();
			elapsed = lastTapTime;
		}
	}

	public final Vector<Energy> getEventsOfKind(int level) {
		Vector<Energy> result = new Vector<>();
		for (int i = 0; i < beacons.length; i++) {
			if (beacons[i] != null && beacons[i].kind == 4 && beacons[i].level == level) {
				result.addElement(beacons[i]);
			}
		}
		return result;
	}

	public final void saveAndSync() {
		// Expiry runs even before save data is loaded or the timer started.
		PurchaseHandler.getInstance().expireOutdated();
		if (saveData == null || startTime == -1L) {
			return;
		}
		FriendManager.getInstance().refresh();
		lastTapTime = elapsed;
		elapsed = getElapsedSeconds();
		// Passes the seconds since the previous sync.
		advanceTime(elapsed - lastTapTime, false);
	}

	public final int getProgress() {
		return progressValue.get();
	}

	public final Vector<Unit> getVisibleTasks(int kind) {
		Vector<Unit> result = new Vector<>();
		for (int i = 0; i < items.size(); i++) {
			Unit t = items.elementAt(i);
			// A kind of -1 matches every kind. Units without a record or with flag 8 set are left
			// out.
			if (t.heroInfo == null || ralrarex.android.util.BitFlags.has(t.statusFlags, 8) || kind != -1 && t.side != kind) {
				continue;
			}
			result.addElement(t);
		}
		return result;
	}

	public final int getCount() {
		return pickOffset(false);
	}

	public final Vector<Unit> getTasksOfKind(int kind) {
		Vector<Unit> result = new Vector<>();
		for (int i = 0; i < items.size(); i++) {
			Unit t = items.elementAt(i);
			// Like getVisibleTasks, but also requires state 0.
			if (t.heroInfo != null && t.action == 0 && !ralrarex.android.util.BitFlags.has(t.statusFlags, 8) && (kind == -1 || t.side == kind)) {
				result.addElement(t);
			}
		}
		return result;
	}

		
		/**
		 * Linear search by index; returns null when no army entry matches.
		 */
		public final UnitState findElement(int n){
			UnitState state=null;
			for(int i=0;i<armyList.size();++i){
				state=armyList.elementAt(i);
				if(state.index==n){
					return state;
				}
			}
			return null;
		}
		
		/**
		 * True for an empty array. False as soon as a non-null entry without flag 2 scores above
		 * pickOffset(false).
		 */
		public final boolean isReady(){
			for(int i=0;i<bitmaps.length;++i){
				if(bitmaps[i]!=null && !bitmaps[i].hasFlag(2) && bitmaps[i].sumScores()>pickOffset(false)){
					return false;
				}
			}
			return true;
		}
		
		public final int getPlayerLevelIndex(){
			return getStageLevel(cacheF.get());
		}
		public static final int COLOR_GRAY=Canvas.rgb(79, 79, 79);
		
		// Single glyphs of the digit font; a glyph's frame is its char minus '0'
		// ('<' is the plus sign at frame 12, '=' the minus sign at frame 13).
		public static final String PLUS_GLYPH=String.valueOf('<');
		public static final String MINUS_GLYPH=String.valueOf('=');
		public static final String GLYPH_14=String.valueOf('>');
		public static final String GLYPH_15=String.valueOf('?');
		public static final String GLYPH_16=String.valueOf('@');
		public static final String GLYPH_17=String.valueOf('A');
		public static final String GLYPH_18=String.valueOf('B');
		public static final String GLYPH_19=String.valueOf('C');
		public static final String GLYPH_21=String.valueOf('E');
		public static final String GLYPH_22=String.valueOf('F');
		public static final String GLYPH_27=String.valueOf('K');
		
		public final int getGold(){
			return cacheA.get();
		}
		
		public final int getLastEntryValue(){
			return stageTable[stageTable.length-1].name;
		}
		
		public final int getMaxCount(){
			cacheF.get();
			return 5;
		}
		
		public final int getLives(){
			return bonusTimer.get();
		}
		
		public final Unit getFirstItem(){
			return items.firstElement();
		}
		
		public final int getLayoutWidth(){
			return boardSprites.frames[100].getBounds()[3];
		}
		
		public final int getLayoutX(){
			return boardSprites.frames[100].getFrameRect(0)[2];
		}
		
		public final int getLayoutY(){
			return boardSprites.frames[100].getFrameRect(1)[2];
		}
		
		// Complete entries go before the first entry that still lacks a drop.
		public final Vector<LevelRecord> getSortedProducts(){
			Vector<LevelRecord> products=new Vector<>();
			
			for(int i=0;i<levelEntries.length;++i){
				if(levelEntries[i]==null || levelEntries[i].loaded!=1){
					continue;
				}
				
				boolean flag=true;
				for(int j=0;j<levelEntries[i].dropIds.length;++j){
					// Drop ids index beacons; a count of zero or less means that drop is missing.
					if(beacons[levelEntries[i].dropIds[j]].count<=0){
						flag=false;
						break;
					}
				}
				
				if(flag){
					boolean inserted=false;
					for(int j=0;j<products.size();++j){
						LevelRecord record=products.elementAt(j);
						
						for(int k=0;k<record.dropIds.length;++k){
							if(beacons[record.dropIds[k]].count<=0){
								products.insertElementAt(levelEntries[i], j);
								inserted=true;
								break;
							}
						}
						
						if(inserted){
							break;
						}
					}
					
					if(!inserted){
						products.addElement(levelEntries[i]);
					}
				}else{
					products.addElement(levelEntries[i]);
				}
			}
			
			return products;
		}
		
		/**
		 * Counts buildings on valid cells whose type has flag 1024. Each adds currentStat once,
		 * plus once per occupied garrison slot: stat 3 with two occupied slots adds 9.
		 */
		public final int getTotalWeight(){
			int weight=0;
			TileGrid grid=mapData.getMainPage();
			
			for(int i=0;i<grid.buildings.size();++i){
				app.battle.Building entry=grid.buildings.elementAt(i);
				
				if(grid.inBounds(entry.col, entry.row)){
					Building type=entry.getType();
					
					if(type.hasFlag(1024)){
						weight+=type.currentStat();
						
						if(entry.garrison!=null){
							for(int j=0;j<entry.garrison.length;++j){
								if(entry.garrison[j]!=null){
									weight+=entry.getType().currentStat();
								}
							}
						}
					}
				}
			}
			
			return weight;
		}
		
		public final Vector<Unit> getAllItems(){
			return getVisibleTasks(-1);
		}
		
		/**
		 * Keeps units on side 1 that have heroInfo and whose status bit 8 is clear.
		 */
		public final Vector<Unit> getVisibleItems(){
			Vector<Unit> items=new Vector<>();
			
			for(int i=0;i<this.items.size();++i){
				Unit unit=this.items.elementAt(i);
				if(unit.heroInfo!=null && unit.side==1 && !BitUtil.isSet(unit.statusFlags, 8)){
					items.addElement(unit);
				}
			}
			
			return items;
		}
		
		public final Stage getTitleSprite(){
			return linkedUnits[3];
		}
		
		public final Vector<Building> getFlaggedEntries(){
			Vector<Building> entries=new Vector<>();
			
			for(int i=0;i<units.length;++i){
				if(units[i]!=null && units[i].hasFlag(536870912)){
					entries.addElement(units[i]);
				}
			}
			
			return entries;
		}
		
		/**
		 * With n==0 this only reads the balance and records nothing. Otherwise cacheB is clamped
		 * to 0..99999 and the change is logged with the balance before and after, so 99990 plus 20
		 * gives 99999.
		 */
		public final int advanceSection(int n,GameMode mode){
			int value=0;
			
			if(n==0){
				value=getBalance();
			}else{
				int balance=getBalance();
				cacheB=new Flags(clampInt(cacheB.get()+n, 0, 99999));
				recordEvent(currentTime(true), mode, balance,getBalance());
				GameLoop loop=GameLoop.getInstance();
				
				// When the battle controller is not the current screen, its bounds are reset and
				// the loop refreshes the screen.
				if(loop.getCurrentScene()!=controller){
					controller.resetBounds();
					loop.refresh();
				}
				
				value=cacheB.get();
			}
			
			return value;
		}
		
		/**
		 * Adding grows bonusCounter with no bound and returns getPendingTickets(). Removing takes
		 * from cacheC clamped to 0..9999, so 5 minus 8 leaves 0.
		 */
		public final int addCounter(int n,boolean add){
			int value=0;
			
			if(add){
				bonusCounter+=n;
				value=getPendingTickets();
			}else{
				cacheC=new Flags(clampInt(cacheC.get()-n, 0, 9999));
				value=cacheC.get();
			}
			
			return value;
		}
		
		/**
		 * Returns -1 when no other unit stands on tile (x,y). Units with tileX -1 are off the grid
		 * and skipped. Cells are indexed [y][x].
		 */
		public final int findMaxOrder(TileGrid grid,int x,int y,Unit unit){
			int maxOrder=-1;
			app.battle.Building building=grid.tiles[y][x].getBuilding();
			
			for(int i=0;i<items.size();++i){
				Unit other=items.elementAt(i);
				
				if(other.tileCol!=-1 && other!=unit && other.tileCol==x && other.tileRow==y){
					app.battle.Building otherBuilding=grid.tiles[other.tileRow][other.tileCol].getBuilding();
					
					if((building!=null && building==otherBuilding) || (x==other.tileCol && y==other.tileRow)){
						if(maxOrder<other.order){
							maxOrder=other.order;
						}
					}
				}
			}
			
			return maxOrder;
		}
		
		/**
		 * Always draws a sign slot: minus (frame 13) for negative values, plus (frame 12)
		 * otherwise, and only if the font has that frame. The width counts digits, label and that
		 * slot. Returns the aligned left x, not the width.
		 */
		public final int drawLongWithLabel(Canvas canvas,int n,long value,String label,int x,int y,int align){
			int number=value<0?1:0;
			
			if(value<0){
				value*=-1;
			}
			
			int[] widthHeight=digitSprites.frames[n].getPart(0, 0);
			// For 345 this gives digitCount 3 and pow 100, so the digit loop draws 3, 4, 5.
			long digitCount=1;
			long temp=value;
			long pow=1;
			
			while(temp/10>0){
				temp=temp/10;
				++digitCount;
				pow*=10;
			}
			
			long w=((digitCount+label.length()+1)*(widthHeight[4]+0)-0);
			
			// Align bit 2 centres horizontally, bit 4 right-aligns, 0x20 centres vertically, 0x40
			// bottom-aligns. Metrics [4] is the glyph advance and [5] its height.
			if((align&2)!=0){
				x=(int)(x-w/2);
			}else if((align&4)!=0){
				x=(int)(x-w);
			}
			
			if((align&0x20)!=0){
				y-=widthHeight[5]/2;
			}else if((align&0x40)!=0){
				y-=widthHeight[5];
			}
			
			int curX=x;
			
			// frame 13 is the minus sign, frame 12 the plus sign
			if(number!=0){
				if(13<digitSprites.frames[n].getFrameCount()){
					digitSprites.frames[n].draw(canvas, x, y, digitSprites.images, 13);
					curX=widthHeight[4]+0+x;
				}
			}else{
				if(12<digitSprites.frames[n].getFrameCount()){
					digitSprites.frames[n].draw(canvas, x, y, digitSprites.images, 12);
					curX=widthHeight[4]+0+x;
				}
			}
			
			for(int i=0;i<digitCount;++i){
				digitSprites.frames[n].draw(canvas, curX, y, digitSprites.images, (int)(value/pow));
				value%=pow;
				pow=pow/10;
				curX+=widthHeight[4]+0;
			}
			
			// Label characters map to frames by ch-'0'; a space leaves a blank cell.
			for(int i=0;i<label.length();++i){
				char ch=label.charAt(i);
				if(ch!=' '){
					digitSprites.frames[n].draw(canvas, curX, y, digitSprites.images, ch-'0');
				}
				curX=widthHeight[4]+0+curX;
			}
			
			return x;
		}
		
		/**
		 * Unlike the other draw helpers, this returns the text width in pixels rather than the
		 * left x.
		 */
		public final int drawTextCentered(Canvas canvas,int n,String text,int x,int y,int align){
			int widthHeight[]=digitSprites.frames[n].getPart(0, 0);
			int xWidth=widthHeight[4];
			int yWidth=widthHeight[5];
			
			int length=text.length()*(xWidth+0)+0;
			int curX=0;
			if((align&2)!=0){
				curX=x-length/2;
			}else if((align&4)!=0){
				curX=x-length;
			}else{
				curX=x;
			}
			
			if((align&0x20)!=0){
				y=y-yWidth/2;
			}else if((align&0x40)!=0){
				y=y-yWidth;
			}
			
			for(int i=0;i<text.length();++i){
				char ch=text.charAt(i);
				if(ch!=' '){
					digitSprites.frames[n].draw(canvas, curX, y, digitSprites.images, ch-'0');
				}
				
				curX=xWidth+0+curX;
			}
			
			return length;
		}
		
		/**
		 * Only a minus sign is drawn, never a plus. No spacing follows the last glyph: -12 with
		 * advance 10 and spacing 2 is 3*(10+2)-2 = 34 pixels.
		 */
		public final int drawLabeledNumber(Canvas canvas,int n,String prefix,long value,String postfix,int x,int y,int spacing,int align){
			int _number=value<0?1:0;
			
			if(value<0){
				value*=-1;
			}
			
			int widthHeight[]=digitSprites.frames[n].getPart(0, 0);
			long digitCount=1;
			long temp=value;
			long pow=1;
			
			while(temp/10>0){
				temp=temp/10;
				++digitCount;
				pow*=10;
			}
			
			long len=digitCount+prefix.length()+postfix.length();
			if(_number!=0){
				++len;
			}
			
			len=len*(widthHeight[4]+spacing)-spacing;
			
			if((align&2)!=0){
				x=(int)(x-len/2);
			}else if((align&4)!=0){
				x=(int)(x-len);
			}
			
			if((align&0x20)!=0){
				y=y-widthHeight[5]/2;
			}else if((align&0x40)!=0){
				y=y-widthHeight[5];
			}
			
			int curX=x;
			
			for(int i=0;i<prefix.length();++i){
				char ch=prefix.charAt(i);
				if(ch!=' '){
					digitSprites.frames[n].draw(canvas, curX, y, digitSprites.images, ch-'0');
				}
				
				curX+=widthHeight[4]+spacing;
			}
			
			if(_number!=0 && digitSprites.frames[n].getFrameCount()>13){
				digitSprites.frames[n].draw(canvas, curX, y, digitSprites.images, 13);
				curX+=widthHeight[4]+spacing;
			}
			
			for(int i=0;i<digitCount;++i){
				digitSprites.frames[n].draw(canvas, curX, y, digitSprites.images, (int)(value/pow));
				value%=pow;
				pow=pow/10;
				curX+=widthHeight[4]+spacing;
			}
			
			for(int i=0;i<postfix.length();++i){
				char ch=postfix.charAt(i);
				if(ch!=' '){
					digitSprites.frames[n].draw(canvas, curX, y, digitSprites.images, ch-'0');
				}
				
				curX+=widthHeight[4]+spacing;
			}
			
			return x;
		}
		
		/**
		 * Splits time into time/100 and time%100 with font 21, vertically centred at y and not
		 * aligned horizontally. 1205 draws as 12, separator, 05.
		 */
		public final int drawTwoDigitTime(Canvas canvas,long time,int x,int y){
			int widthHeight[]=digitSprites.frames[21].getPart(0, 0);
			int xWidth=widthHeight[4];
			int yWidth=widthHeight[5];
			
			long full=time/100;
			long sub=time%100;
			y=y-yWidth/2;
			drawLongValue(canvas, 21, full, x, y, 1);
			int curX=x+digitCount(full)*xWidth;
			// frame 10 is the separator
			digitSprites.frames[21].draw(canvas, curX, y, digitSprites.images, 10);
			// The separator advances 5 pixels; a one-digit low part gets a leading 0.
			curX=curX+5;
			
			if(digitCount(sub)==1){
				digitSprites.frames[21].draw(canvas, curX, y, digitSprites.images, 0);
				curX=curX+xWidth;
			}
			
			drawLongValue(canvas, 21, sub, curX, y, 1);
			
			return x;
		}
		
		/**
		 * Time is in seconds shown as minutes and seconds, so 125 draws as 2, separator, 05. The
		 * width always reserves two second digits plus 5 pixels for the separator.
		 */
		public final int drawMinuteTime(Canvas canvas,long time,int x,int y,int align,int font){
			int widthHeight[]=digitSprites.frames[font].getPart(0, 0);
			int xWidth=widthHeight[4];
			int yWidth=widthHeight[5];
			
			long full=time/60;
			long sub=time%60;
			
			int w=(digitCount(full)+digitCount(99L))*xWidth;
			w=w+5;
			
			if((align&2)!=0){
				x=x-w/2;
			}else if((align&4)!=0){
				x=x-w;
			}
			
			if((align&0x20)!=0){
				y=y-yWidth/2;
			}else if((align&0x40)!=0){
				y=y-yWidth;
			}
			
			drawLongValue(canvas, font, full, x, y, 1);
			int curX=x+digitCount(full)*xWidth;
			digitSprites.frames[font].draw(canvas, curX, y, digitSprites.images, 10);
			curX=curX+5;
			
			if(digitCount(sub)==1){
				digitSprites.frames[font].draw(canvas, curX, y, digitSprites.images, 0);
				curX=curX+xWidth;
			}
			
			drawLongValue(canvas, font, sub, curX, y, 1);
			
			return x;
		}
		
		/**
		 * Time is in seconds. Shows the largest nonzero unit down to seconds without zero padding,
		 * so 3725 draws as 1 hour 2 minutes 5 seconds. Fixed widths are the unit-glyph advances 8,
		 * 19 and 10 plus 11 for the seconds glyph: 48=8+19+10+11, 40=19+10+11, 21=10+11.
		 */
		public final int drawDurationAligned(Canvas canvas,long time,int x,int y,int align,int font,boolean clock){
			int widthHeight[]=digitSprites.frames[font].getPart(0, 0);
			int xWidth=widthHeight[4];
			int yWidth=widthHeight[5];
			
			long day=time/(60*60*24);
			long hh=time/(60*60)%24;
			long mm=time/60%60;
			long ss=time%60;
			
			int w=0;
			
			if(day>0){
				w=digitCount(day)*xWidth+digitCount(hh)*xWidth+digitCount(mm)*xWidth+digitCount(ss)*xWidth+48;
			}else if(hh>0){
				w=digitCount(hh)*xWidth+digitCount(mm)*xWidth+digitCount(ss)*xWidth+40;
			}else if(mm>0){
				w=digitCount(mm)*xWidth+digitCount(ss)*xWidth+21;
			}else{
				w=digitCount(ss)*xWidth+11;
			}
			
			// Reserves 16 pixels for the clock icon drawn before the first number.
			if(clock){
				w=w+16;
			}
			
			if((align&2)!=0){
				x=x-w/2;
			}else if((align&4)!=0){
				x=x-w;
			}
			
			if((align&0x20)!=0){
				y=y-yWidth/2;
			}else if((align&0x40)!=0){
				y=y-yWidth;
			}
			
			int curX=x;
			
			// unit glyphs in digitSprites.frames[17]: 0 day, 1 hour, 2 minute, 3 second
			if(day>0){
				if(clock){
					effectSheet.frames[62].draw(canvas, curX, y, effectSheet.images, 0);
					curX=curX+16;
				}
				
				drawLongValue(canvas, font, day, curX, y+1, 1);
				curX=curX+digitCount(day)*xWidth;
				digitSprites.frames[17].draw(canvas, curX, y, digitSprites.images, 0);
				curX=curX+8;
				
				drawLongValue(canvas, font, hh, curX, y+1, 1);
				curX=curX+digitCount(hh)*xWidth;
				digitSprites.frames[17].draw(canvas, curX, y, digitSprites.images, 1);
				curX=curX+19;
				
				drawLongValue(canvas, font, mm, curX, y+1, 1);
				curX=curX+digitCount(mm)*xWidth;
				digitSprites.frames[17].draw(canvas, curX, y, digitSprites.images, 2);
				curX=curX+10;
				
				drawLongValue(canvas, font, ss, curX, y+1, 1);
				curX=curX+digitCount(ss)*xWidth;
				digitSprites.frames[17].draw(canvas, curX, y, digitSprites.images, 3);
			}else if(hh>0){
				if(clock){
					effectSheet.frames[62].draw(canvas, curX, y, effectSheet.images, 0);
					curX=curX+16;
				}
				
				drawPlainNumber(canvas, font, hh, curX, y+1, 1);
				curX=curX+digitCount(hh)*xWidth;
				digitSprites.frames[17].draw(canvas, curX, y, digitSprites.images, 1);
				curX=curX+19;
				
				drawPlainNumber(canvas, font, mm, curX, y+1, 1);
				curX=curX+digitCount(mm)*xWidth;
				digitSprites.frames[17].draw(canvas, curX, y, digitSprites.images, 2);
				curX=curX+10;
				
				drawPlainNumber(canvas, font, ss, curX, y+1, 1);
				curX=curX+digitCount(ss)*xWidth;
				digitSprites.frames[17].draw(canvas, curX, y, digitSprites.images, 3);
			}else if(mm>0){
				if(clock){
					effectSheet.frames[62].draw(canvas, curX, y, effectSheet.images, 0);
					curX=curX+16;
				}
				
				drawPlainNumber(canvas, font, mm, curX, y+1, 1);
				curX=curX+digitCount(mm)*xWidth;
				digitSprites.frames[17].draw(canvas, curX, y, digitSprites.images, 2);
				curX=curX+10;
				
				drawPlainNumber(canvas, font, ss, curX, y+1, 1);
				curX=curX+digitCount(ss)*xWidth;
				digitSprites.frames[17].draw(canvas, curX, y, digitSprites.images, 3);
			}else{
				if(clock){
					effectSheet.frames[62].draw(canvas, curX, y, effectSheet.images, 0);
					curX=curX+16;
				}
				
				drawPlainNumber(canvas, font, ss, curX, y+1, 1);
				curX=curX+digitCount(ss)*xWidth;
				digitSprites.frames[17].draw(canvas, curX, y, digitSprites.images, 3);
			}
			
			return x;
		}
		
		public final int drawDuration(Canvas canvas,long time,int x,int y,int align,boolean clock){
			return drawDurationAligned(canvas, time, x, y, align, 12, clock);
		}
		
		/**
		 * Returns null for an id outside cards. A null transition name falls back to
		 * saveData.strings[0]. Each successful call counts one more use of the card.
		 */
		public final GameMenuScreen createElement(int id,String transitionName,int[] transitionData){
			if(id>=0 && cards.length>id){
				if(transitionName==null){
					transitionName=saveData.strings[0];
				}
				
				RangeTable cardData=cards[id];
				cardCounts[id]=min(cardCounts[id]+1, Integer.MAX_VALUE);
				return createElementChain(cardData.extraRanges, transitionName, transitionData, 0);
			}
			
			return null;
		}
		
		public final GameMenuScreen createElementFromArray(int[] transitionData){
			return executeCommand(transitionData, null, null);
		}
		
		// Runs the steps from nextStep on; a step of kind 5 or a step that opens a screen
		// stores where to go on.
		public final GameMenuScreen createElementChain(int[][] transitionData, String transitionName, int[] startStep, int nextStep){
			if(transitionData!=null){
				GameMenuScreen screen=null;
				int n=nextStep;
				
				while(n<transitionData.length){
					int[] currentStep=transitionData[n];
					
					switch(currentStep[0]){
					case 5:
						SaveRecord command=new SaveRecord(indexOfArray(transitionData), n+1, currentStep[1], saveData.values[8], transitionName, startStep);
						// The optional third value of a kind-5 step becomes the record's slot.
						if(2<currentStep.length){
							command.slot=currentStep[2];
						}
						this.commandList.addElement(command);
						return screen;
					default:
						screen=executeCommand(currentStep, transitionName, startStep);
						if(screen!=null && n+1<transitionData.length){
							screen.battleInfo=new SaveRecord(indexOfArray(transitionData), n+1, 0, saveData.values[8], transitionName, startStep);
							return screen;
						}
						++n;
						break;
					}
				}
				
				return screen;
			}
			
			return null;
		}
		
		/**
		 * Keeps characters of kind 0 with flag 2 set, flag 256 clear and durability below 10.
		 * Quest kind 0 needs growthRate 0 and any other kind needs it nonzero. A duration or step
		 * of -1 matches any value. Quest flag 2 must equal the character's flag 4. Quest flag 4
		 * also demands growthRate 0.
		 */
		public final Vector<Character> filterProducts(Mission quest){
			Vector<Character> products=new Vector<>();
			
			for(int i=0;i<buildings2.length;++i){
				if(buildings2[i]!=null && buildings2[i].kind==0 && buildings2[i].hasFlag(2) && !buildings2[i].hasFlag(256) && (((quest.kind==0)?buildings2[i].growthRate==0:((quest.kind!=0)?buildings2[i].growthRate!=0:true))) && buildings2[i].durability<10 && (quest.duration==-1 || quest.duration==buildings2[i].baseDefense) && (quest.step==-1 || quest.step<=buildings2[i].baseAttack) && ((!quest.hasFlag(2))?true:buildings2[i].hasFlag(4)) && ((quest.hasFlag(2)?true:!buildings2[i].hasFlag(4))) && (((!quest.hasFlag(4))?true:buildings2[i].growthRate==0))){
					products.addElement(buildings2[i]);
				}
			}
			
			return products;
		}
		
		private int bonusCounter;
		public ScreenView view=new ScreenView();
    private int[] commandCounts;
    private int[][][] commandBuffers;
    public boolean batchMode;
    private Vector<int[]> deferredCommands;

    public Vector<long[]> eventLog;

    public enum GameMode
    {
        IN_GAME(0),
        NET(1),
        TICKET_SHOP(2),
        LOGIN_BONUS(3),
        VALIDITY_PERIOD_OUT(4),
        INSTALL_BONUS(5),
        INSTALL_REVIEW(6);

        private int value;

        GameMode(int v)
        {
            this.value = v;
        }

        public final int getValue()
        {
            return value;
        }
    }

    public final Canvas renderOffscreen(Canvas target)
    {
        clipCanvas = null;
        app.effects.Renderer rnd = app.effects.Renderer.getInstance();
        int scale = rnd.getScale();
        // Drawing is redirected offscreen only when the renderer is narrower than scale * 2 + 240.
        // For scale 40, any width under 320 switches to the offscreen canvas.
        if (rnd.getWidth() < scale * 2 + 240)
        {
            clipCanvas = target;
            int needW = scale * 2 + 240;
            int needH = rnd.getHeight();
            if ((cityBackground == null) || (cityBackground.getWidth() < needW) || (cityBackground.getHeight() < needH))
            {
                int oldW, oldH;
                if (cityBackground != null)
                {
                    oldW = cityBackground.getWidth();
                    oldH = cityBackground.getHeight();
                    cityBackground.dispose();
                }
                else
                {
                    oldW = oldH = 0;
                }
                // The image only grows. Each dimension keeps the larger of the old and needed
                // size, so a later smaller request reuses it.
                int newW = (needW > oldW) ? needW : oldW;
                int newH = (needH > oldH) ? needH : oldH;
                cityBackground = ralrarex.android.ui.Image.create(newW, newH);
                dialogFrame = cityBackground.getCanvas();
            }
            cityBackground.getNativeImage().eraseColor(Color.argb(0, 0, 0, 0));
            renderer.setTarget(dialogFrame);
            // The offscreen canvas takes the caller's colour and origin, so drawing code behaves
            // the same on either canvas.
            dialogFrame.setColor(target.getColor());
            dialogFrame.translate(target.getTranslateX(), target.getTranslateY());
            target = dialogFrame;
        }
        return target;
    }

    public final void addSpriteCommand(int layer, int type, int x, int y, int id, int slot, int tw, int th)
    {
        // Start and end both become (tw, y), so sy - ey is 0. In batch mode, a layer 0 command of
        // a non-excluded type is therefore always deferred.
        addSpriteCommandFull(layer, type, x, y, id, slot, tw, th, tw, y, tw, y, 0, -1, 255);
    }

    public final void addSpriteCommand(int layer, int type, int x, int y, int id, int slot, int tw, int th, int part, int alpha, int scale)
    {
        // As above, with the part, alpha and scale slots given instead of -1, 255 and 100.
        addSpriteCommandRaw(layer, type, x, y, id, slot, tw, th, tw, y, tw, y, 0, part, alpha, scale);
    }

    public final void addSpriteCommandExt(int x, int y, int ox, int oy, int w, int h, int sx, int sy, int ex, int ey)
    {
        addSpriteCommandFull(0, 13, x, y, ox, oy, w, h, sx, sy, ex, ey, 0, -1, 255);
    }

    public final void addSpriteCommandLayer(int layer, int type, int x, int y, int ox, int oy, int w, int h, int sw, int sh, int alpha)
    {
        // Same as addSpriteCommand: a zero vertical span makes layer 0 commands deferrable in
        // batch mode.
        addSpriteCommandFull(layer, type, x, y, ox, oy, w, h, w, y, w, y, sw, sh, alpha);
    }

    public final void addSpriteCommandFull(int layer, int type, int x, int y, int ox, int oy, int w, int h, int sx, int sy, int ex, int ey, int sw, int sh, int alpha)
    {
        addSpriteCommandRaw(layer, type, x, y, ox, oy, w, h, sx, sy, ex, ey, sw, sh, alpha, 100);
    }

    public final void addSpriteCommandRaw(int layer, int type, int x, int y, int ox, int oy, int w, int h, int sx, int sy, int ex, int ey, int sw, int sh, int alpha, int alpha2)
    {
        int[][] buffer;
        // While batching, nearly horizontal commands on layer 0 are deferred instead of buffered
        if (batchMode && (layer == 0) && (type != 23) && (type != 2) && (type != 12) && (type != 10) && (type != 8) && ((sy - ey == 0) || (sy - ey == -1) || (sy - ey == 1)))
        {
            // The deferred entry widens the span by 2 on the left and 4 on the right and forces
            // the end row to sy + 1. For sx 10, ex 50, sy 20 it stores 8, 54, 20, 21. It has no
            // layer field and keeps the same 15-value layout as a buffered slot.
            int[] cmd = new int[]{type, x, y, ox, oy, w, h, sx - 2, sy, ex + 4, sy + 1, sw, sh, alpha, alpha2};
            deferredCommands.addElement(cmd);
            return;
        }
        buffer = commandBuffers[layer];
        int index = commandCounts[layer];
        // Grows by 100 slots at a time and pre-fills new slots with int[15]. Existing slot arrays
        // are carried over and are overwritten in place instead of reallocated.
        if (buffer.length <= index)
        {
            int[][] grown = new int[buffer.length + 100][];
            for (int k = 0; k < buffer.length; k++)
            {
                grown[k] = buffer[k];
            }
            for (int length = buffer.length; length < grown.length; length++)
            {
                grown[length] = new int[15];
            }
            buffer = grown;
            commandBuffers[layer] = buffer;
        }
        int[] slot = buffer[index];
        slot[0] = type;
        slot[1] = x;
        slot[2] = y;
        slot[3] = ox;
        slot[4] = oy;
        slot[5] = w;
        slot[6] = h;
        slot[7] = sx;
        slot[8] = sy;
        slot[9] = ex;
        slot[10] = ey;
        slot[11] = sw;
        slot[12] = sh;
        slot[13] = alpha;
        slot[14] = alpha2;
        commandCounts[layer]++;
    }

    public final void loadStage(int slot, String name)
    {
        // The slot is stored statically and in archive.values[7] before saveStatRecords runs.
        saveSlot = slot;
        archive.values[7] = slot;
        saveStatRecords();
        saveData = new SaveData(defaultEntries, defaultIntData, defaultLongData, defaultStringData, defaultByteTable);
        options = shopRecord = rng = session = status = saveData;
        saveData.strings[0] = name;
        saveData.values[3] = 41400;
        resetAllObjects();
        initState();
        app.core.AppManager.login().refresh();
        cardCounts = new int[(cards.length)];
        pending.removeAllElements();
        commandList = new Vector();
        cachedCounts = new int[(units.length)];
        // Units with no positive speed keep a cached count of 0.
        for (int i5 = 0; i5 < units.length; ++i5)
        {
            if ((units[i5] != null) && (units[i5].speed > 0))
            {
                cachedCounts[i5] = units[i5].speed;
            }
        }
        mapData = new app.battle.Board();
        mapData.loadPage(backgrounds[0]);
        mapData.computeBounds();
        pending.removeAllElements();
        pendingList.removeAllElements();
        // archive keeps only the largest saveData.longs[0] seen, together with the name that
        // produced it.
        if (saveData.longs[0] > archive.longs[2])
        {
            archive.strings[1] = saveData.strings[0];
            long time = saveData.longs[0];
            archive.longs[2] = time;
        }
        {
            for (int i3 = 0; i3 < units.length; i3++)
            {
                Building bnd = units[i3];
                if (bnd != null)
                {
                    bnd.upgraded = false;
                }
            }
        }
        readStartPosition();
        // ints[10] is 0 while both timestamps are written and becomes 1 only after both are set.
        saveData.values[10] = 0;
        saveData.longs[5] = currentTime(true);
        saveData.longs[6] = currentTime(true);
        saveData.values[10] = 1;
        // the player's first unit, of the first character while the profile names none
        if (FriendManager.clearFlags().store.values[9] == 0) {
            FriendManager.clearFlags().store.values[9] = 1;
        }
        initBattle();
    }

    public final void recordEvent(long time, GameMode mode, int val1, int val2)
    {
        // Capped at 50 entries, newest at index 0. Once full, the oldest entry at the end is
        // dropped before inserting.
        if (eventLog.size() >= 50)
        {
            eventLog.removeElementAt(eventLog.size() - 1);
        }
        // Entry layout is {time, mode value, val1, val2}.
        eventLog.insertElementAt(new long[]{time, mode.getValue(), val1, val2}, 0);
    }

    public final void removeEntity(Unit unit)
    {
        if (controller.focusUnit == unit)
        {
            controller.focusUnit = null;
            controller.actionDone = false;
        }
        if (controller.pendingUnit == unit)
        {
            controller.pendingUnit = null;
            // The controller's mode returns to 0 unless it is already 0 or 7.
            if ((controller.mode != 0) && (controller.mode != 7))
            {
                controller.setMode(0);
            }
        }
        items.removeElement(unit);

        for (int j = 0; j < effects.length; j++)
        {
            effects[j].units.removeElement(unit);
        }

        for (int j = 0; j < cellUnits.length; j++)
        {
            cellUnits[j].removeElement(unit);
        }

        if (unit.heroInfo != null)
        {
            FriendManager man = (FriendManager.clearFlags());
            // Matches by identity and removes only the first matching friend.
            for (int i = 0; i < man.friends.size(); i++)
            {
                Friend fnd = (Friend) man.friends.elementAt(i);
                if (unit.heroInfo == fnd)
                {
                    man.friends.removeElementAt(i);
                    return;
                }
            }
        }
    }

    public final void tickEffects(Vector vector)
    {
        if (vector != null)
        {
            // Walks backwards so removeElementAt does not skip the next entry.
            int i = vector.size() - 1;
            for (; i >= 0; i--)
            {
                int[] effect = (int[])vector.elementAt(i);
                if (((1 << effect[0]) & ~0) != 0)
                {
                    // effect[2] is a start delay counted down before any frame advances. Type 2
                    // with delay 3 waits 3 ticks, then runs 16, so it is removed on the 19th tick.
                    if (effect[2] > 0)
                    {
                        effect[2]--;
                    }
                    else
                    {
                        // Frames each type runs before removal. Type 20 reads its length from
                        // effect[5], unlisted types default to 30, and types 5, 6 and 15 are
                        // overridden just below.
                        int duration = (effect[0] == 2) ? 16 : ((effect[0] == 4) ? 30 : ((effect[0] == 7) ? 22 : ((effect[0] == 12) ? 22 : ((effect[0] == 13) ? 20 : ((effect[0] == 26) ? 20 : ((effect[0] == 9) ? 16 : ((effect[0] == 10) ? 30 : ((effect[0] == 14) ? 36 : ((effect[0] == 16) ? 36 : ((effect[0] == 17) ? 12 : ((effect[0] == 19) ? 30 : ((effect[0] == 22) ? 70 : ((effect[0] == 21) ? 80 : ((effect[0] == 23) ? 60 : ((effect[0] == 20) ? effect[5] : ((effect[0] == 24) ? 20 : ((effect[0] == 25) ? 10 : ((effect[0] == 11) ? 60 : ((effect[0] == 27) ? 20 : 30)))))))))))))))))));
                        if ((effect[0] == 5) || (effect[0] == 6) || (effect[0] == 15))
                        {
                            duration = effect[4];
                        }
                        effect[1]++;
                        // Type 15 plays its sound only on its first frame, and only when effect[8]
                        // is not -1.
                        if ((effect[0] == 15) && (effect[1] == 1) && (effect[8] != -1))
                        {
                            playSound(effect[8]);
                        }
                        if (effect[1] >= duration)
                        {
                            vector.removeElementAt(i);
                        }
                    }
                }
            }
        }
    }

    public final void addBonusEffect(Vector vector, int imgIndex, int sx, int sy, int dy)
    {
        // Layout is {type 5, frame 0, delay, image set, frame count, x, y}. tickEffects uses
        // effect[4] as the type 5 duration, so the effect lasts exactly one pass over the set's
        // frames.
        vector.addElement(new int[]{5, 0, dy, imgIndex, cardBackSprites.frames[imgIndex].getFrameCount(), sx, sy});
    }

    public final void addTimedEffect(Vector vector, int type, int value, int sx, int sy, int dy)
    {
        addProductionEntry(vector, type, value, sx, sy, dy, -1);
    }

    public final void drawUnitPortrait(Canvas canvas, float dx, float dy, int unitID)
    {
        // IDs from 1000 up index portraits at unitID - 1000 and draw frame 37 with that label.
        // Lower IDs are frame numbers in set 79.
        if (unitID >= 1000)
        {
            drawScaledFrames(canvas, dx, dy, cardBackSprites.frames[79], 37, 100);
            canvas.setColor(Canvas.rgb(0, 0, 255));
            // Text errors, including a unitID past the portraits table, are logged and swallowed.
            // The frame is still drawn.
            try
            {
                int[] frm = cardBackSprites.frames[79].getPart(37, 0);
                TextRenderer.drawCaption(canvas, portraits[unitID - 1000].label, frm[6] + dx + 4.0F, frm[7] + dy + 2.0F, frm[4] - 8, frm[5] - 4, Canvas.rgb(0, 0, 255), 0, 34);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            cardBackSprites.drawSprite(canvas, dx, dy, 79, unitID);
        }
    }

    public final void drawCaption(Canvas canvas, float dx, float dy, String caption)
    {
        // The caption always uses the last frame of set 79.
        cardBackSprites.drawSprite(canvas, dx, dy, 79, cardBackSprites.frames[79].getFrameCount() - 1);
        canvas.setColor(Canvas.rgb(0, 0, 255));
        // The text box is 60 wide, starting 30 left of dx, so the caption centres on dx.
        dx = dx - 30.0F;
        dy = dy - 15.0F;
        try
        {
            TextRenderer.drawCaption(canvas, caption, dx, dy - 2.0F, 60.0F, 12.0F, Canvas.rgb(0, 0, 255), 0, 2);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public final void drawTooltip(Canvas canvas, float target_x, float target_y, TextBox tooltip, float screen_limit)
    {
        try
        {
            short lb = cardBackSprites.frames[193].getFrameRect(20)[2];
            short rb = cardBackSprites.frames[193].getFrameRect(23)[2];
            // Width is the text width plus both border widths, with a floor of 72. The box sits 51
            // above the target and is centred on target_x, then shifted to stay within 0 and
            // screen_limit.
            int height = tooltip.getHeight() + 25;
            int width = tooltip.getWidth() + lb + rb;

            width = width < 72 ? 72 : width;
            float sx = target_x - (width / 2);
            float sy = target_y - 51.0F;

            if (sx < 0.0F)
            {
                sx = 0.0F;
            }
            else if (sx + width > screen_limit)
            {
                sx = screen_limit - width;
            }
            // The pointer sits 24 px from the target toward the screen centre, kept at least 25 px
            // inside each box edge. For limit 480, target 100 and width 120: sx is 40 and the
            // pointer is at 124 on side 3.
            float sx_ticer = target_x <= 0.0F + (screen_limit - 0.0F) / 2.0F ? clampFloat(target_x + 24.0F, sx + 25.0F, sx + width - 25.0F) : clampFloat(target_x - 24.0F, sx + 25.0F, sx + width - 25.0F);
            // Pointer frame 3 is used for targets in the left half and frame 4 for the right half.
            int side = target_x > 0.0F + (screen_limit - 0.0F) / 2.0F ? 4 : 3;
            sx -= 0.0F;
            sx_ticer -= 0.0F;
            sy -= 0.0F;
            float center_x = sx + width / 2;
            float center_y = sy + height / 2;
            {
                cardBackSprites.frames[193].draw(canvas, sx, sy, cardBackSprites.images, 20);
                drawTiledRegion(canvas, sx, sy + cardBackSprites.frames[193].getFrameRect(20)[3], cardBackSprites.frames[193], 21, -1.0F, height - cardBackSprites.frames[193].getFrameRect(20)[3] - cardBackSprites.frames[193].getFrameRect(22)[3]);
                cardBackSprites.frames[193].draw(canvas, sx, sy + height - cardBackSprites.frames[193].getFrameRect(22)[3] - 1.0F, cardBackSprites.images, 22);
                sx += cardBackSprites.frames[193].getFrameRect(20)[2];
                drawTiledRegion(canvas, sx, sy, cardBackSprites.frames[193], 26, width - lb - rb, cardBackSprites.frames[193].getFrameRect(26)[3]);
                // The middle fill extends one pixel past each side and edge of the column strips
                // around it.
                drawTiledRegion(canvas, sx - 1.0F, sy + cardBackSprites.frames[193].getFrameRect(26)[3] - 1.0F, cardBackSprites.frames[193], 27, width - lb - rb + 2, height - cardBackSprites.frames[193].getFrameRect(26)[3] - cardBackSprites.frames[193].getFrameRect(28)[3] + 2);
                drawTiledRegion(canvas, sx, sy + height - cardBackSprites.frames[193].getFrameRect(28)[3] - 1.0F, cardBackSprites.frames[193], 28, width - lb - rb, cardBackSprites.frames[193].getFrameRect(28)[3]);
                // The right column starts one pixel inside the middle strip's right end.
                sx += width - lb - rb - 1;
                cardBackSprites.frames[193].draw(canvas, sx, sy, cardBackSprites.images, 23);
                drawTiledRegion(canvas, sx, sy + cardBackSprites.frames[193].getFrameRect(23)[3], cardBackSprites.frames[193], 24, -1.0F, height - cardBackSprites.frames[193].getFrameRect(23)[3] - cardBackSprites.frames[193].getFrameRect(24)[3]);
                cardBackSprites.frames[193].draw(canvas, sx, sy + height - cardBackSprites.frames[193].getFrameRect(25)[3] - 1.0F, cardBackSprites.images, 25);
                cardBackSprites.frames[193].draw(canvas, sx_ticer + 0.0F, sy + height - 34.0F - 1.0F, cardBackSprites.images, side);
                tooltip.draw(canvas, center_x, center_y - 0.0F - 1.0F);
            }
        }
        catch (Exception ex)
        {
            throw ex;
        }
        finally
        {
            // Runs even when drawing throws, and always installs a new Clipping.
            canvas.clearClip();
        }
    }

    public final void drawSelectedUnit(Canvas canvas, int dx)
    {
        short pad_x = effectSheet.frames[100].getFrameRect(0)[2];
        short pad_y = effectSheet.frames[100].getFrameRect(0)[3];
        // The blend applies to the info frame only and is reset before the job sprites are drawn.
        canvas.setBlend(1, 200, 55);
        int[] nums = drawBorderBox(canvas, dx, 0.0F, pad_x, pad_y, Canvas.rgb(76, 79, 76), Canvas.rgb(51, 53, 49));
        canvas.setBlend(0, 255, 0);
        if (currentJob != null)
        {
            bodySprites.frames[44].draw(canvas, nums[0] + 11, nums[1] + 3, bodySprites.images, 1);
            drawBar(canvas, currentJob.getProgress(), nums[0] + nums[2] - 15, nums[1] + 3, 4, 24);
            bodySprites.frames[50].draw(canvas, nums[0] + 7, nums[1] + 17, bodySprites.images, 0);
            int total = currentJob.totalTime();
            int remaining = currentJob.remainingTime();
            // When targetId is set, the bar shows the full total. Otherwise it shows the remaining
            // amount.
            int shown = currentJob.targetId != -1 ? total : remaining;
            drawTimedBar(canvas, nums[0] + 20, nums[1] + 18, 62, 10, shown, total, Canvas.rgb(80, 80, 178), Canvas.rgb(248, 173, 77), Canvas.rgb(183, 123, 73), Canvas.rgb(13, 19, 41));
        }
    }

    public final void drawUnitLayers(Canvas canvas, int colorVal, float dx, float dy, int group, int index, int layer1, int layer2, int layer3, int layer4, int layer5, int layer6, int layer7, int layer8, int layer9, int layer10, int layer11, int layer12)
    {
        SpriteSet panel = getPanel(colorVal);
        // Each slot is drawn only when the frame defines it (column 1 not -1) and the matching
        // layer is not -1. Draw order follows the statements below, back to front, and layer11 is
        // passed to every draw.
        int[][] frm = panel.frames[group].getParts(index);
        if ((frm[0][1] != -1) && (layer12 != -1))
        {
            drawScaledFrames(canvas, dx, dy, panel.frames[29], layer12, layer11);
        }
        if ((frm[1][1] != -1) && (layer10 != -1))
        {
            drawScaledFrames(canvas, dx + frm[1][6], dy + frm[1][7], panel.frames[200], layer10, layer11);
        }
        if ((frm[3][1] != -1) && (layer4 != -1))
        {
            drawSprite(canvas, dx, dy, bossSheet.images[layer4], frm[3], layer11);
        }
        if ((frm[5][1] != -1) && (layer1 != -1))
        {
            drawSprite(canvas, dx, dy, panel.images[layer1], frm[5], layer11);
        }
        if ((frm[6][1] != -1) && (layer2 != -1))
        {
            drawSprite(canvas, dx, dy, cardSheet.images[layer2], frm[6], layer11);
        }
        if ((frm[7][1] != -1) && (layer8 != -1))
        {
            drawSprite(canvas, dx, dy, secondaryScreen.images[layer8], frm[7], layer11);
        }
        if ((frm[8][1] != -1) && (layer9 != -1))
        {
            drawSprite(canvas, dx, dy, boardSprites.images[layer9], frm[8], layer11);
        }
        if ((frm[9][1] != -1) && (layer3 != -1))
        {
            drawSprite(canvas, dx, dy, bannerSheet.images[layer3], frm[9], layer11);
        }
        if ((frm[10][1] != -1) && (layer6 != -1))
        {
            drawSprite(canvas, dx, dy, bulletSheet.images[layer6], frm[10], layer11);
        }
        // Slot 10 can be drawn twice, once with layer6 and once with layer7 on top.
        if ((frm[10][1] != -1) && (layer7 != -1))
        {
            drawSprite(canvas, dx, dy, bulletSheet.images[layer7], frm[10], layer11);
        }
        if ((frm[11][1] != -1) && (layer5 != -1))
        {
            drawSprite(canvas, dx, dy, headerPanel.images[layer5], frm[11], layer11);
        }
        if ((frm[12][1] != -1) && (layer10 != -1))
        {
            drawScaledFrames(canvas, dx + frm[12][6], dy + frm[12][7], panel.frames[200], layer10, layer11);
        }
        // Slot 13 needs no layer argument; its image index comes from the frame itself.
        if (frm[13][1] != -1)
        {
            drawSprite(canvas, dx, dy, bodySheet.images[frm[13][1]], frm[13], layer11);
        }
    }
    public BaseScene scene;
    public SpriteSet dataSprites;

    /**
     * This draws the command list at listIndex in order, dispatching on cmd[0]. The layout used
     * below is: cmd[1] is an index or packed id, cmd[3] the sprite, cmd[4] the frame, cmd[5] and
     * cmd[6] the position, cmd[12] the part, cmd[13] the blend amount and cmd[14] the scale
     * argument.
     */
    public final void drawCommands(Canvas g, int listIndex, int layerMask) {
        boolean isDim = (g.getBlendMode() != 0) || (g.getAlpha() != 255);
        if (isDim) {
            int[] state = saveData.values;
        }

        boolean isHighlighted = (listIndex == 1);
        // Only the first commandCount entries of the buffer are drawn, and any slots beyond that
        // are ignored.
        int commandCount = commandCounts[listIndex];
        int[][] commands = commandBuffers[listIndex];
        if (controller.mode != 1 && controller.mode != 6 && controller.mode != 9 && controller.mode != 5) {
            int viewMode = controller.mode;
        }

        for (int cmdIndex = 0; cmdIndex < commandCount; ++cmdIndex) {
            int[] cmd = commands[cmdIndex];
            // Bit 0x10 of cmd[11] marks the command as selected. A selected command draws with
            // alpha cmd[13], and the blend is reset to (0, 255, 0) afterwards.
            boolean selected = (cmd[11] & 0x10) != 0;
            int type = cmd[0];

            try {
                // Most command types are drawn only when their bit is set in layerMask.
                boolean handled = BitFlags.has(layerMask, 1 << type);
                // Types 23, 29 and 30 draw without checking handled, so layerMask cannot hide
                // them. Because Java masks shift counts to 5 bits, 1 << type only keeps distinct
                // bits for types 0..31.
                switch (type) {
                    case 0:
                        if (handled) {
                            drawUnitPortrait(g, (float) cmd[5], (float) cmd[6], cmd[4]);
                        }
                        break;
                    case 1:
                        if (handled) {
                            Unit unit = items.elementAt(cmd[1]);
                            unit.getTemplate();
                            if (selected) g.setBlend(0, cmd[13], 0);
                            unit.draw(g, cmd[5], cmd[6], cmd[3], cmd[4]);
                            if (selected) g.setBlend(0, 255, 0);
                        }
                        break;
                    case 2:
                        if (handled) {
                            // cmd[1] packs the owner index, the tile row and the tile column as
                            // owner * 10000 + row * 100 + col, so 560305 decodes to owner 56, row
                            // 3, column 5. A value of -1 means there is no owning building, and
                            // the sprite is drawn without the clip below.
                            int unitIndex = cmd[1] / 10000;
                            if (selected) g.setBlend(0, cmd[13], 0);
                            else if (cmd[13] > 0) g.setBlend(1, cmd[13], 255 - cmd[13]);

                            if (cmd[1] == -1) {
                                if (cmd[12] == -1) {
                                    int[][] parts = buildingLayer.frames[cmd[3]].getParts(cmd[4]);

                                    // Parts with a negative id in field 1 are skipped. A cmd[12]
                                    // of -1 means draw every part of the frame, and any other
                                    // value draws only that part.
                                    for (int i = 0; i < parts.length; ++i) {
                                        if (parts[i][1] >= 0) {
                                            buildingLayer.frames[cmd[3]].drawPart(g, cmd[5], cmd[6], buildingLayer.images, cmd[4], i);
                                        }
                                    }
                                } else {
                                    buildingLayer.frames[cmd[3]].drawPart(g, cmd[5], cmd[6], buildingLayer.images, cmd[4], cmd[12]);
                                }
                            } else {
                                SpriteFrame sprite = buildingLayer.frames[cmd[3]];
                                int rows = units[unitIndex].height();
                                if (isHighlighted) {
                                    int baseY = cmd[6];
                                    rows--;
                                    // The highlighted list (listIndex 1) clips away everything
                                    // above the building's last row, 15 pixels per row. For
                                    // example, a height of 3 at y 200 gives clipTop = 2 * 15 + 200
                                    // = 230. The clip must be reset after drawing or it would cut
                                    // every later command in the list.
                                    int clipTop = rows * 15 + baseY;
                                    float width = controller.getScaledWidth();
                                    BattleScreen screen = controller;
                                    g.clipRect(0.0F, clipTop, width, controller.getScaledHeight() + 0 - clipTop);
                                    if (cmd[12] == -1) {
                                        int[][] parts = buildingLayer.frames[cmd[3]].getParts(cmd[4]);

                                        for (int i = 0; i < parts.length; ++i) {
                                            if (parts[i][1] >= 0) {
                                                buildingLayer.frames[cmd[3]].drawPart(g, cmd[5], cmd[6], buildingLayer.images, cmd[4], i);
                                            }
                                        }
                                    } else {
                                        sprite.drawPart(g, cmd[5], cmd[6], buildingLayer.images, cmd[4], cmd[12]);
                                    }

                                    g.resetClip();
                                } else if (cmd[12] == -1) {
                                    int[][] parts = buildingLayer.frames[cmd[3]].getParts(cmd[4]);

                                    for (int i = 0; i < parts.length; ++i) {
                                        if (parts[i][1] >= 0) {
                                            buildingLayer.frames[cmd[3]].drawPart(g, cmd[5], cmd[6], buildingLayer.images, cmd[4], i);
                                        }
                                    }
                                } else {
                                    sprite.drawPart(g, cmd[5], cmd[6], buildingLayer.images, cmd[4], cmd[12]);
                                }
                            }

                            // The blend has to be restored here or it would carry into every later
                            // command in the list.
                            if (selected || cmd[13] > 0) {
                                g.setBlend(0, 255, 0);
                            }
                        }
                        break;
                    case 3:
                        if (handled) {
                            if (selected) {
                                g.setBlend(0, cmd[13], 0);
                            }

                            if (cmd[12] == -1) {
                                cardBackSprites.frames[cmd[3]].draw(g, cmd[5], cmd[6], cardBackSprites.images, cmd[4]);
                            } else {
                                cardBackSprites.frames[cmd[3]].drawPart(g, cmd[5], cmd[6], cardBackSprites.images, cmd[4], cmd[12]);
                            }

                            if (selected) {
                                g.setBlend(0, 255, 0);
                            }
                        }
                        break;
                    case 4:
                        if (handled) {
                            if (selected) g.setBlend(0, cmd[13], 0);
                            // A cmd[14] of 100 takes the plain draw path. Any other value is
                            // handed to the scaled-frame helpers.
                            if (cmd[14] == 100) {
                                if (cmd[12] == -1) {
                                    effectSheet.frames[cmd[3]].draw(g, cmd[5], cmd[6], effectSheet.images, cmd[4]);
                                } else {
                                    effectSheet.frames[cmd[3]].drawPart(g, cmd[5], cmd[6], effectSheet.images, cmd[4], cmd[12]);
                                }
                            } else if (cmd[12] != -1) {
                                drawScaledFrame(g, (float) cmd[5], (float) cmd[6], effectSheet.frames[cmd[3]], cmd[4], cmd[12], cmd[14]);
                            } else {
                                drawScaledFrames(g, cmd[5], cmd[6], effectSheet.frames[cmd[3]], cmd[4], cmd[14]);
                            }
                            if (selected) g.setBlend(0, 255, 0);
                        }
                        break;
                    case 5:
                        if (handled && cmd[1] != -1) {
                            int xOff = cmd[5];
                            int yOff = cmd[6];
                            int spriteIndex = cmd[3];
                            int frame = cmd[4];
                            if (showRange) {
                                SpriteSet layer = this.buildingLayer;
                                if (17 <= saveData.values[15]) {
                                    // Circles are drawn only when part 0 of the frame has id -1
                                    // and a non-zero field 4. They are centred at part 0's offset
                                    // (fields 6 and 7) from the command position, with diameters
                                    // of 6, 8, 12, 20 and 24 drawn in that order.
                                    int[] coord = layer.frames[spriteIndex].getPart(frame, 0);
                                    if (coord[1] == -1 && coord[4] != 0) {
                                        int w = xOff + coord[6];
                                        int h = yOff + coord[7];
                                        // The markers fade in as saveData.values[15] rises past
                                        // 17. At 17 the alpha is 0, at 18 it is 85, at 19 it is
                                        // 170, and from 20 up it is 255.
                                        g.setBlend(1, clampInt(clampInt(saveData.values[15] - 17, 0, 3) * 255 / 3, 0, 255), 255);
                                        g.setColor(Canvas.rgb(48, 48, 32));
                                        g.fillArc((float)(w - 3), (float)(h - 3), 6.0F, 6.0F, 0.0F, 360.0F);
                                        g.setColor(Canvas.rgb(32, 32, 24));
                                        g.fillArc((float)(w - 4), (float)(h - 4), 8.0F, 8.0F, 0.0F, 360.0F);
                                        g.setColor(Canvas.rgb(24, 24, 18));
                                        g.fillArc((float)(w - 6), (float)(h - 6), 12.0F, 12.0F, 0.0F, 360.0F);
                                        g.setColor(Canvas.rgb(24, 24, 18));
                                        g.fillArc((float)(w - 10), (float)(h - 10), 20.0F, 20.0F, 0.0F, 360.0F);
                                        g.setColor(Canvas.rgb(12, 12, 8));
                                        g.fillArc((float)(w - 12), (float)(h - 12), 24.0F, 24.0F, 0.0F, 360.0F);
                                        g.setBlend(0, 255, 0);
                                    }
                                }
                            }
                        }
                        break;
                    case 6:
                        if (handled) {
                            Unit unit = items.elementAt(cmd[1]);
                            unit.getTemplate();
                            // This always draws the last frame of sprite 116.
                            effectSheet.frames[116].draw(g, cmd[5], cmd[6] + 4, effectSheet.images, effectSheet.frames[116].getFrameCount() - 1);
                            // The y offset works out to cmd[6] - 43.
                            drawLabeledNumber(g, 20, "", unit.getStatFor(unit.killStyle), "", cmd[5] + 8, cmd[6] - 57 + 15 - 1, 0, 2);
                            if (unit.killValue > 0) {
                                drawLabeledNumber(g, 21, "", unit.killValue, "", cmd[5] + 24, cmd[6] - 57 + 15 - 1, 0, 1);
                            }
                        }
                        break;
                    case 7:
                        if (handled) {
                            Unit unit = items.elementAt(cmd[1]);
                            int step = cmd[4];
                            int bounce;
                            // Steps 0..4 interpolate from 0 to 6 over 5 steps, and steps 5..9
                            // interpolate back to 0. The result is negated so the number rises on
                            // screen and then settles.
                            if (step < 5) {
                                bounce = 0 - Interpolation.interpolateInt(0, 6, 5, step, 2);
                            } else {
                                step -= 5;
                                bounce = 0 - Interpolation.interpolateInt(6, 0, 5, step, 2);
                            }

                            int iconX = cmd[5] - 18;
                            int iconY = cmd[6] - 42;
                            effectSheet.frames[33].draw(g, iconX, iconY, effectSheet.images, 0);
                            if (unit.killValue != 0) {
                                drawLabeledNumber(g, 21, "", unit.killValue, "", cmd[5], bounce + (cmd[6] - 37), 0, 1);
                            }
                        }
                        break;
                    case 8:
                        if (handled) {
                            buildingLayer.frames[cmd[3]].draw(g, cmd[5], cmd[6], buildingLayer.images, cmd[4]);
                        }
                        break;
                    case 10:
                        if (handled) {
                            // This uses the same packing as case 2: col is the last two digits,
                            // row is the next two, and the owner index is everything above 10000.
                            // Row and column therefore each have to stay within 0..99.
                            int col = cmd[1] % 100;
                            int row = cmd[1] % 10000 / 100;
                            int ownerId = cmd[1] / 10000;
                            SpriteFrame sprite = buildingLayer.frames[cmd[3]];
                            if (selected) {
                                g.setBlend(0, cmd[13], 0);
                            } else if (cmd[13] > 0) {
                                g.setBlend(1, cmd[13], 255 - cmd[13]);
                            }

                            // Owner 56's part 2 is rotated by the placed building's angle around
                            // the point given by part 3 of frame 0. The previous matrix is put
                            // back in the finally block, so the rotation cannot carry over to
                            // later commands even if drawPart throws.
                            if (ownerId == 56 && cmd[12] == 2) {
                                app.battle.Building placed = mapData.currentPage.tiles[row][col].getBuilding();
                                int[] pivot = sprite.getPart(0, 3);
                                Matrix savedMatrix = g.getMatrix();

                                try {
                                    int px = cmd[5] + pivot[6];
                                    int baseY = cmd[6];
                                    int py = pivot[7] + baseY;
                                    Matrix rotation = new Matrix();
                                    rotation.postRotate(placed.angle % 360, px, py);
                                    g.setMatrix(rotation);
                                    buildingLayer.frames[cmd[3]].getParts(cmd[4]);
                                    buildingLayer.frames[cmd[3]].drawPart(g, cmd[5], cmd[6], buildingLayer.images, cmd[4], cmd[12]);
                                } finally {
                                    g.setMatrix(savedMatrix);
                                }
                            } else {
                                if (cmd[12] == -1) {
                                    int[][] parts = buildingLayer.frames[cmd[3]].getParts(cmd[4]);

                                    for (int i = 0; i < parts.length; ++i) {
                                        if (parts[i][1] >= 0) {
                                            buildingLayer.frames[cmd[3]].drawPart(g, cmd[5], cmd[6], buildingLayer.images, cmd[4], i);
                                        }
                                    }
                                } else {
                                    // When saveData.values[10] is 0, parts whose id falls in
                                    // 99..103, 234..235 or 238..245 are not drawn. Every other
                                    // part is drawn as usual.
                                    boolean skipRender = false;
                                    if (saveData.values[10] == 0) {
                                        int[] part = sprite.getPart(cmd[4], cmd[12]);
                                        if (part[1] >= 99 && part[1] <= 103 || part[1] >= 234 && part[1] <= 235 || part[1] >= 238 && part[1] <= 245) {
                                            skipRender = true;
                                        }
                                    }

                                    if (!skipRender) {
                                        sprite.drawPart(g, cmd[5], cmd[6], buildingLayer.images, cmd[4], cmd[12]);
                                    }
                                }

                                // Part 4 of a tier-8 owner gets an icon from activeEntry, but only
                                // while activeEntry is non-null. The icon is 21 when the frame is
                                // non-zero and 22 on frame 0.
                                if (units[ownerId].tier == 8 && cmd[12] == 4) {
                                    if (activeEntry != null) {
                                        int iconIndex = cmd[4] != 0 ? 1 : 2;
                                        activeEntry.level.draw(g, cmd[5] + 30, cmd[6] - 29, iconIndex + 20, 0, 200);
                                    }
                                } else if (units[ownerId].tier == 16 && cmd[12] == 4) {
                                    // Part 4 of a tier-16 owner draws one icon per garrison slot.
                                    // Each slot's position comes from part slot + 8 of the owner's
                                    // maxCount sprite.
                                    Building owner = units[ownerId];
                                    app.battle.Building placed = mapData.currentPage.tiles[row][col].getBuilding();
                                    if (placed.garrison != null) {
                                        for (int slot = 0; slot < placed.garrison.length; ++slot) {
                                            app.battle.Building member = placed.garrison[slot];
                                            int[] slotPart = buildingLayer.frames[owner.maxCount].getPart(cmd[4], slot + 8);
                                            int iconId;
                                            int frame;
                                            int sheetIndex;
                                            if (member != null) {
                                                Building memberType = member.getType();
                                                sheetIndex = memberType.maxCount;
                                                iconId = memberType.iconId;
                                                frame = member.getLevel();
                                                // Member types with flag 268435456 step to the next
                                                // frame on alternating 10-tick periods: ticks 0..9
                                                // add 1, ticks 10..19 do not, and the pattern
                                                // repeats.
                                                if (memberType.hasFlag(268435456) && animationTick / 10 % 2 == 0) {
                                                    ++frame;
                                                }
                                            } else {
                                                // An empty slot whose layout part id is -1 has no
                                                // placeholder and is skipped. Any other empty slot
                                                // draws frame (part id - 1) from sheet 3.
                                                if (slotPart[1] == -1) {
                                                    continue;
                                                }

                                                frame = slotPart[1] - 1;
                                                // In mode 8, the highlighted placeholders get 4
                                                // added to the frame. They get another 4 on
                                                // alternating 10-tick periods, which makes them
                                                // blink. The highlighted slots are those with part
                                                // id 1 or 2 when the selected building has flag
                                                // 67108864, and 3 or 4 otherwise.
                                                if (controller.mode == 8) {
                                                    if (units[controller.buildingIndex].hasFlag(67108864)) {
                                                        if (slotPart[1] == 1 || slotPart[1] == 2) {
                                                            frame += 4;
                                                            if (animationTick / 10 % 2 == 0) {
                                                                frame += 4;
                                                            }
                                                        }
                                                    } else if (slotPart[1] == 3 || slotPart[1] == 4) {
                                                        frame += 4;
                                                        if (animationTick / 10 % 2 == 0) {
                                                            frame += 4;
                                                        }
                                                    }
                                                    iconId = 0;
                                                    sheetIndex = 3;
                                                } else {
                                                    iconId = 0;
                                                    sheetIndex = 3;
                                                }
                                            }

                                            buildingLayer.frames[sheetIndex].getPart(frame, 1);
                                            int xOff = cmd[5] + slotPart[6];
                                            int yOff = cmd[6] + slotPart[7];
                                            buildingLayer.frames[sheetIndex].drawPart(g, xOff, yOff, buildingLayer.images, frame, 0);
                                            if (sheetIndex == 3) {
                                                boolean blink = false;
                                                // Placeholder slots from sheet 3 also draw part 2 on
                                                // alternating 10-tick periods in modes 8 and 2.
                                                if (controller.mode == 8 && animationTick / 10 % 2 == 0) {
                                                    blink = true;
                                                } else if (controller.mode == 2 && animationTick / 10 % 2 == 0) {
                                                    blink = true;
                                                }

                                                if (blink) {
                                                    buildingLayer.frames[sheetIndex].drawPart(g, xOff, yOff, buildingLayer.images, frame, 2);
                                                }
                                            }
                                            if (iconId == 87) {
                                                buttons[56].draw(g, xOff + 20, yOff + 15, 2, 0);
                                            } else if (iconId == 88) {
                                                buttons[64].draw(g, xOff + 20, yOff + 10, 2, 0);
                                            }
                                        }
                                    }
                                }
                            }
                            if (selected || cmd[13] > 0) {
                                g.setBlend(0, 255, 0);
                            }
                        }
                        break;

                    case 11:
                        if (handled) {
                            // cmd[1] packs maxValue * 10000 + value, so value must stay within
                            // 0..9999. For example, 1000075 gives max 100 and value 75, and the
                            // fill amount is 75 * 1000 / 100 = 750 out of 1000. A maxValue of 0
                            // throws on the division, the catch below logs it, and the fill is not
                            // drawn.
                            int maxValue = cmd[1] / 10000;
                            int value = cmd[1] % 10000;
                            if (cmd[3] == 115) {
                                drawProgressBar(g, cmd[5], cmd[6], value, maxValue, cmd[4]);
                            } else if (cmd[3] == 55) {
                                drawBar(g, cmd[5], cmd[6], value, maxValue, cmd[4]);
                            } else if (cmd[3] == 47) {
                                int x = cmd[5];
                                int y = cmd[6];
                                int frame = cmd[4];
                                effectSheet.drawSprite(g, x, y, 48, 0);
                                drawSpriteLayers(g, x, y, effectSheet.frames[47], effectSheet.images, frame, min(value * 1000 / maxValue, 1000));
                            } else if (cmd[3] == 194) {
                                int x = cmd[5];
                                int y = cmd[6];
                                effectSheet.drawSprite(g, x, y, 194, 0);
                                drawSpriteLayers(g, x, y, effectSheet.frames[194], effectSheet.images, 1, min(value * 1000 / maxValue, 1000));
                            }
                        }
                        break;
                    case 12:
                        if (handled) {
                            SpriteFrame[] layerSprites = buildingLayer.frames;
                            // Type 12 always uses blend mode 1, with cmd[13] as the third
                            // argument, and restores the default afterwards.
                            g.setBlend(1, 255, cmd[13]);
                            int[][] parts = buildingLayer.frames[cmd[3]].getParts(cmd[4]);

                            for (int i = 0; i < parts.length; ++i) {
                                if (parts[i][1] >= 0) {
                                    buildingLayer.frames[cmd[3]].drawPart(g, cmd[5], cmd[6], buildingLayer.images, cmd[4], i);
                                }
                            }

                            g.setBlend(0, 255, 0);
                        }
                        break;
                    case 13:
                        if (handled) {
                            Unit unit = null;
                            // Out-of-range unit indexes are tolerated here. The character is still
                            // drawn, just without an overlay.
                            if (cmd[1] >= 0 && cmd[1] < items.size()) {
                                unit = items.elementAt(cmd[1]);
                            }

                            AnimationRecord animation;
                            if (unit != null) {
                                animation = unit.getAnimation();
                            } else {
                                animation = null;
                            }

                            // The unit's overlay is drawn under the character when the animation
                            // has flag 32, and over it otherwise. An offsetX of -1 means there is
                            // no overlay.
                            if (animation != null && animation.hasFlag(32) && animation.offsetX != -1 && unit != null) {
                                int x = cmd[5];
                                int y = cmd[6];
                                int offset = animation.offsetX;
                                unit.draw(g, x, y, unit.spriteBase + offset, cmd[4]);
                            }

                            drawCharacter(g, cmd[5], cmd[6], cmd[3], cmd[4]);
                            if (animation != null && !animation.hasFlag(32) && animation.offsetX != -1 && unit != null) {
                                int x = cmd[5];
                                int y = cmd[6];
                                int offset = animation.offsetX;
                                unit.draw(g, x, y, unit.spriteBase + offset, cmd[4]);
                            }
                        }
                        break;
                    case 14:
                        if (handled) {
                            drawMinuteTime(g, (long) cmd[4], cmd[5], cmd[6], 2, cmd[3]);
                        }
                        break;
                    case 15:
                        if (handled) {
                            int col = cmd[1] % 100;
                            int row = cmd[1] % 10000 / 100;
                            app.battle.Building placed = mapData.currentPage.tiles[row][col].getBuilding();
                            drawCard(g, cmd[5], cmd[6], placed, true);
                        }
                        break;
                    case 16:
                        if (handled) {
                            if (selected) {
                                g.setBlend(0, cmd[13], 0);
                            }

                            overlayLayer.frames[cmd[3]].drawPart(g, cmd[5], cmd[6], overlayLayer.images, cmd[4], cmd[12]);
                            if (selected) {
                                g.setBlend(0, 255, 0);
                            }
                        }
                        break;
                    case 17:
                        if (handled) {
                            Combatant combatant = bonusList.elementAt(cmd[1]);
                            if (selected) {
                                g.setBlend(0, cmd[13], 0);
                            }

                            // The sprite is lifted by jumpOffset, truncated to whole pixels.
                            combatant.drawFull(g, cmd[5], cmd[6] - (int) combatant.jumpOffset, cmd[3], cmd[4], combatant.getDisplayScale());
                            if (selected) {
                                g.setBlend(0, 255, 0);
                            }
                        }
                        break;
                    case 19:
                        if (handled) {
                            if (selected) {
                                g.setBlend(0, cmd[13], 0);
                            }

                            if (cmd[12] != -1) {
                                drawScaledFrame(g, (float) cmd[5], (float) cmd[6], effectSheet.frames[cmd[3]], cmd[4], cmd[12], cmd[14]);
                            } else {
                                drawScaledFrames(g, cmd[5], cmd[6], effectSheet.frames[cmd[3]], cmd[4], cmd[14]);
                            }
                            if (selected) {
                                g.setBlend(0, 255, 0);
                            }
                        }
                        break;
                    case 20:
                        if (handled) {
                            Combatant combatant = bonusList.elementAt(cmd[1]);
                            if (selected) {
                                g.setBlend(0, cmd[13], 0);
                            }

                            drawItemSlot(g, cmd[5], cmd[6], cmd[3], cmd[4], -1, combatant.getInfo().getItemId(), combatant.getInfo().getItemCount());
                            if (selected) {
                                g.setBlend(0, 255, 0);
                            }
                        }
                        break;
                    case 21:
                        if (handled) {
                            drawLabeledNumber(g, cmd[3], "", cmd[4], "", cmd[5], cmd[6], 0, cmd[1]);
                        }
                        break;
                    case 22:
                        if (handled) {
                            if (selected) {
                                g.setBlend(0, cmd[13], 0);
                            } else if (cmd[13] > 0) {
                                g.setBlend(1, cmd[13], 255 - cmd[13]);
                            }

                            if (cmd[12] == -1) {
                                dataSprites.frames[cmd[3]].draw(g, cmd[5], cmd[6], dataSprites.images, cmd[4]);
                            } else {
                                dataSprites.frames[cmd[3]].drawPart(g, cmd[5], cmd[6], dataSprites.images, cmd[4], cmd[12]);
                            }

                            if (selected) {
                                g.setBlend(0, 255, 0);
                            } else if (cmd[13] > 0) {
                                g.setBlend(0, 255, 0);
                            }
                        }
                        break;
                    case 23: {
                        if (selected) {
                            g.setBlend(0, cmd[13], 0);
                        }

                        int[][] parts = buildingLayer.frames[cmd[3]].getParts(cmd[4]);

                        for (int i = 0; i < parts.length; ++i) {
                            if (parts[i][1] >= 0) {
                                buildingLayer.frames[cmd[3]].drawPart(g, cmd[5], cmd[6], buildingLayer.images, cmd[4], i);
                            }
                        }

                        if (selected) {
                            g.setBlend(0, 255, 0);
                        }
                        break;
                    }
                    case 24:
                        if (handled) {
                            int barColor;
                            // cmd[4] values 1 to 5 choose the fill colour, and any other value
                            // falls back to white.
                            if (cmd[4] == 1) {
                                barColor = Canvas.rgb(254, 252, 23);
                            } else if (cmd[4] == 2) {
                                barColor = Canvas.rgb(98, 229, 255);
                            } else if (cmd[4] == 4) {
                                barColor = Canvas.rgb(128, 255, 98);
                            } else if (cmd[4] == 3) {
                                barColor = Canvas.rgb(255, 128, 71);
                            } else if (cmd[4] == 5) {
                                barColor = Canvas.rgb(70, 70, 70);
                            } else {
                                barColor = Canvas.rgb(255, 255, 255);
                            }

                            int value = cmd[1];
                            int maxValue = cmd[3];
                            // The bar is 122 wide and starts 61 to the left of cmd[5], so it is
                            // centred on that x.
                            drawProgressBar(g, cmd[5] - 61, cmd[6], 122, 12, (long) value, (long) maxValue, Canvas.rgb(255, 255, 210), barColor,
                                    Canvas.rgb(168, 168, 168));
                        }
                        break;
                    case 25:
                        if (handled) {
                            drawFlaggedIcon(g, cmd[4], cmd[5], cmd[6], 2, true);
                        }
                        break;
                    case 26:
                        if (handled) {
                            bodySprites.frames[29].draw(g, cmd[5], cmd[6], bodySprites.images, 0);
                        }
                        break;
                    case 27:
                        if (handled) {
                            buttons[cmd[1]].draw(g, cmd[5], cmd[6], cmd[3], cmd[4]);
                        }
                        break;
                    case 28:
                        if (handled) {
                            int ownerId = cmd[1];
                            if (selected) {
                                g.setBlend(0, cmd[13], 0);
                            } else if (cmd[13] > 0) {
                                g.setBlend(1, cmd[13], 255 - cmd[13]);
                            }

                            // This uses the same pivot as case 10, but with a fixed 180-degree
                            // turn. Here cmd[1] holds the owner index directly rather than a
                            // packed tile id.
                            if (ownerId == 56 && cmd[12] == 2) {
                                int[] pivot = buildingLayer.frames[cmd[3]].getPart(0, 3);
                                Matrix savedMatrix = g.getMatrix();

                                try {
                                    int px = cmd[5] + pivot[6];
                                    int baseY = cmd[6];
                                    int py = pivot[7] + baseY;
                                    Matrix rotation = new Matrix();
                                    rotation.postRotate(180.0F, (float) px, (float) py);
                                    g.setMatrix(rotation);
                                    buildingLayer.frames[cmd[3]].getParts(cmd[4]);
                                    buildingLayer.frames[cmd[3]].drawPart(g, cmd[5], cmd[6], buildingLayer.images, cmd[4], cmd[12]);
                                } finally {
                                    g.setMatrix(savedMatrix);
                                }
                            } else if (cmd[12] == -1) {
                                int[][] parts = buildingLayer.frames[cmd[3]].getParts(cmd[4]);

                                for (int i = 0; i < parts.length; ++i) {
                                    if (parts[i][1] >= 0) {
                                        buildingLayer.frames[cmd[3]].drawPart(g, cmd[5], cmd[6], buildingLayer.images, cmd[4], i);
                                    }
                                }
                            } else {
                                buildingLayer.frames[cmd[3]].drawPart(g, cmd[5], cmd[6], buildingLayer.images, cmd[4], cmd[12]);
                            }

                            if (selected || cmd[13] > 0) {
                                g.setBlend(0, 255, 0);
                            }
                        }
                        break;
                    case 29:
                        if (cmd[12] == -1) {
                            // Type 29 also ignores layerMask and is drawn 20 pixels to the right
                            // of cmd[5].
                            drawScaledFrames(g, cmd[5] + 20, cmd[6], buildingLayer.frames[cmd[3]], cmd[4], cmd[14]);
                        } else {
                            drawScaledFrame(g, (float) (cmd[5] + 20), (float) cmd[6], buildingLayer.frames[cmd[3]], cmd[4], cmd[12], cmd[14]);
                        }
                        break;
                    case 30: {
                        // Type 30 ignores layerMask. cmd[1] must be a valid index into bonusList;
                        // otherwise elementAt throws and this command is skipped.
                        Combatant combatant = bonusList.elementAt(cmd[1]);
                        if (combatant.actionGauge >= combatant.getGaugeLength()) {
                            // pulse cycles 1, 2, 3, advancing once every 3 ticks. For example,
                            // animationTick 7 gives 7 / 3 % 3 + 1 = 3. The halo is offset by
                            // -pulse and is pulse * 2 + 12 wide, so it stays centred on the
                            // 12-pixel dial.
                            int pulse = animationTick / 3 % 3 + 1;
                            int glow = Interpolation.interpolateInt(128, 32, 3, pulse, 0);
                            g.setBlend(1, glow, 255 - glow);
                            g.setRgb(255, 255, 255);
                            g.fillArc(
                                    (float)(cmd[5] - pulse),
                                    (float)(cmd[6] - pulse),
                                    (float)(pulse * 2 + 12),
                                    (float)(pulse * 2 + 12),
                                    0.0F,
                                    360.0F
                            );
                            g.setBlend(0, 255, 0);
                        }

                        g.setColor(colorWhite);
                        g.fillArc((float)cmd[5], (float)cmd[6], 12.0F, 12.0F, 0.0F, 360.0F);
                        g.setColor(Canvas.rgb(99, 97, 66));
                        g.fillArc((float)(cmd[5] + 1), (float)(cmd[6] + 1), 10.0F, 10.0F, 0.0F, 360.0F);
                        // The sweep is the gauge share of a full circle. For example, a gauge of
                        // 30 with a cap of 120 gives 90 degrees. A cap of 0 throws on the
                        // division, and the catch skips the rest of this command.
                        int sweep = combatant.actionGauge * 360 / combatant.getGaugeLength();
                        // Blue means the gauge has reached its cap, red means it is still below
                        // the turn limit, and green means it is in between.
                        if (combatant.actionGauge >= combatant.getGaugeLength()) {
                            g.setRgb(0, 126, 255);
                        } else if (combatant.actionGauge < combatant.getActionCost()) {
                            g.setColor(colorRed);
                        } else {
                            g.setRgb(0, 247, 7);
                        }

                        g.fillArc(
                                (float)(cmd[5] + 1),
                                (float)(cmd[6] + 1),
                                10.0F,
                                10.0F,
                                0.0F,
                                (float)sweep
                        );
                        // Effect 64 and effect 32 each overlay their own icon at the same spot
                        // when present.
                        if (combatant.getStatuses(64L).size() > 0) {
                            dataSprites.frames[56].draw(g, cmd[5] + 6, cmd[6] + 8, dataSprites.images, 0);
                        }

                        if (combatant.getStatuses(32L).size() > 0) {
                            dataSprites.frames[92].draw(g, cmd[5] + 6, cmd[6] + 8, dataSprites.images, 0);
                        }
                        break;
                    }
                    case 31:
                        if (handled) {
                            int value = cmd[1];
                            int maxValue = cmd[3];
                            drawProgressBar(g, cmd[5], cmd[6], value, maxValue, cmd[4]);
                        }
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                // Each command is drawn in its own try block. A bad index or a zero divisor only
                // drops that one command, and the loop goes on with the next.
                e.printStackTrace();
            }
        }
    }
 public static final int colorGray2 = Canvas.rgb(143, 143, 143);

 public final void drawLayer(Canvas canvas, int x, int y, int frameIndex, int flags) {
  this.effectSheet.frames[frameIndex].draw(canvas, x, y, this.effectSheet.images, flags);
 }

 public final void drawBar(Canvas canvas, int x, int y, int value, int max, int mode) {
  // Frame 56 is drawn as the background first, so the gauge from frame 55 lands on top of it.
  this.effectSheet.drawSprite(canvas, x, y, 56, 0);
  // fill ratio in per-mille, capped at 1000
  drawSpriteLayers(canvas, x, y, this.effectSheet.frames[55], this.effectSheet.images, mode, min(1000 *  value / max, 1000));
 }

 public final void drawItemSlot(Canvas canvas, int x, int y, int itemId, int frame, int iconId, int matchingId, int order) {
  SpriteSet sheet = this.cardSprites;
  int[][] frameData = sheet.frames[itemId].getParts(frame);
  // An order of -1 skips the frame overlay. From 3 upward, frame 29 comes from bodySprites instead
  // of the card sheet.
  if (order != -1) {
   if (order >= 3) {
    drawScaledFrames(canvas, x, y, this.bodySprites.frames[29], order, matchingId);
   } else {
    drawScaledFrames(canvas, x, y, sheet.frames[29], order, matchingId);
   }
  }

  // Row 5 of the frame data places the icon. A -1 in its second entry means this frame has no icon
  // position.
  if (iconId != -1 && frameData[5][1] != -1) {
   drawSprite(canvas, x, y, sheet.images[iconId], frameData[5], matchingId);
  }
 }

 public final void drawUnitSlot(Canvas canvas, int x, int y, int unitId, int frame, int icon, int level, int hp, int maxHp, int exp, int maxExp, int status, int flags) {
   // Same as the extended form with variant fixed at 0.
   drawUnitLayers(canvas, x, y, unitId, frame, 0, icon, level, hp, maxHp, exp, maxExp, status, -1, -1, -1, 100, flags);
 }

 public final void drawUnitSlotExtended(Canvas canvas, int x, int y, int unitId, int frame, int variant, int icon, int level, int hp, int maxHp, int exp, int maxExp, int status, int flags) {
   drawUnitLayers(canvas, x, y, unitId, frame, variant, icon, level, hp, maxHp, exp, maxExp, status, -1, -1, -1, 100, flags);
 }

 public final void drawIcon(Canvas canvas, int iconId, int x, int y, boolean selected) {
  // An iconId of -1 draws nothing. Other ids also index buttonLabels when they fall to the generic
  // branch.
  if (iconId != -1) {
   int textColor = colorWhite;
   if (iconId == -1) {
    int disabledColor = colorGray2;
   }

   if (iconId != -1) {
    if (iconId == 3) {
     boardSprites.frames[1].draw(canvas, x, y, boardSprites.images, 0);
    } else if (iconId == 1) {
     boardSprites.frames[20].draw(canvas, x, y, boardSprites.images, 0);
    } else {
     canvas.setBlendMode(1, 192, 63);
     boardSprites.frames[0].draw(canvas, x, y, boardSprites.images, 8);
     // Restores the default blend so the label and effect are not tinted.
     canvas.setBlend(0, 255, 0);
     int[] bounds = {x, y, 35, 35};
     TextRenderer.drawCaption(canvas, buttonLabels[iconId], x, y, 35.0F, 35.0F, colorWhite, 0, 34);
    }

    if (iconId == 46) {
     Renderer.drawEffect(canvas, 51, x, y, 35, 35, 0);
    } else if(iconId == 11) {
      // Frame 21 is used when selected and 22 otherwise. Rng.next(8) picks a new phase on every
      // call.
      Renderer.drawEffectFrame(canvas, 30, x, y, 35, 35, !selected ? 22 : 21, Rng.next(8));
    } else{
      Renderer.drawEffectFrame(canvas, 25, x, y, 35, 35, !selected ? 22 : 21, Rng.next(8));
    }
   }
  }
 }

 public final void drawCard(Canvas canvas, int x, int y, app.battle.Building building, boolean faceUp) {

  Building slot = building.getType();
  RewardRecord cardType = this.cardStyles[slot.hp];
  // A target with action 4 and no pending skills switches the card to style 4.
  if(building.target != null && building.target.action == 4 && building.skills.size() <= 0) {
    cardType = this.cardStyles[4];
  }
  {
    int cardShape = cardType.typeId;
    int cardStyle = cardType.count;
    int cardColor = cardType.minLevel;
    if (faceUp) {
      this.cardBackSprites.frames[cardShape].draw(canvas, x, y, this.cardBackSprites.images, 0);
    } else {
      this.cardBackSprites.frames[cardShape].drawPart(canvas, x, y, this.cardBackSprites.images, 0, 4);
    }

    // clip drawing to the card's inner area
    int[] rect = this.cardBackSprites.frames[cardShape].getPart(0, 4);
    // The clip must be cleared at the end. No path returns early, so resetClip always runs.
    canvas.setClip( rect[6] + x,  rect[7] + y, rect[4],  rect[5]);
    if (cardStyle != -1) {
     int minLevel = this.cardBackSprites.frames[cardStyle].getFrameCount();
     if(building.target != null && building.target.action == 4 && building.skills.size() == 0) {
       drawPlayerSlot(canvas, x, y, cardType, cardStyle, cardColor, minLevel, building.target, building);
     } else {
     drawPlayerSlot(canvas, x, y, cardType, cardStyle, cardColor, minLevel, null, building);

      // Linked units with side 0 are not drawn.
      if(building.linked.size() > 0) {
        for(int i = 0; i < building.linked.size(); i++) {
          Unit linked = building.linked.elementAt(i);
          if(linked.side != 0) {
            drawPlayerSlot(canvas, x, y, cardType, cardStyle, cardColor, minLevel, linked, building);
          }
        }
      }
      // The action-4 target is drawn after the linked units, so it appears above them.
      if(building.target != null && building.target.action == 4) {
        drawPlayerSlot(canvas, x, y, cardType, cardStyle, cardColor, minLevel, building.target, building);
      }
      if(building.skills.size() > 0) {
        Countdown countdown = building.skills.firstElement();
        // Only the first skill's icon is shown, offset to x-9, y-37.
        drawScaledFrame(canvas, (float) (x - 1 -8), (float) (y - 16 -5 -16), this.effectSheet.frames[224], countdown.getItem().iconIndex, 0, 100);
      }
     }
    }

    canvas.clearClip();
  }
 }

 public final void drawLabel(Canvas canvas, int x, int y, String text) {
  this.boardSprites.frames[22].draw(canvas, x, y, this.boardSprites.images, 0);
  canvas.setColor(colorBlack);
  // The label background is drawn even when text is null.
  if (text != null) {
   canvas.drawAligned(text, x, y + 6, 2);
  }

 }
   public static final String GLYPH_LESS = String.valueOf('<');
   public static final String GLYPH_EQUALS = String.valueOf('=');
   public static final String GLYPH_QUESTION = String.valueOf('?');
   public static final String GLYPH_AT = String.valueOf('@');
   public static final String GLYPH_A = String.valueOf('A');

   /**
    * Each element is an int[] whose slot 0 picks the effect and slot 1 acts as its frame counter.
    * Most kinds draw only while slot 2 is zero or below. Slots 3 and 4 are world positions offset
    * by the scene scroll, except kind 11, which adds x and y, and kind 25, which uses them as
    * given. Unknown kinds draw nothing.
    */
   public final void drawCommands(Canvas g,int x,int y,Vector vt){
	    GameLoop l = GameLoop.getInstance();
	    BaseScene s; 
	    int ms = 0;
	    int ns = 0;
	    // take the scroll offset from the topmost scene of type 2 or 7
	    for(int i=l.getSceneCount()-1;i>=0;--i){
	    	s = l.getScene(i);
	    	// If no scene of type 2 or 7 is open, the offset stays 0.
	    	if(s.getSceneId() == 2){
	    		ms = controller.scrollX; ns = controller.scrollY;break;
	    	}else if(s.getSceneId() == 7){
	    		ms = camera.scrollX; ns = camera.scrollY; break;
	    	}
	    }
  	    // An element with too few slots for its kind throws; kind 10 reads up to index 9.
  	    for(int i = 0;i < vt.size();i++){
            int[] is = (int[]) vt.elementAt(i);
            if(is[0] == 0) { int xx = is[3] - ms, yy = is[4] - 12 - ns, dy = is[1], k;
	            // The second call swaps the ends and restarts at dy-5, so the lift built over
	            // frames 0 to 4 is undone from frame 5 on.
	            if(dy < 5) k = -Interpolation.interpolateInt(0, 6, 5, dy, 2); else k = -Interpolation.interpolateInt(6, 0, 5, dy - 5, 2);
			    effectSheet.frames[32].draw(g, xx - 20, yy + 4 + k, effectSheet.images, 0);drawNamedValue(g,GLYPH_LESS,is[5],"",xx, k+(yy+4));
	    	}else if(is[0]==1){int xx = is[3] - ms, yy = is[4] - 12 - ns, dy = is[1], k;
	            if(dy < 5) k = -Interpolation.interpolateInt(0, 6, 5, dy, 2); else k = -Interpolation.interpolateInt(6, 0, 5, dy - 5, 2);
			    effectSheet.frames[92].draw(g, xx - 18, yy + 4 + k, effectSheet.images, 0);	drawNamedValue(g,GLYPH_LESS,is[5],"",xx, k+(yy+4));
	    	}else if(is[0]==3){int xx = is[3] - ms, yy = is[4] - Interpolation.interpolateInt(2,10,4,is[1],100) - 2- ns;
	    	    drawLabeledNumber(g, is[6], "", is[5], "", xx, yy, 0, 2);
	    	}else if(is[0]==2){int xx = is[3] - ms, yy = is[4] - ns;
	    	    if(is[1]<12)effectSheet.frames[60].draw(g, xx, yy, effectSheet.images, is[1]);
	    	}else if(is[0] == 4){
	    		drawUnitPortrait(g,(float)(is[3] - ms),(float)(is[4] - ns),is[5]);
	    	}else if(is[0] == 5){
	    		if(is[2]<=0)effectSheet.frames[is[3]].draw(g,is[5]-ms,is[6]-ns,effectSheet.images,is[1]);
	    	}else if(is[0] == 8){
	    		if(is[2]<=0){int[] ps = new int[2];
	    		int rr = Interpolation.interpolateInt(0, 4096, 20,is[1], 90);
	    		Interpolation.bezierPoint(is[5], is[6], is[5] + (is[7]-is[5])/3, is[6] - 100, is[7], is[8], rr,ps); 
	    		float px = ps[0], py = ps[1];
	    		int r = Interpolation.interpolateInt(255, 10, 10, is[1] - 20, 80);
	    		// Every blended draw is followed by setBlend(0,255,0). If one is dropped, every
	    		// later command inherits the transparency.
	    		g.setBlend(1,r,255-r);
	    		drawScaledFrames(g,px,py,effectSheet.frames[is[3]],is[4],100);
	    		g.setBlend(0,255,0);
	    		}
	    	}else if( is[0] == 6){
	    		if(is[2]<=0)drawScaledFrames(g,is[5]-ms,is[6]-ns,cardBackSprites.frames[is[3]],is[1],is[7]);
	    	}else if( is[0] == 15){
	    		if(is[2]<=0)drawScaledFrames(g,is[5]-ms,is[6]-ns,cardSheet2.frames[is[3]],is[1],is[7]);
	    	}else if(is[0] == 9){int xx = is[3] - ms, yy = is[4] - ns;
	    	    int r = Interpolation.interpolateInt(255, 10, 16, is[1], -80);
	    	    g.setBlend(1,r,255-r);
			    drawUnitPortrait(g, (float) xx, (float) yy, is[5]);
			    g.setBlend(0,255,0);
	    	}else if(is[0] == 7){int r = String.valueOf(is[4]).length() * 8;int xx = is[3] - ms,
	    	yy = is[4] - Interpolation.interpolateInt(2, 20, 10, is[1], 80) - 2- ns;
	    	 int score = is[5], font = is[6], slen = digitCount((long) score);
    		 // This keeps the centred score clear of the left edge. With r*slen/2 = 40 and xx =
    		 // 30, the test gives -10, so xx becomes 40 and the left edge lands at 0.
    		 if(xx - slen * r / 2 < 12) xx += Math.abs(xx - r * slen / 2);
    		 int alpha = 255;
    		 if(is[1]>=10) alpha = Interpolation.interpolateInt(255, 0, 10, is[1]-10, 80);
    		 // The blend is set and reset under the same alpha test, so the pair always balances.
    		 if(alpha!=255)g.setBlend(1,alpha,255-alpha); drawPlainNumber(g,font,(long) score, xx, yy, 34);
    		 if(alpha!=255)g.setBlend(0,255,0);}
	    	else if(is[0] == 12){if(is[2]<=0){String.valueOf(is[4]).length();int xx = is[3] - ms,
	    	yy = is[4] - Interpolation.interpolateInt(2, 20, 10, is[1], 80) - 2- ns;int score = is[5];
    		int r = is[1]<10?Interpolation.interpolateInt(0,255,10,is[1],80):255;
    		if(r!=255)g.setBlend(1,r,255-r); drawLabeledNumber(g, 25, "", score, "", xx, yy, 0, 34);
    		if(r!=255)g.setBlend(0,255,0);}
    		}else if(is[0] == 13){if(is[2]<=0){int xx = is[3] - ms, yy = is[4] - ns; int  sz,r;
	        if(is[1]>=10){r = Interpolation.interpolateInt(255,0,10,is[1]-10,80);sz=200;}
		    else{sz=Interpolation.interpolateInt(100, 200, 6, is[1], 80);r=255;}
    		if(r!=255)g.setBlend(1,r,255-r); drawScaledFrames(g,xx,yy,cardSheet2.frames[30],1,sz);
    		if(r!=255)g.setBlend(0,255,0);}
    		}else if(is[0] == 26){if(is[2]<=0){int xx = is[3] - ms, yy = is[4] - ns, r,score=is[5],slen;
    		r = is[1]>=10?Interpolation.interpolateInt(255,0,10,is[1]-10,80):255;slen = digitCount((long) score);
    		if(r!=255)g.setBlend(1,r,255-r);
    		// The label is centred on an estimated width. For score 3, slen is 1 and xx moves left
    		// 14; the icon follows the digits at xx+6*slen+1.
    		if(score<5){xx = xx -((6*slen+21+1)/2); drawLabeledNumber(g,36,"",score,"",xx,yy,0,1);
    		    cardSheet2.frames[27].draw(g,xx+6*slen+1,yy-1,cardSheet2.images,0);
    		}else if(score<10){xx = xx -((8*slen+21+1)/2); drawLabeledNumber(g,30,"",score,"",xx,yy,0,1);
    		    cardSheet2.frames[27].draw(g,xx+6*slen+1,yy+2,cardSheet2.images,0);
    		}else{xx = xx -((9*slen+21+1)/2); drawLabeledNumber(g,30,"",score,"",xx,yy,0,1);
    		    cardSheet2.frames[27].draw(g,xx+6*slen+1,yy+3,cardSheet2.images,0);
    		}
    		if(r!=255)g.setBlend(0,255,0);}
    		}else if(is[0] == 10){int c = is[1];int xx = is[3] - ms,yy = is[4] - ns;
    		int k = is[5],partA = is[6],partB=is[7], dir = is[8],q = is[9];
    		Matrix m = g.getMatrix();
    		int r = 1;
    		if(dir==1) r = -1;
    		float xEnd = r * 60 + xx, xStart = xx;
    		// The finally block puts back the saved matrix even if drawing throws, so the rotation
    		// never leaks into later commands.
    		try{
		    float xa = Interpolation.interpolateFloat(xStart,xEnd,40.0F,c,0.0F);
		    float ya = Interpolation.interpolateInt(yy,yy - 20,40,c,0) - computeSpread(10.0F,40,c);
		    // The sprite is rotated about its own point, by 60 degrees for dir 2 and 300
		    // otherwise. dir 1 also flips the horizontal travel through r = -1.
		    Matrix mm = new Matrix();mm.postRotate(dir==2?60.0F:300.0F, xa, ya); 
		    mm.postTranslate(0.0F, -20.0F);
            g.setMatrix(mm);
            // A part index of -1 means no part and is passed on as -1.
            int j = partA!=-1?this.events[partA].requirementAt(0):-1;
            int o = partA!=-1?this.events[partA].requirementAt(1):-1;
            int ww = partB!=-1?this.events[partB].requirementAt(0):-1;
    		int alpha = Interpolation.interpolateInt(192, 0, 30,c, 0);
    		if(alpha!=255)g.setBlend(1,alpha,255-alpha);
    		int pose = dir+20;
    		int kind = buildings2[k].kind;
    		// For q = 100 the last argument is 75.
    		drawUnitLayers(g,k,xa,ya,pose,0,j,-1,-1,o,ww,-1,-1,-1,-1,-1,q*75/100,-1);
    		if(alpha!=255)g.setBlend(0,255,0);
    		}finally{g.setMatrix(m);}
    		}else if(is[0] == 11){int c = is[1];int xx = is[3] + x, yy = is[4] + y; int q = is[5];
    		effectSheet.frames[171].drawMirrored(g,xx,yy,effectSheet.images,levelEntries[q].cost,1);
    		// c/4%2 switches between 0 and 1 every four frames, so the top sprite bobs by one
    		// pixel.
    		effectSheet.frames[200].draw(g,xx,yy - 34 - c/4%2,effectSheet.images,0);
    		}else if(is[0] == 14){if(is[2]<=0){int c = is[1];int xx = is[3] - ms, yy = is[4] - ns;
    		 int score = is[5],r = is[6],slen = digitCount((long) score); 
    		 int w = digitSprites.frames[r].getFrameRect(0)[2]*2;
    		// The number is centred on twice the digit frame width, then clamped so it starts at x
    		// 12 or more.
    		xx = xx - w*slen/2;
    		if(xx < 12) xx = 12;
    		// ww becomes 10^(slen-1), the place value of the leading digit. For score 345, slen is
    		// 3 and ww is 100, so the loop takes out 3, then 4, then 5.
    		int ww=1;for(int n=0;n<slen-1;n++){ww *= 10;}
    		for(int n=0;n<slen && ww>0;n++){
    			// Digit n appears only once c reaches 2n, so digits show one by one, two frames
    			// apart. Until its turn a digit is skipped without advancing ww, and later digits
    			// wait too because their thresholds are higher.
    			if(c>=(n + 1 - 1)*2){int k=c - (n + 1 - 1)*2;int sv = score / ww;score-=sv * ww;ww/=10;
    			int dy=0;
    			if(k<8)dy=-1;
    			int ab=Interpolation.interpolateInt(100, 200, 4, k, 0);
    			int s2 = Interpolation.interpolateInt(128, 255, 4, k, 0);
    			if(c>=30)s2=Interpolation.interpolateInt(255, 0, 6,c-30, 0);
    		    if(s2!=255)g.setBlend(1,s2,255-s2);drawScoreText(g,r,"",sv,"",xx,yy+dy,34,ab);
    		    if(s2!=255)g.setBlend(0,255,0);
    			xx+=w;
    			}
    		}}
    		}else if(is[0] == 16){int c = is[1];int xx = is[3] - ms, yy = is[4] - ns;
    		double ia;
    		// Only n = 0, 1, 2 run, so the three pieces head to 0, 90 and 180 degrees. The y reach
    		// is quartered: at 90 degrees the end is yy+31 against x reach 60.
    		for(int n=0;n<3;n++){ia = Math.toRadians(n*90);
    		float 
    		x1 = xx,y1=yy+20,x2 = (float)xx+(float)(60.0*Math.cos(ia)),
    		y2 = (float)(Math.sin(ia)*60.0)/4.0F+(yy+16),
    		ox = (int)((x2-x1)/16.0f*c+x1),
    		oy = (int)((y2-y1)/16.0f*c+y1);
    		// From frame 16 a second, lower hop starts with its own counter and fades out.
    		int cc = c>=16?c-16:c;
    		float hei = c>=16?computeSpread(15.0F,10,cc):computeSpread(45.0F,16,cc);
    		if(c>=16){int s2 = Interpolation.interpolateInt(255, 0, 10, c-16, 0);g.setBlend(1,s2,255-s2);}
    		// The frame index includes the command's position i, so like entries drawn together
    		// start on different frames.
    		int pp = (i*3+c)%effectSheet.frames[29].getFrameCount();
    		effectSheet.frames[29].draw(g,ox,oy-hei, effectSheet.images,pp);g.setBlend(0,255,0);
    		}
    		}else if(is[0] == 17){int c = is[1];int xx = is[3] - ms, yy = is[4] - ns;int f = is[5],f2 = is[6];
    		for(int n=0;n< f;n++){cardBackSprites.frames[24].drawMirrored(g,xx-n*30,yy-n*15,cardBackSprites.images,c,0);}
    		for(int n=0;n< f2;n++){cardBackSprites.frames[24].drawMirrored(g,n*30+xx,yy-n*15,cardBackSprites.images,c,1);}
    		}else if(is[0] == 18){int c = is[1];int xx = is[3] - ms, yy = is[4] - ns;int f = is[5];
    		yy+=Interpolation.interpolateInt(0, -16, 20, c, 80);
    		int t = digitSprites.frames[20].getPart(0,0)[4];
    		xx = xx - (digitCount((long) f)+11+8)/2; drawLabeledNumber(g,20,GLYPH_EQUALS,f,"",xx,yy,0,1);
    		xx=digitCount((long) f)*t+xx+8;digitSprites.frames[17].draw(g,xx,yy,digitSprites.images,3);
    		}else if(is[0] == 19){int c = is[1];int zz = is[2];int xx = is[3] - ms, yy = is[4] - ns;
    		int t = is[5],ab=is[6];if(zz<=0){int s2; int[] aa; 
    			 yy = yy + Interpolation.interpolateInt(16,0,20,c,80);
    		    // Only the local copy of c changes here; is[1] keeps its count.
    		    s2=c>=25?Interpolation.interpolateInt(255, 0, 5,c-=25, 0):255;
        		if(s2!=255)g.setBlend(1,s2,255-s2);aa=drawPlainBox(g,xx-25-17,yy,84,16,Canvas.rgb(255, 63, 230));
        		drawRoundBorder(g,(float)(aa[0]+1),(float)(aa[1]+1),(float)(aa[2]-2),(float)(aa[3]-2),Canvas.rgb(255,187,246),Canvas.rgb(255, 250, 254)); 
        		effectSheet.frames[165].draw(g,aa[0]+1,aa[1]+1,effectSheet.images,t);effectSheet.frames[226].draw(g,aa[0]+1+14,aa[1]+1+1,effectSheet.images,t); 
        		drawLabeledNumber(g,21,GLYPH_LESS,ab,"",aa[0]+32+34,aa[1]+3,0,2);
        		if(s2!=255)g.setBlend(0,255,0);
    		}
    		}else if(is[0] == 20){int c = is[1];int zz = is[2];int xx = is[3] - ms, yy = is[4] - ns;
		    if(zz<=0){int d, cy; 
			 d = Interpolation.interpolateInt(1,18,8,c,80);
			 // The clip is a band d tall centred on yy+9. For d = 8, cy is yy+5. When d is 18, cy
			 // equals yy, no clip is set, and the whole sprite shows.
			 cy = yy+9-d/2;		if(cy!=yy)g.clipRect(0.0F, cy, 1024.0F, d);
			 cardBackSprites.frames[26].draw(g, xx, yy, cardBackSprites.images, c%cardBackSprites.frames[26].getFrameCount());
			 if(cy!=yy)g.resetClip();
    		}
    		}else if(is[0] == 22){int c = is[1];int zz = is[2];int xx = is[3] - ms, yy = is[4] - ns;
    		int t = is[5],ab=is[6];if(zz<=0){int s2; int[] aa; int gg=50; int f=0;
    			 yy = yy - Interpolation.interpolateInt(0,16,20,c,80);
    		    s2=c>=25?Interpolation.interpolateInt(255, 0, 5,c-=25, 0):255;
        		// Types 4 and 5 use the wider box, 84 across and shifted 17 left, to fit their two
        		// icons.
        		if(s2!=255)g.setBlend(1,s2,255-s2);if(t==4 || t==5){gg=84;f=-17;}
        		aa=drawPlainBox(g,xx-25+f,yy,gg,16,Canvas.rgb(28, 72, 234));
        		drawRoundBorder(g,(float)(aa[0]+1),(float)(aa[1]+1),(float)(aa[2]-2),(float)(aa[3]-2),Canvas.rgb(88, 191, 255),Canvas.rgb(198, 248, 255));
        		// drawLabeledNumber returns an x, and the icon is placed 18 left of it.
        		if(t==0){xx=aa[0]+aa[2]/2+9;xx=drawLabeledNumber(g,21,GLYPH_LESS,ab,GLYPH_A,xx,aa[1]+3,0,2); 
        		effectSheet.frames[50].draw(g,xx-18,aa[1]+1,effectSheet.images,0);
        		}
        		if(t==1){xx=aa[0]+aa[2]/2+9;xx=drawLabeledNumber(g,21,GLYPH_LESS,ab,GLYPH_AT,xx,aa[1]+3,0,2);
        		effectSheet.frames[92].draw(g,xx-18,aa[1]+2,effectSheet.images,0);
        		}if(t==2){xx=aa[0]+aa[2]/2+9;xx=drawLabeledNumber(g,21,GLYPH_EQUALS,ab,GLYPH_AT,xx,aa[1]+3,0,2);
        		effectSheet.frames[189].draw(g,xx-18,aa[1]+1,effectSheet.images,0);
        		}if(t==3){xx=aa[0]+aa[2]/2+6;xx=drawLabeledNumber(g,21,GLYPH_LESS,ab,GLYPH_A,xx,aa[1]+3,0,2);
        		effectSheet.frames[189].draw(g,xx-18,aa[1]+2,effectSheet.images,1);
        		}
        		if(t==4){xx=aa[0]+aa[2]/2+6+17;xx=drawLabeledNumber(g,21,GLYPH_LESS,ab,"",xx,aa[1]+3,0,2);
        		effectSheet.frames[165].draw(g,xx-35-14,aa[1]+1,effectSheet.images,5);effectSheet.frames[226].draw(g,xx-35,aa[1]+1+2,effectSheet.images,5);
        		}if(t==5){xx=aa[0]+aa[2]/2+6+17;xx=drawLabeledNumber(g,21,GLYPH_LESS,ab,GLYPH_AT,xx,aa[1]+3,0,2);
        		effectSheet.frames[165].draw(g,xx-35-14,aa[1]+1,effectSheet.images,8);effectSheet.frames[226].draw(g,xx-35,aa[1]+1+2,effectSheet.images,8);
        		}
        		if(s2!=255)g.setBlend(0,255,0);
    		}
    		}else if(is[0] == 21){int c = is[1];int zz = is[2];int xx = is[3] - ms, yy = is[4] - ns;
		    if(zz<=0){int d, cx; 
			 d = Interpolation.interpolateInt(4,54,8,c,80);
			 // The clip is a column d wide centred on xx. resetClip runs under the same test, so
			 // it only undoes a clip that was set.
			 cx = xx-d/2;		if(cx!=xx)g.clipRect(cx,0.0F,d,1024.0F);
			 cardBackSprites.frames[27].draw(g, xx, yy, cardBackSprites.images, c%cardBackSprites.frames[27].getFrameCount());
			 if(cx!=xx)g.resetClip();
    		}
    		}else if(is[0] == 23){int c = is[1];int zz = is[2];int xx = is[3] - ms, yy = is[4] - ns;
    		int t = is[5];if(zz<=0){int s2; int[] aa; 
			 yy = yy - Interpolation.interpolateInt(0,16,20,c,80);
		    s2=c>=25?Interpolation.interpolateInt(255, 0, 5,c-=25, 0):255;
    		if(s2!=255)g.setBlend(1,s2,255-s2);aa=drawPlainBox(g,xx-25,yy,72,16,Canvas.rgb(248, 83, 88));
    		drawRoundBorder(g,(float)(aa[0]+1),(float)(aa[1]+1),(float)(aa[2]-2),(float)(aa[3]-2),Canvas.rgb(255, 175, 175),Canvas.rgb(255, 94, 8));
			// A failed icon draw is only printed, so the number and the blend reset below still
			// run.
			try{effectSheet.frames[213].draw(g,aa[0]+4,aa[1]+1,effectSheet.images,t);}catch(Exception e){e.printStackTrace();}
    		drawLabeledNumber(g,20,GLYPH_LESS,1L,GLYPH_QUESTION,aa[0]+aa[2]-4,aa[1]+aa[3]/2,0,36);
    		if(s2!=255)g.setBlend(0,255,0);
    		}
    		}else if(is[0] == 24){if(is[2]<=0){int c = is[1];int xx = is[3] - ms, yy = is[4] - ns;
    		if(c>=10){int s2 = Interpolation.interpolateInt(255, 0, 10,c-10, 80);g.setBlend(1,s2,255-s2);}
    		drawScaledFrame(g,(float)xx,(float)yy,cardSheet2.frames[22],c,0,is[5]);
    		if(c>=10)g.setBlend(0,255,0);
    		// Layer 1 is drawn after the reset, so it stays opaque while layer 0 fades.
    		drawScaledFrame(g,(float)xx,(float)yy,cardSheet2.frames[22],c,1,is[5]);
    		}
    		}else if(is[0] == 25){int c = is[1];int xa = is[3],ya = is[4];int xb = is[5],yb = is[6];int t = is[7];
    		int[] ps = new int[2];
    	    int r = Interpolation.interpolateInt(0, 4096, 10,c, 90);  
    		// The control point sits 100 above the higher endpoint but never above y 20. For ya =
    		// 80 and yb = 150, ll is -20 and is clamped to 20.
    		int ll = (ya<yb?ya:yb)-100;ll = ll<20 ? 20 : ll;
    		Interpolation.bezierPoint(xa, ya, xa + (xb-xa)/3, ll, xb, yb, r,ps);
    		drawScaledFrame(g,(float)ps[0],(float)ps[1],effectSheet.frames[170],beacons[t].iconIndex,1,100);
    		}else if(is[0] == 27 && is[2]<=0){int xx = is[3] - ms, yy = is[4] - ns;
	         int  sz=Interpolation.interpolateInt(100, 400, 20, is[1], 10);
    		drawScaledFrame(g,(float)xx,(float)yy,cardBackSprites.frames[103],0,0,sz);
    		}
       }
    }

	public final void drawTimePanel(Canvas g, int x, int width, BaseScene scene) {
		if (scene != null && isCurrentPlayer(scene)) {
			// Wrapping at Integer.MAX_VALUE keeps animTick non-negative, so the blink tests below
			// (animTick / 10 % 2) never see a negative value.
			animTick = (animTick + 1) % Integer.MAX_VALUE;
		}
		int right = x + width;
		boardSprites.frames[100].draw(g, x, 0.0F, boardSprites.images, 0);
		boardSprites.frames[100].draw(g, right, 0.0F, boardSprites.images, 1);
		int index = 0;
		boolean hasActiveTask;
		while (true) {
			// The panel is drawn only while at least one GameLoop task has status 2. With no
			// tasks, or none in that state, only the two edge sprites appear.
			if (index >= GameLoop.getInstance().getSceneCount()) {
				hasActiveTask = false;
				break;
			}
			if (GameLoop.getInstance().getScene(index).getState() == 2) {
				hasActiveTask = true;
				break;
			}
			index++;
		}
		if (hasActiveTask) {
			effectSheet.frames[90].draw(g, x + 2, 2.0F, effectSheet.images, 0);
			int barX = x + 2;
			int progress = cacheG.getValue();
			int maxProgress = getPlayerLevelIndex();
			int barColor = Canvas.rgb(132, 255, 214);
			int backColor = Canvas.rgb(17, 55, 57);
			// getPlayerLevelIndex() must not be zero here. With progress 5 and a maximum of 10 the
			// filled bar is 5 * 69 / 10 = 34 pixels of the 69-pixel track.
			int barWidth = progress * 69 / maxProgress;
			g.setColor(backColor);
			g.fillRect(barX, 12.0F, 69.0F, 2.0F);
			g.setColor(barColor);
			g.fillRect(barX, 12.0F, barWidth, 2.0F);
			drawLabeledNumber(g, 21, "", cacheF.get(), "", x + 40, 1, 0, 4);
			effectSheet.frames[91].draw(g, barX, 15.0F, effectSheet.images, 0);
			// Only the remainder of cacheE modulo 3600 is shown. For example, 3725 is drawn as
			// 125.
			drawMinuteTime(g, (long) (cacheE.getValue() % 3600), barX, 21, 1, 14);
			for (int i = 0; i < getMaxCount(); i++) {
				int frame = 1;
				// Icons below the bonusTimer value use frame 0 and the rest use frame 1. When
				// isEnabled() is true, every icon uses frame 2 instead.
				if (i < bonusTimer.getValue()) {
					frame = 0;
				}
				int shownFrame = isEnabled() ? 2 : frame;
				effectSheet.frames[38].draw(g, x + 28 + i * 12, 14.0F, effectSheet.images, shownFrame);
			}
			if (hasUnlockedLevel()) {
				effectSheet.frames[69].draw(g, right - 92 + 2, 2.0F, effectSheet.images, 0);
			}
			// drawNumberAligned returns an x position, and the icon is placed 18 pixels left of
			// it.
			int timeX = drawLabeledNumber(g, 4, "", timer.get(), "", right - 2, 3, 0, 4);
			effectSheet.frames[92].draw(g, timeX - 18, 1.0F, effectSheet.images, 0);
			// blinking marker when the limit is reached
			if (timer.getValue() >= getCurrentTime() && animTick / 10 % 2 == 0) {
				effectSheet.frames[121].draw(g, timeX - 18 - 1, 3.0F, effectSheet.images, 0);
			}
			int balanceX = drawLabeledNumber(g, 15, "", getBalance(), "", right - 2, 18, 0, 4);
			effectSheet.frames[93].draw(g, balanceX - 17, 15.0F, effectSheet.images, 0);
			int scrollX = drawLabeledNumber(g, 15, "", getScrollOffset(), "", right - 54, 18, 0, 4);
			effectSheet.frames[50].draw(g, scrollX - 17, 15.0F, effectSheet.images, 0);
			// Like the marker above, this one is shown for 10 ticks and hidden for 10.
			if (getScrollOffset() >= getCurrentCost() && animTick / 10 % 2 == 0) {
				effectSheet.frames[121].draw(g, scrollX - 17, 21.0F, effectSheet.images, 0);
			}
		}
	}

	public final void drawNumber(Canvas g, int font, String prefix, long num, String suffix, int x, int y) {
		// Column 4 of the frame info is used as the advance width. Frame 10 is the thousands
		// separator.
		int separatorWidth = digitSprites.frames[font].getPart(10, 0)[4];
		int digitWidth = digitSprites.frames[font].getPart(0, 0)[4];
		long divisor = 1L;
		int digits = 1;
		long rest = num;
		// Counts the decimal digits of num. A value of 0 counts as one digit.
		while (rest / 10L > 0L) {
			rest /= 10L;
			divisor = 10L * divisor;
			digits++;
		}
		int extra = 0;
		if (prefix.length() > 0) {
			extra = 1;
		}
		// The prefix and the suffix each add one cell to the width, however long they are. Each
		// group of three digits after the first adds one separator.
		int totalWidth = ((suffix.length() > 0 ? extra + 1 : extra) + digits) * digitWidth
				+ (digits - 1) / 3 * separatorWidth;
		if (Bits.isSet(4, 2)) {
			x -= totalWidth / 2;
		} else if (Bits.isSet(4, 4)) {
			x -= totalWidth;
		}
		for (int i = 0; i < prefix.length(); i++) {
			char c = prefix.charAt(i);
			if (c != ' ') {
				// Characters '0' to '9' map to frames 0 to 9. A space draws nothing but still
				// advances one cell.
				digitSprites.frames[font].draw(g, x, y, digitSprites.images, c - 48);
			}
			x += digitWidth;
		}
		// digit after which the next thousands separator is drawn
		int separatorAt = digits - (digits - 1) / 3 * 3 - 1;
		// For 1234567 there are 7 digits and separatorAt starts at 0, so separators follow digits
		// 0 and 3, giving 1,234,567. The check against digits - 1 stops a separator after the last
		// digit.
		for (int i = 0; i < digits; i++) {
			digitSprites.frames[font].draw(g, x, y, digitSprites.images, (int) (num / divisor));
			num %= divisor;
			divisor /= 10L;
			x += digitWidth;
			if (i == separatorAt && i < digits - 1) {
				digitSprites.frames[font].draw(g, x, y, digitSprites.images, 10);
				separatorAt += 3;
				x = separatorWidth + 0 + x;
			}
		}
		int i = 0;
		while (i < suffix.length()) {
			char c = suffix.charAt(i);
			if (c != ' ') {
				digitSprites.frames[font].draw(g, x, y, digitSprites.images, c - 48);
			}
			i++;
			x += digitWidth;
		}
	}

	public final void drawLabeledNumber(Canvas g, int font, String prefix, long num, String suffix, int x, int y, int align) {
		int pointWidth = digitSprites.frames[font].getPart(10, 0)[4];
		int digitWidth = digitSprites.frames[font].getPart(0, 0)[4];
		int digits = 1;
		long divisor = 1L;
		long rest = num;
		while (rest / 10L > 0L) {
			rest /= 10L;
			divisor *= 10L;
			digits++;
		}
		// Values below 10 are padded to two digits, so 5 is drawn as 0.5.
		if (digits < 2) {
			divisor = 10L;
			digits = 2;
		}
		int extra = 0;
		if (prefix.length() > 0) {
			extra = 1;
		}
		int totalWidth = ((suffix.length() > 0 ? extra + 1 : extra) + digits) * digitWidth + pointWidth;
		if (Bits.isSet(align, 2)) {
			x -= totalWidth / 2;
		} else if (Bits.isSet(align, 4)) {
			x -= totalWidth;
		}
		for (int i = 0; i < prefix.length(); i++) {
			char c = prefix.charAt(i);
			if (c != ' ') {
				digitSprites.frames[font].draw(g, x, y, digitSprites.images, c - 48);
			}
			x += digitWidth;
		}
		// the point goes after the second to last digit
		int pointAt = digits - 2;
		int pointX = 0;
		// For 1234, pointAt is 2 and the digits are drawn as 12.34. The slot after the point
		// position gets a 3-pixel gap, and pointX keeps the x where that gap begins.
		for (int i = 0; i < digits; i++) {
			digitSprites.frames[font].draw(g, x, y, digitSprites.images, (int) (num / divisor));
			num %= divisor;
			divisor /= 10L;
			int nextX = digitWidth + 0 + x;
			if (i == pointAt) {
				x = nextX + 3;
			} else {
				x = nextX;
				nextX = pointX;
			}
			pointX = nextX;
		}
		// The point (frame 18) is drawn only after all digits, at the position remembered in the
		// loop.
		digitSprites.frames[font].draw(g, pointX, y, digitSprites.images, 18);
		for (int i = 0; i < suffix.length(); i++) {
			char c = suffix.charAt(i);
			if (c != ' ') {
				digitSprites.frames[font].draw(g, x, y, digitSprites.images, c - 48);
			}
			x = digitWidth + 0 + x;
		}
	}

	public final void drawUnit(Canvas g, Building unit, int x, int y, int size) {
		int rank = unit.rank;
		drawChipGrid(g, unit, x, y, size, -1);
	}

	public final void drawUnitAt(Canvas g, Building unit, int x, int y, int size, int type) {
		int rank = unit.rank;
		drawChipGrid(g, unit, x, y, size, type);
	}

	public final void drawBuilding(Canvas g, app.battle.Building building, int originX, int originY, int frame, int scale) {
		// These are the isometric steps. At scale 100, one column moves 30 right and 15 down, and
		// one row moves 30 left and 15 down.
		int stepX = scale * 30 / 100;
		int stepY = scale * 15 / 100;
		Building type = building.getType();
		int[][] grid = type.effectGrid;
		// startX and startY are chosen so the last row and column land at originY and at originX -
		// 15 - scale * 5 / 100. At scale 100 that is originX - 20.
		int startX = originX - (grid[0].length - 1) * stepX + (grid.length - 1) * stepX - 15 - scale * 5 / 100;
		int startY = originY - (grid[0].length - 1) * stepY - (grid.length - 1) * stepY;
		for (int row = 0; row < grid.length; row++) {
			for (int col = 0; col < grid[row].length; col++) {
				// A value of -1 marks an empty cell.
				if (grid[row][col] != -1) {
					// Command ids take the form typeId * 10000 + row * 100 + col. They stay
					// distinct only while row and col are below 100.
					int unitIndex = grid[row][col];
					Building part = units[unitIndex];
					SpriteFrame sprite = buildingLayer.frames[part.maxCount];
					Tile tile = building.getTile();
					// Animated parts override frame, and the new value also carries over to every
					// later cell in this loop.
					if (building != null && part.hasFlag(268435456)) {
						frame = building.age % sprite.getFrameCount();
					}
					int px = col * stepX + startX - row * stepX;
					int py = row * stepY + (col * stepY + startY);
					// Depth orders the queued sprites. 4x4 parts and parts with elevation 0 are
					// pinned to depth 0.
					int depth = py + stepY - part.baseOffset;
					if (part.sizeX == 4 && part.sizeY == 4) {
						depth = 0;
					}
					if (part.radius == 0) {
						depth = 0;
					}
					if (part.hasFlag(4194304)) {
						int[] bounds = tile.computeCorners(frame, -1, px, py, scale);
						int boundsDepth = py + bounds[0];
						int spriteId = part.maxCount;
						// Integer.MAX_VALUE in bounds[0] means there are no bounds for this frame,
						// so nothing is queued.
						if (bounds[0] != Integer.MAX_VALUE) {
							addQuadCommand(4, 29, part.typeId * 10000 + row * 100 + col, boundsDepth, spriteId, frame, px, py,
									bounds[0], bounds[1], bounds[2], bounds[3], 0, -1, 255, scale);
						}
						// Type 65 also queues pieces 2 and 3 of sprite 247, frame 0, as extra
						// parts.
						if (part.typeId == 65) {
							int[][] frameParts = buildingLayer.frames[247].getParts(0);
							for (int k = 0; k < 2; k++) {
								int[] info = frameParts[k + 2];
								int left;
								int top;
								int rightX;
								int bottom;
								// A kind of -3 mirrors the piece by swapping the left and right
								// edges.
								if (info[1] == -3) {
									left = info[6] * scale / 100 + px + info[4] * scale / 100;
									top = py + info[7] * scale / 100;
									rightX = px + info[6] * scale / 100;
									bottom = info[7] * scale / 100 + py + info[5] * scale / 100;
								} else {
									left = px + info[6] * scale / 100;
									top = py + info[7] * scale / 100;
									rightX = info[6] * scale / 100 + px + info[4] * scale / 100;
									bottom = info[7] * scale / 100 + py + info[5] * scale / 100;
								}
								addQuadCommand(4, 29, part.typeId * 10000 + row * 100 + col, py, 247, 0, px, py, left, top,
										rightX, bottom, 0, k, 255, scale);
							}
						}
					} else {
						int spriteId = part.maxCount;
						if (part.typeId == 256 && !Bits.isSet(saveData.values[6], 2)) {
							spriteId = 304;
						}
						// Types 55, 56 and 184 are queued as two layers. The second layer gets
						// depth + 1 so it sorts over the first.
						if (part.typeId != 55 && part.typeId != 56 && part.typeId != 184) {
							if (part.hasFlag(8388608) && building != null) {
								for (int k = 0; k < 5; k++) {
									int[] bounds = tile.computeCorners(frame, k + 14, px, py, scale);
									if (bounds[0] != Integer.MAX_VALUE) {
										addQuadCommand(4, 29, part.typeId * 10000 + row * 100 + col, depth - 1, spriteId, frame, px,
												py, bounds[0], bounds[1], bounds[2], bounds[3], 0, k + 2, 255, scale);
									}
								}
								if (building.garrison != null) {
									int[] anchor = tile.computeCorners(frame, 16, px, py, scale);
									// First pass: finds the highest y among the occupied slots of
									// kind 3 or 4. The second pass aligns items on those slots to
									// it.
									int topY = Integer.MAX_VALUE;
									for (int k = 0; k < building.garrison.length; k++) {
										if (building.garrison[k] != null) {
											int[] slot = buildingLayer.frames[part.maxCount].getPart(frame, k + 8);
											int slotY = slot[7] * scale / 100 + py;
											if ((slot[1] == 3 || slot[1] == 4) && slotY < topY) {
												topY = slotY;
											}
										}
									}
									for (int k = 0; k < building.garrison.length; k++) {
										if (building.garrison[k] != null) {
											app.battle.Building attachment = building.garrison[k];
											int[] slot = buildingLayer.frames[part.maxCount].getPart(frame, k + 8);
											int attachmentId = 0;
											int attachmentSprite;
											int attachmentFrame;
											if (attachment != null) {
												Building attachmentType = attachment.getType();
												attachmentId = attachmentType.typeId;
												attachmentSprite = attachmentType.maxCount;
												attachmentFrame = attachment.getLevel();
												// Flagged attachments alternate frames every 10
												// ticks of animationTick, not animTick.
												if (attachmentType.hasFlag(268435456) && animationTick / 10 % 2 == 0) {
													attachmentFrame++;
												}
											} else {
												if (slot[1] == -1) {
													continue;
												}
												attachmentSprite = 3;
												attachmentFrame = slot[1] - 1;
											}
											int[] info = buildingLayer.frames[attachmentSprite].getPart(attachmentFrame, 1);
											int slotX = px + slot[6] * scale / 100;
											int slotY = py + slot[7] * scale / 100;
											int left = slotX + info[6] * scale / 100;
											int top = slotY + info[7] * scale / 100;
											int rightX = info[6] * scale / 100 + slotX + info[4] * scale / 100;
											int bottom = info[7] * scale / 100 + slotY + info[5] * scale / 100;
											// items on the top slots are aligned to the highest slot
											if (slot[1] == 3 || slot[1] == 4) {
												top = stepY / 2 + anchor[3] + slotY - topY + info[7];
												bottom = stepY / 2 + anchor[3] + slotY - topY + info[7] + info[5];
											}
											addQuadCommand(4, 29, attachmentId * 10000 + row * 100 + col, slotY, attachmentSprite,
													attachmentFrame, slotX, slotY, left, top, rightX, bottom, 0, -1, 255, scale);
										}
									}
								}
							} else {
								addSpriteCommand(4, 29, part.typeId * 10000 + row * 100 + col, depth, spriteId, frame, px, py, -1,
										255, scale);
							}
						} else {
							addSpriteCommand(4, 29, part.typeId * 10000 + row * 100 + col, depth, spriteId, frame, px, py, 1, 255,
									scale);
							int commandId = part.typeId * 10000 + row * 100 + col;
							depth++;
							addSpriteCommand(4, 29, commandId, depth, spriteId, frame, px, py, 2, 255, scale);
						}
						// The whole type's base is queued once, at the last cell. Depths of -100
						// and -99 place it behind every part.
						if (row == grid.length - 1 && col == grid[row].length - 1) {
							frame = tile.getLevel();
							int typeSprite = type.maxCount;
							int baseY = py - tile.getElevation();
							// Types of 8 by 8 or larger also get the sprite of units[2]
							// underneath.
							if (type.width() >= 8 && type.height() >= 8) {
								addSpriteCommand(4, 29, row * 100 + 20000 + col, -100, units[2].maxCount, 0, px, baseY, -1, 255,
										scale);
							}
							if (!type.hasFlag(4194304)) {
								if (type.typeId != 55 && type.typeId != 56 && part.typeId != 184) {
									if (type.hasFlag(8388608)) {
										addSpriteCommand(4, 29, type.typeId * 10000 + row * 100 + col, -100, typeSprite, frame, px,
												baseY, 0, 255, scale);
										addSpriteCommand(4, 29, type.typeId * 10000 + row * 100 + col, -99, typeSprite, frame, px,
												baseY, 1, 255, scale);
									} else {
										addSpriteCommand(4, 29, type.typeId * 10000 + row * 100 + col, -100, typeSprite, frame, px,
												baseY, -1, 255, scale);
									}
								} else {
									addSpriteCommand(4, 29, type.typeId * 10000 + row * 100 + col, -100, typeSprite, frame, px,
											baseY, 0, 255, scale);
								}
							}
						}
					}
				}
			}
		}
		// sort and flush the queued commands of layer 4
		sortRow(4);
		drawCommands(g, 4, -1);
		// The queue for layer 4 is cleared after drawing, so the next call starts empty.
		commandCounts[4] = 0;
	}

	public final void drawTitleBar(Canvas g, String title, int centerX, int baseY) {
		int textColor = Canvas.rgb(73, 70, 68);
		SpriteFrame sprite = effectSheet.frames[77];
		short leftWidth = sprite.getFrameRect(20)[2];
		sprite.getFrameRect(21);
		short rightWidth = sprite.getFrameRect(22)[2];
		// The text is measured with size 10. Afterwards the canvas holds a new default Font, not
		// the one it held before.
		Font paint = g.getFont();
		int textWidth;
		try {
			Font sizedPaint = new Font(paint);
			sizedPaint.setSize(10);
			g.setFont(sizedPaint);
			textWidth = g.getFont().stringWidth(title);
		} catch (Exception e) {
			throw e;
		} finally {
			g.setFont(new Font());
		}
		// The bar is the text width plus 14 and never narrower than 30. A text 10 wide gives 24,
		// which is raised to 30.
		int barWidth = textWidth + 14;
		if (barWidth < 30) {
			barWidth = 30;
		}
		int left = centerX - barWidth / 2;
		sprite.draw(g, left, baseY, effectSheet.image, 20);
		int middleX = left + leftWidth;
		drawTileAt(g, middleX, baseY, sprite, 21, barWidth - leftWidth - rightWidth, -1);
		sprite.draw(g, barWidth - leftWidth - rightWidth + middleX, baseY, effectSheet.image, 22);
		sprite.draw(g, centerX, baseY, effectSheet.image, 23);
		TextRenderer.drawCaption(g, title, centerX, baseY - 21 + 8 + 1, 0, 0, textColor, 0, 34);
	}

	public final void drawLabelBox(Canvas g, String text, int x, int y, int width, int color) {
		// Frames 0 and 2 are the end caps and frame 1 is tiled between them. The text is fitted to
		// the middle width.
		short leftWidth = effectSheet.frames[109].getFrameRect(0)[2];
		effectSheet.frames[109].getFrameRect(1);
		short rightWidth = effectSheet.frames[109].getFrameRect(2)[2];
		effectSheet.frames[109].draw(g, x, y, effectSheet.images, 0);
		int middleX = x + leftWidth;
		drawTileAt(g, middleX, y, effectSheet.frames[109], 1, width - leftWidth - rightWidth, -1);
		effectSheet.frames[109].draw(g, middleX + (width - leftWidth - rightWidth), y, effectSheet.images, 2);
		g.setColor(color);
		TextRenderer.drawCaption(g, text, x + leftWidth, y + 2, width - leftWidth - rightWidth, 16.0F, color, 2, 34);
	}

	public final void drawNamedSlots(Canvas g, String leftName, String rightName) {
		int rightIndex = -1;
		int leftIndex = -1;
		// If a name appears more than once, the last match wins.
		for (int i = 0; i < buttonLabels.length; i++) {
			if (leftName != "" && buttonLabels[i].compareTo(leftName) == 0) {
				leftIndex = i;
			}
			rightIndex = rightName != "" && buttonLabels[i].compareTo(rightName) == 0 ? i : rightIndex;
		}
		int screenWidth = Renderer.getInstance().getScreenWidth();
		int screenHeight = Renderer.getInstance().getScreenHeight();
		int leftX = (Renderer.getInstance().getScreenWidth() - screenWidth) / 2 + 2;
		int rightX = screenWidth + (Renderer.getInstance().getScreenWidth() - screenWidth) / 2 - 35 - 2;
		// Both slots sit 42 pixels above the bottom edge. The right slot is 35 wide with a 2-pixel
		// margin.
		int slotY = screenHeight - 6 - 36;
		if (leftIndex != -1) {
			drawIcon(g, leftIndex, leftX, slotY, true);
		}
		if (rightIndex != -1) {
			drawIcon(g, rightIndex, rightX, slotY, false);
		}
	}

	public final void drawIcons(Canvas g, int[] icons) {
		int screenWidth = Renderer.getInstance().getScreenWidth();
		Renderer.getInstance().getScreenHeight();
		// The icon column is placed 35 pixels in from the right edge.
		drawIconsAt(g, icons, screenWidth - 35);
	}

	public final void drawIconsAt(Canvas g, int[] icons, int x) {
		drawBoard(g, icons, x, 32);
	}

	public static final int[] ZERO_LIST = { 0 };
	public static final int COLOR_DARK_GRAY = Canvas.rgb(79, 79, 79);
	public static final int COLOR_RED = Canvas.rgb(234, 52, 52);
	public static final int COLOR_WHITE = Canvas.rgb(255, 255, 255);
	public static int[] menuIndices = { 0, 3, 6, 7, 10 };
	public static final String SYMBOL_LT = String.valueOf('<');
	public static final String SYMBOL_QUESTION = String.valueOf('?');
	public static final String GLYPH_C = String.valueOf('C');
	public static final String GLYPH_H = String.valueOf('H');
	public static final String GLYPH_K = String.valueOf('K');
	public static final String GLYPH_H2 = String.valueOf('H');
	public static final int[] INDEX_LIST = { 0, 1, 2, 3, 5, 7, 8, 10, 12, 16, 17 };
	public SpriteSet backgroundSprites;
	public SpriteSet cursorSprites;
	public SpriteSet numberSprites;
	public SpriteSet extraSprites;
	public int frameCounter;
	public int effectTimer;
	public BattleScreen mapScreen;
	public GameMenuScreen menuScreen;
	private int[] coords = new int[2];

	/**
	 * Draws one 35x35 button per id, each 36 px below the last; a -1 entry is skipped but still
	 * keeps its slot. The renderer is reset and cleared before any button is drawn.
	 */
	public final void drawBoard(Canvas canvas, int[] ids, int x, int y) {
		Renderer.getInstance().reset();
		Renderer.getInstance().clear();
		int count = ids.length;

		for (int index = 0; index < count; ++index) {
			if (ids[index] != -1) {
				int left = x + index * 0;
				int top = y + index * 36;
				int textColor = COLOR_WHITE;
				int frame;
				// Ids not listed here use frame 8, which later also picks drawButton style 46
				// instead of a pressable style.
				if (ids[index] == 32) {
					frame = 0;
				} else if (ids[index] == 35) {
					frame = 1;
				} else if (ids[index] == 37) {
					frame = 2;
				} else if (ids[index] == 36) {
					frame = 3;
				} else if (ids[index] == 34) {
					frame = 4;
				} else if (ids[index] == 25) {
					frame = 5;
				} else if (ids[index] == 40) {
					frame = 6;
				} else if (ids[index] == 42) {
					frame = 10;
				} else if (ids[index] == 7) {
					frame = 12;
				} else {
					frame = 8;
				}

				// alert: blinking marker, enabled: button usable, locked: button drawn as locked
				boolean alert = false;
				boolean enabled = true;
				boolean locked = false;
				int[] rect = new int[] { left, top, 35, 35 };
				if (ids[index] != -1) {
					// Ids 3 and 1 skip all state checks, so they stay enabled, unlocked and
					// without alert, and use fixed frames 1 and 20.
					if (ids[index] != 3 && ids[index] != 1) {
						if (ids[index] == 40) {
							if (this.hasCard(7)) {
								locked = false;
							} else {
								locked = true;
							}
						} else if (ids[index] == 35) {
							if (BitFlags.has(this.saveData.values[6], 4096) && !BitFlags.has(this.saveData.values[6], 65536)) {
								alert = true;
							} else {
								alert = false;
							}

							if (BitFlags.has(this.saveData.values[6], 2048) && !BitFlags.has(this.saveData.values[6], 131072)) {
								alert = true;
							}

							for (int i = 0; i < this.units.length; ++i) {
								if (this.units[i] != null && this.units[i].status == 1 && this.units[i].upgraded) {
									alert = true;
									break;
								}
							}
						} else if (ids[index] == 37) {
							// With no home tile this button is forced locked, so it is drawn with
							// frame 11 and gets no markers.
							if (this.getFirstItem().owner == null) {
								alert = false;
								enabled = false;
								locked = true;
							} else {
								for (int i = 0; i < this.items.size(); ++i) {
									Unit fighter = this.items.elementAt(i);
									if (fighter.side == 0 && !BitFlags.has(fighter.statusFlags, 32) && fighter.isNew) {
										alert = true;
										break;
									}
								}
							}
						} else if (ids[index] == 36) {
							if (this.heroes[0].status == 1) {
								enabled = true;
							} else {
								enabled = false;
							}

							if (!enabled) {
								locked = true;
							} else {
								locked = false;
							}

							// The alert is only looked for while no unit is selected; if no unit
							// matches, the loop leaves alert false.
							if (enabled && this.currentJob == null) {
								int i = 0;

								while (true) {
									if (i >= this.heroes.length) {
										alert = false;
										break;
									}

									if (this.heroes[i] != null && this.heroes[i].status == 1 && (this.heroes[i].getGroup().kind != 1 || this.isActionable(this.heroes[i].actionId)) && this.heroes[i].isNew) {
										alert = true;
										break;
									}

									++i;
								}
							}
						} else if (ids[index] == 25) {
							for (int i = 0; i < this.buildingList.length; ++i) {
								if (this.buildingList[i] != null && this.buildingList[i].state == 1 && this.buildingList[i].getHealth() != 0 && this.buildingList[i].usable) {
									alert = true;
									break;
								}
							}
						} else if (ids[index] == 42) {
							// Progress bit 2 gates this whole button; without it the button is
							// locked and disabled with no alert, whatever the other bits say.
							if (BitFlags.has(this.saveData.values[6], 2)) {
								locked = false;
								enabled = true;
								if (!BitFlags.has(this.saveData.values[6], 32768)) {
									alert = true;
								}

								if (BitFlags.has(this.saveData.values[6], 4)) {
									if (BitFlags.has(this.saveData.values[6], 64)) {
										for (int i = 0; i < this.events.length; ++i) {
											if (this.events[i] != null && this.events[i].state == 1 && this.events[i].isNew) {
												alert = true;
												break;
											}
										}
									}

									for (int i = 0; i < this.bombs.length; ++i) {
										if (this.bombs[i] != null && this.bombs[i].state == 1 && this.bombs[i].locked) {
											alert = true;
											break;
										}
									}

									if (BitFlags.has(this.saveData.values[6], 128)) {
										for (int i = 0; i < this.buildings2.length; ++i) {
											if (this.buildings2[i] != null && this.buildings2[i].level == 1 && (this.buildings2[i].kind == 2 || this.buildings2[i].kind == 3) && this.buildings2[i].active) {
												alert = true;
												break;
											}
										}
									}
								}

								if (BitFlags.has(this.saveData.values[6], 128) && !BitFlags.has(this.saveData.values[6], 262144)) {
									alert = true;
								}

								if (this.cacheF.get() >= 3 && !BitFlags.has(this.saveData.values[6], 524288)) {
									locked = false;
									enabled = true;
									alert = true;
								}
							} else {
								locked = true;
								enabled = false;
								alert = false;
							}
						}
					}

					boolean pressable;
					// While the battle screen is current and its mode is non-zero, only id 3 stays
					// pressable. Other buttons are not dimmed; pressable only chooses style 25 or
					// 49.
					if (this.isCurrentPlayer(this.controller) && this.controller.mode != 0 && ids[index] != 3) {
						pressable = false;
					} else {
						pressable = enabled;
					}

					// The same test at 393 restores the draw mode, so a button that is disabled
					// but not locked never leaves the dimmed mode set for the next button.
					if (!enabled && !locked) {
						canvas.setBlend(0, 128, 127);
					}

					if (ids[index] == 3) {
						this.buttonSprites.frames[1].draw(canvas, left, top, this.buttonSprites.image, 0);
					} else if (ids[index] == 1) {
						this.buttonSprites.frames[20].draw(canvas, left, top, this.buttonSprites.image, 0);
					} else if (locked) {
						this.buttonSprites.frames[0].draw(canvas, left, top, this.buttonSprites.image, 11);
					} else if (ids[index] == 40) {
						this.buttonSprites.frames[0].draw(canvas, left, top, this.buttonSprites.image, frame);
						int pending = this.mapData.getStatus().getPendingCount();
						int color = COLOR_GRAY;
						if (pending > 0) {
							int highlight = COLOR_YELLOW;
						}

						if (pending > 0 && this.currentJob == null) {
							this.iconSprites.frames[0].draw(canvas, rect[0] + rect[2], rect[1] + rect[3] / 2, this.iconSprites.image);
						}

						int offsetY = 0;
						if (this.effectTimer > 0) {
							// The timer counts down from 20, so elapsed counts up from 0. While
							// elapsed is below 4 the number is raised 1 px; for example,
							// effectTimer 18 gives elapsed 2 and offsetY -1.
							int elapsed = 20 - this.effectTimer;
							if (elapsed < 4) {
								offsetY = -1;
							} else {
								offsetY = 0;
							}

							// The effect animation plays only while elapsed is still a valid frame
							// index.
							if (elapsed < this.effectSprites.frames[48].getFrameCount()) {
								this.effectSprites.frames[48].draw(canvas, rect[0] + rect[2] / 2, rect[1] + rect[3], this.effectSprites.image, elapsed);
							}
						}

						// The pending count is centred on the button, 24 px above its bottom edge.
						this.drawLabeledNumber(canvas, 20, "", (long) pending, SYMBOL_QUESTION, rect[2] / 2 + rect[0], rect[1] + rect[3] - 24 + offsetY, 0, 2);
					} else if (ids[index] != 3) {
						this.buttonSprites.frames[0].draw(canvas, left, top, this.buttonSprites.images, frame);
						if (ids[index] != 32) {
							if (ids[index] == 35) {
								if (this.mapRecords[0].selectedIndex == 1) {
									this.iconSprites.frames[1].draw(canvas, rect[0], rect[1] + rect[3] / 2, this.iconSprites.image);
								}

								if (this.mapRecords[3].selectedIndex == 1) {
									this.iconSprites.frames[1].draw(canvas, rect[0], rect[1] + rect[3] / 2, this.iconSprites.images);
								}

								if (this.mapRecords[5].selectedIndex == 1) {
									// frameCounter / 10 % 2 bobs the marker by 1 px every 10
									// frames: counters 0-9 give +0 and 10-19 give +1.
									this.buttonSprites.frames[45].draw(canvas, rect[0] - 20, rect[1] - 3 + this.frameCounter / 10 % 2, this.buttonSprites.image, 0);
								}

								if (this.mapRecords[8].selectedIndex == 1) {
									this.iconSprites.frames[1].draw(canvas, rect[0], rect[1] + rect[3] / 2, this.iconSprites.images);
								}

								if (this.mapRecords[15].selectedIndex == 1) {
									this.iconSprites.frames[1].draw(canvas, rect[0], rect[1] + rect[3] / 2, this.iconSprites.images);
								}
							} else if (ids[index] == 37) {
								boolean showMark = false;
								if (this.mapRecords[6].selectedIndex == 1) {
									showMark = true;
								}

								// selectedIndex 2 alone shows no mark; it only enables the group
								// scan. groupMembers is read in step with groups, so it needs at
								// least groups.length entries.
								if (this.mapRecords[6].selectedIndex == 1 || this.mapRecords[6].selectedIndex == 2) {
									for (int i = 0; i < this.bitmaps.length; ++i) {
										GroupRecord group = this.bitmaps[i];
										if (group.unitCount == 1 && !group.hasFlag(2)) {
											Vector members = this.cellUnits[i];

											for (int j = 0; j < members.size(); ++j) {
												Unit member = (Unit) members.elementAt(j);
												if (member.owner == null && member.equipSlots[0] == null) {
													showMark = true;
													break;
												}
											}

											if (showMark) {
												break;
											}
										}
									}
								}

								if (showMark) {
									this.buttonSprites.frames[46].draw(canvas, rect[0] - 20, rect[1] - 3 + this.frameCounter / 10 % 2, this.buttonSprites.image, 0);
								}
							} else if (ids[index] == 36) {
								if (this.mapRecords[1].selectedIndex == 1) {
									this.buttonSprites.frames[47].draw(canvas, rect[0] - 20, rect[1] - 3 + this.frameCounter / 10 % 2, this.buttonSprites.image, 0);
								}
							} else if (ids[index] == 34) {
								if (this.mapRecords[7].selectedIndex == 1) {
									this.iconSprites.frames[0].draw(canvas, rect[0] + rect[2], rect[1] + rect[3] / 2, this.iconSprites.images);
								}

							} else if (ids[index] != 25) {
								if (ids[index] == 42) {
									if (this.mapRecords[16].selectedIndex == 1) {
										this.iconSprites.frames[1].draw(canvas, rect[0], rect[1] + rect[3] / 2, this.iconSprites.images);
									}

									if (this.mapRecords[17].selectedIndex == 1) {
										this.iconSprites.frames[1].draw(canvas, rect[0], rect[1] + rect[3] / 2, this.iconSprites.images);
									}

									if (this.mapRecords[18].selectedIndex == 1) {
										this.iconSprites.frames[1].draw(canvas, rect[0], rect[1] + rect[3] / 2, this.iconSprites.images);
									}

									boolean showMark = false;
									if (BitFlags.has(this.saveData.values[6], 16)) {
										for (int i = 0; i < this.effects.length; ++i) {
											SaveState saveState = this.effects[i];
											if (saveState.state != 0 && saveState.isActive()) {
												showMark = true;
												break;
											}
										}
									}

									if (showMark) {
										this.buttonSprites.frames[48].draw(canvas, rect[0] - 20, rect[1] - 3 + this.frameCounter / 10 % 2, this.buttonSprites.image, 0);
									}
								} else if (ids[index] != 7) {
									TextRenderer.drawCaption(canvas, buttonLabels[ids[index]], left, top, 35.0F, 35.0F, COLOR_BLACK, 0, 34);
								}
							}
						}
					}

					if (!enabled && !locked) {
						canvas.setBlend(0, 255, 0);
					}

					// Frames 8, 9 and 11 or more always use style 46, whatever pressable says. The
					// tag 0xd0000 is ORed with the id, so ids below 0x10000 keep the tag bits
					// intact.
					if (frame != 8 && frame != 9 && frame < 11) {
						if (pressable) {
							Renderer.drawButton(canvas, 25, left, top, 35, 35, 0xd0000 | ids[index], Font.get("8"));
						} else {
							Renderer.drawButton(canvas, 49, left, top, 35, 35, 0xd0000 | ids[index], Font.get("8"));
						}
					} else {
						Renderer.drawButton(canvas, 46, left, top, 35, 35, 0xd0000 | ids[index], Font.get("8"));
					}

					if (ids[index] == 34) {
						int pendingCount = 0;

						// The badge shows how many requirements have requiredLevel 2 and is drawn
						// only when that count is above zero.
						for (int i = 0; i < this.animations.length; ++i) {
							if (this.animations[i] != null && this.animations[i].requiredLevel == 2) {
								++pendingCount;
							}
						}

						if (pendingCount > 0) {
							this.buttonSprites.frames[4].draw(canvas, left + 17, top + 12, this.buttonSprites.image, 0);
							this.drawLabeledNumber(canvas, 21, "", pendingCount, "", left + 17, top + 12, 0, 34);
						}
					}

					// The alert marker is drawn last so it sits above the button and its badges.
					if (alert) {
						this.iconSprites.frames[45].draw(canvas, left, top, this.iconSprites.image, this.frameCounter / 10 % 2);
					}
				}
			}
		}

	}

	@Override
	protected final boolean isActionable(int actionId) {
		boolean present;
		if (this.saveData == null) {
			present = false;
		} else {
			GameLoop manager = GameLoop.getInstance();
			present = false;

			try {
				boolean found = false;

				// Scenes are walked from the top of the stack down.
				for (int i = manager.getSceneCount() - 1; i >= 0; --i) {
					BaseScene scene = manager.getScene(i);
					if (scene.isActive() && scene == this.controller) {
						found = true;
						break;
					}
				}

				if (!found) {
					return false;
				}

				// For actions 1, 2 and 8 it is not enough for the battle screen to be visible
				// somewhere.
				if (actionId == 1 || actionId == 2 || actionId == 8) {
					// the battle screen must be the topmost visible scene, closing popups aside
					for (int i = manager.getSceneCount() - 1; i >= 0; --i) {
						BaseScene scene = manager.getScene(i);
						if (!scene.isActive() || scene.getSceneId() == 4 && ((GameMenuScreen) scene).isClosing()) {
							continue;
						}

						return scene == this.controller;
					}

					return false;
				}

				return true;
			} catch (Exception e) {
			}
		}

		return present;
	}

	// Checks whether the building can be placed with its bottom-right cell at the given position.
	public final boolean canPlaceAt(final TileGrid grid, final int buildingIndex, final int centerX, final int centerY) {
		final Tile[][] map = grid.tiles;
		final Building original = this.units[buildingIndex];
		if (original == null) {
			return false;
		}
		for (int i = 0; i < original.effectGrid.length; ++i) {
			for (int j = 0; j < original.effectGrid[i].length; ++j) {
				Building child;
				// A -1 entry means the cell is checked as the placed building itself; any other
				// value indexes buildings.
				if (original.effectGrid[i][j] == -1) {
					child = original;
				} else {
					child = this.units[original.effectGrid[i][j]];
				}
				// The footprint is anchored so its last row and column land on the given cell. For
				// example, a 2x3 effectGrid at (10, 5) covers columns 8-10 and rows 4-5. Any cell
				// off the grid rejects the whole placement.
				final int col = centerX - (original.effectGrid[i].length - 1) + j;
				final int row = centerY - (original.effectGrid.length - 1) + i;
				if (!grid.inBounds(col, row)) {
					return false;
				}
				final Tile tile = map[row][col];
				// A building on the tile takes precedence over the terrain. Flag 2048 on the
				// placed building, or an empty tile, falls back to the top terrain.
				Building building = tile.getTerrain();
				if (tile.getBuildingAt() != null) {
					building = tile.getBuildingAt().getType();
				}
				if (building == null || original.hasFlag(2048)) {
					building = tile.getTopTerrain();
				}
				// Tier 6 over unlocked top terrain skips every check for that cell.
				if (original.tier != 6 || !tile.getTopTerrain().isUnlocked()) {
					if (original.hasFlag(256)) {
						if (building.hasFlag(256)) {
							return false;
						}
						if (tile.getBuilding() != null) {
							return false;
						}
					}
					if (building == null) {
						return false;
					}
					// Cells with flag 1048576 accept only typeIndex 201, and every other cell
					// rejects 201.
					if (child.hasFlag(1048576)) {
						if (building.key != 201) {
							return false;
						}
					} else {
						if (building.hasFlag(2) && !building.hasFlag(2048)) {
							return false;
						}
						if (child.hasFlag(2097152) && !building.hasFlag(256)) {
							return false;
						}
						if (child.hasFlag(2097152) && tile.isSolid() && tile.getTileFlagsB() == 0 && (tile.getTileFlagsB() == 0)) {
							return false;
						}
						if (!child.hasFlag(2097152) && building.hasFlag(256) && !building.hasFlag(2)) {
							return false;
						}
						if (building.hasFlag(262144)) {
							return false;
						}
						if (building.key == 201) {
							return false;
						}
						if (original.hasFlag(256)) {
							if (!building.hasFlag(2048)) {
								return false;
							}
							if (building.hasFlag(256) && original.width() < building.width()) {
								return false;
							}
						}
						if (original.hasFlag(1024) && building.hasFlag(1024)) {
							return false;
						}
						for (int k = 0; k < grid.effects.size(); ++k) {
							final Effect effect = grid.effects.elementAt(k);
							// Effects with cardIndex -1 never block; any other effect on this cell
							// does.
							if (effect.cardIndex == -1) {
								continue;
							}
							final int gridPos[] = grid.toCell(effect.posX, effect.posY);
							if (col == gridPos[0] && row == gridPos[1]) {
								return false;
							}
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * Stops at the first false condition; an empty list gives true.
	 */
	public final boolean allValid(final int list[][]) {
		boolean valid = true;
		for (int i = 0; i < list.length && (valid = this.evaluateCondition(list[i])); ++i) {
		}
		return valid;
	}

	private int[] slotPosition;

	// Start and end of one slot when the range is split into equal slots with 2-pixel gaps.
	public final int[] slotPositions(final int x1, final int x2, final int index, final int total) {
		// With x1=0, x2=100 and total=3, div is (100 - 4) / 3 = 32, so index 1 spans 34 to 66.
		// Pixels left over after integer division fall at the end. If total is 0 this throws
		// ArithmeticException. The one shared array is overwritten by every call.
		final int div = (x2 - x1 - (total - 1) * 2) / total;
		this.slotPosition[0] = (div + 2) * index + x1;
		this.slotPosition[1] = this.slotPosition[0] + div;
		return this.slotPosition;
	}

	/**
	 * A new array is stored in coords on every call. For x=4, y=2, width=6 and height=3, a false
	 * condition gives (4, 2) and a true one gives (6, 3). Integer division truncates toward zero.
	 */
	public final int[] computeCoords(final int x, final int y, final int width, int height, boolean condition) {
		final int h1 = y * 2 + x;
		final int h1b = y - x / 2;
		final int h2 = height * 2 + width;
		final int h2b = height - width / 2;
		this.coords = new int[2];
		if (condition) {
			this.coords[0] = h2 / 2 - h1b;
			this.coords[1] = (h1b + h2 / 2) / 2;
		} else {
			this.coords[0] = h1 / 2 - h2b;
			this.coords[1] = (h1 / 2 + h2b) / 2;
		}
		return this.coords;
	}


    private int[] tempPoint = new int[3];
    private int[] labelRect = new int[4];

    /**
     * Returns the screen point for a unit on a tile. The third entry is always 0. The returned
     * array is the shared tempPoint buffer and is overwritten by the next call.
     */
    public final int[] computeTileOffset(app.battle.TileGrid grid, int tileX, int tileY, int direction, int count, app.battle.Unit unit, int buildingIndex) {
        Tile[][] tileArray = grid.tiles;
        if (count > 0) {
            int i = Integer.MAX_VALUE;
            int minOrder = 0;
            int matches = 0;
            for (int i2 = 0; i2 < this.items.size(); i2++) {
                app.battle.Unit unit2 = this.items.elementAt(i2);
                // Only other units placed on the same tile with an assigned order take part. The
                // lowest order and its facing are kept for the check below.
                if (unit2 != unit && unit2.tileCol != -1 && unit2.tileCol == tileX && unit2.tileRow == tileY && unit2.order != -1) {
                    if (unit2.order < i) {
                        i = unit2.order;
                        minOrder = unit2.facing;
                    }
                    if ((unit2.facing == direction && unit2.order < count) || unit2.order == 0) {
                        matches++;
                    }
                }
            }
            // A lone unit at order 0 or 1 facing another way still takes one slot, so this unit is
            // pushed off the tile centre.
            if (matches == 0 && i <= 1 && minOrder != direction) {
                matches = 1;
            }
            // Inside this branch count is positive, so it becomes the number of matches, or 1 when
            // nothing matched. From here on, count is never 0 unless the building adjustment below
            // brings it there.
            count = (matches != 0 || count == 0) ? matches : 1;
        }
        Building baseBld = buildingIndex >= 0 ? this.units[buildingIndex] : null;
        int cycleTime = 0;
        if (baseBld != null) {
            // Multi-cell buildings absorb one slot per extra grid cell. The result is floored at
            // 0.
            count = max(count - (baseBld.requireGrid.length - 1), 0);
            cycleTime = baseBld.cycleTime;
        }
        int[][] tmpCurve = stepOffsets[cycleTime];
        // The neighbour in the given direction is clamped to the grid edge, so border tiles never
        // index out of range.
        int tmpXOfs = clampInt(dirOffsets[direction][1] + tileY, 0, grid.getRows() - 1);
        int tmpYOfs = clampInt(dirOffsets[direction][0] + tileX, 0, grid.getColumns() - 1);
        int[] xy = tileArray[tmpXOfs][tmpYOfs].getOffsetPosition(4);
        // With cycleTime 0 the unit's own tile is used instead of the neighbour.
        if (cycleTime == 0) {
            int tmpXOfs2 = clampInt(tileY, 0, grid.getRows() - 1);
            int tmpYOfs2 = clampInt(tileX, 0, grid.getColumns() - 1);
            xy = grid.tiles[tmpXOfs2][tmpYOfs2].getOffsetPosition(4);
        }
        // Slots past the end of the curve reuse its last point.
        int[] tmpCurvePoints = tmpCurve[min(count, tmpCurve.length - 1)];
        int tmpX = 0;
        int tmpY = 0;
        // Rotates the curve point by quarter turns. Direction 0 keeps it, 1 turns it 90 degrees, 2
        // turns it 180 degrees, and any other value turns it 270 degrees.
        if (direction == 0) {
            tmpX = tmpCurvePoints[0];
            tmpY = tmpCurvePoints[1];
        } else if (direction == 1) {
            tmpX = -tmpCurvePoints[1];
            tmpY = tmpCurvePoints[0];
        } else if (direction == 2) {
            tmpX = -tmpCurvePoints[0];
            tmpY = -tmpCurvePoints[1];
        } else {
            tmpX = tmpCurvePoints[1];
            tmpY = -tmpCurvePoints[0];
        }
        // Isometric projection of the rotated offset: screen x is 4*(x - y) and screen y is 2*(x +
        // y), so an offset of (3, 1) moves the point by (+8, +8) from the tile's screen position.
        int tmpX2 = xy[0] + (tmpX * 2 * 2) - (tmpY * 2 * 2);
        int s = xy[1] + (tmpX * 2) + (tmpY * 2);
        this.tempPoint[0] = tmpX2;
        this.tempPoint[1] = s;
        this.tempPoint[2] = 0;
        return this.tempPoint;
    }

    public final int[] drawFrame(Canvas canvas, float x, float y, float width, float height) {
        int[][] tmpRegion = this.boardSprites.frames[6].getParts(1);
        this.boardSprites.frames[6].drawPart(canvas, x, y, this.boardSprites.images, 1, 0);
        // A three-part horizontal frame: the left cap, a middle part stretched to fill the width
        // between the caps, and the right cap. Entry 4 of each part is its width. The height
        // argument is only echoed in the new array returned.
        drawUiSprite(canvas, x + tmpRegion[0][4], y, (width - tmpRegion[0][4]) - tmpRegion[2][4], tmpRegion[1][5], this.boardSprites.frames[6], 1, 1, tmpRegion[1][2], tmpRegion[1][3], tmpRegion[1][4], tmpRegion[1][5]);
        this.boardSprites.frames[6].drawPart(canvas, (x + width) - tmpRegion[2][4], y, this.boardSprites.images, 1, 2);
        return new int[]{(int) x, (int) y, (int) width, (int) height};
    }

    public final int[] drawLabel(Canvas gg, String text, int x, int y, boolean selected, int padding, boolean colored, BaseScene scene, int colorFrame) {
        int oldColor = gg.getColor();
        Font font = gg.getFont();
        if (!NetworkState.usesDefaultFont()) {
            font.setSize(10);
        }
        int textWidth = font.stringWidth(text);
        int textHeight = font.getHeight();
        int[] bBox = {x - textWidth / 2, y};
        int textColor = gg.getColor();
        // The highlight box is padded horizontally by padding and vertically by 1 pixel. The
        // returned shared labelRect always describes this box, even when it is not drawn.
        if (selected) {
            gg.setColor(colorCyan);
            gg.fillRect(bBox[0] - padding, bBox[1] - 1, (padding * 2) + textWidth, textHeight + 2);
        }
        if (selected) {
            gg.setColor(oldColor);
        } else {
            gg.setColor(textColor);
        }
        gg.drawString(Font.get("10,,"), text, bBox[0], bBox[1]);
        if (colored && isCurrentPlayer(scene)) {
            // The frame index wraps by the sheet's frame count, so any non-negative counter works.
            this.effectSheet.drawSprite(gg, bBox[0] + textWidth + padding + 7, bBox[1] + 6, 0, colorFrame % this.effectSheet.frames[0].getFrameCount());
        }
        gg.setColor(textColor);
        this.labelRect[0] = bBox[0] - padding;
        this.labelRect[1] = bBox[1] - 1;
        this.labelRect[2] = (padding * 2) + textWidth;
        this.labelRect[3] = textHeight + 2;
        return this.labelRect;
    }

    public final int[] spriteRect(SpriteFrame sprite, int dx, int dy, int state) {
        short[] info = sprite.getFrameRect(state);
        this.bounds[0] = info[0] + dx;
        this.bounds[1] = info[1] + dy;
        this.bounds[2] = info[2];
        this.bounds[3] = info[3];
        return this.bounds;
    }

    public final int[] scaledSpriteRect(SpriteFrame sprite, int dx, int dy, int state, int scale) {
        short[] info = sprite.getFrameRect(state);
        // Scale is a percentage, so 150 enlarges by half. Integer division truncates toward zero,
        // so -7 at 50 gives -3. Both rect methods return the shared bounds array.
        this.bounds[0] = ((info[0] * scale) / 100) + dx;
        this.bounds[1] = ((info[1] * scale) / 100) + dy;
        this.bounds[2] = (info[2] * scale) / 100;
        this.bounds[3] = (info[3] * scale) / 100;
        return this.bounds;
    }

    public final Vector<app.battle.Building> collectVisibleBuildings() {
        Vector<app.battle.Building> result = new Vector<>();
        TileGrid grid = this.mapData.getCurrentPage();
        for (int i = 0; i < grid.buildings.size(); i++) {
            app.battle.Building newBld = grid.buildings.elementAt(i);
            // Linked buildings are added right after their owner without their own visibility
            // check. Null links are skipped.
            if (newBld.getResolvedType() != null && newBld.getResolvedType().hasFlag(0x80000) && grid.isVisible(newBld.col, newBld.row)) {
                result.addElement(newBld);
                for (int j = 0; j < newBld.garrison.length; j++) {
                    app.battle.Building clone = newBld.garrison[j];
                    if (clone != null) {
                        result.addElement(clone);
                    }
                }
            }
        }
        return result;
    }

    public final boolean needsPlayerUpdate() {
        // A null archive counts as no flag set.
        return hasUnlockedLevel() || (this.archive != null && this.archive.values[14] != 0);
    }

    // Insertion keeps the result ordered by index.
    public final Vector<Product> collectSortedTroops() {
        Vector<Product> result = new Vector<>();
        for (int i = 0; i < this.blockers.length; i++) {
            // Slot 0 is always included when present. Other slots need state 2. The strict
            // comparison places equal indexes after existing ones, so ties keep slot order.
            if (this.blockers[i] != null && (i == 0 || this.blockers[i].state == 2)) {
                boolean inserted = false;
                for (int j = 0; j < result.size(); j++) {
                    Product tempRecord = result.elementAt(j);
                    if (this.blockers[i].index < tempRecord.index) {
                        result.insertElementAt(this.blockers[i], j);
                        inserted = true;
                        break;
                    }
                }
                if (!inserted) {
                    result.addElement(this.blockers[i]);
                }
            }
        }
        return result;
    }

    public final Vector<Product> collectSortedTroopsNoHero() {
        Vector<Product> result = new Vector<>();
        for (int i = 0; i < this.blockers.length; i++) {
            // Same ordering as collectSortedTroops, but slot 0 is always left out.
            if (this.blockers[i] != null && i != 0 && this.blockers[i].state == 2) {
                boolean inserted = false;
                for (int j = 0; j < result.size(); j++) {
                    Product productDef = result.elementAt(j);
                    if (this.blockers[i].index < productDef.index) {
                        result.insertElementAt(this.blockers[i], j);
                        inserted = true;
                        break;
                    }
                }
                if (!inserted) {
                    result.addElement(this.blockers[i]);
                }
            }
        }
        return result;
    }

    public final int getCurrency() {
        return this.saveData.values[41];
    }

    public final void addGold() {
        this.saveData.values[41] = min(this.saveData.values[41] + 10, Integer.MAX_VALUE);
    }

    public final int countUnreadMessages() {
        int count = 0;
        for (int i = 0; i < this.armyList.size(); i++) {
            if (!this.armyList.elementAt(i).flagged) {
                count++;
            }
        }
        return count;
    }

    public final int countQueuedItems() {
        int count = 0;
        for (int i = 0; i < this.groupLists.length; i++) {
            count += this.groupLists[i].size();
        }
        // One is added on top of all queued entries, so empty groups still count 1.
        return count + 1;
    }

    public final int totalProduction() {
        int total = 0;
        for (int i = 0; i < this.groupLists.length; i++) {
            Vector vector = this.groupLists[i];
            for (int j = 0; j < vector.size(); j++) {
                // Each queued entry is an int[] whose first element indexes productDefs.
                int[] byteData = (int[]) vector.elementAt(j);
                total += this.productDefs[byteData[0]].production;
            }
        }
        int total2 = total + computeProgressPercent();
        // A negative sum is reported as 0.
        return total2 >= 0 ? total2 : 0;
    }

    public final int computeProgressPercent() {
        int percent = 0;
        if (this.currentJob != null) {
            // Elapsed share of duration*20 ticks, where longValues[8] is the amount still
            // remaining. For example, duration 30 gives 600 ticks, and 150 remaining gives
            // (450*100)/600 = 75. Duration must be nonzero, or the long division throws
            // ArithmeticException.
            int value = (int) ((this.currentJob.rewardLong * 20L - this.saveData.longs[8]) * 100L / (this.currentJob.rewardLong * 20L));
            // Remaining more than the total would give a negative value, which is reported as 0.
            if (value >= 0) {
                percent = value;
            }
        }
        return percent;
    }

    public final void resetSlotFlags() {
        for (int i = 0; i < this.blocks.length; i++) {
            if (this.blocks[i] != null) {
                this.blocks[i].unlocked = false;
            }
        }
        for (int i = 0; i < this.buildingList.length; i++) {
            if (this.buildingList[i] != null) {
                this.buildingList[i].counter = 0;
            }
        }
    }

    public final int drawNumberCentered(Canvas g, int spriteIndex, int x, int y, int first, int second, int flags) {
        int[] metric = this.digitSprites.frames[spriteIndex].getPart(0, 0);
        int digitWidth = metric[4];
        int digitHeight = metric[5];
        int signWidth = this.digitSprites.frames[spriteIndex].getFrameRect(20)[2];
        // The width covers both numbers, the separator frame 20, and 2 pixels of spacing: 1 pixel
        // before the separator and 1 pixel after it.
        int totalWidth = (digitWidth * digitCount(first)) + (digitWidth * digitCount(second)) + signWidth + 2;
        // Bit 2 centres horizontally, bit 4 right-aligns, bit 32 centres vertically, and bit 64
        // aligns to the bottom. The adjusted left x is returned.
        if ((flags & 2) != 0) {
            x -= totalWidth / 2;
        } else if ((flags & 4) != 0) {
            x -= totalWidth;
        }
        if ((flags & 32) != 0) {
            y -= digitHeight / 2;
        } else if ((flags & 64) != 0) {
            y -= digitHeight;
        }
        drawLabeledNumber(g, spriteIndex, "", first, "", x, y, 0, 1);
        int x2 = x + (digitCount(first) * digitWidth);
        this.digitSprites.frames[spriteIndex].draw(g, x2 + 1, y - 1, this.digitSprites.images, 20);
        drawLabeledNumber(g, spriteIndex, "", second, "", x2 + signWidth + 2, y, 0, 1);
        return x;
    }

    public final int drawScoreText(Canvas g, int spriteIndex, String prefix, long value, String suffix, int x, int y, int anchor, int scale) {
        int[] metric = this.digitSprites.frames[spriteIndex].getPart(0, 0);
        int digitWidth = (metric[4] * scale) / 100;
        int digitHeight = (metric[5] * scale) / 100;
        boolean negative = value < 0;
        if (negative) {
            value *= -1;
        }
        long divisor = 1;
        long digitCount = 1;
        // Finds the largest power of ten not above value. For 4071 this gives divisor 1000 and
        // digitCount 4, and the loop below draws frames 4, 0, 7, 1. A value of 0 draws a single 0.
        for (long temp = value; temp / 10 > 0; temp /= 10) {
            divisor *= 10;
            digitCount++;
        }
        // The width counts a sign slot for negatives even when the sheet has no minus frame, which
        // leaves a blank cell there.
        long totalWidth = digitWidth * ((prefix.length() + digitCount + suffix.length()) + (negative ? 1 : 0));
        if ((anchor & 2) != 0) {
            x = (int) (x - (totalWidth / 2));
        } else if ((anchor & 4) != 0) {
            x = (int) (x - totalWidth);
        }
        if ((anchor & 32) != 0) {
            y -= digitHeight / 2;
        } else if ((anchor & 64) != 0) {
            y -= digitHeight;
        }
        int drawX = x;
        for (int i = 0; i < prefix.length(); i++) {
            char c = prefix.charAt(i);
            // Prefix and suffix characters map to frame c - '0'. Spaces keep their width but draw
            // nothing.
            if (c != ' ') {
                drawScaledFrames(g, drawX, y, this.digitSprites.frames[spriteIndex], c - '0', scale);
            }
            drawX += digitWidth;
        }
        if (negative && this.digitSprites.frames[spriteIndex].getFrameCount() > 13) {
            drawScaledFrames(g, drawX, y, this.digitSprites.frames[spriteIndex], 13, scale);
            drawX += digitWidth;
        }
        for (int i2 = 0; i2 < digitCount; i2++) {
            drawScaledFrames(g, drawX, y, this.digitSprites.frames[spriteIndex], (int) (value / divisor), scale);
            value %= divisor;
            divisor /= 10;
            drawX += digitWidth;
        }
        for (int i3 = 0; i3 < suffix.length(); i3++) {
            char c2 = suffix.charAt(i3);
            if (c2 != ' ') {
                drawScaledFrames(g, drawX, y, this.digitSprites.frames[spriteIndex], c2 - '0', scale);
            }
            drawX += digitWidth;
        }
        return x;
    }

    public final int drawTimeLabel(Canvas g, long totalSeconds, int x, int y) {
        int digitWidth = this.digitSprites.frames[12].getPart(0, 0)[4];
        // Only whole minutes are shown, so 125 seconds draws 2. The label ends 10 pixels left of
        // x, and frame 2 of sheet 17 follows the digits.
        long minutes = totalSeconds / 60;
        int x2 = x - ((digitCount(minutes) * digitWidth) + 10);
        drawPlainNumber(g, 12, minutes, x2, y + 1, 1);
        int x3 = x2 + (digitWidth * digitCount(minutes));
        this.digitSprites.frames[17].draw(g, x3, y + 1, this.digitSprites.images, 2);
        return x2;
    }

    public final long nextTimerTick(long delta) {
        // The timer moves forward by delta but never past the current time. A timer already at or
        // ahead of now is left unchanged. For example, a timer at 100 with delta 30 and now at 115
        // becomes 115.
        if (this.timer.getValue() >= getCurrentTime()) {
            return this.timer.getValue();
        }
        this.timer = new Timer(minLong(this.timer.getValue() + delta, getCurrentTime()));
        return this.timer.get();
    }

    public final Vector<Energy> findCardsFor(Building building) {
        Vector<Energy> result = new Vector<>();
        for (int i = 0; i < this.beacons.length; i++) {
            if (this.beacons[i] != null && this.beacons[i].type == 4 && this.beacons[i].targetId == building.prereq && this.beacons[i].status == 1) {
                result.addElement(this.beacons[i]);
            }
        }
        return result;
    }

    /**
     * One-shot: a pending clip canvas receives the bottom 120-pixel band of the city background
     * and is returned in place of the given canvas. It is cleared so later calls return their
     * argument unchanged.
     */
    public final Canvas flushPendingCanvas(Canvas canvas) {
        if (this.clipCanvas != null) {
            Renderer renderer = Renderer.getInstance();
            int unit = renderer.getMarginX();
            int i = unit - this.clipCanvas.getTranslateX();
            this.clipCanvas.drawRegion(this.cityBackground, i, renderer.getHeight() - 120, renderer.getWidth() - (unit * 2), (float) 120, i + canvas.getTranslateX(), (renderer.getHeight() - 120) + canvas.getTranslateY(), (240 + (unit * 2)) - (unit * 2), 120);
            canvas = this.clipCanvas;
            this.clipCanvas = null;
        }
        return canvas;
    }

    public final void drawSpriteQuad(int dstX, int dstY, int dstW, int dstH, int layer, int color, int width, int height) {
        addSpriteCommandFull(dstX, dstY, dstW, dstH, layer, color, width, height, width, dstH, width, dstH, 0, -1, 255);
    }

    public final void drawSpriteQuadWithIndex(int dstX, int dstY, int dstW, int dstH, int layer, int color, int width, int height, int flip, int alpha, int rgb) {
        addSpriteCommandRaw(dstX, dstY, dstW, dstH, layer, color, width, height, width, dstH, width, dstH, 0, flip, alpha, rgb);
    }

    public final void addCostEntry(Vector commands, int index, int type, int id, int frame) {
        // The entry records the sheet's frame count at the time it is queued.
        commands.addElement(new int[]{6, 0, frame, index, this.cardBackSprites.frames[index].getFrameCount(), type, id, 100});
    }

    public final void addProductionEntry(Vector commands, int index, int type, int id, int frame, int color, int flip) {
        commands.addElement(new int[]{15, 0, color, index, this.cardSheet2.frames[index].getFrameCount(), type, id, frame, flip});
    }

    public final void drawWoodIcon(Canvas gg, int x, int y) {
        this.cardBackSprites.frames[3].draw(gg, x, y, this.cardBackSprites.images, 7);
    }

    public final void drawIconRow(Canvas g, int x, int y, int row) {
        for (int i = 0; i < 5; i++) {
            int state = 2;
            // Icons 0 through row use state 0 and the rest use state 2. A row of -1 dims all five,
            // and a row of 4 or more lights all five.
            if (i <= row) {
                state = 0;
            }
            this.effectSheet.frames[187].draw(g, (i * 5) + x, y, this.effectSheet.images, state);
        }
    }

    public final void drawSheetFrames(Canvas g, int index, int baseX, int baseY, int attack) {
        int[][] leftPart = this.leftPanel.frames[index].getParts(attack);
        for (int i = 0; i < leftPart.length; i++) {
            // Parts whose second entry is negative are skipped.
            if (leftPart[i][1] >= 0) {
                this.leftPanel.frames[index].drawPart(g, baseX, baseY, this.leftPanel.images, attack, i);
            }
        }
    }

    public final void drawProgressBar(Canvas gg, int x, int y, int current, int total, int flip) {
        this.effectSheet.drawSprite(gg, x, y, 114, flip);
        // The fill is in thousandths, capped at 1000. Total must be nonzero, and current*1000 must
        // fit in an int.
        drawSpriteLayers(gg, x, y, this.effectSheet.frames[115], this.effectSheet.images, flip, min((current * 1000) / total, 1000));
    }

    public final void drawBuildingGrid(Canvas g, Building baseBld, int x, int y, int gridID) {
        int[][] gridRef = baseBld.effectGrid;
        // Assumes a rectangular effect grid, since the width comes from row 0. Each column steps
        // (+30, +15) and each row steps (-30, +15). For a 2x2 grid the first cell is at (x, y -
        // 30) and the last is at (x, y).
        if (baseBld.cols * baseBld.rows > 1) {
            gridRef = baseBld.effectGrid;
        }
        int startScreenY = (x - ((gridRef[0].length - 1) * 30)) + ((gridRef.length - 1) * 30);
        int startScreenX = (y - ((gridRef[0].length - 1) * 15)) - ((gridRef.length - 1) * 15);
        for (int i = 0; i < gridRef.length; i++) {
            for (int col = 0; col < gridRef[i].length; col++) {
                this.cardBackSprites.frames[3].draw(g, ((startScreenY + (col * 30)) - (i * 30)), startScreenX + (col * 15) + (i * 15), this.cardBackSprites.images, gridID);
            }
        }
    }

    public final void drawSelectedTile(Canvas g, Building baseBld, int x, int y, int gridID, int scale) {
        int[][] gridRef = baseBld.effectGrid;
        if (baseBld.cols * baseBld.rows > 1) {
            gridRef = baseBld.effectGrid;
        }
        int startScreenY = (x - ((gridRef[0].length - 1) * 30)) + ((gridRef.length - 1) * 30);
        int startScreenX = (y - ((gridRef[0].length - 1) * 15)) - ((gridRef.length - 1) * 15);
        for (int i = 0; i < gridRef.length; i++) {
            for (int col = 0; col < gridRef[i].length; col++) {
                int screenX = ((startScreenY + (col * 30)) - (i * 30));
                int screenY = (startScreenX + (col * 15)) + (i * 15);
                // Only the first occupied cell, in row-major order, is drawn before returning.
                if (gridRef[i][col] != -1) {
                    Building building = this.units[gridRef[i][col]];
                    // The per-cell countGrid frame overrides gridID only for cells owned by
                    // another building.
                    int bID = building != baseBld && baseBld.countGrid[i][col] != -1 ? baseBld.countGrid[i][col] : gridID;
                    drawScaledFrames(g, screenX, screenY, this.buildingLayer.frames[building.maxCount], bID, scale);
                    return;
                }
            }
        }
    }
	public static final int[] ZERO_VALUES = {0};
	public static final String LETTER_H = String.valueOf('H');
	public Panel panel;

	/**
	 * Serializes the live game state into numbered saveData blobs and stores it as record saveSlot
	 * + 1 of record store 0. Every field read here must be non-null except those with explicit
	 * null handling: currentState, currentJob, activeEntry, bonusList and completedOrders.
	 * progress moves in steps of 10, from 0 to 460.
	 */
	@Override
	public final void saveState(boolean autoSave) {
		// 标志位49为1时不进行自动存档
		if (saveData.values[49] == 1) {
			// The skip applies only to automatic saves; a call with autoSave false always
			// proceeds.
			if(autoSave)
			return;
		}

		ByteArrayOutputStream stream = null;
		RecordStore session = null;
		// This is set before the try block, so the timer restarts even when the save fails.
		autoSaveTimer = 20;
		try {
			progress = 0;
			// 开始进行存档
			saveData.values[20] = 109;
			archive.values[18] = 109;
			saveData.longs[0] = timer.get();

			// 保存标志
			saveData.values[17] = cacheA.get();
			saveData.values[18] = cacheB.get();
			saveData.values[34] = cacheC.get();
			saveData.values[24] = bonusTimer.get();
			saveData.values[25] = cacheE.get();
			saveData.values[22] = cacheF.get();
			saveData.values[23] = cacheG.get();

			progress = 10;
			// This assigns the array itself, so tables[0] and cardCounts share one array
			// afterwards.
			saveData.children[0].values = cardCounts;

			progress = 20;
			if (gameListeners == null) gameListeners = new Vector();
			
			progress = 30;
			stream = new ByteArrayOutputStream();
			// Each array section starts with the full array length, null slots included, but a
			// null slot writes no bytes, so the records follow one another with no marker for the
			// gaps. Every array section below uses this layout except linkedUnits.
			DataIO.write(stream, buttons.length);
			for (int i = 0; i < buttons.length; i++) {
				if (buttons[i] != null) {
					buttons[i].writeState(stream);
				}
			}
			saveData.bytes[4] = stream.toByteArray();
			stream.close();

			progress = 40;
			stream = new ByteArrayOutputStream();
			DataIO.write(stream, units.length);
			for (int i = 0; i < units.length; i++) {
				if (units[i] != null) {
					units[i].save(stream);
				}
			}
			saveData.bytes[5] = stream.toByteArray();
			stream.close();

			progress = 50;
			stream = new ByteArrayOutputStream();
			DataIO.write(stream, events.length);
			for (int i = 0; i < events.length; i++) {
				if (events[i] != null) {
					Task task = events[i];
					// stream.write keeps only the low 8 bits, so a state above 255 or below 0 does
					// not survive; 300 is stored as 44.
					stream.write((byte) task.state);
					DataIO.write(stream, task.done);
					DataIO.write(stream, task.unlocked);
				}
			}
			saveData.bytes[6] = stream.toByteArray();
			stream.close();

			progress = 60;
			stream = new ByteArrayOutputStream();
			DataIO.write(stream, sectors.length);
			for (int i = 0; i < sectors.length; i++) {
				if (sectors[i] != null) {
					Milestone milestone = sectors[i];
					stream.write((byte) milestone.status);
					DataIO.write(stream, milestone.changed);
				}
			}
			saveData.bytes[7] = stream.toByteArray();
			stream.close();

			progress = 70;
			stream = new ByteArrayOutputStream();
			DataIO.write(stream, blockers.length);
			for (int i = 0; i < blockers.length; i++) {
				if (blockers[i] != null) {
					Product product = blockers[i];
					stream.write((byte) product.state);
					DataIO.write(stream, product.ready);
				}
			}
			saveData.bytes[8] = stream.toByteArray();
			stream.close();

			progress = 80;
			stream = new ByteArrayOutputStream();
			DataIO.write(stream, doors.length);
			for (int i = 0; i < doors.length; i++) {
				if (doors[i] != null) {
					stream.write((byte) doors[i].weight);
				}
			}
			saveData.bytes[9] = stream.toByteArray();
			stream.close();

			progress = 90;
			stream = new ByteArrayOutputStream();
			DataIO.write(stream, buildings2.length);
			for (int i = 0; i < buildings2.length; i++) {
				if (buildings2[i] != null) {
					buildings2[i].writeState(stream);
				}
			}
			saveData.bytes[10] = stream.toByteArray();
			stream.close();

			progress = 100;
			stream = new ByteArrayOutputStream();
			DataIO.write(stream, buildingList.length);
			for (int i = 0; i < buildingList.length; i++) {
				if (buildingList[i] != null) {
					buildingList[i].writeState(stream);
				}
			}
			saveData.bytes[11] = stream.toByteArray();
			stream.close();

			progress = 110;
			stream = new ByteArrayOutputStream();
			DataIO.write(stream, bombs.length);
			for (int i = 0; i < bombs.length; i++) {
				if (bombs[i] != null) {
					bombs[i].writeState(stream);
				}
			}
			saveData.bytes[12] = stream.toByteArray();
			stream.close();

			progress = 120;
			stream = new ByteArrayOutputStream();
			DataIO.write(stream, beacons.length);
			for (int i = 0; i < beacons.length; i++) {
				if (beacons[i] != null) {
					Energy energy = beacons[i];
					stream.write((byte) energy.dirty);
					DataIO.write(stream, energy.value);
					DataIO.write(stream, energy.maxValue);
				}
			}
			saveData.bytes[13] = stream.toByteArray();
			stream.close();

			progress = 130;
			stream = new ByteArrayOutputStream();
			DataIO.write(stream, heroes.length);
			for (int i = 0; i < heroes.length; i++) {
				if (heroes[i] != null) {
					heroes[i].writeState(stream);
				}
			}
			saveData.bytes[14] = stream.toByteArray();
			stream.close();

			progress = 140;
			stream = new ByteArrayOutputStream();
			DataIO.write(stream, blocks.length);
			for (int i = 0; i < blocks.length; i++) {
				if (blocks[i] != null) {
					blocks[i].writeState(stream);
				}
			}
			saveData.bytes[15] = stream.toByteArray();
			stream.close();

			progress = 150;
			stream = new ByteArrayOutputStream();
			DataIO.write(stream, levelEntries.length);
			for (int i = 0; i < levelEntries.length; i++) {
				if (levelEntries[i] != null) {
					stream.write((byte) levelEntries[i].loaded);
				}
			}
			saveData.bytes[16] = stream.toByteArray();
			stream.close();

			progress = 160;
			stream = new ByteArrayOutputStream();
			DataIO.write(stream, bases.length);
			for (int i = 0; i < bases.length; i++) {
				if (bases[i] != null) {
					TaskRecord taskRecord = bases[i];
					stream.write((byte) taskRecord.selected);
					DataIO.write(stream, taskRecord.index);
					DataIO.write(stream, taskRecord.bonus);
				}
			}
			saveData.bytes[17] = stream.toByteArray();
			stream.close();

			progress = 170;
			stream = new ByteArrayOutputStream();
			DataIO.write(stream, bitmaps.length);
			for (int i = 0; i < bitmaps.length; i++) {
				if (bitmaps[i] != null) {
					GroupRecord group = bitmaps[i];
					// The short casts keep 16 bits; a unitCount of 70000 is stored as 4464.
					DataIO.write(stream, (short) group.unitCount);
					DataIO.write(stream, (short) group.rewardId);
				}
			}
			saveData.bytes[18] = stream.toByteArray();
			stream.close();

			progress = 180;
			stream = new ByteArrayOutputStream();
			DataIO.write(stream, effects.length);
			for (int i = 0; i < effects.length; i++) {
				if (effects[i] != null) {
					effects[i].write(stream);
				}
			}
			saveData.bytes[19] = stream.toByteArray();
			stream.close();

			progress = 190;
			stream = new ByteArrayOutputStream();
			DataIO.write(stream, animations.length);
			for (int i = 0; i < animations.length; i++) {
				if (animations[i] != null) {
					stream.write((byte) animations[i].requiredLevel);
				}
			}
			saveData.bytes[20] = stream.toByteArray();
			stream.close();

			progress = 200;
			stream = new ByteArrayOutputStream();
			DataIO.write(stream, frames.length);
			for (int i = 0; i < frames.length; i++) {
				if (frames[i] != null) {
					MapRecord editor = frames[i];
					DataIO.write(stream, (short) editor.selectedIndex);
				}
			}
			saveData.bytes[21] = stream.toByteArray();
			stream.close();

			progress = 210;
			stream = new ByteArrayOutputStream();
			DataIO.write(stream, shapes.length);
			for (int i = 0; i < shapes.length; i++) {
				if (shapes[i] != null) {
					Mission mission = shapes[i];
					DataIO.write(stream, (short) mission.amount);
					DataIO.write(stream, mission.count);
				}
			}
			saveData.bytes[22] = stream.toByteArray();
			stream.close();

			progress = 220;
			stream = new ByteArrayOutputStream();
			DataIO.write(stream, armyList.size());
			for (int i = 0; i < armyList.size(); i++) {
				armyList.elementAt(i).save(stream);
			}
			saveData.bytes[25] = stream.toByteArray();
			stream.close();

			progress = 230;
			stream = new ByteArrayOutputStream();
			// Blob numbers do not follow step order; each section has a fixed index, so a reader
			// must go by index, not by the order of these steps.
			writeEntityList(stream, items);
			saveData.bytes[23] = stream.toByteArray();
			stream.close();
			progress = 240;
			stream = new ByteArrayOutputStream();
			mapData.write(stream);
			saveData.bytes[24] = stream.toByteArray();
			stream.close();

			progress = 250;
			stream = new ByteArrayOutputStream();
			// With no currentState the blob is zero bytes long rather than a zero count, so a
			// reader has to allow for an empty blob.
			if (battleManager != null) {
				battleManager.save(stream);
			}
			saveData.bytes[26] = stream.toByteArray();
			stream.close();
			progress = 260;
			stream = new ByteArrayOutputStream();
			// A null list is written as count 0, so it reads back like an empty list.
			if (bonusList == null) {
				DataIO.write(stream, 0);
			} else {
				DataIO.write(stream, bonusList.size());
				for (int i = 0; i < bonusList.size(); i++) {
					bonusList.elementAt(i).writeState(stream);
				}
			}
			saveData.bytes[27] = stream.toByteArray();
			stream.close();

			progress = 270;
			stream = new ByteArrayOutputStream();
			if (completedOrders == null) {
				DataIO.writeInt(stream, 0);
			} else {
				DataIO.write(stream, completedOrders.size());
				for (int i = 0; i < completedOrders.size(); i++) {
					// Only each order's uid is kept; a reader has to match uids back to entries.
					DataIO.write(stream, completedOrders.elementAt(i).uid);
				}
			}
			saveData.bytes[28] = stream.toByteArray();
			stream.close();

			progress = 280;
			stream = new ByteArrayOutputStream();
			// The layout is the cell count, then per cell a unit count and each unit's index.
			// Inner vectors have no null check, and an element that is not a Unit throws and stops
			// the save.
			DataIO.write(stream, cellUnits.length);
			for (int i = 0; i < cellUnits.length; i++) {
				Vector vector = cellUnits[i];
				DataIO.write(stream, vector.size());
				for (int j = 0; j < vector.size(); j++) {
					DataIO.writeInt(stream, ((Unit) vector.elementAt(j)).id);
				}
			}
			saveData.bytes[29] = stream.toByteArray();
			stream.close();

			progress = 290;
			stream = new ByteArrayOutputStream();
			DataIO.write(stream, linkedUnits.length);
			for (int i = 0; i < linkedUnits.length; i++) {
				// A null slot is written as -1 so every position keeps its place, unlike the
				// skipped slots in the other array sections.
				if (linkedUnits[i] == null) {
					DataIO.writeInt(stream, -1);
				} else {
					DataIO.writeInt(stream, linkedUnits[i].key);
				}
			}
			saveData.bytes[30] = stream.toByteArray();
			stream.close();

			progress = 300;
			stream = new ByteArrayOutputStream();
			// -1 stands for no current job, as with the null linkedUnits slots.
			DataIO.write(stream, currentJob == null ? -1 : currentJob.index);
			saveData.bytes[31] = stream.toByteArray();
			stream.close();

			progress = 310;
			stream = new ByteArrayOutputStream();
			// Thirteen values per animation in this fixed order; reading must use the same order.
			DataIO.write(stream, configs.size());
			for (int i = 0; i < configs.size(); i++) {
				Animation animation = configs.elementAt(i);
				DataIO.write(stream, animation.x);
				DataIO.write(stream, animation.y);
				DataIO.write(stream, animation.progress);
				DataIO.write(stream, animation.frame);
				DataIO.write(stream, animation.type);
				DataIO.write(stream, animation.index);
				DataIO.write(stream, animation.showName);
				DataIO.write(stream, animation.extra);
				DataIO.write(stream, animation.state);
				DataIO.write(stream, animation.startX);
				DataIO.write(stream, animation.startY);
				DataIO.write(stream, animation.targetX);
				DataIO.write(stream, animation.targetY);
			}
			saveData.bytes[32] = stream.toByteArray();
			stream.close();

			progress = 320;
			stream = new ByteArrayOutputStream();
			// Each int array is stored as its length followed by its values, so {4, 7} becomes 2,
			// 4, 7.
			DataIO.write(stream, eventQueue.size());
			for (int i = 0; i < eventQueue.size(); i++) {
				int[] ints = eventQueue.elementAt(i);
				DataIO.write(stream, ints.length);
				for (int j = 0; j < ints.length; j++) {
					DataIO.write(stream, ints[j]);
				}
			}
			saveData.bytes[33] = stream.toByteArray();
			stream.close();

			progress = 330;
			stream = new ByteArrayOutputStream();
			DataIO.write(stream, gridTable.size());
			for (int i = 0; i < gridTable.size(); i++) {
				int[] ints = gridTable.elementAt(i);
				DataIO.writeInt(stream, ints.length);
				for (int j = 0; j < ints.length; j++) {
					DataIO.writeInt(stream, ints[j]);
				}
			}
			saveData.bytes[34] = stream.toByteArray();
						stream.close();

			progress = 340;
			stream = new ByteArrayOutputStream();
			DataIO.write(stream, flagList.size());
			for (int i = 0; i < flagList.size(); i++) {
				int[] ints = flagList.elementAt(i);
				DataIO.writeInt(stream, ints.length);
				for (int j = 0; j < ints.length; j++) {
					DataIO.writeInt(stream, ints[j]);
				}
			}
			saveData.bytes[35] = stream.toByteArray();
			stream.close();

			progress = 350;
			stream = new ByteArrayOutputStream();
			// There are three levels of counts: the number of lists, then per list its number of
			// arrays, then per array its length before the values.
			DataIO.write(stream, groupLists.length);
			for (int i = 0; i < groupLists.length; i++) {
				Vector vector = groupLists[i];
				DataIO.writeInt(stream, vector.size());
				for (int j = 0; j < vector.size(); j++) {
					int[] ints = (int[]) vector.elementAt(j);
					DataIO.writeInt(stream, ints.length);
					for (int k = 0; k < ints.length; k++) {
						DataIO.write(stream, ints[k]);
					}
				}
			}
			saveData.bytes[36] = stream.toByteArray();
			stream.close();

			progress = 360;
			saveData.bytes[3] = encodeInts(cachedCounts);

			progress = 370;
			stream = new ByteArrayOutputStream();
			DataIO.write(stream, commandList.size());
			for (int i = 0; i < commandList.size(); i++) {
				((SaveRecord) commandList.elementAt(i)).write(stream);
			}
			saveData.bytes[2] = stream.toByteArray();
			stream.close();

			progress = 380;
			stream = new ByteArrayOutputStream();
			DataIO.write(stream, gameListeners.size());
			for (int i = 0; i < gameListeners.size(); i++) {
				DataIO.write(stream, (String) gameListeners.elementAt(i));
			}
			saveData.bytes[1] = stream.toByteArray();
			stream.close();

			progress = 390;
			if (activeEntry != null) {
				// indexOf also gives -1 when activeEntry is not in armyList, which reads back the
				// same as no entry. The index refers to the order written to blob 25 above.
				saveData.values[42] = armyList.indexOf(activeEntry);
			} else {
				saveData.values[42] = -1;
			}
			progress = 400;
			AppManager appManager = AppManager.login();
			saveData.bytes[0] = appManager.exportFlags();
			
			// 保存当前时间戳
			progress = 410;
			saveData.longs[2] = currentTime(true);

			progress = 420;
			// Slot 0 goes to record 1, slot 1 to record 2, and so on.
			session = RecordStore.open(0);
			// 存档
			session.writeRecord(saveSlot + 1, saveData.toBytes());

			progress = 430;
			// These archive fields change only after setRecord has returned, so a failed write
			// leaves the slot's listing as it was.
			archive.values[saveSlot + 6] = 0;
			archive.strings[saveSlot + 3] = "" + timer.get();
			archive.strings[saveSlot + 2] = saveData.strings[0];

			progress = 440;
			saveStatRecords();

			progress = 450;
			progress = 460;
			// This is reached only when every step succeeded. On an exception the blobs keep their
			// bytes until the next save overwrites them.
			for (int i = 0; i < saveData.bytes.length; i++) {
				saveData.bytes[i] = new byte[0];
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
		
			// This closes a stream left open when an exception ended a step midway.
			if (stream != null) {
				try {
					stream.close();
				} catch (Exception e) {
				}
			}

			// 释放存储操作
			RecordStore.flush();
			// Release is called only when open succeeded; flush runs in every case.
			if (session != null)
				RecordStore.close();
		}
	}
 /* x, y, w, h */

    /**
     * With alert set, frames 3 to 5 of sprite 61 are used instead of 0 to 2: left cap, stretched
     * middle, right cap.
     */
    public final int[] drawHeaderRow(Canvas c, int x, int y, int width, boolean alert) {
        int leftFrameIndex = alert ? 3 : 0;

        int[] leftFrame = boardSprites.frames[61].getPart(leftFrameIndex, 0);
        // A cap's width counts its x offset (index 6) plus its image width (index 4).
        int leftWidth = leftFrame[4] + leftFrame[6];
        // the right cap width is taken from the same frame as the left cap
        int[] rightFrame = boardSprites.frames[61].getPart(leftFrameIndex, 0);
        int rightWidth = rightFrame[4] + rightFrame[6];

        boardSprites.frames[61].draw(c, x, y, boardSprites.images, leftFrameIndex);
        int[] mid = boardSprites.frames[61].getPart(leftFrameIndex + 1, 0);
        // The middle piece fills the gap between the caps; with width 100 and caps of 10, it is
        // drawn 81 wide.
        c.drawImage(boardSprites.images[mid[1]],
                x + leftWidth,
                y + mid[7],
                width - leftWidth - rightWidth + 1,
                mid[5],
                mid[2],
                mid[3],
                mid[4],
                mid[5]);
        boardSprites.frames[61].draw(c, x + width - rightWidth, y, boardSprites.images, leftFrameIndex + 2);

        // The row's height is the middle frame's height.
        return new int[] { x, y, width, mid[5] };
    }

    /**
     * The returned array is shared and overwritten by the next call, so callers must copy it if
     * they keep it.
     */
    public final int[] computeBounds(SpriteFrame sp, int x, int y, int f, int ao) {
        int[] fi = sp.getFrame(f, ao);
        bounds[0] = x + fi[6];
        bounds[1] = y + fi[7];
        bounds[2] = fi[4];
        bounds[3] = fi[5];
        return bounds;
    }

    public final long elapsedSince(long val) {
        long remaining = timer.get() - val;
        // The timer is restarted from the remaining time, clamped so it never goes below zero.
        timer = new Timer(remaining >= 0L ? remaining : 0L);
        return timer.get();
    }

    public final void addCommand(int layer, int srcIndex, int srcX, int srcY, int w, int h, int x, int y) {
        addSpriteCommandFull(3, layer, srcIndex, srcX, srcY, w, h, x, h, srcX, h, srcX, 0, y, 255);
    }

    public final void addTimedEffectAt(Vector effects, int type, int x, int y, int delay) {
        addTimedEffect(effects, type, x, y, 100, delay);
    }

    public final void drawAll(Canvas c) {
        Renderer.getInstance().refresh();
        drawBackground(c);
    }

    public final void drawSlotRow(Canvas c, int x, int y) {
        SpriteFrame pb = effectSheet.frames[77];
        short[] infoLeft = pb.getFrameRect(20);
        short leftWidth = infoLeft[2];
        pb.getFrameRect(21);
        short[] infoRight = pb.getFrameRect(22);
        short rightWidth = infoRight[2];

        // Caps and middle together span 36 pixels starting 18 left of x, so the row is centred on
        // x; with caps of 8 and 8 the middle is 20.
        int left = x - 18;
        pb.draw(c, left, y, effectSheet.images, 20);
        left += leftWidth;
        drawTileAt(c, left, y, pb, 21, 36 - leftWidth - rightWidth, -1);
        left += 36 - leftWidth - rightWidth;
        pb.draw(c, left, y, effectSheet.images, 22);

        // Part 23 is drawn last, at x, over the row.
        pb.draw(c, x, y, effectSheet.images, 23);
    }

    public final void drawRatingStars(Canvas c, int x, int y, int rating) {
        for (int i = 0; i < 5; i++) {
            int frame = (i <= rating) ? 1 : 2;
            effectSheet.frames[187].draw(c, x + i * 5, y, effectSheet.images, frame);
        }
    }

    public final void drawScoreBar(Canvas c, int x, int y, int current, int core) {
        effectSheet.drawSprite(c, x, y, 28, 0);
        // Fill is in thousandths and capped at 1000; 30 of 120 gives 250. core must be non-zero.
        drawSpriteLayers(c, x, y, effectSheet.frames[27], effectSheet.images, 0,
                min(current * 1000 / core, 1000));
    }

    public final void drawTargetButtons(Canvas c, int x, int y, int area, int enemies, int cursorIndex,
            int party) {
        SpriteFrame sp = bodySprites.frames[22];
        int[][] infos = sp.getFrames(0);

        // Layers are drawn back to front; an index of -1, or a slot whose image index is -1, skips
        // that image.
        if (cursorIndex == -1) {
            effectSheet.frames[66].draw(c, x, y, effectSheet.images, 2);
        }
        if (infos[3][1] != -1 && cursorIndex != -1) {
            drawSprite(c, x, y, bodySheet.images[cursorIndex], infos[3], 100);
        }
        effectSheet.frames[66].draw(c, x, y, effectSheet.images, 1);
        if (infos[5][1] != -1 && area != -1) {
            drawSprite(c, x, y, bodySprites.images[area], infos[5], 100);
        }
        effectSheet.frames[66].draw(c, x, y, effectSheet.images, 0);
        if (infos[9][1] != -1 && enemies != -1) {
            drawSprite(c, x, y, bossSheet.images[enemies], infos[9], 100);
        }
        if (infos[11][1] != -1 && party != -1) {
            drawSprite(c, x, y, bannerSheet.images[party], infos[11], 100);
        }
    }

    // units without hero info first, then (optionally) those with it
    public final Vector filterItems(boolean includeEnemies) {
        Vector out = new Vector();
        for (int i = 0; i < items.size(); i++) {
            Unit u = items.elementAt(i);
            // Only side-0 units without bit 0x20 in dark are listed; each group keeps the order of
            // items.
            if (u.side == 0 && !BitFlags.has(u.statusFlags, 0x20)) {
                if (u.heroInfo != null) {
                    continue;
                }
                out.addElement(u);
            }
        }
        if (includeEnemies) {
            for (int i = 0; i < items.size(); i++) {
                Unit u = items.elementAt(i);
                if (u.side == 0 && !BitFlags.has(u.statusFlags, 0x20)) {
                    if (u.heroInfo == null) {
                        continue;
                    }
                    out.addElement(u);
                }
            }
        }
        return out;
    }

    public static final String openTag = String.valueOf('<');


    /**
     * Restores the game from save slot slotIndex. Each section of the saved SaveData is parsed in
     * a fixed order, applied to the live objects, and then set to null so its bytes can be freed.
     * progress2 climbs in steps of 10 so the stage the load reached can be seen.
     */
    public final void loadSave(int slotIndex) throws IOException {
        progress2 = 0;
        progress2 = 10;
        saveSlot = slotIndex;
        // The chosen slot is written into archive before saveStatRecords runs.
        archive.values[7] = slotIndex;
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
            saveData = new SaveData(defaultEntries, defaultIntData, defaultLongData, defaultStringData, defaultByteTable);
            options = shopRecord = rng = session = status = saveData;
            saveData.load(saveBytes);
            String debugLog = "save_.ints[AppData.SAVEI_SAVEDATA_VERSION]:" + saveData.values[20];
            progress2 = 40;
            // From here on the loops write into buttons, units, events, sectors and the other
            // arrays, so those arrays must exist by this point.
            resetAllObjects();
            initState();
            progress2 = 50;
            AppManager.login().loadFlags(saveData.bytes[0]);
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
                    // Per-event record layout: byte state, boolean done, boolean unlocked.
                    events[i].state = DataIO.readByte(stream);
                    events[i].done = DataIO.readBoolean(stream);
                    events[i].unlocked = DataIO.readBoolean(stream);
                    events[i].sync();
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
                    sectors[i].status = DataIO.readByte(stream);
                    sectors[i].changed = DataIO.readBoolean(stream);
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
                    blockers[i].state = DataIO.readByte(stream);
                    blockers[i].ready = DataIO.readBoolean(stream);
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
                    doors[i].weight = DataIO.readByte(stream);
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
                    // Per-beacon record layout: byte dirty (unlock state), int value, int maxValue. The read order is the record
                    // format.
                    beacons[i].dirty = DataIO.readByte(stream);
                    beacons[i].value = DataIO.readInt(stream);
                    beacons[i].maxValue = DataIO.readInt(stream);
                    beacons[i].sync();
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
                    levelEntries[i].loaded = DataIO.readByte(stream);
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
                    bases[i].selected = DataIO.readByte(stream);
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
                    animations[i].requiredLevel = DataIO.readByte(stream);
                    animations[i].sync();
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
                acc.load(stream);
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
            combatants = bonusList;
            allUnits = bonusList;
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
            // completedOrders starts empty here, and each saved int is looked up by uid among the
            // bonusList entries read from section 27 just above.
            completedOrders = new Vector();
            formation = completedOrders;
            playerUnits = completedOrders;
            for (int i = 0; i < completedCount
                    && stream.available() > 0; i++) {
                int itemIndex = DataIO.readInt(stream);
                Combatant completed = null;
                for (int j = 0; j < bonusList.size(); j++) {
                    Combatant candidate = bonusList.elementAt(j);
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
            squadUnits = cellUnits;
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
                // type, index), one boolean, two ints (extra, state), then four floats for the start
                // and target points.
                config.x = DataIO.readFloat(stream);
                config.y = DataIO.readFloat(stream);
                config.progress = DataIO.readFloat(stream);
                config.frame = DataIO.readInt(stream);
                config.type = DataIO.readInt(stream);
                config.index = DataIO.readInt(stream);
                config.showName = DataIO.readBoolean(stream);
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
                squadItems = groupLists;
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
                squadItems = groupLists;
                for (int i = 0; i < groupLists.length; i++) {
                    groupLists[i] = new Vector();
                }
            }
            progress2 = 350;
            stream = new ByteArrayInputStream(saveData.bytes[31]);
            // -1 means no current job. Any other value indexes heroes.
            int heroIdx = DataIO.readInt(stream);
            if (heroIdx != -1) {
                currentJob = heroes[heroIdx];
                battleData = currentJob;
                stage = currentJob;
            }
            stream.close();
            saveData.bytes[31] = null;
            progress2 = 355;
            // cardCounts is sized by cards, and the saved child ints are copied into its start. If
            // fewer ints were saved, the rest stay 0. If more were saved than cards.length,
            // System.arraycopy throws IndexOutOfBoundsException.
            cardCounts = new int[cards.length];
            System.arraycopy(saveData.children[0].values, 0, cardCounts, 0, saveData.children[0].values.length);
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
            if (saveData.values[42] != -1) {
                activeEntry = armyList.elementAt(saveData.values[42]);
            } else {
                activeEntry = null;
            }
            progress2 = 420;
            stream = new ByteArrayInputStream(saveData.bytes[26]);
            // An empty section 26 means no battle was in progress. A BattleManager is only created
            // when data is present.
            if (stream.available() > 0) {
                battleManager = new BattleManager();
                battleManager.load(stream);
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
            Vector vector = filterItems(true);
            for (int i = 0; i < vector.size(); i++) {
                if (((app.battle.Unit) vector.elementAt(i)).owner != null) {
                    mapData.getAchievements().unlock(15);
                    break;
                }
            }
        }
        // Units flagged 64 share their cached count with the unit they are linked to
        for (int i = 0; i < units.length; i++) {
            if (units[i] != null && units[i].hasFlag(64) && units[i].nextIndex != -1) {
                // Both linked units end up with the larger of the two counts. For example, 3 and 5
                // both become 5, whichever side held the 5.
                if (cachedCounts[units[i].key] > cachedCounts[units[i].nextIndex]) {
                    cachedCounts[units[i].nextIndex] = cachedCounts[units[i].key];
                }
                if (cachedCounts[units[i].key] < cachedCounts[units[i].nextIndex]) {
                    cachedCounts[units[i].key] = cachedCounts[units[i].nextIndex];
                }
            }
        }
        // The timer and flag sets are rebuilt from the saved ints only after all sections are
        // loaded.
        pendingList.removeAllElements();
        timer = new Timer(saveData.longs[0]);
        cacheA = new Flags(saveData.values[17]);
        cacheB = new Flags(saveData.values[18]);
        cacheC = new Flags(saveData.values[34]);
        bonusTimer = new Flags(saveData.values[24]);
        cacheE = new Flags(saveData.values[25]);
        recoverySeconds = cacheE;
        cacheF = new Flags(saveData.values[22]);
        cacheG = new Flags(saveData.values[23]);
        // A saved battle reopens its screen with the stored stateId.
        if (battleManager != null) {
            camera = new BattleScreen2();
            secondaryScene = camera;
            screen = battleUi = camera;
            camera.stateId = battleManager.levelId;
            showScreen(camera);
        }
        // One-time grant: bit 16 of ints[6] records that item 407 was added, and it is set before
        // addItem, so later loads skip this step. The grant also requires unlock 407 and an empty
        // command list.
        if (hasCard(407) && !BitFlags.has(saveData.values[6], 16) && commandList.size() == 0) {
            saveData.values[6] = BitFlags.set(saveData.values[6], 16);
            System.out.println("###### add a");
            createElement(407, null, null);
            System.out.println("###### add b");
        }
    }

    /** Opens scene on top of the scene stack (the saved battle after a load). */
    public final void showScreen(BaseScene scene) {
        GameLoop.getInstance().add(scene);
    }

	public static final int[] zeroTable = {0};
	public static int[] thresholds = {0, 3, 6, 7, 10};
	public static final String lessSign = String.valueOf('<');
	public static final String equalSign = String.valueOf('=');
	public BaseScene sceneInfo;
	private int[] cellPos = new int[2];

	public final void drawBackground(Canvas g) {
					drawRatingBar(g, 0, Renderer.getInstance().getWidth(), GameLoop
									.getInstance().getFrame());
	}


	/**
	 * Layout 51 parts are 0, 2, 5 and 7 for the corners, 1 and 6 for the stretched top and bottom,
	 * and 3 and 4 for the stretched sides. Stretched spans get +1 so they reach one pixel into the
	 * far corner. The fill is inset 4 pixels on every side.
	 */
	public final void drawWindowFrame(Canvas g, int x, int y, int w, int h)
	{
		int x2 = x + w;
		int y2 = y + h;
		w = x2 - x;

		h = y2 - y;
		int[] p0 = boardSprites.frames[51].getPart(0, 0);
		int lb = p0[4], tb = p0[5];
		int[] p2 = boardSprites.frames[51].getPart(2, 0);
		int rb = p2[4], bb = p2[5];
		int bbBottom = boardSprites.frames[51].getPart(5, 0)[5];
		int bbRight = boardSprites.frames[51].getPart(7, 0)[4];
		{// 背景
			drawTileAt(g, x + 4, y + 4, boardSprites.frames[50], 0, w - 8, h - 8);
		}
		{ // 上边
			boardSprites.frames[51].draw(g, x, y, boardSprites.images, 0);
			{
				int[] p = boardSprites.frames[51].getPart(1, 0);
				g.drawRegionScaled(boardSprites.images[p[1]], x + lb, y, w - lb + 1 - rb,
					p[5], p[2], p[3], p[4], p[5]);
			}
			boardSprites.frames[51].draw(g, x + w - rb, y, boardSprites.images, 2);
		}
		{ // 左右边
			{
				int[] p = boardSprites.frames[51].getPart(3, 0);
				g.drawRegionScaled(boardSprites.images[p[1]], x, y + tb, p[4], h - tb - bb + 1, p[2],
					p[3], p[4], p[5]);
			}
			{
				int[] p = boardSprites.frames[51].getPart(4, 0);
				g.drawRegionScaled(boardSprites.images[p[1]], x + w - rb, y + tb, p[4], h - tb - bb + 1,
					p[2], p[3], p[4], p[5]);
			}
		}
		{ // 下边
			boardSprites.frames[51].draw(g, x, y + h - bbBottom, boardSprites.images, 5);

			int[] p = boardSprites.frames[51].getPart(6, 0);
			g.drawRegionScaled(boardSprites.images[p[1]], x + lb, y + h - bbBottom,
				w - lb + 1 - bbRight, p[5], p[2], p[3], p[4], p[5]);

			{
				boardSprites.frames[51].draw(g, x + w - bbRight, y + h - bbBottom,
					boardSprites.images, 7);
			}
		}
	}

	public final int pickOffset(boolean scaled) {
		int _t;
		if(!scaled){
			return getStageDuration(cacheF.get());
		}else{
			// For example, cacheF at 3 gives 12, or 37 when a level is unlocked.
			_t = 4 * cacheF.get() ;
			return _t + (hasUnlockedLevel() ? 25 : 0) ;
		}
	}


	public final void drawAutoSaveNotice(Canvas g) {
		// Counts down on every call, even after the notice has ended.
		autoSaveTimer--;
		if (autoSaveTimer > 0) {
			{
				g.setColor(colorWhite);
			}
			// 文字上下跳动
			int h = (g.getMode() == 0 ? getLayoutWidth() + 2
									: 2)
									+ -(autoSaveTimer / 4) % 2;
			{
				g.setColor(colorRed); g.drawAligned("\u81ea\u52a8\u5b58\u6863",
					Renderer.getInstance().getScreenWidth() / 2, h,
					2);
			}
		}
	}

	public final int[] drawHeaderBox(Canvas g, int x, int y) {

		{
			boardSprites.frames[19].draw(g, x, y, boardSprites.images, 0);
		}

		{
			// Bounds are returned in screen coordinates, offset by the draw position.
			int[] rect = boardSprites.frames[19].getBounds();
			return
							new int[] { rect[0] + x, rect[1] + y,
									rect[2], rect[3] };
		}
	}

	public final int[] drawPanelBar(
					Canvas g, int x, int y, int w, int h, int id)
	{
		{
			int[] p = boardSprites.frames[102].getPart(0, 0);
			// Mode 2 is toggled again after the draw to restore it. Both toggles depend on the
			// same p[9].
			if (p[9] != 0)
				g.setFlipMode(2);
			g.drawImage(boardSprites.images[id], x, y, p[4], p[5], p[2], p[3], p[4], p[5]);
			if (p[9] != 0)
				g.setFlipMode(0);
		}
		// The two end pieces are 3 pixels wide, so the tiled middle covers w - 6.
		drawSpriteTiles(g, x + 3, y, boardSprites.frames[102], w - 6, h, id);
		{
			int[] p = boardSprites.frames[102].getPart(2, 0);
			if (p[9] != 0)
				g.setFlipMode(2);
			g.drawImage(boardSprites.images[id], x + w - 3, y, p[4], p[5], p[2], p[3], p[4], p[5]);
			if (p[9] != 0)
				g.setFlipMode(0);
		}
		return new int[] { x, y, w, h };
	}

	public final void initArchive() {
		archive = new SaveData(
						emptyEntries, defaultSettings, defaultLongs,
						defaultStrings, defaultByteData);
						settings = saveInfo = record = flagStore = state = config = archive;
	}

	/**
	 * Returns the shared cellPos array, so the next call overwrites it and callers must copy it to
	 * keep it. For example, i=3, j=2 gives {7, 1}, since i / 2 truncates.
	 */
	public final int[] computeCellPos(int i, int j) {
		cellPos[0] = j * 2 + i;
		cellPos[1] = j - i / 2;
		return cellPos;
	}

	/** 以 (cx, cy) 为底部尖角位置绘制对话框 */
	public final int[] drawCenteredFrame(Canvas g,
		int cx, int cy, int w, int h) {
		int[] p0=boardSprites.frames[103].getPart(0, 0);
		int lb=p0[4], tb=p0[5];
		int[] p2=boardSprites.frames[103].getPart(2, 0);
		int rb=p2[4], bb=p2[5];
		int cb=boardSprites.frames[103].getPart(5, 0)[5];
		int rightbb=boardSprites.frames[103].getPart(7, 0)[4];
		int tail=boardSprites.frames[103].getPart(9, 0)[5];

		int x = cx - w / 2;
		int x2 = x + w;
		// The box sits above (cx, cy) with room for the tail. For example, cx=100, cy=200, w=60,
		// h=40 and tail=8 give x=70, y=153, y2=193.
		int y = cy - h - tail + 1;
		int y2 = cy - tail + 1;
		w = x2 - x;
		h = y2 - y;

		{
			drawTileAt(g, x + 4, y + 4, boardSprites.frames[103], 8, w - 8, h - 8);
		}
		{
			boardSprites.frames[103].draw(g, x, y, boardSprites.images, 0);

			int[] p = boardSprites.frames[103].getPart(1, 0);
			g.drawRegionScaled(boardSprites.images[p[1]], x + lb,y,w - lb + 1 - rb, p[5],
							p[2], p[3], p[4], p[5]);

			boardSprites.frames[103].draw(g, x + w - rb, y, boardSprites.images, 2);

		}

		{
			int[] p = boardSprites.frames[103].getPart(3, 0);
			g.drawRegionScaled(boardSprites.images[p[1]], x, y + tb, p[4], h - tb - bb + 1, p[2],p[3], p[4], p[5]);
		}
		{
			int[] p = boardSprites.frames[103].getPart(4, 0);
			g.drawRegionScaled(boardSprites.images[p[1]], x + w - rb,y + tb,p[4], h - tb - bb + 1, p[2],p[3], p[4], p[5]);
		}
		{
			boardSprites.frames[103].draw(g, x, y2 - cb, boardSprites.images, 5);

			{
				int[] p = boardSprites.frames[103].getPart(6, 0);
				g.drawRegionScaled(boardSprites.images[p[1]], x + lb, y2 - cb,
								w - lb + 1 - rightbb, p[5], p[2], p[3],
								p[4], p[5]);
			}

			boardSprites.frames[103].draw(g, x + w - rightbb, y2 - cb, boardSprites.images,
							7);
		}
		// 底部尖角
		boardSprites.frames[103].draw(g, cx,
			y2 - 1, boardSprites.images, 9);
		return new int[] { x, y, w, h };
	}

	/** 查找特定类型和阵营的单位 */
	public final Vector<Task> findUnitsOfType(int type, int battleSide) {
		Vector<Task> v = new Vector<Task>();
		for (int i = 0; i < events.length; i++) {
			if (events[i] != null && events[i].type == type
							&& !events[i].hasFlag(2)
							&& events[i].lifeState == 1
							&& (events[i].side == 2 || events[i].side == battleSide)) {
				v.addElement(events[i]);
			}
		}
		return v;
	}

	/** 从存档中读取记录 */
	public final boolean loadStatRecords()
					throws IOException {

		ByteArrayInputStream dis = null;
		RecordStore rf = null;
		boolean ret = false;
		try {
			rf = RecordStore.open(0);
			if (rf.getRecordCount() != 0) {
				byte[] recs = RecordStore.readRecord(0, 0);
				initArchive();
				archive.load(recs);
				// An empty block 1 leaves eventLog as it was, which may still be null.
				if (archive.bytes[1].length > 0) {
					dis = new ByteArrayInputStream(
									archive.bytes[1]);
					eventLog = new Vector<long[]>();
					int size = DataIO.readInt(dis);
					for (int i = 0; i < size; ++i) {
						int subsize = DataIO.readInt(dis);
						long[] subrecs = new long[subsize];

						for (int j = 0; j < subrecs.length; ++j) {
							subrecs[j] = DataIO.readLong(dis);
						}
						eventLog.addElement(subrecs);
					}
					dis.close();
				} else {
					dis = null;
				}
				// Block 1 is dropped once parsed, so it is rebuilt from eventLog on the next save.
				archive.bytes[1] = null;
				ret = true;
			}
		} finally {
			if (rf != null)
				RecordStore.close();
			if (dis != null)
				dis.close();
		}

		return ret;
	}

	/** 是否拥有这张卡片 */
	public final boolean hasCard(int idx)
	{
		// Bounds are checked against cards but cardCounts is read, so cardCounts must be at least
		// as long as cards.
		return idx >= 0 && cards.length > idx
						&& cardCounts[idx] > 0;
	}


	public final int[] drawFrame(Canvas g, int x, int y, int w, int h)
	{
		{
			int x2,y2;int[] p0=boardSprites.frames[103].getPart(0, 0);
			int lb=p0[4], tb=p0[5];
			int[] p2=boardSprites.frames[103].getPart(2, 0);
			int rb=p2[4], bb=p2[5];
			int cb=boardSprites.frames[103].getPart(5, 0)[5];
			int rightbb=boardSprites.frames[103].getPart(7, 0)[4];
			x2 = x + w;
			y2 = y + h;
			w = x2 - x;
			h = y2 - y;
			{
				drawTileAt(g, x + 4, y + 4, boardSprites.frames[103], 8, w - 8, h
					- 8);
			}
		
			{
				boardSprites.frames[103].draw(g, x, y, boardSprites.images, 0);

				{
					int[] p = boardSprites.frames[103].getPart(1, 0);
					g.drawRegionScaled(boardSprites.images[p[1]], x + lb, y,
									w + 1 - rb - lb, p[5], p[2], p[3],
									p[4], p[5]);
				}

				boardSprites.frames[103].draw(g,
								x + w - rb, y, boardSprites.images, 2);
			}
		
			{
				int[] p = boardSprites.frames[103].getPart(3, 0);
				g.drawRegionScaled(boardSprites.images[p[1]], x, y + tb, p[4], h - tb - bb + 1,
								p[2], p[3], p[4], p[5]);
			}
			{
				int[] p = boardSprites.frames[103].getPart(4, 0);
				g.drawRegionScaled(boardSprites.images[p[1]], x + w - rb,
								y + tb, p[4], h - tb - bb + 1, p[2], p[3], p[4], p[5]);
			}
		
			{
				boardSprites.frames[103].draw(g, x, y2 - cb, boardSprites.images, 5);

				{
					int[] p = boardSprites.frames[103].getPart(6, 0);
					g.drawRegionScaled(boardSprites.images[p[1]], x + lb,
									y2 - cb, w + 1 - lb - rightbb, p[5], p[2],
									p[3], p[4], p[5]);
				}

				boardSprites.frames[103].draw(g,x+w-rightbb,y2-cb, boardSprites.images, 7);
			}
		}
		return new int[] { x, y, w, h };
	}

	/** 查找特定类型和阵营的单位，状态为 1 的单位排在其他单位前面 */
	public final Vector<Task> findUnitsSorted(int type, int battleSide) {
		Vector<Task> ret = new Vector<Task>();
		boolean flag = false;
		for (int i = 0; i < events.length; i++) {
			if (events[i] != null && events[i].type == type
							&& !events[i].hasFlag(2)
							&& (events[i].side == 2 || events[i].side == battleSide)) {
				flag = false;
				if (events[i].lifeState == 1) {
					for (int j = 0;
									j < ret.size();
									j++) {
						if (ret.elementAt(j).lifeState != 1) {
							ret.insertElementAt(events[i], j);
							flag = true;
							break;
						}
					}
				}
				if (!flag)
					ret.addElement(events[i]);
			}
		}
		return ret;
	}

	/** 在归档记录中存储状态值 */
	public final void saveStatRecords() {
		try {
			RecordStore rf = null;
			ByteArrayOutputStream bos = null;
			try {
				AppManager manager = AppManager.login();

				// When not logged in, block 0 keeps whatever it held before.
				if (manager.isLoggedIn()) {
					archive.bytes[0] = manager.toBytes();
				}
				if (this.eventLog == null)
					this.eventLog = new Vector<long[]>();

				bos = new ByteArrayOutputStream();
				DataIO.writeInt(bos, this.eventLog.size());
				for (int idx = 0; idx < this.eventLog.size(); idx++) {
					long[] tmp = this.eventLog.elementAt(idx);
					DataIO.writeInt(bos, tmp.length);
					for (int idx2 = 0; idx2 < tmp.length; ++idx2) {
						DataIO.writeLong(bos, tmp[idx2]);
					}
				}
				archive.bytes[1]=bos.toByteArray();
				bos.close();
				bos=null;

				rf = RecordStore.open(0);
				rf.writeRecord(0, archive.toBytes());
			}finally {
				// Runs even if building or writing the record fails.
				RecordStore.flush();
				if(rf!=null)RecordStore.close();
				if(bos!=null)bos.close();
			}
		} catch (Throwable e) {
			// Any failure, checked or not, leaves this method through rethrow$.
			throw rethrow(e);
		}
	}

	/**
	 * Right and bottom pieces are shifted by +1 compared with drawFrame, and no background fill is
	 * drawn.
	 */
	public final int[] drawWideFrame(Canvas g, int x, int y, int w, int h)

	{
		{
			int x2,y2;int[] p0=boardSprites.frames[3].getPart(0, 0);
			int lb=p0[4], tb=p0[5];
			int[] p2=boardSprites.frames[3].getPart(2, 0);
			int rb=p2[4], bb=p2[5];
			int cb=boardSprites.frames[3].getPart(5, 0)[5];
			int rightbb=boardSprites.frames[3].getPart(7, 0)[4];
			x2 = x + w;
			y2 = y + h;
			w = x2 - x;
			h = y2 - y;
		
			{
				boardSprites.frames[3].draw(g, x, y, boardSprites.images, 0);

				{
					int[] p = boardSprites.frames[3].getPart(1, 0);
					g.drawImage(boardSprites.images[p[1]], x + lb, y,
									w - lb + 1 - rb, p[5], p[2], p[3],
									p[4], p[5]);
				}

				boardSprites.frames[3].draw(g,
								x + w - rb + 1, y, boardSprites.images, 2);
			}
		
			{
				int[] p = boardSprites.frames[3].getPart(3, 0);
				g.drawImage(boardSprites.images[p[1]], x, y + tb, p[4], h - tb - bb + 1,
								p[2], p[3], p[4], p[5]);
			}
			{
				int[] p = boardSprites.frames[3].getPart(4, 0);
				g.drawRegionScaled(boardSprites.images[p[1]],
								x + w - rb + 1, y + tb, p[4], h - tb - bb + 1, p[2],
								p[3], p[4], p[5]);
			}
		
			{
				boardSprites.frames[3].draw(g, x, y2 - cb + 1,
								boardSprites.images, 5);

				{
					int[] p = boardSprites.frames[3].getPart(6, 0);
					g.drawRegionScaled(boardSprites.images[p[1]], x + lb, y2
									- cb + 1, w - lb + 1 - rightbb, p[5],
									p[2], p[3], p[4], p[5]);
				}

				boardSprites.frames[3].draw(g, x + w - rightbb + 1, y2
								- cb + 1, boardSprites.images, 7);
			}
		}
		return new int[] { x, y, w, h };
	}

	public final int[][] getPartTable(int idx)
	{
		int idx2 = idx % 1000;

		// Ranges pick the table and idx % 1000 picks the entry. For example, 5234 gives
		// buttons[234].defendFrames. All of 1000..4999 share specialFrames, so 1234 and 3234 both
		// give buttons[234]. 9000 and above return null, and idx must not be negative.
		return idx < 1000 ? cards[idx2].extraRanges
						: idx < 5000 ? buttons[idx2].specialFrames
										: idx < 6000 ? buttons[idx2].defendFrames
														: idx < 7000 ? buildingList[idx2].effects
																		: idx < 8000 ? levelEntries[idx2].layout
																						: idx < 9000 ? heroes[idx2].actionsB
																										: null;

	}



	public final void initBattle()
	{
		Unit t = new Unit(0, 10);
		t.map = mapData.getMainPage();
		// The unit is added before the size check, so size <= 1 means items was empty on entry.
		// Only that first unit copies the friend values and gets the starting equipment.
		items.addElement(t);
		// the unit stands at the free cell nearest its position
		int[] home = t.map.placeAt(t.posX, t.posY);
		t.posX = home[0];
		t.posY = home[1];

		t.setStatus(1);
		t.refresh();


		if (items.size() <= 1) {
			t.levelA = FriendManager.clearFlags().store.values[6];
			t.levelB = FriendManager.clearFlags().store.values[7];
			t.levelC = FriendManager.clearFlags().store.values[8];
			t.levelD = FriendManager.clearFlags().store.values[10];
			t.levelE = FriendManager.clearFlags().store.values[11];
			t.levelF = FriendManager.clearFlags().store.values[12];
			int gbId = FriendManager.clearFlags().store.values[9];
			Character belong = buildings2[Character.levelOrder[gbId]];
			UnitState equip = new UnitState(belong);
			t.equipSlots[0] = equip;
			t.getAttack(false);
			belong.active = (false);
			armyList.addElement(equip);
	 }
	
		TileGrid mp = mapData.getMainPage();
		for (int i = 0; i < units.length; ++i) {
			if (units[i] != null && units[i].status == 1) {
				if (!units[i].hasFlag(64)) {
					units[i].upgraded = (false);
				}else{
					// Units flagged 64 are marked upgraded only while their grid count is 0.
					// mp.counts is indexed like units.
					if(mp.counts[i]>0)
						units[i].upgraded = (false);
					else
						units[i].upgraded = (true);
				}
			}
		}
		// bitmaps.length must be at least 4, since slot 3 is filled below.
		cellUnits = new Vector[bitmaps.length];
		squadUnits = cellUnits;
		for(int i=0;i<cellUnits.length;i++){
			cellUnits[i]=new Vector<Unit>();
		}
		// Slot 0 takes at most the first 5 items.
		for(int i=0;i<items.size();i++){
			cellUnits[0].addElement(items.elementAt(i));
			if(cellUnits[0].size()>=5)break;
			
		}
		cellUnits[3].addElement(items.firstElement());
		// This unit is added after the slots are filled, so it is not in slot 0. It is placed at
		// 5000, 5000.
		Unit ti=new Unit(4, 19);
		ti.levelA=1;
		ti.levelC=1;
		ti.map = getFirstItem().map;
		ti.posX=5000;ti.posY=5000;
		ti.setStatus(1);
		items.addElement(ti);
	}

	/** 播放音效，如果它没有在播放，先停止其他正在播放的音效 */
	public final void playUnitSound(int idx)
	{
		// A sound already in state 2 is left alone and not restarted. Only sounds listed in
		// buildableTypes are stopped first.
		if (actionSprites.sounds[idx].getState() != 2) {
			for (int i = 0; i < buildableTypes.length; i++) {
				if (actionSprites.sounds[buildableTypes[i]].getState() == 2) {
					actionSprites.sounds[buildableTypes[i]].stop();
				}
			}

			{
				SoundPlayer.getInstance().play(
						actionSprites.sounds[idx]);
			}

		}
	}

	public final void resetView() {
		saveState(false);
	}

	/** 播放音效 */
	public final void playSound(int idx)
	{
		{
			SoundPlayer.getInstance().play(
					actionSprites.sounds[idx]);
		}
	}

	/** 停止所有正在播放的音效 */
	public final void stopLoopSounds()
	{
		// Sounds outside buildableTypes keep playing.
		for (int i = 0; i < buildableTypes.length; i++) {
			if (actionSprites.sounds[buildableTypes[i]]
							.getState() == 2) {
				actionSprites.sounds[buildableTypes[i]]
								.stop();
			}
		}
	}

	public final void openSoundDetail(int idx)
	{
		{
			// The scene switch comes before the sound starts.
			Main
					.switchScene(actionSprites.sounds[idx]);
		}
		playSound(idx);
	}
    public static final int COLOR_GREEN = Canvas.rgb(4, 72, 43);
    public static final int COLOR_BLUE = Canvas.rgb(84, 84, 255);
    public static final String AT_MARK = String.valueOf('@');
    public SpriteSet uiSprites;
    public GameCalendar calendar;
    public GameMenuScreen menuForm;
    public BaseScene subScene;
    private int scrollBase;

    /**
     * Builds a framed panel from frames of sprite 101. Index 4 and 5 of a frame are used as its
     * width and height, and index 9 as a flip flag. Returns the panel rectangle {0, y, width,
     * height}.
     */
    public final int[] drawPanels(Canvas canvas, int y, int width, int height, int imageIndex) {
        // This equals height; the top y cancels out.
        int p_y1 = y + height - y;

        int[] a = this.boardSprites.frames[101].getPart(0, 0);
        int a_0_4 = a[4];
        int a_0_5 = a[5];
        int[] b = this.boardSprites.frames[101].getPart(2, 0);
        int b_0_4 = b[4];
        int b_0_5 = b[5];
        // 中身を横に並べて描く
        int[] c1 = this.boardSprites.frames[101].getPart(8, 0);
        boolean isReverse = (c1[9] != 0);
        if (isReverse) {
            canvas.setFlipMode(2);
        }
        // The interior is tiled with a 3-pixel inset on each side. Each tile is clipped one pixel
        // wider than its step so that neighbouring tiles meet.
        for (int x = 0; x < width - 6; x += c1[4]) {
            canvas.setClip(x + 3, y, c1[4] + 1, height);
            canvas.drawRegion(this.boardSprites.images[imageIndex],
                    x + 3,
                    y + 3,
                    c1[4],
                    p_y1 - 3,
                    c1[2],
                    c1[3],
                    c1[4] + 1,
                    c1[5]);
            // Clip and flip mode are canvas state and are reset after each use so later draws are
            // unaffected.
            canvas.clearClip();
        }
        if (isReverse) {
            canvas.setFlipMode(0);
        }

        int[] c2 = this.boardSprites.frames[101].getPart(0, 0);
        boolean isReverse2 = (c2[9] != 0);
        if (isReverse2) {
            canvas.setFlipMode(2);
        }
        canvas.drawStretchedRegion(this.boardSprites.images[imageIndex],
                c2[6],
                y + c2[7], c2[4], c2[5],
                c2[2],
                c2[3],
                c2[4],
                c2[5]);

        if (isReverse2) {
            canvas.setFlipMode(0);
        }
        int[] c3 = this.boardSprites.frames[101].getPart(1, 0);
        // The top edge fills the width between the left and right corner frames.
        drawSpriteTiles(canvas, a_0_4, y, this.boardSprites.frames[101], width - (a_0_4 + b_0_4), c3[5], imageIndex);
        int[] c4 = this.boardSprites.frames[101].getPart(2, 0);
        boolean isReverse4 = (c4[9] != 0);
        if (isReverse4) {
            canvas.setFlipMode(2);
        }
        canvas.drawScaledRegion(this.boardSprites.images[imageIndex],
                (width - b_0_4) + c4[6],
                y + c4[7], c4[4], c4[5],
                c4[2],
                c4[3],
                c4[4],
                c4[5]);
        if (isReverse4) {
            canvas.setFlipMode(0);
        }
        // 左の縁を下に延ばす
        int[] c5_1 = this.boardSprites.frames[101].getPart(3, 0);
        // The side edges start below the corner height and stretch down to the panel bottom.
        canvas.drawImage(this.boardSprites.images[imageIndex],
                0.0F,
                y + a_0_5,
                c5_1[4],
                p_y1 - a_0_5,
                c5_1[2],
                c5_1[3],
                c5_1[4],
                c5_1[5]
        );
        // 右の縁を下に延ばす
        int[] c5_2 = this.boardSprites.frames[101].getPart(4, 0);
        canvas.drawImage(this.boardSprites.images[imageIndex],
                width - b_0_4,
                y + a_0_5,
                c5_2[4],
                p_y1 - b_0_5,
                c5_2[2],
                c5_2[3],
                c5_2[4],
                c5_2[5]
        );
        return new int[]{0, y, width, height};
    }

    /**
     * Casting to the unchecked type variable lets a checked exception escape without a throws
     * clause. The return type lets callers write "throw rethrow(e)" so the compiler sees the
     * branch end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable ex) throws T {
        throw (T) ex;
    }

    public final long getTime2() {
        return this.timer.get();
    }

    public final long getTimeLimit(int Lv) {
        int total = 0;
        // Levels past the table reuse the last entry.
        long time = ((Lv >= this.stageTable.length) ? (long) this.stageTable[this.stageTable.length - 1].timeLimit : this.stageTable[Lv].timeLimit);
        TileGrid siro_map = this.mapData.getMainPage();

        // Only buildings that are owned on the board, not broken and not inactive add their upkeep
        // time.
        for (int i = 0; i < siro_map.buildings.size(); i++) {
            app.battle.Building sky_building = siro_map.buildings.elementAt(i);
            if (!siro_map.isOwned(sky_building.col, sky_building.row)) {
                continue;
            }
            if (sky_building.dead) {
                continue;
            }
            if (sky_building.locked) {
                continue;
            }
            // 建物
            total += sky_building.getType().upkeepTime;
            app.battle.Building[] duplication_ext = sky_building.garrison;
        }
        long sum = total + time;
        // Example: table time 1000 plus two buildings at 200 each gives 1400, or 3900 with an
        // unlocked level.
        return hasUnlockedLevel() ? sum + 2500L : sum;
    }

    public final int getStageCost(int Lv) {
        // Same selection rules as getTimeLimit, but summing upkeepCost and adding 25 for an
        // unlocked level. The long sum is narrowed to int.
        long cost = ((Lv >= this.stageTable.length) ? this.stageTable[this.stageTable.length - 1].cost : this.stageTable[Lv].cost);
        TileGrid siro_map = this.mapData.getMainPage();
        int total = 0;

        for (int i = 0; i < siro_map.buildings.size(); i++) {
            app.battle.Building sky_building = siro_map.buildings.elementAt(i);
            if (!siro_map.isOwned(sky_building.col, sky_building.row)) {
                continue;
            }
            if (sky_building.dead) {
                continue;
            }
            if (sky_building.locked) {
                continue;
            }
            // 建物
            total += sky_building.getType().upkeepCost;
            app.battle.Building[] duplication_ext = sky_building.garrison;
        }
        int result = (int) (total + cost);
        return hasUnlockedLevel() ? result + 25 : result;
    }

    public final long getCurrentTime() {
        return getTimeLimit(this.cacheF.get());
    }

    public final int getCurrentCost() {
        return getStageCost(this.cacheF.get());
    }

    public final int scrollBy(int point) {
        // Capped at the current level's cost and never lowered by this call. Example: cost 100,
        // value 90, point 20 gives 100.
        if (this.cacheA.get() >= getCurrentCost()) {
            return this.cacheA.get();
        } else {
            this.cacheA =
                    new Flags(
                            min(
                                    this.cacheA.get() + point
                                    , getCurrentCost())
                    );
            return this.cacheA.get();
        }
    }

    public final int getScrollOffset() {
        return this.cacheA.get() - this.scrollBase;
    }

    public final int scrollUp(int point) {
        // Floored at 0. NetworkState values are always replaced with new instances here, never
        // mutated.
        this.cacheA =
                new Flags(
                        max(this.cacheA.get() - point, 0)
                );
        return this.cacheA.get();
    }

    public final int addTickets(int point) {
        // Kept within 0..9999.
        this.cacheC =
                new Flags(
                        clampInt(this.cacheC.get() + point, 0, 9999)
                );
        return this.cacheC.get();
    }

    public final void commitPending() {
        // Applies the pending bonus once, then zeroes it so a second call does nothing.
        if (this.bonusCounter != 0) {
            addCounter(this.bonusCounter, false);
            this.bonusCounter = 0;
        }
    }

    public final int previewCost(int point) {
        return addCounter(point, false);
    }

    public final void clearPending() {
        this.bonusCounter = 0;
    }

    /**
     * Tickets not counting the uncommitted bonus.
     */
    public final int getPendingTickets() {
        return this.cacheC.get() - this.bonusCounter;
    }

    public final int getCost(int sumP) {
        return advanceSection(sumP, GameMode.IN_GAME);
    }

    public final int getBalance() {
        // The balance includes the purchase bonus, so it can exceed cacheB.
        return this.cacheB.get() + PurchaseHandler.getInstance().totalBonus();
    }

    public final int spendPoints(int point) {
        GameMode mode = GameMode.IN_GAME;
        // A zero amount changes nothing and records no event.
        if (point != 0) {
            int before = getBalance();
            // The part charged to cacheB comes from adjustByPurchases. cacheB is floored at 0.
            int sum = PurchaseHandler.getInstance().adjustByPurchases(point);
            this.cacheB = new Flags(clampInt(this.cacheB.get() - sum, 0, Integer.MAX_VALUE));
            // The event records the balance before and after the charge.
            recordEvent(currentTime(true), mode, before, getBalance());
            // 画面遷移
            GameLoop loop = GameLoop.getInstance();
            // The loop is refreshed only when another scene is showing.
            if (loop.getCurrentScene() != this.controller) {
                loop.refresh();
            }
        }
        return getBalance();
    }

    /**
     * コマンドのクリア
     */
    public final void resetRow(int c /* layer */) {
        // Only the count is reset; the buffer rows stay and are overwritten later.
        this.commandCounts[c] = 0;
    }

    /**
     * 保留中のコマンドを登録してから、奥から手前の順にソートする
     */
    public final void sortRow(int c /* layer */) {
        // Deferred commands are flushed into layer 0 with batchMode off, whatever layer c is, so
        // they are registered directly instead of being deferred again. batchMode is always left
        // true afterwards.
        this.batchMode = false;
        for (int i = 0; i < this.deferredCommands.size(); i++) {
            int[] co = this.deferredCommands.elementAt(i);
            addSpriteCommandRaw(0, co[0], co[1], co[2], co[3], co[4], co[5], co[6], co[7], co[8], co[9], co[10], co[11], co[12], co[13], co[14]);
        }
        this.deferredCommands.removeAllElements();
        this.batchMode = true;

        // hasNum equals drawNum here, so the inner bound is effectively drawNum alone.
        int hasNum = this.commandCounts[c];
        // コマンドのソート
        if (this.commandCounts[c] > 0) {
            int[][] s_com = this.commandBuffers[c];
            int drawNum = this.commandCounts[c];
            // Bubble sort over adjacent pairs, O(n²) in the layer's command count. A pair swaps
            // only when b is set, so entries with no ordering rule keep their relative order.
            for (int i = 0; i < drawNum && i < hasNum; i++) {
                for (int j = drawNum - 1; j > i; j--) {
                    boolean b = false;
                    // Fields 7..10 are compared as the two end points (7,8) and (9,10) of a line
                    // segment. The first two tests swap when the later entry lies wholly above the
                    // earlier one.
                    if (s_com[j][8] < s_com[j - 1][8] && s_com[j][10] < s_com[j - 1][8]) {
                        b = true;
                    } else if (s_com[j][10] < s_com[j - 1][8] && s_com[j][7] < s_com[j - 1][7] && s_com[j][9] < s_com[j - 1][7]
                            && s_com[j][7] < s_com[j - 1][9] && s_com[j][9] < s_com[j - 1][9]) {
                        b = true;
                    } else {
                        // Overlap case: the entries share a vertical range. The horizontal end
                        // points then decide, with separate branches for segments that run
                        // left-to-right or right-to-left.
                        if (s_com[j][8] <= s_com[j - 1][10]) {
                            if (s_com[j - 1][7] < s_com[j - 1][9]) {
                                if (s_com[j][7] <= s_com[j][9]) {
                                    if (s_com[j - 1][9] <= s_com[j][7]) {
                                        b = true;
                                    }
                                } else if (s_com[j][7] > s_com[j][9] && s_com[j - 1][9] <= s_com[j][9]) {
                                    b = true;
                                }
                            } else if (s_com[j - 1][7] >= s_com[j - 1][9]) {
                                if (s_com[j][7] <= s_com[j][9]) {
                                    if (s_com[j - 1][7] <= s_com[j][7]) {
                                        b = true;
                                    }
                                } else if (s_com[j][7] > s_com[j][9] && s_com[j - 1][7] <= s_com[j][9]) {
                                    b = true;
                                }
                            }
                        }

                        // 線分の傾きで前後を決める
                        if (!b) {
                            if (s_com[j - 1][8] < s_com[j][8]) {
                                int v1 = s_com[j - 1][9] - s_com[j - 1][7];
                                int w1 = s_com[j - 1][10] - s_com[j - 1][8];
                                int v2 = s_com[j][9] - s_com[j - 1][7];
                                int w2 = s_com[j][10] - s_com[j - 1][8];
                                // A zero-length segment would give a zero length and divide by
                                // zero below. Forcing v to 1 gives it unit length.
                                if (v1 == 0
                                        && w1 == 0) {
                                    v1 = 1;
                                }
                                if (v2 == 0
                                        && w2 == 0) {
                                    v2 = 1;
                                }
                                float vw1 = fastSqrt((long) (v1 * v1 + w1 * w1));
                                float vw2 = fastSqrt((long) (v2 * v2 + w2 * w2));
                                // Compares the sine of each direction (w / length). w1 == 0 means
                                // a horizontal reference segment, which never forces a swap on
                                // this branch.
                                if (w1 != 0 && (w2 / vw2) <= (w1 / vw1)) {
                                    b = true;
                                }
                            } else {
                                int v1 = s_com[j - 1][9] - s_com[j][7];
                                int w1 = s_com[j - 1][10] - s_com[j][8];
                                int v2 = s_com[j][9] - s_com[j][7];
                                int w2 = s_com[j][10] - s_com[j][8];
                                if (v1 == 0
                                        && w1 == 0) {
                                    v1 = 1;
                                }
                                if (v2 == 0
                                        && w2 == 0) {
                                    v2 = 1;
                                }
                                float vw1 = fastSqrt((long) (v1 * v1 + w1 * w1));
                                float vw2 = fastSqrt((long) (v2 * v2 + w2 * w2));
                                float f1 = w1 / vw1;
                                float f2 = w2 / vw2;
                                // A horizontal later segment (w2 == 0) always swaps on this
                                // branch.
                                if (w2 == 0) {
                                    b = true;
                                } else if (f2 <= f1) {
                                    b = true;
                                }
                            }
                        }
                    }

                    // Priority -> Swap
                    if (b) {
                        // Swaps the two row references in place; the int arrays themselves are not
                        // copied.
                        int[] com1 = s_com[j];
                        int[] com2 = s_com[j - 1];
                        int[] com3;
                        com3 = com1;
                        com1 = com2;
                        com2 = com3;
                        s_com[j] = com1;
                        s_com[j - 1] = com2;
                    }
                }
            }
        }
    }

    public final int getClockTime() {
        return calendar.fields[3];
    }

    public final Unit findItem(int iid) {
        for (int i = 0; i < this.items.size(); i++) {
            Unit item = this.items.elementAt(i);
            if (item.id == iid) {
                return item;
            }
        }
        return null;
    }

    public final int getStageDuration(int Lv) {
        // Lv must be a valid index. Unlike getTimeLimit, there is no clamp to the last entry.
        int duration = this.stageTable[Lv].duration;
        return (hasUnlockedLevel() ? 25 : 0) + duration;
    }

    /**
     * 6時前か20時以降なら夜
     */
    public final boolean isNight() {
        // Example: 72000 / 3600 = 20, which counts as night. 21599 gives hour 5, which is also
        // night.
        int hour = getClockTime() / 3600;
        return hour < 6 || 20 <= hour;
    }

    public final int getStageLevel(int Lv) {
        if (Lv >= this.stageTable.length) {
            // -1 signals a level past the table.
            return -1;
        }
        return this.stageTable[Lv].exp;
    }

    public final Unit findSpecialItem() {
        for (int i = 0; i < this.items.size(); i++) {
            Unit item = this.items.elementAt(i);
            // Returns the first match only.
            if (item.typeId == 19) {
                return item;
            }
        }
        return null;
    }

    public final int countItems() {
        int count = 0;
        for (int i = 0; i < this.items.size(); i++) {
            Unit item = this.items.elementAt(i);
            // Counts only items in state 0 without flag 32 set.
            if (item.side == 0
                    && !BitFlags.has(item.statusFlags, 32)) {
                count++;
            }
        }
        return count;
    }

    /**
     * 経験値を加算し、必要量に達するたびにレベルを上げる
     */
    public final void advance(int value) {
        // Stops when experience runs out or the level reaches getLastEntryValue(). Any leftover
        // beyond the cap is dropped. Example: need 100, have 30, gain 90, so tmp is 70, the level
        // goes up, 20 is carried into the next level and cacheG restarts at 0.
        while (value > 0 && this.cacheF.get() < getLastEntryValue()) {
            int tmp = getStageLevel(this.cacheF.get()) - this.cacheG.get();
            if (value >= tmp) {
                // The new level is clamped to the maxLevel of the last stage-table entry.
                this.cacheF =
                        new Flags(
                                clampInt(
                                        this.cacheF.get() + 1
                                        , 0
                                        , this.stageTable[this.stageTable.length - 1].maxLevel)
                        );
                this.cacheF.get();
                value -= tmp;
                this.cacheG = new Flags(0);
            } else {
                this.cacheG = new Flags(this.cacheG.get() + value);
                value = 0;
            }
        }
    }

	/** The same table as frames (guidance rows of yuudou.txt); set together with it. */
	public MapRecord[] mapRecords;

	/** The same as drawPlainNumber. */
	private int drawLongValue(Canvas canvas, int font, long number, int x, int y, int anchor) {
		return drawPlainNumber(canvas, font, number, x, y, anchor);
	}

	/** The same as addSpriteCommandRaw. */
	public final void addQuadCommand(int layer, int type, int x, int y, int ox, int oy, int w, int h, int sx, int sy, int ex, int ey, int sw, int sh, int alpha, int alpha2) {
		addSpriteCommandRaw(layer, type, x, y, ox, oy, w, h, sx, sy, ex, ey, sw, sh, alpha, alpha2);
	}

	// ── Names that other classes use for Game's members (aliases), and members written from
	// their callers ───────────────────────────────────────────────────────────────────────────

	/** The same labels as buttonLabels: soft-key labels picked by index (BootForm, TitleForm, ArchiveSendForm, InstallForm, LineupForm). */
	public static final String[] stepValues = buttonLabels, ahTable = buttonLabels, positions = buttonLabels, slots = buttonLabels;
	/** The same table as resourceNames: group 1 names the records of RecordStore 1 ([1][1] is "sound"). */
	public static final String[][] startConfig = resourceNames;
	/** The same lists as buildableTypes (music tracks: loop, channel 0) and nonBuildableTypes (sound effects, channel 1). */
	public static final int[] lockedSlots = buildableTypes, unlockedSlots = nonBuildableTypes;
	/** The defaults of a save-slot record, in SaveData constructor order (children, values, longs, strings, bytes). */
	public static final SaveData[] popupLeft = defaultEntries, dataA = defaultEntries;
	/** The same as defaultIntData. */
	public static final int[] popupTop = defaultIntData, dataB = defaultIntData;
	/** The same as defaultLongData. */
	public static final long[] popupWidth = defaultLongData, dataC = defaultLongData;
	/** The same as defaultStringData. */
	public static final String[] popupHeight = defaultStringData, dataD = defaultStringData;
	/** The same as defaultByteTable. */
	public static final byte[][] popupGap = defaultByteTable, dataE = defaultByteTable;
	/** Text colour of the boot screen's captions. */
	public static final int fontSheet = colorWhite;
	/** Colours of the title and window frames, the title's flash, and the touch-ghost circles. */
	public static final int frameColor = colorNavy, flashColor = colorWhite, fillColor = colorWhite, strokeColor = colorBlack;
	/** Set when the interstitial ad may be requested; adFree turns ads off for the whole build. */
	public static boolean adPending, adFree;
	/** Set once a lineup (cross-promotion list) is to be shown after login. */
	public static boolean lineupRequested;
	/** The boot screen's text tables: talk.txt lines, manual.txt, news.txt, evtmsgs.txt, charas.txt. */
	public static String[] talkLines;
	public String[] manualLines, newsTitles, newsBodies, eventMessages, characterLines;
	public int[] newsIds;
	/** The scene BootForm opens when it is done (the title), and the scene a started game opens (the base). */
	public BaseScene startScene, saveIndex;
	/** The same as platform: the device name sent with a support report. */
	public String deviceName;

	/**
	 * The sprite sets BootForm loads from RecordStore 1 (record n = resourceNames[1][n]): 3 com,
	 * 5 num, 6 chip, 7 game, 9..16 the body layers (head, body, foot, hair, hand, accessary, eye,
	 * mouth), 17 interface, 18 vehicle, 19 stage_bg, 20 body_battle, 21 stage_obj; rewardBoard is
	 * the sound set ("sound").
	 */
	public SpriteSet stageTable3, stageTable5, stageTable6, stageTable7, stageTable9, stageTable10, stageTable11,
			stageTable12, stageTable13, stageTable14, stageTable15, stageTable16, stageTable17, stageTable18,
			stageTable19, stageTable20, stageTable21, rewardBoard;
	/** Other names of sprite sets, set by linkResources: see there. */
	public SpriteSet effectSheets, effectBank, imageBank, motionBank, frameTable, frameTables, imageSet, atlas,
			auraSprites, monsterSprites;

	/** The master tables BootForm loads, under its names (data file names); linkResources hands them to Game's names. */
	public RangeTable[] eventList;
	public CharacterRecord[] characters, characterRecords;
	public Building[] chips;
	public Character[] equipments;
	public SkillCurve[] kyoukaPatterns;
	public Recipe[] shinkaPatterns;
	public Weapon[] equipCombos;
	public AnimationRecord[] vehicles;
	public Task[] clothes;
	public Quest[] maps;
	public Status[] skills, statuses;
	public Skill[] koseis;
	public TaskRecord[] syumis;
	public Energy[] sozais, energies;
	public LevelRecord[] syouhins, levelRecords;
	public UnitGroup[] stageGroups;
	public app.game.Unit[] stages;
	public Difficulty[] stageShops;
	public RewardRecord[] visitAnimes;
	public Stage[] kichiEquips;
	public Product[] companies, products;
	public Blueprint[] companySkills, blueprints;
	public GroupRecord[] teamBattles;
	public SaveState[] teamPatrols;
	public Monster[] ranks;
	public Milestone[] combinations, milestones;
	public Recipe2[] roulettes;
	public MapRecord[] yuudous;
	public ConfigRecord[] capsules;
	public Mission[] fukubikis;
	public RequirementRecord[] zissekis;
	public NameTag[] charaNames;
	public NpcRecord[] battleBonuses;

	/**
	 * Hands the tables and sprite sets that BootForm loaded under its names to the names that the
	 * game's code reads (one object each). BootForm calls it once its loading is done.
	 */
	public final void linkResources() {
		buttons = characterRecords = characters;
		units = chips;
		cards = eventList;
		buildings2 = equipData = equipments;
		skillCurves = kyoukaPatterns;
		recipes = shinkaPatterns;
		weapons = equipCombos;
		animRecords = vehicles;
		events = clothes;
		backgrounds = maps;
		portraits = statuses = skills;
		switches = koseis;
		bases = syumis;
		beacons = energies = bonuses = targets = sozais;
		levelEntries = levelRecords = syouhins;
		hazards = stageGroups;
		heroes = stages;
		blocks = assists = stageShops;
		cardStyles = visitAnimes;
		bombs = kichiEquips;
		blockers = products = companies;
		doors = blueprints = companySkills;
		bitmaps = squads = teamBattles;
		effects = teamPatrols;
		stageTable = ranks;
		sectors = milestones = combinations;
		orbs = roulettes;
		frames = mapRecords = yuudous;
		configRecords = capsules;
		shapes = fukubikis;
		animations = zissekis;
		nameTags = charaNames;
		productDefs = itemTypes = battleBonuses;
		labelNames = lines = talkLines;
		itemNames = eventMessages;
		// com: the common sprites (effects, icons, bars)
		effectSheet = effectSheets = effectBank = imageBank = imageSet = atlas = auraSprites = stageTable3;
		effectSprites = iconSprites = dataSprites = overlayLayer = cardSprites = frameSprites = cardBackSprites = stageTable3;
		digitSprites = numberSprites = stageTable5;
		buildingLayer = frameTables = stageTable6;
		leftPanel = cardSheet2 = extraSprites = cursorSprites = stageTable7;
		bodySheet = stageTable9;
		bodySprites = motionBank = stageTable10;
		bulletSheet = stageTable11;
		cardSheet = stageTable12;
		bannerSheet = stageTable13;
		bossSheet = stageTable14;
		secondaryScreen = stageTable15;
		headerPanel = stageTable16;
		boardSprites = buttonSprites = menuSprites = hudSprites = uiSprites = faceSprites = cursors = stageTable17;
		frameTable = stageTable18;
		backgroundSprites = stageTable19;
		monsterSprites = stageTable20;
		groundSprites = stageTable21;
		actionSprites = rewardBoard;
		combos = levelRecords;
		assets = cardBackSprites;
		skillTable = cardSheet2;
		resources = effectSprites;
		treasures = buildings2;
		accessories = unitSlots = buildingList;
		panel = layers = new Panel(buttonSprites.frames);
	}

	/** The same as createTypedArray (BootForm's name). */
	public static Entity[] copyArray(Entity[] ary, int type) {
		return createTypedArray(ary, type);
	}

	/** The same as clampInt. */
	public static int clamp(int value, int min, int max) {
		return clampInt(value, min, max);
	}

	/** The same as trackPage: an analytics event. */
	public static void trackEvent(String category, String name) {
		trackPage(category, name);
	}

	/** The same as needsPlayerUpdate: ads are removed (bought, or flag 14 of the system record). */
	public final boolean isAdRemoved() {
		return needsPlayerUpdate();
	}

	/** The same as loadStatRecords: reads the system record; false if there is none yet. */
	public final boolean hasSave() throws IOException {
		return loadStatRecords();
	}

	/** The same as initArchive: the system record with its defaults. */
	public final void initData() {
		initArchive();
	}

	/** The same as saveStatRecords: writes the system record. */
	public final void saveSettings() {
		saveStatRecords();
	}

	/** The same as saveStatRecords (AppManager, Main). */
	public final void save() {
		saveStatRecords();
	}

	/** The same as saveState (PurchaseHandler). */
	public final void save(boolean autoSave) {
		saveState(autoSave);
	}

	/** The same as drawNamedSlots: the scene's soft-key buttons, labelled left and right. */
	public final void drawNotice(Canvas g, String left, String right) {
		drawNamedSlots(g, left, right);
	}

	/** The same as drawNamedSlots. */
	public final void drawMessageBox(Canvas g, String left, String right) {
		drawNamedSlots(g, left, right);
	}

	/** The same as drawNamedSlots. */
	public final void drawMessage(Canvas g, String left, String right) {
		drawNamedSlots(g, left, right);
	}

	/** The same as drawTileAt (tiles a frame over an area; -1 takes the frame's size). */
	public static void drawBackdrop(Canvas canvas, int x, int y, SpriteFrame sheet, int frame, int w, int h) {
		drawTileAt(canvas, x, y, sheet, frame, w, h);
	}

	/** The same as drawScaledFrames. */
	public static void drawTile(Canvas canvas, int x, int y, SpriteFrame sheet, int frame, int scale) {
		drawScaledFrames(canvas, x, y, sheet, frame, scale);
	}

	/** The same as drawTileRegion (part of frame 0 stretched to w by h; -1 takes its size). */
	public static void drawTiled(Canvas canvas, int x, int y, SpriteFrame sheet, int part, int w, int h) {
		drawTileRegion(canvas, x, y, sheet, 0, part, w, h);
	}

	/** The same as drawGradient with a straight blend. */
	public static void fillGradient(Canvas canvas, float x, float y, float w, float h, int fromColor, int toColor) {
		drawGradient(canvas, x, y, w, h, fromColor, toColor, 0.0F);
	}

	/** The same as hasFlag: the soft key labelled buttonLabels[label] is held. */
	public static boolean isKeyHeld(int label) {
		return hasFlag(label);
	}

	/** The same as hasFlag. */
	public static boolean isCancel(int label) {
		return hasFlag(label);
	}

	/** The same as hasFlag. */
	public static boolean isPressed(int label) {
		return hasFlag(label);
	}

	/** The same as hasAccessFlag: the soft key labelled buttonLabels[label] or key bits key is held. */
	public static boolean isAnyPressed(int label, int key) {
		return hasAccessFlag(label, key);
	}

	/** The same as isCurrentPlayer: scene is the top scene. */
	public static boolean isCurrent(BaseScene scene) {
		return isCurrentPlayer(scene);
	}

	/** The same as isCurrentPlayer. */
	public static boolean isFront(BaseScene scene) {
		return isCurrentPlayer(scene);
	}

	/** The same as loadSave (TitleForm). */
	public final void loadSlot(int slot) throws IOException {
		loadSave(slot);
	}

	/** The same as loadStage: a new game in slot, the player named name. */
	public final void startGame(int slot, String name) {
		loadStage(slot, name);
	}

	/** The same table as blocks (stage-shop rows): the assists a stage can be played with. */
	public Difficulty[] assists;
	/** The same table as beacons (materials): the bonus an item names by its bonusId. */
	public Energy[] bonuses;

	/** A rating of the town in one theme (Building.themeAttrNames): the sum of that stat over the base's buildings. */
	public static final class Rating {
		public int rating;
	}

	/** One Rating per theme, refreshed by refreshRatings() as time passes. */
	public Rating[] ratingEntries = new Rating[0];

	/** Recomputes ratingEntries from the buildings on the base (totalValue of each theme). */
	public final void refreshRatings() {
		if (mapData == null || mapData.getMainPage() == null) {
			return;
		}
		if (ratingEntries.length != Building.themeAttrNames.length) {
			ratingEntries = new Rating[Building.themeAttrNames.length];
			for (int i = 0; i < ratingEntries.length; i++) {
				ratingEntries[i] = new Rating();
			}
		}
		for (int i = 0; i < ratingEntries.length; i++) {
			ratingEntries[i].rating = totalValue(i);
		}
	}

	/** A trial build (none by default): SaveState keeps mode-2 patrols then. */
	public static boolean trial;

	public static boolean isTrial() {
		return trial;
	}

	/** The player's level (cacheF), as condition 30 reads it. */
	public final int getLevel() {
		return cacheF.get();
	}

	/** The residents counted by condition 18 (countItems). */
	public final int getPeopleCount() {
		return countItems();
	}

	/** The objects on the base, as condition 13 counts them (the map is brought up to date first). */
	public final Vector getBagItems() {
		mapData.update();
		return getMapObjects();
	}

	/** The collected troops, as condition 36 counts them (collectSortedTroopsNoHero). */
	public final Vector getCollection() {
		return collectSortedTroopsNoHero();
	}

	/** What company 0's revenue grows with: the player's level. */
	public final int getRevenueBase() {
		return getLevel();
	}

	/** The other part of company 0's revenue: the residents (half of it counts). */
	public final int getRevenueFactor() {
		return getPeopleCount();
	}

	/** The same as allValid: every condition row holds. */
	public final boolean isConditionMet(int[][] conditions) {
		return allValid(conditions);
	}

	/** The same as drawUnitLayers: a character of record recordIndex with its layers (-1 draws none). */
	public final void drawCharacter(Canvas g, int recordIndex, int x, int y, int motion, int frame, int weapon, int hair,
			int gloves, int belt, int weaponTip, int shoe, int glass, int skin, int eye, int item, int scale, int body) {
		drawUnitLayers(g, recordIndex, x, y, motion, frame, weapon, hair, gloves, belt, weaponTip, shoe, glass, skin, eye,
				item, scale, body);
	}

	/** A character with its clothes and a held item (overlay, -1 none), at full size. */
	public final void drawCharacter(Canvas g, int recordIndex, int x, int y, int motion, int frame, int weapon, int hair,
			int gloves, int belt, int weaponTip, int shoe, int glass, int overlay) {
		drawUnitLayers(g, recordIndex, x, y, motion, frame, weapon, hair, gloves, belt, weaponTip, shoe, glass, -1, -1,
				overlay, 100, -1);
	}

	/** The same character at frame 0 of its motion. */
	public final void drawAvatar(Canvas g, int recordIndex, int x, int y, int motion, int weapon, int hair, int gloves,
			int belt, int weaponTip, int shoe, int glass, int overlay) {
		drawCharacter(g, recordIndex, x, y, motion, 0, weapon, hair, gloves, belt, weaponTip, shoe, glass, overlay);
	}

	/** A whole-body figure (body frame look of sprite 29, -1 none) with a held item (overlay) at scale. */
	public final void drawCharacter(Canvas g, int x, int y, int motion, int frame, int look, int scale, int overlay) {
		drawUnitLayers(g, 0, x, y, motion, frame, -1, -1, -1, -1, -1, -1, -1, -1, -1, overlay, scale, look);
	}

	/** The bare body in a motion, at full size. */
	public final void drawCharacter(Canvas g, int x, int y, int motion, int frame) {
		drawCharacter(g, x, y, motion, frame, -1, 100, -1);
	}

	/** Frame effect of sprite sheet of the common set (effectSheets). */
	public final void drawEffect(Canvas g, int x, int y, int sheet, int effect) {
		effectSheets.frames[sheet].draw(g, x, y, effectSheets.images, effect);
	}

	/** Frame mode of sprite icon of the vehicle set (frameTable). */
	public final void drawIcon(Canvas g, int x, int y, int icon, int mode) {
		frameTable.frames[icon].draw(g, x, y, frameTable.images, mode);
	}

	/** drawIcon(g, x, y, icon, frame) when shown is set. */
	public final void drawFlaggedIcon(Canvas g, int icon, int x, int y, int frame, boolean shown) {
		if (shown) {
			drawIcon(g, x, y, icon, frame);
		}
	}

	/**
	 * A building type drawn as an icon: each part of its grid (units[cell]) in the isometric
	 * layout that drawBuilding gives a placed building, frame frame at scale, straight onto g.
	 */
	public final void drawBuilding(Canvas g, Building type, int originX, int originY, int frame, int scale) {
		int stepX = scale * 30 / 100;
		int stepY = scale * 15 / 100;
		int[][] grid = type.effectGrid;
		int startX = originX - (grid[0].length - 1) * stepX + (grid.length - 1) * stepX - 15 - scale * 5 / 100;
		int startY = originY - (grid[0].length - 1) * stepY - (grid.length - 1) * stepY;
		for (int row = 0; row < grid.length; row++) {
			for (int col = 0; col < grid[row].length; col++) {
				if (grid[row][col] != -1) {
					Building part = units[grid[row][col]];
					int px = col * stepX + startX - row * stepX;
					int py = row * stepY + (col * stepY + startY);
					// 20 to the right, as a placed building's parts draw (drawCommands, type 29)
					drawScaledFrames(g, px + 20, py, buildingLayer.frames[part.maxCount], frame, scale);
				}
			}
		}
	}

	/** The same constants as GameMode: why the paid balance changed (PurchaseHandler, InstallBonusManager). */
	public interface Reason {
		GameMode IN_GAME = GameMode.IN_GAME, NET = GameMode.NET, TICKET_SHOP = GameMode.TICKET_SHOP,
				LOGIN_BONUS = GameMode.LOGIN_BONUS, VALIDITY_PERIOD_OUT = GameMode.VALIDITY_PERIOD_OUT,
				INSTALL_BONUS = GameMode.INSTALL_BONUS, INSTALL_REVIEW = GameMode.INSTALL_REVIEW;
	}

	/** The same as Reason. */
	public interface RewardSource extends Reason {
	}

	/** The same record as saveData (the game in progress, null before one starts); set together with it. */
	public SaveData session, status;
	/** The same table as buildings2 (equipment rows of equip.txt). */
	public Character[] equipData;
	/** The scenes of a running game (the base and the battle): no ad banner while one is open. */
	public BaseScene primaryScene, secondaryScene;
	/** The scene at the bottom of a running game's stack (the base). */
	public BaseScene rootScene;
	/** The scene the title shows over (the title itself); null hides the title. */
	public BaseScene currentScene;
	/** Set once the game data (server time and tables) is ready for the title to start a game: set with initialized by initDefaults(), and by finishLoad(). */
	public static boolean loaded;
	/** A save read from elsewhere that the title is about to load (null when none). */
	public SaveData pendingData;

	/** The same as getInstance. */
	public static Game getGame() {
		return getInstance();
	}

	/** The same as saveStatRecords: keeps a changed setting. */
	public final void refresh() {
		saveStatRecords();
	}

	/** The title's per-frame call: brings time-based state up to date (saveAndSync; nothing before a game is loaded). */
	public final void refresh(int sceneId) {
		saveAndSync();
	}

	/** Ends a load: the pending save is dropped and the data counts as ready. */
	public final void finishLoad() {
		pendingData = null;
		loaded = true;
	}

	/** value, but never more than max (counters that must not wrap). */
	public static int incrementClamped(int value, int max) {
		return min(value, max);
	}

	/** The same as isPackageInstalled. */
	public static boolean isInstalled(String packageName) {
		return isPackageInstalled(packageName);
	}

	/** The monthly hero passport ("getsugaku", purchase 1) is active: the same as hasUnlockedLevel. */
	public static boolean isGetsugakuUnlocked() {
		return hasUnlockedLevel();
	}

	/** The player's rank: the same as getLevel. */
	public final int getRank() {
		return getLevel();
	}

	/** The player's own unit (the first of items), or null before there is one. */
	public final Unit getSelectedUnit() {
		return items == null || items.isEmpty() ? null : getFirstItem();
	}

	/** Cross-promotion stays off once ads are removed: the same as isAdRemoved. */
	public final boolean isLocked() {
		return isAdRemoved();
	}

	/** Value i of the system record (archive.values). */
	public static int getSetting(int i) {
		return getInstance().archive.values[i];
	}

	/** The paid balance: the same as getBalance. */
	public final int getCoins() {
		return getBalance();
	}

	/** The same as advanceSection: adds n to the paid balance and records why. */
	public final int grant(int n, GameMode reason) {
		return advanceSection(n, reason);
	}

	/** The same as advanceSection. */
	public final int grantReward(int n, GameMode reason) {
		return advanceSection(n, reason);
	}

	/** The same as recordEvent: one line of the balance history. */
	public final void record(long time, GameMode reason, int before, int after) {
		recordEvent(time, reason, before, after);
	}

	/** The same as createElement: runs event id once (its screen is queued). */
	public final GameMenuScreen trigger(int id, String transitionName, int[] transitionData) {
		return createElement(id, transitionName, transitionData);
	}

	/** Shows scene (a popup) over whatever runs now. */
	public static void postMessage(BaseScene scene) {
		GameLoop.getInstance().add(scene);
	}

	/** Queues screen to open over the base: the same as enqueueScreen. */
	public static void openScreen(GameMenuScreen screen) {
		getInstance().enqueueScreen(screen);
	}

	/** The game's trusted current time (currentTime(true)); 0 while no game is loaded. */
	public static long getLastPurchase() {
		return instance == null || instance.saveData == null ? 0L : currentTime(true);
	}

	/** The same as drawLabeledNumber. */
	public final int drawValue(Canvas g, int font, String prefix, long num, String suffix, int x, int y, int spacing, int anchor) {
		return drawLabeledNumber(g, font, prefix, num, suffix, x, y, spacing, anchor);
	}

	/** The same stage row as currentJob: the rules of the battle under way (set together with it). */
	public app.game.Unit stage;
	/** The battle scene (the same object as camera): its effect list, phase and timer. */
	public BattleScreen2 screen, battleUi;
	/** The same lists as queueB (effect sprites on the base), queueC (stat change log) and pendingList (tile marks); reassigned together with them. */
	public Vector<int[]> sprites = queueB, damageLog = queueC, tileMarks = pendingList;
	/** The same as groupLists (per team: queued {bonus row, unit id, time}) and cellUnits (per team: its units). */
	public Vector[] squadItems = groupLists, squadUnits = cellUnits;
	/** The same tables as bitmaps (team battles) and productDefs (battle bonuses). */
	public GroupRecord[] squads;
	public NpcRecord[] itemTypes;
	/** The same table as beacons: what a tile effect gives (kind 0 money, 1 points, 3 count). */
	public Energy[] targets;
	/** The same lines as talkLines (talk.txt): what units say. */
	public static String[] lines;
	/** The same steps as dirOffsets: the four neighbours. */
	public static final int[][] neighborOffsets = dirOffsets;
	/** The id of the last stat change logged in damageLog. */
	public static int eventCounter;
	/** Frames before a finished countdown repeats. */
	public int repeatDelay;

	/** The same as hasCard: whether event id has run. */
	public final boolean hasEvent(int id) {
		return hasCard(id);
	}

	/** The same as hasCard. */
	public final boolean isHelpShown(int id) {
		return hasCard(id);
	}

	/** The same as hasCard. */
	public final boolean hasMessage(int id) {
		return hasCard(id);
	}

	/** The same as hasCard. */
	public final boolean hasAchievement(int id) {
		return hasCard(id);
	}

	/** The same as createElement: runs event id (its commands, its screens queued). */
	public final GameMenuScreen addEvent(int id, String name, int[] params) {
		return createElement(id, name, params);
	}

	/** The same as createElement. */
	public final GameMenuScreen showEvent(int id, String name, int[] params) {
		return createElement(id, name, params);
	}

	/** The same as createElement. */
	public final GameMenuScreen showMessage(int id, String name, int[] params) {
		return createElement(id, name, params);
	}

	/** The same as createElement. */
	public final GameMenuScreen grantAchievement(int id, String name, int[] params) {
		return createElement(id, name, params);
	}

	/** The same as createElementFromArray: runs one command. */
	public final GameMenuScreen runCommand(int[] command) {
		return createElementFromArray(command);
	}

	/** The same as computeSpread: the height of a jump of top height over length frames at frame step. */
	public static float arc(float height, int length, int step) {
		return computeSpread(height, length, step);
	}

	/** The same as computeSpread. */
	public static float easeOut(float height, int length, int step) {
		return computeSpread(height, length, step);
	}

	/** The same as computeSpread. */
	public static float interpolate(int height, int length, int step) {
		return computeSpread(height, length, step);
	}

	/** The same as randomInt. */
	public static int nextRandom(int bound) {
		return randomInt(bound);
	}

	/** The same as drawScaledFrames. */
	public static void drawAnimation(Canvas canvas, int x, int y, SpriteFrame sheet, int frame, int scale) {
		drawScaledFrames(canvas, x, y, sheet, frame, scale);
	}

	/** The same as drawCommands(Canvas,int,int,Vector): draws an effect list. */
	public final void drawEffects(Canvas g, int x, int y, Vector effects) {
		drawCommands(g, x, y, effects);
	}

	/** The same as tickEffects: advances an effect list one frame. */
	public final void updateEffects(Vector effects) {
		tickEffects(effects);
	}

	/** The same as addBonusEffect: sprite id played once at x, y after delay frames. */
	public final void addSprite(Vector effects, int id, int x, int y, int delay) {
		addBonusEffect(effects, id, x, y, delay);
	}

	/** The same as addBonusEffect. */
	public final void addEffect(Vector effects, int id, int x, int y, int delay) {
		addBonusEffect(effects, id, x, y, delay);
	}

	/** The same as addBonusEffect. */
	public final void spawnSpriteAt(Vector effects, int id, int x, int y, int delay) {
		addBonusEffect(effects, id, x, y, delay);
	}

	/** The same as addBonusEffect. */
	public final void spawnSprite(Vector effects, int id, int x, int y, int delay) {
		addBonusEffect(effects, id, x, y, delay);
	}

	/** The same as addBonusEffect. */
	public final void spawnEffect(Vector effects, int id, int x, int y, int delay) {
		addBonusEffect(effects, id, x, y, delay);
	}

	/** Sprite id played once at scale, after delay frames (effect 6). */
	public final void addAnimation(Vector effects, int id, int x, int y, int scale, int delay) {
		effects.addElement(new int[]{6, 0, delay, id, cardBackSprites.frames[id].getFrameCount(), x, y, scale});
	}

	/** Money popup: the coin and +value rising at x, y (effect 0). */
	public static void addValuePopup(Vector effects, int x, int y, int value) {
		effects.addElement(new int[]{0, 0, 0, x, y, value});
	}

	/** Points popup (effect 1). */
	public static void addPointPopup(Vector effects, int x, int y, int value) {
		effects.addElement(new int[]{1, 0, 0, x, y, value});
	}

	/** The same as addFilledRect: a material icon flying from x1, y1 to x2, y2 (effect 25). */
	public static void addFlyingEffect(Vector effects, int x1, int y1, int x2, int y2, int material) {
		addFilledRect(effects, x1, y1, x2, y2, material);
	}

	/** The same as addImage: amount rising and fading at x, y after delay frames (effect 12). */
	public static void applyEffect(Vector effects, int x, int y, int amount, int delay) {
		addImage(effects, x, y, amount, delay);
	}

	/** The same as addRect: the footprint flash of a building cols by rows (effect 17). */
	public static void addFlash(Vector effects, int x, int y, int cols, int rows) {
		addRect(effects, x, y, cols, rows);
	}

	/** The same as addArc: the growing sparkle (effect 27). */
	public static void addSparkle(Vector effects, int x, int y) {
		addArc(effects, x, y);
	}

	/** The same as addButton: the box of stat (0..5) changed by amount, after delay frames (effect 22). */
	public static void addCounter(Vector effects, int x, int y, int stat, int amount, int delay) {
		addButton(effects, x, y, stat, amount, delay);
	}

	/** The box of bonus kind changed by amount, after delay frames (effect 19). */
	public static void addCounterAt(Vector effects, int x, int y, int kind, int amount, int delay) {
		effects.addElement(new int[]{19, 0, delay, x, y, kind, amount});
	}

	/** The same as addTextBox: the opening column after delay frames (effect 21). */
	public static void addBurstAt(Vector effects, int x, int y, int delay) {
		addTextBox(effects, x, y, delay);
	}

	/** The twelve-frame burst at x, y (effect 2). */
	public static void addBurst(Vector effects, int x, int y) {
		effects.addElement(new int[]{2, 0, 0, x, y});
	}

	/** The growing ring at x, y after delay frames (effect 13); col and row name the cell it marks. */
	public static void addRing(Vector effects, int x, int y, int col, int row, int delay) {
		effects.addElement(new int[]{13, 0, delay, x, y, col, row});
	}

	/** A number value in font rising at x, y (effect 3). */
	public static void addIcon(Vector effects, int x, int y, int value, int font, int delay) {
		effects.addElement(new int[]{3, 0, delay, x, y, value, font});
	}

	/** Damage in font rising and fading at x, y (effect 7); side picks nothing more. */
	public static void addDamageText(Vector effects, int x, int y, int damage, int font, int side) {
		effects.addElement(new int[]{7, 0, side, x, y, damage, font});
	}

	/** Critical damage, digit by digit in sprite font (effect 14). */
	public static void addCriticalText(Vector effects, int x, int y, int damage, int font) {
		effects.addElement(new int[]{14, 0, 0, x, y, damage, font});
	}

	/** "Miss": the question box at x, y (effect 23). */
	public static void addMissText(Vector effects, int x, int y) {
		effects.addElement(new int[]{23, 0, 0, x, y, 0});
	}

	/** Sprite id played once at x, y (effect 5). */
	public static void addImpact(Vector effects, int x, int y, int id) {
		getInstance().addBonusEffect(effects, id, x, y, 0);
	}

	/** The combo count rising at x, y (effect 18). */
	public static void addComboText(Vector effects, int x, int y, int count) {
		effects.addElement(new int[]{18, 0, 0, x, y, count});
	}

	/** The same as findItem: the unit with id. */
	public final Unit findUnitById(int id) {
		return findItem(id);
	}

	/** The same as findItem. */
	public final Unit getUnit(int id) {
		return findItem(id);
	}

	/** The same as getTime2: the game clock. */
	public final long getTime() {
		return getTime2();
	}

	/** The same as getTitleSprite: the base's current equipment stage. */
	public final Stage getCurrentStage() {
		return getTitleSprite();
	}

	/** The stamina-like count (bonusTimer) that getMaxCount caps: the same as getLives. */
	public final int getUsedCount() {
		return getLives();
	}

	/** The same as movePosition. */
	public final int changeCount(int delta) {
		return movePosition(delta);
	}

	/** Adds money (Game.timer, as script command 0 does; capped at the rank's limit). */
	public final long addMoney(long amount) {
		return nextTimerTick(amount);
	}

	/** The same as advance: adds experience. */
	public final void addExperience(int amount) {
		advance(amount);
	}

	/** The sprite set a character record is drawn from (the battle bodies). */
	public final SpriteSet getSpriteSet(int recordIndex) {
		return monsterSprites;
	}

	/** The same as drawBuilding at full size. */
	public final void drawBuilding(Canvas g, Building type, int x, int y, int frame) {
		drawBuilding(g, type, x, y, frame, 100);
	}

	/** Part layer of the type's own sprite (buildingLayer.frames[maxCount]), frame frame, at x, y. */
	public final void drawBuildingLayer(Canvas g, Building type, int x, int y, int frame, int layer) {
		drawScaledFrame(g, x, y, buildingLayer.frames[type.maxCount], frame, layer, 100);
	}

	/** No network: the game then keeps to its local copies. */
	public final boolean isOffline() {
		return !NetworkState.isConnected();
	}

	/** The same as max2: alpha, but never below floor (a ghost stays faintly visible). */
	public static int fadeAlpha(int alpha, int floor) {
		return max2(alpha, floor);
	}

	/** The same as drawBevel: outer ring, inner ring, fill. */
	public static void drawDecoratedBox(Canvas g, int x, int y, int w, int h, int outer, int inner, int fill) {
		drawBevel(g, x, y, w, h, outer, inner, fill);
	}

	/** The same as drawPlainBox. */
	public static void drawSolidBox(Canvas g, int x, int y, int w, int h, int color) {
		drawPlainBox(g, x, y, w, h, color);
	}

	/** Glyph id of sheet stretched over w by h at x, y. */
	public final void drawText(Canvas g, int x, int y, GlyphSheet sheet, int id, int w, int h) {
		short[] m = sheet.getMetrics(id);
		g.drawImage(sheet.image, x, y, w, h, m[0], m[1], m[2], m[3]);
	}

	/** The same lists as bonusList and completedOrders (reassigned together with them). */
	public Vector<Combatant> allUnits = bonusList, playerUnits = completedOrders;
	/** Menu cursors and marks (the interface set). */
	public SpriteSet cursors;

	/** The same as randomInt. */
	public static int scale(int bound) {
		return randomInt(bound);
	}

	/** The same as min. */
	public static int clamp(int value, int max) {
		return min(value, max);
	}

	/** The same as clampLong. */
	public static long clamp(long value, long min, long max) {
		return clampLong(value, min, max);
	}

	/** The same as drawLabel: a labelled button centred on x; returns its rectangle. */
	public final int[] drawButton(Canvas g, String label, int x, int y, boolean focused, int style, boolean colored, BaseScene owner, int frame) {
		return drawLabel(g, label, x, y, focused, style, colored, owner, frame);
	}

	/** A monster of the battle set: sprite sprite + anim (its motion), frame frame, at scale; id marks the drawn one (unused here). */
	public final void drawMonster(Canvas g, int x, int y, int anim, int frame, int sprite, int scale, int id) {
		drawScaledFrames(g, x, y, monsterSprites.frames[sprite + anim], frame, scale);
	}

	/** The player's standing in the field: kills (score), perk bits, the revive bonus and the step that advance() counts. */
	public static final class Player {
		public int score, perks, bonus, step;

		public boolean hasPerk(int perk) {
			return BitFlags.has(perks, 1 << perk);
		}

		/** One step on (a marked unit fell). */
		public void advance() {
			step++;
		}
	}

	public Player player = new Player();
	/** The products (the same table as levelRecords; Countdown indexes it): kind 1 unlocked, members the materials (energies). */
	public LevelRecord[] combos;
	/** The common effect sprites (the same set as cardBackSprites). */
	public SpriteSet assets;
	/** The skill and hit animations (the same set as cardSheet2; spawnSprite type 15 draws them). */
	public SpriteSet skillTable;
	/** Sprite sets under the names the battle reads: resources (icons), the same as effectSprites. */
	public SpriteSet resources;
	/** Monsters beaten {monster id, count up to 10}. */
	public Vector<int[]> defeatRecords = new Vector<int[]>();
	/** Battle rewards {character key, amount}: rewardsA skill experience, rewardsB growth. */
	public Vector<int[]> rewardsA = new Vector<int[]>(), rewardsB = new Vector<int[]>();
	/** The unit states of the units summoned during the battle. */
	public Vector<Unit> spawnedUnits = new Vector<Unit>();
	/** Treasures by index (the equipment table, as buildings2). */
	public Character[] treasures;
	/** The items worn as accessories (the item table, as buildingList). */
	public Item[] accessories;
	/** The support units: [0] the player's unit, whose attack drives the support attack. */
	public Unit[] supports = new Unit[1];
	/** The items that the server counts as gacha purchases: this data has none. */
	public Item[] gachas = new Item[0];
	/** The item list as GameScreen reads it (icon frames): the same as buildingList. */
	public Item[] unitSlots;
	/** The same record as archive (ConnectSession reads setting 10 through b); set together with it. */
	public SaveData config;
	/** The name that a failed save reports. */
	public String saveName = "";
	/** Panels whose animations step each frame (InstallForm). */
	public Panel layers;
	/** On while a form waits on an outside page. */
	public boolean loading;
	/** The status bar's glyph sheet (none: the bar draws with the default font) and its size. */
	public static GlyphSheet glyphs;
	public static int glyphSize = 9;

	public final void clearCounter(int index) {
		counters[index] = 0;
	}

	/** Hints show in touch mode. */
	public static boolean hasFlagSet(Dialog d) {
		return d != null && !d.isKeyMode();
	}

	/** Queues a sprite (id, flip) that flies from x, y to tx, ty over 20 frames (BattleScreen2 draws the queue). */
	public final void queueSprite(Vector<int[]> queue, int id, int flip, int x, int y, int tx, int ty) {
		queue.addElement(new int[]{id, flip, x, y, tx, ty, 0});
	}

	/** Sprite id of the skill set (type 15) at scale after delay frames, playing sound once (-1 none). */
	public final void spawnSprite(Vector effects, int id, int x, int y, int scale, int delay, int sound) {
		effects.addElement(new int[]{15, 0, delay, id, cardSheet2.frames[id].getFrameCount(), x, y, scale, sound});
	}

	/** The same as drawScaledFrames. */
	public static void drawFrame(Canvas canvas, float x, float y, SpriteFrame sheet, int frame, int scale) {
		drawScaledFrames(canvas, x, y, sheet, frame, scale);
	}

	/** The same as drawScaledFrames at the given scale (mode unused). */
	public static void drawUnitIcon(Canvas canvas, float x, float y, SpriteFrame sheet, int frame, int mode, int scale) {
		drawScaledFrames(canvas, x, y, sheet, frame, scale);
	}

	/** A rounded box of one colour, x, y, width, height. */
	public static void drawBox(Canvas canvas, int x, int y, int width, int height, int color) {
		drawCornerBox(canvas, x, y, x + width, y + height, color);
	}

	/** A box shaded top to bottom from one RGB colour to another. */
	public static void drawGradientBox(Canvas canvas, int x, int y, int w, int h, int r1, int g1, int b1, int r2, int g2, int b2) {
		drawGradient(canvas, x, y, w, h, Canvas.rgb(r1, g1, b1), Canvas.rgb(r2, g2, b2), 0f);
	}

	/** Glyph id then glyph extra to its right, in a w by h box each. */
	public final void drawTextWithExtra(Canvas g, int x, int y, GlyphSheet sheet, int id, int extra, int w, int h) {
		drawText(g, x, y, sheet, id, w, h);
		drawText(g, x + w, y, sheet, extra, w, h);
	}

	/** The ghost of a touched rectangle. */
	public final void drawSprite(Canvas g, int x, int y, int w, int h) {
		drawCornerBox(g, x, y, x + w, y + h, Canvas.rgb(240, 249, 255));
	}

	/** Text at x, y with the anchor, size px; without a glyph sheet in the canvas font. */
	public static void drawText(Canvas canvas, String text, int x, int y, GlyphSheet sheet, int anchor, int size) {
		Font font = new Font(canvas.getFont());
		font.setSize(size);
		canvas.setFont(font);
		canvas.drawText(text, x, y, anchor);
	}

	/** A status-bar glyph w by h at x, y: a solid box without a glyph sheet. */
	public static void drawGlyph(Canvas canvas, float x, float y, int w, int h, GlyphSheet sheet, int size) {
		canvas.fillRect(x, y, w, h);
	}

	/** The same as setPosition (the stamina count). */
	public final int setMode(int value) {
		return setPosition(value);
	}

	/** The same as getMaxCount. */
	public final int getMode() {
		return getMaxCount();
	}

	/** The same as reset(). */
	public static void reset(int mode) {
		reset();
	}

	/** Whether a form must not draw: it is not on the scene stack. */
	public final boolean lockViewport(app.scene.BaseScreen form) {
		return !form.isShowing();
	}

	public final void setLoading(boolean on) {
		loading = on;
	}

	/** The sprite sets stay loaded: hands them to their names again. */
	public final void reloadAssets() {
		linkResources();
	}

	/** The same as saveState (AppManager's sync saves the game). */
	public final void setActive(boolean autoSave) {
		saveState(autoSave);
	}
}
