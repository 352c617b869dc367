/*
 * Stand-in for androidx.core (Google's Maven only, not Maven Central): the inset values that
 * libGDX's keyboard height provider reads, copied from the platform's Insets.
 */
package androidx.core.graphics;

public final class Insets {
   public final int left;
   public final int top;
   public final int right;
   public final int bottom;

   private Insets(int left, int top, int right, int bottom) {
      this.left = left;
      this.top = top;
      this.right = right;
      this.bottom = bottom;
   }

   public static Insets of(android.graphics.Insets insets) {
      return new Insets(insets.left, insets.top, insets.right, insets.bottom);
   }
}
