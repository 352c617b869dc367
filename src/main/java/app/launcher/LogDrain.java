/*
 * Opens the session log file and hands the buffered log over to it: everything written to the
 * DeferredLogStream so far goes into the file, and later writes go straight to it. AndroidLauncher
 * runs it (kind 4) on the daemon thread "Obmedex-Android-LogSink" at the end of onCreate.
 */
package app.launcher;

import android.util.Log;

import app.android.DeferredLogStream;

import com.alrevia.obmedex.client.android.AndroidLauncher;

import java.io.OutputStream;

public final class LogDrain implements Runnable {
   public final AndroidLauncher launcher;
   public final DeferredLogStream stream;
   public final int kind;

   public LogDrain(AndroidLauncher launcher, DeferredLogStream stream, int kind) {
      this.launcher = launcher;
      this.stream = stream;
      this.kind = kind;
   }

   @Override
   public final void run() {
      try {
         AppServices log = AndroidLauncher.openLogStream(this.launcher);
         this.stream.drainTo((OutputStream) log.primary);
         Log.i("ObmedexAndroid", "session log: " + log.secondary);
      } catch (Throwable e) {
         // Without a file the log stays in memory, up to the stream's cap.
         Log.w("ObmedexAndroid", "session log unavailable", e);
      }
   }
}
