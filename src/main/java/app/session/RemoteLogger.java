/*
 * Ships client logs to a remote account service. Ordinary entries wait in a bounded in-memory
 * queue and one crash report waits in a single slot. Error reports go to a shared persistent
 * journal as artifacts tagged with an owner id, which is the session's expiry timestamp.
 * recordError appends to the journal from any thread and wakes the worker. Once started, runLoop
 * opens a remote session, refreshes the level every minute, and sends journaled errors, the crash
 * and batches of entries, backing off on failure. close and closeWithDeadline end the loop; the
 * latter lets stored errors drain first.
 */
package app.session;

import com.badlogic.gdx.utils.JsonWriter.OutputType;
import app.buffer.JsonNode;
import app.buffer.JsonParser;
import app.client.DeadlineTask;
import app.client.ExitTask;
import app.tasks.DispatchRunnable;
import auth.AccountClient;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

public final class RemoteLogger implements AutoCloseable {
   /**
    * Matches bearer tokens, token-shaped strings, password-like key/value pairs, sensitive query
    * parameters and user home paths.
    */
   public static final Pattern secretPattern = Pattern.compile("(?i)\\b(?:Bearer|Bot)\\s+[A-Za-z0-9._~+/=|\\-]+|\\b[0-9]+\\|[A-Za-z0-9]{30,}\\b|\\b[A-Za-z0-9_-]{20,}\\.[A-Za-z0-9_-]{6,}\\.[A-Za-z0-9_-]{20,}\\b|[\\\"']?(?:password|passwd|secret|access_token|refresh_token|token|authorization|cookie)[\\\"']?\\s*[:=]\\s*(?:\\\"[^\\\"]*\\\"|'[^']*'|[^\\s,;&]+)|[?&](?:code|state|ticket|key|token|session)=([^&\\s]+)|(?:[A-Z]:\\\\Users\\\\[^\\\\\\s]+|/home/[^/\\s]+|/Users/[^/\\s]+)");
   /**
    * Matches identifier-style key/value pairs, hex runs of 32 or more characters, /root paths and
    * any query parameter still left.
    */
   public static final Pattern identifierPattern = Pattern.compile("(?i)[\\\"']?(?:session(?:_id|_uuid)?|device_code|login_?key|api_?key|ticket|recovery_?code)[\\\"']?\\s*[:=]\\s*(?:\\\"[^\\\"]*\\\"|'[^']*'|[^\\s,;&]+)|\\b[a-f0-9]{32,}\\b|/root/[^\\s]+|[?&][^=\\s]+=[^&\\s]+");
   public static final Pattern errorLinePattern = Pattern.compile("^\\s*(?:ERROR\\b|\\[ERROR\\](?:\\s|:|$)|(?:\\[[^\\]\\r\\n]{1,80}\\]\\s*)+ERROR\\b|Exception in thread\\b|(?:Caused by:\\s*)?(?:[\\w$]+\\.)*[\\w$]*(?:Exception|Error)(?::|$))");
   /**
    * Flag 32 is Pattern.DOTALL, so a key block spanning many lines matches, and an unterminated
    * block is redacted up to the end of the text.
    */
   public static final Pattern privateKeyPattern = Pattern.compile("-----BEGIN [^-]*PRIVATE KEY-----.*?(?:-----END [^-]*PRIVATE KEY-----|$)", 32);
   /**
    * The current logger. close clears it only while it still points at that logger, and the
    * reporting methods compare against it.
    */
   public static volatile RemoteLogger instance;
   /**
    * Shared by every logger and guarded by its own monitor. Each block in this class that locks it
    * loads it first and persists it afterwards.
    */
   public static final PendingErrorJournal sessionRegistry = new PendingErrorJournal();
   public final AccountClient client;
   public final DeviceAuthorization session;
   public final JsonNode sessionPayload;
   public final String localSessionUuid = UUID.randomUUID().toString();
   /**
    * Holds at most 256 entries; offers beyond that fail. runLoop takes up to 50 per round.
    */
   public final ArrayBlockingQueue<JsonNode> pending = new ArrayBlockingQueue<>(256);
   /**
    * Single crash slot. runLoop empties it with getAndSet, so each crash is taken once.
    */
   public final AtomicReference<JsonNode> fatal = new AtomicReference<>();
   public volatile boolean closed;
   public volatile boolean draining;
   public Thread worker;
   // absolute System.nanoTime() deadline, 0 when none is set
   public volatile long deadline;
   /**
    * Set by closeWithDeadline. It makes runLoop skip config fetches, the crash and ingest, and
    * only drain journaled errors.
    */
   public volatile boolean closing;
   public HttpURLConnection connection;
   /**
    * Used only for wait/notify between the worker and other threads. It is separate from this
    * object's monitor, which guards the closed transition and the connection.
    */
   public final Object lock = new Object();
   /**
    * Entries below this level are not sent. It starts at WARN and is replaced by the server's
    * configured level.
    */
   public volatile String level = "WARN";

   /**
    * Adds session_uuid to the given payload, then claims the journal. Artifacts with owner id 0
    * are re-tagged with this owner only when no local owner was recorded yet. Expired artifacts
    * are pruned and the journal is saved before this logger is published as instance.
    */
   public RemoteLogger(AccountClient client, DeviceAuthorization session, JsonNode sessionPayload) {
      this.client = client;
      this.session = session;
      this.sessionPayload = sessionPayload;
      AccountClient.putString(sessionPayload, "session_uuid", this.localSessionUuid);
      long owner = session.expiresAtMillis;
      synchronized(sessionRegistry) {
         sessionRegistry.load();
         if (sessionRegistry.localSessionOwner == 0L) {
            Iterator iterator = sessionRegistry.pending.iterator();

            while(iterator.hasNext()) {
               JsonNode artifact = (JsonNode)iterator.next();
               // artifacts written before an owner was known are adopted by this one
               if (artifact.ownerId() == 0L) {
                  artifact.remove("owner_id");
                  AccountClient.putLong(artifact, "owner_id", owner);
               }
            }
         }

         sessionRegistry.localSessionOwner = owner;
         sessionRegistry.pruneExpired();
         sessionRegistry.persist();
      }

      instance = this;
   }

   /**
    * Returns the lesser of the given timeout and the milliseconds left before the deadline: with
    * 2500 ms left and 10000 requested it gives 2500. The result never drops below 1, since a
    * timeout of 0 means no limit for URLConnection. throwIfClosed runs first, so a deadline
    * already passed throws instead.
    */
   public static int remainingTimeoutMillis(RemoteLogger logger, int timeoutMillis) throws IOException {
      logger.throwIfClosed();
      if (logger.deadline == 0L) {
         return timeoutMillis;
      } else {
         long remaining = (logger.deadline - System.nanoTime()) / 1000000L;
         return Math.max(1, (int)Math.min(timeoutMillis, remaining));
      }
   }

   /**
    * With startWorker the task runs on a non-daemon thread, so the JVM does not exit before it
    * finishes. Otherwise it runs on the caller's thread.
    */
   public static void dispatchError(RemoteLogger logger, long expectedOwnerId, boolean startWorker, ExitTask onClosed) {
      ErrorTerminalTask task = new ErrorTerminalTask(logger, expectedOwnerId, onClosed, 0);
      if (startWorker) {
         Thread worker = new Thread(task, "obmedex-error-terminal");
         worker.setDaemon(false);
         worker.start();
      } else {
         task.run();
      }
   }

   /**
    * Private key blocks are removed first so a multi-line key goes whole, then secrets, then
    * identifiers. Truncation comes last, so the limit counts redacted text. Null becomes an empty
    * string.
    */
   public static String redact(String value, int limit) {
      if (value == null) {
         return "";
      } else {
         value = privateKeyPattern.matcher(value).replaceAll("[REDACTED]");
         value = secretPattern.matcher(value).replaceAll("[REDACTED]");
         value = identifierPattern.matcher(value).replaceAll("[REDACTED]");
         return value.length() > limit ? value.substring(0, limit) : value;
      }
   }

   public static JsonNode newRecord() {
      return new JsonNode(1);
   }

   /**
    * Ranks DEBUG 0 through OFF 4. Any other string, null included, ranks -1, which is below every
    * level this logger can hold, so such entries are never enabled.
    */
   public static int levelRank(String level) {
      if ("DEBUG".equals(level)) {
         return 0;
      } else if ("INFO".equals(level)) {
         return 1;
      } else if ("WARN".equals(level)) {
         return 2;
      } else if ("ERROR".equals(level)) {
         return 3;
      } else {
         return "OFF".equals(level) ? 4 : -1;
      }
   }

   /**
    * Reports only for the current instance. A live logger must own this owner id; with no logger,
    * the id must equal the journal's last owner, so errors from a replaced session are dropped.
    */
   public static void reportIfActive(RemoteLogger logger, long owner, String message, Throwable throwable, Thread thread) {
      if (logger == instance && (logger == null || logger.session.expiresAtMillis == owner)) {
         if (logger == null) {
            long last = sessionRegistry.getLastOwnerId();
            if (owner != last) {
               return;
            }
         }

         recordError(logger, owner, message, throwable, thread);
      }
   }

   /**
    * Uses the live logger's owner id, or the journal's last owner when no logger is active, so the
    * failure is still journaled.
    */
   public static void reportIoFailure(String operation, IOException exception, Thread thread) {
      RemoteLogger logger = instance;
      long owner = logger != null ? logger.session.expiresAtMillis : sessionRegistry.getLastOwnerId();
      recordError(logger, owner, operation, exception, thread);
   }

   public static void recordError(RemoteLogger logger, long expectedOwnerId, String message, Throwable throwable, Thread thread) {
      // With no logger there is no level to check, so the error is always journaled.
      if (logger != null && !logger.isLevelEnabled("ERROR")) {
         return;
      }

      String stackTrace = "";
      // The stack trace is redacted and cut to 8192 characters and the message to 2048. A null or
      // blank message becomes a fixed text.
      if (throwable != null) {
         StringWriter writer = new BoundedStringWriter(0);
         throwable.printStackTrace(new PrintWriter(writer));
         stackTrace = redact(writer.toString(), 8192);
      }

      JsonNode entry = newRecord();
      AccountClient.putString(entry, "level", "ERROR");
      String text = redact(message == null || message.trim().isEmpty() ? "Client error" : message, 2048);
      AccountClient.putString(entry, "message", text);
      AccountClient.putString(entry, "exception_class", throwable == null ? "" : redact(throwable.getClass().getName(), 255));
      AccountClient.putString(entry, "stack_trace", stackTrace);
      AccountClient.putString(entry, "thread", redact(thread == null ? "" : thread.getName(), 64));
      AccountClient.putString(entry, "logged_at", utcTimestamp());
      synchronized(sessionRegistry) {
         sessionRegistry.load();
         sessionRegistry.pruneExpired();
         long now = System.currentTimeMillis();
         JsonNode artifact = null;
         if (!sessionRegistry.pending.isEmpty()) {
            artifact = (JsonNode)sessionRegistry.pending.get(sessionRegistry.pending.size() - 1);
         }

         // the newest artifact is reused while it belongs to this owner, is unsealed and has room left
         boolean reusable = false;
         if (artifact != null && artifact.ownerId() == expectedOwnerId) {
            JsonNode sealed = artifact.get("sealed");
            if (sealed == null) {
               throw new IllegalArgumentException("Named value not found: sealed");
            }

            if (!sealed.asBoolean() && artifact.get("errors").size < 64) {
               OutputType format = OutputType.json;
               String serialized = artifact.toJson();
               Charset charset = StandardCharsets.UTF_8;
               // The + 1 covers the comma that joins the entry into the array. An artifact of
               // 119000 bytes therefore takes an entry of at most 999 bytes.
               reusable = serialized.getBytes(charset).length + entry.toJson().getBytes(charset).length + 1 <= 120000;
            }
         }

         if (!reusable) {
            artifact = newRecord();
            // Only the low 48 bits of now are kept, shifted up by 16. The version 7 goes in bits
            // 12 to 15, and the random high word supplies the 12 lowest bits.
            UUID random = UUID.randomUUID();
            // version 7 layout: 48-bit millisecond timestamp, version nibble, random bits
            AccountClient.putString(
               artifact,
               "artifact_uuid",
               new UUID((0xffffffffffffL & now) << 16 | 0x7000L | random.getMostSignificantBits() & 0xfffL, random.getLeastSignificantBits())
                  .toString()
            );
            AccountClient.putLong(artifact, "created_ms", now);
            AccountClient.putLong(artifact, "owner_id", expectedOwnerId);
            // A new artifact starts unsealed with an empty errors array, which is what the reuse
            // check reads.
            artifact.addChild(new JsonNode(false), "sealed");
            artifact.addChild(new JsonNode(2), "errors");
            sessionRegistry.pending.add(artifact);
         }

         artifact.get("errors").add(entry);
         // Trimming runs after the append, so the journal's limits count the new entry.
         sessionRegistry.trimToLimits();
         sessionRegistry.persist();
      }

      // The worker is woken so it can send the new error without waiting out its delay.
      RemoteLogger current = instance;
      if (current != null) {
         synchronized(current.lock) {
            current.lock.notifyAll();
         }
      }
   }

   public static String utcTimestamp() {
      // A new formatter is built per call because SimpleDateFormat is not thread-safe. The zone is
      // UTC, so the literal +00:00 offset is correct.
      DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'+00:00'", Locale.ROOT);
      format.setTimeZone(TimeZone.getTimeZone("UTC"));
      return format.format(new Date());
   }

   public final boolean isLevelEnabled(String level) {
      // With level WARN, ERROR ranks 3, which is at least 2, and passes, while INFO ranks 1 and is
      // dropped. With OFF nothing passes.
      return levelRank(level) >= levelRank(this.level);
   }

   @Override
   public final void close() {
      HttpURLConnection active;
      synchronized(this) {
         if (this.closed) {
            return;
         }

         this.closed = true;
         active = this.connection;
         this.connection = null;
      }

      if (instance == this) {
         instance = null;
      }

      this.pending.clear();
      this.fatal.set(null);
      this.draining = false;
      if (active != null) {
         Thread canceller = new Thread(new DispatchRunnable(5, active), "obmedex-log-cancel");
         canceller.setDaemon(true);
         canceller.start();
      }

      synchronized(this.lock) {
         this.lock.notifyAll();
      }
   }

   public final void throwIfClosed() throws IOException {
      // Fails when the logger is closed, when the session reports expiry, or when a set deadline
      // has passed.
      if (this.closed || this.session.isExpired() || this.deadline != 0L && System.nanoTime() >= this.deadline) {
         throw new IOException("Logging session closed");
      }
   }

   /**
    * Sets closing, keeps the earlier of the current and new deadline, and wakes the worker so it
    * switches to draining. A daemon watchdog is started for that deadline. Unless the caller owns
    * or is the worker, it waits on lock until closed or the deadline, then closes. The worker must
    * not wait here, because the loop that ends and closes the logger runs on it.
    */
   public final void closeWithDeadline(long deadlineNanos, boolean callerOwnedWorker) {
      long effectiveDeadline;
      synchronized(this) {
         if (this.closed) {
            return;
         }

         this.closing = true;
         this.deadline = this.deadline != 0L ? Math.min(this.deadline, deadlineNanos) : deadlineNanos;
         effectiveDeadline = this.deadline;
      }

      synchronized(this.lock) {
         this.lock.notifyAll();
      }

      Thread watchdog = new Thread(new DeadlineTask(this, effectiveDeadline, 1), "obmedex-error-close-deadline");
      watchdog.setDaemon(true);
      watchdog.start();
      if (!callerOwnedWorker && Thread.currentThread() != this.worker) {
         synchronized(this.lock) {
            while(!this.closed) {
               long remaining = effectiveDeadline - System.nanoTime();
               if (remaining <= 0L) {
                  break;
               }

               try {
                  // Waits at least 1 ms, because wait(0) would block until notified with no
                  // timeout.
                  this.lock.wait(Math.max(1L, remaining / 1000000L));
               } catch (InterruptedException e) {
                  Thread.currentThread().interrupt();
                  break;
               }
            }
         }

         this.close();
      }
   }

   /**
    * Each round runs in a fixed order: create the remote session once, refresh the level at most
    * every 60 s, send journaled errors, send the crash, then post up to 50 queued entries. Any
    * failure skips the later steps of that round.
    */
   public final void runLoop() {
      long nextConfigFetch = 0L;
      boolean sessionCreated = false;
      // Delay before the next round: 5000 ms normally and 1 ms right after errors were sent. After
      // each failure it doubles up to 60000 ms, so 5000, 10000, 20000, 40000, then 60000.
      long nextDelay = 5000L;

      while(!this.closed && !this.session.isExpired()) {
         ArrayList<JsonNode> batch = new ArrayList<>(50);
         boolean sentErrors = false;
         JsonNode crash = null;
         Exception failure = null;

         try {
            if (!sessionCreated) {
               // Sent again after a 409 response, which clears sessionCreated.
               this.client.sendRequest("POST", "logs/session", this.session.deviceCode, this.sessionPayload);
               sessionCreated = true;
            }

            if (this.closed) {
               break;
            }

            if (!this.closing && System.currentTimeMillis() >= nextConfigFetch) {
               JsonNode config = this.client
                  .sendRequest("GET", "logs/config?session_uuid=" + this.localSessionUuid, this.session.deviceCode, null);
               String configured = AccountClient.requireString(config, "level");
               if (Arrays.asList("OFF", "ERROR", "WARN", "INFO", "DEBUG").contains(configured)) {
                  this.level = configured;
                  nextConfigFetch = System.currentTimeMillis() + 60000L;
                  // OFF discards this owner's journaled errors, every queued entry and the crash,
                  // then wakes waiters.
                  if ("OFF".equals(this.level)) {
                     sessionRegistry.removeOwner(this.session.expiresAtMillis);
                     this.pending.clear();
                     this.fatal.set(null);
                     this.draining = false;
                     synchronized(this.lock) {
                        this.lock.notifyAll();
                     }
                  }
               } else {
                  throw new IOException("Invalid log configuration");
               }
            }

            if (this.closed) {
               break;
            }

            sentErrors = this.sendErrorReports();
            // while closing, only stored error reports are drained
            if (this.closing) {
               if (sentErrors) {
                  // continue skips the wait, so the next stored artifact is sent at once. The loop
                  // leaves once nothing is left to send.
                  continue;
               }
               break;
            }

            if (sentErrors) {
               nextDelay = 1L;
            }

            crash = this.fatal.getAndSet(null);
         } catch (IOException | RuntimeException e) {
            failure = e;
         }

         if (failure == null) {
            try {
               // A crash taken while ERROR is disabled is discarded rather than sent.
               if (crash != null && this.isLevelEnabled("ERROR")) {
                  this.client.sendRequest("POST", "logs/crash", this.session.deviceCode, crash);
               }

               if (crash != null) {
                  this.draining = false;
                  synchronized(this.lock) {
                     this.lock.notifyAll();
                  }
               }
            } catch (IOException | RuntimeException e) {
               // the crash report is put back below
               failure = e;
            }
         }

         if (failure == null) {
            try {
               while(batch.size() < 50) {
                  JsonNode entry = this.pending.poll();
                  if (entry == null) {
                     break;
                  }

                  // Entries below the current level are removed from the queue and not kept.
                  if (this.isLevelEnabled(entry.getString("level"))) {
                     batch.add(entry);
                  }
               }

               if (!this.closed && !batch.isEmpty()) {
                  JsonNode request = newRecord();
                  JsonNode entries = new JsonNode(2);
                  AccountClient.putString(request, "session_uuid", this.localSessionUuid);

                  for(JsonNode entry : batch) {
                     entries.add(entry);
                  }

                  request.addChild(entries, "entries");
                  this.client.sendRequest("POST", "logs/ingest", this.session.deviceCode, request);
               }
            } catch (IOException | RuntimeException e) {
               failure = e;
               // The crash was already sent in this round, so it must not be put back.
               crash = null;
            }
         }

         if (failure == null) {
            if (!sentErrors) {
               nextDelay = 5000L;
            }
         } else {
            if (failure instanceof AccountServiceException) {
               int status = ((AccountServiceException)failure).statusCode;
               // 401 or 403 ends logging for good, while 409 recreates the remote session next
               // round.
               if (status == 401 || status == 403) {
                  this.close();
                  break;
               }

               if (status == 409) {
                  sessionCreated = false;
               }
            }

            if (!this.closed) {
               if (crash != null) {
                  AtomicReference<JsonNode> fatal = this.fatal;
                  // retried only while the slot is still empty
                  while(!fatal.compareAndSet(null, crash) && fatal.get() == null) {
                  }
               }

               // Failed entries are requeued as copies parsed from their JSON. Requeueing stops at
               // the first refused offer, dropping the rest of the batch.
               Iterator<JsonNode> iterator = batch.iterator();

               while(iterator.hasNext()) {
                  JsonNode entry = iterator.next();
                  JsonParser parser = new JsonParser();
                  OutputType format = OutputType.json;
                  JsonNode copy = parser.parse(entry.toJson());
                  if (!this.pending.offer(copy)) {
                     break;
                  }
               }
            }

            nextDelay = Math.min(60000L, nextDelay * 2L);
         }

         // An interrupt closes the logger, so the loop exits on its next check, and the interrupt
         // flag is restored.
         synchronized(this.lock) {
            if (!this.closed) {
               try {
                  this.lock.wait(nextDelay);
               } catch (InterruptedException e) {
                  this.close();
                  Thread.currentThread().interrupt();
               }
            }
         }
      }

      // Reached after closing, expiry, a drain that found nothing more, or a break. close ignores
      // repeat calls.
      this.close();
   }

   /**
    * Sends at most one journaled artifact for this owner per call. It returns true when the
    * artifact was acknowledged or permanently rejected, and false when ERROR is disabled, none
    * exists or persisting the seal failed. The first matching artifact is sealed and persisted
    * before sending, so new errors go to a fresh artifact. A failed send leaves it sealed for the
    * next round.
    */
   public final boolean sendErrorReports() throws IOException {
      if (!this.isLevelEnabled("ERROR")) {
         return false;
      } else {
         long owner = this.session.expiresAtMillis;
         JsonNode sealedArtifact = null;
         synchronized(sessionRegistry) {
            sessionRegistry.load();
            sessionRegistry.pruneExpired();
            JsonNode found = null;
            Iterator iterator = sessionRegistry.pending.iterator();

            while(iterator.hasNext()) {
               JsonNode artifact = (JsonNode)iterator.next();
               if (artifact.ownerId() == owner) {
                  found = artifact;
                  break;
               }
            }

            if (found == null) {
               sessionRegistry.persist();
            } else {
               // sealed artifacts take no further errors while they are being sent
               found.remove("sealed");
               found.addChild(new JsonNode(true), "sealed");
               if (sessionRegistry.persist()) {
                  JsonParser parser = new JsonParser();
                  OutputType format = OutputType.json;
                  // The deep copy is taken inside the lock, so the send works on a snapshot while
                  // the journal may change afterwards.
                  sealedArtifact = parser.parse(found.toJson());
               }
            }
         }

         if (sealedArtifact == null) {
            return false;
         } else {
            JsonParser parser = new JsonParser();
            OutputType format = OutputType.json;
            JsonNode payload = parser.parse(sealedArtifact.toJson());
            // Local bookkeeping fields are stripped from the payload before it is sent.
            payload.remove("owner_id");
            payload.remove("created_ms");
            payload.remove("sealed");
            AccountClient.putString(payload, "session_uuid", this.localSessionUuid);
            JsonNode errors = payload.get("errors");

            String payloadHash;
            try {
               MessageDigest digest = MessageDigest.getInstance("SHA-256");

               // Each of the six fields of every error is hashed as its UTF-8 byte length in
               // ASCII, a colon (58), then the bytes. A message "abc" adds "3:abc", and a missing
               // field adds "0:".
               for(JsonNode error = errors.child; error != null; error = error.next) {
                  String[] fields = {"level", "message", "exception_class", "stack_trace", "thread", "logged_at"};

                  for(int index = 0; index < 6; ++index) {
                     byte[] bytes = error.getString(fields[index], "").getBytes(StandardCharsets.UTF_8);
                     // each field is length-prefixed: "<length>:<bytes>"
                     digest.update(Integer.toString(bytes.length).getBytes(StandardCharsets.US_ASCII));
                     digest.update((byte)58);
                     digest.update(bytes);
                  }
               }

               StringBuilder builder = new StringBuilder();
               byte[] hashBytes = digest.digest();
               int length = hashBytes.length;

               for(int i = 0; i < length; ++i) {
                  byte b2 = hashBytes[i];
                  // Each byte becomes two lowercase hex digits, giving 64 characters for SHA-256.
                  builder.append(String.format(Locale.ROOT, "%02x", b2 & 0xff));
               }

               payloadHash = builder.toString();
            } catch (NoSuchAlgorithmException e) {
               throw new IllegalStateException(e);
            }

            AccountClient.putString(payload, "payload_sha256", payloadHash);

            JsonNode response;
            try {
               response = this.client.sendRequest("POST", "logs/errors", this.session.deviceCode, payload);
            } catch (AccountServiceException e) {
               // Statuses other than 410, 413 and 422 propagate to runLoop, which backs off and
               // keeps the sealed artifact.
               int status = e.statusCode;
               if (status != 410 && status != 413 && status != 422) {
                  throw e;
               }

               // the server will never accept this artifact, so it is dropped
               sessionRegistry.removeEntry(sealedArtifact.getString("artifact_uuid"));
               return true;
            }

            // If the logger closed or expired meanwhile, this throws before the response is read,
            // and the artifact stays in the journal.
            this.throwIfClosed();
            JsonNode ok = response.get("ok");
            // The acknowledgement must be a true ok and echo both the artifact uuid and the
            // payload hash. Otherwise the artifact is kept for a retry.
            if ((ok == null || !ok.isValue() || ok.isNull() || !ok.asBoolean())
               || !sealedArtifact.getString("artifact_uuid").equals(response.getString("artifact_uuid", ""))
               || !payloadHash.equals(response.getString("payload_sha256", ""))) {
               throw new IOException("Invalid error acknowledgement");
            } else {
               sessionRegistry.removeEntry(sealedArtifact.getString("artifact_uuid"));
               return true;
            }
         }
      }
   }

   /**
    * Starts one daemon worker unless one already exists or the logger is closed, so repeat calls
    * do nothing.
    */
   public final synchronized void start() {
      if (this.worker == null && !this.closed) {
         this.worker = new Thread(new DispatchRunnable(6, this), "obmedex-client-logs");
         this.worker.setDaemon(true);
         this.worker.start();
      }
   }
}
