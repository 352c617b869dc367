/*
 * Holds one immutable terrain sample (position, material, seed, radius, strength, smoothing
 * switch, flags and layer), all fixed at construction.
 */
package com.alrevia.obmedex.client.render.terrain;

/**
 * Immutable terrain sample; {@code radius} is clamped to {@code [8, 192]}.
 */
public final class TerrainSample {
	public final float x;
	public final float y;
	public final float z;
	public final int materialId;
	public final long seed;
	public final float radius;
	public final float strength;
	public final boolean smooth;
	public final long flags;
	public final int layer;

	public TerrainSample(float x, float y, float z, int materialId, long seed, float radius, float strength, boolean smooth) {
		// The eight-argument form sets flags to 0 and layer to -1.
		this(x, y, z, materialId, seed, radius, strength, smooth, 0L, -1);
	}

	public TerrainSample(float x, float y, float z, int materialId, long seed, float radius,
			float strength, boolean smooth, long flags, int layer) {
		this.flags = flags;
		this.layer = layer;
		this.x = x;
		this.y = y;
		this.z = z;
		this.materialId = materialId;
		this.seed = seed;
		// For example, 4 becomes 8 and 500 becomes 192, while a NaN radius passes through both
		// calls unchanged.
		this.radius = Math.min(192.0f, Math.max(8.0f, radius));
		this.strength = strength;
		this.smooth = smooth;
	}
}
