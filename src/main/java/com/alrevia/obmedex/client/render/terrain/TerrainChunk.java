/*
 * Holds one terrain chunk's prepared data: index arrays, keys, mesh bytes and side counts, blend
 * data and a bounding box. When usesDefaultData is set, the mesh is replaced by MeshData2.EMPTY
 * and no bounds are built.
 */
package com.alrevia.obmedex.client.render.terrain;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class TerrainChunk {
   public final TerrainChunk2 header;
   public final long stamp;
   public final int[] primaryIndices;
   public final int[] secondaryIndices;

   public final int indexCount;
   public final String materialName;
   public final long keyA;
   public final long keyB;
   public final long keyC;
   public final long keyD;
   public final long keyE;
   public final byte[] vertexBytes;
   public final int[] sideCounts;
   public final boolean hasOverlay;
   public final float[] floatData;
   public final BoundingBox bounds;
   public final TerrainData floorBlend;


   public final boolean usesDefaultData;

   public TerrainChunk(TerrainChunk2 header, long stamp, int[] primaryIndices, int[] secondaryIndices, int indexCount, String materialName, long keyA, long keyB, long keyC, long keyD, long keyE, MeshData2 meshData, TerrainData floorBlend, boolean usesDefaultData) {
      this.header = header;
      this.stamp = stamp;
      this.primaryIndices = primaryIndices;
      this.secondaryIndices = secondaryIndices;
      this.indexCount = indexCount;
      this.materialName = materialName;
      this.keyA = keyA;
      this.keyB = keyB;
      this.keyC = keyC;
      this.keyD = keyD;
      this.keyE = keyE;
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
