/*
 * Moves cache file fetches over two TCP lanes to a fixed host: a foreground lane for cacheable
 * requests and a background lane for the rest. submit merges requests for the same path into one
 * CacheFetch and queues it on a lane. Writer threads send queued fetches in batches, limited by
 * each lane's window and measured throughput. stream, payload and receive, keyed by the calling
 * reader, reserve buffer space and deliver responses to completion queues, which two pumpQueues
 * threads drain into futures or the SessionStore listener. All mutable state is guarded by lock,
 * and a lane failure backs off and admits one recovery probe before normal traffic resumes.
 */
package app.cache2;

import app.journal.ModelData;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.ToLongFunction;

import app.cache.AssetRef;
import app.cache.GenerationCache;
import app.cache.contiguous.ArchiveCodec;
import app.cache.contiguous.CacheFile;
import app.cache.contiguous.ContiguousCache;
import cache.PerThreadSlot;
import app.cache.CacheNetwork;
import app.cache.LengthFunction;
import app.passkey.SessionStore;

/**
 * run must be called once on a thread that then serves as the foreground writer; shutdown stops
 * every loop and await joins the threads afterwards.
 */
public final class CacheSocketPool implements Runnable {
    public static final int DEFAULT_FLAGS = 0;
    /**
     * Nanosecond base for the rate math: rates are bytes per second, and updateRate samples at
     * most once per quarter of this.
     */
    public static final long ONE_SECOND_NANOS = TimeUnit.SECONDS.toNanos(1);
    public static final long FIVE_SECONDS_NANOS = ONE_SECOND_NANOS * 5;
    public static final long QUARTER_SECOND_NANOS = TimeUnit.MILLISECONDS.toNanos(250);

    private static final int MAX_OPEN      = 128;
    private static final int MAX_BACKGROUND = 512;
    /**
     * 64 MiB ceiling. submit rejects larger payloads, and an entry of unknown length is charged
     * this much against its lane's in-flight bytes, which exceeds the default maxWindow, so
     * nothing else is dispatched beside it.
     */
    private static final long MAX_PAYLOAD  = 67108864L;

    /**
     * Paths under this prefix get digest verification in recover when the probe has no AssetRef
     * source.
     */
    private static final String BLOB_PREFIX = "cache/obmedex-cache/v1/blobs/";
    /**
     * Read timeout set after connecting; the connect itself is bounded by OPEN_TIMEOUT_MILLIS.
     */
    private static final int READ_TIMEOUT_MILLIS = 65000;
    private static final long OPEN_TIMEOUT_MILLIS = 3000L;

    /**
     * Single monitor for all pool and lane state; every wait in this class is on it, so each
     * change that could unblock a writer, pump or reservation ends with notifyAll.
     */
    public final Object lock = new Object();
    /**
     * One live fetch per path; later requests for that path join its waiters instead of starting a
     * second transfer. Entries are removed with remove(key, value), so a newer entry for the same
     * path is left in place.
     */
    public final HashMap<String, CacheFetch> pendingByKey =
        new HashMap<String, CacheFetch>();
    /**
     * Identity set of every entry still holding resources, walked by clearAll and snapshotHandles.
     */
    public final Set<CacheFetch> allEntries =
        Collections.newSetFromMap(new IdentityHashMap<>());
    public final CacheConnection foreground =
        new CacheConnection(
            16,
            MAX_OPEN,
            true);
    public final CacheConnection background =
        new CacheConnection(
            32,
            MAX_BACKGROUND,
            false);
    /**
     * Completion queues, separate from each lane's dispatch queue: makeReady appends entries whose
     * result is ready, foreground for promoted entries, and pumpQueues drains them.
     */
    public final ArrayDeque<CacheFetch> foregroundQueue =
        new ArrayDeque<CacheFetch>();
    public final ArrayDeque<CacheFetch> backgroundQueue =
        new ArrayDeque<CacheFetch>();
    public final ArrayList<Thread> threads = new ArrayList<Thread>();
    public final SessionStore listener;
    public volatile boolean running = true;
    public volatile boolean started;
    public volatile ToLongFunction sizer = new LengthFunction(1);
    public volatile BooleanSupplier readyCheck = new FalseSupplier();
    public volatile boolean paused;
    /**
     * Bytes reserved by stream for payloads being received on both lanes; releaseBytes returns
     * them.
     */
    public long bufferedBytes;
    /**
     * Admitted requests not yet completed, one per waiter; submit refuses new ones at 4096 and
     * complete decrements.
     */
    public int inFlight;
    /**
     * Cacheable share of inFlight; while it is above zero canDispatch holds back the background
     * lane entirely.
     */
    public int inFlightForeground;
    /**
     * Optional counters set from outside; when one is null, submit skips that accounting.
     */
    public AtomicInteger defaultCounter;
    public AtomicInteger priorityCounter;
    public AtomicInteger prefetches;
    /**
     * Background-class entries being completed right now; pumpQueues takes a background entry only
     * when this is zero, so background completions run one at a time.
     */
    public int backgroundActive;
    /**
     * Background-class share of bufferedBytes, limited by stream to half of maxBytes.
     */
    public long backgroundBytes;
    public final String host = "files.example";
    public final int port = 43592;
    /**
     * Upper bound on the in-flight byte limit computed by canDispatch.
     */
    public long maxWindow = 16777216L;
    /**
     * Receive buffer budget enforced by stream.
     */
    public long maxBytes = 16777216L;

    public CacheSocketPool(SessionStore listener) {
        this.listener = listener;
    }

    // Shifts the progress timestamps of in-flight fetches by the time the reader was stalled.
    public static void accrueWait(final CacheConnection connection) {
        if (connection.stalledSince == 0L) {
            return;
        }
        // Caller holds lock. Example: a stall of 2 s adds 2,000,000,000 ns to the lastProgress of
        // every in-flight fetch on that lane, so time blocked on buffer space does not count as
        // lack of progress; clearing stalledSince stops the same interval being added twice.
        long elapsed = System.nanoTime() - connection.stalledSince;
        for (ArrayDeque<CacheFetch> entries : connection.fetchesByPath.values()) {
            for (CacheFetch pending : entries) {
                pending.lastProgress += elapsed;
            }
        }
        connection.stalledSince = 0L;
    }

    /**
     * Dead threads are pruned first so the list walked by interrupt and await stays small; daemon
     * threads do not keep the JVM alive.
     */
    public final void startThread(final String name, final Runnable task) {
        threads.removeIf(existing -> !existing.isAlive());
        final Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        threads.add(thread);
        thread.start();
    }

    @Override
    public final void run() {
        synchronized (lock) {
            // Only the first call while running starts the helper threads; later or post-shutdown
            // calls return at once. The calling thread is recorded so interrupt and await include
            // it, then it blocks in the foreground writer loop.
            if (started || !running) {
                return;
            }
            started = true;
            threads.add(Thread.currentThread());
            startThread("CacheSocket-background", () -> writeLoop(background));
            startThread("CacheSocket-completion-1", () -> pumpQueues(this));
            startThread("CacheSocket-completion-2", () -> pumpQueues(this));
            startThread("CacheSocket-deadlines", new CacheMonitorTask(this, 2));
        }
        writeLoop(foreground);
    }

    /**
     * Per-lane writer: sleeps until the lane's head entry may be dispatched, ensures a connected
     * reader, moves up to 32 dispatchable entries into the in-flight map under the lock, then
     * writes them outside the lock so socket I/O never blocks submitters or readers.
     */
    public final void writeLoop(final CacheConnection connection) {
        while (running && !Thread.currentThread().isInterrupted()) {
            try {
                synchronized (lock) {
                    // Only the head is tested, so one throttled entry holds back those behind it
                    // and send order on the lane is kept.
                    while (running && (
                            connection.queue.isEmpty()
                                    || !canDispatch(
                                            connection,
                                            connection.queue.peekFirst()))) {
                        lock.wait();
                    }
                    if (!running) {
                        return;
                    }
                }
                // connect reports its own failures through failLane, whose backoff then keeps new
                // work off the lane, so the loop simply retries.
                if (!connect(connection)) {
                    continue;
                }
                final ArrayList<CacheRequest> requests =
                        new ArrayList<CacheRequest>(32);
                final CacheSocketReader activeReader;
                synchronized (lock) {
                    activeReader = connection.reader;
                    // The reader may have been closed between connect and here; the next pass
                    // re-enters connect.
                    if (activeReader == null) {
                        continue;
                    }
                    while (requests.size() < 32
                            && !connection.queue.isEmpty()
                            && canDispatch(connection, connection.queue.peekFirst())) {
                        final CacheFetch entry = connection.queue.removeFirst();
                        // Ordinary entries whose waiters were all cancelled are dropped without
                        // any transfer; probes are always sent.
                        if (!entry.copy
                                && entry.waiters.stream()
                                        .allMatch(waiter -> waiter.done.get())) {
                            pendingByKey.remove(entry.path, entry);
                            allEntries.remove(entry);
                            continue;
                        }
                        // finished marks the entry as sent; cancel and submit use it to tell
                        // queued entries from in-flight ones.
                        entry.finished = true;
                        entry.lastProgress = System.nanoTime();
                        for (CacheRequest waiter : entry.waiters) {
                            System.nanoTime();
                        }
                        // Per-path FIFO of in-flight fetches, so receive, stream and payload match
                        // responses for one path to requests in send order.
                        connection.fetchesByPath
                                .computeIfAbsent(entry.path, ignored -> new ArrayDeque<CacheFetch>())
                                .addLast(entry);
                        connection.inFlight++;
                        // startTime is read as the expected payload length, with non-positive
                        // meaning unknown and charged as MAX_PAYLOAD. Example: a 200,000 byte
                        // entry raises connectedAt by 200,000, and receive later subtracts the
                        // same amount.
                        final long size = entry.startTime;
                        connection.connectedAt +=
                                size <= 0L ? MAX_PAYLOAD : size;
                        // Starts the throughput sampling interval at the first dispatch after the
                        // lane was idle or reset.
                        if (connection.lastRead == 0L) {
                            connection.lastRead = entry.lastProgress;
                        }
                        // A probe sends its own copied request; otherwise the first waiter stands
                        // for every request on the path.
                        requests.add(entry.copy ? entry.request : entry.waiters.get(0));
                    }
                }
                if (!requests.isEmpty()) {
                    activeReader.writeRequests(requests);
                }
            } catch (final InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                return;
            } catch (final IOException error) {
                final CacheSocketReader current;
                synchronized (lock) {
                    current = connection.reader;
                }
                failSocket(current, error);
            } catch (final RuntimeException error) {
                final CacheSocketReader current;
                synchronized (lock) {
                    current = connection.reader;
                }
                failSocket(current, new IOException("cache socket writer failed", error));
            }
        }
    }

    /**
     * Completion worker, two of which run at once: takes ready entries, foreground first, and
     * delivers each waiter's result outside the lock so listener code never stalls lane progress.
     */
    public static void pumpQueues(final CacheSocketPool self) {
        while (self.running && !Thread.currentThread().isInterrupted()) {
            CacheFetch entry = null;
            boolean background = false;
            try {
                synchronized (self.lock) {
                    // Waits while no foreground entry is ready and the background queue is empty
                    // or already being completed by the other worker.
                    while (self.running && (self.foregroundQueue.isEmpty() && (self.backgroundQueue.isEmpty() || self.backgroundActive > 0))) {
                        self.lock.wait();
                    }
                    if (!self.running) {
                        return;
                    }
                    entry = self.foregroundQueue.isEmpty()
                        ? self.backgroundQueue.removeFirst()
                        : self.foregroundQueue.removeFirst();
                    // closing marks an entry promoted to foreground; every other entry counts
                    // toward backgroundActive.
                    background = !entry.closing;
                    if (background) {
                        self.backgroundActive++;
                    }
                }
                // Probe responses go to recover instead of to waiters; the finally block still
                // runs after continue.
                if (entry.copy) {
                    self.recover(entry);
                    continue;
                }
                // Waiters are taken one at a time under the lock, so requests that join during
                // delivery are still served; once the list is empty the path is released and the
                // next request starts a fresh fetch.
                while (true) {
                    CacheRequest request;
                    synchronized (self.lock) {
                        if (entry.waiters.isEmpty()) {
                            self.pendingByKey.remove(entry.path, entry);
                            break;
                        }
                        request = entry.waiters.remove(0);
                    }
                    self.complete(request, entry.data, entry.error, true);
                }
            } catch (final InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                return;
            } finally {
                // Runs after delivery, a probe check or an interrupt. cancelled marks the entry as
                // delivered, after which receive and failLane only release its bytes. Bytes are
                // released before data is cleared because releaseBytes reads data.length.
                if (entry != null) {
                    synchronized (self.lock) {
                        if (background) {
                            self.backgroundActive--;
                        }
                        entry.cancelled = true;
                        if (!entry.finished || entry.failed) {
                            self.releaseBytes(entry);
                            entry.data = null;
                            self.allEntries.remove(entry);
                        }
                        self.lock.notifyAll();
                    }
                }
            }
        }
    }

    /**
     * Returns true when the lane already has a running reader, otherwise opens a socket. The
     * socket is published as secondarySocket before the blocking connect so closeLane, for example
     * during shutdown, can close it and abort the attempt; finally unpublishes it unless it was
     * promoted or already cleared.
     */
    public final boolean connect(final CacheConnection connection) {
        synchronized (lock) {
            if (!running) {
                return false;
            }
            if (connection.reader != null && connection.reader.isRunning()) {
                return true;
            }
        }
        final Socket socket = new Socket();
        synchronized (lock) {
            if (!running) {
                try {
                    socket.close();
                } catch (final IOException ignored) {
                }
                return false;
            }
            connection.secondarySocket = socket;
        }
        try {
            socket.setTcpNoDelay(true);
            socket.setKeepAlive(true);
            socket.connect(
                    new InetSocketAddress(host, port),
                    (int) OPEN_TIMEOUT_MILLIS);
            socket.setSoTimeout(READ_TIMEOUT_MILLIS);
            final CacheSocketReader activeReader = new CacheSocketReader(socket, this);
            // running is checked again because shutdown may have run during the connect. The
            // reader thread starts only after the reader is installed, so laneFor already
            // recognises its callbacks.
            synchronized (lock) {
                if (!running) {
                    socket.close();
                    return false;
                }
                connection.secondarySocket = null;
                connection.primarySocket = socket;
                connection.reader = activeReader;
                startThread(
                        connection.secure
                                ? "CacheSocket-foreground-reader"
                                : "CacheSocket-background-reader",
                        activeReader);
            }
            return true;
        } catch (final IOException error) {
            try {
                socket.close();
            } catch (final IOException ignored) {
            }
            // With no expected reader the failure always applies, closing the lane and scheduling
            // backoff if work was pending.
            failLane(connection, null, error);
            return false;
        } finally {
            synchronized (lock) {
                if (connection.secondarySocket == socket) {
                    connection.secondarySocket = null;
                }
            }
        }
    }

    /**
     * Admits one request, returning false when it is refused. A new path creates a CacheFetch on
     * the lane chosen by cacheable; a known path joins the existing fetch. Each admitted request
     * raises inFlight once, and complete lowers it once.
     */
    public final boolean submit(final CacheRequest request) {
        // Length comes from the attached source when present, otherwise from sizer; non-positive
        // means unknown.
        final long length = request.source == null ? sizer.applyAsLong(request.path) : request.source.length();
        if (length > MAX_PAYLOAD) {
            return false;
        }
        synchronized (lock) {
            // done rejects requests that are already completed or cancelled; 4096 caps outstanding
            // requests.
            if (!running || request.done.get() || inFlight >= 4096) {
                return false;
            }
            CacheFetch entry = pendingByKey.get(request.path);
            // A path with a pending probe takes no other requests until recover removes it.
            if (entry != null && entry.copy) {
                return false;
            }
            if (entry == null) {
                CacheConnection lane = request.cacheable
                        ? foreground
                        : background;
                // Caps distinct pending paths at 2048.
                if (pendingByKey.size() >= 2048) {
                    return false;
                }
                long now = System.nanoTime();
                // retries above zero means the lane failed and has not yet recovered; the
                // triggering request is refused either way.
                if (lane.retries > 0) {
                    // While backing off, only a single recovery probe is queued per lane.
                    if (lane.activeFetch == null && now >= lane.lastWrite) {
                        final CacheRequest copy =
                                new CacheRequest(request.path, request.cacheable);
                        copy.attachSource(request.source);
                        final CacheFetch fallback =
                                new CacheFetch(copy, length > 0L ? length : -1L, lane, true);
                        lane.activeFetch = fallback;
                        pendingByKey.put(fallback.path, fallback);
                        allEntries.add(fallback);
                        lane.queue.addLast(fallback);
                        lock.notifyAll();
                    }
                    return false;
                }
                if (now < lane.lastWrite) {
                    return false;
                }
                // The admitted flag stops one request object from being admitted twice, which
                // would count it twice in inFlight.
                if (!request.admitted.compareAndSet(false, true)) {
                    return false;
                }
                entry = new CacheFetch(request, length <= 0L ? -1L : length, lane);
                pendingByKey.put(entry.path, entry);
                allEntries.add(entry);
                lane.queue.addLast(entry);
            } else {
                if (!request.admitted.compareAndSet(false, true)) {
                    return false;
                }
                entry.waiters.add(request);
                // A cacheable request promotes a background fetch once. A fetch not yet sent moves
                // to the head of the foreground lane; one already answered moves from the
                // background to the foreground completion queue; one in flight keeps its lane but
                // gets the larger buffer bound in stream.
                if (request.cacheable && !entry.closing) {
                    entry.closing = true;
                    if (!entry.finished && !entry.fromCache) {
                        entry.connection.queue.remove(entry);
                        entry.connection = foreground;
                        entry.connection.queue.addFirst(entry);
                    } else if (entry.fromCache && backgroundQueue.remove(entry)) {
                        foregroundQueue.addLast(entry);
                    }
                }
            }
            inFlight++;
            if (request.cacheable) {
                inFlightForeground++;
            }
            if (request.future == null) {
                final AtomicInteger accounting =
                        request.group == 4 && request.cacheable
                                ? priorityCounter
                                : defaultCounter;
                // attempts remembers which counter complete must decrement.
                if (accounting != null) {
                    accounting.incrementAndGet();
                    request.attempts = accounting;
                }
                if (request.group == 1
                        && request.cacheable
                        && !request.prefetch
                        && prefetches != null) {
                    // The visibility check looks up index - 1 in ModelData.definitionCache; strict makes
                    // complete undo the prefetches increment.
                    final int model = request.index - 1;
                    final HashMap<?, ?> visible = ModelData.definitionCache;
                    // The request is marked strict and counted only when that definition is
                    // already cached.
                    if (visible != null && visible.get(Integer.valueOf(model)) != null) {
                        request.strict = true;
                        prefetches.incrementAndGet();
                    }
                }
            }
            if (entry.finished) {
                System.nanoTime();
            }
            lock.notifyAll();
            return true;
        }
    }

    /**
     * Blocking fetch returning the payload, or null when refused, failed or unanswered within 15
     * s. complete fills the future with null on error, so null covers server errors too; timeouts
     * and interrupts cancel the request to release its slot.
     */
    public final byte[] fetchBlocking(final String path, final boolean cacheable) {
        final CacheRequest request = new CacheRequest(path, cacheable);
        if (!submit(request)) {
            return null;
        }
        try {
            return (byte[]) request.future.get(15L, TimeUnit.SECONDS);
        } catch (final InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            cancel(request);
            return null;
        } catch (final ExecutionException | TimeoutException error) {
            cancel(request);
            return null;
        }
    }

    /**
     * Decides whether entry may join the lane's in-flight set. An idle lane always takes one
     * request; beyond that the entry needs a known length and a measured rate, and in-flight bytes
     * must stay within rate times 1 for foreground or 0.2 for background, capped at maxWindow.
     * Example: at 2,000,000 B/s a background lane allows 400,000 bytes, so 300,000 in flight plus
     * a 150,000 byte entry is refused, while a foreground lane would accept it.
     */
    public final boolean canDispatch(final CacheConnection connection, final CacheFetch entry) {
        // The background lane yields entirely while foreground requests are outstanding or the
        // pool is paused.
        if (!running || (!connection.secure && (inFlightForeground > 0 || paused))) {
            return false;
        }
        if (connection.inFlight >= connection.window) {
            connection.throttled = true;
            return false;
        }
        if (connection.inFlight == 0) {
            return true;
        }
        final double rate = connection.rate;
        // After failLane resets rate to zero, the lane runs one request at a time until updateRate
        // measures it again.
        if (entry.startTime < 0L || rate <= 0.0 || connection.connectedAt < 0L) {
            return false;
        }
        final double coeff;
        coefficient: {
            if (connection.secure) {
                coeff = 1d;
                break coefficient;
            }
            coeff = 0.2d;
        }
        final long limit = Math.min(maxWindow, Math.max(1L, (long) (rate * coeff)));
        if (connection.connectedAt + entry.startTime > limit) {
            connection.throttled = true;
            return false;
        }
        return true;
    }

    /**
     * Completes the request with no data and no listener callback, and a future with null. The
     * shared fetch is dropped only once every waiter is done; an unsent fetch also leaves its lane
     * queue, while one in flight stays in fetchesByPath so its response can still be matched.
     */
    public final void cancel(final CacheRequest request) {
        synchronized (lock) {
            complete(request, null, null, false);
            final CacheFetch entry = pendingByKey.get(request.path);
            if (entry != null && entry.waiters.stream().allMatch(waiter -> waiter.done.get())) {
                pendingByKey.remove(entry.path, entry);
                if (!entry.finished) {
                    entry.connection.queue.remove(entry);
                    allEntries.remove(entry);
                }
            }
            lock.notifyAll();
        }
    }

    /**
     * Does nothing on a second call. Clearing running and closing both lanes before notifyAll lets
     * every waiting writer, pump and reservation see the stop and exit; clearAll completes
     * outstanding requests with null.
     */
    public final void shutdown() {
        synchronized (lock) {
            if (!running) {
                Collections.emptyList();
                return;
            }
            snapshotHandles();
            running = false;
            closeLane(foreground);
            closeLane(background);
            clearAll();
            lock.notifyAll();
        }
    }

    /**
     * Takes a full response for path from a reader. The oldest in-flight fetch for the path is
     * removed, the lane's count and bytes drop, and a non-probe response clears backoff. A null
     * payload or the one-byte sentinel becomes an error, and either way the entry goes to
     * completion. A reader no longer attached to a lane is ignored.
     */
    public final void receive(final CacheSocketReader reader, final String path, final byte[] payload) {
        final CacheConnection connection;
        final CacheFetch entry;
        synchronized (lock) {
            connection = laneFor(reader);
            if (connection == null) {
                return;
            }
            final ArrayDeque<CacheFetch> entries = connection.fetchesByPath.get(path);
            if (entries == null || entries.isEmpty()) {
                return;
            }
            entry = entries.removeFirst();
            // failed marks the entry as off the wire; pumpQueues and failLane rely on it.
            entry.failed = true;
            if (entries.isEmpty()) {
                connection.fetchesByPath.remove(path);
            }
            connection.inFlight--;
            final long size = entry.startTime;
            connection.connectedAt -=
                    size <= 0L ? MAX_PAYLOAD : size;
            if (!entry.copy) {
                connection.retries = 0;
                connection.lastWrite = 0L;
            }
            final long now = System.nanoTime();
            connection.windowStart = now;
            // A single byte 0 is the server's "missing" sentinel.
            if (connection.secure
                    && connection.rate <= 0.0
                    && !entry.copy
                    && !entry.fromCache
                    && payload != null
                    && (payload.length != 1 || payload[0] != 0)) {
                updateRate(connection, now, true);
            }
            if (!entry.fromCache) {
                entry.data = payload;
                if (payload == null
                        || payload.length == 1 && payload[0] == 0) {
                    entry.error = new IOException("cache socket returned missing sentinel");
                }
                makeReady(entry);
            } else {
                // An entry already handed to completion only returns its reserved bytes, and is
                // forgotten if it was already delivered.
                releaseBytes(entry);
                if (entry.cancelled) {
                    allEntries.remove(entry);
                }
            }
            lock.notifyAll();
        }
    }

    /**
     * Reports a reader failure; a reader no longer serving a lane changes nothing.
     */
    public final void failSocket(final CacheSocketReader reader, final IOException error) {
        synchronized (lock) {
            final CacheConnection connection = laneFor(reader);
            if (connection != null) {
                failLane(connection, reader, error);
            }
        }
    }

    // Reserves buffer space for an incoming payload, blocking the reader until it fits.
    public final boolean stream(
            final CacheSocketReader reader,
            final String path,
            final int length) throws IOException {
        // Returns false when the head fetch is already complete, reserving nothing. Otherwise it
        // checks the response, waits for room and allocates entry.data of exactly length bytes,
        // which payload returns. An IOException signals a protocol or lifecycle failure for this
        // reader.
        synchronized (lock) {
            final CacheConnection connection = laneFor(reader);
            if (connection == null) {
                throw new IOException("stale cache socket");
            }
            final ArrayDeque<CacheFetch> entries = connection.fetchesByPath.get(path);
            if (entries == null || entries.isEmpty()) {
                throw new IOException("unsolicited cache response");
            }
            final CacheFetch entry = entries.peekFirst();
            if (entry.fromCache) {
                return false;
            }
            final long expected = entry.startTime;
            // A length of 1 is always accepted as a possible missing sentinel; an unknown expected
            // length accepts any size.
            if (expected > 0L && length != expected && length != 1) {
                throw new IOException("cache response differs from manifest length");
            }
            final boolean background = !entry.closing;
            // Example with maxBytes at 16 MiB: background payloads are bounded by 8 MiB. A 10 MiB
            // background payload waits until nothing else is buffered; a 3 MiB one waits while
            // backgroundBytes exceeds 5 MiB or total buffered bytes exceed 13 MiB.
            final long bound =
                    background ? maxBytes / 2L : maxBytes;
            try {
                // An oversized payload is admitted only into an empty buffer, so one large
                // response can still proceed instead of never fitting.
                while (running && (length > bound
                        ? bufferedBytes != 0L
                        : bufferedBytes + length > maxBytes
                                || background
                                && backgroundBytes + length > bound)) {
                    // stalledSince records when this stall began; accrueWait in finally shifts
                    // progress times by its length even if the wait is interrupted.
                    if (connection.stalledSince == 0L) {
                        connection.stalledSince = System.nanoTime();
                    }
                    lock.wait();
                }
            } catch (final InterruptedException error) {
                Thread.currentThread().interrupt();
                throw new IOException("cache receive interrupted", error);
            } finally {
                accrueWait(connection);
            }
            // The lane may have failed or the pool stopped during the wait, which voids the entry
            // the reservation was for.
            if (!running || laneFor(reader) != connection) {
                throw new IOException("cache transport stopped");
            }
            bufferedBytes += length;
            if (background) {
                backgroundBytes += length;
            }
            entry.stored = true;
            // lastBytes records the background share so releaseBytes subtracts exactly what was
            // added.
            entry.lastBytes = background ? length : 0L;
            entry.data = new byte[length];
            return true;
        }
    }

    /**
     * Maps a reader to the lane it serves now; a reader replaced by a reconnect maps to null,
     * which turns its callbacks into no-ops or errors.
     */
    public final CacheConnection laneFor(final CacheSocketReader reader) {
        if (reader == null) {
            return null;
        }
        if (foreground.reader == reader) {
            return foreground;
        }
        return background.reader == reader ? background : null;
    }

    /**
     * Adds bytes read on the lane to idleSince and takes a rate sample when one is due.
     */
    public final void acknowledge(final CacheSocketReader reader, final int bytes) {
        synchronized (lock) {
            final CacheConnection connection = laneFor(reader);
            if (connection != null) {
                connection.idleSince += bytes;
                updateRate(connection, System.nanoTime(), false);
            }
        }
    }

    /**
     * Turns the bytes counted in idleSince since lastRead into bytes per second. Normal calls
     * sample at most every 250 ms; a forced call runs only for the foreground lane's first
     * measurement. rate is the lower of the sample and a 0.75/0.25 moving average, so it drops at
     * once but rises slowly. Example: 500,000 bytes in 250 ms is 2,000,000 B/s; with a prior
     * average of 1,000,000, average and rate become 1,250,000.
     */
    public final void updateRate(final CacheConnection connection, final long now, final boolean force) {
        final boolean acknowledgement =
                force
                        && connection.secure
                        && connection.rate <= 0.0
                        && connection.lastRead > 0L
                        && now > connection.lastRead
                        && connection.idleSince > 0L;
        if (force && !acknowledgement) {
            return;
        }
        // Nothing to measure before the first dispatch starts an interval.
        if (connection.lastRead == 0L) {
            return;
        }
        final long elapsed = now - connection.lastRead;
        if (elapsed < ONE_SECOND_NANOS / 4L && !acknowledgement) {
            return;
        }
        if (connection.idleSince > 0L) {
            final double observed =
                    connection.idleSince
                            * (double) ONE_SECOND_NANOS
                            / elapsed;
            connection.smoothedRate =
                    connection.smoothedRate == 0.0
                            ? observed
                            : connection.smoothedRate * 0.75 + observed * 0.25;
            connection.rate =
                    Math.min(observed, connection.smoothedRate);
            // A new rate can raise the canDispatch limit, so writers are woken.
            lock.notifyAll();
        }
        // Resets after every sample, even one with no bytes, so each interval starts fresh.
        connection.idleSince = 0L;
        connection.lastRead = now;
    }

    /**
     * Finishes one request exactly once: the done flag turns repeat calls into no-ops, so counters
     * drop once. A future gets the payload, or null on error. Listener callbacks run only for
     * asynchronous calls, after the synchronized block; a throwing listener is logged and the pump
     * continues.
     */
    public final void complete(
            final CacheRequest request,
            final byte[] payload,
            final IOException error,
            final boolean asynchronous) {
        synchronized (lock) {
            if (!request.done.compareAndSet(false, true)) {
                return;
            }
            inFlight--;
            if (request.cacheable) {
                inFlightForeground--;
            }
            if (request.attempts != null) {
                request.attempts.decrementAndGet();
            }
            if (request.strict && !request.prefetch && prefetches != null) {
                prefetches.decrementAndGet();
            }
            lock.notifyAll();
        }
        if (request.future != null) {
            request.future.complete(error == null ? payload : null);
            return;
        }
        if (!asynchronous || listener == null) {
            return;
        }
        try {
            if (error == null && payload != null) {
                listener.onSocketData(request, payload);
            } else {
                listener.onSocketError(request, error);
            }
        } catch (final RuntimeException error2) {
            System.err.println(
                    "[CacheSocket] completion failed: "
                            + error2.getMessage());
        }
    }

    /**
     * Caller holds lock. Marks the result as ready and routes the entry to a completion queue by
     * whether it was promoted.
     */
    public final void makeReady(final CacheFetch entry) {
        entry.fromCache = true;
        if (entry.closing) {
            foregroundQueue.addLast(entry);
        } else {
            backgroundQueue.addLast(entry);
        }
        lock.notifyAll();
    }

    /**
     * Checks a probe's response outside the lock: it must be a real payload that passes the
     * source's head check, and a blob path without a source must also match its digest. Success
     * reopens the lane only if its reader still runs; failure goes through failLane, raising the
     * backoff. The probe leaves pendingByKey either way.
     */
    public final void recover(final CacheFetch entry) {
        IOException error = entry.error;
        final byte[] payload = entry.data;
        final AssetRef blob = entry.request.source;
        verified: {
            if (error == null) {
                if (payload != null
                        && (payload.length != 1 || payload[0] != 0)
                        && (blob == null || blob.verifyHead(payload))) {
                    if (blob != null || !entry.path.startsWith(BLOB_PREFIX)) {
                        break verified;
                    }
                    final String path = entry.path;
                    final PerThreadSlot digest = ContiguousCache.DIGESTS;
                    // Blob paths carry the payload's hex digest between the prefix and ".lz4".
                    if (path != null
                            && path.startsWith(BLOB_PREFIX)
                            && path.endsWith(".lz4")
                            && payload.length >= 13
                            && payload.length <= MAX_PAYLOAD
                            && ArchiveCodec.isArchive(payload)) {
                        final String hash = path.substring(BLOB_PREFIX.length(), path.length() - 4);
                        if (hash.matches("[0-9a-f]{64}")) {
                            final long declared = ArchiveCodec.readUnsignedInt(4, payload);
                            final long body = ArchiveCodec.readUnsignedInt(8, payload);
                            if (declared <= MAX_PAYLOAD
                                    && body == payload.length - 12L
                                    && body > 0L
                                    && GenerationCache.sha256Hex(payload).equals(hash)) {
                                break verified;
                            }
                        }
                    }
                }
                error = new IOException("invalid cache recovery response");
            }
        }
        synchronized (lock) {
            final CacheConnection connection = entry.connection;
            // A probe already replaced by failLane or shutdown no longer controls the lane, so its
            // outcome is ignored.
            if (running && connection.activeFetch == entry) {
                if (error != null) {
                    failLane(
                            connection,
                            connection.reader,
                            new IOException("cache recovery failed", error));
                } else {
                    final CacheSocketReader current = connection.reader;
                    if (current != null && current.isRunning()) {
                        connection.activeFetch = null;
                        connection.retries = 0;
                        connection.lastWrite = 0L;
                        System.err.println(
                                "[CacheSocket] "
                                        + host + ":" + port + " "
                                        + (connection.secure
                                                ? "foreground"
                                                : "background")
                                        + " recovered; primary resumed");
                    }
                }
            }
            pendingByKey.remove(entry.path, entry);
            lock.notifyAll();
        }
    }

    /**
     * Caller holds lock. Returns what stream reserved, and the stored flag turns a second call
     * into a no-op. Must run before entry.data is cleared, since the total is taken from its
     * length.
     */
    public final void releaseBytes(final CacheFetch entry) {
        if (!entry.stored) {
            return;
        }
        bufferedBytes -=
                entry.data == null ? 0L : entry.data.length;
        backgroundBytes -= entry.lastBytes;
        entry.stored = false;
        entry.lastBytes = 0L;
        lock.notifyAll();
    }

    /**
     * Tears down a lane after a socket or probe failure; a failure from a reader already replaced
     * is ignored. Backoff is scheduled only when the lane had queued, in-flight or probe work.
     * Every queued and in-flight fetch then fails with error and goes to completion, and the
     * lane's window and rate state are cut back.
     */
    public final void failLane(
            final CacheConnection connection,
            final CacheSocketReader expected,
            final IOException error) {
        synchronized (lock) {
            if (expected != null && expected != connection.reader) {
                return;
            }
            boolean recover =
                    connection.inFlight > 0
                            || !connection.queue.isEmpty()
                            || connection.activeFetch != null;
            closeLane(connection);
            connection.activeFetch = null;
            if (running && recover) {
                // Exponential backoff in seconds, capped at 8.
                connection.retries = Math.min(10, connection.retries + 1);
                // 1 s after the first failure, 2 s for retries 2 to 4, 4 s for 5 to 9, 8 s at the
                // cap of 10. lastWrite becomes the deadline before which submit refuses the lane
                // and queues no probe.
                final int delay =
                        connection.retries < 2
                                ? 1
                                : connection.retries < 5
                                        ? 2
                                        : connection.retries < 10
                                                ? 4
                                                : 8;
                connection.lastWrite =
                        System.nanoTime() + delay * ONE_SECOND_NANOS;
                System.err.println(
                        "[CacheSocket] "
                                + host + ":" + port + " "
                                + (connection.secure
                                        ? "foreground"
                                        : "background")
                                + " unavailable: "
                                + error.getClass().getSimpleName()
                                + "; fallback=HTTPS backoff="
                                + delay + "s");
            }
            // An identity set so each entry is failed once even if it appears both queued and in
            // flight.
            final Set<CacheFetch> failed =
                    Collections.newSetFromMap(new IdentityHashMap<>());
            failed.addAll(connection.queue);
            connection.queue.clear();
            for (ArrayDeque<CacheFetch> entries : connection.fetchesByPath.values()) {
                failed.addAll(entries);
            }
            connection.fetchesByPath.clear();
            connection.inFlight = 0;
            connection.connectedAt = 0L;
            for (CacheFetch entry : failed) {
                entry.failed = true;
                // Entries already in completion keep their result; delivered ones just return
                // their bytes.
                if (!entry.fromCache) {
                    entry.error = error;
                    pendingByKey.remove(entry.path, entry);
                    makeReady(entry);
                } else if (entry.cancelled) {
                    releaseBytes(entry);
                    allEntries.remove(entry);
                }
            }
            // Example: a window of 16 drops to 8 and never goes below 1; with rate cleared,
            // dispatch restarts one request at a time.
            connection.window = Math.max(1, connection.window / 2);
            connection.smoothedRate = 0.0;
            connection.rate = 0.0;
            connection.stalledSince = 0L;
            connection.idleSince = 0L;
            connection.lastRead = 0L;
            lock.notifyAll();
        }
    }

    /**
     * Caller holds lock. Detaches reader and sockets before closing them so laneFor no longer
     * matches the old reader; closing the sockets makes blocked reads and pending connects fail.
     */
    public static void closeLane(final CacheConnection connection) {
        final CacheSocketReader current = connection.reader;
        final Socket primary = connection.primarySocket;
        final Socket secondary = connection.secondarySocket;
        connection.reader = null;
        connection.secondarySocket = null;
        connection.primarySocket = null;
        if (current != null) {
            current.running = false;
            try {
                current.socket.close();
            } catch (final IOException ignored) {
            }
        }
        if (primary != null) {
            try {
                primary.close();
            } catch (final IOException ignored) {
            }
        }
        if (secondary != null && secondary != primary) {
            try {
                secondary.close();
            } catch (final IOException ignored) {
            }
        }
    }

    /**
     * Caller holds lock. Completes every waiter with null and no listener callback, returns
     * reserved bytes, and empties all queues and lane bookkeeping.
     */
    public final void clearAll() {
        for (CacheFetch entry : new ArrayList<>(allEntries)) {
            for (CacheRequest request : entry.waiters) {
                complete(request, null, null, false);
            }
            releaseBytes(entry);
        }
        allEntries.clear();
        pendingByKey.clear();
        foreground.queue.clear();
        background.queue.clear();
        background.activeFetch = null;
        foreground.activeFetch = null;
        foreground.fetchesByPath.clear();
        background.fetchesByPath.clear();
        background.inFlight = 0;
        foreground.inFlight = 0;
        background.connectedAt = 0L;
        foreground.connectedAt = 0L;
        foregroundQueue.clear();
        backgroundQueue.clear();
        lock.notifyAll();
    }

    /**
     * Collects each distinct CacheFile attached to a still-pending request, in first-seen order,
     * as a copy made under the lock.
     */
    public final ArrayList<CacheFile> snapshotHandles() {
        final ArrayList<CacheFile> handles;
        synchronized (lock) {
            final Set<CacheFile> unique = new LinkedHashSet<CacheFile>();
            for (final CacheFetch entry : allEntries) {
                for (final CacheRequest request : entry.waiters) {
                    if (!request.done.get()) {
                        final CacheFile handle = request.listener;
                        if (handle != null) {
                            unique.add(handle);
                        }
                    }
                }
            }
            handles = new ArrayList<CacheFile>(unique);
        }
        return handles;
    }

    /**
     * Returns the buffer stream reserved for the oldest in-flight fetch on path; an IOException
     * means a lane failure or shutdown dropped that reservation.
     */
    public final byte[] payload(final CacheSocketReader reader, final String path)
            throws IOException {
        synchronized (lock) {
            final CacheConnection connection = laneFor(reader);
            final ArrayDeque<CacheFetch> entries =
                    connection == null
                            ? null
                            : connection.fetchesByPath.get(path);
            if (entries == null
                    || entries.isEmpty()
                    || entries.peekFirst().data == null) {
                throw new IOException("cache payload reservation vanished");
            }
            return entries.peekFirst().data;
        }
    }

    /**
     * Copies the thread list under the lock and passes each thread to CacheNetwork.cancelOwner
     * outside it.
     */
    public final void interrupt() {
        final ArrayList<Thread> current;
        synchronized (lock) {
            current = new ArrayList<Thread>(threads);
        }
        for (final Thread thread : current) {
            CacheNetwork.cancelOwner(thread);
        }
    }

    /**
     * Joins pool threads after shutdown. Calling it while running, or from a pool thread that
     * would wait on itself, is rejected. Each thread is joined in 100 ms slices, with cancelOwner
     * repeated between them until it ends.
     */
    public final void await() throws InterruptedException {
        final ArrayList<Thread> current;
        synchronized (lock) {
            if (running) {
                throw new IllegalStateException(
                        "cache transport is still active");
            }
            if (threads.contains(Thread.currentThread())) {
                throw new IllegalStateException(
                        "cache transport cannot join its own callback");
            }
            current = new ArrayList<Thread>(threads);
        }
        for (final Thread thread : current) {
            while (thread.isAlive()) {
                CacheNetwork.cancelOwner(thread);
                thread.join(100L);
            }
        }
    }

}
