/*
 * Builds a badge sprite for one index. It starts from a blank sprite, or from one that loads an
 * image from the label path. It then paints an octagonal framed shape, the type pattern and the
 * rank digits on a 14x14 grid and scales the result to the requested size. All inputs are fixed at
 * construction, and apply ignores its argument.
 */
package app.sprite;

import java.util.function.Function;

public final class BadgeFactory implements Function {
   public final int index;
   public final int size;
   public final PlayerRank type;
   public final int color;
   public final int rank;
   public final String label;
   public final int level;

   public BadgeFactory(int index, int size, PlayerRank type, int color, int rank, String label, int level) {
      this.index = index;
      this.size = size;
      this.type = type;
      this.color = color;
      this.rank = rank;
      this.label = label;
      this.level = level;
   }

   @Override
   public final Object apply(Object value) {
      final int index = this.index;
      final int size = this.size;
      final PlayerRank type = this.type;
      final int color = this.color;
      final int rank = this.rank;
      final String label = this.label;
      final int level = this.level;

      WidgetSprite badge;
      if (label == null) {
         badge = new WidgetSprite(size, size);
      } else {
         int crownId = type == PlayerRank.ACHIEVEMENT ? rank : 0;
         badge = new LazySprite(level, size, crownId, color, label);
      }

      // The constant's low 16 bits are zero, so indices 0 to 65535 fit into them without overlap.
      badge.hashKey = 0x5859424144470000L | (long)index;
      // the badge is drawn on a 14x14 grid and scaled afterwards
      int[] pixels;
      // A 14-pixel badge is painted in place; any other size is drawn into a 196-cell scratch grid
      // and scaled below.
      if (size == 14) {
         pixels = badge.pixels;
      } else {
         pixels = new int[196];
      }

      int color1 = -16777216 | color;
      // Half brightness per channel, from shifting right one bit and masking with 0x7F7F7F, e.g.
      // 0xFF8040 gives 0x7F4020.
      int color2 = -16777216 | (color >>> 1 & 8355711);

      for(int row = 1; row <= 12; ++row) {
         // Rows 1-3 are inset by 3, 2 and 1 and rows 10-12 by 1, 2 and 3, which cuts the corners;
         // border cells take color2, and interior cells take one fill above row 6 and another from
         // row 6 down.
         int shift = row < 4 ? 4 - row : Math.max(0, row - 9);
         int rangeStart = 1 + shift;
         int rangeEnd = 12 - shift;

         for(int j = rangeStart; j <= rangeEnd; ++j) {
            boolean isEdge = j == rangeStart || j == rangeEnd || row == 1 || row == 12;
            int pixelColor = isEdge ? color2 : (row < 6 ? -14338749 : -15129041);
            pixels[row * 14 + j] = pixelColor;
         }
      }

      // Cells 19, 20, 175 and 176 are columns 5-6 of row 1 and columns 7-8 of row 12.
      pixels[19] = color1;
      pixels[20] = color1;
      pixels[175] = color1;
      pixels[176] = color1;
      if (type == PlayerRank.ACHIEVEMENT) {
         CrownRenderer.drawPattern(pixels, type.rows, 5, 3, 3, color1);
         CrownRenderer.drawCrown(14, rank, color, pixels);
      } else {
         if (type != PlayerRank.VETERAN && rank < 10) {
            int xOffset = rank == 0 ? 4 : 2;
            CrownRenderer.drawPattern(pixels, type.rows, 5, xOffset, 4, color1);
         }

         int[][] crownGlyphs = CrownRenderer.crownPatterns;
         // The glyph table holds ten digits, so rank 23 draws glyph 2 at x 3 and glyph 3 at x 8,
         // while ranks 1-9 draw a single glyph.
         if (rank >= 10) {
            CrownRenderer.drawPattern(pixels, crownGlyphs[rank / 10], 3, 3, 4, color1);
            CrownRenderer.drawPattern(pixels, crownGlyphs[rank % 10], 3, 8, 4, color1);
         } else if (rank > 0) {
            int xOffset = type == PlayerRank.VETERAN ? 5 : 8;
            CrownRenderer.drawPattern(pixels, crownGlyphs[rank], 3, xOffset, 4, color1);
         }
      }

      if (size != 14) {
         for(int y = 0; y < size; ++y) {
            for(int x = 0; x < size; ++x) {
               // Nearest-neighbour scaling: at size 28, pixel x 5 samples grid column 5*14/28 = 2.
               badge.pixels[y * size + x] = pixels[14 * (y * 14 / size) + x * 14 / size];
            }
         }
      }

      return badge;
   }
}
