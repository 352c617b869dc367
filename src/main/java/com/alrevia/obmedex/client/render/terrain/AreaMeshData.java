package com.alrevia.obmedex.client.render.terrain;

/**
 * Result of one area build: the exact-size packed vertex data plus the area
 * identity it was built for.
 */
public final class AreaMeshData {
	public final long areaId;
	public final int lod;
	public final int tier;
	public final float[] heights;
	public final int count;
	public final float averageHeight;
	public final float sampleAverage;

	public AreaMeshData(long areaId, int lod, int tier, float[] heights, int count, float averageHeight) {
		this.areaId = areaId;
		this.lod = lod;
		this.tier = tier;
		this.heights = heights;
		this.count = count;
		this.averageHeight = averageHeight;
		// Averages the second float of each vertex over count, giving NaN when count is 0.
		float sum = 0f;
		// second float of every 15-float vertex
		for (int i = 1; i < heights.length; i += 15)
			sum += heights[i];
		this.sampleAverage = count > 0 ? sum / count : Float.NaN;
	}
}
