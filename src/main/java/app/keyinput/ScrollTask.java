/*
 * Applies a wheel or trackpad scroll: to the widget under the mouse when there is one, otherwise
 * to the client's scrollPos by amount.
 */
package app.keyinput;

import app.client.GameClient;
import app.client.WidgetDefinition;

public final class ScrollTask implements Runnable {
    public final GameHost owner; public final float dx; public final float dy; public final int amount;
    public ScrollTask(GameHost host, float dx, float dy, int amount) { this.owner = host; this.dx = dx; this.dy = dy; this.amount = amount; }

    public final void run() {
            GameClient client = owner.view;

            WidgetDefinition widget = client.widgetAt(client.mouseX, client.mouseY);
            if (widget == null) {
                if (amount != 0) {
                    client.scrollPos += amount;
                }
            } else {

                int previousOffset = widget.scrollY;
                // dy is used only when dx is 0, at 34 units per step, and the result is clamped.
                // Example: dx 0, dy 1.5, previous offset 100, maxWidth 500 and width 300 give 51 +
                // 100 = 151, which lies within 0..200.
                int delta = GameClient.clampInt(
                        Math.round(34.0F * (dx == 0.0F ? dy : dx)) + previousOffset,
                        0,
                        Math.max(0, widget.maxWidth - widget.width)
                );
                widget.scrollY = delta;
                if (client.scrollLocked != 0) {
                    // When scrollLocked is set, scrollOffset moves back by the change actually
                    // applied after clamping, 51 in that example.
                    client.scrollOffset -= delta - previousOffset;
                }
                client.updateScroll();
            }

    }
}
