/*
 * Creates daemon threads whose names end in a number that an atomic counter raises from 1, so
 * concurrent calls get distinct names. Being daemons, these threads do not keep the JVM running.
 */
package obmedex.widget;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class SpriteThreadFactory implements ThreadFactory {
   public final AtomicInteger threadCounter = new AtomicInteger();

   public SpriteThreadFactory() {
   }

   @Override
   public final Thread newThread(Runnable runnable) {
      Thread thread = new Thread(runnable, "OBMEDEX-Game20-Sprite-" + this.threadCounter.incrementAndGet());
      thread.setDaemon(true);
      return thread;
   }
}
