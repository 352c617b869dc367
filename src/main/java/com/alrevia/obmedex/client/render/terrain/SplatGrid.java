/*
 * Accumulates weighted splats into a grid four layers deep and packs material weights into four
 * id/weight byte pairs. stamp maps a world position to a cell, spreads a weight over a square
 * footprint and either adds to the cell's entry with the same stamp or pushes a new one onto that
 * cell's list. Entries live in parallel growable arrays shared by all cells, while rowMin, rowMax
 * and rowMask record which columns, rows and layers got any entry.
 */
package com.alrevia.obmedex.client.render.terrain;

import java.util.Arrays;

public final class SplatGrid {
   public final int width;
   public final int height;

   // Each cell holds a 1-based head into the entry lists, stored in lazily allocated chunks of 1024 cells.
   public final int[][] cellChunks;
   public int[] entryNext = new int[8192];
   public int[] entryStamp = new int[8192];
   public float[] entryWeight = new float[8192];
   public int entryCount;
   public final int[] rowMin;
   public final int[] rowMax;
   public int rowMask;

   public SplatGrid(int width, int height) {
      this.width = Math.max(1, width);
      this.height = Math.max(1, height);
      // A row is one (layer, x) pair, so there are four rows per x and each row holds height
      // cells.
      int rows = this.width * 4;
      int total = rows * this.height;
      this.cellChunks = new int[total + 1023 >>> 10][];
      this.rowMin = new int[rows];
      this.rowMax = new int[rows];
      // An untouched row has rowMin = height above rowMax = -1, so min greater than max marks it
      // empty.
      Arrays.fill(this.rowMin, this.height);
      Arrays.fill(this.rowMax, -1);
   }

   public static int heightOf(SplatGrid grid) {
      return grid.height;
   }

   public static int widthOf(SplatGrid grid) {
      return grid.width;
   }

   public final int cellIndex(int layer, int cellX10, int cellZ10) {
      // The +2 shift lets cell coordinates from -2 up to width-3 and height-3 map into the grid;
      // anything outside gives -1.
      int x = cellX10 + 2;
      int y = cellZ10 + 2;
      if (x >= 0 && y >= 0 && x < this.width && y < this.height) {
         // Example: width 8, height 8, layer 1, shifted x 3 and y 5 give (8 + 3) * 8 + 5 = 93.
         return ((layer & 3) * this.width + x) * this.height + y;
      } else {
         return -1;
      }
   }

   public final int findSlot(int cell) {
      int[] chunk = this.cellChunks[cell >>> 10];
      // Chunks store head + 1, so a zero-filled chunk or an absent one both read as -1 for empty.
      return chunk == null ? -1 : chunk[cell & 1023] - 1;
   }

   public final void stamp(float perCellWeight, int layer, int worldX, int worldZ, int stamp, int footprint) {
      if (!(perCellWeight <= 0.0F)) {
         int clampedLayer = TerrainUtil.clamp(layer, 3);
         // Integer division truncates toward zero, so worldX from -31 to 31 all land in cell 0.
         int cx = worldX / 32;
         int cz = worldZ / 32;

         for(int dx = -footprint; dx <= footprint; ++dx) {
            for(int dz = -footprint; dz <= footprint; ++dz) {
               float falloff = 2.0F * (float)(Math.abs(dx) + Math.abs(dz)) + 1.0F;
               // The centre gets the full weight; other cells divide it by 2 * (|dx| + |dz|) + 1,
               // e.g. 3 for a side neighbour and 5 for a diagonal one.
               float weight = dx == 0 && dz == 0 ? perCellWeight : perCellWeight / falloff;
               int cell = this.cellIndex(clampedLayer, cx + dx, cz + dz);
               if (cell >= 0) {
                  int slot = this.findSlot(cell);
                  boolean found = false;
                  // Bounds and the layer bit are widened only when a cell gets its first entry;
                  // row / width recovers the layer.
                  if (slot < 0) {
                     int row = cell / this.height;
                     int column = cell - row * this.height;
                     this.rowMin[row] = Math.min(this.rowMin[row], column);
                     this.rowMax[row] = Math.max(this.rowMax[row], column);
                     this.rowMask |= 1 << row / this.width;
                  }

                  for(int e = slot; e >= 0; e = this.entryNext[e]) {
                     if (this.entryStamp[e] == stamp) {
                        this.entryWeight[e] += weight;
                        found = true;
                        break;
                     }
                  }

                  if (!found) {
                     int needed = this.entryCount + 1;
                     if (needed > this.entryNext.length) {
                        int grow;
                        for(grow = this.entryNext.length << 1; grow < needed; grow <<= 1) {
                        }

                        this.entryNext = Arrays.copyOf(this.entryNext, grow);
                        this.entryStamp = Arrays.copyOf(this.entryStamp, grow);
                        this.entryWeight = Arrays.copyOf(this.entryWeight, grow);
                     }

                     this.entryStamp[this.entryCount] = stamp;
                     this.entryWeight[this.entryCount] = weight;
                     // New entries link to the old head, so each cell's list runs newest first and
                     // ends at -1.
                     this.entryNext[this.entryCount] = slot;
                     int ci = cell >>> 10;
                     int[] chunk = this.cellChunks[ci];
                     if (chunk == null) {
                        chunk = new int[1024];
                        this.cellChunks[ci] = chunk;
                     }

                     chunk[cell & 1023] = this.entryCount + 1;
                     ++this.entryCount;
                  }
               }
            }
         }

      }
   }

   public static void encodeTopWeights(byte[] outIds, byte[] outWeights, int base, Generation generation, WeightAccumulator weights) {
      int[] bestIds = weights.topIndices;
      float[] bestWeights = weights.topWeights;

      int total;
      int i;
      for(i = 0; i < 4; ++i) {
         bestIds[i] = -1;
         bestWeights[i] = 0.0F;
      }

      for(total = 0; total < weights.count; ++total) {
         int matIndex = weights.indices[total];
         float w = weights.weights[total];

         for(i = 0; i < 4; ++i) {
            // Inserts the weight at the first rank it strictly beats and shifts lower ranks down;
            // ties keep the earlier material ahead, and non-positive weights never enter because
            // empty ranks hold 0.
            if (!(w <= bestWeights[i])) {
               for(int j = 3; j > i; --j) {
                  bestIds[j] = bestIds[j - 1];
                  bestWeights[j] = bestWeights[j - 1];
               }

               bestIds[i] = matIndex;
               bestWeights[i] = w;
               break;
            }
         }
      }

      float sum = 0.0F;

      for(i = 0; i < 4; ++i) {
         sum += bestWeights[i];
      }

      // Only positive ranks are written; a zero rank leaves the bytes at base + i unchanged.
      if (!(sum <= 0.0F)) {
         for(i = 0; i < 4; ++i) {
            if (!(bestWeights[i] <= 0.0F)) {
               total = base + i;
               outIds[total] = (byte)TerrainUtil.clamp(generation.touchLayer(bestIds[i]) * 2, 255);
               // Weights are scaled to 255 and truncated, e.g. 3 and 1 give 191 and 63, so the
               // bytes can sum below 255.
               outWeights[total] = (byte)TerrainUtil.clamp((int)(bestWeights[i] / sum * 255.0F), 255);
            }
         }

      }
   }
}
