package game2;

import app.battle.Board;
import app.battle.Building;
import app.game.Item;
import app.battle.MapData;
import app.game.Stage;
import app.purchase.PurchaseHandler;
import app.scene.GameLoop;
import app.scene.MainScene;
import app.scene.MenuForm;
import app.scene.SubScene;
import java.util.Vector;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Screen;
import ralrarex.android.ui.SpriteSheet;
import ralrarex.android.util.BitFlags;
import ralrarex.android.util.GameCalendar;
import ralrarex.android.util.NetworkState;
import ralrarex.android.util.PlayTimer;

public final class Game extends Screen {

    public static final int[] defaultIndexes = new int[]{
            0,
    };
    public static final int COLOR_BLACK = Canvas.rgb(0, 0, 0);
    public static final int COLOR_GREEN = Canvas.rgb(4, 72, 43);
    public static final int COLOR_RED = Canvas.rgb(234, 52, 52);
    public static final int COLOR_YELLOW = Canvas.rgb(255, 255, 84);
    public static final int COLOR_BROWN = Canvas.rgb(171, 137, 110);
    public static final int COLOR_BLUE = Canvas.rgb(84, 84, 255);
    public static String[] dataNames = {"data1", "data2", "data3", "data4", "data5"};
    public static int[] dataOffsets = {0, 3, 6, 7, 10};
    public static final String AT_MARK = String.valueOf('@');
    public static final byte[][] BYTE_TABLES;
    public SpriteSheet boardSprites;
    public SpriteSheet uiSprites;
    public MapData mapData;
    public PlayTimer timer;
    public NetworkState cacheA;
    public NetworkState cacheB;
    public NetworkState cacheC;
    public NetworkState cacheF;
    public GameCalendar calendar;
    public Vector<Item> items;
    public Stage[] stageTable;
    private NetworkState cacheG;
    public MenuForm menuForm;
    public MainScene controller;
    public SubScene subScene;
    private int scrollBase;
    private int bonusCounter;
    private int[] commandCounts;
    private int[][][] commandBuffers;
    public boolean batchMode;
    private Vector<int[]> deferredCommands;

    /**
     * Builds a framed panel from frames of sprite 101. Index 4 and 5 of a frame are used as its
     * width and height, and index 9 as a flip flag. Returns the panel rectangle {0, y, width,
     * height}.
     */
    public final int[] drawPanels(Canvas canvas, int y, int width, int height, int imageIndex) {
        int p_x1 = width + 0;
        int p_x2 = p_x1 + 0;
        // This equals height; the top y cancels out.
        int p_y1 = y + height - y;

        int[] a = this.boardSprites.sprites[101].getFrame(0, 0);
        int a_0_4 = a[4];
        int a_0_5 = a[5];
        int[] b = this.boardSprites.sprites[101].getFrame(2, 0);
        int b_0_4 = b[4];
        int b_0_5 = b[5];
        // 中身を横に並べて描く
        int[] c1 = this.boardSprites.sprites[101].getFrame(8, 0);
        boolean isReverse = (c1[9] != 0);
        if (isReverse) {
            canvas.setFlipMode(2);
        }
        // The interior is tiled with a 3-pixel inset on each side. Each tile is clipped one pixel
        // wider than its step so that neighbouring tiles meet.
        for (int x = 0; x < p_x2 - 6; x += c1[4]) {
            canvas.setClip(x + 3, y, c1[4] + 1, height);
            canvas.drawScaledRegion(this.boardSprites.images[imageIndex],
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
            canvas.resetClip();
        }
        if (isReverse) {
            canvas.setFlipMode(0);
        }

        int[] c2 = this.boardSprites.sprites[101].getFrame(0, 0);
        boolean isReverse2 = (c2[9] != 0);
        if (isReverse2) {
            canvas.setFlipMode(2);
        }
        canvas.drawRegion(this.boardSprites.images[imageIndex],
                c2[6] + 0,
                y + c2[7],
                c2[2],
                c2[3],
                c2[4],
                c2[5]);

        if (isReverse2) {
            canvas.setFlipMode(0);
        }
        int[] c3 = this.boardSprites.sprites[101].getFrame(1, 0);
        // The top edge fills the width between the left and right corner frames.
        drawSpriteTiles(canvas, a_0_4 + 0, y, this.boardSprites.sprites[101], p_x2 - (a_0_4 + b_0_4), c3[5], imageIndex);
        int[] c4 = this.boardSprites.sprites[101].getFrame(2, 0);
        boolean isReverse4 = (c4[9] != 0);
        if (isReverse4) {
            canvas.setFlipMode(2);
        }
        canvas.drawRegion(this.boardSprites.images[imageIndex],
                (p_x1 - b_0_4) + c4[6],
                y + c4[7],
                c4[2],
                c4[3],
                c4[4],
                c4[5]);
        if (isReverse4) {
            canvas.setFlipMode(0);
        }
        // 左の縁を下に延ばす
        int[] c5_1 = this.boardSprites.sprites[101].getFrame(3, 0);
        // The side edges start below the corner height and stretch down to the panel bottom.
        canvas.drawStretchedRegion(this.boardSprites.images[imageIndex],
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
        int[] c5_2 = this.boardSprites.sprites[101].getFrame(4, 0);
        canvas.drawScaledRegion(this.boardSprites.images[imageIndex],
                p_x1 - b_0_4,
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
        return this.timer.getElapsed();
    }

    public final long getTimeLimit(int Lv) {
        int total = 0;
        // Levels past the table reuse the last entry.
        long time = ((Lv >= this.stageTable.length) ? (long) this.stageTable[this.stageTable.length - 1].timeLimit : this.stageTable[Lv].timeLimit);
        Board siro_map = this.mapData.getBoard();

        // Only buildings that are owned on the board, not broken and not inactive add their upkeep
        // time.
        for (int i = 0; i < siro_map.buildings.size(); i++) {
            Building sky_building = siro_map.buildings.elementAt(i);
            if (!siro_map.isOwned(sky_building.tileX, sky_building.tileY)) {
                continue;
            }
            if (sky_building.isBroken()) {
                continue;
            }
            if (sky_building.inactive) {
                continue;
            }
            // 建物
            total += sky_building.getSpec().upkeepTime;
            Building[] duplication_ext = sky_building.extensions;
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
        Board siro_map = this.mapData.getBoard();
        int total = 0;

        for (int i = 0; i < siro_map.buildings.size(); i++) {
            Building sky_building = siro_map.buildings.elementAt(i);
            if (!siro_map.isOwned(sky_building.tileX, sky_building.tileY)) {
                continue;
            }
            if (sky_building.isBroken()) {
                continue;
            }
            if (sky_building.inactive) {
                continue;
            }
            // 建物
            total += sky_building.getSpec().upkeepCost;
            Building[] duplication_ext = sky_building.extensions;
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
                    new NetworkState(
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
                new NetworkState(
                        max(this.cacheA.get() - point, 0)
                );
        return this.cacheA.get();
    }

    public final int addTickets(int point) {
        // Kept within 0..9999.
        this.cacheC =
                new NetworkState(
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
        return addCounterFor(sumP, GameMode.IN_GAME);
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
            this.cacheB = new NetworkState(clampInt(this.cacheB.get() - sum, 0, Integer.MAX_VALUE));
            // The event records the balance before and after the charge.
            recordEvent(currentTime(true), mode, before, getBalance());
            // 画面遷移
            GameLoop loop = GameLoop.getInstance();
            // The loop is refreshed only when another scene is showing.
            if (loop.getScene() != this.controller) {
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

    public final Item findItem(int iid) {
        for (int i = 0; i < this.items.size(); i++) {
            Item item = this.items.elementAt(i);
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

    public final Item findSpecialItem() {
        for (int i = 0; i < this.items.size(); i++) {
            Item item = this.items.elementAt(i);
            // Returns the first match only.
            if (item.type == 19) {
                return item;
            }
        }
        return null;
    }

    public final int countItems() {
        int count = 0;
        for (int i = 0; i < this.items.size(); i++) {
            Item item = this.items.elementAt(i);
            // Counts only items in state 0 without flag 32 set.
            if (item.state == 0
                    && !BitFlags.has(item.flags, 32)) {
                count++;
            }
        }
        return count;
    }

    public enum GameMode {
        IN_GAME(0),
        NET(1),
        TICKET_SHOP(2),
        LOGIN_BONUS(3),
        VALIDITY_PERIOD_OUT(4),
        INSTALL_BONUS(5),
        INSTALL_REVIEW(6);


        private GameMode(int value) {
            this.value = value;
        }

        public final int getValue() {
            return this.value;
        }

        private int value;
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
                        new NetworkState(
                                clampInt(
                                        this.cacheF.get() + 1
                                        , 0
                                        , this.stageTable[this.stageTable.length - 1].maxLevel)
                        );
                this.cacheF.get();
                value -= tmp;
                this.cacheG = new NetworkState(0);
            } else {
                this.cacheG = new NetworkState(this.cacheG.get() + value);
                value = 0;
            }
        }
    }
}
