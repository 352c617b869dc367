/*
 * Immutable render settings whose constructor normalizes its inputs: a negative level becomes -1
 * and larger levels are capped at 100, mode 0 becomes 1, and offset is kept only for mode 3 within
 * -126..-1.
 */
package app.runtime2;

public final class RenderOptions {
   public static final RenderOptions DEFAULT;
   public final boolean smoothing;
   public final int maxLevel;
   public final boolean linear;
   public final int mode;
   public final int offset;
   public final boolean clamped;

   public RenderOptions(int level, int mode, int offset, boolean smoothing, boolean linear, boolean clamped) {
      this.smoothing = smoothing;
      this.maxLevel = level < 0 ? -1 : Math.min(100, level);
      this.linear = linear;
      if (mode == 0) {
         mode = 1;
      }

      this.mode = mode;
      // Example: mode 3 with offset -10 keeps -10; mode 1 with -10, or mode 3 with 0, gives -127.
      this.offset = mode == 3 && offset > -127 && offset < 0 ? offset : -127;
      this.clamped = clamped;
   }

   static {
      DEFAULT = new RenderOptions(-1, 1, -127, false, false, false);
   }
}
