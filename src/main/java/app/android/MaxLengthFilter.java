/*
 * Input filter that caps text at 200 characters by refusing any edit that would go past that.
 */
package app.android;

import android.text.InputFilter;
import android.text.Spanned;

public final class MaxLengthFilter implements InputFilter {
   @Override
   public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
      // E.g. 199 characters plus 2 inserted gives 201, so the replaced text is returned unchanged;
      // returning null accepts the edit.
      int remaining = dest.length() - (dend - dstart) + (end - start);
      return remaining > 200 ? dest.subSequence(dstart, dend) : null;
   }
}
