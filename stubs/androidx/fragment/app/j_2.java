/*
 * Stand-in for androidx.fragment's DialogFragment under the shrunk build's name (androidx.fragment
 * is not served by Maven Central as a jar): U is the dismiss listener and c0 the dialog it is told
 * about.
 */
package androidx.fragment.app;

import android.app.Dialog;
import android.content.DialogInterface;

public class j_2 extends n_2 {
    public DialogInterface.OnDismissListener U;
    public Dialog c0;
}
