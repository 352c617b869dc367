/*
 * Forwards tile emissions to TerrainRenderer as object outlines on one tile's vertex buffer, first
 * converting world segment coordinates to tile-local ones and clamping the light level to the
 * tile's level table.
 */
package com.alrevia.obmedex.client.render.terrain;

import app.render2.Camera;
import com.badlogic.gdx.utils.FloatArray;

public final class TerrainTileSink implements TileEmitter {
   public final FloatArray tileContext;
   public final Camera tileLayout;
   public final int tileX;
   public final int tileZ;
   public final int defaultValue;
   public final int flags;

   public TerrainTileSink(
      FloatArray tileContext,
      Camera tileLayout,
      int tileX,
      int tileZ,
      int defaultValue,
      int flags
   ) {
      this.tileContext = tileContext;
      this.tileLayout = tileLayout;
      this.tileX = tileX;
      this.tileZ = tileZ;
      this.defaultValue = defaultValue;
      this.flags = flags;
   }

   @Override
   public void emitTile(
      int segmentCount,
      int segmentX,
      int segmentZ,
      int tileColorA,
      int tileColorB,
      int outputA,
      int outputB,
      int lightLevel,
        int outputC,
        int outputD,
        int lightColor
   ) {
      // A tile spans 128 units: tileX 3 and segmentX 400 give localX 400 - 384 = 16.
      int localX = segmentX - (this.tileX << 7);
      int localZ = segmentZ - (this.tileZ << 7);
      // Integer.MIN_VALUE marks a missing level, which falls back to defaultValue.
      int level = lightLevel == Integer.MIN_VALUE ? this.defaultValue : lightLevel;
      // The level passed on is clamped to this sink's layout; the segmentCount argument is not used.
      int levelIndex = TerrainRenderer.clampLevel(level, this.tileLayout);
      TerrainRenderer.addObjectOutline(
         this.tileContext,
         this.tileLayout,
         localX,
         localZ,
         levelIndex,
         tileColorA,
         tileColorB,
              outputA,
              outputB,
              outputC,
              outputD,
         lightColor,
         this.flags
      );
   }
}
