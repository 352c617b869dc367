/*
 * Picks the 64-unit chunks that a square view around a centre overlaps, keeping only those that
 * reach outside a 104-unit square at (baseX, baseY). They are ordered nearest first and capped at
 * OnDemandFetcher.memoryTier. contains() tests membership of a packed chunk key.
 */
package app.loader;

import java.util.Arrays;

public final class MapRegion {
	public final int centerX;
	public final int centerY;
	public final int radius;
	public final int baseX;
	public final int baseY;
	public final int version;
	public final String name;
	public final int[] pageIndices;

	public MapRegion(int centerX, int centerY, int radius, int baseX, int baseY, int version, String name) {
		this.centerX = centerX;
		this.centerY = centerY;
		this.radius = radius;
		this.baseX = baseX;
		this.baseY = baseY;
		this.version = version;
		this.name = name;
		int minX = centerX - radius;
		int maxX = centerX + radius;
		int minY = centerY - radius;
		int maxY = centerY + radius;
		// Coordinates are clamped to 0..16383 and shifted by 6, so chunk indices stay in 0..255.
		int minChunkX = Math.max(0, minX) >> 6;
		int minChunkY = Math.max(0, minY) >> 6;
		int maxChunkX = Math.min(16383, maxX) >> 6;
		int maxChunkY = Math.min(16383, maxY) >> 6;
		long[] candidates = new long[(maxChunkX - minChunkX + 1) * (maxChunkY - minChunkY + 1)];
		int count = 0;
		for (int cx = minChunkX; cx <= maxChunkX; cx++) {
			for (int cy = minChunkY; cy <= maxChunkY; cy++) {
				int chunkMinX = cx << 6;
				int chunkMinY = cy << 6;
				int chunkMaxX = chunkMinX + 63;
				int chunkMaxY = chunkMinY + 63;
				// A chunk is kept when the part of it overlapping the view extends past any edge
				// of the 104-unit square.
				boolean extendsOutside = Math.max(chunkMinX, minX) < baseX || Math.min(chunkMaxX, maxX) >= baseX + 104 || Math.max(chunkMinY, minY) < baseY || Math.min(chunkMaxY, maxY) >= baseY + 104;
				if (extendsOutside) {
					int dx = Math.max(0, Math.max(chunkMinX - centerX, centerX - chunkMaxX));
					int dy = Math.max(0, Math.max(chunkMinY - centerY, centerY - chunkMaxY));
					// The squared distance from the centre to the chunk's nearest point sits above
					// bit 16, and the cx<<8|cy key sits below. Sorting therefore orders by
					// distance, then by key. For example, centre x 100 against chunk x 2
					// (128..191) gives dx 28.
					candidates[count++] = (((long) dx * (long) dx) + ((long) dy * (long) dy) << 16) | (cx << 8) | cy;
				}
			}
		}
		Arrays.sort(candidates, 0, count);
		int size = Math.min(count, OnDemandFetcher.memoryTier);
		this.pageIndices = new int[size];
		for (int i = 0; i < this.pageIndices.length; i++) {
			// The low 16 bits give the same x-high, z-low key layout that MapPageLoader splits.
			this.pageIndices[i] = (int) candidates[i] & 65535;
		}
	}

	/**
	 * Scans linearly through the page keys, which number at most memoryTier.
	 */
	public final boolean contains(int key) {
		int[] ids = this.pageIndices;
		for (int id : ids) {
			if (id == key) {
				return true;
			}
		}
		return false;
	}
}
