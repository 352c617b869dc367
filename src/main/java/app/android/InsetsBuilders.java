/*
 * Static factory returning a new, empty WindowInsets.Builder on each call.
 */
package app.android;

import android.view.WindowInsets;

public abstract class InsetsBuilders {
   public static WindowInsets.Builder newBuilder() {
      return new WindowInsets.Builder();
   }
}
