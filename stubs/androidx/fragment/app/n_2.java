/*
 * Stand-in for androidx.fragment's Fragment under the shrunk build's name (androidx.fragment is not
 * served by Maven Central as a jar). I is the fragment's pending animation state and f starts the
 * postponed enter transition, which here only clears that state. p receives the result of an
 * activity the fragment started and onRequestPermissionsResult the answer to its permission
 * request; a plain fragment ignores both.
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

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
