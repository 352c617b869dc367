/*
 * Static helpers for display cutouts: one lets a window lay out into the cutout on the short
 * screen edges, and each of the others reads one safe inset.
 */
package app.startup;

import android.view.DisplayCutout;
import android.view.WindowManager;

/** Calls the display cutout inset getters without using their results. */
public abstract class CutoutInsets {
    public static void enableCutoutMode(WindowManager.LayoutParams attrs) {
        // With SHORT_EDGES the window may extend into the cutout area along the short edges in
        // both orientations.
        attrs.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }

    public static void touchRightInset(DisplayCutout cutout) {
        cutout.getSafeInsetRight();
    }

    public static void touchLeftInset(DisplayCutout cutout) {
        cutout.getSafeInsetLeft();
    }

    public static void touchBottomInset(DisplayCutout cutout) {
        cutout.getSafeInsetBottom();
    }

    public static void touchTopInset(DisplayCutout cutout) {
        cutout.getSafeInsetTop();
    }
}
