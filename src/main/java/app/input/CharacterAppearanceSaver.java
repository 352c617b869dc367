/*
 * Runs one of two background jobs chosen by the action code. Action 0 sets the pending mode to 0,
 * through the live GameClient if one exists or through GameClient's statics otherwise. Action 1 writes every
 * saved account into a binary file in the runtime base directory: its name, type, world, and its
 * slot and color int arrays. The save holds the AccountStore class lock for its whole span, so
 * other code locking that class cannot interleave with it. AccountStore.saveScheduled is always
 * cleared when the save ends, even after an I/O failure.
 */
package app.input;

import account.AccountStore;
import account.SavedAccount;
import app.journal.GameClient;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public final class CharacterAppearanceSaver implements Runnable {
    /**
     * Selects the job in run; values other than 0 and 1 do nothing.
     */
    public final int action;

    public CharacterAppearanceSaver(int action) {
        this.action = action;
    }

    private void saveErrors() {
    }

    @Override
    public final void run() {
        switch (action) {
            case 0: {
                GameClient host = GameClient.instance;
                if (host == null) {
                    GameClient.setPendingMode(0);
                } else {
                    host.pendingMode = 0;
                    host.applyPendingMode();
                }
                break;
            }
            case 1:
                synchronized (AccountStore.class) {
                    Path tmp = null;
                    try {
                        // The temp file is made in the same base directory as the target, so the
                        // final move stays within one directory.
                        tmp = Files.createTempFile(
                                ObmedexRuntime.getBaseDirectory().toPath(),
                                "character-appearance-",
                                ".tmp");
                        // Written to a temp file first, then moved over the real file
                        try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(tmp))) {
                            // The layout is a fixed int header followed by the account count, then
                            // one record per account in map iteration order; a reader must expect
                            // exactly this sequence.
                            out.writeInt(1482244402);
                            out.writeInt(AccountStore.accounts.size());
                            for (SavedAccount account : AccountStore.accounts.values()) {
                                out.writeUTF(account.name);
                                out.writeInt(account.accountType);
                                out.writeInt(account.worldId);
                                // Each array length is written as a single byte (its low 8 bits),
                                // followed by that many ints; the color array below uses the same
                                // length-prefixed form.
                                out.writeByte(account.slotValues.length);
                                for (int i : account.slotValues) {
                                    out.writeInt(i);
                                }
                                out.writeByte(account.colorValues.length);
                                for (int i : account.colorValues) {
                                    out.writeInt(i);
                                }
                            }
                        }
                        // The move happens only after the stream has been closed, so the real file
                        // is replaced only by a fully written copy; on IOException the old file is
                        // left as it was.
                        Files.move(tmp,
                                new File(ObmedexRuntime.getBaseDirectory(), "character-appearance.obmedex").toPath(),
                                StandardCopyOption.REPLACE_EXISTING);
                    } catch (IOException ignored) {
                    } finally {
                        // Cleared in finally, so the flag is reset whether the save completed or
                        // threw.
                        AccountStore.saveScheduled = false;
                        if (tmp != null) {
                            try {
                                // After a successful move the temp path no longer exists and this
                                // does nothing; after a failure it removes the partial file.
                                Files.deleteIfExists(tmp);
                            } catch (IOException ignored) {
                            }
                        }
                    }
                }
                break;
        }
    }
}
