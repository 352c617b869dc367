/*
 * Holds one skeletal animation clip as per-bone matrices, weights and per-group origins, and
 * builds bone offset frames from it on request. buildFrame blends each group's matrices for the
 * frame, transforms the group origin and stores the displacement. applyDelta then XORs each
 * component with stored mask bytes. Finished frames are kept in a per-instance cache, and
 * arraySize supplies the estimates CacheGroup uses.
 */
package anim.cache;

import animation.LruCache;
import app.asset.decode.DecodeUtils;

import java.util.Arrays;

public final class SkeletonData {

	public final int clipId;
	public final int frameCount;
	public final float[] offsets;
	public final int[][] boneGroups;
	public final float[][] boneWeights;
	public final float[][] matrices;
	public final short[][] auxValues;
	public final int[] boneIds;
	public final byte[][] deltaBytes;
	public final int[] byteCounts;
	public final LruCache frameCache = new LruCache(0.75F, 4, 0, true);

	/**
	 * Estimated heap size of an array, rounded up to 8 bytes.
	 */
	public static long arraySize(int length, int elementBytes) {
		// Length 3 with 4-byte elements gives 12 + 23 = 35, rounded down to 32.
		return ((long) length * elementBytes + 23L) & -8L;
	}

	public SkeletonData(int clipId, int frameCount, float[] offsets, int[][] boneGroups,
			float[][] boneWeights, float[][] matrices, short[][] auxValues, int[] boneIds,
			byte[][] deltaBytes, int[] byteCounts) {
		this.clipId = clipId;
		this.frameCount = frameCount;
		this.offsets = offsets;
		this.boneGroups = boneGroups;
		this.boneWeights = boneWeights;
		this.matrices = matrices;
		this.auxValues = auxValues;
		this.boneIds = boneIds;
		this.deltaBytes = deltaBytes;
		this.byteCounts = byteCounts;
	}

	/**
	 * XORs the raw bits of the value with a mask built from the component's bytes,
	 * either one shared mask (byte count 0) or one per frame.
	 */
	public final float applyDelta(float value, int groupIndex, int frame) {
		byte[] bytes = this.deltaBytes[groupIndex];
		if (bytes == null) {
			return value;
		}
		int mask;
		// Per-frame masks are stored byte-major. With frameCount 5 and byte count 2, frame 3 uses
		// bytes[3] << 8 | bytes[8].
		int byteLen = this.byteCounts[groupIndex];
		if (byteLen == 0) {
			mask = 0;
			for (int i = 0; i < 4; i++) {
				mask = mask << 8 | bytes[i] & 255;
			}
		} else {
			mask = 0;
			for (int i = 0; i < byteLen; i++) {
				mask = mask << 8 | bytes[this.frameCount * i + frame] & 255;
			}
		}
		return Float.intBitsToFloat(Float.floatToRawIntBits(value) ^ mask);
	}

	/**
	 * Synchronized so the cache check, build and put happen as one step per instance. Out-of-range
	 * frames throw rather than return null.
	 */
	public final synchronized FrameData buildFrame(int frame) {
		if (frame < 0 || frame >= this.frameCount) {
			throw DecodeUtils.frameError("skeletal frame outside clip", this.clipId);
		}
		FrameData cached = (FrameData) this.frameCache.get(frame);
		if (cached != null) {
			return cached;
		}
		int groupCount = this.boneGroups.length;
		float[] outX = new float[this.boneIds.length];
		float[] outY = new float[this.boneIds.length];
		float[] outZ = new float[this.boneIds.length];
		float[] m = new float[12];
		for (int g = 0; g < groupCount; g++) {
			if (this.boneGroups[g].length != 0) {
				Arrays.fill(m, 0.0f);
				// Weighted sum of the 3x4 bone matrices for this frame
				for (int b = 0; b < this.boneGroups[g].length; b++) {
					int matrixBase = this.boneGroups[g][b] * 12;
					// A bone whose 12 matrix columns would start past the table is skipped.
					if (matrixBase < this.matrices.length) {
						float w = this.boneWeights[g][b];
						for (int c = 0; c < 12; c++) {
							float[] col = this.matrices[matrixBase + c];
							// A column of length 1 holds one value shared by every frame.
							int colFrame = col.length == 1 ? 0 : frame;
							m[c] += col[colFrame] * w;
						}
					}
				}
				// Origins come three per group. y and z are negated going in and again coming out,
				// and the origin is subtracted so the result is an offset rather than a position.
				float inX = this.offsets[g * 3];
				float inY = -this.offsets[g * 3 + 1];
				float inZ = -this.offsets[g * 3 + 2];
				outX[g] = m[0] * inX + m[1] * inY + m[2] * inZ + m[3] - inX;
				outY[g] = -(m[4] * inX + m[5] * inY + m[6] * inZ + m[7]) + inY;
				outZ[g] = -(m[8] * inX + m[9] * inY + m[10] * inZ + m[11]) + inZ;
				outX[g] = this.applyDelta(outX[g], g * 3, frame);
				outY[g] = this.applyDelta(outY[g], g * 3 + 1, frame);
				outZ[g] = this.applyDelta(outZ[g], g * 3 + 2, frame);
				// Any NaN or infinite component aborts the whole frame.
				if (!(Float.isFinite(outX[g]) && Float.isFinite(outY[g])
						&& Float.isFinite(outZ[g]))) {
					throw DecodeUtils.frameError("non-finite skeletal pose", this.clipId);
				}
			}
		}
		// Auxiliary values fill the x slots after the groups, leaving their y and z at zero.
		for (int a = 0; a < this.auxValues.length; a++) {
			outX[groupCount + a] = this.auxValues[a][frame];
		}
		FrameData fd = new FrameData(frame, this.boneIds.length, this.boneIds, outX, outY, outZ, null);
		this.frameCache.put(frame, fd);
		return fd;
	}
}
