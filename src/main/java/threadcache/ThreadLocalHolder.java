/*
 * Static holder whose initializer builds two ThreadLocal fields, each given its first per-thread
 * value by an ObjectSupplier.
 */
package threadcache;

import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;

public abstract class ThreadLocalHolder {

  public final static ThreadLocal localDirect;

  public final static ThreadLocal localBuffers;

  public final static HashSet sharedSet;

  static {
    new HashMap(79197);
    // The supplier runs on a thread's first get, after this block has finished, so kind 0 yields
    // the localBuffers object itself.
    ThreadLocal local = ThreadLocal.withInitial(new ObjectSupplier(0));
    localDirect = local;
    sharedSet = new HashSet();
    new ConcurrentLinkedQueue();
    Executors.newSingleThreadScheduledExecutor();
    local = ThreadLocal.withInitial(new ObjectSupplier(1));
    localBuffers = local;
  }
}
