/*
 * Carries a grid's width, height and two byte arrays, with EMPTY as a shared invalid instance.
 */
package com.alrevia.obmedex.client.render.terrain;

public final class TerrainData {
   public final boolean valid;
   public final int width, height;
   public final byte[] primaryData, secondaryData;

   /**
    * The three dimension arguments are accepted but not stored, and the arrays are kept by
    * reference.
    */
   public TerrainData(final boolean valid, final int width, final int height, final int shapeDimensions, final int primaryDimensions, final int secondaryDimensions, final byte[] primary, final byte[] secondary) {
      this.valid = valid;
      this.width = width;
      this.height = height;
      this.primaryData = primary;
      this.secondaryData = secondary;
   }

   /**
    * Marked invalid, with zero size and null arrays.
    */
   public static final TerrainData EMPTY = new TerrainData(false, 0, 0, 0, 0, -1, null, null);
}
