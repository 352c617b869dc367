/*
 * Tracks one account's device sign-in and character list for the login screen, running network
 * work on a single-thread executor and exposing state through volatile fields and snapshot(). The
 * state moves between idle, authenticating, waiting on a pairing code and authorized, driven by
 * signIn, signOut, expirePending and checkExpiry. A generation counter, incremented under lock
 * whenever sign-in is torn down or restarted, lets work that captured an older value detect that
 * it is stale, as fetchToken does. Each checkExpiry call drains callbacks queued by postDeferred,
 * ends expired sessions and re-dispatches retries once the delay set by backOff has passed.
 */
package app.session;

import app.buffer.JsonNode;
import app.buffer.OffsetTable;
import app.cache.contiguous.DaemonThreadFactory;
import app.client.BackgroundJob;
import app.client.GameClient;
import app.collect.DigestWriter;
import app.signin.ComponentRef;
import app.tasks2.TokenResult;
import auth.AccountClient;
import credentials.playservices.tasks.TaskDispatcher;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public final class LinkSession {
  private static final long RETRY_INITIAL_MS = 5000;
  private static final long RETRY_MAX_MS = 30000;
  private static final int RETRY_MAX_EXPONENT = 3;
  private static final int WORKER_QUEUE_CAPACITY = 12;
  private static final int
      STATE_IDLE = 1,
      STATE_AUTHENTICATING = 2,
      STATE_WAITING = 3,
      STATE_AUTHORIZED = 4;
  public final AccountClient host;
  public final DigestWriter store;
  public final UUID accountId;
  public final ComponentRef reporter;
  public final SystemClock2 clock;
  /**
   * One thread, so tasks queued here run one at a time in submission order.
   */
  public final ExecutorService executor =
      Executors.newSingleThreadExecutor(new DaemonThreadFactory(2));
  /**
   * One thread with a 12-slot bounded queue; under ThreadPoolExecutor's default policy a
   * submission that finds the queue full is rejected with RejectedExecutionException.
   */
  public final ThreadPoolExecutor worker =
      new ThreadPoolExecutor(
          1,
          1,
          0,
          TimeUnit.MILLISECONDS,
          new ArrayBlockingQueue<>(WORKER_QUEUE_CAPACITY),
          new DaemonThreadFactory(3));
  public final ConcurrentHashMap.KeySetView<Long, Boolean> pendingCharacterIds =
      ConcurrentHashMap.newKeySet();
  public final ConcurrentLinkedQueue<Runnable> deferredTasks = new ConcurrentLinkedQueue<>();
  public final ConcurrentHashMap<String, String> tokenCache = new ConcurrentHashMap<>();
  public final Object lock = new Object();
  public volatile boolean authorized;
  /**
   * A plain HashSet: CharacterTask adds to it inside synchronized on this session, and snapshot
   * copies it under the same monitor.
   */
  public final HashSet<Long> claimedIds = new HashSet<>();
  public volatile DeviceAuthorization session;
  public DeviceAuthorization
      cachedSession,
      pendingSession;
  public volatile TokenResult lastResult;
  /**
   * Incremented under lock by signOut, expirePending and retryIfIdle; work compares its captured
   * copy against this to tell whether it has been overtaken.
   */
  public volatile long generation;
  public long nextRetryTime;
  public int retryCount;
  public String lastMessage = "";
  public volatile int state = STATE_IDLE;
  public volatile List<AccountEntry> characters = Collections.emptyList();
  public volatile String statusMessage = "";
  /**
   * While true, checkExpiry dispatches no retry; the constructor, checkExpiry and retryIfIdle set
   * it before queuing work, and signOut and expirePending clear it.
   */
  public volatile boolean idle;
  public boolean connecting;
  public boolean charactersLoaded;
  public boolean loadInProgress;
  public boolean pendingReload;

  public LinkSession(
      AccountClient sceneContext,
      DigestWriter provisioningStore,
      UUID activeAccountId,
      ComponentRef startWebAuth) {

    this.host = sceneContext;
    this.store = provisioningStore;
    this.accountId = activeAccountId;
    this.reporter = startWebAuth;
    this.clock = new SystemClock2();

    idle = true;
    long initialGeneration = generation;
    // The startup task carries the generation as of construction, so a signOut before it runs
    // leaves that value stale.
    executor.execute(new SessionTask(this, provisioningStore, activeAccountId, initialGeneration));
  }

  /**
   * Trims, lowercases with the root locale and turns spaces and hyphens into underscores: " My
   * Realm-1 " becomes "my_realm_1".
   */
  public static String normalizeKey(String loginToken) {
    return loginToken.trim().toLowerCase(Locale.ROOT).replace(' ', '_').replace('-', '_');
  }

  /** Only service and connection-loss failures carry a message meant for the user. */
  public static String messageFor(IOException failure) {
    String message = failure instanceof AccountServiceException || failure instanceof ConnectionLostException
        ? failure.getMessage()
        : "Connection interrupted. Check your connection and try again.";
    return message;
  }

  public static boolean isAuthFailure(IOException e) {
    boolean result = false;
    // Only a service exception with status 401 or 403 counts; connection loss and any other
    // IOException give false.
    if (e instanceof AccountServiceException exception) {
      int code = exception.statusCode;
      if (code == 401 || code == 403) {
        result = true;
      }
    }
    return result;
  }

  /**
   * Connection loss is never retried; a service error is retried only for 408, 429 or any status
   * of 500 and up; every other IOException is retried.
   */
  public static boolean isRetryable(IOException error) {
    boolean result = true;
    if (error instanceof ConnectionLostException) {
      result = false;
    } else if (error instanceof AccountServiceException e) {
      int status = e.statusCode;
      result = status == HttpURLConnection.HTTP_CLIENT_TIMEOUT
          || status == 429
          || status >= HttpURLConnection.HTTP_INTERNAL_ERROR;
    }
    return result;
  }

  public synchronized String formatPairingCode() {
    // Splits the user code after its fourth character, so "ABCDEFGH" shows as "ABCD EFGH"; the
    // code must have at least four characters.
    return pendingSession == null
        ? ""
        : pendingSession.userCode.substring(0, 4) + ' ' + pendingSession.userCode.substring(4);
  }

  /** Caches the last ticket's channel under the normalized key. */
  public void rememberResult(String key) {
    TokenResult value = lastResult;
    if (value != null) {
      tokenCache.put(normalizeKey(key), (String) value.channelId);
    }
  }

  /** Stores the new session, starts telemetry, saves the session and loads the characters. */
  public void signIn(DeviceAuthorization newSession) {
    // Published before telemetry starts, so a telemetry failure caught below leaves the sign-in in
    // place.
    session = newSession;
    AccountClient sceneContext = host;
    synchronized (GameClient.class) {
      // Any previous logger is stopped before a new one is built, and the catch stops it again so
      // a partly built logger is not left running.
      GameClient.stopTelemetry();
      try {
        GameClient.prepareTelemetry();
        JsonNode launchState = new JsonNode(1);
        String platform = OffsetTable.pageSource != null ? "android" : "desktop";
        launchState.put(new JsonNode(platform), "platform");
        launchState.put(
          new JsonNode(RemoteLogger.redact(GameClient.clientVersion, 16)), "client_version");
        launchState.put(
          new JsonNode(
            RemoteLogger.redact(
          System.getProperty("os.name"), 64)),
            "os_name");
        launchState.put(
      new JsonNode(
        RemoteLogger.redact(System.getProperty("os.version"), 64)),
            "os_version");
        launchState.put(
          new JsonNode(
        RemoteLogger.redact(
          System.getProperty("java.version"), 32)),
            "java_version");
        // Heap in MiB, capped at 1048576; Runtime.maxMemory returns Long.MAX_VALUE when there is
        // no limit, which the cap turns into 1048576.
        launchState.put(
          new JsonNode(
        Math.min(
          1024 * 1024,
          Runtime.getRuntime().maxMemory() / (1024 * 1024))),
            "heap_mb");
        // Clamped to 0..32768, so a width of -1 is reported as 0.
        launchState.put(
          new JsonNode(
        (long) Math.min(32768, Math.max(0, GameClient.screenWidth))),
            "screen_width");
        launchState.put(
          new JsonNode(
        (long) Math.min(32768, Math.max(0, GameClient.screenHeight))),
            "screen_height");
        // Boolean.getBoolean is true only when that system property equals "true", ignoring case.
        launchState.put(
          new JsonNode(
        Boolean.getBoolean("obmedex.launcher.attached")
          ? "launcher"
          : "standalone"),
            "connection_mode");
        GameClient.telemetry =
            new RemoteLogger(sceneContext, newSession, launchState);
        GameClient.telemetry.startWorker();
      } catch (Exception ignored) {
        GameClient.stopTelemetry();
      }
    }

    cachedSession = null;
    pendingSession = null;
    state = STATE_AUTHORIZED;
    statusMessage = "";
    clearStatus();
    charactersLoaded = false;

    // Generation, the prior authorized flag and the store's save counter are captured now; because
    // the executor is single-threaded, this save runs before the fetch startLoad queues next.
    long saveGeneration = generation;
    boolean preserveIdle = authorized;
    long saveWriteGeneration = ((AtomicLong) store.saveCounter).get();
    executor.execute(new SessionSaveTask(this, saveGeneration, preserveIdle, newSession, saveWriteGeneration));
    startLoad();
  }

  /**
   * Removes both authorization tokens, cancels pending work, and returns the screen to sign-in
   * mode.
   */
  public void signOut() {
    synchronized (lock) {
      // Bumped under lock together with the session teardown, so any generation captured before
      // this point no longer matches.
      generation++;
      session = null;
      GameClient.stopTelemetry();
      cachedSession = null;
      store.reset();
    }
    lastResult = null;
    tokenCache.clear();
    pendingSession = null;
    characters = Collections.emptyList();
    // Only tasks still waiting in the worker queue are dropped; one already running carries on.
    worker.getQueue().clear();
    pendingCharacterIds.clear();
    connecting = loadInProgress = pendingReload = false;
    claimedIds.clear();
    charactersLoaded = false;
    nextRetryTime = 0;
    // idle false with STATE_IDLE is the exact condition retryIfIdle needs to start a new sign-in.
    idle = false;
    authorized = false;
    state = STATE_IDLE;
    statusMessage = "";
    clearStatus();
  }

  /**
   * Coalesces loads: a call while a fetch is in flight queues nothing and only sets pendingReload;
   * with no session it does nothing.
   */
  public synchronized void startLoad() {
    DeviceAuthorization authorized = session;
    if (authorized == null) {
      return;
    }
    boolean alreadyLoading = loadInProgress;
    if (alreadyLoading) {
      pendingReload = true;
      return;
    }
    loadInProgress = true;
    long requestGeneration = generation;
    executor.execute(
        new SessionFetchTask(this, authorized, requestGeneration, 1));
  }

  /**
   * The exponent stops at 3 and the delay at 30 s: retryCount 0, 1, 2 give 5, 10 and 20 s, and 3
   * or more give min(40, 30) = 30 s.
   */
  public void backOff(String message) {
    int effectiveExp = Math.min(retryCount, RETRY_MAX_EXPONENT);
    long delay = Math.min(RETRY_MAX_MS, RETRY_INITIAL_MS << effectiveExp);
    retryCount++;
    clock.getClass();
    nextRetryTime = System.currentTimeMillis() + delay;
    lastMessage = message;
    statusMessage = message;
  }

  public void clearStatus() {
    retryCount = 0;
    // The status is cleared only while it still shows the backoff message: after
    // backOff("Offline") both read "Offline", so the status empties, but a message set later by
    // other code survives.
    boolean statusMatches = statusMessage.equals(lastMessage);
    statusMessage = statusMatches ? "" : statusMessage;
    lastMessage = "";
  }

  /**
   * Drops the cached channel for the normalized key and the last ticket, so the next fetchToken
   * sends no cached channel.
   */
  public void forgetResult(String key) {
    tokenCache.remove(normalizeKey(key));
    lastResult = null;
  }

  /** Caches the last ticket's channel and queues a follow-up for the current generation. */
  public void rememberAndDefer(String key) {
    rememberResult(key);
    postDeferred(generation, new SessionCallback(this, 2));
  }

  /**
   * Falls back to the cached session, so a sign-in still authenticating is also deleted.
   */
  public synchronized void restart() {
    DeviceAuthorization target = session;
    if (target == null) {
      target = cachedSession;
    }
    // One deadline 1.5 s ahead, in System.nanoTime units, shared by closing telemetry and by the
    // delete task.
    long deadline = System.nanoTime() + 1_500_000_000L;
    RemoteLogger telemetry;
    synchronized (GameClient.class) {
      telemetry = GameClient.telemetry;
      GameClient.telemetry = null;
      if (telemetry != null) telemetry.closeWithDeadline(deadline, true);
    }
    // The target was captured first because signOut nulls both session and cachedSession.
    signOut();
    if (target != null) {
      // Read after signOut's increment, so the delete task carries the new generation.
      long deleteGeneration = generation;
      executor.execute(new SessionDeleteTask(this, telemetry, deadline, target, true, deleteGeneration));
    } else if (telemetry != null) telemetry.close();
  }

  /**
   * Before characters load, loading takes precedence over waiting for a connection; once loaded,
   * an empty list and a filtered-out list get different messages.
   */
  public synchronized String describeStatus() {
    String result;
    boolean loaded = charactersLoaded;
    if (!loaded) {
      result = loadInProgress
        ? "Gathering your characters..."
        : connecting
          ? "Waiting for connection..."
          : "Characters unavailable. Use Refresh.";
    }
    else {
      List<AccountEntry> allCharacters = characters;
      boolean empty = allCharacters.isEmpty();
      result = empty ? "No linked characters yet." : "No matching characters.";
    }
    return result;
  }

  /**
   * Wraps the task with the generation it belongs to; the wrappers run on the next checkExpiry
   * call.
   */
  public void postDeferred(long requestGeneration, Runnable task) {
    deferredTasks.add(new ScheduledTask(this, requestGeneration, task, 1));
  }

  /**
   * Reads every field under this session's monitor for one consistent view; claimedIds is copied
   * so later changes do not reach the snapshot.
   */
  public AccountInfo snapshot() {
    synchronized (this) {
      return new AccountInfo(
          state,
          generation,
          characters,
          idle,
          authorized,
          loadInProgress,
          new HashSet<>(claimedIds),
          statusMessage,
          session == null ? "" : session.verificationUri,
          formatPairingCode(),
          describeStatus());
    }
  }

  /**
   * Runs deferred callbacks, expires stale sessions and hands due retries to the serialized
   * worker.
   */
  public synchronized void checkExpiry() {
    // Deferred callbacks run first, before the expiry and retry checks below.
    for (Runnable deferredTask = deferredTasks.poll();
        deferredTask != null;
        deferredTask = deferredTasks.poll()) {
      deferredTask.run();
    }
    clock.getClass();
    // Wall-clock milliseconds; the session deadlines are compared with this in whole seconds,
    // while the pending code's expiresAtMillis is compared in milliseconds.
    long elapsedMs = System.currentTimeMillis();
    long epochSecondMs = elapsedMs / 1000;

    boolean activeSessionExpired = session != null && session.intervalMillis <= epochSecondMs;
    boolean cachedSessionExpired =
        cachedSession != null && cachedSession.intervalMillis <= epochSecondMs;
    // signOut resets statusMessage, so the expiry message has to be set after it.
    if (activeSessionExpired || cachedSessionExpired) {
      signOut();
      statusMessage = "Your eight-hour sign-in expired. Sign in again to continue.";
    }

    // expirePending also resets statusMessage, so this message is set after the call.
    if (pendingSession != null && elapsedMs >= pendingSession.expiresAtMillis) {
      expirePending();
      statusMessage = "Sign-in expired. Start again.";
    } else {
      // Dispatch happens only when idle is false and the backoff time has passed; signOut sets
      // nextRetryTime to 0, which is due at once.
      boolean finishedWithoutParkedWork = idle || elapsedMs < nextRetryTime;
      if (!finishedWithoutParkedWork) {
        // Each branch marks idle before queuing so the next call does not queue the same work
        // twice; the authorized branch relies on startLoad's own coalescing instead.
        if (state == STATE_AUTHENTICATING && cachedSession != null) {
          idle = true;
          long retryGeneration = generation;
          DeviceAuthorization retrySession = cachedSession;
          executor.execute(
              new SessionFetchTask(this, retrySession, retryGeneration, 0));
        } else if (state == STATE_AUTHORIZED && connecting && !loadInProgress) {
          startLoad();
        } else if (state == STATE_WAITING && pendingSession != null) {
          idle = true;
          long pollGeneration = generation;
          DeviceAuthorization pollSession = pendingSession;
          executor.execute(new ScheduledTask(this, pollSession, pollGeneration));
        }
      }
    }
  }

  /**
   * The generation bump makes any poll of the pending code already queued stale.
   */
  public synchronized void expirePending() {
    synchronized (lock) {
      generation++;
    }
    pendingSession = null;
    idle = false;
    state = STATE_IDLE;
    statusMessage = "";
    clearStatus();
  }

  /**
   * Starts a fresh attempt only from a fully idle state; the job gets the incremented generation,
   * so work from before this call no longer matches.
   */
  public synchronized void retryIfIdle() {
    if (!idle && state == STATE_IDLE) {
      idle = true;
      statusMessage = "";
      clearStatus();
      long requestGeneration;
      synchronized (lock) {
        requestGeneration = ++generation;
      }
      executor.execute(new BackgroundJob(this, requestGeneration, 2));
    }
  }

  /**
   * The session deadline is in epoch seconds: a deadline of 1000 with the clock at 900 s gives
   * 100, and a passed deadline gives 0.
   */
  public synchronized long secondsUntilExpiry() {
    long remaining = 0;
    if (session != null) {
      long expiresAt = session.intervalMillis;
      clock.getClass();
      remaining = Math.max(0, expiresAt - System.currentTimeMillis() / 1000);
    }
    return remaining;
  }

  /**
   * Generation and session are captured before the network call so a sign-out during the request
   * can be detected afterwards.
   */
  public TokenResult fetchToken(String key, int rank) throws IOException {
    DeviceAuthorization target = session;
    long requestGeneration = generation;
    if (target == null || target.isExpired()) {
      throw new IOException("Sign in to your Orlane account again.");
    }
    String normalized = normalizeKey(key);
    try {
      String cachedResolution = tokenCache.get(normalized);
      TokenResult result =
          host.requestLoginTicket(target, normalized, rank, cachedResolution);
      // A sign-out or restart during the request changed the generation or the session, so the
      // ticket is discarded rather than stored as lastResult.
      if (requestGeneration != generation || session != target) {
        throw new IOException("Sign-in canceled.");
      }
      lastResult = result;
      return result;
    } catch (AccountServiceException error) {
      // A 409 drops the cached channel for this key so the next request sends none.
      if (error.statusCode == HttpURLConnection.HTTP_CONFLICT) {
        tokenCache.remove(normalized);
      }
      boolean authenticationFailure =
          error.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED
              || error.statusCode == HttpURLConnection.HTTP_FORBIDDEN;
      if (authenticationFailure) {
        // The auth-failure handling is queued with the request's generation and runs on the next
        // checkExpiry; the error is still rethrown to the caller.
        postDeferred(requestGeneration, new TaskDispatcher(this, error, 11));
      }
      throw error;
    }
  }
}
