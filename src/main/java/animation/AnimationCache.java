/*
 * Decodes animation archives into per-transform offset lists and keeps them in a cache keyed by
 * archive, bounded by size and expired when idle. A chunk id packs the archive id into its high 16
 * bits and the entry id into its low 16. On a miss, get asks the on-demand fetcher for the archive
 * and returns null, so callers retry later. load decodes the fetched bytes, in either a packed or
 * a flat stream format, and put stores the group with its size estimate. clearOrExpire is meant to
 * be called repeatedly to trim by size and drop idle groups; all shared static state is accessed
 * under lock.
 */
package animation;

import app.bytes.ByteArrays;
import app.io.ByteReader;
import app.journal.GameClient;
import app.task.CallbackQueue;

import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;

/**
 * Caches decoded animation transform data, grouped by archive id, and evicts
 * groups by estimated size and by idle time.
 */
public final class AnimationCache {

    public SkeletalClip modelData; // skeletal clip the entry was decoded from, if any
    public CallbackQueue modelInfo; // transform data shared by the archive
    public int[] frameIndices; // transform indices
    public float[] xOffsets; // x values for every index listed above
    public float[] yOffsets; // y values "
    public float[] zOffsets; // z values "

    /**
     * Number of used slots in the four arrays above.
     */
    public int frameCount;
    /**
     * Clip id passed to modelData.getPose; in the packed format it is also the entry id.
     */
    public int key;

    public AnimationCache() {
        System.currentTimeMillis();
    }

    public static final Object lock = new Object();
    /**
     * Access-ordered, so iteration runs from the least to the most recently read group, and trim
     * evicts the coldest groups first.
     */
    public static final LinkedHashMap cache = new LinkedHashMap(16, 0.75F, true);
    public static long lastSweepTime = System.currentTimeMillis();
    /**
     * Sum of estimatedSize over all groups in cache, updated on every add and removal.
     */
    public static long totalSize;
    public static long nextTrimTime;
    public static long evictCount;

    /**
     * Returns the entry for a chunk id. When the entry carries a skeletal clip, it returns a fresh
     * entry built from the clip's pose instead, with modelData left null and modelInfo shared; any
     * failure while posing gives null.
     */
    public static AnimationCache getAnimationCopy(int id) {
        var animation = get(id);
        if (animation != null) {
            if (animation.modelData != null) {
                try {
                    var pose = animation.modelData.getPose(animation.key);
                    var copy = new AnimationCache();
                    copy.modelInfo = animation.modelInfo;
                    copy.frameCount = pose.frameCount;
                    copy.frameIndices = pose.boneIndices;
                    copy.xOffsets = pose.boneX;
                    copy.yOffsets = pose.boneY;
                    copy.zOffsets = pose.boneZ;
                    animation = copy;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    animation = null;
                }
            }
        }
        return animation;
    }

    public static long maxCacheSize() {
        var runtime = Runtime.getRuntime();
        // 48 MiB or a sixteenth of the heap, whichever is less; a 512 MiB heap gives 32 MiB.
        long maxSize = Math.min(50331648, runtime.maxMemory() / 16);
        // If free headroom is under an eighth of the heap the budget is quartered, for example
        // from 32 MiB to 8 MiB, but never below the 2 MiB floor.
        if (runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory()) < runtime.maxMemory() / 8) {
            maxSize /= 4;
        }
        return Math.max(2097152, maxSize);
    }

    public static AnimationCache get(int chunk) {
        if (chunk == -1) {
            return null;
        } else {
            int id = chunk >>> 16;
            try {
                synchronized (lock) {
                    // cache.get also moves the group to the most recent end of the access order.
                    CacheSizeEstimator group = cache == null ? null : (CacheSizeEstimator) cache.get(id);
                    AnimationCache animation = group == null ? null : (AnimationCache) group.entries.get(chunk & 65535);
                    if (animation != null) {
                        group.createdTime = System.currentTimeMillis();
                        return animation;
                    }
                }

                var client = GameClient.instance;
                if (client != null) {
                    if (client.onDemandFetcher != null) {
                        // Requests the whole archive; the entry appears only once the archive is
                        // stored, so this miss still returns null.
                        client.onDemandFetcher.request(1, id, false, false);
                    }
                }
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    public static boolean isModelLoaded(int id) {
        if (id >= 0) {
            var animation = get(id);
            // A negative id never triggers a fetch; a non-negative one may, through get.
            return animation != null && animation.modelInfo != null && ((CallbackQueue) animation.modelInfo).ready;
        } else {
            return false;
        }
    }

    /**
     * True when the entry is sampled from a skeletal clip and one of its transforms is a face
     * alpha op (type 5); such frames are left to the CPU path. A missing entry gives false.
     */
    public static boolean usesSampledFaceAlpha(int id) {
        var animation = get(id);
        if (animation == null || animation.modelData == null || animation.modelInfo == null
                || animation.frameIndices == null) {
            return false;
        }
        int[] types = (int[]) animation.modelInfo.buffer;
        for (int k = 0; k < animation.frameCount; k++) {
            int transform = animation.frameIndices[k];
            if (transform >= 0 && transform < types.length && types[transform] == 5) {
                return true;
            }
        }
        return false;
    }

    public static void put(int id, HashMap entries) {
        // Built outside the lock because it walks every entry.
        CacheSizeEstimator lru = new CacheSizeEstimator(entries);
        synchronized (lock) {
            LinkedHashMap rows = cache;
            if (rows == null) {
                return;
            }
            // Removing the old group first keeps totalSize from counting the same archive twice.
            CacheSizeEstimator prev = (CacheSizeEstimator) cache.remove(id);
            if (prev != null) {
                totalSize -= prev.estimatedSize;
            }

            // Makes room for the new group: with a 32 MiB budget and a 4 MiB group, groups are
            // evicted until at most 28 MiB remains. A group larger than the budget empties the
            // cache and is still stored.
            trim(Math.max(0L, maxCacheSize() - lru.estimatedSize), false);
            cache.put(id, lru);
            totalSize += lru.estimatedSize;
        }
    }

    /**
     * -1 marks the absence of a frame.
     */
    public static boolean isNone(int a) {
        return a == -1;
    }

    /**
     * With clearAll, drops everything. Otherwise it trims to the budget at most once a second,
     * keeping the last group, and every five seconds it removes groups not read for 180 seconds.
     */
    public static void clearOrExpire(boolean clearAll) {
        long now = System.currentTimeMillis();
        synchronized (lock) {
            LinkedHashMap m = cache;
            if (m == null) {
                return;
            }
            if (clearAll) {
                cache.clear();
                totalSize = 0;
                return;
            }
            if (now >= nextTrimTime) {
                nextTrimTime = now + 1000;
                long maxSize = maxCacheSize();
                trim(maxSize, true);
            }
            if (now - lastSweepTime > 5000) {
                lastSweepTime = now;
                var it = m.values().iterator();
                while (it.hasNext()) {
                    CacheSizeEstimator lru = (CacheSizeEstimator) it.next();
                    if (now - lru.createdTime > 180000) {
                        totalSize -= lru.estimatedSize;
                        it.remove();
                    }
                }

            }
        }
    }

    /**
     * Evicts from the least recently read end until totalSize fits desiredMaxSize or no group is
     * left; with keepAtLeastOneEntry it stops at one remaining group. Callers must hold lock.
     */
    public static void trim(long desiredMaxSize, boolean keepAtLeastOneEntry) {
        var groups = cache;
        var it = groups.values().iterator();

        while (totalSize > desiredMaxSize
                && it.hasNext()
                && (!keepAtLeastOneEntry || groups.size() > 1)) {
            evictCount++;
            totalSize -= ((CacheSizeEstimator) it.next()).estimatedSize;
            it.remove();
        }

    }

    /**
     * Decodes an animation archive and stores its entries in the cache.
     */
    public static void load(int index, byte[] data) {
        synchronized (lock) {
            LinkedHashMap c = cache;
            if (c != null) {
                // Frees space before decoding so the new data has room.
                trim(maxCacheSize(), false);
            }
        }

        // The packed format decodes in one step; each non-null pose becomes an entry keyed by its
        // clip id, and all entries share one CallbackQueue.
        if (ByteArrays.isPacked(data)) {
            var unpacked = ByteArrays.unpack(index, data);
            var info = new CallbackQueue((int[]) unpacked.types, (int[][]) unpacked.groups);
            var entries = new HashMap();

            for (int poseIndex = 0; poseIndex < ((SkeletalPose[]) unpacked.poses).length; poseIndex++) {
                var pose = ((SkeletalPose[]) unpacked.poses)[poseIndex];
                if (pose != null) {
                    AnimationCache animation = new AnimationCache();
                    animation.modelInfo = info;
                    animation.frameCount = pose.frameCount;
                    animation.frameIndices = pose.boneIndices;
                    animation.xOffsets = pose.boneX;
                    animation.yOffsets = pose.boneY;
                    animation.zOffsets = pose.boneZ;
                    animation.modelData = pose.hitbox;
                    animation.key = pose.clipId;
                    entries.put(animation.key, animation);
                }
            }

            put(index, entries);
        } else {
            try {
                var entries = new HashMap();
                var reader = new ByteReader(data);
                var info = new CallbackQueue(reader);
                int count = reader.readShort();

                // Scratch buffers reused for every entry; one entry may produce at most 500
                // transforms, counting inserted base transforms.
                int[] indices = new int[500];
                int[] xValues = new int[500];
                int[] yValues = new int[500];
                int[] zValues = new int[500];
                int entryIndex = 0;

                // Also stops at the end of the data, so a short buffer yields fewer entries than
                // count.
                while (entryIndex < count && reader.position < reader.payload.length) {
                    int entryId = reader.readShort();
                    AnimationCache animation = new AnimationCache();
                    entries.put(entryId, animation);
                    animation.modelInfo = info;
                    int transformCount = reader.readByte();
                    int lastIndex = -1;
                    int used = 0;

                    for (int transform = 0; transform < transformCount; transform++) {
                        // Bits 1, 2 and 4 say whether x, y and z values follow; 0 means this entry
                        // does not use the transform.
                        int flags = reader.readByte();
                        if (flags > 0) {
                            // A transform with a non-zero type is preceded by the latest type-0
                            // transform after the previous used one, inserted with zero offsets.
                            // With types 0, 1, 1 and only transform 2 flagged, the search checks 1
                            // then 0 and inserts 0 before 2.
                            if (((int[]) ((int[]) (info.buffer)))[transform] != 0) {
                                // insert the preceding base transform without offsets
                                for (int previous = transform - 1; previous > lastIndex; previous--) {
                                    if (((int[]) ((int[]) (info.buffer)))[previous] == 0) {
                                        indices[used] = previous;
                                        xValues[used] = 0;
                                        yValues[used] = 0;
                                        zValues[used] = 0;
                                        ++used;
                                        break;
                                    }
                                }
                            }

                            indices[used] = transform;
                            int defaultValue = 0;
                            // Absent values of type-3 transforms default to 128 instead of 0.
                            if (((int[]) ((int[]) (info.buffer)))[transform] == 3) {
                                defaultValue = 128;
                            }

                            if ((flags & 1) != 0) {
                                xValues[used] = (short) reader.readValue();
                            } else {
                                xValues[used] = defaultValue;
                            }

                            if ((flags & 2) != 0) {
                                yValues[used] = reader.readValue();
                            } else {
                                yValues[used] = defaultValue;
                            }

                            if ((flags & 4) != 0) {
                                zValues[used] = reader.readValue();
                            } else {
                                zValues[used] = defaultValue;
                            }

                            if (GameClient.extendedRotations) {
                                if (((int[]) ((int[]) (info.buffer)))[transform] == 2) {
                                    // Repacks type-2 values: the low byte moves up three bits and
                                    // bits 8 to 10 go to the bottom, so 773 becomes 5·8 + 3 = 43.
                                    xValues[used] = ((xValues[used] & 255) << 3) + (xValues[used] >> 8 & 7);
                                    yValues[used] = ((yValues[used] & 255) << 3) + (yValues[used] >> 8 & 7);
                                    zValues[used] = ((zValues[used] & 255) << 3) + (zValues[used] >> 8 & 7);
                                }
                            }

                            ++used;
                            lastIndex = transform;
                        }
                    }

                    // Copies into arrays sized exactly to the used count, so the scratch buffers
                    // can be reused for the next entry.
                    animation.frameCount = used;
                    animation.frameIndices = new int[used];
                    animation.xOffsets = new float[used];
                    animation.yOffsets = new float[used];
                    animation.zOffsets = new float[used];

                    for (int k = 0; k < used; k++) {
                        animation.frameIndices[k] = indices[k];
                        animation.xOffsets[k] = xValues[k];
                        animation.yOffsets[k] = yValues[k];
                        animation.zOffsets[k] = zValues[k];
                    }

                    ++entryIndex;
                }

                put(index, entries);
            } catch (Exception e) {
                // On a decode error nothing from this archive is stored, so a later get requests
                // it again.
                e.printStackTrace();
            }

        }
    }

    public static long sizeOf(Object array, IdentityHashMap seen) {
        if (array != null && seen.put(array, Boolean.TRUE) == null) {
            int length = Array.getLength(array);
            // Charges 4 bytes per element whatever the array type: 23 + 4·length, rounded down to
            // a multiple of 8, so length 3 gives 35, stored as 32. Null or already-seen arrays
            // cost 0.
            long size = 23L + 4L * (long) length;
            return size & -8L;
        } else {
            return 0L;
        }
    }
}
