/*
 * Handles background and follow-up work for starting a session, chosen by kind. Kind 0 applies a
 * finished device sign-in, or revokes its session if the manager has since moved to another
 * generation. Kind 1 fetches a login name's appearance and stores it in AccountStore. The default
 * kind, built by the store constructor, loads the appearance cache once per process. It then reads
 * the sealed session file and hands the result, or null, to SessionUpdater through enqueue.
 */
package account;

import app.input.ObmedexRuntime;
import app.base.AccountCrypto;
import app.encoding.SessionStore;
import app.net.AuthServiceClient;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public final class SessionLoader implements Runnable {
    public final long generation;
    public final SessionManager owner;
    public final Object payload;
    public final Object extra;
    public final int kind;

    public SessionLoader(SessionManager owner, long generation, ClientSession payload, Object extra, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.generation = generation;
        this.payload = payload;
        this.extra = extra;
    }

    public SessionLoader(SessionManager owner, SessionStore store, UUID instance, long generation) {
        kind = 2;
        this.owner = owner;
        payload = store;
        extra = instance;
        this.generation = generation;
    }

    @Override
    public final void run() { switch (kind) {
        case 0 -> {
            var owner = this.owner;
            var session = (ClientSession)payload;
            if (owner.generation != generation) {
                // A stale sign-in still produced a live session on the server, so that session is
                // revoked silently rather than just dropped.
                if (session != null) owner.scheduler.execute(new SessionRevoker(owner,
                        null, 0L, session, false, owner.generation));
                return;
            }
            var signIn = (DeviceSignIn)extra;
            owner.busy = false;
            owner.resetStatus();
            // With intervalMillis 5000 and the clock at 1000, backoffUntil becomes 6000; this is
            // set before beginSession runs.
            owner.backoffUntil = System.currentTimeMillis() + signIn.intervalMillis;
            if (session != null) owner.beginSession(session);
        }
        case 1 -> {
            var session = (ClientSession)payload;
            var name = (LoginName)extra;
            if (generation != owner.generation) return;
            try {
                var account = owner.api.getAppearance(session, name);
                // Generation is checked again after the blocking call, so an appearance fetched
                // for a replaced session is not stored.
                if (generation == owner.generation) AccountStore.storeAccount(account);
            } catch (IOException ignored) {
            }
        }
        default -> {
            var store = (SessionStore)payload;
            LinkedHashMap cache = AccountStore.accounts;
            // the appearance cache is read from disk once per process
            synchronized (AccountStore.class) {
                if (!AccountStore.loadAttempted) {
                    AccountStore.loadAttempted = true;
                    Path cachePath = new File(ObmedexRuntime.getBaseDirectory(), "character-appearance.obmedex").toPath();
                    try {
                        // Paths that are not regular files, symlinks included, or that exceed
                        // 524288 bytes are not read at all.
                        if (Files.isRegularFile(cachePath, LinkOption.NOFOLLOW_LINKS) && Files.size(cachePath) <= 524288L) {
                            try (DataInputStream stream = new DataInputStream(Files.newInputStream(cachePath))) {
                                // Layout is a header int, a count from 0 to 1024, then per entry a
                                // UTF string, two ints and value groups of 16 and 5 from
                                // readAppearance; any extra byte makes the file invalid.
                                if (stream.readInt() != 1482244402)
                                    throw new IOException("Invalid appearance cache");
                                int count = stream.readInt();
                                if (count < 0 || count > 1024)
                                    throw new IOException("Invalid appearance count");
                                for (int i = 0; i < count; i++) AccountStore.storeAccount(new SavedAccount(
                                        stream.readUTF(), stream.readInt(), stream.readInt(),
                                        AccountStore.readAppearance(stream, 16), AccountStore.readAppearance(stream, 5)));
                                if (stream.read() != -1)
                                    throw new IOException("Trailing appearance bytes");
                            }
                        }
                    } catch (IOException e) {
                        // Any read failure clears the whole cache, including entries stored from
                        // this file before the error, so a partly read cache is never kept.
                        AccountStore.accounts.clear();
                    }
                    // The legacy vault is migrated whether or not the read succeeded, and loadAttempted stays true, so a
                    // bad file is not retried in this process.
                    AccountStore.loadLegacyAccounts();
                }
            }
            // This same version is passed to invalidate if reading fails.
            long version = ((AtomicLong)store.version).get();
            byte[] decoded = null;
            ClientSession session = null;
            try {
                Path location = SessionStore.sessionFile();
                // Session files that are not regular files or that exceed 8192 bytes are ignored,
                // which leaves session null.
                if (Files.isRegularFile(location, LinkOption.NOFOLLOW_LINKS) && Files.size(location) <= 8192L) {
                    decoded = AccountCrypto.unseal(Files.readAllBytes(location));
                    var input = new DataInputStream(new ByteArrayInputStream(decoded));
                    // The payload must start with the header and the UUID given as instance, so a
                    // file bound to another instance id is rejected.
                    if (input.readInt() != 1482244913 || !((UUID)extra).toString().equals(input.readUTF()))
                        throw new IOException("Invalid session binding");
                    // Fields are three UTF strings then two longs; leftover bytes or an expiry
                    // that fails isWithinDeadline reject the whole file.
                    var loaded = new ClientSession(input.readUTF(), input.readUTF(),
                            input.readUTF(), input.readLong(), input.readLong());
                    if (input.available() != 0 || !AuthServiceClient.isWithinDeadline(loaded.expiresAtSeconds))
                        throw new IOException("Invalid client session deadline");
                    // only accept the session if the store did not change while it was read
                    if (version == ((AtomicLong)store.version).get()) session = loaded;
                }
            } catch (Exception ignored) {
                // Any failure, including unseal or a short stream, passes the captured version to
                // invalidate.
                store.invalidate(version);
            } finally {
                // The decoded plaintext is zeroed on every path once parsing ends.
                if (decoded != null) Arrays.fill(decoded, (byte)0);
            }
            // SessionUpdater is enqueued even when session is null, so busy is always cleared
            // after a load attempt.
            owner.enqueue(generation, new SessionUpdater(owner, session, 0));
        }
    } }
}
