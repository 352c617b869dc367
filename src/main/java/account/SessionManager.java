/*
 * Manages a client account session from sign-in to disconnect. Public methods run on the caller's
 * thread, mostly under this object's monitor, and hand network and disk work to the
 * single-threaded scheduler as SessionStep, DispatchTask, RefreshTask and other tasks. Results
 * come back through pendingTasks, which tick() drains on the caller's thread. Every task captures
 * the generation current when it was created, and bumping generation under lock makes older
 * in-flight work discard itself. The session file is written through a temporary file, and only if
 * the store's version still matches the one read when the write was requested.
 */
package account;

import app.android.DispatchTask;
import app.base.AccountCrypto;
import app.launcher.ClientBridge;
import com.badlogic.gdx.Gdx;
import app.buffer.JsonNode;
import app.encoding.SessionStore;
import app.journal.DeferredTask;
import app.journal.GameClient;
import app.loader.NamedThreadFactory;
import app.net.AuthServiceClient;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public final class SessionManager {
    /**
     * Backoff delay doubles from this base on each failure and never exceeds backoffMaxMs.
     */
    private static final long backoffBaseMs = 5000;
    private static final long backoffMaxMs = 30000;
    private static final long refreshDelayMs = 6000;
    /**
     * Capacity of the worker queue; with the default ThreadPoolExecutor handler, a submission
     * beyond it throws RejectedExecutionException.
     */
    private static final int maxPendingTasks = 12;
    private static final int maxBackoffAttempts = 3;
    public volatile boolean autoRefresh;
    public volatile ClientSession session;
    /**
     * Captured by every scheduled task and compared on completion; incremented under lock to
     * cancel all work started before.
     */
    public volatile long generation;
    public volatile SignInTicket currentCharacter;
    public DeviceSignIn pendingSignIn;
    public ClientSession pendingSession;
    public long backoffUntil;
    public long nextRenewalCheck;
    public int failureCount;
    public boolean pollScheduled;
    public boolean charactersLoaded;
    public boolean profileRefreshQueued;
    public boolean profileRefreshInFlight;
    public final ClockSource clock = new ClockSource();
    public final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory(2));
    public final ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(maxPendingTasks), new NamedThreadFactory(3));
    /**
     * Bounded single-thread pool, so queued tasks run strictly in submission order.
     */
    public final ConcurrentHashMap.KeySetView linkedIds = ConcurrentHashMap.newKeySet();
    public final ConcurrentLinkedQueue pendingTasks = new ConcurrentLinkedQueue();
    public final ConcurrentHashMap characterCache = new ConcurrentHashMap();
    /**
     * Guards generation increments and session/store swaps against persistSessionData and
     * extendSession running on the scheduler.
     */
    public final Object lock = new Object();
    /**
     * Plain HashSet, so it is read and written only under this object's monitor (CharacterTask,
     * snapshot).
     */
    public final HashSet processedIds = new HashSet();
    public String pendingStatus = "";
    public volatile int state = 1;
    public volatile List characters = Collections.emptyList();
    public volatile String statusMessage = "";
    public final AuthServiceClient api;
    public final SessionStore store;
    public final UUID clientId;
    public final AuthServiceClient fallbackApi;
    public volatile boolean busy;

    public SessionManager(AuthServiceClient api, SessionStore store, UUID clientId, AuthServiceClient fallbackApi) {
        this.api = api;
        this.store = store;
        this.clientId = clientId;
        this.fallbackApi = fallbackApi;
        // Marked busy before the loader runs, so tick() and restart() stay idle until
        // SessionLoader finishes.
        this.busy = true;
        long g = this.generation;
        this.scheduler.execute(new SessionLoader(this, store, clientId, g));
    }

    /**
     * Trims, lowercases in the root locale, and maps spaces and hyphens to underscores, e.g. "
     * Foo-Bar baz" becomes "foo_bar_baz"; throws on null.
     */
    public static String normalizeKey(String username) {
        return username.trim().toLowerCase(Locale.ROOT).replace(' ', '_').replace('-', '_');
    }

    /**
     * Only ClientException and HttpStatusException messages reach the user; any other I/O failure
     * gets the generic connection text.
     */
    public static String userMessage(IOException e) {
        return (e instanceof ClientException || e instanceof HttpStatusException) ? e.getMessage() : "Connection interrupted. Check your connection and try again.";
    }

    public static boolean isAuthFailure(IOException e) {
        return e instanceof HttpStatusException && (((HttpStatusException) e).statusCode == 401 || ((HttpStatusException) e).statusCode == 403);
    }

    /**
     * ClientException is never retried; an HTTP error is retried only for 408, 429 or 5xx (a 404
     * is not); any other IOException is retried.
     */
    public static boolean isRetryable(IOException e) {
        return !(e instanceof ClientException) && (!(e instanceof HttpStatusException) || ((HttpStatusException) e).statusCode == 408 || ((HttpStatusException) e).statusCode == 429 || ((HttpStatusException) e).statusCode >= 500);
    }

    /**
     * Remembers the last ticket's attemptId under the normalized name, and fetchCharacter sends it
     * back on the next request for that name.
     */
    public final void cacheCurrentCharacter(String key) {
        SignInTicket current = currentCharacter;
        if (current != null) {
            characterCache.put(normalizeKey(key), current.attemptId);
        }
    }

    public final void beginSession(ClientSession clientSession) {
        session = clientSession;
        // Serialized on GameClient.class, like disconnect(), so a log client is never replaced
        // while another thread is closing it.
        synchronized (GameClient.class) {
            GameClient.clearLogClient();
            try {
                GameClient.prepareLogClient();
                JsonNode metadata = new JsonNode(1);
                String platform = Gdx.app instanceof ClientBridge ? "android" : "desktop";
                metadata.put(new JsonNode(platform), "platform");
                metadata.put(new JsonNode(LogClient.redact(GameClient.clientVersion, 16)), "client_version");
                metadata.put(new JsonNode(LogClient.redact(System.getProperty("os.name"), 64)), "os_name");
                metadata.put(new JsonNode(LogClient.redact(System.getProperty("os.version"), 64)), "os_version");
                metadata.put(new JsonNode(LogClient.redact(System.getProperty("java.version"), 32)), "java_version");
                // Heap in whole MiB, capped at 1048576; for example, a 512 MiB max heap reports
                // 512. Screen sizes are clamped to 0..32768.
                metadata.put(new JsonNode(Math.min(1048576L, Runtime.getRuntime().maxMemory() / 1048576L)), "heap_mb");
                metadata.put(new JsonNode((long) Math.min(32768, Math.max(0, GameClient.screenWidth))), "screen_width");
                metadata.put(new JsonNode((long) Math.min(32768, Math.max(0, GameClient.screenHeight))), "screen_height");
                metadata.put(new JsonNode(Boolean.getBoolean("obmedex.launcher.attached") ? "launcher" : "standalone"), "connection_mode");
                GameClient.logClient = new LogClient(api, clientSession, metadata);
                GameClient.logClient.start();
            } catch (Exception e) {
                // Any failure while building metadata or starting the log client leaves no log
                // client rather than a half-started one.
                GameClient.clearLogClient();
            }
        }
        pendingSession = null;
        pendingSignIn = null;
        state = 4;
        statusMessage = "";
        resetStatus();
        charactersLoaded = false;
        long g = generation;
        boolean drainPendingLogs = autoRefresh;
        // The store version is read before RefreshTask is scheduled, so a store cleared in the
        // meantime makes any later persist skip the move.
        long expectedVersion = ((AtomicLong) store.version).get();
        scheduler.execute(new RefreshTask(this, drainPendingLogs, clientSession, g, expectedVersion));
        requestRefresh();
    }

    /**
     * Cancels outstanding work and returns to state 1 but keeps session; clearConnectionState() is
     * the full teardown.
     */
    public final synchronized void reset() {
        synchronized (lock) {
            generation++;
        }
        pendingSignIn = null;
        busy = false;
        state = 1;
        statusMessage = "";
        resetStatus();
    }

    public final void scheduleRefresh() {
        scheduleCheck(refreshDelayMs);
    }

    /**
     * The generation bump, session removal and store clear happen together under lock, so a
     * concurrent persist or extend sees either the old state or the cleared one.
     */
    public final void clearConnectionState() {
        synchronized (lock) {
            generation++;
            session = null;
            GameClient.clearLogClient();
            pendingSession = null;
            store.clear();
        }
        currentCharacter = null;
        characterCache.clear();
        pendingSignIn = null;
        characters = Collections.emptyList();
        worker.getQueue().clear();
        linkedIds.clear();
        pollScheduled = false;
        profileRefreshInFlight = false;
        profileRefreshQueued = false;
        processedIds.clear();
        charactersLoaded = false;
        backoffUntil = 0L;
        nextRenewalCheck = 0L;
        busy = false;
        autoRefresh = false;
        state = 1;
        statusMessage = "";
        resetStatus();
    }

    /**
     * Tasks queued here run only on the next tick(); DispatchTask gets g so it can ignore results
     * from a cancelled generation.
     */
    public final void enqueue(long g, Runnable task) {
        pendingTasks.add(new DispatchTask(this, g, task, 2));
    }

    public final synchronized String describeState() {
        if (!charactersLoaded) return profileRefreshInFlight ? "Gathering your characters..." : pollScheduled ? "Waiting for connection..." : "Characters unavailable. Use Refresh.";
        return characters.isEmpty() ? "No linked characters yet." : "No matching characters.";
    }

    public final void linkCharacter(String username) {
        cacheCurrentCharacter(username);
        enqueue(generation, new StatusMessageTask(this, 2));
        scheduleCheck(0L);
    }

    public final boolean isSignedIn() {
        return session != null;
    }

    /**
     * Splits the user code after four characters, e.g. "ABCD1234" becomes "ABCD 1234"; a code
     * shorter than four characters makes substring throw.
     */
    public final synchronized String formatCode() {
        return pendingSignIn == null ? "" : pendingSignIn.userCode.substring(0, 4) + " " + pendingSignIn.userCode.substring(4);
    }

    // Writes the session to a temporary file and moves it into place only if the store version is unchanged.
    public final void persistSessionData(final ClientSession session, final long g, final long expectedVersion) {
        // Stale generation: a newer sign-in or a disconnect has happened, so nothing is written.
        if (g != generation)
            return;
        Path path = null;
        byte[] data = null;
        boolean saved = false;
        try {
            long deadline = session.expiresAtSeconds;
            // Rejects a deadline that has already passed or that AuthServiceClient does not
            // accept, before any bytes are written.
            if (deadline <= System.currentTimeMillis() / 1000L || !AuthServiceClient.isWithinDeadline(deadline)) {
                throw new IOException("Invalid client session deadline");
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // File format marker.
            out.writeInt(1482244913);
            out.writeUTF(clientId.toString());
            out.writeUTF(session.apiKey);
            out.writeUTF(session.sessionUuid);
            out.writeUTF(session.clientName);
            out.writeLong(session.ownerId);
            out.writeLong(deadline);
            out.flush();
            data = bytes.toByteArray();
            byte[] sealed = AccountCrypto.seal(data);
            // The temp file is created in the session file's own directory so the later move stays
            // on one filesystem and can be atomic.
            path = Files.createTempFile(SessionStore.sessionFile().getParent(), "client-session-", ".tmp");
            try {
                // Owner read/write only; filesystems without POSIX attributes skip this silently.
                Files.setPosixFilePermissions(path, PosixFilePermissions.fromString("rw-------"));
            } catch (UnsupportedOperationException ignored) {
            }
            Files.write(path, sealed);
            synchronized (store.lock) {
                // If the store version moved since the caller read it, the temp file is left for
                // the finally block to delete and saved stays false.
                if (expectedVersion == ((AtomicLong) store.version).get()) {
                    try {
                        Files.move(path, SessionStore.sessionFile(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
                    } catch (AtomicMoveNotSupportedException e) {
                        // Falls back to a plain replace where atomic moves are unsupported.
                        Files.move(path, SessionStore.sessionFile(), StandardCopyOption.REPLACE_EXISTING);
                    }
                    saved = true;
                }
            }
        } catch (Exception sessionPersistenceUnavailable) {
            // Any failure, including the deadline check, tells the store that the version it
            // expected is no longer backed by a good file.
            store.invalidate(expectedVersion);
        } finally {
            // Zeroes the plaintext buffer whether or not the write succeeded; after a successful
            // move, deleteIfExists finds no temp file.
            if (data != null)
                Arrays.fill(data, (byte) 0);
            if (path != null) {
                try {
                    Files.deleteIfExists(path);
                } catch (IOException ignored) {
                }
            }
        }
        // Both a skipped move and a failure queue the status task, delivered on the next tick().
        if (!saved)
            enqueue(g, new StatusMessageTask(this, 1));
    }

    public final void extendSession(final ClientSession session, final long expiresAt, final long g) {
        final long expectedVersion;
        synchronized (lock) {
            // Expiry only moves forward, and only for the current session in the current
            // generation; a later or equal value is dropped.
            if (g != generation || this.session != session || expiresAt <= session.expiresAtSeconds)
                return;
            session.expiresAtSeconds = expiresAt;
            if (!autoRefresh)
                return;
            // The version is read inside lock, so a clearConnectionState() after this point makes
            // the persist skip its move.
            expectedVersion = ((AtomicLong) store.version).get();
        }
        scheduler.execute(() -> persistSessionData(session, g, expectedVersion));
    }

    public final void resetStatus() {
        failureCount = 0;
        if (statusMessage.equals(pendingStatus)) statusMessage = "";
        pendingStatus = "";
    }

    /**
     * Coalesces refreshes: while one is in flight, further calls only set profileRefreshQueued
     * instead of starting another.
     */
    public final synchronized void requestRefresh() {
        ClientSession current = session;
        if (current == null) return;
        if (profileRefreshInFlight) {
            profileRefreshQueued = true;
            return;
        }
        profileRefreshInFlight = true;
        long g = generation;
        scheduler.execute(new SessionStep(this, current, g, 1));
    }

    public final void scheduleCheck(long delayMs) {
        ClientSession current = session;
        if (current == null) return;
        long g = generation;
        scheduler.schedule(new SessionStep(this, g, current), delayMs, TimeUnit.MILLISECONDS);
    }

    public final void unlinkCharacter(String key) {
        characterCache.remove(normalizeKey(key));
        currentCharacter = null;
    }

    public final void enterBackoff(String status) {
        // failureCount++ uses the old count, so the delays are 5000, 10000, 20000, then 5000<<3 =
        // 40000 capped to 30000 for every later failure.
        long delay = Math.min(backoffMaxMs, backoffBaseMs << Math.min(failureCount++, maxBackoffAttempts));
        backoffUntil = System.currentTimeMillis() + delay;
        pendingStatus = status;
        statusMessage = status;
    }

    /**
     * Only starts from idle state 1; the new generation is taken under lock and handed to
     * DeferredTask.
     */
    public final synchronized void restart() {
        if (busy || state != 1)
            return;
        busy = true;
        statusMessage = "";
        resetStatus();
        long g;
        synchronized (lock) {
            g = ++generation;
        }
        scheduler.execute(new DeferredTask(this, g, 2));
    }

    public final synchronized void disconnect() {
        // Falls back to pendingSession so a session still being set up is also revoked.
        ClientSession current = session == null ? pendingSession : session;
        // Gives log flushing and revocation together 1.5 s, measured on the monotonic clock.
        long deadline = System.nanoTime() + 1500000000L;
        LogClient activeLog;
        synchronized (GameClient.class) {
            activeLog = GameClient.logClient;
            GameClient.logClient = null;
            if (activeLog != null)
                activeLog.closeWithDeadline(deadline, true);
        }
        clearConnectionState();
        if (current != null) {
            // Read after clearConnectionState() has bumped it, so the revoker carries the
            // post-disconnect generation.
            long g = generation;
            scheduler.execute(new SessionRevoker(this, activeLog, deadline, current, true, g));
        } else if (activeLog != null) {
            // With no session to revoke, the detached log client is closed here instead of by
            // SessionRevoker.
            activeLog.close();
        }
    }

    /**
     * Runs queued callbacks first, so state changes they make are seen by the checks below in the
     * same tick.
     */
    public final synchronized void tick() {
        Runnable task;
        while ((task = (Runnable) pendingTasks.poll()) != null)
            task.run();
        long now = System.currentTimeMillis();
        // Once the session has expired and nothing is running, a renewal check is scheduled at
        // most once per minute.
        if (!busy && session != null && session.expiresAtSeconds <= now / 1000L && now >= nextRenewalCheck) {
            nextRenewalCheck = TimeUnit.MINUTES.toMillis(1L) + now;
            scheduleCheck(0L);
        }
        DeviceSignIn completedWaitingRequest = pendingSignIn;
        // An unfinished device sign-in past its expiry resets to state 1; the message is set after
        // reset() because reset() clears it.
        if (completedWaitingRequest != null && now >= completedWaitingRequest.expiresAtMillis) {
            reset();
            statusMessage = "Sign-in expired. Start again.";
            return;
        }
        // While busy or inside a backoff window, no new step is started.
        if (busy || now < backoffUntil)
            return;
        if (state == 2 && pendingSession != null) {
            busy = true;
            long g = generation;
            ClientSession sessionToHydrate = pendingSession;
            scheduler.execute(new SessionStep(this, sessionToHydrate, g, 2));
        } else if (state == 4 && pollScheduled && !profileRefreshInFlight) {
            requestRefresh();
        } else if (state == 3 && pendingSignIn != null) {
            busy = true;
            long g = generation;
            DeviceSignIn requestedSignIn = pendingSignIn;
            scheduler.execute(new DispatchTask(this, requestedSignIn, g, 3));
        }
    }

    /**
     * Session and generation are captured before the network call so a result from a cancelled
     * sign-in is rejected afterwards.
     */
    public final SignInTicket fetchCharacter(String username, int attempts) throws IOException {
        ClientSession current = session;
        long g = generation;
        if (current == null)
            throw new IOException("Sign in to your Nimbar account again.");
        String key = normalizeKey(username);
        try {
            SignInTicket result = api.requestLoginTicket(current, key, attempts, (String) characterCache.get(key));
            if (g != generation || session != current)
                throw new IOException("Sign-in canceled.");
            extendSession(current, result.idleExpiresAt, g);
            currentCharacter = result;
            return result;
        } catch (HttpStatusException rejected) {
            // 409 drops the cached attempt id so the next try starts without it.
            if (rejected.statusCode == 409)
                characterCache.remove(key);
            // 401/403 are handed to FailureHandler on the next tick(); every HttpStatusException
            // is still rethrown to the caller.
            if (isAuthFailure(rejected))
                enqueue(g, new FailureHandler(this, rejected, 0));
            throw rejected;
        }
    }

    /**
     * Synchronized, so all fields come from one consistent moment; processedIds is copied so
     * callers can't change the live set.
     */
    public final synchronized SessionSnapshot snapshot() {
        return new SessionSnapshot(
            state,
            generation,
            characters,
            busy,
            autoRefresh,
            profileRefreshInFlight,
            new HashSet(processedIds),
            statusMessage,
            session == null ? "" : session.clientName,
            formatCode(),
            describeState()
        );
    }
}
