/*
 * A small adapter whose kind says what value is. Kinds 0 to 2 are success listeners of a
 * Play-services task, which app.task.TaskRunnable kind 2 delivers to: 0 a Credential Manager
 * callback, 1 a sign-in callback, otherwise a ResultListener. Kind 3 is a world-map section build
 * handed to the map pool: accept runs it in the pool thread's context and then returns the build
 * permit that WorldMapSection.requestLoad took from ThreadContextHolder.semaphore, whether the
 * build ends normally or throws.
 */
package app.taskfactory;

import app.worldmap.ContextConsumer;
import app.worldmap.ThreadContext;
import app.worldmap.ThreadContextHolder;

public final class Query implements ContextConsumer {
   public final int kind;
   public final Object value;

   public Query(int kind, Object value) {
      this.kind = kind;
      this.value = value;
   }

   @Override
   public final void accept(ThreadContext context) {
      try {
         ((ContextConsumer) this.value).accept(context);
      } finally {
         ThreadContextHolder.semaphore.release();
      }
   }
}
