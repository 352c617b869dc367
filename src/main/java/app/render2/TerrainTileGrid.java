/*
 * Clones the input, checks its header with SceneObjectManager.checkTerrainHeader, then visits 4
 * levels of 64x64 cells, x outer and y inner, reading each cell from one shared ByteReader, so the
 * bytes must follow that order exactly. data[7] chooses the layout: 2 means one fixed-width record
 * per cell, and any other value means a stream of 16-bit codes per cell, ended by a height code.
 */
package app.render2;

import app.base.StringUtil;

import app.io.ByteReader;

/**
 * Decodes a tagged terrain block of four 64x64 levels into per-cell heights,
 * tile ids, shape and rotation values and flags.
 */
public final class TerrainTileGrid {
   public final int[] heights = new int[16384];
   public final short[] tileA = new short[16384];
   public final short[] tileB = new short[16384];
   public final byte[] overlayIndex = new byte[16384];
   public final byte[] slope = new byte[16384];
   public final byte[] rotation = new byte[16384];
   public final byte[] flags = new byte[16384];
   public final byte[] source;
   public final long sizeEstimate;

   public TerrainTileGrid(int chunkX, byte[] data, int chunkY) {
      this.source = (byte[])data.clone();
      // 196608 is 12 bytes for each of the 16384 cells across the seven arrays (int 4, two shorts
      // 4, four bytes 4), added to the copied input length.
      this.sizeEstimate = 196608L + (long)this.source.length;
      ByteReader reader = new ByteReader(this.source);
      if (!SceneObjectManager.checkTerrainHeader(reader)) {
         throw new IllegalArgumentException("Tagged terrain required");
      } else {
         for(int level = 0; level < 4; ++level) {
            for(int x = 0; x < 64; ++x) {
               for(int y = 0; y < 64; ++y) {
                  int cell = StringUtil.gridIndex(x, 64, level * 4096, y);
                  if (data[7] != 2) {
                     while(true) {
                        // Codes: 0 ends the cell with a generated height, 1 ends it with an
                        // explicit byte, 2..49 read tileA and pack shape, 50..81 set overlayIndex,
                        // and 82 and up set tileB. Only 0 and 1 leave the loop, so a cell can
                        // carry several codes before its height.
                        int code = reader.readUnsignedShort();
                        if (code == 0) {
                           // Level 0 takes noise at shifted chunk coordinates scaled by -8; higher
                           // levels take heights[cell - 4096] minus 240.
                           this.heights[cell] = level == 0 ? -SceneObjectManager.decorationNoise(chunkX + 932731 + x, chunkY + 556238 + y) * 8 : this.heights[cell - 4096] - 240;
                           break;
                        }

                        if (code == 1) {
                           int value = reader.readUnsignedByte();
                           // Values 0 and 1 both count as 0; a value of 5 gives the base minus 40.
                           if (value <= 1) {
                              value = 0;
                           }

                           this.heights[cell] = (level == 0 ? 0 : this.heights[cell - 4096]) - value * 8;
                           break;
                        }

                        if (code <= 49) {
                           this.tileA[cell] = (short)reader.readUnsignedShort();
                           // Example: code 14 becomes 12, giving slope 3 and rotation 0; code 49
                           // gives slope 11 and rotation 3. Flag bit 0x1 is set.
                           code -= 2;
                           this.slope[cell] = (byte)(code / 4);
                           this.rotation[cell] = (byte)(code & 3);
                           byte[] cellFlags = this.flags;
                           cellFlags[cell] = (byte)(cellFlags[cell] | 1);
                        } else if (code <= 81) {
                           // Codes 50..81 map to overlay values 1..32.
                           code -= 49;
                           this.overlayIndex[cell] = (byte)code;
                        } else {
                           // Code 82 maps to tileB 1; flag bit 0x2 is set.
                           code -= 81;
                           this.tileB[cell] = (short)code;
                           this.flags[cell] |= 2;
                        }
                     }
                  } else {
                     // Record layout: tileB u16, tileA u16, shape u8, overlay u8, height u16. The
                     // fields are stored before the range check, and the constructor throws if
                     // that check fails.
                     this.tileB[cell] = (short)reader.readUnsignedShort();
                     this.tileA[cell] = (short)reader.readUnsignedShort();
                     int shape = reader.readUnsignedByte();
                     int value = reader.readUnsignedByte();
                     this.slope[cell] = (byte)(shape / 4);
                     this.rotation[cell] = (byte)(shape & 3);
                     this.overlayIndex[cell] = (byte)value;
                     // The (short) cast makes the height signed, so 65535 reads as -1 and stores
                     // 8.
                     this.heights[cell] = -((short)reader.readUnsignedShort()) * 8;
                     // Limits: tile ids up to 4095, shape up to 95 (slope up to 23), overlay up to
                     // 32.
                     if ((this.tileB[cell] & '\uffff') > 4095 || (this.tileA[cell] & '\uffff') > 4095 || shape > 95 || value > 32) {
                        throw new IllegalArgumentException("Invalid editor terrain cell");
                     }

                     // Both flag bits are set here, while the stream layout sets each bit only
                     // when its code appears.
                     this.flags[cell] = 3;
                  }
               }
            }
         }

      }
   }
}
