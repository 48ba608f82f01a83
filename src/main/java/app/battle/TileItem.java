/*
 * Holds one layer of a tile: a terrain definition, its variant, an optional (row, subIndex)
 * reference to another cell, where -1 means none, and building slots.
 */
package app.battle;

public final class TileItem {
    private static game2.Game db;
    public app.game.Building terrain;
    public int variant;
    public int subIndex;
    public int row;
    public Building building;
    public Building linkedBuilding;

    public TileItem() {
        this.init();
    }

    /**
     * a_terrainId indexes db.units directly, so it must be a valid index, not -1.
     */
    public TileItem(int a_terrainId, int a_variant, int a_subIndex, int a_row) {
        this.init();
        this.terrain = db.units[a_terrainId];
        this.variant = a_variant;
        this.subIndex = a_subIndex;
        this.row = a_row;
    }

    private void init() {
        if (db == null) {
            db = game2.Game.getInstance();
        }
        this.subIndex = -1;
    }

    public final int getTerrainId() {
        return (this.terrain == null) ? -1 : this.terrain.key;
    }

}
