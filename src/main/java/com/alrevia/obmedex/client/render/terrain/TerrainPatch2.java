/*
 * Holds one placed terrain patch made of a primary rectangle plus extra rectangles. The
 * constructor joins them into one array and computes their combined bounding box. It also stores
 * the placement transform, level and solidity. The non-final flags can be changed by other code
 * after construction, and containsPoint hit-tests each rectangle with a margin.
 */
package com.alrevia.obmedex.client.render.terrain;

import com.alrevia.obmedex.client.model.definition.Bounds2D;

public final class TerrainPatch2 {
   public final Bounds2D[] shapes;

   public final float originX, brightness, fogBlend, tint, lightPitch, lightYaw;

   public final float minX, minY, maxX, maxY;

   public boolean loaded, dirty, drawn, pinned;

   public final int level;

   public final boolean solid;

   public TerrainPatch2(final Bounds2D shape, final float originX, final float brightness, final float fogBlend, final float tint, final float lightPitch, final int level, final boolean solid, final Bounds2D[] shapes) {
      // The primary shape takes slot 0 and the extras follow it, so the array is always one longer
      // than the argument.
      this.shapes = new Bounds2D[shapes.length+1];
      this.shapes[0] = shape;
      System.arraycopy(shapes, 0, this.shapes, 1, shapes.length);

      // Union of the bounds of all shapes
      float minX = shape.minX, maxX = shape.maxX;
      float minY = shape.minY, maxY = shape.maxY;
      // The box starts from the primary shape's bounds, so with no extras it equals that shape; x
      // spans 0..4 and 2..9 give minX 0, maxX 9.
      for (int i = 1; i < this.shapes.length; i++) {
         minX = Math.min(minX, this.shapes[i].minX);
         minY = Math.min(minY, this.shapes[i].minY);
         maxX = Math.max(maxX, this.shapes[i].maxX);
         maxY = Math.max(maxY, this.shapes[i].maxY);
      }
      this.minX = minX;
      this.minY = minY;
      this.maxX = maxX;
      this.maxY = maxY;

      this.originX = originX;
      this.brightness = brightness;
      this.fogBlend = fogBlend;
      this.tint = tint;
      this.lightPitch = lightPitch;
      // Set to a fixed value whatever the arguments are.
      this.lightYaw = 155.0F;

      this.level = level;
      this.solid = solid;
   }

   public final boolean containsPoint(final float x, final float y, final float borderSize) {
      for (int i = 0;i < this.shapes.length;++i) {
         final Bounds2D shape = this.shapes[i];
         // The border widens every side, so x 5.5 passes against maxX 5 with border 1. A point
         // lying between separate rectangles but inside the union box still returns false.
         if(x >= shape.minX - borderSize && x <= shape.maxX + borderSize && y >= shape.minY - borderSize && y <= shape.maxY + borderSize)
            return true;
      }
      return false;
   }
}
