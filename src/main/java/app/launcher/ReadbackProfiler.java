/*
 * Marks that asynchronous atlas readback is profiled (launch option
 * obmedex.profileAsyncAtlasReadback). AndroidLauncher publishes one in
 * SeasonHelper.atlasReadbackProfiler, or null when the option is off; the terrain atlas checks it
 * before it queues a readback.
 */
package app.launcher;

public final class ReadbackProfiler {
   /** Readbacks per profiling window. */
   public final int window;

   public ReadbackProfiler(int window) {
      this.window = window;
   }
}
