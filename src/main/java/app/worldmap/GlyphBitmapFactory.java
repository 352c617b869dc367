/*
 * Builds a 13x13 sprite for an integer glyph key: an 11x11 filled square with a one-pixel frame,
 * with a 7x7 bitmap glyph drawn over its centre. Keys with no row pattern yield null instead of a
 * sprite. The frame colour comes from WorldMap.categoryColor applied to the seed given at
 * construction, so one factory gives all its glyphs the same frame.
 */
package app.worldmap;

import app.sprite.WidgetSprite;

import java.util.function.Function;

public final class GlyphBitmapFactory implements Function {
   public final int colorSeed;

   public GlyphBitmapFactory(int colorSeed) {
      this.colorSeed = colorSeed;
   }

   @Override
   public final Object apply(Object keyObj) {
      int seed = this.colorSeed;
      int key = ((Integer)keyObj).intValue();
      // each row is a 7-bit mask, leftmost pixel in the highest bit
      int[] glyphRows = switch(key) {
         case -2 -> new int[]{0, 8, 20, 34, 20, 8, 0};
         case 62 -> new int[]{8, 8, 8, 8, 0, 8, 0};
         case 63 -> new int[]{8, 28, 62, 34, 42, 42, 62};
         case 64 -> new int[]{65, 34, 20, 8, 20, 62, 34};
         case 65 -> new int[]{2, 51, 28, 8, 8, 8, 62};
         case 66 -> new int[]{8, 20, 34, 8, 20, 34, 0};
         case 67 -> new int[]{8, 20, 62, 28, 42, 34, 0};
         case 68 -> new int[]{0, 34, 20, 8, 28, 62, 28};
         default -> null;
      };
      WidgetSprite sprite = null;
      if(glyphRows != null) {
         // Only rows and columns 1 to 11 are written here, so the outermost ring (index 0 and 12)
         // keeps whatever WidgetSprite starts with.
         sprite = new WidgetSprite(13, 13);

         int row;
         int gcol;
         for(row = 1; row < 12; ++row) {
            for(gcol = 1; gcol < 12; ++gcol) {
               boolean border = gcol == 1 || gcol == 11 || row == 1 || row == 11;
               int color = border ? WorldMap.categoryColor(seed) : 1645081;
               sprite.pixels[row * 13 + gcol] = color | 255 << 24;
            }
         }

         for(row = 0; row < glyphRows.length; ++row) {
            int glyphRow = glyphRows[row];

            for(gcol = 0; gcol < 7; ++gcol) {
               // 64 >> gcol picks bit 6 for gcol 0 down to bit 0 for gcol 6; a row value of 8 (bit
               // 3) lights only gcol 3, which lands at sprite column 6, the centre.
               if((glyphRow & 64 >> gcol) != 0) {
                  // The +3 offset puts the 7x7 glyph in rows and columns 3 to 9, inside the frame.
                  sprite.pixels[(row + 3) * 13 + gcol + 3] = -660259;
               }
            }
         }
      }

      return sprite;
   }
}
