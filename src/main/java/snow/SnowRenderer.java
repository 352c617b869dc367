/*
 * Runs the per-frame snow emitter update. When the static flakes list is empty and snow is
 * enabled, it first adds a single flake. Each flake with a valid definition is then checked: a
 * fixed tile must fall inside the plane's 104×104 local area and near the camera. The flake's
 * accumulator then grows by emitRate × dt, and that many particles are spawned into the terrain
 * renderer's shared pool. Spawns whose target lands too far from the focus point are undone, and
 * kept spawns increment TerrainRenderer.collisionCount.
 */
package snow;

import com.alrevia.obmedex.client.render.terrain.TerrainRenderer;

import app.math.Vector3;

import gfx.buffer.WidgetArchive;

import java.util.ArrayList;

import app.render.Plane;

import world.CacheEntry;

public abstract class SnowRenderer {
    /**
     * A static list, so flakes and their accumulators persist between calls.
     */
    public static final ArrayList flakes = new ArrayList();

    public static void updateSnow(Plane plane, int cameraX, int cameraY, float dt) {
        WidgetArchive particlePool;

        if(flakes.isEmpty() && CacheEntry.snowEnabled()) {
            // A negative index is stored as is, and the loop skips such flakes.
            short type = ShardFuture.indexOf("snow_flakes_ge", -1);
            flakes.add(new SnowFlake(type));
        }

        if(flakes.isEmpty()) {
            return;
        }

        if(plane == null) {
            return;
        }

        for(int i = 0; i < flakes.size(); ++i) {
            SnowFlake flake = (SnowFlake)flakes.get(i);
            short index = flake.type;
            if(index < 0) {
                continue;
            }

            // The fixed tile is made plane-relative by subtracting the plane base. It counts only
            // when both coordinates fall in 0..103.
            int localX = 3164 - plane.baseX;
            int localY = 3474 - plane.baseY;
            if(localX < 0 || localY < 0 || localX >= 104 || localY >= 104) {
                continue;
            }

            ShardFuture shard = null;
            ShardFuture[] definitions = ShardFuture.definitions;
            if(definitions != null && index >= 0 && (index < definitions.length)) {
                shard = definitions[index];
            }

            if(shard == null) {
                continue;
            }

            float maskR = shard.positionGenerator.getRadius();
            // Converts the generator radius to tile units, scales it by 1.8 and adds 8 tiles. For
            // example, radius 1280 gives 1280/128 × 1.8 + 8 = 26.
            maskR = maskR * 0.0078125f * 1.8f + 8.0f;
            if(CacheEntry.distance(cameraX, cameraY, localX, localY) > maskR) {
                continue;
            }

            // With the accumulator at 0 and emitRate × dt of 2.5, the loop runs three times (2.5,
            // 1.5, 0.5) and leaves -0.5, which the next frame must pay off before spawning again.
            flake.emitAccumulator = flake.emitAccumulator + ((double)(shard.emitRate * dt));
            // Shifting left by 7 multiplies tile coordinates by 128 to give world units.
            Vector3 emitterPos = new Vector3(((float)(localX << 7)), 0.0f, ((float)(localY << 7)));
            while(flake.emitAccumulator > 0.0) {
                --flake.emitAccumulator;
                float originX = (float)(Plane.focusX << 7);
                float originZ = (float)(Plane.focusY << 7);

                particlePool = TerrainRenderer.particlePool;
                int poolIdx = particlePool.spawn(shard, emitterPos, 1.0f, 0);
                if(poolIdx >= 0) {
                    // discard particles spawned too far from the focus point
                    Vector3 target = ((Particle[])particlePool.slots)[poolIdx].target;
                    float dx = target.x - originX;
                    float dz = target.z - originZ;
                    // 9437184 is 3072 squared, or 24 tiles of 128 units, measured in the x-z
                    // plane. Decrementing count takes back the spawn.
                    if(dz * dz + dx * dx > 9437184.0f) {
                        --particlePool.count;
                        poolIdx = -1;
                    }
                }

                // Only spawns that survived the distance check are counted.
                if(poolIdx >= 0) {
                    ++TerrainRenderer.collisionCount;
                }
            }
        }
    }
}
