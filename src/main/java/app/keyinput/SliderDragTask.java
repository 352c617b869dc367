/*
 * Applies a stored scroll amount to a LoginScreen, but only while that screen is still the current
 * page of the host's GameClient. The current pointer position picks the pane: over the left pane,
 * worldScroll moves by the larger-magnitude axis times 48. Over the right pane, cardScroll moves
 * by the y amount times 48.
 */
package app.keyinput;

import app.client.GameClient;
import app.session.LoginScreen;
import app.session.PageModel;
import layout.NormalData;

public final class SliderDragTask implements Runnable {
    public final GameHost screen;
    public final LoginScreen page;
    public final float startX, startY;

    public SliderDragTask(GameHost gameHost, LoginScreen loginScreen, float x, float y) {
        this.screen = gameHost;
        this.page = loginScreen;
        this.startX = x;
        this.startY = y;
    }

    @Override
    public final void run() {
        GameClient viewClient = this.screen.view;
        LoginScreen currentScreen = viewClient.currentPage();
        LoginScreen target = this.page;
        if (currentScreen != target)
            return;
        int w = viewClient.pointerX;
        int h = viewClient.pointerY;
        final float sx = this.startX, sy = this.startY;
        // Locking the screen keeps pageModel and the scrollers consistent with other code that
        // locks the same screen.
        synchronized (target) {
            PageModel lm = target.pageModel;
            if (lm == null)
                return;
            NormalData leftPane = lm.leftPane;
            if (leftPane != null && leftPane.contains(w, h)) {
                // Example: sx = -0.5 and sy = 2 picks 2, scrolling by 96.
                float delta = Math.abs(sx) > Math.abs(sy) ? sx : sy;
                target.worldScroll.scrollBy(delta * 48.0F);
            } else {
                NormalData rightPane = lm.rightPane;
                if (rightPane != null && rightPane.contains(w, h))
                    target.cardScroll.scrollBy(sy * 48.0F);
            }
        }
    }
}
