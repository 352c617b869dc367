/*
 * Passes a pointer event for a ScreenLayout, with three coordinates, to the game client's
 * handlePointer. The last argument is chosen from the isDown flag given at construction.
 */
package app.input;

import app.journal.ScreenLayout;

public final class PointerDispatchTask implements Runnable {
    public final int kind;

    public final ObmedexInputProcessor client;
    public final ScreenLayout widget;
    public final int x;
    public final int y;
    public final int z;

    public PointerDispatchTask(ObmedexInputProcessor uiClient, ScreenLayout b, int x, int y, int z, int isDown) {
        this.kind = isDown;
        this.client = uiClient;
        this.widget = b;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public void run() {
        // kind 0 sends 3 and any other value sends 0; for example, isDown 1 sends 0.
        switch (this.kind) {
            case 0:
                this.client.game.handlePointer(this.widget, this.x, this.y, this.z, 3);
                break;
            default:
                this.client.game.handlePointer(this.widget, this.x, this.y, this.z, 0);
                break;
        }
    }
}
