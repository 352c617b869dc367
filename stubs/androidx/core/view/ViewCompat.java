/*
 * Stand-in for androidx.core (Google's Maven only, not Maven Central): the member that libGDX's
 * keyboard height provider calls, handed on to the platform's own View API.
 */
package androidx.core.view;

import android.view.View;

public final class ViewCompat {
   private ViewCompat() {
   }

   public static void setOnApplyWindowInsetsListener(View view, OnApplyWindowInsetsListener listener) {
      if (listener == null) {
         view.setOnApplyWindowInsetsListener(null);
         return;
      }
      view.setOnApplyWindowInsetsListener((v, insets) ->
            listener.onApplyWindowInsets(v, new WindowInsetsCompat(insets)).unwrap());
   }
}
