/*
 * Forwards a desktop mouse press to the client's onMousePress, optionally opening a WelbeLio trace
 * correlation for it first, and then stores the press point as the mouse position.
 */
package app.keyinput;

import app.welbelio.WelbeLio;
import app.client.GameClient;
import app.loop.GameLoop;

public final class PointerEventTask implements Runnable {
    public final GameHost owner; public final int x; public final int y; public final int button;
    public final boolean rightClick;
    public PointerEventTask(GameHost host, int x, int y, int button, boolean rightClick) { this.owner = host; this.x = x; this.y = y; this.button = button; this.rightClick = rightClick; }


    public final void run() {
            GameClient client;
            GameLoop loop;
            GameHost host = owner;
            int x = this.x;
            int y = this.y;
            int button = this.button;
            boolean rightClick = this.rightClick;
            client = host.view;
            // Tracing needs both the client switch and WelbeLio to be on. The strings are fixed
            // labels for the trace.
            if (GameClient.inputTrace && WelbeLio.isEnabled()) {
                WelbeLio.beginCorrelation(
                        "input.pointer",
                        "platform=desktop down=" + x + "," + y + " button=" + button + " rightClick=" + rightClick,
                        "client5.desktop-pointer-event:jadx/e0/n.java:" + 254);
            }

            client.onMousePress(x, y, button, rightClick);
            // The position is stored after onMousePress, so the press handler still sees the
            // previous mouseX and mouseY on the same view.
            loop = host.view;
            loop.mouseX = x;
            loop.mouseY = y;
    }
}
