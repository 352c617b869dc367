/*
 * One water type preset of WaterRegistry: how high its surface stands over the ground and how it
 * is sampled, whether it flows with the ground beneath it, and the floor texture, colour and
 * alpha that the water chunks (WaterSurfaceMesh, TerrainLoadTask) draw it with. The static block
 * of WaterRegistry builds every preset and then sets mask, alpha, period, tint, strength,
 * falloff, variant and wavy.
 */
package com.alrevia.obmedex.client.render.terrain;

public final class ChunkMeta {
    /** Ids in construction order; they fill the 6-bit group field of a water body key. */
    public static int nextGroup;

    public final int group = nextGroup++;
    /** A level-0 body of this type takes world tile coordinates for its uv and a sloped normal. */
    public final boolean submerged;
    /** Wave amplitude; a surface stands half of it above its sampled height. */
    public final float amplitude;
    /** Flowing water follows the ground vertex heights beneath it instead of an average. */
    public final boolean flowing;
    /** A type whose depth is 0 or below never counts as water in the surface queries. */
    public final float depth;
    /** Added to ground + 2 for the surface of flowing water. */
    public final int heightBias;
    /** Corners around a corner that the smoothed surface height averages over. */
    public final int radius;
    /** Added to the highest sample of that average, and returned when it finds none. */
    public final float baseOffset;
    /** Surface colour, or -1 for the area colour. */
    public int mask = -1;
    /** 0-255. */
    public int alpha = 120;
    /** Floor texture for every corner, or -1 for each tile's own texture. */
    public int period = -1;
    /** RGB floor colour. */
    public int tint = 0x61401F;
    /** How far, and how steeply, the covered tiles are raised (TerrainTile.strength, falloff). */
    public float strength;
    public float falloff = 4.0F;
    /** Cells around each registered tile that the type's footprint reaches. */
    public int variant;
    public boolean wavy;
    /** Rows of four floats set by WaterRegistry.parseFlowPoints. */
    public float[][] flowPoints;

    public ChunkMeta(boolean submerged, float amplitude, float speed, float fresnel, float dither, float brightness,
            boolean flowing, float movement, float flowU, float flowV, float depth, int heightBias, int radius,
            float baseOffset) {
        this.submerged = submerged;
        this.amplitude = amplitude;
        this.flowing = flowing;
        this.depth = depth;
        this.heightBias = heightBias;
        this.radius = radius;
        this.baseOffset = baseOffset;
        this.strength = Math.max(0.0F, depth - 64.0F);
    }

    public boolean isFlowing() {
        return flowing;
    }

    public boolean isSubmerged() {
        return submerged;
    }
}
