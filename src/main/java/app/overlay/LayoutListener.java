/*
 * Reacts to global layout passes by choosing a branch from the numeric kind fixed at construction
 * and casting the shared target to the type that kind expects. Kind 0 measures how much of the
 * display lies below a PopupOverlay's visible frame and then notifies the overlay's InputRouter.
 * Kind 1, and every other kind, keeps anchored popup windows in step with their anchor view: it
 * shows them again while the anchor is shown and dismisses them once the anchor is null or hidden.
 */
package app.overlay;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import com.alrevia.obmedex.client.android.AndroidLauncher;

import input.InputRouter;

import java.util.ArrayList;

import popup.CaptureState;
import popup.PopupHelper;
import popup.ShardFuture;

import popuplist.LoadListener;

/**
 * Global layout listener whose behaviour depends on {@code kind}: 0 forwards layout changes of a
 * {@link PopupOverlay}, 1 re-shows or dismisses a {@link PopupHelper}'s menus, anything else re-shows
 * or dismisses a {@link ShardFuture}.
 */
public final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Selects the branch in onGlobalLayout. target must be a PopupOverlay for 0, a PopupHelper for
     * 1 and a ShardFuture for anything else, or the cast there throws ClassCastException.
     */
    public final int kind;
    public final Object target;

    public LayoutListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onGlobalLayout() {
        Object target = this.target;
        switch (kind) {
            case 0:
                {
                    PopupOverlay overlay = (PopupOverlay) target;
                    // Nothing happens until the overlay has a content layout whose visible frame
                    // can be measured.
                    if (overlay.contentLayout != null) {
                        Point point = new Point();
                        AndroidLauncher activity = overlay.activity;
                        activity.getWindowManager().getDefaultDisplay().getSize(point);
                        Rect rect = new Rect();
                        overlay.contentLayout.getWindowVisibleDisplayFrame(rect);
                        int orientation = activity.getResources().getConfiguration().orientation;
                        // Height of the display hidden below the visible frame.
                        int bottomInset = point.y - rect.bottom;
                        int left = rect.left;
                        Math.abs(point.x - rect.right + left);
                        // Worked example: a display 2400 pixels high with a visible frame ending
                        // at 1600 gives bottomInset 800, so the orientation test decides the
                        // branch; with nothing hidden it is 0. Every branch ends by notifying the
                        // overlay's listener when one is set.
                        if (bottomInset == 0) {
                            InputRouter listener = overlay.listener;
                            if (listener != null) {
                                listener.onLayoutChanged();
                            }
                        } else if (orientation == 1) {
                            int gravity = PopupOverlay.NO_GRAVITY;
                            InputRouter listener = overlay.listener;
                            if (listener != null) {
                                listener.onLayoutChanged();
                            }
                        } else {
                            int gravity = PopupOverlay.NO_GRAVITY;
                            InputRouter listener = overlay.listener;
                            if (listener != null) {
                                listener.onLayoutChanged();
                            }
                        }
                    }
                    return;
                }
            case 1:
                {
                    PopupHelper helper = (PopupHelper) target;
                    if (helper.isShowing()) {
                        ArrayList<CaptureState> menus = helper.openMenus;
                        // Nothing happens with an empty menu list or when the first menu's window
                        // is modal.
                        if (menus.size() > 0 && !menus.get(0).window.modal) {
                            View anchor = helper.anchorView;
                            // While the anchor is still on screen, every open menu is shown again
                            // so it follows the new layout. Otherwise the whole helper is
                            // dismissed, not just one menu.
                            if (anchor != null && anchor.isShown()) {
                                for (CaptureState entry : menus) {
                                    entry.window.show();
                                }
                            } else {
                                helper.dismiss();
                            }
                        }
                    }
                    return;
                }
            default:
                {
                    ShardFuture popup = (ShardFuture) target;
                    if (popup.isShowing()) {
                        LoadListener window = popup.window;
                        // Modal windows are left alone; a non-modal one follows its anchor the
                        // same way as the kind 1 menus.
                        if (!window.modal) {
                            View anchor = popup.anchorView;
                            if (anchor != null && anchor.isShown()) {
                                window.show();
                            } else {
                                popup.dismiss();
                            }
                        }
                    }
                    return;
                }
        }
    }
}
