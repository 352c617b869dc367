/*
 * Stand-in for androidx.core (Google's Maven only, not Maven Central): the members that libGDX's
 * keyboard height provider calls, over the platform's WindowInsets (API 30 and up, where the
 * provider is used).
 */
package androidx.core.view;

import android.view.WindowInsets;

import androidx.core.graphics.Insets;

public final class WindowInsetsCompat {
   private final WindowInsets insets;

   WindowInsetsCompat(WindowInsets insets) {
      this.insets = insets;
   }

   public Insets getInsets(int typeMask) {
      return Insets.of(insets.getInsets(typeMask));
   }

   public boolean isVisible(int typeMask) {
      return insets.isVisible(typeMask);
   }

   WindowInsets unwrap() {
      return insets;
   }

   public static final class Type {
      private Type() {
      }

      public static int ime() {
         return WindowInsets.Type.ime();
      }
   }
}
