/*
 * Small tasks of the launcher, by kind: 1 refreshes the home-screen icon for the season and runs
 * again every hour on the launcher's main handler while the activity is in front (onPause removes
 * it); 2 is the body of the "Obmedex-Android-LogFlush" thread, which pushes the session log's
 * buffered bytes to the file once a second.
 */
package app.launcher;

import app.android.DeferredLogStream;

import com.alrevia.obmedex.client.android.AndroidLauncher;
import com.alrevia.obmedex.client.android.ObmedexAndroidAppIcon;

import java.io.IOException;

public final class FlushTask implements Runnable {
   public final int kind;
   public final Object target;

   public FlushTask(int kind, Object target) {
      this.kind = kind;
      this.target = target;
   }

   @Override
   public final void run() {
      switch (this.kind) {
         case 1: {
            AndroidLauncher launcher = (AndroidLauncher) this.target;
            ObmedexAndroidAppIcon.refresh(launcher);
            launcher.mainHandler.postDelayed(this, 3_600_000L);
            return;
         }
         case 2: {
            DeferredLogStream stream = (DeferredLogStream) this.target;
            try {
               while (true) {
                  Thread.sleep(1000L);
                  synchronized (stream) {
                     stream.sink.flush();
                  }
               }
            } catch (InterruptedException | IOException e) {
               // The thread ends; writes still reach the file whenever the buffer fills.
            }
            return;
         }
         default:
            throw new IllegalStateException("FlushTask kind " + this.kind);
      }
   }
}
