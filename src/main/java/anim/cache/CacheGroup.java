/*
 * Wraps one decoded group of frame sequences with its last access time and an estimated heap size.
 * AnimSequence adds this size to its running total, or subtracts it, when the group is cached,
 * replaced or evicted.
 */
package anim.cache;

import java.util.HashMap;
import java.util.IdentityHashMap;

public final class CacheGroup {

	/**
	 * Estimates the heap memory held by the group's sequences, counting shared
	 * objects only once.
	 */
	public CacheGroup(HashMap sequences) {
		this.lastAccess = System.currentTimeMillis();
		this.sequences = sequences;
		// Fixed overhead of 256 bytes plus 128 per sequence, so ten sequences start at 1536.
		long size = 256L + (long) sequences.size() * 128L;
		IdentityHashMap<Object, Boolean> seen = new IdentityHashMap();
		for (Object value : sequences.values()) {
			AnimSequence seq = (AnimSequence) value;
			// A skeleton shared by all frames is charged once, and its bone table adds 16 bytes
			// plus 8 per row reference.
			if (seq.skeleton != null && seen.put(seq.skeleton, Boolean.TRUE) == null) {
				size += AnimSequence.memorySize((int[]) seq.skeleton.transformTypes, seen);
				int[][] weights = (int[][]) seq.skeleton.transformBones;
				if (weights != null) {
					size += 16L + (long) weights.length * 8L;
					for (int[] w : weights) {
						size += AnimSequence.memorySize(w, seen);
					}
				}
			}
			size += AnimSequence.memorySize(seq.boneIndices, seen);
			size += AnimSequence.memorySize(seq.xOffsets, seen);
			size += AnimSequence.memorySize(seq.yOffsets, seen);
			size += AnimSequence.memorySize(seq.zOffsets, seen);
			if (seq.skeletalData != null && seen.put(seq.skeletalData, Boolean.TRUE) == null) {
				SkeletonData sd = seq.skeletalData;
				size += 256L;
				size += SkeletonData.arraySize(sd.offsets.length, 4);
				size += SkeletonData.arraySize(sd.boneIds.length, 4);
				size += SkeletonData.arraySize(sd.byteCounts.length, 4);
				size += SkeletonData.arraySize(sd.boneGroups.length, 8);
				size += SkeletonData.arraySize(sd.boneWeights.length, 8);
				size += SkeletonData.arraySize(sd.matrices.length, 8);
				size += SkeletonData.arraySize(sd.auxValues.length, 8);
				size += SkeletonData.arraySize(sd.deltaBytes.length, 8);
				for (int[] w : sd.boneGroups) {
					size += SkeletonData.arraySize(w.length, 4);
				}
				for (float[] w : sd.boneWeights) {
					size += SkeletonData.arraySize(w.length, 4);
				}
				for (float[] w : sd.matrices) {
					size += SkeletonData.arraySize(w.length, 4);
				}
				for (short[] w : sd.auxValues) {
					size += SkeletonData.arraySize(w.length, 2);
				}
				for (byte[] w : sd.deltaBytes) {
					if (w != null) {
						size += SkeletonData.arraySize(w.length, 1);
					}
				}
				// Extra allowance scaled by bone count: 10 bone ids give arraySize 56, and 4 ×
				// (128 + 168) = 1184 bytes.
				size += 4L * (128L + SkeletonData.arraySize(sd.boneIds.length, 4) * 3L);
			}
		}
		this.sizeBytes = size;
	}

	/**
	 * Refreshed by cache hits in getSequence and compared against the idle limit in flushCache.
	 */
	public long lastAccess;
	/**
	 * Fixed at construction, so later changes to the map are not reflected.
	 */
	public final long sizeBytes;
	public final HashMap sequences;
}
