/*
 * Receives credential-service callbacks over binder and completes a TaskCompletionSource when a
 * credential result arrives. Only onCredentialResult is handled. The create, delete and register
 * callbacks throw UnsupportedOperationException, so this stub can serve only credential requests.
 */
package app.credentials;

import app.identity.CreateResult;
import app.identity.CredentialResult;
import app.identity.DeleteResult;
import app.identity.RegisterResult;
import app.ipc.BinderStub;
import app.task.TaskCompletionSource;
import app.util.ByteArrays;

import com.google.android.gms.common.api.Status;

public final class CredentialCallbackStub extends BinderStub implements IIdentityCredentialCallbacks {
    public final TaskCompletionSource callback;

    public CredentialCallbackStub(TaskCompletionSource taskCompletionSource) {
        this.callback = taskCompletionSource;
        // Associates this object with the callbacks interface descriptor, so incoming transactions
        // can be matched to it.
        attachInterface(this, "com.google.android.gms.identitycredentials.internal.IIdentityCredentialCallbacks");
    }

    @Override
    public final void onCredentialResult(Status status, CredentialResult result) {
        // The stored task source is the only link back to the requester; the status and result are
        // passed on to it together.
        ByteArrays.completeTask(status, result, this.callback);
    }

    @Override
    public void onCreateResult(Status status, CreateResult result) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onDeleteResult(Status status, DeleteResult result) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onRegisterResult(Status status, RegisterResult result) {
        throw new UnsupportedOperationException();
    }
}
