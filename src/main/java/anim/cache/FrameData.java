/*
 * One animation frame: the transforms it applies (indices into the archive's transform table) with
 * their x, y and z offsets, or, for a skeletal clip, the clip that computes its pose.
 */
package anim.cache;

public final class FrameData {
	public final int frameId;
	public final int boneCount;
	public final int[] boneIndices;
	public final float[] xOffsets;
	public final float[] yOffsets;
	public final float[] zOffsets;
	public final SkeletonData skeletalData;

	public FrameData(int frameId, int boneCount, int[] boneIndices, float[] xOffsets, float[] yOffsets,
			float[] zOffsets, SkeletonData skeletalData) {
		this.frameId = frameId;
		this.boneCount = boneCount;
		this.boneIndices = boneIndices;
		this.xOffsets = xOffsets;
		this.yOffsets = yOffsets;
		this.zOffsets = zOffsets;
		this.skeletalData = skeletalData;
	}
}
