/*
 * Mutable holder pairing loaded terrain bounds with their last access time.
 */
package app.journal;

import com.alrevia.obmedex.client.render.terrain.TerrainMeshBounds;

public final class TerrainLoadRecord {
    public TerrainMeshBounds terrain;
    public long lastAccessTime;
}
