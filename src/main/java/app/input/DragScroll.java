/*
 * Applies a scroll gesture to the login screen it was created for, but only if that screen is
 * still the client's current one when it runs. Under the screen's lock it checks the cached panel.
 * A pointer over the carousel scrolls the carousel; otherwise a pointer over the list scrolls the
 * list by the vertical delta. Both cases scale the delta by 48.
 */
package app.input;

import account.LayerTiles;
import account.LoginScreen;
import app.journal.GameClient;
import app.ui.Rect;

public final class DragScroll implements Runnable {
    public final ObmedexInputProcessor owner;
    public final LoginScreen target;
    public final float dx;
    public final float dy;

    public DragScroll(ObmedexInputProcessor owner, LoginScreen target, float dx, float dy) {
        this.owner = owner;
        this.target = target;
        this.dx = dx;
        this.dy = dy;
    }

    @Override
    public final void run() {
        GameClient client = owner.game;
        if (client.activeLoginScreen() == target) {
            int x = client.mouseX;
            int y = client.mouseY;
            // The screen is locked so the panel bounds and the scroll state are read and changed
            // together with other code synchronizing on it.
            synchronized (target) {
                LayerTiles panel = target.cachedPanel;
                if (panel != null) {
                    Rect carousel = panel.worldArea;
                    // Example: dx=0.5 and dy=-2 scroll the carousel by -2*48 = -96; when both
                    // deltas have the same size, dy is used.
                    if (carousel != null && carousel.contains(x, y)) {
                        // Scrolls along whichever axis moved further
                        target.worldScroll.scrollBy((!(Math.abs(dx) > Math.abs(dy)) ? dy : dx) * 48.0F);
                    } else {
                        Rect list = panel.cardArea;
                        if (list != null && list.contains(x, y)) {
                            target.cardScroll.scrollBy(dy * 48.0F);
                        }
                    }
                }
            }
        }
    }
}
