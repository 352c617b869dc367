/*
 * Estimates the memory held by one archive's group of AnimationCache entries, so the cache can
 * evict by size. The constructor walks every entry once and sums rough byte counts for its offset
 * arrays, its transform data and its skeletal clip. An identity set ensures that any object shared
 * between entries is charged only once. The sum is fixed after construction, while
 * AnimationCache.get moves createdTime forward on each hit and the idle sweep reads it.
 */
package animation;

import java.util.HashMap;
import java.util.IdentityHashMap;

public final class CacheSizeEstimator {

    /**
     * AnimationCache.get resets this on every hit, so it marks the last use; groups left unused
     * for 180 seconds are dropped by the sweep.
     */
    public long createdTime = System.currentTimeMillis();
    public final long estimatedSize; // estimated object size in bytes
    /**
     * Maps an entry id, the low 16 bits of a chunk id, to its AnimationCache.
     */
    public final HashMap entries;

    public CacheSizeEstimator(HashMap entries) {
        this.entries = entries;
        // A fixed charge of 256 per group plus 128 per entry, so ten entries start at 1536.
        long estimatedSize = 256 + (long) entries.size() * 128;
        // Uses identity rather than equality, so two equal but separate arrays are both counted
        // while one array shared by many entries is counted once.
        IdentityHashMap seen = new IdentityHashMap();
        for (var entry : entries.values()) {
            if (((AnimationCache) entry).modelInfo != null) {
                // Every entry of an archive shares the same transform data, so only the first
                // entry that reaches it adds its size.
                if (seen.put(((AnimationCache) entry).modelInfo, Boolean.TRUE) == null) {
                    estimatedSize = estimatedSize + AnimationCache.sizeOf((int[]) (((AnimationCache) entry).modelInfo.buffer), seen);
                    var tableRows = (int[][]) ((AnimationCache) entry).modelInfo.data;
                    if (tableRows != null) {
                        estimatedSize = estimatedSize + (long) tableRows.length * 8 + 16;
                        for (var row : tableRows) {
                            estimatedSize += AnimationCache.sizeOf(row, seen);
                        }
                    }
                }
            }
            estimatedSize += AnimationCache.sizeOf(((AnimationCache) entry).frameIndices, seen);
            estimatedSize += AnimationCache.sizeOf(((AnimationCache) entry).xOffsets, seen);
            estimatedSize += AnimationCache.sizeOf(((AnimationCache) entry).yOffsets, seen);
            estimatedSize += AnimationCache.sizeOf(((AnimationCache) entry).zOffsets, seen);
            if (((AnimationCache) entry).modelData != null) {
                if (seen.put(((AnimationCache) entry).modelData, Boolean.TRUE) == null) {
                    // Each clip array is charged through SkeletalClip.computeSeed from its length
                    // and a per-array factor, plus 256 for the clip itself.
                    estimatedSize = estimatedSize + SkeletalClip.computeSeed(((AnimationCache) entry).modelData.rootOffsets.length, 4) + 256;
                    estimatedSize = estimatedSize + SkeletalClip.computeSeed(((AnimationCache) entry).modelData.boneIds.length, 4);
                    estimatedSize = estimatedSize + SkeletalClip.computeSeed(((AnimationCache) entry).modelData.frameLengths.length, 4);
                    estimatedSize = estimatedSize + SkeletalClip.computeSeed(((AnimationCache) entry).modelData.boneBindings.length, 8);
                    estimatedSize = estimatedSize + SkeletalClip.computeSeed(((AnimationCache) entry).modelData.boneWeights.length, 8);
                    estimatedSize = estimatedSize + SkeletalClip.computeSeed(((AnimationCache) entry).modelData.boneMatrices.length, 8);
                    estimatedSize = estimatedSize + SkeletalClip.computeSeed(((AnimationCache) entry).modelData.vertexOffsets.length, 8);
                    estimatedSize = estimatedSize + SkeletalClip.computeSeed(((AnimationCache) entry).modelData.morphData.length, 8);
                    // The row arrays inside each clip table are charged too, one computeSeed call
                    // per row.
                    for (var key : ((AnimationCache) entry).modelData.boneBindings) {
                        estimatedSize = estimatedSize + SkeletalClip.computeSeed(key.length, 4);
                    }
                    for (var key : ((AnimationCache) entry).modelData.boneWeights) {
                        estimatedSize = estimatedSize + SkeletalClip.computeSeed(key.length, 4);
                    }
                    for (var key : ((AnimationCache) entry).modelData.boneMatrices) {
                        estimatedSize = estimatedSize + SkeletalClip.computeSeed(key.length, 4);
                    }
                    for (var key : ((AnimationCache) entry).modelData.vertexOffsets) {
                        estimatedSize = estimatedSize + SkeletalClip.computeSeed(key.length, 2);
                    }
                    // Null morph rows add nothing.
                    for (var key : ((AnimationCache) entry).modelData.morphData) {
                        if (key != null) {
                            estimatedSize = estimatedSize + SkeletalClip.computeSeed(key.length, 1);
                        }
                    }
                    int n = ((AnimationCache) entry).modelData.boneIds.length;
                    // An extra allowance scaled by the clip's bone count, again via computeSeed.
                    estimatedSize += (SkeletalClip.computeSeed(n, 4) * 3L + 128L) * 4L;
                }
            }
        }
        this.estimatedSize = estimatedSize;
    }
}
