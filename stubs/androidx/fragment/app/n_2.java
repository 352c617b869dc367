/*
 * Stand-in for androidx.fragment's Fragment under the shrunk build's name (androidx.fragment is not
 * served by Maven Central as a jar). I is the fragment's pending animation state and f starts the
 * postponed enter transition, which here only clears that state. p receives the result of an
 * activity the fragment started; a plain fragment ignores it.
 */
package androidx.fragment.app;

import android.content.Intent;

public class n_2 {
    public Object I;

    public void f() {
        this.I = null;
    }

    public void p(int requestCode, int resultCode, Intent data) {
    }
}
