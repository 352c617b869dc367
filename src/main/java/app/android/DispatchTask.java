/*
 * Runs one of four deferred actions chosen by kind: show keyboard text, close a log client then
 * run an exit task, run a callback if the session generation still matches, or open a client
 * session. Target, time and payload are cast per kind, so the constructor arguments must suit the
 * kind.
 */
package app.android;

import account.ClientSession;
import account.DeviceSignIn;
import account.FailureHandler;
import account.LogClient;
import account.SessionLoader;
import account.SessionManager;
import app.journal.ExitTask;

import java.io.IOException;

public final class DispatchTask implements Runnable {
   public final int kind;
   public final Object target;
   public final long time;
   public final Object payload;

   /**
    * Used where the payload is a Runnable; the other constructor takes the same values with
    * payload and time in swapped order.
    */
   public DispatchTask(Object target, long time, Runnable payload, int kind) {
      this.kind = kind;
      this.target = target;
      this.time = time;
      this.payload = payload;
   }

   public DispatchTask(Object target, Object payload, long time, int kind) {
      this.kind = kind;
      this.target = target;
      this.payload = payload;
      this.time = time;
   }

   @Override
   public void run() {
      switch (this.kind) {
         case 0: {
            SoftKeyboard keyboard = (SoftKeyboard)this.target;
            long time = this.time;
            String text = (String)this.payload;
            keyboard.showTextInput(text, false, false, false, time);
            return;
         }
         case 1: {
            long time = this.time;
            ExitTask payload = (ExitTask)this.payload;
            LogClient client = (LogClient)this.target;
            // A null client skips the close, but the exit task still runs.
            if (client != null) {
               try {
                  client.closeWithDeadline(time, false);
               } catch (Throwable failure) {
                  // the exit task runs even when closing fails
                  payload.run();
                  throw failure;
               }
            }

            payload.run();
            return;
         }
         case 2: {
            SessionManager manager = (SessionManager)this.target;
            long time = this.time;
            Runnable payload = (Runnable)this.payload;
            // Stale guard: time holds the generation captured when the task was queued, so if the
            // manager has moved on, e.g. from 3 to 4, the callback is dropped.
            if (time == manager.generation) {
               payload.run();
            }

            return;
         }
         default: {
            DeviceSignIn signIn = (DeviceSignIn)this.payload;
            long time = this.time;
            SessionManager manager = (SessionManager)this.target;

            // Any other kind opens a session and queues a SessionLoader; an IOException is instead
            // queued as a FailureHandler with the same time.
            try {
               ClientSession clientSession = manager.api.pollPairing(signIn, manager.clientId);
               manager.pendingTasks.add(new SessionLoader(manager, time, clientSession, signIn, 0));
            } catch (IOException e) {
               manager.enqueue(time, new FailureHandler(manager, e, 1));
            }
         }
      }
   }
}
