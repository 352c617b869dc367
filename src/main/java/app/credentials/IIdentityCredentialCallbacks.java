/*
 * Binder callback interface through which the credential service reports the result of a create,
 * credential, delete or register request, together with a Status.
 */
package app.credentials;

import android.os.IInterface;

import app.identity.CreateResult;
import app.identity.CredentialResult;
import app.identity.DeleteResult;
import app.identity.RegisterResult;

import com.google.android.gms.common.api.Status;

public interface IIdentityCredentialCallbacks extends IInterface {
    void onCreateResult(Status status, CreateResult result);

    void onCredentialResult(Status status, CredentialResult result);

    void onDeleteResult(Status status, DeleteResult result);

    void onRegisterResult(Status status, RegisterResult result);
}
