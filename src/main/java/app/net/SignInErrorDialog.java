/*
 * Supplies the dialog for a dialog fragment. A dialog set in the dialog field always wins;
 * otherwise an empty AlertDialog is built once on the hosting activity and then reused.
 * Cancellation is passed on to an optional listener.
 */
package app.net;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import androidx.fragment.app.p_2;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;

import app.util.Assertions;

public class SignInErrorDialog extends androidx.fragment.app.j_2 {
    public AlertDialog dialog = null;
    public AlertDialog createdDialog = null;
    public DialogInterface.OnCancelListener cancelListener = null;

    /**
     * The fallback is built lazily; Assertions.checkNotNull fails while the fragment has no host
     * or activity, so the first call must come after attachment.
     */
    @Override
    public final Dialog B() {
        Dialog internalDialog = this.dialog;
        if (internalDialog == null) {
            this.Y = false;
            if (this.createdDialog == null) {
                p_2 host = this.u;
                SignInHubActivity activity;
                if (host == null) {
                    activity = null;
                } else {
                    activity = host.l;
                }
                Assertions.checkNotNull(activity);
                this.createdDialog = new AlertDialog.Builder(activity).create();
            }
            return this.createdDialog;
        }
        return internalDialog;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        // With no listener set, cancelling does nothing here.
        DialogInterface.OnCancelListener onCancelListener = this.cancelListener;
        if (onCancelListener != null) {
            onCancelListener.onCancel(dialogInterface);
        }
    }
}
