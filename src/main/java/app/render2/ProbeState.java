/*
 * Holds flags for one tile probe. TileProbe writes hasCached, and needsRefresh() combines the
 * flags into one decision.
 */
package app.render2;

import app.journal.GameClient;

public final class ProbeState {
   public volatile boolean ready;
   public boolean hasCached;
   public boolean pending;
   public boolean forced;
   public int stage;
   public int since;

   public final boolean needsRefresh() {
      // forced always returns true. Otherwise stage must not be -3, and either ready is set or
      // frameIndex has passed since. A cached value must also be missing or pending.
      return this.forced || this.stage != -3 && (this.ready || GameClient.frameTick > this.since) && (!this.hasCached || this.pending);
   }
}
