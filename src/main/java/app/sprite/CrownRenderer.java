/*
 * Shared drawing helpers for badges: ten 3-bit-wide digit glyphs, a pattern stamper and a digit
 * box, plus crown image sprites registered by id once at class load.
 */
package app.sprite;

import app.base.DeviceKeyUtil;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public abstract class CrownRenderer {
   public static final ConcurrentHashMap cache = new ConcurrentHashMap();
   public static final int[][] crownPatterns = new int[][]{{7, 5, 5, 5, 7}, {2, 6, 2, 2, 7}, {7, 1, 7, 4, 7}, {7, 1, 7, 1, 7}, {5, 5, 7, 1, 1}, {7, 4, 7, 1, 7}, {7, 4, 7, 5, 7}, {7, 1, 2, 2, 2}, {7, 5, 7, 5, 7}, {7, 5, 7, 1, 7}};
   public static final HashMap crownSprites = new HashMap();

   static {
      // Ids 1 to 11 are filled and 10 and 11 share one image; getCrown returns null for any other
      // id.
      crownSprites.put(1, new ImageSprite("crowns/silver_crown"));
      crownSprites.put(2, new ImageSprite("crowns/gold_crown"));
      crownSprites.put(3, new ImageSprite("crowns/ironman_chat_badge"));
      crownSprites.put(4, new ImageSprite("crowns/1super"));
      crownSprites.put(5, new ImageSprite("crowns/2super"));
      crownSprites.put(6, new ImageSprite("crowns/3super"));
      crownSprites.put(7, new ImageSprite("crowns/4super"));
      crownSprites.put(8, new ImageSprite("crowns/5super"));
      crownSprites.put(9, new ImageSprite("crowns/6super"));
      crownSprites.put(10, new ImageSprite("crowns/7super"));
      crownSprites.put(11, new ImageSprite("crowns/7super"));
   }

   // draws a digit box into the lower right part of a badge scaled from a 14x14 grid
   public static void drawCrown(int size, int digit, int color, int[] pixels) {
      int[] glyph = crownPatterns[digit];

      for(int y = 0; y < size; ++y) {
         // Only grid rows 7-13 and columns 8-12 are touched, a 5x7 box whose outer ring takes the
         // dark background.
         int cellY = y * 14 / size;
         int dy = cellY - 7;
         if (dy < 0 || dy > 6) {
            continue;
         }

         for(int x = 0; x < size; ++x) {
            int dx = x * 14 / size - 8;
            if (dx < 0 || dx > 4) {
               continue;
            }
            // Interior cells test glyph bits: dx 1 tests value 4 and dx 3 tests value 1, so for
            // digit 1 the first glyph row, 2, fills only dx 2.
            boolean fill = dy >= 1 && dy <= 5 && dx >= 1 && dx <= 3 && (1 << 3 - dx & glyph[cellY - 8]) != 0;
            pixels[x + y * size] = fill ? -16777216 | color : -15589852;
         }
      }
   }

   public static ImageSprite getCrown(int id) {
      return (ImageSprite) crownSprites.get(id);
   }

   // draws a bit pattern (highest bit on the left) onto a 14 pixel wide grid
   public static void drawPattern(int[] pixels, int[] rows, int bits, int left, int top, int color) {
      for(int row = 0; row < rows.length; ++row) {
         for(int bit = 0; bit < bits; ++bit) {
            // The highest of the bits comes first: with bits 5, row 17 (10001) sets the positions
            // left and left+4.
            if ((rows[row] & 1 << bits - bit - 1) != 0) {
               pixels[DeviceKeyUtil.mixHash(top, row, 14, left + bit)] = color;
            }
         }
      }
   }
}
