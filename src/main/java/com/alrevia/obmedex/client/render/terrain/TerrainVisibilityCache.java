/*
 * Caches, per frame, a distance and a visibility flag for each TerrainRenderState in a snapshot
 * list. matches reports whether the stored results still belong to the current
 * GameClient.frameTick, the same time and the same count, and update recomputes them and
 * records those three keys.
 */
package com.alrevia.obmedex.client.render.terrain;

import app.journal.GameClient;
import app.encoding.SessionStore;
import app.base.Frustum;

import java.util.ArrayList;

public final class TerrainVisibilityCache {
    public final SessionStore pool = new SessionStore(5);
    public float[] distances = new float[0];
    public boolean[] visibleFlags = new boolean[0];
    public int count;
    /**
     * Starts at Integer.MIN_VALUE so matches fails until the first update.
     */
    public int cacheVersion = Integer.MIN_VALUE;
    public long cachedTime;

    public final boolean matches(long timeMs, int size) {
        return cacheVersion == GameClient.frameTick
                && cachedTime == timeMs
                && count == size;
    }

    public final void update(ArrayList snapshot, Frustum frustum, long timeMs) {
        int n = snapshot.size();
        if (distances.length < n) {
            // Grows to at least 16 and doubles otherwise, e.g. length 16 with 40 states gives
            // max(32, 40) = 40.
            int cap = Math.max(16, distances.length * 2);
            cap = Math.max(n, cap);
            distances = new float[cap];
            visibleFlags = new boolean[cap];
        }
        int lodLimit = TerrainRenderer.getLodLimit();
        for (int i = 0; i < n; i++) {
            TerrainRenderState state = (TerrainRenderState) snapshot.get(i);
            int sortKey = TerrainRenderer.getSortKey(state);
            if (!state.flipped && sortKey <= lodLimit) {
                distances[i] = TerrainLod.distance(state);
            } else {
                // -1 marks flipped or over-limit states, and the 0.001 threshold below then always
                // makes them invisible.
                distances[i] = -1f;
            }
            visibleFlags[i] = distances[i] > 0.001f && state.hasBatch() && TerrainRenderer.canRenderEntity(state, frustum);
        }
        this.count = n;
        this.cachedTime = timeMs;
        this.cacheVersion = GameClient.frameTick;
    }
}
