/*
 * Collects client log entries and error reports and sends them to the log service from one
 * background thread. Errors captured on any thread are redacted and appended to owner-tagged
 * artifacts in the shared pendingStore. sendLoop later seals, hashes and posts those artifacts to
 * logs/errors, removing each only after a matching acknowledgement. sendLoop also registers the
 * session once, refreshes the level and performance settings every minute, batches queued entries
 * to logs/ingest, and waits on monitor between rounds. close stops the loop at once, while
 * closeWithDeadline first lets it flush stored errors until a deadline; the most recently
 * constructed client is the one static reporters attach errors to.
 */
package account;

import app.android.DispatchTask;
import app.journal.DeferredTask;
import app.journal.ExitTask;
import app.net.AuthServiceClient;
import app.runtime.TaskRunner;
import app.session.PendingErrorJournal;
import app.buffer.JsonNode;
import app.buffer.JsonParser;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

public final class LogClient implements AutoCloseable {
    /**
     * Replaced with [REDACTED] by redact: authorization-style tokens, three-part dot-separated
     * tokens, credential-like key=value pairs, sensitive query parameters and user home directory
     * paths.
     */
    public static final Pattern secretPattern = Pattern.compile("(?i)\\b(?:Bearer|Bot)\\s+[A-Za-z0-9._~+/=|\\-]+|\\b[0-9]+\\|[A-Za-z0-9]{30,}\\b|\\b[A-Za-z0-9_-]{20,}\\.[A-Za-z0-9_-]{6,}\\.[A-Za-z0-9_-]{20,}\\b|[\\\"']?(?:password|passwd|secret|access_token|refresh_token|token|authorization|cookie)[\\\"']?\\s*[:=]\\s*(?:\\\"[^\\\"]*\\\"|'[^']*'|[^\\s,;&]+)|[?&](?:code|state|ticket|key|token|session)=([^&\\s]+)|(?:[A-Z]:\\\\Users\\\\[^\\\\\\s]+|/home/[^/\\s]+|/Users/[^/\\s]+)");
    /**
     * Second redaction pass: session, code and key assignments, hex runs of 32 or more characters,
     * /root paths, and any query parameter still left.
     */
    public static final Pattern identifierPattern = Pattern.compile("(?i)[\\\"']?(?:session(?:_id|_uuid)?|device_code|login_?key|api_?key|ticket|recovery_?code)[\\\"']?\\s*[:=]\\s*(?:\\\"[^\\\"]*\\\"|'[^']*'|[^\\s,;&]+)|\\b[a-f0-9]{32,}\\b|/root/[^\\s]+|[?&][^=\\s]+=[^&\\s]+");
    public static final Pattern errorLinePattern = Pattern.compile("^\\s*(?:ERROR\\b|\\[ERROR\\](?:\\s|:|$)|(?:\\[[^\\]\\r\\n]{1,80}\\]\\s*)+ERROR\\b|Exception in thread\\b|(?:Caused by:\\s*)?(?:[\\w$]+\\.)*[\\w$]*(?:Exception|Error)(?::|$))");
    /**
     * DOTALL lets a key block span lines; a block with no END marker is redacted to the end of the
     * text.
     */
    public static final Pattern privateKeyPattern = Pattern.compile("-----BEGIN [^-]*PRIVATE KEY-----.*?(?:-----END [^-]*PRIVATE KEY-----|$)", Pattern.DOTALL);
    /**
     * Shared by every client; the constructor, capture and sendPendingError lock it around load,
     * change and save.
     */
    public static final PendingErrorJournal pendingStore = new PendingErrorJournal();
    /**
     * Set by each constructor and cleared by close only while it still points at that client.
     */
    public static volatile LogClient activeClient;

    public final AuthServiceClient apiClient;
    public final ClientSession session;
    public final JsonNode sessionRecord;
    /**
     * Generated per client and written into sessionRecord, so the registration and every later
     * request carry the same id.
     */
    public final String sessionUuid = UUID.randomUUID().toString();
    /**
     * Bounded at 256; sendLoop drains up to 50 per round and re-queues a failed batch only while
     * space remains.
     */
    public final ArrayBlockingQueue<JsonNode> pendingEntries = new ArrayBlockingQueue<>(256);
    /**
     * Single slot for a crash record; sendLoop takes it, posts it to logs/crash, and puts it back
     * if that post fails.
     */
    public final AtomicReference<JsonNode> pendingCrash = new AtomicReference<>();
    /**
     * sendLoop and closeWithDeadline wait on it; capture, close and config changes notify it to
     * end a wait early.
     */
    public final Object monitor = new Object();
    /**
     * Always one of the five known levels: it starts at WARN and is replaced only by a validated
     * config value.
     */
    public volatile String minLevel = "WARN";
    public volatile boolean errorPending;
    public volatile boolean performanceEnabled;
    /**
     * Zero means performance sampling is off; isEnabled and isActiveAt both require it to be set.
     */
    public volatile long startedAtNanos;
    public final AtomicReference<ChunkStats> pendingPerformance = new AtomicReference<>();
    public volatile boolean closing;
    public volatile boolean closed;
    /**
     * Zero means no deadline; closeWithDeadline only ever lowers it.
     */
    public volatile long closeDeadlineNanos;
    /**
     * Guarded by this; start creates it at most once.
     */
    public Thread logsThread;
    /**
     * Guarded by this; close takes it out under the lock so only one caller cancels it.
     */
    public HttpURLConnection connection;

    /**
     * Store artifacts still owned by 0 are claimed for this session's owner only while the store
     * itself has no owner yet. The store owner is then set, and the store is pruned and saved
     * before this client becomes active.
     */
    public LogClient(AuthServiceClient apiClient, ClientSession session, JsonNode sessionRecord) {
        this.apiClient = apiClient;
        this.session = session;
        this.sessionRecord = sessionRecord;
        AuthServiceClient.putString(sessionRecord, "session_uuid", this.sessionUuid);
        synchronized (pendingStore) {
            pendingStore.load();
            if (pendingStore.lastOwnerId == 0L) {
                for (JsonNode artifact : pendingStore.pendingEntries) {
                    if (artifact.ownerId() == 0L) {
                        artifact.remove("owner_id");
                        AuthServiceClient.putLong(artifact, "owner_id", session.ownerId);
                    }
                }
            }
            pendingStore.lastOwnerId = session.ownerId;
            pendingStore.pruneExpired();
            pendingStore.persist();
        }
        activeClient = this;
    }

    /**
     * Records only for the active client when its owner matches. With no active client, it records
     * only when ownerId equals the store's current owner, so a stale client or a different owner
     * is ignored.
     */
    public static void reportUnhandled(LogClient client, long ownerId, String message, Throwable throwable, Thread thread) {
        if (client == activeClient && (client == null || client.session.ownerId == ownerId)) {
            if (client != null || ownerId == pendingStore.getLastOwnerId()) capture(client, ownerId, message, throwable, thread);
        }
    }

    /**
     * Falls back to the store's current owner when no client is active.
     */
    public static void reportIoError(String message, IOException throwable, Thread thread) {
        LogClient client = activeClient;
        capture(client, client == null ? pendingStore.getLastOwnerId() : client.session.ownerId, message, throwable, thread);
    }

    /**
     * Each field is redacted and truncated (stack 8192, message 2048, class 255, thread 64
     * characters); a null or blank message becomes Client error.
     */
    public static void capture(LogClient client, long ownerId, String message, Throwable throwable, Thread thread) {
        // A client at OFF (rank 4, above ERROR's 3) drops the error; with no client the error is
        // always stored.
        if (client != null && !client.isLevelEnabled("ERROR")) return;
        String stack = "";
        if (throwable != null) {
            LimitedStringWriter output = new LimitedStringWriter(0);
            throwable.printStackTrace(new PrintWriter(output));
            stack = redact(output.toString(), 8192);
        }
        JsonNode record = newRecord();
        AuthServiceClient.putString(record, "level", "ERROR");
        AuthServiceClient.putString(record, "message", redact(message != null && !message.trim().isEmpty() ? message : "Client error", 2048));
        AuthServiceClient.putString(record, "exception_class", throwable == null ? "" : redact(throwable.getClass().getName(), 255));
        AuthServiceClient.putString(record, "stack_trace", stack);
        AuthServiceClient.putString(record, "thread", redact(thread == null ? "" : thread.getName(), 64));
        AuthServiceClient.putString(record, "logged_at", timestamp());
        synchronized (pendingStore) {
            pendingStore.load();
            pendingStore.pruneExpired();
            long now = System.currentTimeMillis();
            // Only the last artifact can receive the new record.
            JsonNode artifact = pendingStore.pendingEntries.isEmpty() ? null : pendingStore.pendingEntries.get(pendingStore.pendingEntries.size() - 1);
            boolean full = true;
            if (artifact != null && artifact.ownerId() == ownerId) {
                JsonNode sealed = artifact.get("sealed");
                if (sealed == null) {
                    throw new IllegalArgumentException("Named value not found: sealed");
                }
                // A new artifact is started if the last one is sealed, holds 64 errors, or the
                // combined JSON would exceed 120000 bytes, with the +1 allowing for a separator.
                // Example: a 119900-byte artifact plus a 150-byte record gives 120051, so a new
                // one is created.
                full = sealed.asBoolean() || artifact.get("errors").size >= 64 || artifact.toJson().getBytes(StandardCharsets.UTF_8).length + record.toJson().getBytes(StandardCharsets.UTF_8).length + 1 > 120000;
            }
            if (full) {
                artifact = newRecord();
                UUID artifactUuid = UUID.randomUUID();
                // Time-ordered UUID: millisecond timestamp in the high bits, version 7 marker, random rest
                AuthServiceClient.putString(artifact, "artifact_uuid", new UUID(artifactUuid.getMostSignificantBits() & 4095L | 28672L | (now & 281474976710655L) << 16, artifactUuid.getLeastSignificantBits()).toString());
                AuthServiceClient.putLong(artifact, "created_ms", now);
                AuthServiceClient.putLong(artifact, "owner_id", ownerId);
                // New artifacts start unsealed; sendPendingError seals one before sending it, so
                // later errors go to a fresh artifact.
                artifact.addChild(new JsonNode(false), "sealed");
                artifact.addChild(new JsonNode(2), "errors");
                pendingStore.pendingEntries.add(artifact);
            }
            artifact.get("errors").add(record);
            pendingStore.trimToLimits();
            pendingStore.persist();
        }
        // Wakes the active client's sendLoop so the stored error is sent without waiting out the
        // backoff.
        LogClient current = activeClient;
        if (current != null) {
            synchronized (current.monitor) {
                current.monitor.notifyAll();
            }
        }
    }

    /**
     * The subtraction compares nanoTime values safely across wraparound. The result is true only
     * when sampling began at or before instant and logging is still enabled.
     */
    public final boolean isActiveAt(long instant) {
        long startedAt = startedAtNanos;
        return performanceEnabled && startedAt != 0L && instant - startedAt >= 0L && isEnabled();
    }

    public static JsonNode newRecord() {
        return new JsonNode(1);
    }

    /**
     * A new SimpleDateFormat is made on every call because instances are not thread-safe and
     * capture runs on any thread; the literal +00:00 matches the UTC zone set here.
     */
    public static String timestamp() {
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'+00:00'", java.util.Locale.ROOT);
        format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return format.format(new java.util.Date());
    }

    /**
     * Private key blocks are replaced first, so a multi-line key is removed whole before the other
     * patterns run. Truncation applies to the redacted text, and null becomes an empty string.
     */
    public static String redact(String value, int limit) {
        String text = value == null ? "" : privateKeyPattern.matcher(value).replaceAll("[REDACTED]");
        text = secretPattern.matcher(text).replaceAll("[REDACTED]");
        text = identifierPattern.matcher(text).replaceAll("[REDACTED]");
        return text.length() <= limit ? text : text.substring(0, limit);
    }

    /**
     * Unknown values rank -1, so isLevelEnabled rejects them against any valid minLevel.
     */
    public static int levelRank(String value) {
        if ("DEBUG".equals(value)) return 0; else if ("INFO".equals(value)) return 1; else if ("WARN".equals(value)) return 2; else if ("ERROR".equals(value)) return 3; else if ("OFF".equals(value)) return 4; else return -1;
    }

    /**
     * Example: with minLevel WARN (2), ERROR (3) passes and INFO (1) does not; a minLevel of OFF
     * (4) blocks every level except OFF itself.
     */
    public final boolean isLevelEnabled(String level) {
        return levelRank(level) >= levelRank(minLevel);
    }

    public final boolean isEnabled() {
        return startedAtNanos != 0L && !closed && !closing && !"OFF".equals(minLevel);
    }

    @Override
    public final void close() {
        HttpURLConnection pending;
        // closed flips under this lock, so a second call returns at once and the connection goes
        // to exactly one caller.
        synchronized (this) {
            if (closed) return;
            closed = true;
            pending = connection;
            connection = null;
        }
        // Leaves a newer active client in place.
        if (activeClient == this) activeClient = null;
        pendingEntries.clear();
        pendingCrash.set(null);
        pendingPerformance.set(null);
        errorPending = false;
        // Cancellation runs on a daemon thread so close does not block on the network.
        if (pending != null) {
            Thread canceller = new Thread(new TaskRunner(6, pending), "app-log-cancel");
            canceller.setDaemon(true);
            canceller.start();
        }
        // Wakes sendLoop and any closeWithDeadline waiter so they see closed.
        synchronized (monitor) {
            monitor.notifyAll();
        }
    }

    /**
     * Unlike close, this sets closing, so sendLoop stops fetching config and only flushes stored
     * errors.
     */
    public final void closeWithDeadline(long deadlineNanos, boolean forceLocal) {
        synchronized (this) {
            if (closed) return;
            closing = true;
            // Repeated calls keep the earliest deadline: a call with 5 s left followed by one with
            // 2 s left leaves 2 s.
            closeDeadlineNanos = closeDeadlineNanos == 0L ? deadlineNanos : Math.min(closeDeadlineNanos, deadlineNanos);
            deadlineNanos = closeDeadlineNanos;
        }
        synchronized (monitor) {
            monitor.notifyAll();
        }
        Thread deadline = new Thread(new DeferredTask(this, deadlineNanos, 1), "app-error-close-deadline");
        deadline.setDaemon(true);
        deadline.start();
        // The logs thread must not wait for itself, and forceLocal skips the wait. Otherwise the
        // caller blocks until sendLoop closes the client or the deadline passes, then closes it in
        // any case.
        if (!forceLocal && Thread.currentThread() != logsThread) {
            synchronized (monitor) {
                while (!closed) {
                    long remaining = deadlineNanos - System.nanoTime();
                    if (remaining <= 0L) break;
                    try {
                        // The wait is in whole milliseconds and at least 1, so a sub-millisecond
                        // remainder does not become wait(0), which would block with no timeout.
                        monitor.wait(Math.max(1L, remaining / 1000000L));
                    } catch (InterruptedException interrupted) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
            close();
        }
    }

    /**
     * Synchronized with close, so no logs thread starts once close has set closed.
     */
    public final synchronized void start() {
        if (logsThread != null || closed) return;
        logsThread = new Thread(new TaskRunner(7, this), "app-client-logs");
        logsThread.setDaemon(true);
        logsThread.start();
    }

    public final void ensureOpen() throws IOException {
        // Open means not closed, the session not past expiresAtSeconds, and the close deadline
        // absent or not yet reached.
        if (closed || session.expiresAtSeconds <= System.currentTimeMillis() / 1000L || closeDeadlineNanos != 0L && System.nanoTime() >= closeDeadlineNanos) {
            throw new IOException("Logging session closed");
        }
    }

    /**
     * Caps a network timeout at the time left before the close deadline: 10000 ms with 2500 ms
     * left gives 2500, and a remainder at or below zero still gives 1.
     */
    public static int boundedTimeout(LogClient client, int milliseconds) throws IOException {
        client.ensureOpen();
        if (client.closeDeadlineNanos == 0L) return milliseconds;
        long remaining = (client.closeDeadlineNanos - System.nanoTime()) / 1000000L;
        return Math.max(1, (int) Math.min(milliseconds, remaining));
    }

    /**
     * With remainingTime the task runs on a non-daemon thread, which keeps the JVM alive until it
     * finishes; otherwise it runs on the caller's thread.
     */
    public static void dispatch(LogClient client, long ownerId, boolean remainingTime, ExitTask callback) {
        DispatchTask task = new DispatchTask(client, ownerId, callback, 1);
        if (remainingTime) {
            Thread thread = new Thread(task, "app-error-terminal");
            thread.setDaemon(false);
            thread.start();
        } else {
            task.run();
        }
    }

    /**
     * A pending performance chunk is taken once and posted only if sampling covered its start, it
     * was captured within the last 30 s, and stillValid still holds; that POST's response then
     * serves as the config. Otherwise, or on 404, 405, 422 or 429, the config comes from a GET,
     * and the chunk is not kept.
     */
    public final JsonNode fetchConfig() throws IOException {
        ChunkStats chunk = pendingPerformance.getAndSet(null);
        ClientSession current = session;
        AuthServiceClient client = apiClient;
        String uuid = sessionUuid;
        if (chunk != null && isActiveAt(chunk.startNanos) && System.nanoTime() - chunk.capturedAtNanos <= 30000000000L && chunk.stillValid.getAsBoolean()) {
            JsonNode sample = newRecord();
            AuthServiceClient.putString(sample, "session_uuid", uuid);
            sample.addChild(chunk.sample, "sample");
            try {
                return client.sendRequest("POST", "logs/performance", current.apiKey, sample);
            } catch (HttpStatusException failure) {
                if (failure.statusCode != 404 && failure.statusCode != 405 && failure.statusCode != 422 && failure.statusCode != 429) throw failure;
            }
        }
        return client.sendRequest("GET", "logs/config?session_uuid=" + uuid, current.apiKey, null);
    }

    public final void sendLoop() {
        boolean registered = false;
        long nextConfigAt = 0L;
        long backoff = 5000L;
        while (!closed && session.expiresAtSeconds > System.currentTimeMillis() / 1000L) {
            JsonNode failedCrash = null;
            ArrayList<JsonNode> batch = new ArrayList<>(50);
            try {
                // Registration is repeated after the catch clears registered on a 409.
                if (!registered) {
                    apiClient.sendRequest("POST", "logs/session", session.apiKey, sessionRecord);
                    registered = true;
                }
                if (closed) break;
                // Config is refreshed at most every 60 s and never while closing; an unknown level
                // aborts the round as an IOException.
                if (!closing && System.currentTimeMillis() >= nextConfigAt) {
                    JsonNode config = fetchConfig();
                    String level = AuthServiceClient.readString(config, "level");
                    if (!Arrays.asList("OFF", "ERROR", "WARN", "INFO", "DEBUG").contains(level)) throw new IOException("Invalid log configuration");
                    minLevel = level;
                    nextConfigAt = System.currentTimeMillis() + 60000L;
                    JsonNode performance = config.get("performance_schema");
                    performanceEnabled = performance != null && performance.isValue() && !performance.isNull() && performance.asInt() == 1;
                    // OFF stops sampling, discards this owner's stored errors and queued records,
                    // and wakes waiters.
                    if ("OFF".equals(minLevel)) {
                        setPerformanceSampling(false);
                        pendingStore.removeOwner(session.ownerId);
                        pendingEntries.clear();
                        pendingCrash.set(null);
                        errorPending = false;
                        synchronized (monitor) {
                            monitor.notifyAll();
                        }
                    }
                }
                if (closed) break;
                boolean sentCrash = sendPendingError();
                // While closing, only flush stored errors; stop once none is left
                if (closing) {
                    if (!sentCrash) break;
                    continue;
                }
                // After a stored error is sent, the next wait is 1 ms, so the remaining artifacts
                // drain quickly.
                if (sentCrash) backoff = 1L;
                // failedCrash stays set until the crash post succeeds, so the catch can put it
                // back.
                failedCrash = pendingCrash.getAndSet(null);
                if (failedCrash != null && isLevelEnabled("ERROR")) {
                    apiClient.sendRequest("POST", "logs/crash", session.apiKey, failedCrash);
                }
                if (failedCrash != null) {
                    errorPending = false;
                    synchronized (monitor) {
                        monitor.notifyAll();
                    }
                }
                // Cleared before the batch so an ingest failure does not restore a crash that was
                // already sent.
                failedCrash = null;
                while (batch.size() < 50) {
                    JsonNode next = pendingEntries.poll();
                    if (next == null) break;
                    // Entries below the current level are dropped rather than re-queued.
                    if (isLevelEnabled(next.getString("level"))) batch.add(next);
                }
                if (!closed && !batch.isEmpty()) {
                    JsonNode request = newRecord();
                    JsonNode entries = new JsonNode(2);
                    AuthServiceClient.putString(request, "session_uuid", sessionUuid);
                    for (JsonNode entry : batch) entries.add(entry);
                    request.addChild(entries, "entries");
                    apiClient.sendRequest("POST", "logs/ingest", session.apiKey, request);
                }
                if (!sentCrash) backoff = 5000L;
            } catch (IOException | RuntimeException failure) {
                // 401 or 403 ends logging for good; 409 forces re-registration on the next round.
                if (failure instanceof HttpStatusException) {
                    int statusCode = ((HttpStatusException) failure).statusCode;
                    if (statusCode == 401 || statusCode == 403) {
                        close();
                        break;
                    }
                    if (statusCode == 409) registered = false;
                }
                if (!closed && failedCrash != null) {
                    while (!pendingCrash.compareAndSet(null, failedCrash) && pendingCrash.get() == null) {
                        // Retry a concurrent error capture race.
                    }
                }
                // Failed entries are re-queued as deep copies through a JSON round trip;
                // re-queuing stops at the first entry the full queue rejects.
                if (!closed) {
                    for (JsonNode entry : batch) {
                        if (!pendingEntries.offer(new JsonParser().parse(entry.toJson()))) break;
                    }
                }
                // Each failure doubles the wait up to 60000 ms: 5000, 10000, 20000, 40000, then
                // 60000; from the 1 ms state it doubles to 2.
                backoff = Math.min(60000, backoff * 2);
            }
            synchronized (monitor) {
                if (!closed) {
                    try {
                        monitor.wait(backoff);
                    } catch (InterruptedException interrupted) {
                        // Interruption closes the client and restores the interrupt flag; the loop
                        // then exits because closed is set.
                        close();
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }
        close();
    }

    /**
     * Returns true when a stored artifact was acknowledged or permanently rejected, and false when
     * none was sent.
     */
    public final boolean sendPendingError() throws IOException {
        if (!isLevelEnabled("ERROR")) return false;
        JsonNode artifact = null;
        synchronized (pendingStore) {
            pendingStore.load();
            pendingStore.pruneExpired();
            // Takes the first artifact belonging to this session's owner.
            for (JsonNode stored : pendingStore.pendingEntries) {
                if (stored.ownerId() == session.ownerId) {
                    artifact = stored;
                    break;
                }
            }
            if (artifact != null) {
                // The artifact is sealed and saved before the send, so capture cannot append
                // records that would be missing from the hashed payload; if the save fails,
                // nothing is sent.
                artifact.remove("sealed");
                artifact.addChild(new JsonNode(true), "sealed");
                artifact = pendingStore.persist() ? new JsonParser().parse(artifact.toJson()) : null;
            } else {
                pendingStore.persist();
            }
        }
        if (artifact == null) return false;
        // Local-only fields are stripped from a copy; the stored artifact keeps them.
        JsonNode payload = new JsonParser().parse(artifact.toJson());
        payload.remove("owner_id");
        payload.remove("created_ms");
        payload.remove("sealed");
        AuthServiceClient.putString(payload, "session_uuid", sessionUuid);
        JsonNode errors = payload.get("errors");
        String digest;
        try {
            // Length prefixes keep field boundaries unambiguous: fields ab and c hash as 2:ab1:c,
            // while a and bc hash as 1:a2:bc.
            MessageDigest hash = MessageDigest.getInstance("SHA-256");
            // Each field is hashed as "<byte length>:<bytes>"
            for (JsonNode error = errors.child; error != null; error = error.next) {
                for (String field : new String[] { "level", "message", "exception_class", "stack_trace", "thread", "logged_at" }) {
                    byte[] bytes = error.getString(field, "").getBytes(StandardCharsets.UTF_8);
                    hash.update(Integer.toString(bytes.length).getBytes(StandardCharsets.US_ASCII));
                    hash.update((byte) ':');
                    hash.update(bytes);
                }
            }
            StringBuilder hex = new StringBuilder();
            // value & 255 turns each signed byte into 0 to 255 for two-digit lowercase hex.
            for (byte value : hash.digest()) hex.append(String.format(java.util.Locale.ROOT, "%02x", value & 255));
            digest = hex.toString();
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
        AuthServiceClient.putString(payload, "payload_sha256", digest);
        JsonNode response;
        try {
            response = apiClient.sendRequest("POST", "logs/errors", session.apiKey, payload);
        } catch (HttpStatusException failure) {
            // On 410, 413 or 422 the artifact is deleted and reported as handled instead of being
            // retried.
            if (failure.statusCode == 410 || failure.statusCode == 413 || failure.statusCode == 422) {
                pendingStore.removeEntry(artifact.getString("artifact_uuid"));
                return true;
            }
            throw failure;
        }
        // If the client closed or the deadline passed during the request, this throws and the
        // sealed artifact stays stored for a later send.
        ensureOpen();
        JsonNode ok = response.get("ok");
        boolean accepted = ok != null && ok.isValue() && !ok.isNull() && ok.asBoolean();
        // The artifact is removed only when the response has ok true and echoes both the
        // artifact_uuid and the digest; otherwise it stays stored and the round counts as failed.
        if (!accepted || !artifact.getString("artifact_uuid").equals(response.getString("artifact_uuid", "")) || !digest.equals(response.getString("payload_sha256", ""))) {
            throw new IOException("Invalid error acknowledgement");
        }
        pendingStore.removeEntry(artifact.getString("artifact_uuid"));
        return true;
    }

    /**
     * Enabling keeps an existing start time. Disabling clears it and the pending chunk, so chunks
     * begun before a later re-enable fail isActiveAt.
     */
    public final synchronized boolean setPerformanceSampling(boolean enabled) {
        if (enabled && (closed || closing || "OFF".equals(minLevel))) return false;
        if (enabled) {
            if (startedAtNanos == 0L) startedAtNanos = System.nanoTime();
        } else {
            startedAtNanos = 0L;
            pendingPerformance.set(null);
        }
        return true;
    }

}
