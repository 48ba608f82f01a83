/*
 * Models one map cell of a TileGrid: its grid and pixel position, a `top` TileItem holding
 * terrain, variant, building and a reference to another cell, and a `stack` of TileItems whose
 * element 0 serves as the top layer. Most terrain queries go through resolveTerrain, which prefers
 * a building's type over plain terrain. Mutators ask the map to rebuild, and the controller to
 * refresh, only when the map is ready and not loading. load and save share one binary layout. load
 * stores building references as index pairs, and resolveLinks later turns them into objects from
 * map.buildings, so resolveLinks must run after load and after the map's buildings exist.
 */
package app.battle;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import ralrarex.android.ui.SpriteFrame;
import ralrarex.android.util.DataIO;
import ralrarex.android.util.ObjectList;

public final class Tile {
    /**
     * Shared game instance. The first call to place fills it, and Tile's instance members read
     * units, buildingLayer, controller and pendingList from it.
     */
    private static game2.Game db;
    /**
     * A single array shared by all tiles, which computeCorners and computeCornersRaw fill and
     * return. Each call overwrites it, so a caller must copy the values before the next call.
     */
    private static int[] scratchRect = new int[4];
    private static int[] scratchPair = new int[2];
    public TileGrid map;
    public int tileX;
    public int tileY;
    public int pixelX;
    public int pixelY;
    /**
     * Layer list whose index 0 is the top layer. addItem inserts at 0, load appends entries in
     * stream order, and removeTop drops index 0. A null array and an empty array both count as an
     * empty stack.
     */
    public TileItem[] stack;
    /**
     * Independent of `stack`. When its subIndex is not -1, the pair (row, subIndex) names another
     * cell as map.tiles[row][subIndex], which is y first and x second, and getBuilding and the
     * flag getters read from that cell instead.
     */
    public TileItem top;
    /**
     * Set by updateElevation from the radius of the top stack terrain, or 0 when there is none.
     */
    public int elevation;
    public boolean visible;
    /**
     * Pairs of {kind, index} collected by load, where kind 0 is the building and kind 1 is the
     * linked building. resolveLinks consumes them and then sets this field to null.
     */
    private ObjectList pendingLinks;
    // Pixel offsets of the nine anchor points inside a tile.
    public static final int[][] RING_OFFSETS = new int[][]{{29, 6}, {37, 10}, {45, 14}, {21, 10}, {29, 14}, {37, 18}, {13, 14}, {21, 18}, {29, 22}};
    /**
     * The nine anchor indices form a 3x3 grid in row-major order, and this returns the first index
     * of the row holding a_row; for example, 5 gives 3. Values outside 0..8 are returned
     * unchanged, and the same holds for the five helpers below.
     */
    public static int rowStart(int a_row) {
        switch (a_row) {
            case 0:
            case 1:
            case 2: {
                return 0;
            }
            case 3:
            case 4:
            case 5: {
                return 3;
            }
            case 6:
            case 7:
            case 8: {
                return 6;
            }
        }
        return a_row;
    }

    /**
     * Returns the last index of a_row's row in the 3x3 grid; for example, 4 gives 5.
     */
    public static int rowEnd(int a_row) {
        switch (a_row) {
            case 0:
            case 1:
            case 2: {
                return 2;
            }
            case 3:
            case 4:
            case 5: {
                return 5;
            }
            case 6:
            case 7:
            case 8: {
                return 8;
            }
        }
        return a_row;
    }

    /**
     * Returns the column, 0 to 2, of a_row in the 3x3 grid; for example, 7 gives 1.
     */
    public static int column(int a_row) {
        switch (a_row) {
            case 0:
            case 3:
            case 6: {
                return 0;
            }
            case 1:
            case 4:
            case 7: {
                return 1;
            }
            case 2:
            case 5:
            case 8: {
                return 2;
            }
        }
        return a_row;
    }

    /**
     * Returns the bottom-row index in the same column; for example, 2 gives 8.
     */
    public static int bottomIndex(int a_row) {
        switch (a_row) {
            case 0:
            case 3:
            case 6: {
                return 6;
            }
            case 1:
            case 4:
            case 7: {
                return 7;
            }
            case 2:
            case 5:
            case 8: {
                return 8;
            }
        }
        return a_row;
    }

    /**
     * Returns the middle-row index in the same column; for example, 0 gives 3.
     */
    public static int middleRow(int a_row) {
        switch (a_row) {
            case 0:
            case 3:
            case 6: {
                return 3;
            }
            case 1:
            case 4:
            case 7: {
                return 4;
            }
            case 2:
            case 5:
            case 8: {
                return 5;
            }
        }
        return a_row;
    }

    /**
     * Returns the middle-column index in the same row; for example, 8 gives 7.
     */
    public static int middleColumn(int a_row) {
        switch (a_row) {
            case 0:
            case 1:
            case 2: {
                return 1;
            }
            case 3:
            case 4:
            case 5: {
                return 4;
            }
            case 6:
            case 7:
            case 8: {
                return 7;
            }
        }
        return a_row;
    }

    // Per-variant values for the 4x4 cells of a tile block, indexed by [variant][tileY % 4 * 4 + tileX % 4].
    public static int[][] SUB_TILE_TABLE = new int[][]{{1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 12, 0, 0, 6},
            {9, 0, 0, 2, 0, 0, 0, 2, 0, 0, 0, 2, 12, 0, 0, 2}, {1, 1, 1, 3, 0, 0, 0, 2, 0, 0, 0, 2, 12, 0, 0, 2},
            {9, 0, 0, 3, 0, 0, 0, 0, 0, 0, 0, 0, 4, 4, 4, 4}, {1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 4, 4, 4, 4},
            {9, 0, 0, 2, 0, 0, 0, 2, 0, 0, 0, 2, 4, 4, 4, 6}, {1, 1, 1, 3, 0, 0, 0, 2, 0, 0, 0, 2, 4, 4, 4, 6},
            {8, 0, 0, 3, 8, 0, 0, 0, 8, 0, 0, 0, 8, 0, 0, 6}, {9, 1, 1, 1, 8, 0, 0, 0, 8, 0, 0, 0, 8, 0, 0, 6},
            {8, 0, 0, 2, 8, 0, 0, 2, 8, 0, 0, 2, 8, 0, 0, 2}, {9, 1, 1, 3, 8, 0, 0, 2, 8, 0, 0, 2, 8, 0, 0, 2},
            {8, 0, 0, 3, 8, 0, 0, 0, 8, 0, 0, 0, 12, 4, 4, 4}, {9, 1, 1, 1, 8, 0, 0, 0, 8, 0, 0, 0, 12, 4, 4, 4},
            {8, 0, 0, 0, 8, 0, 0, 2, 8, 0, 0, 2, 12, 4, 4, 6}, {9, 1, 1, 3, 8, 0, 0, 2, 8, 0, 0, 2, 12, 4, 4, 6},
            {9, 0, 0, 3, 0, 0, 0, 0, 0, 0, 0, 0, 12, 0, 0, 6}, {9, 1, 1, 3, 8, 0, 0, 2, 8, 0, 0, 2, 12, 4, 4, 6},
            {9, 1, 1, 3, 8, 0, 0, 2, 8, 0, 0, 2, 12, 4, 4, 6}, {9, 1, 1, 3, 8, 0, 0, 2, 8, 0, 0, 2, 12, 4, 4, 6},
            {9, 1, 1, 3, 8, 0, 0, 2, 8, 0, 0, 2, 12, 4, 4, 6}, {9, 1, 1, 3, 8, 0, 0, 2, 8, 0, 0, 2, 12, 4, 4, 6},
            {9, 1, 1, 3, 8, 0, 0, 2, 8, 0, 0, 2, 12, 4, 4, 6}, {9, 1, 1, 3, 8, 0, 0, 2, 8, 0, 0, 2, 12, 4, 4, 6},
            {9, 1, 1, 3, 8, 0, 0, 2, 8, 0, 0, 2, 12, 4, 4, 6}, {9, 1, 1, 3, 8, 0, 0, 2, 8, 0, 0, 2, 12, 4, 4, 6},
            {9, 1, 1, 3, 8, 0, 0, 2, 8, 0, 0, 2, 12, 4, 4, 6}, {9, 1, 1, 3, 8, 0, 0, 2, 8, 0, 0, 2, 12, 4, 4, 6},
            {9, 1, 1, 3, 8, 0, 0, 2, 8, 0, 0, 2, 12, 4, 4, 6}, {9, 1, 1, 3, 8, 0, 0, 2, 8, 0, 0, 2, 12, 4, 4, 6},
            {9, 1, 1, 3, 8, 0, 0, 2, 8, 0, 0, 2, 12, 4, 4, 6}, {9, 1, 1, 3, 8, 0, 0, 2, 8, 0, 0, 2, 12, 4, 4, 6},
            {9, 1, 1, 3, 8, 0, 0, 2, 8, 0, 0, 2, 12, 4, 4, 6}, {9, 1, 1, 3, 8, 0, 0, 2, 8, 0, 0, 2, 12, 4, 4, 6}};
    /**
     * With no map, the pixel position stays 0,0.
     */
    public Tile() {
        place(null, 0, 0);
    }

    public Tile(TileGrid a_map2, int a_tileX, int a_tileY) {
        place(a_map2, a_tileX, a_tileY);
    }

    /**
     * Pixel position is the map's projection of the tile coordinates plus the map's offset.
     * visible is reset to true every time this runs.
     */
    private void place(TileGrid a_map2, int a_tileX, int a_tileY) {
        if (Tile.db == null) {
            Tile.db = game2.Game.getInstance();
        }
        this.map = a_map2;
        this.tileX = a_tileX;
        this.tileY = a_tileY;
        if (a_map2 != null) {
            this.pixelX = this.map.pixelXOf(a_tileX, a_tileY) + this.map.offsetX;
            this.pixelY = this.map.pixelYOf(a_tileX, a_tileY) + this.map.offsetY;
        }
        this.visible = true;
    }

    /**
     * Returns top's row, or -1 when there is no top.
     */
    public final int getTopIndex() {
        return (this.top != null) ? this.top.row : -1;
    }

    /**
     * The top stack item must exist, because it is dereferenced. The cell is the tile's position
     * inside a 4x4 block; for tile (6,5) that is 5%4*4 + 6%4 = 6. When the item refers to another
     * cell, the variant comes from that cell's top stack item. The variant is taken mod 16, so
     * only the first 16 rows of SUB_TILE_TABLE are reachable.
     */
    public final int getTileFlagsA() {
        TileItem _item = this.getTopItem();
        int _cell = this.tileY % 4 * 4 + this.tileX % 4;
        TileItem _source = (_item.subIndex != -1) ? this.map.tiles[_item.row][_item.subIndex].getTopItem() : _item;
        return Tile.SUB_TILE_TABLE[_source.variant % 16][_cell];
    }

    /**
     * Same lookup as getTileFlagsA, but the variant is taken mod 32, which reaches all 32 rows of
     * SUB_TILE_TABLE.
     */
    public final int getTileFlagsB() {
        TileItem _item = this.getTopItem();
        int _cell = this.tileY % 4 * 4 + this.tileX % 4;
        TileItem _source = (_item.subIndex != -1) ? this.map.tiles[_item.row][_item.subIndex].getTopItem() : _item;
        return Tile.SUB_TILE_TABLE[_source.variant % 32][_cell];
    }

    /**
     * Identical to getTileFlagsA, including the mod 16.
     */
    public final int getTileFlagsC() {
        TileItem _item = this.getTopItem();
        int _cell = this.tileY % 4 * 4 + this.tileX % 4;
        TileItem _source = (_item.subIndex != -1) ? this.map.tiles[_item.row][_item.subIndex].getTopItem() : _item;
        return Tile.SUB_TILE_TABLE[_source.variant % 16][_cell];
    }

    /**
     * Returns null when no top exists or top holds no terrain or building.
     */
    public final String getTerrainName() {
        app.game.Building _terrain = this.resolveTerrain(true);
        return (_terrain == null) ? null : _terrain.name;
    }

    /**
     * Returns the resolved terrain's bonus list, or null when nothing resolves.
     */
    public final int[][] getTerrainMatrix() {
        app.game.Building _terrain = this.resolveTerrain(true);
        return (_terrain == null) ? null : _terrain.listBonuses();
    }

    public final app.game.Building getTerrain() {
        return this.resolveTerrain(true);
    }

    /**
     * Returns null without a top. When a_checkBuilding is set and top has a building, the
     * building's type wins; otherwise top.terrain is returned, which may itself be null.
     */
    public final app.game.Building resolveTerrain(boolean a_checkBuilding) {
        return (this.top == null) ? null : ((a_checkBuilding && this.top.building != null) ? this.top.building.getType() : this.top.terrain);
    }

    /**
     * Checks the four cells a_radius steps up, right, down and left; for tile (5,5) at radius 2
     * these are (5,3), (7,5), (5,7) and (3,5). For each in-bounds cell whose top stack item stands
     * alone (subIndex -1) and whose terrain has flag 256, the item's variant is re-chosen by
     * map.findSlot, falling back to baseValue clamped to at least 0. No rebuild is triggered here.
     */
    public final void updateNeighbors(int a_radius) {
        TileGrid _map = this.map;
        int[][] _dirs = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}};
        int i = 0;
        while (i < _dirs.length) {
            int _tX = this.tileX + _dirs[i][0] * a_radius;
            int _tY = this.tileY + _dirs[i][1] * a_radius;
            if (_map.inBounds(_tX, _tY)) {
                Tile _tn = _map.tiles[_tY][_tX];
                app.game.Building _t = _tn.getTopTerrain();
                TileItem _it = _tn.getTopItem();
                if (_t != null && _it != null && _it.subIndex == -1 && _t.hasFlag(256)) {
                    int _num = _map.findSlot(_tX, _tY, _t.key);
                    if (_num == -1) {
                        _num = game2.Game.max(_t.baseValue, 0);
                    }
                    _it.variant = _num;
                }
            }
            ++i;
        }
    }

    /**
     * -1 means no terrain. Nothing happens when top already holds this terrain and variant.
     */
    public final void setTerrain(int a_terrainId, int a_variant) {
        app.game.Building _terrain = (a_terrainId == -1) ? null : Tile.db.units[a_terrainId];
        if (this.top == null || _terrain != this.top.terrain || this.top.variant != a_variant) {
            // A null terrain removes top only when top carries nothing else. An existing terrain
            // is not cleared here, so a call with -1 mostly serves to trigger the rebuild below.
            if (_terrain == null) {
                if (this.top != null && this.top.terrain == null && this.top.subIndex == -1 && this.top.building == null) {
                    this.top = null;
                }
            } else {
                if (this.top == null) {
                    this.top = new TileItem();
                }
                this.top.terrain = _terrain;
                this.top.variant = a_variant;
            }
            // Rebuilds are skipped during load and before the map is ready, so loading many tiles
            // does not rebuild once per tile.
            if (!this.map.loading && this.map.ready) {
                this.map.rebuild();
                Tile.db.controller.refresh();
            }
        }
    }

    /**
     * Prepends the new item, so it becomes the top layer that getTopItem and getTopTerrain return.
     * The array is rebuilt at its new length.
     */
    public final void addItem(int a_terrainId, int a_variant, int a_subIndex, int a_row) {
        Vector _vector = new Vector();
        if (this.stack != null) {
            for (int i = 0; i < this.stack.length; ++i) {
                _vector.addElement(this.stack[i]);
            }
        }
        _vector.insertElementAt(new TileItem(a_terrainId, a_variant, a_subIndex, a_row), 0);
        this.stack = new TileItem[_vector.size()];
        for (int j = 0; j < this.stack.length; ++j) {
            this.stack[j] = (TileItem)_vector.elementAt(j);
        }
    }

    /**
     * The setTerrain(-1, 0) call only triggers a map rebuild when top is null or differs from no
     * terrain with variant 0. The controller refresh afterwards runs in every case.
     */
    public final void setBuilding(Building a_building) {
        if (this.top == null) {
            this.top = new TileItem();
        }
        this.top.building = a_building;
        this.setTerrain(-1, 0);
        Tile.db.controller.refresh();
    }

    /**
     * Layout: a marker byte, where -1 means no top; otherwise a short terrain id, a byte variant,
     * a short building index, a short linked-building index, a byte subIndex and a byte row. Then
     * a byte count, count entries of four shorts each, and a visibility boolean. The count is a
     * signed byte, so a count above 127 reads as negative and no entries load.
     */
    public final void load(InputStream a_s) {
        this.pendingLinks = new ObjectList();
        if (DataIO.readBytes(a_s, 1)[0] != -1) {
            short _terrain = DataIO.readShort(a_s);
            byte _variant = DataIO.readBytes(a_s, 1)[0];
            short _building = DataIO.readShort(a_s);
            short _linkedBuilding = DataIO.readShort(a_s);
            byte _subIndex = DataIO.readBytes(a_s, 1)[0];
            byte _row = DataIO.readBytes(a_s, 1)[0];
            // top is created before setTerrain, so its subIndex and row are in place when
            // setTerrain decides whether to keep it.
            this.top = new TileItem();
            this.top.subIndex = _subIndex;
            this.top.row = _row;
            this.setTerrain(_terrain, _variant);
            // Buildings may not exist yet while tiles load, so only their indices into
            // map.buildings are kept here, to be resolved by resolveLinks.
            if (_building != -1) {
                this.pendingLinks.add(new int[]{0, _building});
            }
            if (_linkedBuilding != -1) {
                this.pendingLinks.add(new int[]{1, _linkedBuilding});
            }
        }
        // Clears any previous layers, so the stack holds exactly the stream's entries in stream
        // order.
        this.stack = null;
        int _count = DataIO.readBytes(a_s, 1)[0];
        for (int i = 0; i < _count; ++i) {
            short _terrain2 = DataIO.readShort(a_s);
            short _variant2 = DataIO.readShort(a_s);
            short _subIndex2 = DataIO.readShort(a_s);
            short _row2 = DataIO.readShort(a_s);
            // terrain 34 keeps only variants up to 32; larger ones are folded into 16..31
            if (_terrain2 == 34 && _variant2 > 32) {
                _variant2 = (short)(_variant2 % 16 + 16);
            }
            Vector _vector = new Vector();
            if (this.stack != null) {
                for (int j = 0; j < this.stack.length; ++j) {
                    _vector.addElement(this.stack[j]);
                }
            }
            _vector.addElement(new TileItem(_terrain2, _variant2, _subIndex2, _row2));
            this.stack = new TileItem[_vector.size()];
            for (int k = 0; k < this.stack.length; ++k) {
                this.stack[k] = (TileItem)_vector.elementAt(k);
            }
        }
        this.visible = DataIO.readBoolean(a_s);
    }

    /**
     * Writes the layout that load reads. Top's variant, subIndex and row are cast to a byte, so
     * values outside -128..127 do not survive a round trip, while stack entries use shorts.
     */
    public final void save(OutputStream a_s) throws IOException {
        if (this.top != null) {
            a_s.write(1);
            short i = (short)((this.top.terrain != null) ? this.top.terrain.key : -1);
            // Buildings are saved as their position in map.buildings, which is the same list
            // resolveLinks indexes on load.
            short _buildingIndex = (short)((this.top.building != null) ? this.map.buildings.indexOf(this.top.building) : -1);
            short _linkedIndex = (short)((this.top.linkedBuilding != null) ? this.map.buildings.indexOf(this.top.linkedBuilding) : -1);
            DataIO.writeShort(a_s, i);
            a_s.write((byte)this.top.variant);
            DataIO.writeShort(a_s, _buildingIndex);
            DataIO.writeShort(a_s, _linkedIndex);
            a_s.write((byte)this.top.subIndex);
            a_s.write((byte)this.top.row);
        } else {
            a_s.write(-1);
        }
        // The size is written as a byte, but the loop below writes every entry, so more than 127
        // entries would not read back.
        a_s.write((byte)this.getStackSize());
        for (int j = 0; j < this.getStackSize(); ++j) {
            TileItem _item = this.stack[j];
            DataIO.writeShort(a_s, (short)_item.getTerrainId());
            DataIO.writeShort(a_s, (short)_item.variant);
            DataIO.writeShort(a_s, (short)_item.subIndex);
            DataIO.writeShort(a_s, (short)_item.row);
        }
        DataIO.writeBoolean(a_s, this.visible);
    }

    /**
     * Uses the frame set at buildingLayer.frames[terrain.maxCount]. A frame of -1 selects the
     * second-to-last frame. Each term is scaled by a_scale percent with its own integer division.
     * For example, with box[6]=10, box[4]=40, scale 50 and offX 100, the left edge is 5+100=105
     * and the right edge is 105+20=125. Returns the shared scratchRect, or null when no terrain
     * resolves.
     */
    public final int[] computeCorners(int a_group, int a_frame, int a_offX, int a_offY, int a_scale) {
        app.game.Building _terrain = this.resolveTerrain(true);
        if (_terrain == null) {
            return null;
        }
        SpriteFrame _data = Tile.db.buildingLayer.frames[_terrain.maxCount];
        int[] _bbox = _data.getFrame(a_group, (a_frame == -1) ? (_data.getFrameCount() - 2) : a_frame);
        if (_bbox[1] == -3) {
            // frame type -3 swaps the horizontal edges
            Tile.scratchRect[0] = _bbox[6] * a_scale / 100 + a_offX + _bbox[4] * a_scale / 100;
            Tile.scratchRect[1] = _bbox[7] * a_scale / 100 + a_offY;
            Tile.scratchRect[2] = _bbox[6] * a_scale / 100 + a_offX;
            Tile.scratchRect[3] = _bbox[7] * a_scale / 100 + a_offY + _bbox[5] * a_scale / 100;
        } else {
            Tile.scratchRect[0] = _bbox[6] * a_scale / 100 + a_offX;
            Tile.scratchRect[1] = _bbox[7] * a_scale / 100 + a_offY;
            Tile.scratchRect[2] = _bbox[6] * a_scale / 100 + a_offX + _bbox[4] * a_scale / 100;
            Tile.scratchRect[3] = _bbox[7] * a_scale / 100 + a_offY + _bbox[5] * a_scale / 100;
        }
        return Tile.scratchRect;
    }

    /**
     * Returns -1 when nothing resolves.
     */
    public final int getTerrainId() {
        app.game.Building _terrain = this.resolveTerrain(true);
        return (_terrain == null) ? -1 : _terrain.key;
    }

    /**
     * When a_removeVisual is set and the terrain has flag 4096, the tile's pixel position is
     * queued on the game's pendingList. Clearing top leaves the stack untouched. setTerrain then
     * triggers the rebuild, and applyTerrainEffects updates the neighbours and elevation.
     */
    public final void removeTerrain(boolean a_removeVisual) {
        app.game.Building _terrain = this.resolveTerrain(true);
        if (a_removeVisual && _terrain != null && _terrain.hasFlag(4096)) {
            Tile.db.pendingList.addElement(new int[]{this.pixelX, this.pixelY, 0});
        }
        this.top = null;
        this.setTerrain(-1, 0);
        this.applyTerrainEffects();
    }

    /**
     * Unlike resolveTerrain, this takes the building's definition rather than its type. It returns
     * false when no top or no source exists.
     */
    public final boolean hasFlag(int a_flag) {
        app.game.Building _terrain = null;
        if (this.top != null) {
            _terrain = this.top.terrain;
            if (this.top.building != null) {
                _terrain = this.top.building.getDefinition();
            }
        }
        return _terrain != null && _terrain.hasFlag(a_flag);
    }

    /**
     * Same as computeCorners, except that it reads the box through getPart and applies no scaling.
     */
    public final int[] computeCornersRaw(int a_group, int a_frame, int a_offX, int a_offY) {
        app.game.Building _terrain = this.resolveTerrain(true);
        if (_terrain == null) {
            return null;
        }
        SpriteFrame _data = Tile.db.buildingLayer.frames[_terrain.maxCount];
        int[] _bbox = _data.getPart(a_group, (a_frame == -1) ? (_data.getFrameCount() - 2) : a_frame);
        if (_bbox[1] == -3) {
            // frame type -3 swaps the horizontal edges
            Tile.scratchRect[0] = _bbox[6] + a_offX + _bbox[4];
            Tile.scratchRect[1] = _bbox[7] + a_offY;
            Tile.scratchRect[2] = _bbox[6] + a_offX;
            Tile.scratchRect[3] = _bbox[7] + a_offY + _bbox[5];
        } else {
            Tile.scratchRect[0] = _bbox[6] + a_offX;
            Tile.scratchRect[1] = _bbox[7] + a_offY;
            Tile.scratchRect[2] = _bbox[6] + a_offX + _bbox[4];
            Tile.scratchRect[3] = _bbox[7] + a_offY + _bbox[5];
        }
        return Tile.scratchRect;
    }

    /**
     * Returns the anchor index with the smallest squared distance to the reference point. The
     * strict comparison keeps the earliest index on ties. For a tile at pixel (0,0) and reference
     * (30,21), index 8 at (29,22) gives 1+1=2, beating index 5 at (37,18) with 49+9=58.
     */
    public final int nearestSlot(int a_refX, int a_refY) {
        int[][] _offsets = Tile.RING_OFFSETS;
        int _minDist = Integer.MAX_VALUE;
        int _nearest = 4;
        for (int i = 0; i < Tile.RING_OFFSETS.length; ++i) {
            int _absY;
            int _absX = this.pixelX + _offsets[i][0];
            int _d = _absX - a_refX;
            int _dist = _d * _d;
            _dist += (_d = (_absY = this.pixelY + _offsets[i][1]) - a_refY) * _d;
            if (_dist < _minDist) {
                _minDist = _dist;
                _nearest = i;
            }
        }
        return _nearest;
    }

    /**
     * Indexes the stack directly, so a_index must lie in 0..getStackSize()-1.
     */
    public final TileItem getItem(int a_index) {
        return this.stack[a_index];
    }

    /**
     * Passing top's own variant means the call never changes top. It only triggers a rebuild when
     * top is null or holds terrain.
     */
    public final void refresh() {
        this.setTerrain(-1, (this.top != null) ? this.top.variant : 0);
    }

    /**
     * Scans from the top layer down and returns the first non-null terrain, or null.
     */
    public final app.game.Building findTerrain() {
        app.game.Building _found = null;
        for (int i = 0; i < this.getStackSize(); ++i) {
            TileItem _item = this.stack[i];
            if (_item.terrain == null) continue;
            _found = _item.terrain;
            break;
        }
        return _found;
    }

    /**
     * Returns a new array each call, unlike the computeCorners methods. a_offsetIndex must be in
     * 0..8.
     */
    public final int[] getOffsetPosition(int a_offsetIndex) {
        int[][] _offsets = Tile.RING_OFFSETS;
        return new int[]{this.pixelX + _offsets[a_offsetIndex][0], this.pixelY + _offsets[a_offsetIndex][1]};
    }

    /**
     * When top refers to another cell, that cell's building is returned, so every cell of a
     * multi-cell building reports the same building.
     */
    public final Building getBuilding() {
        return (this.top == null) ? null : ((this.top.subIndex != -1) ? this.map.tiles[this.top.row][this.top.subIndex].top.building : this.top.building);
    }

    /**
     * Prefers the building the map reports at this position and falls back to top's own building.
     */
    public final Building resolveBuilding() {
        Building _b = this.getBuildingAt();
        if (_b == null) {
            _b = (this.top == null) ? null : this.top.building;
        }
        return _b;
    }

    /**
     * A building's level takes precedence, then top's variant; with no top the result is 0.
     */
    public final int getLevel() {
        return (this.top == null) ? 0 : ((this.top.building != null) ? this.top.building.getLevel() : this.top.variant);
    }

    public final int getBuildingSize() {
        return (this.top != null && this.top.building != null) ? this.top.building.getStage() : 0;
    }

    /**
     * Terrain with flag 256 gets a variant from map.findSlot, or baseValue clamped to at least 0.
     * Flag 1024 routes the result to the building's type and level instead of to setTerrain.
     * Neighbour variants and elevation are always recomputed afterwards.
     */
    public final void applyTerrainEffects() {
        int _num;
        app.game.Building _t = this.resolveTerrain(true);
        if (_t != null && this.hasFlag(256)) {
            _num = this.map.findSlot(this.tileX, this.tileY, this.getTerrainId());
            if (_num == -1) {
                _num = game2.Game.max(_t.baseValue, 0);
            }
            if (this.hasFlag(1024)) {
                this.getBuilding().setTypeAndLevel(_t.key, _num);
            } else {
                this.setTerrain(_t.key, _num);
            }
        }
        this.applyEdges();
        this.updateElevation();
        if (!this.map.loading && this.map.ready) {
            Tile.db.controller.refresh();
        }
    }

    /**
     * Always updates the adjacent cells. A top stack terrain wider than 1 also updates the cells
     * at that distance; for example, width 3 updates distances 1 and 3.
     */
    public final void applyEdges() {
        this.updateNeighbors(1);
        app.game.Building _terr = this.getTopTerrain();
        if (_terr != null && _terr.width() > 1) {
            this.updateNeighbors(_terr.width());
        }
    }

    /**
     * Returns the cost of the map's building at this cell, otherwise the terrain's buyLimit,
     * otherwise 0.
     */
    public final int getTerrainOffset() {
        Building _building = this.getBuildingAt();
        return (_building != null) ? _building.getCost() : ((this.resolveTerrain(true) != null) ? this.resolveTerrain(true).buyLimit : 0);
    }

    /**
     * True only when the top holds a building whose isUnderConstruction is true.
     */
    public final boolean isPassable() {
        return this.top != null && this.top.building != null && this.top.building.isUnderConstruction();
    }

    /**
     * Kind 0 fills top.building and kind 1 fills top.linkedBuilding from map.buildings by index,
     * and links are dropped when top is null. pendingLinks is null unless load has run since the
     * last call, so each call must follow a load.
     */
    public final void resolveLinks() {
        for (int i = 0; i < this.pendingLinks.size; ++i) {
            int[] _link = (int[])this.pendingLinks.items[i];
            if (_link[0] == 0) {
                if (this.top != null) {
                    this.top.building = this.map.buildings.elementAt(_link[1]);
                }
            } else if (_link[0] == 1 && this.top != null) {
                this.top.linkedBuilding = this.map.buildings.elementAt(_link[1]);
            }
        }
        this.pendingLinks.clear();
        this.pendingLinks = null;
    }

    /**
     * Delegates to the map using this tile's grid coordinates, as getBuildingAt does.
     */
    public final int[] getBounds() {
        return this.map.boundsAt(this.tileX, this.tileY);
    }

    public final Building getBuildingAt() {
        return this.map.buildingAt(this.tileX, this.tileY);
    }

    public final int getElevation() {
        return this.elevation;
    }

    /**
     * Removes index 0, so the stack must be non-empty, because Vector.removeElementAt(0) throws on
     * an empty vector. Removing the last layer leaves an empty array, not null.
     */
    public final void removeTop() {
        Vector _vector = new Vector();
        if (this.stack != null) {
            for (int i = 0; i < this.stack.length; ++i) {
                _vector.addElement(this.stack[i]);
            }
        }
        _vector.removeElementAt(0);
        this.stack = new TileItem[_vector.size()];
        for (int j = 0; j < this.stack.length; ++j) {
            this.stack[j] = (TileItem)_vector.elementAt(j);
        }
    }

    public final int getStackSize() {
        return (this.stack == null) ? 0 : this.stack.length;
    }

    public final app.game.Building getTopTerrain() {
        return (this.stack == null || this.stack.length <= 0) ? null : this.stack[0].terrain;
    }

    public final TileItem getTopItem() {
        return (this.stack == null || this.stack.length <= 0) ? null : this.stack[0];
    }

    /**
     * Reset to 0 first, so a tile whose stack is empty loses any previous elevation.
     */
    public final void updateElevation() {
        this.elevation = 0;
        if (this.getTopTerrain() != null) {
            this.elevation = this.getTopTerrain().radius;
        }
    }

    public final int getPixelX() {
        return this.pixelX;
    }

    public final int getPixelY() {
        return this.pixelY;
    }

    /**
     * Positions are relative to the building's own tile when there is a building, otherwise to
     * this tile.
     */
    public final int[] getAnchorPosition() {
        boolean _placed;
        int[][] _offsets = Tile.RING_OFFSETS;
        Building _b = this.getBuilding();
        app.game.Building _bt = (_b != null) ? _b.getType() : this.resolveTerrain(true);
        int _offX = this.pixelX;
        int _offY = this.pixelY;
        if (_b != null) {
            Tile _bTile = _b.getTile();
            _offX = _bTile.pixelX;
            _offY = _bTile.pixelY;
        }
        // When no type resolves, the map's bounds for this cell are returned.
        if (_bt == null) {
            int[] _bounds = this.getBounds();
            return _bounds;
        }
        int _slot = -1;
        // Tier 0 types with minLevel 0 to 3 map to anchor indices 1, 5, 7 and 3, which are the
        // four edge midpoints of the 3x3 grid. For example, minLevel 1 gives index 5, which is
        // origin plus (37,18).
        if (_bt.tier == 0) {
            if (_bt.minLevel == 0) {
                _slot = 0;
            } else if (_bt.minLevel == 1) {
                _slot = 1;
            } else if (_bt.minLevel == 2) {
                _slot = 2;
            } else if (_bt.minLevel == 3) {
                _slot = 3;
            }
        }
        if (_slot != -1) {
            int _align = -1;
            if (_slot == 0) {
                _align = 1;
            } else if (_slot == 1) {
                _align = 5;
            } else if (_slot == 2) {
                _align = 7;
            } else if (_slot == 3) {
                _align = 3;
            }
            if (_align == -1) {
                _align = 1;
            }
            int[] _anchor_o0 = new int[]{_offsets[_align][0] + _offX, _offsets[_align][1] + _offY};
            return _anchor_o0;
        }
        SpriteFrame _data = Tile.db.buildingLayer.frames[_bt.maxCount];
        // With flag 0x8000 and more than one frame, the last frame of the group for this tile's
        // getLevel is checked. If its type field is -1, the last entry of that group's frames
        // supplies the offsets at [6] and [7]. Every other case falls back to the map bounds.
        boolean _frameCount = _bt.hasFlag(0x8000);
        _placed = _data.getFrameCount() > 1;
        if (_frameCount && _placed) {
            _placed = false;
            int _tmp = this.getLevel();
            int[] _frr = _data.getFrame(_tmp, _data.getFrameCount() - 1);
            if (_frr[1] == -1) {
                int[][] _frA = _data.getFrames(_tmp);
                _frr = _frA[_frA.length - 1];
                _placed = true;
            }
            if (_placed) {
                int _drawOrigin = _frr[6];
                int[] _anchor_o1 = new int[]{_drawOrigin + _offX, _offY + _frr[7]};
                return _anchor_o1;
            }
        }
        int[] _anchor_o2 = this.getBounds();
        return _anchor_o2;
    }

    /** The same as getAnchorPosition(). */
    public final int[] center() {
        return getAnchorPosition();
    }

    /** The same as getTerrain(). */
    public final app.game.Building getCurrentBuilding() {
        return getTerrain();
    }

    /** The same as getTopTerrain(). */
    public final app.game.Building getFallbackBuilding() {
        return getTopTerrain();
    }

    /** The same as getOffsetPosition. */
    public final int[] anchor(int a_offsetIndex) {
        return getOffsetPosition(a_offsetIndex);
    }

    /** The same as removeTerrain. */
    public final void releaseTerrain(boolean a_removeVisual) {
        removeTerrain(a_removeVisual);
    }

    /**
     * True only when the top stack terrain exists and reports itself unlocked.
     */
    public final boolean isSolid() {
        app.game.Building _terr = this.getTopTerrain();
        return _terr != null && _terr.isUnlocked();
    }

    /**
     * Returns -1 both when there is no top and when top stands alone.
     */
    public final int getSubIndex() {
        return (this.top != null) ? this.top.subIndex : -1;
    }

}
