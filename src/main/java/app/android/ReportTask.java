package app.android;

/**
 * Deferred call that shows a message on the SoftKeyboard, using an empty string in place of null
 * and passing verbose as the second flag with time zero.
 */
public final class ReportTask implements Runnable {
   public final SoftKeyboard owner;
   public final String message;
   public final boolean verbose;

   public ReportTask(SoftKeyboard owner, String message, boolean verbose) {
      this.owner = owner;
      this.message = message;
      this.verbose = verbose;
   }

   @Override
   public void run() {
      SoftKeyboard keyboard = this.owner;
      String msg = this.message;
      if (msg == null) {
         msg = "";
      }

      keyboard.showTextInput(msg, this.verbose, false, false, 0L);
   }
}
