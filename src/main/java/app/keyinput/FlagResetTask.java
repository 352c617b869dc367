/*
 * Runs one of two client resets chosen by kind: 0 resets the key bindings, and any other value
 * ends a scene drag and zeroes its start, undoing what ViewUpdateTask kind 0 sets.
 */
package app.keyinput;

import app.client.GameClient;

public final class FlagResetTask implements Runnable {
    public final int kind; public final GameClient view;
    public FlagResetTask(int kind, GameClient view) { this.kind = kind; this.view = view; }


    public final void run() {
            switch (kind) {
                case 0: { this.view.resetBindings(); return; }
                default: { GameClient target = view;
                    target.sceneDragging = false;
                    target.sceneDragStart = 0.0F;
                    return;
                }
            }
    }
}
