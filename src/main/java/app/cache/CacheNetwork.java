/*
 * Downloads cache files over HTTP while letting a controlling owner thread cancel its work at any
 * point. fetch builds the URL, opens it through openConnection, and runs each blocking step
 * (connect, status, stream) through runNetworkOperation, which hands the step to a bounded pool
 * and polls for cancellation while it waits. Each connection is recorded against the thread that
 * opened it, and each pooled step against its owner, all under ownerLock, so cancelOwner can mark
 * the owner, wake waiters and abort whatever that owner holds. Failures become DownloadResult
 * codes with a backoff, and repeated failure logs are rate-limited through shared static counters.
 */
package app.cache;

import app.journal.GameClient;
import app.passkey.GlConstants;
import app.tasks.DispatchRunnable;
import harvest.CollectionSupplier;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

public final class CacheNetwork {

   /**
    * Time of the last logged failure and the number of failures not logged since then; both are
    * read and written only under backoffLock.
    */
   public static long lastFailureTime = 0L;
   public static int failureCount = 0;
   /**
    * Guards the owner maps and sets below; cancelOwner calls notifyAll on it so waitForCancel
    * wakes at once.
    */
   public static final Object ownerLock = new Object();
   /**
    * Maps an owner thread to the set of connections it registered; connectionOwners is the reverse
    * map, keyed by identity so each connection object is tracked on its own.
    */
   public static final HashMap ownerConnections = new HashMap();
   public static final IdentityHashMap connectionOwners = new IdentityHashMap();
   /**
    * Backed by a WeakHashMap, so a canceled thread's entry goes away once the thread object is no
    * longer referenced elsewhere.
    */
   public static final Set canceledOwners = Collections.newSetFromMap(new WeakHashMap());
   /**
    * Maps an owner thread to the pooled tasks it is waiting on, so cancelOwner can cancel them.
    */
   public static final HashMap ownerTasks = new HashMap();
   /**
    * Connections whose abort has already been handed to abortExecutor.
    */
   public static final Set activeConnections = Collections.newSetFromMap(new IdentityHashMap());
   /**
    * Holds the CancelToken bound to the running thread, if any; isCanceled and runNetworkOperation
    * both branch on it.
    */
   public static final ThreadLocal currentOwner = new ThreadLocal();
   /**
    * Each pool runs 16 threads; reads can queue up to 256 more and aborts up to 512 more before
    * submissions are rejected.
    */
   public static final ThreadPoolExecutor readExecutor = newBoundedPool("ObmedexCache-http-read", 256);
   public static final ThreadPoolExecutor abortExecutor = newBoundedPool("ObmedexCache-http-abort", 512);
   /**
    * Holds URL strings that answered 404 or 410 while rememberMissing was set; reportedMissing
    * only keeps the same missing file from being printed twice.
    */
   public static final ConcurrentHashMap.KeySetView knownMissing = ConcurrentHashMap.newKeySet();
   public static final ConcurrentHashMap.KeySetView reportedMissing = ConcurrentHashMap.newKeySet();


   // Returns true when the timeout elapses without the current owner being canceled.
   public static boolean waitForCancel(long timeoutMillis) {
      // The deadline is fixed up front, so a spurious wakeup only shortens the remaining wait
      // instead of restarting it.
      long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
      synchronized(ownerLock) {
         while(!isCanceled()) {
            long remaining = deadline - System.nanoTime();
            if(remaining <= 0L) {
               return true;
            }

            try {
               // Waiting on ownerLock releases it, which lets cancelOwner take the lock and call
               // notifyAll.
               TimeUnit.NANOSECONDS.timedWait(ownerLock, remaining);
            } catch (InterruptedException e) {
               // The interrupt flag is restored before returning, which also makes later
               // isCanceled calls on this thread report true.
               Thread.currentThread().interrupt();
               return false;
            }
         }

         return false;
      }
   }

   /**
    * Marks the owner canceled, wakes waiters, cancels its pooled tasks and snapshots its
    * connections, all under the lock; the aborts themselves run after the lock is released.
    */
   public static void cancelOwner(Thread owner) {
      if(owner != null) {
         List connections;
         synchronized(ownerLock) {
            canceledOwners.add(owner);
            ownerLock.notifyAll();
            Set ownedConnections = (Set)ownerConnections.get(owner);
            // The set is copied because unregisterConnection can change the live set once the lock
            // is released.
            connections = ownedConnections == null?Collections.emptyList():new ArrayList(ownedConnections);
            Set tasks = (Set)ownerTasks.get(owner);
            if(tasks != null) {
               Iterator taskIterator = tasks.iterator();

               while(taskIterator.hasNext()) {
                  CancellableTask task = (CancellableTask)taskIterator.next();
                  task.cancelTask();
               }
            }
         }

         Iterator connectionIterator = connections.iterator();

         while(connectionIterator.hasNext()) {
            URLConnection connection = (URLConnection)connectionIterator.next();
            abortConnection(connection);
         }

      }
   }

   public static void throwIfCanceled() throws InterruptedIOException {
      if(isCanceled()) {
         throw new InterruptedIOException("cache network owner canceled");
      }
   }

   /**
    * Until this is called, every isCanceled check on that thread without a bound token stays true
    * and registerConnection refuses new connections, so an owner must clear itself before the
    * thread does more network work.
    */
   public static void clearCanceled(Thread owner) {
      synchronized(ownerLock) {
         canceledOwners.remove(owner);
      }
   }

   /**
    * Only HTTP connections are aborted; anything else, including null, is ignored. The abort
    * itself runs on abortExecutor, so the caller never blocks on it.
    */
   public static void abortConnection(URLConnection connection) {
      if(connection instanceof HttpURLConnection) {
         synchronized(ownerLock) {
            // Schedule each connection's abort only once.
            if(!activeConnections.add(connection)) {
               return;
            }
         }

         try {
            abortExecutor.execute(new DispatchRunnable(9, connection));
         } catch (RejectedExecutionException e) {
            // Removing the mark lets a later call schedule the abort again.
            synchronized(ownerLock) {
               activeConnections.remove(connection);
            }

            System.err.println("[CacheNetwork] abort capacity exhausted; read remains bounded by its normal timeout");
         }

      }
   }

   /**
    * The finally keeps the owner maps from holding on to the connection even if scheduling the
    * abort throws.
    */
   public static void abortAndRelease(URLConnection connection) {
      try {
         abortConnection(connection);
      } finally {
         unregisterConnection(connection);
      }

   }

   // Reads at most 64 KiB of a response body; returns false if the body is larger or reading fails.
   public static boolean drainBody(HttpURLConnection connection) {
      try {
         // The body stream is obtained through the pool so the caller can still notice
         // cancellation; a null stream means there is nothing to drain.
         InputStream body = (InputStream)runNetworkOperation(new ConnectionCallable(connection, 1));
         if(body == null) {
            return true;
         } else {
            try (SafeInputStream input = new SafeInputStream(body)) {
               byte[] buffer = new byte[4096];
               int total = 0;

               // Reading continues while the running total is at most 65536. With full 4096-byte
               // reads, a 70000-byte body stops at 65536 + 4096 = 69632 bytes and returns false,
               // while a 65536-byte body reaches -1 and returns true.
               do {
                  throwIfCanceled();
                  int read = input.read(buffer);
                  throwIfCanceled();
                  if(read == -1) {
                     return true;
                  }

                  total += read;
               } while(total <= 65536);
            }

            return false;
         }
      } catch (IOException e) {
         return false;
      }
   }

   public static URLConnection openConnection(URL url, ResumableDownload download) throws IOException {
      URLConnection connection = null;

      URLConnection opened;
      try {
         opened = url.openConnection();
         // From here on, cancelOwner will abort this connection, and registerConnection throws
         // instead if the owner is already canceled.
         registerConnection(opened);
      } catch (IOException e) {
         recordFailureBackoff(url, e, 0L);
         abortAndRelease(connection);
         throw e;
      } catch (RuntimeException e) {
         abortAndRelease(connection);
         throw e;
      }

      try {
         opened.setDoOutput(false);
         opened.setAllowUserInteraction(false);
         // Connect and read each give up after 10 seconds, which bounds a read whose abort could
         // not be scheduled.
         opened.setConnectTimeout(10000);
         opened.setReadTimeout(10000);
         opened.setRequestProperty("User-Agent", "Obmedex-Client/" + GameClient.clientVersion);
         if(download != null) {
            ResumableDownload.prepareRequest(download, url, opened);
         }

         throwIfCanceled();
         // The step run in the pool here may block on the network, so cancellation is checked on
         // both sides of it.
         runNetworkOperation(new TaskCallable(2, opened));
         throwIfCanceled();
         return opened;
      } catch (IOException e) {
         // The connection is aborted and unregistered before rethrowing, so a caller that gets an
         // exception holds nothing to release. Only I/O failures count toward the failure log and
         // backoff.
         connection = opened;
         recordFailureBackoff(url, e, 0L);
         abortAndRelease(connection);
         throw e;
      } catch (RuntimeException e) {
         connection = opened;
         abortAndRelease(connection);
         throw e;
      }
   }

   // Result codes: 1 downloaded, 2 not found, 3 retry after backoff, 4 failed, 5 canceled.
   public static DownloadResult fetch(String path, String baseUrl, boolean rememberMissing, ResumableDownload download) {
      // The result is discarded; the request uses the path as given.
      path.replace("/", " ").replace("Sprites", "").replace(".png", "").replace("_", "").replace("  ", " ");
      String relative = path;

      while(relative.startsWith("/")) {
         relative = relative.substring(1);
      }

      relative = relative.replace("///", "/").replace("//", "/");
      String base = baseUrl;

      while(base.endsWith("/")) {
         base = base.substring(0, base.length() - 1);
      }

      URL url;
      try {
         url = new URL(base + "/" + relative);
      } catch (MalformedURLException e) {
         return new DownloadResult(4, (byte[])null, -1, e, 0L);
      }

      // The full URL string is the key in both missing-file sets.
      String key = url.toExternalForm();
      // A canceled owner gets code 5 before any connection is opened, and a resumable download
      // goes through resetIfNeeded with true.
      if(isCanceled()) {
         if(download != null) {
            ResumableDownload.resetIfNeeded(download, true);
         }

         return new DownloadResult(5, (byte[])null, -1, null, 0L);
      } else if(rememberMissing && knownMissing.contains(key)) {
         return new DownloadResult(2, (byte[])null, 404, null, 0L);
      } else {
         URLConnection connection;
         try {
            connection = openConnection(url, download);
         } catch (InterruptedIOException e) {
            return isCanceled()?new DownloadResult(5, (byte[])null, -1, e, 0L):new DownloadResult(3, (byte[])null, -1, e, 3000L);
         } catch (IOException e) {
            return new DownloadResult(3, (byte[])null, -1, e, 3000L);
         } catch (RuntimeException e) {
            return new DownloadResult(4, (byte[])null, -1, e, 0L);
         }

         try {
            // A non-HTTP scheme such as file: still opens, but it is refused with code 4.
            if(!(connection instanceof HttpURLConnection)) {
               abortAndRelease(connection);
               IOException unsupported = new IOException("unsupported cache URL protocol: " + url.getProtocol());
               return new DownloadResult(4, (byte[])null, -1, unsupported, 0L);
            }

            HttpURLConnection http = (HttpURLConnection)connection;

            int status;
            try {
               throwIfCanceled();
               // The Integer produced by the pooled step is treated as the HTTP status.
               status = ((Integer)runNetworkOperation(new ConnectionCallable(http, 0))).intValue();
               throwIfCanceled();
            } catch (InterruptedIOException e) {
               if(isCanceled()) {
                  abortAndRelease(http);
                  return new DownloadResult(5, (byte[])null, -1, e, 0L);
               }

               long backoff = recordFailureBackoff(url, e, 0L);
               abortAndRelease(http);
               return new DownloadResult(3, (byte[])null, -1, e, backoff);
            } catch (IOException e) {
               if(isCanceled()) {
                  abortAndRelease(http);
                  return new DownloadResult(5, (byte[])null, -1, e, 0L);
               }

               long backoff = recordFailureBackoff(url, e, 0L);
               abortAndRelease(http);
               return new DownloadResult(3, (byte[])null, -1, e, backoff);
            } catch (RuntimeException e) {
               abortAndRelease(http);
               return new DownloadResult(4, (byte[])null, -1, e, 0L);
            }

            // A negative status is taken as an unusable response and is retried after a backoff.
            if(status < 0) {
               IOException invalid = new IOException("invalid HTTP response for " + url.getPath());
               long backoff = recordFailureBackoff(url, invalid, 0L);
               abortAndRelease(http);
               return new DownloadResult(3, (byte[])null, status, invalid, backoff);
            } else if(status >= 200 && status < 300) {
               // getContentLength gives -1 when the length is unknown.
               int contentLength = http.getContentLength();
               if(download != null) {
                  try {
                     ResumableDownload.validateResponse(download, http, status);
                  } catch (IOException e) {
                     abortAndRelease(http);
                     long backoff = recordFailureBackoff(url, e, 0L);
                     return new DownloadResult(3, (byte[])null, status, e, backoff);
                  }
               }

               // chunkSize is 32768. The initial capacity is the declared length capped at four
               // chunks: 10000 stays 10000, while 200000 and an unknown length (-1) both give
               // 131072.
               int chunkSize = Math.max(1024, 32768);
               int initialCapacity = contentLength > 0?Math.min(contentLength, chunkSize * 4):chunkSize * 4;
               ByteArrayOutputStream buffer;
               if(download == null) {
                  buffer = new ByteArrayOutputStream(initialCapacity);
               } else {
                  // A resumable download supplies its own buffer, and its bytes go through
                  // appendBytes instead of being written here.
                  buffer = ResumableDownload.bufferOf(download);
               }

               int received;
               try (SafeInputStream input = openStream(http)) {
                  byte[] chunk = new byte[chunkSize];
                  received = 0;

                  // received counts only this response's bytes, which is what Content-Length
                  // describes.
                  while(true) {
                     throwIfCanceled();
                     int read = input.read(chunk, 0, chunkSize);
                     throwIfCanceled();
                     if(read == -1) {
                        break;
                     }

                     if(download == null) {
                        buffer.write(chunk, 0, read);
                     } else {
                        ResumableDownload.appendBytes(download, chunk, read);
                     }

                     received += read;
                  }
               } catch (InterruptedIOException e) {
                  // A failed read resets the resumable download through resetIfNeeded, passing
                  // whether the owner was canceled.
                  if(download != null) {
                     ResumableDownload.resetIfNeeded(download, isCanceled());
                  }

                  if(isCanceled()) {
                     abortAndRelease(http);
                     return new DownloadResult(5, (byte[])null, status, e, 0L);
                  }

                  long backoff = recordFailureBackoff(url, e, 0L);
                  abortAndRelease(http);
                  return new DownloadResult(3, (byte[])null, status, e, backoff);
               } catch (IOException e) {
                  if(download != null) {
                     ResumableDownload.resetIfNeeded(download, isCanceled());
                  }

                  if(isCanceled()) {
                     abortAndRelease(http);
                     return new DownloadResult(5, (byte[])null, status, e, 0L);
                  }

                  long backoff = recordFailureBackoff(url, e, 0L);
                  abortAndRelease(http);
                  return new DownloadResult(3, (byte[])null, status, e, backoff);
               }

               // A body is complete when its length was unknown or matched Content-Length and, for
               // a resumable download, when no expected total is known or the whole buffer matches
               // it. For example, Content-Length 5000 with 4000 bytes received lands in the
               // short-download branch with code 3.
               if((contentLength < 0 || received == contentLength) && (download == null || ResumableDownload.expectedLengthOf(download) <= 0 || buffer.size() == ResumableDownload.expectedLengthOf(download))) {
                  // A success clears any earlier miss recorded for this URL.
                  knownMissing.remove(key);
                  byte[] bytes = buffer.toByteArray();
                  return new DownloadResult(1, bytes, status, null, 0L);
               } else {
                  IOException shortDownload = new IOException("short download for " + path + ": " + (download == null?received:buffer.size()) + " / " + (download == null?contentLength:ResumableDownload.expectedLengthOf(download)));
                  if(download != null) {
                     ResumableDownload.resetIfNeeded(download, false);
                  }

                  long backoff = recordFailureBackoff(url, shortDownload, 0L);
                  abortAndRelease(http);
                  return new DownloadResult(3, (byte[])null, status, shortDownload, backoff);
               }
            } else {
               // Retry-After is read as seconds or as an HTTP date and clamped to 0..60000 ms: "5"
               // gives 5000, "120" gives 60000, and an unparsable value gives 0.
               // recordFailureBackoff later raises anything under 3000 to 3000.
               long retryAfter = 0L;
               String retryHeader = http.getHeaderField("Retry-After");
               if(retryHeader != null && retryHeader.trim().length() != 0) {
                  try {
                     retryAfter = Math.min(60000L, Math.max(0L, Long.parseLong(retryHeader.trim()) * 1000L));
                  } catch (NumberFormatException e) {
                     long retryDate = http.getHeaderFieldDate("Retry-After", -1L);
                     retryAfter = retryDate <= 0L?0L:Math.min(60000L, Math.max(0L, retryDate - System.currentTimeMillis()));
                  }
               }

               // The error body is read up to the drainBody limit; when that fails, the connection
               // is aborted as well.
               if(!drainBody(http)) {
                  abortAndRelease(http);
               }

               // A 416 on a resumable download means the saved range no longer fits, so the
               // download is reset and retried after 3000 ms.
               if(download != null && status == 416) {
                  download.reset();
                  IOException rangeGone = new IOException("saved archive range is no longer available");
                  return new DownloadResult(3, (byte[])null, status, rangeGone, 3000L);
               } else if(status == 404 || status == 410) {
                  // reportedMissing.add returns false for a URL that was already printed, so each
                  // missing file is logged only the first time.
                  if(reportedMissing.add(key)) {
                     System.out.println("File doesn\'t exist: " + path + ", " + url.getPath());
                  }

                  if(rememberMissing) {
                     knownMissing.add(key);
                  }

                  return new DownloadResult(2, (byte[])null, status, null, 0L);
               } else {
                  // 408, 425, 429 and 5xx are retried with a backoff that honors Retry-After. Any
                  // other status, such as 403, is a final failure (code 4) and is not passed to
                  // recordFailureBackoff.
                  int retryable = status == 408 || status == 425 || status == 429 || status >= 500 && status <= 599?1:0;
                  if(retryable != 0) {
                     IOException httpError = new IOException("HTTP " + status + " for " + url.getPath());
                     long backoff = recordFailureBackoff(url, httpError, retryAfter);
                     return new DownloadResult(3, (byte[])null, status, httpError, backoff);
                  } else {
                     IOException httpError = new IOException("HTTP " + status + " for " + url.getPath());
                     return new DownloadResult(4, (byte[])null, status, httpError, 0L);
                  }
               }
            }
         } finally {
            // Whatever the outcome, the connection leaves the owner maps here; on success the
            // bytes have already been copied out by toByteArray.
            unregisterConnection(connection);
         }
      }
   }

   /**
    * With a token bound, the check follows the token: its own flag, or its thread being in
    * canceledOwners, so a pool worker sees a cancel aimed at the owner that submitted it. Without
    * a token, the current thread is checked. The calling thread's interrupt flag counts as
    * canceled in both cases.
    */
   public static boolean isCanceled() {
      CancelToken token = (CancelToken)currentOwner.get();
      synchronized(ownerLock) {
         if(Thread.currentThread().isInterrupted() || token != null && token.cancelled) {
            return true;
         }

         return canceledOwners.contains(token == null?Thread.currentThread():token.thread);
      }
   }

   public static Object runNetworkOperation(Callable operation) throws IOException {
      if((CancelToken)currentOwner.get() != null) {
         // A cancel token is already bound to this thread; run the operation directly.
         try {
            throwIfCanceled();
            return operation.call();
         } catch (IOException e) {
            throw e;
         } catch (Exception e) {
            // Other exceptions, runtime ones included, are wrapped, so callers only have to handle
            // IOException.
            throw new IOException("cache network operation failed", e);
         }
      } else {
         Thread owner = Thread.currentThread();
         // The token carries the calling thread, so work in the pool answers to this owner's
         // cancellation.
         CancellableTask task = new CancellableTask(new CancelToken(owner), operation);
         // Checking and registering under one lock means cancelOwner either finds this task in
         // ownerTasks and cancels it, or has already marked the owner so the check throws.
         synchronized(ownerLock) {
            throwIfCanceled();
            ((Set)ownerTasks.computeIfAbsent(owner, new CollectionSupplier(1))).add(task);
         }

         try {
            try {
               readExecutor.execute(task);
               // A task canceled right after submission is pulled from the queue so it does not
               // occupy a worker.
               if(task.isCancelled()) {
                  readExecutor.remove(task);
               }
            } catch (RejectedExecutionException e) {
               task.cancelTask();
               throw new IOException("cache network capacity exhausted", e);
            }

            // A cancel that lands while the result is arriving still wins, and the result is
            // discarded.
            Object result = await(task);
            throwIfCanceled();
            return result;
         } catch (InterruptedException e) {
            // Each exit through interruption or cancellation cancels the task and surfaces as
            // InterruptedIOException, which fetch turns into code 5 or 3 depending on isCanceled.
            Thread.currentThread().interrupt();
            task.cancelTask();
            throw new InterruptedIOException("cache network owner interrupted");
         } catch (InterruptedIOException e) {
            task.cancelTask();
            throw e;
         } catch (CancellationException e) {
            task.cancelTask();
            throw new InterruptedIOException("cache network owner canceled");
         } catch (ExecutionException e) {
            // The worker's own IOException or RuntimeException is rethrown unchanged, so callers
            // see the same exception a direct call would give.
            Throwable cause = e.getCause();
            if(cause instanceof IOException) {
               throw (IOException)cause;
            } else if(cause instanceof RuntimeException) {
               throw (RuntimeException)cause;
            } else {
               throw new IOException("cache network operation failed", cause);
            }
         } finally {
            // The task is always removed, and an owner with no tasks left is dropped from the map.
            synchronized(ownerLock) {
               Set tasks = (Set)ownerTasks.get(owner);
               if(tasks != null) {
                  tasks.remove(task);
                  if(tasks.isEmpty()) {
                     ownerTasks.remove(owner);
                  }
               }

            }
         }
      }
   }

   // Polls the future so that cancellation of the owner is noticed while waiting.
   public static Object await(Future future) throws InterruptedIOException, InterruptedException, ExecutionException {
      // Each wait lasts at most 100 ms, so a cancel is noticed within about that time even if the
      // task is stuck in a read; once the future is canceled, get throws CancellationException.
      while(true) {
         throwIfCanceled();

         try {
            return future.get(100L, TimeUnit.MILLISECONDS);
         } catch (TimeoutException e) {
            ;
         }
      }
   }

   public static ThreadPoolExecutor newBoundedPool(String name, int queueCapacity) {
      AtomicInteger threadCounter = new AtomicInteger();
      // Core and maximum sizes are both 16, so extra work only queues. Once 16 threads are busy
      // and the queue is full, AbortPolicy throws RejectedExecutionException; the read pool, for
      // example, holds 16 + 256 = 272 tasks. Idle threads, core ones included, exit after 30
      // seconds.
      ThreadPoolExecutor executor = new ThreadPoolExecutor(16, 16, 30L, TimeUnit.SECONDS, new ArrayBlockingQueue(queueCapacity), new NamedThreadFactory(name, threadCounter), new ThreadPoolExecutor.AbortPolicy());
      executor.allowCoreThreadTimeOut(true);
      return executor;
   }

   public static SafeInputStream openStream(HttpURLConnection connection) throws IOException {
      InputStream stream = (InputStream)runNetworkOperation(new ConnectionCallable(connection, 2));
      return new SafeInputStream(stream);
   }

   static {
      // Raises the JDK's per-destination keep-alive connection cap to 40 unless it was already
      // set.
      if(System.getProperty("http.maxConnections") == null) {
         System.setProperty("http.maxConnections", "40");
      }

      Executors.newCachedThreadPool();
   }
   public static final Object backoffLock = new Object();

   /**
    * The cancel check and the registration happen under ownerLock, the same lock cancelOwner marks
    * and snapshots under. A connection opened during a cancel is therefore either found by
    * cancelOwner and aborted, or refused here and aborted.
    */
   public static void registerConnection(URLConnection connection) throws InterruptedIOException {
      Thread owner = Thread.currentThread();
      synchronized(ownerLock) {
         if(!owner.isInterrupted() && !canceledOwners.contains(owner)) {
            ((Set)ownerConnections.computeIfAbsent(owner, new CollectionSupplier(2))).add(connection);
            connectionOwners.put(connection, owner);
            return;
         }
      }

      abortConnection(connection);
      throw new InterruptedIOException("cache network owner canceled");
   }

   // Logs at most one failure per 5 seconds and counts the ones suppressed in between.
   public static long recordFailureBackoff(URL url, IOException failure, long requestedBackoff) {
      long now = System.currentTimeMillis();
      // The backoff is the request clamped to 3000..60000 ms: 0 or a negative value gives 3000,
      // 10000 stays 10000, and 90000 gives 60000.
      long backoff = Math.max(3000L, Math.min(Math.max(0L, requestedBackoff), 60000L));
      boolean shouldLog;
      int suppressed;
      synchronized(backoffLock) {
         // For example, failures at 0 s, 2 s and 4 s log only the first; a failure at 6 s then
         // logs with suppressed=2.
         shouldLog = now - lastFailureTime >= 5000L;
         suppressed = 0;
         if(shouldLog) {
            suppressed = failureCount;
            failureCount = 0;
            lastFailureTime = now;
         } else {
            ++failureCount;
         }
      }

      if(shouldLog) {
         String host = url.getHost();
         System.err.println(GlConstants.buildTriple("[CacheNetwork] ", host, " unavailable: ").append(failure.getClass().getSimpleName()).append(" (").append(failure.getMessage()).append("), backoff=").append(backoff).append("ms").append(suppressed > 0?GlConstants.appendInt(" suppressed=", suppressed):"").toString());
      }

      return backoff;
   }
   /**
    * Removes both directions of the owner mapping and drops an owner whose set becomes empty; null
    * leaves the maps as they are.
    */
   public static void unregisterConnection(URLConnection connection) {
      if(connection != null) {
         synchronized(ownerLock) {
            Thread owner = (Thread)connectionOwners.remove(connection);
            Set owned = (Set)ownerConnections.get(owner);
            if(owned != null) {
               owned.remove(connection);
               if(owned.isEmpty()) {
                  ownerConnections.remove(owner);
               }
            }

         }
      }
   }

}
