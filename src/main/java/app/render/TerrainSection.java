/*
 * Describes one rectangular terrain section on a level: its cell coordinates (worldX and worldY
 * are the cell times 8), bounds and area. Its tile and decal arrays and loaded version are
 * volatile, so writes from another thread become visible. Sections sort by sortKey, which has to
 * be set before sorting.
 */
package app.render;

import com.alrevia.obmedex.client.render.terrain.TerrainTile;

public final class TerrainSection implements Comparable {
    public static final TerrainTile[] EMPTY_TILES = new TerrainTile[0];
    public static final world.TerrainTile[] EMPTY_DECALS = new world.TerrainTile[0];
    public final int area;
    public final int cellX;
    public final int cellY;
    public boolean dirty;
    public volatile TerrainTile[] tiles = EMPTY_TILES;
    public volatile world.TerrainTile[] decals = EMPTY_DECALS;
    public final int level;
    public final int maxX;
    public final int maxY;
    public final int minX;
    public final int minY;
    public volatile int loadedVersion = -1;
    public int sortKey;

    public TerrainSection(int level, int cellX, int cellY, int minX, int maxX, int minY, int maxY) {
        this.level = level;
        this.cellX = cellX;
        this.cellY = cellY;
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;
        // Width times height of the bounds; 0 to 8 on both axes gives 64.
        this.area = (maxY - minY) * (maxX - minX);
    }

    public final long packedKey() {
        return app.render2.Camera.packSectionKey(this.level, worldX(), worldY());
    }

    public final int worldX() {
        return this.cellX * 8;
    }

    public final int worldY() {
        return this.cellY * 8;
    }

    @Override
    public final int compareTo(Object obj) {
        TerrainSection section = (TerrainSection) obj;
        return Integer.compare(this.sortKey, section.sortKey);
    }
}
