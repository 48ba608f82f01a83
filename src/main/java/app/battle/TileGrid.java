package app.battle;

import app.effects.Renderer;
import app.game.Quest;
import game2.Game;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.SpriteFrame;
import ralrarex.android.util.DataIO;
import ralrarex.android.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * One map page: a grid of isometric tiles (tiles[row][col]), the buildings placed on it and the
 * effects lying on it. A column step moves a tile 30 px right and 15 px down, a row step 30 px
 * left and 15 px down; a tile's pixelX/pixelY is the top-left of its 60x30 box, whose top corner
 * is at pixelX + 30.
 *
 * Page text (archive entry Quest.dataKey), lines of comma-separated ints:
 * <pre>
 * cols,rows,minX,minY,maxX,maxY     size and the owned cell range
 * rows lines of cols ground ids      terrain (Game.units index) of each cell's stack, -1 none
 * rows lines of cols top ids         optional: terrain on top of each cell, -1 none
 * </pre>
 */
public final class TileGrid {
    private static Game game;

    public Quest config;
    public Tile[][] tiles = new Tile[0][0];
    public Vector<Building> buildings = new Vector<>();
    public Vector<Effect> effects = new Vector<>();
    /** Pixel position of cell (0, 0) on the page, and the page's own placement. */
    public int offsetX, offsetY;
    public int originX, originY;
    /** Owned cell range, inclusive. */
    public int minX, minY, maxX, maxY;
    /** Buildings (and their garrison) on this page per type, indexed like Game.units. */
    public int[] counts = new int[0];
    public int selectedRow, selectedCol;
    public int cursorRow, cursorCol;
    /** loading while the tiles are read; ready once laid out; shown while live, hidden while covered. */
    public boolean loading, ready, shown, hidden;

    public TileGrid() {
        if (game == null) game = Game.getInstance();
    }

    public TileGrid(Quest quest) {
        this();
        this.config = quest;
    }

    public final int getColumns() {
        return this.tiles.length == 0 ? 0 : this.tiles[0].length;
    }

    public final int getRows() {
        return this.tiles.length;
    }

    public final int pixelXOf(int col, int row) {
        return (col - row) * 30;
    }

    public final int pixelYOf(int col, int row) {
        return (col + row) * 15;
    }

    /** Centre of the cell on the page. */
    public final int toScreenX(int col, int row) {
        return pixelXOf(col, row) + this.offsetX + 30;
    }

    public final int toScreenY(int col, int row) {
        return pixelYOf(col, row) + this.offsetY + 15;
    }

    /** Page pixel of the cell's centre anchor, where a card effect is put down. */
    public final int[] toPixel(int col, int row) {
        return new int[] {toScreenX(col, row) - 1, toScreenY(col, row) - 1};
    }

    /** Cell {col, row} holding the page pixel (x, y); may lie off the grid. */
    public final int[] toCell(int x, int y) {
        float px = x - this.offsetX - 30, py = y - this.offsetY;
        return new int[] {(int) Math.floor(py / 30f + px / 60f), (int) Math.floor(py / 30f - px / 60f)};
    }

    /** The same as toCell. */
    public final int[] toGridPosition(int x, int y) {
        return toCell(x, y);
    }

    public final boolean inBounds(int col, int row) {
        return row >= 0 && row < getRows() && col >= 0 && col < getColumns();
    }

    public final boolean isOwned(int col, int row) {
        return inBounds(col, row) && col >= this.minX && col <= this.maxX && row >= this.minY && row <= this.maxY;
    }

    public final boolean isVisible(int col, int row) {
        return inBounds(col, row) && this.tiles[row][col].visible;
    }

    /** {centre x, centre y, half width, half height} of the cell. */
    public final int[] boundsAt(int col, int row) {
        return new int[] {toScreenX(col, row), toScreenY(col, row), 30, 15};
    }

    /** Building whose footprint (ending at its col, row) covers the cell, or null. */
    public final Building buildingAt(int col, int row) {
        for (int i = 0; i < this.buildings.size(); i++) {
            Building b = this.buildings.elementAt(i);
            app.game.Building type = b.getType();
            if (type != null && col <= b.col && row <= b.row && col > b.col - type.width() && row > b.row - type.height()) {
                return b;
            }
        }
        return null;
    }

    /**
     * Autotile variant of terrain typeId at the cell: bit 1 up, 2 right, 4 down, 8 left for each
     * neighbour of the same terrain; -1 when no neighbour matches.
     */
    public final int findSlot(int col, int row, int typeId) {
        int[][] dirs = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}};
        int slot = 0;
        for (int i = 0; i < dirs.length; i++) {
            int c = col + dirs[i][0], r = row + dirs[i][1];
            if (inBounds(c, r) && (this.tiles[r][c].getTerrainId() == typeId
                    || (this.tiles[r][c].getTopTerrain() != null && this.tiles[r][c].getTopTerrain().key == typeId))) {
                slot |= 1 << i;
            }
        }
        return slot == 0 ? -1 : slot;
    }

    /** Page pixel of the centre of the free in-bounds cell (no building) nearest to (x, y), or null. */
    public final int[] placeAt(int x, int y) {
        int[] best = null;
        int bestDist = Integer.MAX_VALUE;
        for (int r = 0; r < getRows(); r++) {
            for (int c = 0; c < getColumns(); c++) {
                if (this.tiles[r][c].getBuilding() != null || buildingAt(c, r) != null) continue;
                int dx = toScreenX(c, r) - x, dy = toScreenY(c, r) - y;
                if (dx * dx + dy * dy < bestDist) {
                    bestDist = dx * dx + dy * dy;
                    best = new int[] {toScreenX(c, r), toScreenY(c, r)};
                }
            }
        }
        return best;
    }

    public final Effect spawnEffect(int targetIndex, Building owner, long amount, int x, int y) {
        Effect effect = new Effect(this, targetIndex, owner, (int) amount, x, y);
        this.effects.addElement(effect);
        return effect;
    }

    /** Redraws a cell whose building finished. */
    public final void releaseTile(int col, int row) {
        if (inBounds(col, row)) this.tiles[row][col].refresh();
    }

    /** A notice about the page (unit may be null), shown as a toast while the page is live. */
    public final void showMessage(String text, Unit unit) {
        if (this.shown && !this.hidden) Renderer.getInstance().showToast(text);
    }

    public final void onComplete() {
        refresh();
    }

    /**
     * One frame of the page: its buildings (Building.update), the units on it (Unit.update, from
     * Game.items) and its effects (Effect.update); a collected effect (state 3) leaves the page.
     * The base scene calls it for the page on screen once a frame.
     */
    public final void update() {
        for (int i = this.buildings.size() - 1; i >= 0; i--) {
            if (i < this.buildings.size()) this.buildings.elementAt(i).update();
        }
        for (int i = 0; i < game.items.size(); i++) {
            if (game.items.elementAt(i).map == this) game.items.elementAt(i).update();
        }
        for (int i = this.effects.size() - 1; i >= 0; i--) {
            Effect effect = this.effects.elementAt(i);
            effect.update();
            if (effect.state == 3) this.effects.removeElementAt(i);
        }
    }

    /**
     * Draws the page shifted by (offsetX, offsetY), back to front by diagonal (col + row). A
     * visible cell shows its stacked terrain bottom first, then its top terrain, each as the sprite
     * Game.buildingLayer.frames[type.maxCount] at frame variant; a building is drawn at its own
     * cell, less the cell's elevation (Game.drawBuilding, frame = the cell's level). The units on
     * the page follow, nearest last, at the body command that refresh laid out, then the effects.
     */
    public final void draw(Canvas g, int offsetX, int offsetY) {
        for (int d = 0; d < getRows() + getColumns() - 1; d++) {
            for (int r = 0; r < getRows(); r++) {
                int c = d - r;
                if (c < 0 || c >= getColumns() || !this.tiles[r][c].visible) continue;
                Tile tile = this.tiles[r][c];
                int x = tile.pixelX + offsetX, y = tile.pixelY + offsetY;
                for (int i = tile.getStackSize() - 1; i >= 0; i--) drawTerrain(g, tile.getItem(i), x, y);
                if (tile.top == null || tile.top.subIndex != -1) continue;
                if (tile.top.building != null) {
                    game.drawBuilding(g, tile.top.building, x, y - tile.getElevation(), tile.getLevel(), 100);
                } else {
                    drawTerrain(g, tile.top, x, y - tile.getElevation());
                }
            }
        }
        Vector<Unit> units = new Vector<>();
        for (int i = 0; i < game.items.size(); i++) {
            Unit unit = game.items.elementAt(i);
            if (unit.map != this || unit.actionCount <= 0) continue;
            int at = 0;
            while (at < units.size() && units.elementAt(at).posY <= unit.posY) at++;
            units.insertElementAt(unit, at);
        }
        for (int i = 0; i < units.size(); i++) {
            int[] cmd = units.elementAt(i).actionQueue[0];
            units.elementAt(i).draw(g, cmd[5] + offsetX, cmd[6] + offsetY, cmd[3], cmd[4]);
        }
        // the produced effects: the icon of what they give (Game.targets), flying, lying or collected
        for (int i = 0; i < this.effects.size(); i++) {
            Effect e = this.effects.elementAt(i);
            if (e.targetIndex >= 0 && e.state != 3) {
                game.imageBank.frames[34].draw(g, e.getDrawX() + offsetX - 12, e.getDrawY() + offsetY - 24, game.imageBank.images, game.targets[e.targetIndex].iconIndex);
            }
        }
    }

    private static void drawTerrain(Canvas g, TileItem item, int x, int y) {
        if (item == null || item.terrain == null) return;
        SpriteFrame sprite = game.buildingLayer.frames[item.terrain.maxCount];
        if (sprite != null && sprite.getFrameCount() > 0) {
            sprite.draw(g, x, y, game.buildingLayer.images, Math.max(item.variant, 0) % sprite.getFrameCount());
        }
    }

    /** The same as refresh(). */
    public final void rebuild() {
        refresh();
    }

    /** Recounts the buildings per type. */
    public final void refresh() {
        this.counts = new int[game.units.length];
        for (int i = 0; i < this.buildings.size(); i++) {
            Building b = this.buildings.elementAt(i);
            if (b.getTypeId() >= 0) this.counts[b.getTypeId()]++;
            for (int j = 0; b.garrison != null && j < b.garrison.length; j++) {
                if (b.garrison[j] != null && b.garrison[j].getTypeId() >= 0) this.counts[b.garrison[j].getTypeId()]++;
            }
        }
    }

    private Tile[][] newTiles(int cols, int rows) {
        Tile[][] grid = new Tile[rows][cols];
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) grid[r][c] = new Tile(this, c, r);
        }
        return grid;
    }

    private static int[] ints(String line) {
        String[] f = StringUtil.split(line.trim(), ",", false, true);
        int[] v = new int[f.length];
        for (int i = 0; i < f.length; i++) v[i] = Integer.parseInt(f[i]);
        return v;
    }

    /** Builds the tiles from the page text (see the class comment). */
    public final void parse(String text) {
        String[] lines = StringUtil.split(text.replace("\r", ""), "\n", false, true);
        int[] head = ints(lines[0]);
        this.loading = true;
        this.minX = head[2];
        this.minY = head[3];
        this.maxX = head[4];
        this.maxY = head[5];
        this.offsetX = (head[1] - 1) * 30;
        this.tiles = newTiles(head[0], head[1]);
        for (int r = 0; r < head[1]; r++) {
            int[] ground = ints(lines[1 + r]);
            int[] top = lines.length > 1 + head[1] + r ? ints(lines[1 + head[1] + r]) : null;
            for (int c = 0; c < head[0]; c++) {
                if (ground[c] != -1) this.tiles[r][c].addItem(ground[c], 0, -1, 0);
                if (top != null && top[c] != -1) this.tiles[r][c].setTerrain(top[c], game.units[top[c]].baseValue);
            }
        }
    }

    /** Autotiles the parsed cells (Tile.applyTerrainEffects sets its neighbours' variants), then ends loading. */
    public final void setUp() {
        for (int r = 0; r < getRows(); r++) {
            for (int c = 0; c < getColumns(); c++) this.tiles[r][c].applyTerrainEffects();
        }
        this.loading = false;
    }

    /** Elevations and counts; the page is then ready and shown. */
    public final void layOut() {
        for (int r = 0; r < getRows(); r++) {
            for (int c = 0; c < getColumns(); c++) this.tiles[r][c].updateElevation();
        }
        refresh();
        this.ready = true;
        this.shown = true;
    }

    /** Binds what only the other loaded lists can give (units linked to buildings). */
    public final void reset() {
        for (int i = 0; i < this.buildings.size(); i++) this.buildings.elementAt(i).restoreLinks();
    }

    public final void write(OutputStream out) throws IOException {
        DataIO.writeInt(out, this.config == null ? -1 : this.config.key);
        int[] head = {getColumns(), getRows(), this.minX, this.minY, this.maxX, this.maxY, this.offsetX, this.offsetY,
                this.originX, this.originY};
        for (int i = 0; i < head.length; i++) DataIO.writeInt(out, head[i]);
        for (int r = 0; r < getRows(); r++) {
            for (int c = 0; c < getColumns(); c++) this.tiles[r][c].save(out);
        }
        DataIO.writeInt(out, this.buildings.size());
        for (int i = 0; i < this.buildings.size(); i++) this.buildings.elementAt(i).save(out);
        DataIO.writeInt(out, this.effects.size());
        for (int i = 0; i < this.effects.size(); i++) {
            Effect e = this.effects.elementAt(i);
            int[] v = {e.cardIndex, e.targetIndex, e.damage, e.posX, e.posY, e.state, e.age, this.buildings.indexOf(e.owner)};
            for (int j = 0; j < v.length; j++) DataIO.writeInt(out, v[j]);
            DataIO.writeLong(out, e.remainingTime);
        }
    }

    /** Reads what write wrote; buildings are all created before any loads, since they refer to each other. */
    public final void read(InputStream in) {
        int quest = DataIO.readInt(in);
        this.config = quest == -1 ? null : game.backgrounds[quest];
        int cols = DataIO.readInt(in), rows = DataIO.readInt(in);
        this.minX = DataIO.readInt(in);
        this.minY = DataIO.readInt(in);
        this.maxX = DataIO.readInt(in);
        this.maxY = DataIO.readInt(in);
        this.offsetX = DataIO.readInt(in);
        this.offsetY = DataIO.readInt(in);
        this.originX = DataIO.readInt(in);
        this.originY = DataIO.readInt(in);
        this.loading = true;
        this.ready = this.shown = false;
        this.tiles = newTiles(cols, rows);
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) this.tiles[r][c].load(in);
        }
        this.buildings = new Vector<>();
        int n = DataIO.readInt(in);
        for (int i = 0; i < n; i++) this.buildings.addElement(new Building(this, 0, 0));
        for (int i = 0; i < n; i++) this.buildings.elementAt(i).load(in);
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) this.tiles[r][c].resolveLinks();
        }
        this.effects = new Vector<>();
        n = DataIO.readInt(in);
        for (int i = 0; i < n; i++) {
            Effect e = new Effect();
            e.map = this;
            e.cardIndex = DataIO.readInt(in);
            e.targetIndex = DataIO.readInt(in);
            e.damage = DataIO.readInt(in);
            e.posX = DataIO.readInt(in);
            e.posY = DataIO.readInt(in);
            e.state = DataIO.readInt(in);
            e.age = DataIO.readInt(in);
            int owner = DataIO.readInt(in);
            e.owner = owner == -1 ? null : this.buildings.elementAt(owner);
            e.remainingTime = DataIO.readLong(in);
            this.effects.addElement(e);
        }
        this.loading = false;
        layOut();
    }
}
