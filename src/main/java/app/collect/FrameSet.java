/*
 * A decoded "EMPS" animation archive (DecodeUtils.decodeSkeletalFrame): the transform table (one
 * type per transform, one row of bone indices per transform) and the frames, where a null slot is
 * an empty frame.
 */
package app.collect;

import anim.cache.FrameData;

public final class FrameSet {
	public final int[] transformTypes;
	public final int[][] transformBones;
	public final FrameData[] frames;

	public FrameSet(int[] transformTypes, int[][] transformBones, FrameData[] frames) {
		this.transformTypes = transformTypes;
		this.transformBones = transformBones;
		this.frames = frames;
	}
}
