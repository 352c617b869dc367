/*
 * Static helpers for newer platform calls: one builds a component enabled setting with flags 1,
 * one registers a back callback at priority 0, and one lets the window draw into the short edges
 * of a display cutout (API 28).
 */
package app.launcher;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.view.WindowManager;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

public abstract class CompatUtils {
   public static void noop() {
   }

   public static PackageManager.ComponentEnabledSetting createComponentSetting(ComponentName name, int state) {
      return new PackageManager.ComponentEnabledSetting(name, state, 1);
   }

   public static void applyWindowAttributes(WindowManager.LayoutParams attrs) {
      attrs.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
   }

   public static void registerBackCallback(OnBackInvokedDispatcher dispatcher, OnBackInvokedCallback callback) {
      dispatcher.registerOnBackInvokedCallback(0, callback);
   }
}
