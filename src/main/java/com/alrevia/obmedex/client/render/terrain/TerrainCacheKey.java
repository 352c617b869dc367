/*
 * Snapshots global texture and render state together with a read-only view of terrain areas, so
 * later code can ask whether that state has changed. The constructor records the texture bitmap
 * ready flag and generation, whether the shadow level is above zero, and weak references to the
 * color table and resource owner. isCurrent compares each of these against the present globals.
 * When digested is set, the constructor also feeds each area's encoded geometry into a
 * DigestWriter in ascending id order.
 */
package com.alrevia.obmedex.client.render.terrain;

import app.bitmap.ResourceOwner;
import app.collect.DigestWriter;
import engine.RenderSettings;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import texture.TextureBitmaps;

public final class TerrainCacheKey {
    public final boolean sourceFlag;
    public final boolean hasMinimumCount;
    public final long sourceStamp;
    /**
     * Weak, so the key does not keep the color table alive; once it is collected, get() returns
     * null and isCurrent holds only if the current table is also null.
     */
    public final WeakReference sourceRef;
    public final WeakReference ownerRef;
    public final Map map;
    public final Set set;
    public final boolean digested;
    public final long seed;
    public final long expiry;
    public final int count;
    private final Object anchor;

    public TerrainCacheKey(LinkedHashMap map, LinkedHashSet set, boolean digested,
                    long seed, int count, Object anchor, long timeoutMs) {
        this.sourceFlag = TextureBitmaps.readyFlag;
        this.hasMinimumCount = RenderSettings.shadowLevel > 0;
        this.sourceStamp = TextureBitmaps.generation;
        this.sourceRef = new WeakReference(TextureBitmaps.colorTable);
        this.ownerRef = new WeakReference(ResourceOwner.owner);
        // Unmodifiable views, not copies: later changes to the caller's map or set show through.
        this.map = Collections.unmodifiableMap(map);
        this.set = Collections.unmodifiableSet(set);
        this.digested = digested;
        this.seed = seed;
        this.count = count;
        this.anchor = anchor;
        // Absolute time limit, for example seed 1000 with timeoutMs 500 gives 1500.
        this.expiry = seed + timeoutMs;
        DigestWriter checksum = new DigestWriter(5);
        ArrayList sorted = new ArrayList(set);
        // Sorting makes the digest independent of the set's iteration order; the elements must be
        // mutually comparable and are then read as Long.
        Collections.sort(sorted);
        // Digest the areas in id order; stops as soon as one area cannot be encoded
        boolean enabled = digested;
        if (enabled) {
            for (Long id : (ArrayList<Long>) sorted) {
                checksum.writeLong(id);
                TerrainArea entry = (TerrainArea) map.get(id);
                if (entry == null) {
                    // A missing area contributes its id followed by 0, while a present one adds
                    // its id, geometry length and geometry bytes.
                    checksum.writeLong(0L);
                } else {
                    TerrainChunkBuilder chunk = entry.cachedResult;
                    TerrainChunk terrainChunk = new TerrainChunk(chunk);
                    byte[] geometry = StaticAreaMesh.encodeGeometry(terrainChunk);
                    if (geometry == null) {
                        enabled = false;
                        break;
                    }
                    checksum.writeInt(geometry.length);
                    checksum.beginBlock();
                    ((MessageDigest) checksum.digest).update(geometry);
                }
            }
        }
        // Skipped when any area's geometry could not be encoded, which leaves the digest
        // unfinished.
        if (enabled) {
            checksum.finish();
        }
    }

    public static Map getMap(TerrainCacheKey key) {
        return key.map;
    }

    public static Set getSet(TerrainCacheKey key) {
        return key.set;
    }

    public static int getCount(TerrainCacheKey key) {
        return key.count;
    }

    public final long getExpiry() {
        return this.expiry;
    }

    public final long getSeed() {
        return this.seed;
    }

    public final boolean isCurrent() {
        // True only when all five snapshotted values still match; the weak references are compared
        // by identity.
        return this.sourceFlag == TextureBitmaps.readyFlag && this.hasMinimumCount == RenderSettings.shadowLevel > 0 && this.sourceStamp == TextureBitmaps.generation && this.sourceRef.get() == TextureBitmaps.colorTable && this.ownerRef.get() == ResourceOwner.owner;
    }

    public final boolean isDigested() {
        return this.digested;
    }
}
