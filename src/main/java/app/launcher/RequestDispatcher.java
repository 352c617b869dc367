/*
 * The HTTP service's bookkeeping (AppServices built for HTTP): the open connection, the listener
 * and the running task of each request, and the pool whose threads run the requests.
 */
package app.launcher;

import com.badlogic.gdx.utils.ObjectMap;

import http.HttpRequest;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class RequestDispatcher {
   public final ObjectMap<HttpRequest, Object> connections = new ObjectMap<>();
   public final ObjectMap<HttpRequest, Object> listeners = new ObjectMap<>();
   public final ObjectMap<HttpRequest, Object> futures = new ObjectMap<>();
   public final ThreadPoolExecutor executor;

   /** Runs at most maxThreads requests at once on daemon threads that end after a minute idle. */
   public RequestDispatcher(int maxThreads) {
      this.executor = new ThreadPoolExecutor(maxThreads, maxThreads, 60L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(), runnable -> {
               Thread thread = new Thread(runnable, "NetThread");
               thread.setDaemon(true);
               return thread;
            });
      this.executor.allowCoreThreadTimeOut(true);
   }

   public synchronized void removeRequest(HttpRequest request) {
      this.connections.remove(request);
      this.listeners.remove(request);
      this.futures.remove(request);
   }
}
