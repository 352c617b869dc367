package app.signin;

import android.os.IInterface;

import com.google.android.gms.common.api.Status;

/**
 * Binder interface with one callback for a failed status and one for a successful status.
 */
public interface IStatusCallback extends IInterface {

    void onFailure(Status status);

    void onSuccess(Status status);
}
