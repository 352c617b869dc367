/*
 * TextWatcher shared by two uses chosen by mode. Mode 0 watches the soft keyboard's edit box and
 * forwards each change to the input session after it happens; any other mode refreshes SearchView
 * state as the text changes. beforeTextChanged does nothing in either mode.
 */
package app.android;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

import androidx.appcompat.widget.SearchView;

import app.input.DeferredInputTask;
import app.input.FrameRenderer;
import app.input.ObmedexInputProcessor;

public final class WatcherAdapter implements TextWatcher {
   public final int mode;
   public final Object target;

   public WatcherAdapter(int mode, Object target) {
      this.mode = mode;
      this.target = target;
   }

   @Override
   public void onTextChanged(CharSequence sequence, int start, int before, int count) {
      switch (this.mode) {
         case 0:
            return;
         default:
            SearchView searchView = (SearchView)this.target;
            // Reads the current query from r, then sets visibility: y is shown and w hidden only
            // when W is set, P is not and the query is empty; otherwise y is hidden.
            searchView.a0 = searchView.r.getText();
            boolean hasText = !TextUtils.isEmpty(searchView.a0);
            searchView.t(hasText);
            int voiceVisibility = 8;
            if (searchView.W && !searchView.P && !hasText) {
               searchView.w.setVisibility(8);
               voiceVisibility = 0;
            }
            searchView.y.setVisibility(voiceVisibility);
            searchView.p();
            searchView.s();
            sequence.toString();
      }
   }

   @Override
   public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
      switch (this.mode) {
         case 0:
            return;
      }
   }

   private void noopBefore(int start, int count, int after, CharSequence sequence) {
   }

   private void noopEditable(Editable editable) {
   }

   private void noopChanged(int start, int before, int count, CharSequence sequence) {
   }

   private void noopQueryChanged(int start, int before, int count, CharSequence sequence) {
   }

   @Override
   public void afterTextChanged(Editable editable) {
      switch (this.mode) {
         case 0:
            String current = editable.toString();
            SoftKeyboard keyboard = (SoftKeyboard)this.target;
            // While muted, changes are ignored and lastText is not updated, so the next diff is
            // taken against the last unmuted text.
            if (!keyboard.muted) {
               String previous = keyboard.lastText;
               keyboard.lastText = current;
               ObmedexInputProcessor session = FrameRenderer.session;
               if (session != null) {
                  long handle = keyboard.inputHandle;
                  // With a native input handle the whole text is sent at once; without one the
                  // change is replayed as keystrokes.
                  if (handle != 0L) {
                     session.eventQueue.offer(new DeferredInputTask(session, handle, false, current));
                  } else {
                     // send backspaces for the removed tail, then the new ASCII characters
                     int samePrefix;
                     // E.g. "hello" to "help": the shared prefix is 3, so two backspaces remove
                     // "lo" and then "p" is sent.
                     for(samePrefix = 0; samePrefix < Math.min(previous.length(), current.length()) && previous.charAt(samePrefix) == current.charAt(samePrefix); ++samePrefix) {
                     }

                     for(int i = samePrefix; i < previous.length(); ++i) {
                        session.onKeyChar(-1L, 8);
                     }

                     for(int i = samePrefix; i < current.length(); ++i) {
                        char c = current.charAt(i);
                        // Characters at 128 or above are not sent, so non-ASCII input leaves the
                        // session text shorter than the edit box.
                        if (c < 128) {
                           session.onKeyChar(-1L, c);
                        }
                     }
                  }
               }
            }
      }
   }
}
