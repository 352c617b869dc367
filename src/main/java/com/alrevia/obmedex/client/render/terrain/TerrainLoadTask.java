/*
 * Builds the water surface vertex data for one set of tiles in compute, then applies the result to
 * the owning WaterSurfaceMesh in commit. compute reads the height, flag, texture and tile data
 * maps it was given, emits triangles per tile cell into a VertexBuffer, and returns a
 * TerrainMeshData2. commit uploads that result only when the mesh is still waiting for this task's
 * id. Failures are passed to the mesh with this id.
 */
package com.alrevia.obmedex.client.render.terrain;

import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class TerrainLoadTask extends AbstractTaggedRecord {
   public final long id;
   public final int lod;
   public final int layer;
   public final int subdivisions;
   public final WaterSurfaceMesh terrain;
   public final Map heights;
   public final TileInfo[] tiles;
   public final Map waterFlags;
   public final Map textureIds;
   public final Map elevations;
   public final Map tileData;

   public TerrainLoadTask(WaterSurfaceMesh terrain, WaterSurfaceMesh owner, long requestStamp, Map heights, TileInfo[] tiles, long id, int lod, int layer, Map waterFlags, Map textureIds, int subdivisions, Map elevations, Map tileData) {
      super(owner, "WATER_AREA");
      this.terrain = terrain;
      this.heights = heights;
      this.tiles = tiles;
      this.id = id;
      this.lod = lod;
      this.layer = layer;
      this.waterFlags = waterFlags;
      this.textureIds = textureIds;
      this.subdivisions = subdivisions;
      this.elevations = elevations;
      this.tileData = tileData;
   }

   @Override
   public final long estimateSize(Object data) {
      TerrainMeshData2 result = (TerrainMeshData2)data;
      // Bytes at 4 per float; for example, 1500 floats give 6000.
      return result == null ? 0L : result.vertices.length * 4L;
   }

   @Override
   public final Object createValue() {
      WaterSurfaceMesh terrain = this.terrain;
      TileInfo[] tiles = this.tiles;
      long id = this.id;
      int lod = this.lod;
      int layer = this.layer;
      if (tiles.length == 0) {
         // With no tiles the result is an empty mesh whose average level is NaN.
         return new TerrainMeshData2(id, lod, layer, new float[0], 0, Float.NaN);
      } else {
         float elevationSum = 0.0F;

         for(int i = 0; i < tiles.length; ++i) {
            // The average level includes every tile in the array, including duplicates and tiles
            // the filter below skips.
            elevationSum += (float)tiles[i].level;
         }

         com.badlogic.gdx.utils.FloatArray buffer = new com.badlogic.gdx.utils.FloatArray(tiles.length * 90);
         HashSet<Integer> processedTiles = new HashSet<>();
         int originX = terrain.originX;
         int originY = terrain.originY;
         Map heights = this.heights;
         Map waterFlags = this.waterFlags;
         Map textureIds = this.textureIds;
         Map elevations = this.elevations;
         int detailTexture = terrain.sizeX;
         ChunkMeta document = terrain.source;
         int worldLod = terrain.level;

         for(int i = 0; i < tiles.length; ++i) {
            // An interrupted task returns null; commit then clears the pending load without
            // applying anything.
            if (Thread.currentThread().isInterrupted()) {
               return null;
            }

            TileInfo tile = tiles[i];
            // Each tile position is handled once, keyed by localX*16+localY (x=2, y=3 gives 35).
            // The tile is kept when the plane is not 0, when the source has no tile data, or when
            // its flag is non-zero, with a missing flag counting as 8.
            if (processedTiles.add(tile.localX * 16 + tile.localY) && (worldLod != 0 || !document.isSubmerged() || (Integer)waterFlags.getOrDefault(WaterRegistry.packKey(worldLod, tile.localX + originX, tile.localY + originY), 8) != 0)) {
               int localX = tile.localX;
               int tileX = originX + localX;
               int localY = tile.localY;
               int tileY = originY + localY;
               float[] vertices = (float[])this.tileData.get(WaterRegistry.packKey(worldLod, tileX, tileY));
               float[] waterHeights = new float[4];
               float[] blendValues = new float[4];
               int[] adjustmentIndex = new int[4];
               // The corner offsets go around the cell in the order (0,0), (1,0), (1,1), (0,1);
               // heights, blends and textures are indexed the same way.
               int[] localXLocal = new int[]{0, 1, 1, 0};
               int[] localYLocal = new int[]{0, 0, 1, 1};

               for(int corner = 0; corner < 4; ++corner) {
                  int cornerX = localXLocal[corner] + localX;
                  int cornerY = localY + localYLocal[corner];
                  waterHeights[corner] = WaterRegistry.sampleSmoothedHeight(heights, elevations, terrain.source, terrain.level, originX + cornerX, originY + cornerY);
                  int cornerTileX = localXLocal[corner] + tileX;
                  int cornerTileY = localYLocal[corner] + tileY;
                  blendValues[corner] = WaterRegistry.averageBlend(waterFlags, worldLod, cornerTileX, cornerTileY);
                  // A texture override other than -1 applies to every corner; otherwise each
                  // corner looks up its own texture id, falling back to the default.
                  int texture = document.period;
                  if (texture == -1) {
                     if (document.isSubmerged()) {
                        texture = (Integer)textureIds.getOrDefault(WaterRegistry.packKey(worldLod, cornerTileX, cornerTileY), detailTexture);
                     } else {
                        texture = detailTexture;
                     }
                  }

                  adjustmentIndex[corner] = texture;
               }

               int subdivisions = this.subdivisions;

               // Each tile is split into subdivisions×subdivisions cells, with u and v running
               // from 0 to 1 across the tile.
               for(int column = 0; column < subdivisions; ++column) {
                  for(int row = 0; row < subdivisions; ++row) {
                     float u0 = (float)column / (float)subdivisions;
                     float u1 = ((float)column + 1.0F) / (float)subdivisions;
                     float v0 = (float)row / (float)subdivisions;
                     float v1 = ((float)row + 1.0F) / (float)subdivisions;
                     int scaledDefaultDepth;
                     // On plane 0 with tile data, border edges get 4/subdivisions segments in
                     // integer division: 1 subdivision gives 4, 2 give 2, 4 give 1.
                     if (worldLod == 0 && document.isSubmerged()) {
                        scaledDefaultDepth = 4 / subdivisions;
                     } else {
                        scaledDefaultDepth = 1;
                     }

                     // Segments per cell edge; chunk border edges are split finer to match neighbours.
                     int[] edgeSegments = new int[]{
                        localY == 15 && row == subdivisions - 1 ? scaledDefaultDepth : 1,
                        localX == 0 && column == 0 ? scaledDefaultDepth : 1,
                        localY == 0 && row == 0 ? scaledDefaultDepth : 1,
                        localX == 15 && column == subdivisions - 1 ? scaledDefaultDepth : 1};
                     // When every edge has one segment, the cell is drawn as two triangles that
                     // share the (u1,v1)-(u0,v0) diagonal.
                     if (edgeSegments[0] + edgeSegments[1] + edgeSegments[2] + edgeSegments[3] == 4) {
                        terrain.emitWaterTriangles(buffer, localX, localY, u1, v1, u0, v1, u0, v0, waterHeights, blendValues, adjustmentIndex, lod, layer, vertices);
                        terrain.emitWaterTriangles(buffer, localX, localY, u1, v1, u0, v0, u1, v0, waterHeights, blendValues, adjustmentIndex, lod, layer, vertices);
                     } else {
                        // The cell corners run (u1,v1), (u0,v1), (u0,v0), (u1,v0), and edge i goes
                        // from corner i to corner i+1. A fan from the cell centre emits
                        // edgeSegments[i] triangles along each edge. For example, subdivisions=2
                        // at localX=0 and column 0 splits edge 1 in half, giving 5 triangles.
                        float[] centerU = new float[]{u1, u0, u0, u1};
                        float[] centerV = new float[]{v1, v1, v0, v0};

                        for(int edge = 0; edge < 4; ++edge) {
                           int next = (edge + 1) % 4;

                           for(int step = 0; step < edgeSegments[edge]; ++step) {
                              float s = (float)step / (float)edgeSegments[edge];
                              float sn = ((float)step + 1.0F) / (float)edgeSegments[edge];
                              float du = centerU[next] - centerU[edge];
                              float dv = centerV[next] - centerV[edge];
                              terrain.emitWaterTriangles(buffer, localX, localY, (u0 + u1) * 0.5F, (v0 + v1) * 0.5F, du * s + centerU[edge], s * dv + centerV[edge], du * sn + centerU[edge], dv * sn + centerV[edge], waterHeights, blendValues, adjustmentIndex, lod, layer, vertices);
                           }
                        }
                     }
                  }
               }
            }
         }

         // Fixed sloped water surface for one hard-coded area of plane 0.
         if (worldLod == 0 && originX == 2912 && originY == 2992 && document.isSubmerged()) {
            long upperKey = WaterRegistry.packKey(0, 2912, 3002);
            long lowerKey = WaterRegistry.packKey(0, 2912, 3005);
            if ((Integer)waterFlags.getOrDefault(upperKey, 0) != 0 && (Integer)waterFlags.getOrDefault(lowerKey, 0) != 0) {
               float bHeight = WaterRegistry.sampleSmoothedHeight(heights, elevations, terrain.source, terrain.level, terrain.originX, originY + 10);
               // The slope is the height difference between the two sample rows divided by a fixed
               // span; the surface is emitted only when this ratio is within 0.1 of 1.
               float slope = (WaterRegistry.sampleSmoothedHeight(heights, elevations, terrain.source, terrain.level, terrain.originX, originY + 13) - bHeight) / (26.4F - WaterSurfaceMesh.LOD_HEIGHTS[0]);
               if (!(Math.abs(slope - 1.0F) > 0.1F)) {
                  int surfaceTexture = document.period;
                  if (surfaceTexture == -1) {
                     surfaceTexture = (Integer)textureIds.getOrDefault(upperKey, detailTexture);
                  }

                  // The surface is an 18 by 24 grid, and each cell becomes two triangles of three
                  // vertices each.
                  for(int row = 0; row < 18; ++row) {
                     for(int column = 0; column < 24; ++column) {
                        float left = (float)column / 24.0F;
                        float right = ((float)column + 1.0F) / 24.0F;
                        int nextRow = row + 1;
                        WaterSurfaceMesh.emitSurfaceVertices(buffer, right, nextRow, bHeight, slope, surfaceTexture, lod, layer);
                        WaterSurfaceMesh.emitSurfaceVertices(buffer, left, nextRow, bHeight, slope, surfaceTexture, lod, layer);
                        WaterSurfaceMesh.emitSurfaceVertices(buffer, left, row, bHeight, slope, surfaceTexture, lod, layer);
                        WaterSurfaceMesh.emitSurfaceVertices(buffer, right, nextRow, bHeight, slope, surfaceTexture, lod, layer);
                        WaterSurfaceMesh.emitSurfaceVertices(buffer, left, row, bHeight, slope, surfaceTexture, lod, layer);
                        WaterSurfaceMesh.emitSurfaceVertices(buffer, right, row, bHeight, slope, surfaceTexture, lod, layer);
                     }
                  }
               }
            }
         }

         int size = buffer.size;
         float[] meshVertices = new float[size];
         System.arraycopy(buffer.items, 0, meshVertices, 0, size);
         // Vertices are 15 floats wide, so the vertex count is the copied float count divided by
         // 15.
         return new TerrainMeshData2(id, lod, layer, meshVertices, buffer.size / 15, elevationSum / (float)tiles.length);
      }
   }

   @Override
   public final boolean matches(Object result) {
      TerrainMeshData2 local = (TerrainMeshData2)result;
      WaterSurfaceMesh terrain = this.terrain;
      boolean committed = false;
      // Only the load the mesh is waiting for is applied. A stale task that finishes late leaves
      // the mesh untouched and returns false.
      if (terrain.pendingRelease && terrain.pendingKey == this.id) {
         terrain.pendingRelease = false;
         terrain.pendingKey = Long.MIN_VALUE;
         // The pending state is already cleared here. The result is applied only if it exists,
         // carries this id and this id is still the requested one.
         boolean active = local != null && local.id == this.id && this.id == terrain.revision;
         if (active) {
            AtomicInteger counter = WaterSurfaceMesh.ACTIVE_COUNTER;
            int layer = local.layer;
            int lod = local.lod;
            int vertexCount = local.vertexCount;
            // An empty result frees the GPU buffer but still records the id, lod and layer.
            // averageLevel and surfaceHeight keep their previous values.
            if (vertexCount == 0) {
               if (terrain.surface != null) {
                  TerrainAtlas.releaseBatch(terrain.surface);
                  terrain.surface = null;
               }

               terrain.surfaceRefs = 0;
               terrain.lastKey = this.id;
               terrain.appliedLevel = lod;
               terrain.coverage = layer;
               counter.incrementAndGet();
            } else {
               // The existing buffer is reused when its capacity covers vertexCount; otherwise it
               // is released and replaced.
               if (terrain.surface == null || terrain.surface.getMaxVertices() < vertexCount) {
                  if (terrain.surface != null) {
                     TerrainAtlas.releaseBatch(terrain.surface);
                  }

                  terrain.surface = TerrainAtlas.createVertexMesh(vertexCount, true);
               }

               IndexedMeshRenderer batch = terrain.surface;
               float[] vertices = local.vertices;
               batch.setVertices(vertices);
               terrain.surfaceRefs = vertexCount;
               terrain.surfaceBase = local.averageLevel;
               terrain.surfaceHeight = local.surfaceHeight;
               terrain.lastKey = this.id;
               terrain.appliedLevel = lod;
               terrain.coverage = layer;
               counter.incrementAndGet();
            }

            committed = true;
         }
      }

      // True only when the result was applied to the mesh.
      return committed;
   }

   @Override
   public final void onFailure(int generation, Throwable failure) {
      // Passes this task's id so that the mesh can tell whether the failure concerns its current
      // load.
      this.terrain.releaseWithError(this.id, generation, failure);
   }
}
