/*
 * Sets a LocCache's visibility flag from terrain area data for one tile at a given level. Under
 * StaticAreaMesh.LOCK it looks up the area for each of the first three face layers, at the
 * effective base plus the tile offset. The last area found decides: the flag is true only when
 * that area's cached entry exists and has a blend rate of at least 0.75. With negative
 * coordinates, a busy client or no area found, the flag is left unchanged.
 */
package app.render;

import com.alrevia.obmedex.client.render.terrain.StaticAreaMesh;
import com.alrevia.obmedex.client.render.terrain.TerrainArea;
import com.alrevia.obmedex.client.render.terrain.TerrainTile;

import app.client.GameClient;

public final class TileVisibilityUpdater {
    public final int tileX;
    public final int tileY;
    public final LocCache visibilityHolder;

    public TileVisibilityUpdater(int tileX, int tileY, LocCache holder) {
        this.tileX = tileX;
        this.tileY = tileY;
        this.visibilityHolder = holder;
    }

    public final void updateVisibility(int y) {
        int x = this.tileX;
        int z = this.tileY;
        LocCache phase = this.visibilityHolder;
        int[] layerBits = StaticAreaMesh.faceLayerBits;
        Boolean bool = null;
        if (x >= 0 && z >= 0 && y >= 0 && !GameClient.isBusy()) {
            long areaX = (StaticAreaMesh.getEffectiveBaseX() + x);
            long areaZ = (StaticAreaMesh.getEffectiveBaseY() + z);
            synchronized (StaticAreaMesh.LOCK) {
                int[] layers = StaticAreaMesh.faceLayerBits;
                for (int i = 0; i < 3; i++) {
                    TerrainArea face = (TerrainArea) StaticAreaMesh.areaBuckets.get(StaticAreaMesh.packAreaKey(areaX, areaZ, y, layers[i]));
                    if (face != null) {
                        TerrainTile terrain = face.cachedEntry;
                        bool = Boolean.valueOf(terrain != null && terrain.blendRate >= 0.75f);
                    }
                }
            }
        }
        if (bool != null) {
            phase.visibility = bool.booleanValue();
        }
    }
}
