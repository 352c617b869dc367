/*
 * Holds a StaticAreaMesh together with two TerrainTile references, stored exactly as passed with
 * no checks or copies.
 */
package com.alrevia.obmedex.client.render.terrain;

public final class TerrainTileRefs {
    public final StaticAreaMesh key;
    public final TerrainTile nearParams;
    public final TerrainTile farParams;

    public TerrainTileRefs(StaticAreaMesh key, TerrainTile params, TerrainTile params2) {
        this.key = key;
        this.nearParams = params;
        this.farParams = params2;
    }
}
