/*
 * Holds one terrain chunk's prepared data: index arrays, timings, mesh bytes and side counts, blend
 * data and a bounding box. When usesDefaultData is set, the mesh is replaced by MeshData2.EMPTY
 * and no bounds are built.
 */
package com.alrevia.obmedex.client.render.terrain;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class TerrainChunk {
   public final TerrainChunkRequest chunk;
   public final long stamp;
   public final int[] primaryIndices;
   public final int[] secondaryIndices;

   public final int indexCount;
   public final String materialName;
   public final long startNanos;
   public final long queueWait;
   public final long floorNanos;
   public final long blendNanos;
   public final long completedAt;
   public final byte[] vertexBytes;
   public final int[] sideCounts;
   public final boolean hasOverlay;
   public final float[] floatData;
   public final BoundingBox bounds;
   public final TerrainData floorBlend;


   public final boolean usesDefaultData;

   public TerrainChunk(TerrainChunkRequest chunk, long stamp, int[] primaryIndices, int[] secondaryIndices, int indexCount, String materialName, long startNanos, long queueWait, long floorNanos, long blendNanos, long completedAt, MeshData2 meshData, TerrainData floorBlend, boolean usesDefaultData) {
      this.chunk = chunk;
      this.stamp = stamp;
      this.primaryIndices = primaryIndices;
      this.secondaryIndices = secondaryIndices;
      this.indexCount = indexCount;
      this.materialName = materialName;
      this.startNanos = startNanos;
      this.queueWait = queueWait;
      this.floorNanos = floorNanos;
      this.blendNanos = blendNanos;
      this.completedAt = completedAt;
      MeshData2 mesh = usesDefaultData ? MeshData2.EMPTY : meshData;
      this.vertexBytes = mesh.data;
      this.sideCounts = mesh.attributes;
      this.hasOverlay = mesh.indexed;
      // floatData is always empty here, so isEmpty depends only on vertexBytes and the box gets
      // nothing from its second pass.
      this.floatData = new float[0];
      // isEmpty reads vertexBytes and floatData, so both must be assigned before this line; the
      // bytes are read in native order, which has to match how they were written.
      this.bounds = !usesDefaultData && !this.isEmpty()
         ? new BoundingBox((float[])null, 0, ByteBuffer.wrap(this.vertexBytes).order(ByteOrder.nativeOrder()), this.floatData)
         : null;
      this.floorBlend = floorBlend;
      this.usesDefaultData = usesDefaultData;
   }

   public final boolean isEmpty() {
      return this.vertexBytes.length == 0 && this.floatData.length == 0;
   }
}
