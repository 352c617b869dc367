/*
 * Handles a press by recomputing the drag flags that DragMoveTask later reads, then records the
 * press point and mouse position. All four flags are cleared first. They are set again only when
 * SeasonHelper is ready and the press is over a hover target, or missed the world, or hit a
 * blocked spot. pressMode ends as 2 only when nothing accepted the press and no map is attached,
 * and as 0 otherwise.
 */
package app.keyinput;

import app.client.GameClient;
import app.runtime2.SeasonHelper;

public final class DragUpdateTask implements Runnable {
    public final GameHost owner; public final int x; public final int y; public final ModelRenderCommand state;
    public DragUpdateTask(GameHost owner, int x, int y, ModelRenderCommand state) { this.owner = owner; this.x = x; this.y = y; this.state = state; }
    public final void run() {
        boolean tapReady;
        boolean hoverTargetBefore;
        GameClient client;
        ModelRenderCommand renderState;
        GameHost host = owner;
        renderState = state;
        // tapReady here is true when the press missed the world or the world hit is blocked.
        tapReady = !renderState.worldHit || renderState.blocked;
        client = host.view;

        boolean hoverTargetAfter = true;

        if (SeasonHelper.isReady()) {
            hoverTargetBefore = client.hoverIndex >= 0;
            client.dragCandidate = false;
            client.dragArmed = false;
            client.holdAccepted = false;
            client.tapReady = false;

            // An existing hover target makes the press tap-ready. Otherwise, with no pending
            // widget, a press near the widget is held, and outside menus a fresh selectAt decides,
            // with clickState put back to 0 when it finds no hover target.
            if (hoverTargetBefore || tapReady) {
                client.dragCandidate = true;
                if (hoverTargetBefore) {
                    client.tapReady = true;
                } else if (client.pendingWidget == null) {
                    if (client.isNearWidget(x, y)) {
                        client.holdAccepted = true;
                    } else if (!client.inMenu && !client.isMenuOpen()) {
                        client.clickState = 1;
                        client.selectAt(x, y);
                        if (client.hoverIndex >= 0) {
                            client.tapReady = true;
                        } else {
                            client.clickState = 0;
                        }
                    }
                }
            } else {
                hoverTargetAfter = false;
            }
        } else {
            hoverTargetAfter = false;
        }


        if (!hoverTargetAfter && renderState.map == null) {
            client.pressMode = 2;
        } else {
            client.pressMode = 0;
        }

        client.pressX = x;
        client.pressY = y;
        client.mouseX = x;
        client.mouseY = y;
    }
}
