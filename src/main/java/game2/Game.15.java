package game2;

import app.game.Building;
import app.game.Energy;
import app.game.Item;
import app.game.NpcRecord;
import app.game.Product;
import app.game.Unit;
import app.game.Difficulty;
import app.battle.BattleField;
import app.battle.Tile;
import app.battle.TileGrid;
import app.battle.UnitState;
import app.effects.Renderer;
import app.scene.BattleScreen;
import app.scene.BattleScreen2;
import ralrarex.android.scene.BaseScene;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Font;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.Screen;
import ralrarex.android.ui.SpriteData;
import ralrarex.android.ui.Sprites;
import ralrarex.android.ui.Style;
import ralrarex.android.util.NetworkState;
import ralrarex.android.util.Table;
import ralrarex.android.util.Timer;

import java.util.Vector;

public final class Game extends Screen {
    public static final int[] defaultIndexes = {0};
    public static final int colorCyan = Canvas.rgb(67, 222, 255);
    public static final int colorBlack = Canvas.rgb(0, 0, 0);
    public static final int colorBlue2 = Canvas.rgb(84, 84, 255);
    public static String[] dataKeys = {"data1", "data2", "data3", "data4", "data5"};

    public static final Table[] archiveList = new Table[0];
    public static final int[] archiveFlags = {109, 0, 0, 5, 5, 0, -1, 0, 0, -1, 0, 4, 0, 0, 0, 0, 0, 109, 0, 0, 0};
    public static final long[] archiveHashes = {0, 0, 0, 0};
    public static final String[] archiveNames = {NetworkState.localize("没有记录。"), NetworkState.localize("没有记录。"), "", "500000", "", ""};

    public Sprites leftPanel;
    public static final byte[][] byteTables;
    public static final Table[] itemLists;
    public static final int[] intTemplates;
    public static final String[] colorNames;
    public static final int[] colorValues;
    public static final int[][] dirOffsets;
    public static final int[][][] directionTable;
    public Sprites boardSprites;
    public Sprites effectSheet;
    public Sprites cardBackSprites;
    public Sprites cardSheet2;
    public Sprites digitSprites;
    public BattleField mapData;
    public Sprites buildingLayer;
    public Timer timer;
    public Item[] buildingList;
    public Vector<UnitState> armyList;
    public Table archive;
    public Table saveData;
    public NpcRecord[] productDefs;
    public Vector<app.battle.Unit> items;
    public Vector[] groupLists;
    public Unit currentJob;
    public Difficulty[] blocks;
    public Energy[] beacons;
    public Product[] blockers;

    private Image cityBackground;
    private Canvas clipCanvas;
    public BattleScreen controller;
    public BattleScreen2 camera;
    public long[] cooldowns = new long[56];
    public Building[] units = new Building[0];
    private int[] bounds = new int[4];


    private int[] tempPoint;
    private int[] labelRect;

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
                if (unit2 != unit && unit2.gridX != -1 && unit2.gridX == tileX && unit2.gridY == tileY && unit2.order != -1) {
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
        int[][] tmpCurve = directionTable[cycleTime];
        // The neighbour in the given direction is clamped to the grid edge, so border tiles never
        // index out of range.
        int tmpXOfs = clampInt(dirOffsets[direction][1] + tileY, 0, grid.getRows() - 1);
        int tmpYOfs = clampInt(dirOffsets[direction][0] + tileX, 0, grid.getColumns() - 1);
        int[] xy = tileArray[tmpXOfs][tmpYOfs].getScreenPosition();
        // With cycleTime 0 the unit's own tile is used instead of the neighbour.
        if (cycleTime == 0) {
            int tmpXOfs2 = clampInt(tileY, 0, grid.getRows() - 1);
            int tmpYOfs2 = clampInt(tileX, 0, grid.getColumns() - 1);
            xy = grid.tiles[tmpXOfs2][tmpYOfs2].getScreenPosition();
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
        int[][] tmpRegion = this.boardSprites.data[6].getParts(1);
        this.boardSprites.data[6].drawPart(canvas, x, y, this.boardSprites.image, 1, 0);
        // A three-part horizontal frame: the left cap, a middle part stretched to fill the width
        // between the caps, and the right cap. Entry 4 of each part is its width. The height
        // argument is only echoed in the new array returned.
        drawUiSprite(canvas, x + tmpRegion[0][4], y, (width - tmpRegion[0][4]) - tmpRegion[2][4], tmpRegion[1][5], this.boardSprites.data[6], 1, 1, tmpRegion[1][2], tmpRegion[1][3], tmpRegion[1][4], tmpRegion[1][5]);
        this.boardSprites.data[6].drawPart(canvas, (x + width) - tmpRegion[2][4], y, this.boardSprites.image, 1, 2);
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
        int[] bBox = Canvas.alignCenter(x, y, textWidth);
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
        gg.drawString(Style.of("10,,"), text, bBox[0], bBox[1]);
        if (colored && isCurrentPlayer(scene)) {
            // The frame index wraps by the sheet's frame count, so any non-negative counter works.
            this.effectSheet.drawSprite(gg, bBox[0] + textWidth + padding + 7, bBox[1] + 6, 0, colorFrame % this.effectSheet.data[0].getFrameCount());
        }
        gg.setColor(textColor);
        this.labelRect[0] = bBox[0] - padding;
        this.labelRect[1] = bBox[1] - 1;
        this.labelRect[2] = (padding * 2) + textWidth;
        this.labelRect[3] = textHeight + 2;
        return this.labelRect;
    }

    public final int[] spriteRect(SpriteData sprite, int dx, int dy, int state) {
        short[] info = sprite.getRect(state);
        this.bounds[0] = info[0] + dx;
        this.bounds[1] = info[1] + dy;
        this.bounds[2] = info[2];
        this.bounds[3] = info[3];
        return this.bounds;
    }

    public final int[] scaledSpriteRect(SpriteData sprite, int dx, int dy, int state, int scale) {
        short[] info = sprite.getRect(state);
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
        TileGrid grid = this.mapData.getGrid();
        for (int i = 0; i < grid.buildings.size(); i++) {
            app.battle.Building newBld = grid.buildings.elementAt(i);
            // Linked buildings are added right after their owner without their own visibility
            // check. Null links are skipped.
            if (newBld.getDefinition() != null && newBld.getDefinition().hasFlag(0x80000) && grid.isVisible(newBld.gridX, newBld.gridY)) {
                result.addElement(newBld);
                for (int j = 0; j < newBld.linked.length; j++) {
                    app.battle.Building clone = newBld.linked[j];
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
            if (!this.armyList.elementAt(i).flags.has(4)) {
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
            int value = (int) ((this.currentJob.duration * 20L - this.saveData.longValues[8]) * 100L / (this.currentJob.duration * 20L));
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
                this.blocks[i].selected = false;
            }
        }
        for (int i = 0; i < this.buildingList.length; i++) {
            if (this.buildingList[i] != null) {
                this.buildingList[i].counter = 0;
            }
        }
    }

    public final int drawNumberCentered(Canvas g, int spriteIndex, int x, int y, int first, int second, int flags) {
        int[] metric = this.digitSprites.data[spriteIndex].getPart(0, 0);
        int digitWidth = metric[4];
        int digitHeight = metric[5];
        int signWidth = this.digitSprites.data[spriteIndex].getRect(20)[2];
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
        this.digitSprites.data[spriteIndex].draw(g, x2 + 1, y - 1, this.digitSprites.image, 20);
        drawLabeledNumber(g, spriteIndex, "", second, "", x2 + signWidth + 2, y, 0, 1);
        return x;
    }

    public final int drawScoreText(Canvas g, int spriteIndex, String prefix, long value, String suffix, int x, int y, int anchor, int scale) {
        int[] metric = this.digitSprites.data[spriteIndex].getPart(0, 0);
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
        long totalWidth = ((digitWidth + 0) * ((prefix.length() + digitCount + suffix.length()) + (negative ? 1 : 0))) - 0;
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
                drawSpriteFrame(g, drawX, y, this.digitSprites.data[spriteIndex], c - '0', scale);
            }
            drawX += digitWidth + 0;
        }
        if (negative && this.digitSprites.data[spriteIndex].getFrameCount() > 13) {
            drawSpriteFrame(g, drawX, y, this.digitSprites.data[spriteIndex], 13, scale);
            drawX += digitWidth + 0;
        }
        for (int i2 = 0; i2 < digitCount; i2++) {
            drawSpriteFrame(g, drawX, y, this.digitSprites.data[spriteIndex], (int) (value / divisor), scale);
            value %= divisor;
            divisor /= 10;
            drawX += digitWidth + 0;
        }
        for (int i3 = 0; i3 < suffix.length(); i3++) {
            char c2 = suffix.charAt(i3);
            if (c2 != ' ') {
                drawSpriteFrame(g, drawX, y, this.digitSprites.data[spriteIndex], c2 - '0', scale);
            }
            drawX += digitWidth + 0;
        }
        return x;
    }

    public final int drawTimeLabel(Canvas g, long totalSeconds, int x, int y) {
        int digitWidth = this.digitSprites.data[12].getPart(0, 0)[4];
        // Only whole minutes are shown, so 125 seconds draws 2. The label ends 10 pixels left of
        // x, and frame 2 of sheet 17 follows the digits.
        long minutes = totalSeconds / 60;
        int x2 = x - ((digitCount(minutes) * digitWidth) + 10);
        drawTimeValue(g, 12, minutes, x2, y + 1, 1);
        int x3 = x2 + (digitWidth * digitCount(minutes));
        this.digitSprites.data[17].draw(g, x3, y + 1, this.digitSprites.image, 2);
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
        return this.timer.getValue();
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
        commands.addElement(new int[]{6, 0, frame, index, this.cardBackSprites.data[index].getFrameCount(), type, id, 100});
    }

    public final void addProductionEntry(Vector commands, int index, int type, int id, int frame, int color, int flip) {
        commands.addElement(new int[]{15, 0, color, index, this.cardSheet2.data[index].getFrameCount(), type, id, frame, flip});
    }

    public final void drawWoodIcon(Canvas gg, int x, int y) {
        this.cardBackSprites.data[3].draw(gg, x, y, this.cardBackSprites.image, 7);
    }

    public final void drawIconRow(Canvas g, int x, int y, int row) {
        for (int i = 0; i < 5; i++) {
            int state = 2;
            // Icons 0 through row use state 0 and the rest use state 2. A row of -1 dims all five,
            // and a row of 4 or more lights all five.
            if (i <= row) {
                state = 0;
            }
            this.effectSheet.data[187].draw(g, (i * 5) + x, y, this.effectSheet.image, state);
        }
    }

    public final void drawSheetFrames(Canvas g, int index, int baseX, int baseY, int attack) {
        int[][] leftPart = this.leftPanel.data[index].getParts(attack);
        for (int i = 0; i < leftPart.length; i++) {
            // Parts whose second entry is negative are skipped.
            if (leftPart[i][1] >= 0) {
                this.leftPanel.data[index].drawPart(g, baseX, baseY, this.leftPanel.image, attack, i);
            }
        }
    }

    public final void drawProgressBar(Canvas gg, int x, int y, int current, int total, int flip) {
        this.effectSheet.drawSprite(gg, x, y, 114, flip);
        // The fill is in thousandths, capped at 1000. Total must be nonzero, and current*1000 must
        // fit in an int.
        drawTileAt(gg, x, y, this.effectSheet.data[115], this.effectSheet.image, flip, min((current * 1000) / total, 1000));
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
                this.cardBackSprites.data[3].draw(g, ((startScreenY + (col * 30)) - (i * 30)) + 0, startScreenX + (col * 15) + (i * 15), this.cardBackSprites.image, gridID);
            }
        }
    }

    public final void drawSelectedTile(Canvas g, Building baseBld, int x, int y, int gridID, int scale) {
        int[][] gridRef = baseBld.effectGrid;
        if (baseBld.cols * baseBld.rows > 1) {
            gridRef = baseBld.effectGrid;
        }
        int startScreenY = ((x - ((gridRef[0].length - 1) * 30)) + ((gridRef.length - 1) * 30)) + 0;
        int startScreenX = (y - ((gridRef[0].length - 1) * 15)) - ((gridRef.length - 1) * 15);
        for (int i = 0; i < gridRef.length; i++) {
            for (int col = 0; col < gridRef[i].length; col++) {
                int screenX = ((startScreenY + (col * 30)) - (i * 30)) + 0;
                int screenY = (startScreenX + (col * 15)) + (i * 15);
                // Only the first occupied cell, in row-major order, is drawn before returning.
                if (gridRef[i][col] != -1) {
                    Building building = this.units[gridRef[i][col]];
                    // The per-cell countGrid frame overrides gridID only for cells owned by
                    // another building.
                    int bID = building != baseBld && baseBld.countGrid[i][col] != -1 ? baseBld.countGrid[i][col] : gridID;
                    drawSpriteFrame(g, screenX, screenY, this.buildingLayer.data[building.maxCount], bID, scale);
                    return;
                }
            }
        }
    }
}
