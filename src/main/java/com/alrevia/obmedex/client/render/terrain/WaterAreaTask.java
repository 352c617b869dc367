/*
 * Builds the water mesh for one area and hands it to the owning surface. build() walks the area's
 * water tiles and works out per-corner heights, shades and types, then writes triangles into a
 * VertexWriter and copies out the used floats as an AreaMeshData. accept() takes that payload and
 * installs it only if the surface is still pending and current on this area id. It reuses the
 * surface's vertex buffer when it is big enough.
 */
package com.alrevia.obmedex.client.render.terrain;

import buffer.VertexWriter;
import java.util.HashSet;
import java.util.Map;

/**
 * Builds the water mesh of one area from its water tiles into an {@link AreaMeshData}.
 * accept() applies the result only while its key is still the pending and current one.
 */
public final class WaterAreaTask extends ModelLoadJob {
	public final WaterSurface manager;
	public final long areaId;
	public final int tier;
	public final int lod;
	public final int subdivisions;
	public final Map heightMap;
	public final Map<Long, Integer> cellValues;
	public final Map flags;
	public final Map<Long, float[]> edgeHeights;
	public final Map<Long, Integer> overrides;
	public final WaterCell[] tiles;

	public WaterAreaTask(WaterSurface manager, WaterSurface owner, long jobKey, Map heightMap, WaterCell[] tiles,
	                     long areaId, int lod, int tier, Map<Long, Integer> cellValues, Map<Long, Integer> overrides,
	                     int subdivisions, Map flags, Map<Long, float[]> edgeHeights) {
		super(owner, "WATER_AREA");
		this.manager = manager;
		this.areaId = areaId;
		this.lod = lod;
		this.subdivisions = subdivisions;
		this.heightMap = heightMap;
		this.overrides = overrides;
		this.cellValues = cellValues;
		this.flags = flags;
		this.edgeHeights = edgeHeights;
		this.tiles = tiles;
		this.tier = tier;
	}

	@Override
	public final Object build() {
		// An empty tile array gives an empty mesh with a NaN average, which also avoids dividing
		// depthSum by zero below.
		if (tiles.length == 0)
			return new AreaMeshData(areaId, lod, tier, new float[0], 0, Float.NaN);
		float depthSum = 0f;
		for (int i = 0; i < tiles.length; i++) depthSum += tiles[i].depth;
		// Starting capacity is 90 floats per tile, room for six 15-float vertices.
		VertexWriter meshData = new VertexWriter(tiles.length * 90);
		HashSet<Integer> emitted = new HashSet<>();
		for (int ti = 0; ti < tiles.length; ti++) {
			// On interrupt, build() returns null; accept() then clears the pending state and
			// rejects it.
			if (Thread.currentThread().isInterrupted()) return null;
			WaterCell tile = tiles[ti];
			int localX = tile.cellX, localZ = tile.cellZ;
			// Local coordinates are packed as x*16+z, e.g. (3,5) gives 53, so a repeated tile at
			// the same cell is skipped.
			if (!emitted.add(localX * 16 + localZ)) continue;
			int originZ = manager.originZ, originX = manager.originX, layer = manager.layer;
			if (layer == 0 && manager.tileInfo.isWet()) {
				Long centerKey = WaterRegistry.packTileKey(layer, localX + originX, localZ + originZ);
				// Missing cell values default to 8, so only an explicit 0 skips the tile.
				if (cellValues.getOrDefault(centerKey, 8) == 0)
					continue;
			}
			int wX = localX + originX, wZ = localZ + originZ;
			Long edgeKey = WaterRegistry.packTileKey(layer, wX, wZ);
			float[] exts = edgeHeights.get(edgeKey);
			float[] heights = new float[4];
			float[] shades = new float[4];
			int[] types = new int[4];
			// Corner offsets run (0,0), (1,0), (1,1), (0,1) around the cell.
			int[] cX4 = {0, 1, 1, 0}, cZ4 = {0, 0, 1, 1};
			for (int k = 0; k < 4; k++) {
				int cWX = wX + cX4[k], cWZ = wZ + cZ4[k];
				heights[k] = WaterRegistry.smoothHeight(heightMap, flags, manager.tileInfo,
					layer, originX + localX + cX4[k], originZ + localZ + cZ4[k]);
				int shadeSum = 0;
				// Sums the four cells that share this corner; each missing cell counts as 8, so
				// four defaults give 32/32 = 1.0.
				for (int dx = -1; dx <= 0; dx++)
					for (int dz = -1; dz <= 0; dz++)
						shadeSum += cellValues.getOrDefault(WaterRegistry.packTileKey(layer, cWX + dx, cWZ + dz), 8);
				shades[k] = shadeSum / 32f;
				int shape = manager.tileInfo.shade;
				// A shade of -1 means the type comes from defaultValue, with a per-corner override
				// for wet tiles.
				if (shape == -1) {
					boolean wet = manager.tileInfo.isWet();
					shape = manager.defaultValue;
					if (wet)
						shape = overrides.getOrDefault(WaterRegistry.packTileKey(layer, cWX, cWZ), shape);
				}
				types[k] = shape;
			}
			for (int pu = 0; pu < subdivisions; pu++)
				for (int pv = 0; pv < subdivisions; pv++) {
					float u0 = (float) pu / subdivisions;
					float u1 = (float) (pu + 1) / subdivisions;
					float v0 = (float) pv / subdivisions;
					float v1 = (float) (pv + 1) / subdivisions;
					// With subdivisions 2, detail is 4/2 = 2 segments on each border edge.
					int detail = layer == 0 && manager.tileInfo.isWet() ? 4 / subdivisions : 1;
					// Split counts per patch edge; only edges on the area border get more than one segment.
					int incU = localZ == 15 && pv == subdivisions - 1 ? detail : 1;
					int incV = localX == 0 && pu == 0 ? detail : 1;
					int incUR = localZ == 0 && pv == 0 ? detail : 1;
					int incVR = localX == 15 && pu == subdivisions - 1 ? detail : 1;
					int[] inc = {incU, incV, incUR, incVR};
					// A sum of 4 means no edge is split, so the patch is emitted as two triangles.
					if (inc[0] + inc[1] + inc[2] + inc[3] == 4) {
						manager.emitPatch(meshData, localX, localZ, u1, v1, u0, v1, u0, v0,
							heights, shades, types, lod, tier, exts);
						manager.emitPatch(meshData, localX, localZ, u1, v1, u0, v0, u1, v0,
							heights, shades, types, lod, tier, exts);
					} else {
						// Side k runs from corner k to corner (k+1)&3. Each segment becomes a
						// triangle fanned from the patch centre. With 2 segments on side 0, the
						// first goes from (u1,v1) to ((u0+u1)/2, v1).
						float[] corU = {u1, u0, u0, u1};
						float[] corV = {v1, v1, v0, v0};
						for (int side = 0; side < 4; side++) {
							int nx = (side + 1) & 3;
							int subs = inc[side];
							for (int seg = 0; seg < subs; seg++) {
								float s = (float) seg / subs;
								float t = (float) (seg + 1) / subs;
								float ax = corU[side] + (corU[nx] - corU[side]) * s;
								float ay = corV[side] + (corV[nx] - corV[side]) * s;
								float bx = corU[side] + (corU[nx] - corU[side]) * t;
								float by = corV[side] + (corV[nx] - corV[side]) * t;
								manager.emitPatch(meshData, localX, localZ,
									(u0 + u1) * 0.5f, (v0 + v1) * 0.5f, ax, ay, bx, by,
									heights, shades, types, lod, tier, exts);
							}
						}
					}
				}
		}
		// Only the written length is copied, since the writer's array can be larger.
		int size = meshData.size;
		float[] packed = new float[size];
		System.arraycopy(meshData.data, 0, packed, 0, size);
		// 15 floats per vertex
		return new AreaMeshData(areaId, lod, tier, packed,
			meshData.size / 15, depthSum / tiles.length);
	}

	@Override
	public final void fail(int result, Throwable failure) {
		manager.markFailed(areaId, result, failure);
	}

	@Override
	public final boolean accept(Object payload) {
		AreaMeshData res = (AreaMeshData) payload;
		// A result for a stale key leaves the pending state untouched.
		if (!manager.hasPending || manager.pendingKey != areaId) return false;
		manager.hasPending = false;
		// Pending is cleared before the remaining checks, so a rejected result still ends the
		// pending build.
		manager.pendingKey = Long.MIN_VALUE;
		if (res == null || res.areaId != areaId || areaId != manager.currentKey) return false;
		// An empty mesh frees the buffer; the stored averages keep their previous values.
		if (res.count == 0) {
			if (manager.vertexBuffer != null) {
				BufferFactory.release(manager.vertexBuffer);
				manager.vertexBuffer = null;
			}
			manager.vertexCount = 0;
		} else {
			// The buffer is reused when its capacity is at least the vertex count and reallocated
			// otherwise.
			if (manager.vertexBuffer == null || manager.vertexBuffer.storage.capacity() < res.count) {
				if (manager.vertexBuffer != null) {
					BufferFactory.release(manager.vertexBuffer);
				}
				manager.vertexBuffer = BufferFactory.allocate(res.count, true);
			}
			manager.vertexBuffer.upload(res.heights, res.heights.length);
			manager.vertexCount = res.count;
			manager.averageHeight = res.averageHeight;
			manager.sampleAverage = res.sampleAverage;
		}
		// The built key, lod and tier are recorded for both empty and non-empty results.
		manager.builtKey = areaId;
		manager.builtLod = res.lod;
		manager.builtTier = res.tier;
		WaterSurface.appliedCount.incrementAndGet();
		return true;
	}
}
