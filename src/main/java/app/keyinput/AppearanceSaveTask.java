/*
 * Runs one of two jobs chosen by the int given to the constructor; any other value does nothing.
 * Task 0 shuts the frame renderer down, or passes shutdown code 0 straight to
 * GameClient.onRendererShutdown when no FrameRenderer instance exists. Task 1 writes every
 * Appearance in LocalAccountVault.accounts to a temporary file in the base directory and then
 * moves it over character-appearance.obmedex. Failed writes are dropped silently.
 */
package app.keyinput;

import app.input.FrameRenderer;
import app.input.ObmedexRuntime;
import app.journal.GameClient;
import app.session.Appearance;
import app.session.LocalAccountVault;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collection;

public final class AppearanceSaveTask implements Runnable {
    public final int taskType;

    public AppearanceSaveTask(int n) {
        this.taskType = n;
    }

    @Override
    public final void run() {
        switch (taskType) {
        case 0: {
            FrameRenderer b = FrameRenderer.instance;
            if (b == null) {
                GameClient.onRendererShutdown(0);
            } else {
                // The code is set before fullShutdown reports it to GameClient.onRendererShutdown.
                b.shutdownCode = 0;
                b.fullShutdown();
            }
            return;
        }
        case 1:
            // The whole save runs under the LocalAccountVault class lock, so code that locks the
            // same class cannot change accounts while it is counted and iterated.
            synchronized (LocalAccountVault.class) {
                Path tmp = null;
                try {
                    // The temp file sits in the same directory as the target, and the move happens
                    // only after the stream is closed, so a failed write leaves the previous save
                    // in place.
                    tmp = Files.createTempFile(ObmedexRuntime.getBaseDirectory().toPath(), "character-appearance-", ".tmp");
                    try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(tmp))) {
                        // Layout: a fixed int, then the account count, then for each account its
                        // name, gender, revision, a byte length and ints for parts, and a byte
                        // length and ints for colors.
                        out.writeInt(1482244402);
                        out.writeInt(LocalAccountVault.accounts.size());
                        for (Appearance a : (Collection<Appearance>) LocalAccountVault.accounts.values()) {
                            out.writeUTF(a.name);
                            out.writeInt(a.gender);
                            out.writeInt(a.revision);
                            out.writeByte(a.parts.length);
                            for (int v : a.parts)
                                out.writeInt(v);
                            out.writeByte(a.colors.length);
                            for (int v : a.colors)
                                out.writeInt(v);
                        }
                    }
                    Files.move(tmp, new File(ObmedexRuntime.getBaseDirectory(), "character-appearance.obmedex").toPath(),
                            StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException ignored) {
                } finally {
                    // saveScheduled is cleared on success and on failure alike, so a later change
                    // can schedule a new save. After a successful move the temp path no longer
                    // exists, and deleteIfExists does nothing.
                    LocalAccountVault.saveScheduled = false;
                    if (tmp != null)
                        try {
                            Files.deleteIfExists(tmp);
                        } catch (IOException ignored) {
                        }
                }
            }
        default:
        }
    }

    private void onIdle() {
    }
}
