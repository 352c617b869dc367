/*
 * Editor action listener that hands submitted text to the current input session's event queue,
 * either for the focused native input or as a ListTask.
 */
package app.android;

import android.view.KeyEvent;
import android.widget.TextView;

import app.input.DeferredInputTask;
import app.input.FrameRenderer;
import app.input.ObmedexInputProcessor;
import app.tasks.ListTask;

public final class SearchSubmitListener implements TextView.OnEditorActionListener {
   public final SoftKeyboard owner;

   public SearchSubmitListener(SoftKeyboard owner) {
      this.owner = owner;
   }

   @Override
   public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
      SoftKeyboard keyboard = this.owner;
      // Accepts the Done, Next and Search IME actions or an Enter key-down; anything else returns
      // false so default handling goes on.
      if (actionId != 6 && actionId != 5 && actionId != 3 && (event == null || event.getKeyCode() != 66 || event.getAction() != 0)) {
         return false;
      } else {
         ObmedexInputProcessor session = FrameRenderer.session;
         if (session != null) {
            String text = view.getText().toString();
            long handle = keyboard.inputHandle;
            if (handle != 0L) {
               session.eventQueue.offer(new DeferredInputTask(session, handle, true, text));
            } else {
               session.eventQueue.offer(new ListTask(session, text, 8));
            }
         }

         // The action counts as handled even when no session exists, in which case the text is
         // dropped.
         return true;
      }
   }
}
