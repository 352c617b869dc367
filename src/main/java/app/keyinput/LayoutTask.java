/*
 * Forwards one ControlLayout row, with its x, y, width and height, to the host client's
 * applyLayout when run. All of these values are fixed at construction.
 */
package app.keyinput;

import app.client.ControlLayout;
import app.client.GameClient;

public final class LayoutTask implements Runnable {
    public final GameHost owner; public final ControlLayout row;
    public final int x; public final int y; public final int w; public final int h;
    public LayoutTask(GameHost host, ControlLayout row, int x, int y, int w, int h) { this.owner = host; this.row = row; this.x = x; this.y = y; this.w = w; this.h = h; }


    public final void run() {
            GameClient client = owner.view;
            ControlLayout row = this.row;
            int containerWidth = w;
            int containerHeight = h;
            client.applyLayout(row, x, y, containerWidth, containerHeight);

    }
}
