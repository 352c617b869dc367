/*
 * Runnable that reads ObmedexGdxBridge.imeHandler into a local, but only when
 * OffsetTable.loaderState is non-null.
 */
package app.client;

import app.buffer.OffsetTable;
import app.keyinput.ObmedexGdxBridge;
import app.keyinput.ObmedexInputProcessor;

public final class ConfigCheckTask implements Runnable {
    @Override
    public final void run() {
        if (OffsetTable.loaderState != null) {
            ObmedexInputProcessor inputProcessor = ObmedexGdxBridge.imeHandler;
        }
    }
}
