/*
 * Freezes the state of a TerrainChunkAsync mesh so membership can be queried later without
 * touching the live mesh. The constructor copies the region identity fields and records atlas slot
 * 3 together with its version counter at that moment. It then keeps only the pool keys of
 * submeshes that are ready and still the active instance for their key. Built block ids are kept
 * only when the mesh's built fields match the copied identity, and the root submesh gets its own
 * tagged area key. containsEntry and containsBlock are linear scans over the frozen arrays.
 */
package com.alrevia.obmedex.client.render.terrain;

import data.TerrainData;
import java.util.Map;
import java.util.Set;

public final class MeshSnapshot {
    public final TerrainData region;
    public final long regionId;
    public final long version;
    public final long timestamp;
    public final int width;
    public final int height;
    public final TerrainAtlas pool;
    public final long poolStamp;
    public final long[] entryKeys;
    public final int[] blockIds;
    public final long rootKey;

    public MeshSnapshot(TerrainChunkAsync mesh) {
        this.region = mesh.region;
        this.regionId = mesh.regionId;
        this.version = mesh.version;
        this.timestamp = mesh.timestamp;
        this.width = mesh.width;
        this.height = mesh.height;
        // Atlas slot 3 and its version are read back to back, so poolStamp is the version seen
        // when this snapshot was taken.
        this.pool = EventBus.atlases[3];
        this.poolStamp = this.pool.version.get();
        // The array is sized for every submesh, but skipped submeshes are not compacted out, so
        // any unfilled tail slots stay 0.
        this.entryKeys = new long[mesh.submeshes.size()];
        int idx = 0;
        for (Map.Entry entry : (Set<Map.Entry>) mesh.submeshes.entrySet()) {
            ChunkConfig submesh = (ChunkConfig) entry.getValue();
            Long poolKey = (Long) mesh.poolKeys.get(entry.getKey());
            // A submesh counts only if it has a pool key, is ready, and is the same instance still
            // registered as active for that key; a replaced instance is skipped.
            if (poolKey == null || !TerrainChunkAsync.isReady(mesh, submesh) || mesh.activeSubmeshes.get(entry.getKey()) != submesh) continue;
            this.entryKeys[idx++] = poolKey;
        }
        // Block ids are shared only when region, region id, version and timestamp all equal the
        // built ones; otherwise an empty array makes containsBlock always false.
        this.blockIds = mesh.builtRegion == this.region && mesh.builtRegionId == this.regionId && mesh.builtVersion == this.version && mesh.builtTimestamp == this.timestamp ? mesh.builtBlockIds : new int[]{};
        // The root gets a key only if it is ready, still active and not in removedKeys; otherwise
        // rootKey is 0.
        ChunkConfig root = mesh.rootSubmesh;
        // Root area keys keep the low 56 bits under a 0x46 tag byte.
        this.rootKey = TerrainChunkAsync.isReady(mesh, root) && mesh.activeSubmeshes.get(root.key) == root && !mesh.removedKeys.contains(root.key) ? 0xffffffffffffffL & TerrainChunkAsync.areaKey(root, mesh.timestamp) | 0x4600000000000000L : 0L;
    }

    /**
     * The root key is checked first, then entryKeys is scanned in order.
     */
    public final boolean containsEntry(long key) {
        if (this.rootKey == key) {
            return true;
        }
        for (long candidate : this.entryKeys) {
            if (candidate != key) continue;
            return true;
        }
        return false;
    }

    public final boolean containsBlock(int blockId) {
        for (int id : this.blockIds) {
            if (id != blockId) continue;
            return true;
        }
        return false;
    }
}
