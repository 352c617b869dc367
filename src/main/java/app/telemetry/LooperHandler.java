/*
 * Handler bound to a caller-supplied Looper, with constructors for a plain handler, one with a
 * message callback, and one taking flags.
 */
package app.telemetry;

import android.os.Handler;
import android.os.Looper;

public class LooperHandler extends Handler {

   public LooperHandler(Looper looper) {
      super(looper);
   }

   public LooperHandler(Looper looper, Handler.Callback callback) {
      super(looper, callback);
   }

   public LooperHandler(Looper looper, int flags) {
      super(looper);
      Looper.getMainLooper();
   }

}
