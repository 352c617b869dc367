package com.taldafen.client.render.light;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Owns the per-frame dynamic point-light population, enforces the slot budget, and applies the
 * proximity cull/fade policy. The fixed global sun is held outside the list and is never fade-culled.
 *
 * <p>Capacity is expressed by the Lighting Quality setting via a slot budget:
 * <pre>{@code
 *   index:  0     1    2    3
 *   caps:  OFF   10   24   64
 * }</pre>
 */
public final class LightManager {

    /** Slot tiers *in addition to* the global sun, indexed by the quality index. */
    private static final int[] CAP_BY_QUALITY = {0, 10, 24, 64};

    /**
     * Created eagerly at class load, so the default sun is set before any caller can reach it.
     */
    private static final LightManager INSTANCE = new LightManager();

    /** Slot ceiling; 0 disables dynamic lighting. */
    private int capacity = 16;
    private int qualityIndex = 2;

    private final Map<Long, LightSource> byUid = new HashMap<>();
    /** Iteration order used for ranking; resorted when the player moves or the population changes. */
    private final List<LightSource> all = new ArrayList<>();
    /** Scratch list reused while removing dead lights (no per-frame allocation). */
    private final List<LightSource> toRemove = new ArrayList<>();

    private final LightSource sun = new LightSource(LightSource.SUN_UID);

    private float lastSortX = Float.NaN;
    private float lastSortZ = Float.NaN;
    private boolean resortNeeded = true;

    private LightManager() {
        applyDefaultSun();
    }

    /** Default sun settings used until the manager is fed scene data. */
    private void applyDefaultSun() {
        sun.setColour(1.0f, 0.99215686f, 0.9137255f, 1.0f);
        sun.setAmbient(0.10f, 262144.0f);
        sun.setDiffuse(0.10f, 262144.0f);
        sun.setSpecular(0.10f, 4.0f);
        sun.setFlicker(0.0f);
    }

    public static LightManager instance() { return INSTANCE; }

    // --- capacity / quality ---------------------------------------------------------------

    /** Set the slot ceiling (0 = dynamic lighting disabled). Negative values become 0. */
    public synchronized void setCapacity(int slots) { capacity = Math.max(0, slots); }

    public synchronized int capacity() { return capacity; }

    /** Set the user quality index (0..3). Clears the dynamic population on change. */
    public synchronized void setQualityIndex(int q) {
        // Out-of-range input is clamped, e.g. 7 becomes 3 and -1 becomes 0. Every dynamic light is
        // dropped, even when the index is unchanged.
        qualityIndex = clamp(q, 0, CAP_BY_QUALITY.length - 1);
        clear();
    }

    /**
     * A capacity of 0 reports tier 0 whatever index is stored, which is what turns
     * dynamicEnabled() off.
     */
    public synchronized int qualityIndex() { return capacity > 0 ? qualityIndex : 0; }

    /** Active dynamic cap from the quality tier, folded into the slot capacity and the tier table. */
    public synchronized int activeCap() {
        // Capacity limits the highest tier index, not the light count. Capacity 1 with index 3
        // gives CAP_BY_QUALITY[1] = 10; the default capacity 16 leaves the tier as is.
        int hi = Math.min(CAP_BY_QUALITY.length - 1, capacity);
        return CAP_BY_QUALITY[clamp(qualityIndex, 0, hi)];
    }

    public synchronized boolean dynamicEnabled() {
        return qualityIndex() > 0;
    }

    public synchronized void clear() {
        byUid.clear();
        all.clear();
        toRemove.clear();
        resortNeeded = true;
    }

    public synchronized int dynamicCount() { return all.size(); }

    // --- sun ------------------------------------------------------------------------------

    public synchronized LightSource sun() { return sun; }

    /** Update the sun position and, when non-zero, its colour. */
    public synchronized void updateSun(float x, float height, float z, int colour) {
        sun.setPosition(x, height, z);
        // A colour of 0 means keep the current colour, so fully transparent black cannot be set
        // here.
        if (colour != 0) sun.setColour(colour, false);
    }

    // --- dynamic population ---------------------------------------------------------------

    /** Add or update a dynamic light. Returns null when dynamic lighting is disabled. */
    public synchronized LightSource addOrUpdate(long uid, float x, float height, float z,
                                                int colour) {
        // Callers get null while disabled and must not assume a source comes back.
        if (!dynamicEnabled()) return null;
        LightSource source = byUid.get(uid);
        if (source == null) {
            source = new LightSource(uid);
            byUid.put(uid, source);
            all.add(source);
            resortNeeded = true;
        }
        source.setPosition(x, height, z);
        if (colour != 0) source.setColour(colour, false);
        return source;
    }

    /** Remove a light - it is first faded out, then culled by {@link #updateScene}. */
    public synchronized void remove(long uid) {
        LightSource source = byUid.get(uid);
        // Unknown uids are ignored. The light stays ranked and takes budget until its fade reaches
        // 0.
        if (source != null) source.requestRemoval();
    }

    /**
     * Per-frame maintenance: re-rank by distance to the player (only when it moved enough), apply
     * the fade policy, and reap lights that have fully faded out.
     *
     * @param px    player x
     * @param h     player height
     * @param z     player z
     * @param fadeStep opacity change per frame
     */
    public synchronized void updateScene(float px, float h, float z, float fadeStep) {
        // Re-rank by distance when the population changed or the player moved more than 8 units.
        if (resortNeeded || Float.isNaN(lastSortX)
                || sq(px - lastSortX) + sq(z - lastSortZ) > 64f) {
            // The NaN start values force a sort on the first frame. Only x/z movement counts
            // towards the threshold, though the sort key also uses height.
            lastSortX = px;
            lastSortZ = z;
            Collections.sort(all, (a, b) -> {
                double da = a.distanceSquaredTo(px, h, z);
                double db = b.distanceSquaredTo(px, h, z);
                // Collections.sort is stable, so lights at equal distance keep their previous
                // order.
                return da < db ? -1 : da > db ? 1 : 0;
            });
            resortNeeded = false;
        }

        int cap = activeCap();
        // Budget is in slots and each light costs 4. A light is enabled while the slots spent
        // before it are below the cap. Cap 10 enables three lights (starts at 0, 4, 8), cap 24
        // six, cap 64 sixteen.
        int sinceEnabled = 0;
        for (int i = 0, n = all.size(); i < n; i++) {
            LightSource ls = all.get(i);
            if (ls.isCullable()) {
                // Reaped lights take no budget. Removal waits until after the loop because n is
                // cached and indexing must stay valid.
                toRemove.add(ls);
                continue;
            }
            boolean enabled = sinceEnabled < cap;
            sinceEnabled += ls.slotCount();
            // Lights past the budget only fade out; they are not removed unless removal was
            // requested.
            ls.stepFade(enabled, fadeStep);
        }
        if (!toRemove.isEmpty()) {
            for (int i = 0; i < toRemove.size(); i++) {
                LightSource dead = toRemove.get(i);
                // all.remove matches by uid through equals.
                byUid.remove(Long.valueOf(dead.uid));
                all.remove(dead);
            }
            toRemove.clear();
            resortNeeded = true;
        }
    }

    /**
     * Build the enabled snapshot: the nearest dynamic lights that fit the budget, skipping
     * faded-out lights scheduled for removal.
     */
    public synchronized List<LightSource> snapshotEnabled() {
        int cap = activeCap();
        // Capacity is only a size hint; the list grows if more lights fit.
        List<LightSource> out = new ArrayList<>(Math.min(cap, all.size()) + 1);
        // Sun is not part of this list; it is held separately.
        int spent = 0;
        // Same budget rule and order as the last updateScene, so the snapshot matches the lights
        // that pass ramped up. That includes lights still fading out.
        for (int i = 0; i < all.size() && spent < cap; i++) {
            LightSource ls = all.get(i);
            if (ls.isCullable()) continue;
            out.add(ls);
            spent += ls.slotCount();
        }
        return out;
    }

    private static int clamp(int v, int lo, int hi) { return v < lo ? lo : (v > hi ? hi : v); }

    private static float sq(float v) { return v * v; }
}
