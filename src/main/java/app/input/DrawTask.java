/*
 * Forwards a pointer event to the game client in one of two forms, chosen by kind. Kind 0 updates
 * the mouse position, except for type 3, and passes a Layout to the journal panel. Kind 1 passes a
 * ScreenLayout to handlePointer. The second constructor stores its isDown argument in mode and its
 * mode argument in value, and run passes them on in that order.
 */
package app.input;

import app.journal.GameClient;
import app.journal.Layout;
import app.journal.ScreenLayout;

public final class DrawTask implements Runnable {
    public final int kind;

    public final ObmedexInputProcessor client;
    public final int mode;
    public final int x;
    public final int y;
    public final Object payload;
    public final int value;

    public DrawTask(ObmedexInputProcessor uiClient, int mode, int touchX, int touchY, Layout d, int isDown) {
        this.kind = 0;
        this.client = uiClient;
        this.mode = mode;
        this.x = touchX;
        this.y = touchY;
        this.payload = d;
        this.value = isDown;
    }

    public DrawTask(ObmedexInputProcessor uiClient, ScreenLayout w, int isDown, int touchX, int touchY, int mode) {
        this.kind = 1;
        this.client = uiClient;
        this.payload = w;
        // Here mode receives isDown and value receives mode, the reverse of what the field names
        // suggest.
        this.mode = isDown;
        this.x = touchX;
        this.y = touchY;
        this.value = mode;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 0:
                {
                    ObmedexInputProcessor uiClient = this.client;
                    int type = this.mode;
                    int x = this.x;
                    int y = this.y;
                    // For type 3 the stored mouse position stays unchanged, yet the journal panel
                    // still receives this event's x and y.
                    if (type != 3) {
                        GameClient state = uiClient.game;
                        state.mouseX = x;
                        state.mouseY = y;
                    }
                    GameClient gc = uiClient.game;
                    Layout d = (Layout) this.payload;
                    // value holds the first constructor's isDown argument and becomes handleTouch's
                    // second argument.
                    int startTime = this.value;
                    gc.journal.handleTouch(d, startTime, x, y, type);
                    break;
                }
            default:
                GameClient gc;
                int i;
                int j;
                gc = this.client.game;
                i = this.x;
                j = this.y;
                // handlePointer gets mode, which is the constructor's isDown, before the
                // coordinates, and value, the constructor's mode, last.
                gc.handlePointer((ScreenLayout) this.payload, this.mode, i, j, this.value);
                break;
        }
    }
}
