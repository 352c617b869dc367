/*
 * Builds an axis-aligned box around vertex positions and tests it against planes. The constructor
 * takes X, Y and Z extremes over up to two vertex sources, then stores a center and half-size per
 * axis in doubles, plus the Y range of the first source alone; isSeparated reads only those stored
 * fields.
 */
package com.alrevia.obmedex.client.render.terrain;

import java.nio.ByteBuffer;

public final class BoundingBox {
   public final double centerX;
   public final double centerY;
   public final double centerZ;
   public final double halfX;
   public final double halfY;
   public final double halfZ;
   public final float minY;
   public final float maxY;

   // Pass 0 reads the packed vertex buffer (or the first array), pass 1 the float vertices;
   // the stored Y range comes from pass 0 only.
   public BoundingBox(float[] light, int vertexCount, ByteBuffer floats, float[] indices) {
      float minX = Float.POSITIVE_INFINITY;
      float maxX = Float.NEGATIVE_INFINITY;
      float minY = Float.POSITIVE_INFINITY;
      float maxY = Float.NEGATIVE_INFINITY;
      float minZ = Float.POSITIVE_INFINITY;
      float maxZ = Float.NEGATIVE_INFINITY;
      float floatMinY = 0.0F;
      float floatMaxY = 0.0F;

      for(int pass = 0; pass < 2; ++pass) {
         boolean useFloats = pass == 0 && floats != null;
         float[] data = pass == 0 ? light : indices;
         if (useFloats || data != null) {
            // For the light array the bound is a float offset, not a record count: with stride 15,
            // a vertexCount of 30 reads records starting at 0 and 15.
            int end = useFloats ? floats.limit() : (pass == 0 ? vertexCount : data.length);
            int stride = useFloats ? TerrainAtlas.floorVertexStride : 15;

            for(int off = 0; off < end; off += stride) {
               // Buffer reads use absolute offsets 0, 4 and 8 within each record, so the buffer
               // position never moves and each record needs 12 bytes before the limit.
               float x = useFloats ? floats.getFloat(off) : data[off];
               float y = useFloats ? floats.getFloat(off + 4) : data[off + 1];
               float z = useFloats ? floats.getFloat(off + 8) : data[off + 2];
               minX = Math.min(minX, x);
               maxX = Math.max(maxX, x);
               minY = Math.min(minY, y);
               maxY = Math.max(maxY, y);
               minZ = Math.min(minZ, z);
               maxZ = Math.max(maxZ, z);
            }

            // With no pass 0 vertex, the stored minY and maxY stay 0.
            if (pass == 0 && end > 0) {
               floatMinY = minY;
               floatMaxY = maxY;
            }
         }
      }

      this.minY = floatMinY;
      this.maxY = floatMaxY;
      // Example: x from -2 to 6 gives centerX 2 and halfX 4.
      this.centerX = 0.5D * ((double)minX + (double)maxX);
      this.centerY = 0.5D * ((double)minY + (double)maxY);
      this.centerZ = 0.5D * ((double)minZ + (double)maxZ);
      this.halfX = 0.5D * ((double)maxX - (double)minX);
      this.halfY = 0.5D * ((double)maxY - (double)minY);
      this.halfZ = 0.5D * ((double)maxZ - (double)minZ);
   }

   // True when, for one of the first three planes, the offset box lies beyond its projected extent plus a tolerance.
   public final boolean isSeparated(float[] planes, float radius, float optRadius) {
      double cx = this.centerX + (double)radius;
      double cz = this.centerZ + (double)optRadius;

      for(int axis = 0; axis < 3; ++axis) {
         // Coefficients are read at stride 4, as rows of a column-major 4x4 matrix; only rows 0 to
         // 2 are tested.
         double nx = (double)planes[axis];
         double ny = (double)planes[axis + 4];
         double nz = (double)planes[axis + 8];
         double d = (double)planes[axis + 12];
         double py = this.centerY * ny;
         double r = Math.abs(nz) * this.halfZ + (Math.abs(ny) * this.halfY + Math.abs(nx) * this.halfX);
         double extent = Math.abs(d) + ((Math.abs(this.centerZ) + Math.abs((double)optRadius)) * Math.abs(nz) + (Math.abs(py) + (Math.abs(this.centerX) + Math.abs((double)radius)) * Math.abs(nx))) + r;
         // Normal (1,0,0), d 0, centerX 10, radius 0 and halfX 2 give distance 10 against r + 1 =
         // 3 plus (12 + 1) * 1e-5, so the result is true.
         if (Math.abs(nz * cz + (py + nx * cx) + d) > (extent + 1.0D) * 1.0E-5D + (r + 1.0D)) {
            return true;
         }
      }

      return false;
   }
}
