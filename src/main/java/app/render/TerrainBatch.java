/*
 * Keeps a terrain cache key and the per-plane tile arrays, plus a filtered array per plane holding
 * only the tiles whose texture exists and reports loaded.
 */
package app.render;

import com.alrevia.obmedex.client.render.terrain.TerrainCacheKey;
import com.alrevia.obmedex.client.render.terrain.TerrainTile;

import java.util.ArrayList;

public final class TerrainBatch {
    public final TerrainTile[][] filteredTiles = new TerrainTile[4][];
    public final TerrainTile[][] sourceTiles;
    public final TerrainCacheKey terrain;

    public TerrainBatch(TerrainTile[][] tiles, TerrainCacheKey cacheKey) {
        this.sourceTiles = tiles;
        this.terrain = cacheKey;
        // Keeps, per plane, only the tiles whose model is loaded.
        for (int i = 0; i < 4; i++) {
            ArrayList arrayList = new ArrayList();
            // The input needs at least four planes, and a null tile would throw when its texture
            // is read.
            for (TerrainTile terrain : tiles[i]) {
                if (terrain.texture != null && terrain.texture.isLoaded()) {
                    arrayList.add(terrain);
                }
            }
            this.filteredTiles[i] = (TerrainTile[]) arrayList.toArray(new TerrainTile[arrayList.size()]);
        }
    }
}
