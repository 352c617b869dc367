/*
 * Holds deep copies of a height grid and an overlay grid, each width+3 by height+3. It samples
 * either one at world coordinates centred on the grid, in floating point or in 7-bit fixed point.
 * Equality compares the size and the full contents, and the hash is computed once from the copies.
 */
package app.client;

import java.util.Arrays;

/**
 * Terrain sample grid with a precomputed hash.
 */
public final class TerrainGrid {
    
	public final int width;
	public final int height;
	public final int[][] heights;
	public final int[][] overlays;
	public final int hash;

	public TerrainGrid(int width, int height, int[][] heights, int[][] overlays) {
		// Sizes below 1 become 1. Each grid must have exactly width+3 columns of height+3 entries;
		// for example, width 4 and height 2 need 7 columns of 5.
		this.width = Math.max(1, width);
		this.height = Math.max(1, height);
		int safeWidth = this.width + 3;
		int safeHeight = this.height + 3;
		this.heights = copyGrid(heights, safeWidth, safeHeight);
		this.overlays = copyGrid(overlays, safeWidth, safeHeight);
		int result = 0;
		// Mixes the same fields that equals compares, so equal grids share a hash.
		result = 31 * result + this.width;
		result = 31 * result + this.height;
		result = 31 * result + Arrays.deepHashCode(this.heights);
		result = 31 * result + Arrays.deepHashCode(this.overlays);
		this.hash = result;
	}

	public static int[][] getHeights(TerrainGrid sample) {
		// Returns the internal array, not a copy. The hash was computed from its contents at
		// construction.
		return sample.heights;
	}

	public static int[][] getOverlays(TerrainGrid sample) {
		return sample.overlays;
	}

	public static float sampleInterpolated(TerrainGrid sample, float x, float z, boolean overlayChannel) {
		int[][] source = overlayChannel ? sample.overlays : sample.heights;
		// World units are 128 per cell, with the origin at the grid centre and one cell of margin.
		// For example, width 4 with x 0 gives 256 / 128 + 1 = 3.0, and x -256 gives 1.0.
		float sampleX = ((float) sample.width * 64.0F + x) / 128.0F + 1.0F;
		float sampleY = ((float) sample.height * 64.0F + z) / 128.0F + 1.0F;
		// Clamping holds positions outside the grid on its edge. The next index is capped too, so
		// at the last cell both corners are the same sample.
		float clampedX = Math.max(0.0F, Math.min((float) (source.length - 1), sampleX));
		int tileX = (int) Math.floor((double) clampedX);
		int nextTileX = Math.min(tileX + 1, source.length - 1);
		float clampedY = Math.max(0.0F, Math.min((float) (source[tileX].length - 1), sampleY));
		int tileY = (int) Math.floor((double) clampedY);
		int nextTileY = Math.min(tileY + 1, source[tileX].length - 1);
		float fractionX = clampedX - (float) tileX;
		// Blends along x on two rows, then along y between them. For example, fraction 0.25
		// between 100 and 200 gives 125.
		float southWest = source[tileX][tileY] + fractionX * (float) (source[nextTileX][tileY] - source[tileX][tileY]);
		float northWest = source[tileX][nextTileY] + fractionX * (float) (source[nextTileX][nextTileY] - source[tileX][nextTileY]);
		return southWest + (clampedY - (float) tileY) * (northWest - southWest);
	}

	public static int sampleFixed(TerrainGrid sample, float x, float z, boolean overlayChannel) {
		int[][] source = overlayChannel ? sample.overlays : sample.heights;
		// This is the sampleInterpolated mapping scaled by 128: the added 128 is the one-cell
		// margin. The cast truncates x toward zero before the offset is added.
		int rawX = (int) x + sample.width * 64 + 128;
		// The clamp to (columns - 1) * 128 - 1 keeps tileX + 1 inside the array. For example, 7
		// columns clamp to 767, which gives tile 5 with fraction 127.
		int clampedX = (int) Math.max(0.0F, Math.min((float) ((source.length - 1) * 128 - 1), rawX));
		int rawZ = (int) z + sample.height * 64 + 128;
		int clampedZ = (int) Math.max(0.0F, Math.min((float) ((source[0].length - 1) * 128 - 1), rawZ));
		int tileX = clampedX >> 7;
		int tileZ = clampedZ >> 7;
		int fractionX = clampedX & 127;
		int fractionZ = clampedZ & 127;
		// Addition binds tighter than >>, so each weighted sum is shifted as a whole. For example,
		// fraction 64 between 100 and 200 gives (6400 + 12800) >> 7 = 150.
		int southWest = source[tileX][tileZ] * (128 - fractionX) + source[tileX + 1][tileZ] * fractionX >> 7;
		int northWest = source[tileX][tileZ + 1] * (128 - fractionX) + source[tileX + 1][tileZ + 1] * fractionX >> 7;
		return southWest * (128 - fractionZ) + northWest * fractionZ >> 7;
	}

	public static int[][] copyGrid(int[][] source, int width, int height) {
		// Null arrays and wrong sizes throw instead of being padded. Each column is copied, so
		// later edits to the caller's arrays do not reach the grid.
		if (source == null || source.length != width) {
			throw new IllegalArgumentException("terrain sample width");
		}
		int[][] copy = new int[width][height];
		for (int x = 0; x < width; ++x) {
			int[] sourceColumn = source[x];
			if (sourceColumn == null || sourceColumn.length != height) {
				throw new IllegalArgumentException("terrain sample height");
			}
			System.arraycopy(sourceColumn, 0, copy[x], 0, height);
		}
		return copy;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof TerrainGrid)) {
			return false;
		}
		TerrainGrid sample = (TerrainGrid) other;
		return this.width == sample.width && this.height == sample.height && Arrays.deepEquals(this.heights, sample.heights) && Arrays.deepEquals(this.overlays, sample.overlays);
	}

	@Override
	public int hashCode() {
		return this.hash;
	}
}
