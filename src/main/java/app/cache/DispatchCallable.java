/*
 * Runs one of three jobs chosen by kind, with first and second as its inputs. Kind 0 loads a shard
 * through GenerationCache.loadShard without network. Kind 1 runs a wrapped Callable with a
 * CancelToken bound to the thread as CacheNetwork's current owner. Any other kind builds a terrain
 * snapshot for a TerrainJob on a Plane: it reuses a cached snapshot when one is current, otherwise
 * builds and stores a fresh one, and records the result on the job as a TerrainBatch.
 */
package app.cache;

import androidx.fragment.app.H_2;

import app.render.ByteArrayKey;
import app.render.Plane;
import app.render.TerrainBatch;
import app.render.TerrainJob;
import app.render.TerrainSection;

import com.alrevia.obmedex.client.render.terrain.StaticAreaMesh;
import com.alrevia.obmedex.client.render.terrain.TerrainCacheKey;
import com.alrevia.obmedex.client.render.terrain.TerrainTile;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;

public final class DispatchCallable implements Callable {
    public final int kind;
    public final Object first;
    public final Object second;

    public DispatchCallable(Object first, Object second, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public Object call() throws Exception {
        switch (kind) {
            case 0:
                return ((GenerationCache) first).loadShard((String) second, false);
            case 1:
                CancelToken owner = (CancelToken) first;
                Callable task = (Callable) second;
                // The owner is set before the cancellation check and cleared in finally, so a
                // pooled thread never carries it into its next task.
                CacheNetwork.currentOwner.set(owner);

                Object value;
                try {
                    CacheNetwork.throwIfCanceled();
                    value = task.call();
                } finally {
                    CacheNetwork.currentOwner.remove();
                }

                return value;
            default:
                Plane plane = (Plane) first;
                TerrainJob job = (TerrainJob) second;
                TerrainSection section = job.section;
                H_2 source = job.source;
                Semaphore permits = Plane.permits;
                // Work starts only for an active job and only when a permit is free right now;
                // otherwise the call returns null at once instead of waiting.
                if (job.isActive() && permits.tryAcquire()) {
                    TerrainCacheKey snapshot;
                    try {
                        ArrayList[] layers = new ArrayList[4];

                        for (int layer = 0; layer < 4; layer++) {
                            layers[layer] = new ArrayList<>();
                        }

                        // Tiles outside the four layers are skipped entirely.
                        for (int index = 0; index < ((ArrayList) source.a).size(); index++) {
                            TerrainTile tile = (TerrainTile) ((ArrayList) source.a).get(index);
                            int layer = tile.originZ;
                            if (layer >= 0 && layer < 4) {
                                layers[layer].add(tile);
                                job.pending.add(tile);
                            }
                        }

                        for (int layer = 0; layer < 4; layer++) {
                            ArrayList tiles = layers[layer];
                            job.tileLists[layer] = (TerrainTile[]) tiles.toArray(new TerrainTile[tiles.size()]);
                        }

                        HashSet areaKeys = new HashSet<>();

                        // Area keys are gathered for all four layers, even layers with no tiles.
                        for (int layer = 0; layer < 4; layer++) {
                            StaticAreaMesh.addAreaKeys(areaKeys, section.sectionX(), section.sectionY(), layer, plane.planeMinX, plane.planeMinY);
                        }

                        ByteArrayKey cacheKey = plane.keyFor(job);
                        TerrainCacheKey cached = Plane.findCached(cacheKey);
                        if (cached != null) {
                            int[] faceLayerBits = StaticAreaMesh.faceLayerBits;
                            // A cached entry is reused only when it is digested and current.
                            // Otherwise, or when the job has become inactive meanwhile, a new
                            // snapshot is built below.
                            if (cached.digested && cached.isCurrent()) {
                                snapshot = StaticAreaMesh.buildSnapshot(job.pending, areaKeys, cached);
                            } else {
                                snapshot = null;
                            }

                            if (snapshot != null && job.isActive()) {
                                job.result = new TerrainBatch(job.tileLists, snapshot);
                                return snapshot;
                            }
                        }

                        snapshot = StaticAreaMesh.buildSnapshot(job.pending, areaKeys, null);
                        // Only a job that is still active stores its snapshot, so a cancelled job
                        // does not overwrite the shared cache; the snapshot is still returned.
                        if (job.isActive()) {
                            Plane.store(cacheKey, snapshot);
                        }

                        if (snapshot != null) {
                            job.result = new TerrainBatch(job.tileLists, snapshot);
                        }
                    } finally {
                        // The permit is released on every path, including the early return for a
                        // reused snapshot.
                        permits.release();
                    }

                    return snapshot;
                } else {
                    return null;
                }
        }
    }
}
