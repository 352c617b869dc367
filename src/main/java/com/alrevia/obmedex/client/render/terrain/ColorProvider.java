/*
 * Computes the final RGB colour and shade factor for a terrain tile. It starts from a colour
 * looked up in the state's table and may replace it with the tile's group colour or with a
 * weighted average read from the tint grid. It may then blend that colour toward a table tint
 * scaled to the same luminance. The value at state.index acts as the detail level that picks
 * these steps. matches lets a caller reuse a provider when the block array, level and state fields
 * are unchanged.
 */
package com.alrevia.obmedex.client.render.terrain;

import java.util.HashSet;
import world.TerrainTile;

public final class ColorProvider {
   public final TerrainTile[][][] blocks;
   public final SplatGrid lightGrid;
   public final SplatGrid tintGrid;
   public final int level;
   public final int sectionX;
   public final int sectionZ;
   /**
    * Provides the detail level (index), the flags checked by colorFor and shadeFactor, and the
    * colour table read through get.
    */
   public final IntMapCursor state;

   public ColorProvider(TerrainTile[][][] blocks, SplatGrid lightGrid, SplatGrid tintGrid, int sectionX, int sectionZ, int level, IntMapCursor state) {
      this.blocks = blocks;
      this.lightGrid = lightGrid;
      this.tintGrid = tintGrid;
      this.sectionX = sectionX;
      this.sectionZ = sectionZ;
      this.level = level;
      this.state = state;
   }

   /**
    * Both grids are null here, so colorFor never takes the grid-averaging path for a provider
    * built this way.
    */
   public static ColorProvider create(TerrainTile[][][] blocks, int level, IntMapCursor state) {
      return new ColorProvider(blocks, (SplatGrid)null, (SplatGrid)null, 0, 0, level, state);
   }

   /**
    * Blocks and the state's data are compared by reference and the other fields by value, so a
    * freshly built state with equal fields and the same table still matches.
    */
   public final boolean matches(TerrainTile[][][] blocks, int level, IntMapCursor state) {
      if (this.blocks == blocks && this.level == level) {
         IntMapCursor current = this.state;
         int index = state.index;
         if (current.index == index && current.hasNext == state.hasNext && current.nested == state.nested && (int[])current.data == (int[])state.data) {
            return true;
         }
      }

      return false;
   }

   public final int colorFor(TerrainTile tile, int variant, int worldX, int worldZ, int colorIndex, int overlayId) {
      IntMapCursor state = this.state;
      // get keeps only the low 16 bits of colorIndex and returns 0 when the table is null, so
      // black is the default base colour.
      int color = state.get(colorIndex);
      int level = state.index;
      boolean nested = state.nested;
      blend: {
         if (!nested) {
            int baseType = TerrainUtil.clamp(tile.type, 3);
            // Below level 2 only the group colour can change the base colour; the grid and overlay
            // checks apply from level 2 upward.
            if (level < 2) {
               if (TerrainUtil.isWading(tile, state)) {
                  int group = TerrainUtil.getLayerIndex(tile, variant);
                  if (group > 0 && group == tile.groupId) {
                     color = tile.groupColor;
                  }
               }
            } else {
               // At level 4 every overlay except 512 keeps the base colour. At levels 2 and 3 the
               // next check also lets -1 through.
               if (level == 4) {
                  HashSet set = WaterRegistry.waterTypeIds;
                  if (overlayId != 512) {
                     break blend;
                  }
               }

               if (level < 4 && overlayId != -1) {
                  HashSet set = WaterRegistry.waterTypeIds;
                  if (overlayId != 512) {
                     break blend;
                  }
               }

               // Continues when there is no positive overlay, or when the overlay's light factor
               // for this base type is above zero.
               if (overlayId <= 0 || !(TerrainUtil.weightFor(overlayId, baseType) <= 0.0F)) {
                  SplatGrid grid = this.tintGrid;
                  if (grid != null) {
                     // Integer division truncates toward zero, so worldX 70 gives cell 2 and -40
                     // gives -1, while everything from -31 to 31 lands in cell 0.
                     int cellX = worldX / 32;
                     int cellZ = worldZ / 32;
                     int cell = grid.cellIndex(baseType, cellX, cellZ);
                     if (cell < 0 || grid.findSlot(cell) < 0) {
                        // fall back to the first populated neighbouring cell
                        boolean found = false;
                        // Scans dx and then dz from -1 to 1 and stops at the first cell that has
                        // entries; if none of the nine has entries, the base colour is kept.
                        for (int dx = -1; dx <= 1 && !found; dx++) {
                           for (int dz = -1; dz <= 1 && !found; dz++) {
                              cell = grid.cellIndex(baseType, cellX + dx, cellZ + dz);
                              found = cell >= 0 && grid.findSlot(cell) >= 0;
                           }
                        }

                        if (!found) {
                           break blend;
                        }
                     }

                     // weighted average of the colours stored in the cell
                     int entry = grid.findSlot(cell);
                     double weightSum = 0.0;
                     double red = 0.0;
                     double green = 0.0;
                     double blue = 0.0;
                     // Follows the entryNext chain until it reaches a negative index.
                     for (; entry >= 0; entry = grid.entryNext[entry]) {
                        int rgb = grid.entryStamp[entry];
                        float w = grid.entryWeight[entry];
                        red += (double)((float)(rgb >> 16 & 255) * w);
                        green += (double)((float)(rgb >> 8 & 255) * w);
                        blue += (double)((float)(rgb & 255) * w);
                        weightSum += (double)w;
                     }

                     // Example: 0xFF0000 with weight 1 and 0x0000FF with weight 3 give red
                     // 255/4→64 and blue 765/4→191, so 0x4000BF. A weight sum of zero or less
                     // keeps the previous colour.
                     if (!(weightSum <= 0.0)) {
                        color = (int)(Math.round(red / weightSum) << 16 | Math.round(green / weightSum) << 8 | Math.round(blue / weightSum));
                     }
                  }
               }
            }
         }
      }

      // && binds tighter than ||, so overlay 105 blends at any level even when nested.
      if (overlayId == 105 || level >= 5 && !nested) {
         float weight = TerrainUtil.sampleWeight(tile, variant, state);
         if (weight > 0.0F) {
            int tint = state.get(5298);
            int rr = color >>> 16 & 255;
            int gg = color >>> 8 & 255;
            int bb = color & 255;
            int tr = tint >>> 16 & 255;
            int tg = tint >>> 8 & 255;
            int tb = tint & 255;
            // The factors add up to 256, so each luminance is a weighted average in the range
            // 0..255.
            float lr = (float)(rr * 54 + gg * 183 + bb * 19) / 256.0F;
            float ltint = (float)(tr * 54 + tg * 183 + tb * 19) / 256.0F;
            // A black tint has zero luminance and would cause a division by zero, so blending is
            // skipped.
            if (ltint != 0.0F) {
               // scale the tint to the luminance of the current colour, then blend towards it
               int maxTint = Math.max(tr, Math.max(tg, tb));
               float ratio = lr / ltint;
               // Caps ratio so the brightest tint channel scales to exactly 255 and no higher.
               if ((float)maxTint > ltint) {
                  float maxRatio = (255.0F - lr) / ((float)maxTint - ltint);
                  ratio = Math.min(ratio, maxRatio);
               }

               // Interpolates each channel by weight. Example: grey 100 with tint (200,0,0) and
               // weight 1 gives ltint≈42.19 and ratio≈0.982, so the result is (255,59,59).
               int outR = Math.round((((float)tr - ltint) * ratio + lr - (float)rr) * weight + (float)rr);
               int outG = Math.round((((float)tg - ltint) * ratio + lr - (float)gg) * weight + (float)gg);
               int outB = Math.round((((float)tb - ltint) * ratio + lr - (float)bb) * weight + (float)bb);
               color = outR << 16 | outG << 8 | outB;
            }
         }
      }

      return color;
   }

   public final float shadeFactor(TerrainTile tile, int variant) {
      IntMapCursor state = this.state;
      // Returns 0 only when the state is not nested, the level is at least 5, variant is positive
      // and its light factor is zero or less.
      if (!state.nested && state.index >= 5 && variant > 0) {
         float light = TerrainUtil.weightFor(variant, tile.type);
         if (light <= 0.0F) {
            return 0.0F;
         }
      }

      return 1.0F;
   }
}
