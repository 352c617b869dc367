/*
 * Stand-in for androidx.appcompat's SearchView (androidx.appcompat is not served by Maven Central
 * as a jar), with the shrunk member names the project's code uses: r is the query box, a0 the
 * query last read from it, w the go button, y the voice button, W whether voice search is on and P
 * whether the view is collapsed to its icon. t shows the go button for a non-empty, expanded
 * query, p shows the clear button while the box holds text, and s shows the submit area while
 * either button shows.
 */
package androidx.appcompat.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class SearchView extends LinearLayout {
    public CharSequence a0;
    public final SearchAutoComplete r;
    public final View w;
    public final View y;
    public final View clearButton;
    public final LinearLayout submitArea;
    public boolean W;
    public boolean P;

    public SearchView(Context context) {
        super(context);
        r = new SearchAutoComplete(context);
        clearButton = new ImageView(context);
        submitArea = new LinearLayout(context);
        w = new ImageView(context);
        y = new ImageView(context);
        addView(r);
        addView(clearButton);
        submitArea.addView(w);
        submitArea.addView(y);
        addView(submitArea);
    }

    public void t(boolean hasText) {
        w.setVisibility(hasText && !P ? VISIBLE : GONE);
    }

    public void p() {
        clearButton.setVisibility(TextUtils.isEmpty(r.getText()) ? INVISIBLE : VISIBLE);
    }

    public void s() {
        submitArea.setVisibility(w.getVisibility() == VISIBLE || y.getVisibility() == VISIBLE ? VISIBLE : GONE);
    }

    public static class SearchAutoComplete extends AutoCompleteTextView {
        public SearchAutoComplete(Context context) {
            super(context);
        }
    }
}
