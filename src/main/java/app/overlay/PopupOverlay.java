/*
 * Runs a PopupWindow over the launcher's content view as an OverlayHost. LayoutListener's kind 0
 * branch reads its contentLayout, activity and listener fields to report layout changes to the
 * InputRouter set through setListener.
 */
package app.overlay;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.alrevia.obmedex.client.android.AndroidLauncher;

import input.InputRouter;

public final class PopupOverlay extends PopupWindow implements OverlayHost {

    public static final int NO_GRAVITY = 0;

    /**
     * close clears this field, after which LayoutListener finds no router to notify.
     */
    public InputRouter listener;
    public LinearLayout contentLayout;
    public View popupView;
    public AndroidLauncher activity;

    public PopupOverlay(Context context) {
        super(context);
    }

    @Override
    public void attach() {
        // activity must be set before attach is called, since it is dereferenced here.
        popupView = activity.findViewById(android.R.id.content);
        // Show once, with a transparent background, as soon as the content view has a window.
        if (!isShowing() && popupView.getWindowToken() != null) {
            setBackgroundDrawable(new ColorDrawable(0));
            // Gravity 0 with offset (0,0) anchors the window at the top-left of the content view's
            // window. While the window token is still null, attach shows nothing and can be called
            // again later.
            showAtLocation(popupView, 0, 0, 0);
        }
    }

    @Override
    public void setListener(InputRouter listener) {
        this.listener = listener;
    }

    @Override
    public void close() {
        // The listener is dropped before dismissing, so later layout passes no longer reach the
        // router.
        this.listener = null;
        dismiss();
    }
}
