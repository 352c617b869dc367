/*
 * Builds a per-frame list of particle vertices from a ShipWorld snapshot, in map-local coordinates
 * relative to the camera origin and scaled by 128. update clears the vertex count, drops all
 * cached markers when the source world changes or its snapshot is stale, then gets or creates one
 * Marker per mast, keyed by mast.kind. Each marker records when its state last changed, and that
 * age drives the size and alpha of the vertices written through addVertex. Markers not stamped
 * with the current frameId are evicted, five-layer bursts are added for kind 14 entities, and
 * copyVertices copies the result out after update.
 */
package app.journal;

import app.model.EntityInfo;
import app.model.Mast;
import app.model.ShipLayout;
import app.model.ShipState;
import app.model.ShipWorld;
import app.model.Vessel;
import app.particle.Marker;
import app.render2.Camera;
import com.badlogic.gdx.utils.IntMap;

import java.util.Arrays;

public final class VertexBatch {
    /**
     * The no-argument constructor puts an IntMap from mast kind to Marker here, and update
     * casts it to that type.
     */
    public final Object cache;
    /**
     * Flat float storage with 11 floats per vertex; 2816 floats is 256 vertices × 11, matching the
     * cap in addVertex.
     */
    public final Object vertices;
    /**
     * Increased once per update that has a fresh snapshot and camera, then stamped on every marker
     * touched so that untouched markers can be evicted.
     */
    public int frameId;
    public int vertexCount;
    /**
     * The ShipWorld whose markers the cache holds; it is set to null after a stale snapshot, so
     * the next fresh snapshot always clears the cache.
     */
    public Object lastSource;

    public VertexBatch() {
        this.cache = new IntMap(51);
        this.vertices = new float[2816];
    }

    public VertexBatch(int frameId, int vertexCount, DefenceSlot[] batches, DefenceSlot[] vertices, DefenceSlot[] lastSource) {
        this.frameId = frameId;
        this.vertexCount = vertexCount;
        this.cache = batches;
        this.vertices = vertices;
        this.lastSource = lastSource;
    }

    /**
     * Callers test the result with Float.isFinite and skip the point on NaN, so anything outside
     * the range yields no vertex.
     */
    public static float sampleHeight(Camera camera, float mapX, float mapY, int originX, int originY) {
        // Positions outside the 104x128 map area have no height.
        if (mapX < 0 || mapY < 0 || mapX >= 104*128 || mapY >= 104*128) {
            return Float.NaN;
        }
        return camera.water.getWaterSurfaceHeight(mapX, mapY, 0, originX, originY);
    }

    public DefenceSlot[] getBatches() {
        return this.cache instanceof DefenceSlot[] ? (DefenceSlot[]) this.cache : null;
    }

    public DefenceSlot[] getLastSource() {
        return this.lastSource instanceof DefenceSlot[] ? (DefenceSlot[]) this.lastSource : null;
    }

    public int getVertexCount() {
        return this.vertexCount;
    }

    public DefenceSlot[] getVertices() {
        return this.vertices instanceof DefenceSlot[] ? (DefenceSlot[]) this.vertices : null;
    }

    /**
     * Vertices past 256, and any vertex of a batch built on defence slots, are dropped silently.
     * Slots 0–2 hold the position, 3 beamLength, 4 spin, 6 pointSize and 7 alpha, while 5, 8, 9 and
     * 10 get the constants 0, 1, 0 and 6; for example, the third vertex fills indices 22 to 32.
     */
    public void addVertex(float x, float y, float z, float pointSize, float alpha, float beamLength, float spin) {
        if (this.vertexCount >= 256 || !(this.vertices instanceof float[])) return;
        int i = this.vertexCount++ * 11;
        float[] arr = (float[]) this.vertices;
        arr[i] = x;
        arr[i + 1] = y;
        arr[i + 2] = z;
        arr[i + 3] = beamLength;
        arr[i + 4] = spin;
        arr[i + 5] = 0;
        arr[i + 6] = pointSize;
        arr[i + 7] = alpha;
        arr[i + 8] = 1;
        arr[i + 9] = 0;
        arr[i + 10] = 6;
    }

    public int getFrameId() {
        return this.frameId;
    }

    /**
     * dst must hold at least vertexCount × 11 floats (10 vertices need 110), and the return value
     * is the vertex count, not the float count; a batch built on defence slots copies none and
     * returns 0.
     */
    public int copyVertices(float[] dst) {
        if (!(this.vertices instanceof float[])) return 0;
        int n = this.vertexCount * 11;
        System.arraycopy((float[]) this.vertices, 0, dst, 0, n);
        return this.vertexCount;
    }

    /**
     * Returns the number of vertices written, or 0 when the camera is null or the snapshot is
     * stale, after clearing the cache if needed. A batch built on defence slots has no marker map
     * and returns 0 untouched.
     */
    public int update(ShipWorld shipWorld, Camera camera) {
        if (!(this.cache instanceof IntMap)) return 0;
        this.vertexCount = 0;
        boolean snapshotFresh = shipWorld != null && shipWorld.isSnapshotFresh();
        IntMap cache = (IntMap) this.cache;
        // Marker ages and spawn points refer to one world, so they are discarded when the source
        // changes or its snapshot stops being fresh.
        if (this.lastSource != shipWorld || !snapshotFresh) {
            // The arrays are filled only when the cache holds entries, which avoids clearing an
            // already empty pool every frame.
            if (cache.size != 0) {
                cache.clear();
            }
            this.lastSource = snapshotFresh ? shipWorld : null;
        }
        if (camera == null || !snapshotFresh) return 0;

        // One timestamp per call, so every marker's age is measured against the same instant.
        long time = System.nanoTime();
        this.frameId++;
        Vessel vessel = shipWorld.getActiveSnapshot();
        // If the snapshot is not fresh or the vessel is null, the loop runs over NO_HARBORS
        // instead.
        Mast[] harbors = shipWorld.isSnapshotFresh() && vessel != null
                ? vessel.masts : ShipWorld.NO_HARBORS;

        int cnt = harbors.length;

        for (int i = 0; i < cnt; i++) {
            Mast mast = harbors[i];
            int id = mast.kind;
            // Masts that share a kind share one marker.
            Marker marker = (Marker) cache.get(id);
            int s = mast.slot;
            float ny = mast.homeY;
            float nx = mast.homeX;
            int type = mast.deck;
            float nz = mast.homeZ;
            if (marker == null) {
                marker = new Marker();
                // A state of -1 never equals a deck value, so the state check below always records
                // a start time for a new marker.
                marker.state = -1;
                cache.put(id, marker);
                // A spawn point is computed only once, when the marker is created, and only for
                // deck 0 masts whose ship is found.
                if (type == 0) {
                    ShipState shipState = shipWorld.findShipById(s);
                    if (shipState != null) {
                        double heading = shipWorld.interpolatedHeading(shipState);
                        float sinH = (float) Math.sin(heading);
                        float cosH = (float) Math.cos(heading);
                        float shipX = shipWorld.interpolatedX(shipState);
                        float shipY = shipWorld.interpolatedY(shipState);
                        float dx = nx - shipX;
                        float dy = ny - shipY;
                        // Rotates the world offset by the heading into the ship's frame; at
                        // heading 0, localX equals dx and localY equals dy.
                        float localX = dx * cosH - dy * sinH;
                        float localY = dy * cosH + dx * sinH;
                        int deckIdx = shipState.crewTotal;
                        ShipLayout layout = ShipWorld.DECK_LAYOUTS[deckIdx];
                        float halfLen = (float) layout.length * 0.5f;
                        // Spawn point at the nearer hull end, only for masts within the hull bounds (+4 margin lengthwise).
                        if (!(Math.abs(localX) > halfLen + 4f) && !(Math.abs(localY) > layout.beam * 0.5)) {
                            // Picks the hull end on the same side as the mast; with a length of 10
                            // and localX of -3, spawnLocalX is -5.15.
                            float spawnLocalX = Math.copySign(halfLen + 0.15f, localX);
                            // Applies the inverse rotation and adds the ship position to bring the
                            // spawn point back to world coordinates.
                            marker.spawnX = localY * sinH + (spawnLocalX * cosH + shipX);
                            marker.spawnY = localY * cosH + (shipY - spawnLocalX * sinH);
                            marker.spawnZ = nz;
                            marker.hasSpawn = true;
                        }
                    }
                }
            }
            // The marker is stamped before the bounds checks below, so a mast that is present but
            // off-map keeps its marker cached.
            marker.frame = frameId;
            // A change of deck value restarts the marker's age at zero.
            if (marker.state != type) {
                marker.state = type;
                marker.stateSince = time;
            }

            // Age in seconds, from nanoseconds.
            float age = (time - marker.stateSince) * 1.0e-9f;
            float x = shipWorld.lerp(mast.posX, nx);
            float x2 = shipWorld.lerp(mast.posY, ny);
            float fx = (x - camera.originX) * 128.0f;
            float gy = (x2 - camera.originY) * 128.0f;
            // Uses the same bounds as sampleHeight, rejected here before any height lookup.
            if (fx < 0 || gy < 0 || fx >= 104 * 128 || gy >= 104 * 128) continue;
            float jy = sampleHeight(camera, fx, gy, camera.originX, camera.originY);

            // Without terrain height here, fall back to the height at the ship's position.
            if (marker.state != 1 && !Float.isFinite(jy)) {
                // State 1 markers get no fallback, so without terrain height they are dropped by
                // the finite check below.
                ShipState fbShip = shipWorld.findShipById(s);
                if (fbShip != null) {
                    float fbFx = (shipWorld.interpolatedX(fbShip) - camera.originX) * 128.0f;
                    float fbGy = (shipWorld.interpolatedY(fbShip) - camera.originY) * 128.0f;
                    jy = sampleHeight(camera, fbFx, fbGy, camera.originX, camera.originY);
                }
            }

            if (!Float.isFinite(jy)) continue;
            // State 0 draws a steady point of size 27 at full alpha, raised above the terrain by
            // the mast height.
            if (marker.state == 0) {
                addVertex(fx, jy - shipWorld.lerp(mast.posZ, nz) * 128.0f, gy, 27.0f, 1.0f, 0.0f, 0.0f);
                // Short trail from the spawn point.
                if (marker.hasSpawn && age < 0.24f) {
                    // t runs from 0 to 1 over 0.24 s; at an age of 0.12 s, t is 0.5, giving size
                    // 85.5 and alpha 0.5.
                    float t = age / 0.24f;
                    float bx = (marker.spawnX - camera.originX) * 128.0f;
                    float by = (marker.spawnY - camera.originY) * 128.0f;
                    float gz = jy - marker.spawnZ * 128.0f;
                    addVertex(bx, gz, by, 52.0f + 67.0f * t, 1.0f - t, 3.0f, t);
                }
                continue;
            }
            // Other states draw one growing, fading puff for 0.55 s after the state change and
            // nothing after that. At an age of 0.275 s, t is 0.5, the scale is 126.5, alpha is
            // 0.5, and the point sits 16.5 lower than the base height.
            if (age < 0.55f) {
                float t = age / 0.55f;
                float tY;
                if (marker.state == 1) {
                    // State 1 takes its height from the wave surface at the interpolated position
                    // instead of the mast's z.
                    tY = shipWorld.waveModel.sampleHeight(shipWorld.smoothedTime, x, x2);
                } else {
                    tY = shipWorld.lerp(mast.posZ, nz);
                }
                float scale = 74.0f + 105.0f * t;
                float aVal = 1.0f - t;
                addVertex(fx, jy - tY * 128.0f - t * 23.0f - 5.0f, gy, scale, aVal, marker.state, t);
            }
        }

        // Drop markers whose mast was not seen this frame.
        IntMap.Entries it = cache.entries();
        // Eviction runs after the loop, so a marker lives only while a mast with its kind appears
        // in every frame.
        while (it.hasNext) {
            if (((Marker) it.next().value).frame != frameId) it.remove();
        }

        if (shipWorld.hasStageAtLeast28()) {
            for (EntityInfo j : shipWorld.getEntities()) {
                // Stops once the vertex buffer is full, because addVertex would only drop further
                // points.
                if (this.vertexCount >= 256) break;
                if (j.action != 14) continue;
                ShipState ship = shipWorld.findShipById(j.shipId);
                if (ship == null) continue;

                float mapPosX = shipWorld.interpolatedX(ship);
                float mapPosY = shipWorld.interpolatedY(ship);
                float screenX = (mapPosX - camera.originX) * 128.0f;
                float screenY = (mapPosY - camera.originY) * 128.0f;
                // The ground height comes from the ship's interpolated position, and the burst is
                // skipped when that position is off-map.
                float screenH = sampleHeight(camera, screenX, screenY, camera.originX, camera.originY);
                if (!Float.isFinite(screenH)) {
                    continue;
                }

                float sx = (shipWorld.computeRawX(j) - camera.originX) * 128.0f;
                float sy = (shipWorld.computeRawY(j) - camera.originY) * 128.0f;

                double heading = shipWorld.computeDirection(j);
                float hSin = (float) Math.sin(heading);
                float hCos = (float) Math.cos(heading);

                float projectedAge = shipWorld.computeThreatLevel(j);
                float projectedTimeSq = shipWorld.computeAimX(j);

                float burstOffsetH = 0.87f + projectedTimeSq;

                // Each layer starts 0.055 later than the one before it. With projectedAge at 0.2,
                // layers 0–3 get ages 0.2, 0.145, 0.09 and 0.035, while layer 4 clamps to 0 and is
                // skipped, as is any layer at 0.97 or above.
                for (int b = 0; b < 5; b++) {
                    float layerNorm = (float) b;
                    float layerAge = Math.max(0.0f, projectedAge - 0.055f * layerNorm);
                    if (layerAge == 0.0f || layerAge >= 0.97f) continue;

                    float flashAmt = 1.0f - layerAge;
                    float fwdDist = (0.5f + layerAge * (1.42f + 0.14f * layerNorm))
                            * 128.0f;
                    // Spreads the layers sideways around layer 2: layers 0 and 1 go to one side,
                    // layers 3 and 4 to the other, and the spread widens with age.
                    float leftDist = (b - 2) * layerAge * 0.21f * 128.0f;

                    // Forward distance runs along (sin, cos) of the heading and sideways distance
                    // along (cos, -sin).
                    float vx = sx + hSin * fwdDist + hCos * leftDist;
                    float vy = fwdDist * hCos + sy - leftDist * hSin;
                    // The height rises and then falls quadratically with age; for layer 0 at age
                    // 0.2, the term is 0.2 × (0.92 − 0.44) = 0.096 on top of burstOffsetH.
                    float vz = screenH
                            - (burstOffsetH
                            + layerAge * (0.92f - layerAge * (2.2f + layerNorm * 0.18f)))
                            * 128.0f;
                    // Size grows as 20 + 4b + 29 × age, and alpha fades as 0.72 × (1 − age).
                    float particleSize = 29.0f * layerAge + (b * 4 + 20.0f);
                    float particleAlpha = 0.72f * flashAmt;
                    addVertex(vx, vz, vy, particleSize, particleAlpha, 1.0f, layerAge);
                }
            }
        }

        return this.vertexCount;
    }
}
