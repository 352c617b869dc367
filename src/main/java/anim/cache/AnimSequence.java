/*
 * Caches decoded animation frames in memory, grouped by a 16-bit group id, within a byte budget
 * taken from the heap. loadGroup decodes a group's bytes into one AnimSequence per frame and hands
 * the map to putGroup. The bytes are either skeletal data or a bone-offset stream. putGroup sizes
 * the group through CacheGroup and evicts least recently used groups to make room. getSequence
 * reads a frame back: on a miss it requests the group, and it expands skeletal frames on demand.
 * All shared static state is touched under cacheLock, and flushCache trims and expires groups each
 * time it is called.
 */
package anim.cache;

import app.client.GameClient;
import app.asset.decode.DecodeUtils;
import app.collect.DigestWriter;
import app.collect.FrameSet;
import io.PacketBuffer;

import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

public final class AnimSequence {

	public AnimSequence() {
		System.currentTimeMillis();
	}

	public static AnimSequence getSequence(int id) {
		if (id == -1) {
			return null;
		}
		try {
			// The id packs the group in its high 16 bits and the frame in its low 16, so 196613
			// gives group 3, frame 5.
			int group = id >>> 16;
			int frame = id & 65535;
			AnimSequence seq;
			// The cache is an access-ordered LinkedHashMap, so this get also moves the group to
			// the most recently used end, away from eviction.
			synchronized (cacheLock) {
				CacheGroup entry = cache == null ? null : (CacheGroup) cache.get(group);
				seq = entry == null ? null : (AnimSequence) entry.sequences.get(frame);
				if (seq != null) {
					entry.lastAccess = System.currentTimeMillis();
				}
			}
			if (seq == null) {
				// Not cached yet: ask for the group to be fetched
				GameClient gc = GameClient.instance;
				if (gc != null && gc.resourceProvider != null) {
					gc.resourceProvider.request(1, group, false, false);
				}
				// Callers get null until loadGroup has stored the group, and the request is sent
				// again on every miss.
				return null;
			} else {
				System.currentTimeMillis();
				if (seq.skeletalData == null) {
					return seq;
				}
				// A cached skeletal frame keeps only its SkeletonData, so each call builds the
				// pose and wraps it in a fresh AnimSequence without skeletalData.
				FrameData fd = seq.skeletalData.buildFrame(seq.frameId);
				AnimSequence result = new AnimSequence();
				result.skeleton = seq.skeleton;
				result.boneCount = fd.boneCount;
				result.boneIndices = fd.boneIndices;
				result.xOffsets = fd.xOffsets;
				result.yOffsets = fd.yOffsets;
				result.zOffsets = fd.zOffsets;
				return result;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * True only when a loaded frame's skeleton contains transform type 241. Negative ids, frames
	 * not yet loaded and frames without a skeleton give false, and a miss also triggers a fetch
	 * through getSequence.
	 */
	public static boolean isPriorityFrame(int frameId) {
		if (frameId < 0) {
			return false;
		}
		AnimSequence seq = getSequence(frameId);
		if (seq == null || seq.skeleton == null) {
			return false;
		}
		int[] types = (int[]) seq.skeleton.transformTypes;
		for (int i = 0; i < types.length; i++) {
			if (types[i] == 241) {
				return true;
			}
		}
		return false;
	}

	public static void putGroup(int groupId, HashMap sequences) {
		CacheGroup entry = new CacheGroup(sequences);
		synchronized (cacheLock) {
			if (cache == null) {
				return;
			}
			// A replaced group's size is subtracted first, so totalBytes stays the sum over the
			// cached groups.
			CacheGroup old = (CacheGroup) cache.remove(groupId);
			if (old != null) {
				totalBytes -= old.sizeBytes;
			}
			long budget = memoryBudget();
			// Makes room for the incoming group: with an 8 MiB budget and a 3 MiB group, older
			// groups go until 5 MiB remain. A group larger than the budget gives target 0.
			evictToSize(Math.max(0L, budget - entry.sizeBytes), false);
			cache.put(groupId, entry);
			totalBytes += entry.sizeBytes;
		}
	}

	public static void flushCache(boolean full) {
		long now = System.currentTimeMillis();
		synchronized (cacheLock) {
			if (cache == null) {
				return;
			}
			// Otherwise trimming to budget runs at most once a second and keeps at least one
			// group, and the idle sweep runs at most every five seconds.
			if (full) {
				cache.clear();
				totalBytes = 0L;
			} else {
				if (now >= nextTrimTime) {
					nextTrimTime = now + 1000L;
					evictToSize(memoryBudget(), true);
				}
				// Drop groups that have not been used for three minutes
				if (now - lastSweepTime > 5000L) {
					lastSweepTime = now;
					Iterator<Object> it = cache.values().iterator();
					while (it.hasNext()) {
						CacheGroup entry = (CacheGroup) it.next();
						if (now - entry.lastAccess > 180000L) {
							totalBytes -= entry.sizeBytes;
							it.remove();
						}
					}
				}
			}
		}
	}

	public static boolean isNone(int anim) {
		return anim == -1;
	}

	public static void loadGroup(int groupId, byte[] data) {
		synchronized (cacheLock) {
			if (cache != null) {
				evictToSize(memoryBudget(), false);
			}
		}
		// Data with the signature is decoded as skeletal frames whose poses are built later in
		// getSequence; anything else is read as the bone-offset stream below.
		if (DecodeUtils.hasEmpsSignature(data)) {
			FrameSet sd = DecodeUtils.decodeSkeletalFrame(groupId, data);
			DigestWriter skel = new DigestWriter((int[]) sd.transformTypes, (int[][]) sd.transformBones);
			HashMap sequences = new HashMap();
			FrameData[] frames = (FrameData[]) sd.frames;
			for (int i = 0; i < frames.length; i++) {
				FrameData fd = frames[i];
				if (fd != null) {
					AnimSequence seq = new AnimSequence();
					seq.skeleton = skel;
					seq.boneCount = fd.boneCount;
					seq.boneIndices = fd.boneIndices;
					seq.xOffsets = fd.xOffsets;
					seq.yOffsets = fd.yOffsets;
					seq.zOffsets = fd.zOffsets;
					seq.skeletalData = fd.skeletalData;
					sequences.put(seq.frameId = fd.frameId, seq);
				}
			}
			putGroup(groupId, sequences);
		} else {
			try {
				HashMap sequences = new HashMap();
				PacketBuffer stream = new PacketBuffer(data);
				DigestWriter skel = new DigestWriter(stream);
				int count = stream.readUnsignedShort();
				// These scratch buffers are reused for every frame, and only the first total
				// entries are copied out at the end of each frame.
				int[] indices = new int[500];
				int[] xo = new int[500];
				int[] yo = new int[500];
				int[] zo = new int[500];
				// Reading stops early when the stream runs out, keeping the frames decoded so far.
				for (int i = 0; i < count && stream.position < stream.data.length; i++) {
					int frameId = stream.readUnsignedShort();
					AnimSequence seq = new AnimSequence();
					sequences.put(frameId, seq);
					seq.skeleton = skel;
					int boneCount = stream.readUByte();
					// out holds the last bone written, so the origin search below never looks back
					// past it.
					int out = -1;
					int total = 0;
					for (int b = 0; b < boneCount; b++) {
						// Bits 1, 2 and 4 mark whether x, y and z are present. A zero byte leaves
						// the bone out of the frame.
						int opt = stream.readUByte();
						if (opt > 0) {
							// Insert the preceding origin transform if it was skipped
							if (((int[]) skel.transformTypes)[b] != 0) {
								for (int l = b - 1; l > out; l--) {
									if (((int[]) skel.transformTypes)[l] == 0) {
										indices[total] = l;
										xo[total] = 0;
										yo[total] = 0;
										zo[total] = 0;
										total++;
										break;
									}
								}
							}
							indices[total] = b;
							// Absent components default to 128 for type 3 transforms and to 0
							// otherwise.
							int defValue = ((int[]) skel.transformTypes)[b] == 3 ? 128 : 0;
							if ((opt & 1) != 0) {
								xo[total] = (short) stream.readShortSigned();
							} else {
								xo[total] = defValue;
							}
							if ((opt & 2) != 0) {
								yo[total] = stream.readShortSigned();
							} else {
								yo[total] = defValue;
							}
							if ((opt & 4) != 0) {
								zo[total] = stream.readShortSigned();
							} else {
								zo[total] = defValue;
							}
							// Type 2 values are repacked. 258 has 1 in the low three bits of its
							// high byte and 2 in its low byte, giving 1 + (2 << 3) = 17.
							if (GameClient.highPrecisionRotations && ((int[]) skel.transformTypes)[b] == 2) {
								xo[total] = ((xo[total] >> 8 & 7) + ((xo[total] & 255) << 3));
								yo[total] = ((yo[total] >> 8 & 7) + ((yo[total] & 255) << 3));
								zo[total] = ((zo[total] >> 8 & 7) + ((zo[total] & 255) << 3));
							}
							total++;
							out = b;
						}
					}
					seq.boneCount = total;
					seq.boneIndices = new int[total];
					seq.xOffsets = new float[total];
					seq.yOffsets = new float[total];
					seq.zOffsets = new float[total];
					for (int k = 0; k < total; k++) {
						seq.boneIndices[k] = indices[k];
						seq.xOffsets[k] = xo[k];
						seq.yOffsets[k] = yo[k];
						seq.zOffsets[k] = zo[k];
					}
				}
				putGroup(groupId, sequences);
			} catch (Exception e) {
				// On a decode failure nothing is stored, so later lookups keep requesting the
				// group.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Evicts least recently used groups until the total fits the target.
	 */
	public static void evictToSize(long targetBytes, boolean keepNewest) {
		// Callers hold cacheLock. Iteration runs from least to most recently used, and with
		// keepNewest the loop stops once one group is left.
		LinkedHashMap<Object, CacheGroup> lruCache = cache;
		Iterator<CacheGroup> it = lruCache.values().iterator();
		while (totalBytes > targetBytes && it.hasNext()
				&& (!keepNewest || lruCache.size() > 1)) {
			CacheGroup entry = (CacheGroup) it.next();
			totalBytes -= entry.sizeBytes;
			it.remove();
			evictCount++;
		}
	}

	public int frameId;
	public int boneCount;
	public int[] boneIndices;
	public float[] xOffsets;
	public float[] yOffsets;
	public float[] zOffsets;
	public SkeletonData skeletalData;
	public DigestWriter skeleton;
	/**
	 * Guards cache, totalBytes, evictCount, nextTrimTime and lastSweepTime.
	 */
	public static final Object cacheLock = new Object();
	public static final LinkedHashMap cache = new LinkedHashMap(16, 0.75F, true);
	public static long totalBytes;
	public static long evictCount;
	public static long nextTrimTime;
	public static long lastSweepTime = System.currentTimeMillis();
	public static long memorySize(Object array, IdentityHashMap seen) {
		// Null arrays and arrays already in seen count as zero, so shared arrays are charged once.
		if (array == null || seen.put(array, Boolean.TRUE) != null) {
			return 0L;
		}
		// Assumes 4-byte elements: length 10 gives 40 + 23 = 63, rounded down to a multiple of 8,
		// which is 56.
		long bytes = (long) Array.getLength(array) * 4L + 23L;
		return bytes & -8L;
	}

	/**
	 * A sixteenth of the max heap capped at 48 MiB, quartered when the heap is
	 * nearly full, never below 2 MiB.
	 */
	public static long memoryBudget() {
		Runtime rt = Runtime.getRuntime();
		// A 512 MiB max heap gives 32 MiB, which drops to 8 MiB when less than 64 MiB is free.
		long max = Math.min(50331648L, rt.maxMemory() / 16L);
		long used = rt.totalMemory() - rt.freeMemory();
		long free = rt.maxMemory() - used;
		if (free < rt.maxMemory() / 8L) {
			max /= 4L;
		}
		return Math.max(2097152L, max);
	}
}
