/*
 * Wrappers for work handed to the world-map pool. Query (kind 3) runs a section build in the
 * pool thread's context and then returns the build permit that WorldMapSection.requestLoad took
 * from ThreadContextHolder.semaphore, whether the build ends normally or throws.
 */
package app;

import app.worldmap.ContextConsumer;
import app.worldmap.ThreadContext;
import app.worldmap.ThreadContextHolder;

public final class TaskFactory {
   public static final class Query implements ContextConsumer {
      public final int kind;
      public final ContextConsumer task;

      public Query(int kind, ContextConsumer task) {
         this.kind = kind;
         this.task = task;
      }

      @Override
      public final void accept(ThreadContext context) {
         try {
            this.task.accept(context);
         } finally {
            ThreadContextHolder.semaphore.release();
         }
      }
   }
}
