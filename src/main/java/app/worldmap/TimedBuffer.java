/*
 * Records its creation time in nanoseconds alongside a small list of entries.
 */
package app.worldmap;

import java.util.ArrayList;

public final class TimedBuffer {
   public final long createdNanos = System.nanoTime();
   public final ArrayList entries = new ArrayList(4);
}
