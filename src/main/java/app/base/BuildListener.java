/*
 * The platform callbacks that PlatformSession.activate publishes in Compartment.listener: the
 * activity they were made for, and the role they play for it (0, the platform callbacks).
 */
package app.base;

public class BuildListener {
   public final Object host;
   public final int kind;

   /** Made for no activity: Widget's class set-up constructs one and keeps none. */
   public BuildListener() {
      this(null, 0);
   }

   public BuildListener(Object host, int kind) {
      this.host = host;
      this.kind = kind;
   }
}
