/*
 * A pending result for a sign-in call. The constructor requires a non-null client and a non-null
 * sign-in API. sendRequest writes a callback stub and the client's options into a parcel and sends
 * it through the client's service, and setFailedResult completes the result with a non-success
 * status. The mode fixed at construction picks both the transaction code and the stub's mode.
 */
package app.signin;

import android.os.Parcel;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

import app.common.PeekTask;
import app.common.Result;

import app.api.ApiClient;
import app.auth.AuthApis;

import app.binder.ParcelHelper;
import app.binder.ServiceProxy;

import app.util.Assertions;

public final class ClientPendingResult extends BasePendingResult {

    public final int mode;

    public ClientPendingResult(ApiClient client, int mode) {
        super(checkClient(client));
        this.mode = mode;

          Assertions.checkNotNull(AuthApis.signInApi, "Api must not be null");
    }

    // the client is checked before it reaches the superclass
    private static ApiClient checkClient(ApiClient client) {
        Assertions.checkNotNull(client, "GoogleApiClient must not be null");
        return client;
    }

    /**
     * Both modes return the status itself as the failed result.
     */
    @Override public final Result createFailedResult(Status status) {
        switch (mode) {
            case 0:
                return status;
            default:
                return status;
        }
    }

    // mode 0 sends transaction 102, any other mode transaction 103
    public final void sendRequest(PeekTask client) {
        switch (mode) {
            case 0: {
                SignInClient authClient = (SignInClient) client;
                ServiceProxy service = (SignInProxy) authClient.getService();
                // The stub is built with this result and mode 0, matching the mode of this branch.
                SignInCallbacksStub callbacks = new SignInCallbacksStub(this, 0);
                Parcel data = service.obtainData();
                // The callbacks binder goes in before the options, so the receiving side has to
                // read them in that order.
                ParcelHelper.writeBinder(data, callbacks);
                ParcelHelper.writeParcelable(data, authClient.options);
                service.transact(data, 102);
            } break;
            default: {
                SignInClient authClient = (SignInClient) client;
                ServiceProxy service = (SignInProxy) authClient.getService();
                SignInCallbacksStub callbacks = new SignInCallbacksStub(this, 1);
                Parcel data = service.obtainData();
                ParcelHelper.writeBinder(data, callbacks);
                ParcelHelper.writeParcelable(data, authClient.options);
                service.transact(data, 103);
            } break;
        }
    }

    public final void setFailedResult(Status status) {
        // The requirement is checked before setResult, so a rejected status never completes this
        // result.
        Assertions.require("Failed result must not be success", status.b > 0);

        setResult(createFailedResult(status));
    }
}
