/*
 * Supplies the current wall-clock time in epoch milliseconds.
 */
package app.session;

import java.util.function.LongSupplier;

public final class SystemClock2 implements LongSupplier {
   @Override
   public final long getAsLong() {
      return System.currentTimeMillis();
   }
}
