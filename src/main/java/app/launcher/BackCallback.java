/*
 * Forwards the system back gesture to the game's input processor as a back key press; nothing
 * happens while no processor is set.
 */
package app.launcher;

import android.window.OnBackInvokedCallback;

import app.input.ObmedexInputProcessor;

public final class BackCallback implements OnBackInvokedCallback {
   public final InputHolder owner;

   public BackCallback(InputHolder owner) {
      this.owner = owner;
   }

   public final void onBackInvoked() {
      ObmedexInputProcessor processor = ((AndroidInputBridge) this.owner.input).processor;
      if (processor != null) {
         // 4 is the Android back key code.
         processor.onKeyDown(4);
      }
   }
}
