/*
 * Immutable result of one water mesh build, holding the vertex floats, the vertex count, an
 * average level and a surface height derived from the vertices.
 */
package com.alrevia.obmedex.client.render.terrain;

public final class TerrainMeshData2 {
   public final long id;
   public final int lod;
   public final int layer;
   public final float[] vertices;
   public final int vertexCount;
   public final float averageLevel;
   public final float surfaceHeight;

   public TerrainMeshData2(long id, int lod, int layer, float[] vertices, int vertexCount, float averageLevel) {
      this.id = id;
      this.lod = lod;
      this.layer = layer;
      this.vertices = vertices;
      this.vertexCount = vertexCount;
      this.averageLevel = averageLevel;
      float sum = 0.0F;
      int count = 0;

      // Vertices are 15 floats wide; average the second component of those whose last component is zero.
      for(int index = 0; index < vertices.length; index += 15) {
         if (vertices[index + 14] == 0.0F) {
            sum += vertices[index + 1];
            ++count;
         }
      }

      // Averages the qualifying heights: two vertices with heights 2 and 4 give 3. With no
      // qualifying vertex, for example an empty array, the result is NaN.
      this.surfaceHeight = count > 0 ? sum / (float)count : Float.NaN;
   }
}
