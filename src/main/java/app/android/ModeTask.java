package app.android;

/**
 * Deferred SoftKeyboard text display whose mode picks which flag is set: mode 0 passes true as the
 * third argument and any other mode passes it as the fourth. A null message becomes the empty
 * string, and the time is always zero.
 */
public final class ModeTask implements Runnable {
   public final int mode;
   public final SoftKeyboard owner;
   public final String message;

   public ModeTask(SoftKeyboard owner, String message, int mode) {
      this.mode = mode;
      this.owner = owner;
      this.message = message;
   }

   @Override
   public void run() {
      switch (this.mode) {
         case 0: {
            SoftKeyboard keyboard = this.owner;
            String msg = this.message;
            if (msg == null) {
               msg = "";
            }

            keyboard.showTextInput(msg, false, true, false, 0L);
            return;
         }
         default: {
            SoftKeyboard keyboard = this.owner;
            String msg = this.message;
            if (msg == null) {
               msg = "";
            }

            keyboard.showTextInput(msg, false, false, true, 0L);
         }
      }
   }
}
