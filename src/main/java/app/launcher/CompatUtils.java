/*
 * Static helpers for newer platform calls: one builds a component enabled setting with flags 1,
 * and one registers a back callback at priority 0.
 */
package app.launcher;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.window.OnBackInvokedDispatcher;

public abstract class CompatUtils {
   public static void noop() {
   }

   public static PackageManager.ComponentEnabledSetting createComponentSetting(ComponentName name, int state) {
      return new PackageManager.ComponentEnabledSetting(name, state, 1);
   }

   public static void registerBackCallback(OnBackInvokedDispatcher dispatcher, BackCallback callback) {
      dispatcher.registerOnBackInvokedCallback(0, callback);
   }
}
