/*
 * Runs one of three background jobs chosen by kind. Kind 0 loads a key through TerrainCache.load,
 * and kind 1 runs a callable with RenderState.currentContext bound to its target. Any other
 * kind builds the mesh snapshot for a ChunkJob against a Camera. That path groups map objects into
 * four passes and collects area keys for four planes. It reuses a cached MeshData from
 * Camera.lookup when that mesh is usable, and commits a freshly built mesh only while the job is
 * still up to date.
 */
package terrain.cache;

import app.render2.ByteKey;
import app.render2.Camera;
import app.render2.ChunkData;
import app.render2.ChunkJob;
import com.alrevia.obmedex.client.render.terrain.StaticAreaMesh;
import com.alrevia.obmedex.client.render.terrain.TerrainRenderState;
import com.alrevia.obmedex.client.render.terrain.MeshData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

public final class ShardTask implements Callable<Object> {

    public final int kind;
    public final Object target;
    public final Object arg;

    public ShardTask(Object target, Object arg, int kind) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
    }

    @Override
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public final Object call() throws Exception {
        return switch (kind) {
            case 0 -> ((TerrainCache) target).load((String) arg, false);
            // The context is removed in finally, so a pooled thread never carries this context
            // into its next task, even when prepare or the callable throws.
            case 1 -> { Callable<?> callable = (Callable<?>) arg; RenderState.currentContext.set(target); try { RenderState.prepare(); yield callable.call(); } finally { RenderState.currentContext.remove(); } }
            default -> {
                Camera camera = (Camera) target;
                ChunkJob job = (ChunkJob) arg;
                List<TerrainRenderState>[] groups;
                // A permit is taken only for done jobs, and short-circuiting skips tryAcquire for
                // stale jobs; this early exit sits outside the try, so its finally never releases
                // a permit that was not acquired.
                if (!job.isUpToDate() || job.done && !Camera.frameSemaphore.tryAcquire()) yield null;
                try {
                    groups = new List[4];
                    for (int pass = 0; pass < groups.length; pass++) groups[pass] = new ArrayList<>();
                    for (int index = 0; index < ((ArrayList) job.lock.a).size(); index++) {
                        TerrainRenderState entry = (TerrainRenderState) ((ArrayList) job.lock.a).get(index);
                        // Entries whose centerZ lies outside 0 to 3 are dropped from both the pass
                        // groups and job.results.
                        if (entry.centerZ >= 0 && entry.centerZ < groups.length) {
                            groups[entry.centerZ].add(entry);
                            job.results.add(entry);
                        }
                    }
                    for (int pass = 0; pass < groups.length; pass++) {
                        List<TerrainRenderState> tiles = groups[pass];
                        job.tilesByPass[pass] = tiles.toArray(new TerrainRenderState[tiles.size()]);
                    }
                    HashSet keys = new HashSet<>();
                    for (int plane = 0; plane < 4; plane++)
                        StaticAreaMesh.addAreaKeys(keys, job.section.worldZ(), job.section.worldY(), plane, camera.viewRadius, camera.lodRadius);
                    // Only done jobs get a cache key, so only they can hit or fill the camera mesh
                    // cache.
                    ByteKey key = job.done ? camera.keyFor(job) : null;
                    MeshData cached = Camera.lookup(key);
                    // A cached mesh is used as the base of the new snapshot only if it is marked
                    // usable and its bounds are valid.
                    MeshData mesh = cached != null && cached.isSlotCurrent() && !cached.slot.isEmpty() ? StaticAreaMesh.prepareScene(job.results, keys, cached) : null;
                    // If the job went stale while the cached-based snapshot was built, the
                    // snapshot is rebuilt from scratch.
                    if (mesh == null || !job.isUpToDate()) {
                        mesh = StaticAreaMesh.prepareScene(job.results, keys, null);
                        // A mesh built for a job that has gone stale is still returned, but it is
                        // not committed.
                        if (job.isUpToDate()) Camera.commitMesh(key, mesh);
                    }
                    if (mesh != null) job.data = new ChunkData(job.tilesByPass, mesh, mesh.slot);
                    yield mesh;
                } finally {
                    // Releases only under the same done condition that acquired the permit at the
                    // top.
                    if (job.done) Camera.frameSemaphore.release();
                }
            }
        };
    }
}
