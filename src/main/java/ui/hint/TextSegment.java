/*
 * Holds one wrapped line of hint text and its font; x holds the baseline offset from the box top,
 * as HoverHint.buildLayout fills it.
 */
package ui.hint;

import render.text.Font;

/** One visual line of wrapped hover text. */
public final class TextSegment {

   public final String text;
   public final Font font;
   public final int x;

   public TextSegment(int x, Font font, String text) {
      this.text = text;
      this.font = font;
      this.x = x;
   }
}
