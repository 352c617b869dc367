/*
 * Holds a pair of integer sample grids, heights and moisture, over a map of width by depth cells
 * and answers interpolated lookups at world positions. The constructor checks and deep-copies both
 * grids, which must measure (width+3) by (depth+3), and caches a content hash that goes with the
 * deep equality check. Both samplers pick a grid by the boolean flag and map the position onto it
 * at 128 world units per sample, with the map centred on the origin. They then clamp to the grid
 * and blend the four surrounding samples.
 */
package app.journal;

import app.base.Utils;
import java.util.Arrays;

public final class TerrainHeightmap {

    public final int width;

    public final int depth;

    public final int[][] heights;

    public final int[][] moisture;

    public final int dataHash;

    public TerrainHeightmap(int width, int depth, int[][] heightSamples, int[][] moistureSamples) {
        // Dimensions below 1 are raised to 1, so a zero or negative size still expects 4 by 4
        // sample grids.
        this.width = Math.max(1, width);
        this.depth = Math.max(1, depth);
        // sample grids are three entries larger than the map in each dimension
        int sampleWidth = this.width + 3;
        int sampleDepth = this.depth + 3;
        heights = copySamples(heightSamples, sampleWidth, sampleDepth);
        moisture = copySamples(moistureSamples, sampleWidth, sampleDepth);
        // Combines the dimensions and both grids with a fixed multiplier of 31. It is computed
        // only once, so the grids must not be altered afterwards or hashCode and equals will
        // disagree.
        dataHash = Arrays.deepHashCode(moisture) + ((Arrays.deepHashCode(heights) + (this.width * 31 + this.depth) * 31) * 31);
    }

    /**
     * Returns the internal array itself, so changes made through it alter the map.
     */
    public static int[][] getHeights(TerrainHeightmap heightmap) {
        return heightmap.heights;
    }

    public static int[][] getMoisture(TerrainHeightmap heightmap) {
        return heightmap.moisture;
    }

    public static float sampleBilinear(TerrainHeightmap heightmap, float x, float z, boolean useMoisture) {
        int[][] samples = useMoisture ? heightmap.moisture : heightmap.heights;
        // map world coordinates onto the sample grid (128 units per sample)
        float gridX = (heightmap.width * 64.0F + x) / 128F + 1.0F;
        float gridZ = (heightmap.depth * 64.0F + z) / 128F + 1.0F;
        float clampedX = Math.max(0.0F, Math.min(samples.length - 1, gridX));
        int i = (int) Math.floor(clampedX);
        // At the last index the upper neighbour is the same sample, so positions past the edge
        // return the edge value instead of reading outside the array.
        int j = Math.min(i + 1, samples.length - 1);
        // Z is clamped against the length of the chosen row, not against depth+3 directly.
        float clampedZ = Math.max(0.0F, Math.min(samples[i].length - 1, gridZ));
        int k = (int) Math.floor(clampedZ);
        int l = Math.min(k + 1, samples[i].length - 1);
        float fractionX = clampedX - i;
        float lowerEdge = samples[i][k] + ((samples[j][k] - samples[i][k]) * fractionX);
        float upperEdge = samples[i][l] + ((samples[j][l] - samples[i][l]) * fractionX);
        return lowerEdge + ((upperEdge - lowerEdge) * (clampedZ - k));
    }

    public static int sampleNearest(TerrainHeightmap heightmap, float terrainX, float terrainZ, boolean useMoisture) {
        int[][] samples = useMoisture ? heightmap.moisture : heightmap.heights;
        int originX = (int) terrainX;
        float scaledX = Utils.toFieldCoordinate(heightmap.width, 64, originX, 128);
        // Clamping to one less than (columns - 1) * 128 keeps the cell index at most columns - 2,
        // so the i + 1 lookup below stays inside the grid.
        int fieldX = (int) Math.max(0.0F, Math.min((samples.length - 1) * 128 - 1, scaledX));
        float scaledZ = Utils.toFieldCoordinate(heightmap.depth, 64, (int) terrainZ, 128);
        int fieldZ = (int) Math.max(0.0F, Math.min((samples[0].length - 1) * 128 - 1, scaledZ));
        // fixed-point bilinear interpolation with 7 fractional bits
        int i = fieldX >> 7;
        int j = fieldZ >> 7;
        int k = fieldX & 127;
        int cellZ = fieldZ & 127;
        int l = samples[i][j] * (128 - k) + samples[i + 1][j] * k >> 7;
        int i1 = samples[i][j + 1] * (128 - k) + samples[i + 1][j + 1] * k >> 7;
        return l * (128 - cellZ) + i1 * cellZ >> 7;
    }

    public static int[][] copySamples(int[][] sampleRows, int width, int depth) {
        // A null grid, or one whose outer or inner length differs from the expected size, is
        // rejected with IllegalArgumentException instead of being copied.
        if (sampleRows == null || sampleRows.length != width) {
            throw new IllegalArgumentException("terrain sample width");
        }
        int[][] copy = new int[width][depth];
        for (int column = 0; column < width; column++) {
            if (sampleRows[column] == null || sampleRows[column].length != depth) {
                throw new IllegalArgumentException("terrain sample height");
            }
            System.arraycopy(sampleRows[column], 0, copy[column], 0, depth);
        }
        return copy;
    }

    /**
     * Two maps are equal only when the dimensions and every sample in both grids match.
     */
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TerrainHeightmap other)) {
            return false;
        }
        return width == other.width
                && depth == other.depth
                && Arrays.deepEquals(heights, other.heights)
                && Arrays.deepEquals(moisture, other.moisture);
    }

    @Override
    public final int hashCode() {
        return dataHash;
    }
}
