/*
 * Handles the outcome of a begin-sign-in request. A failure becomes a GetCredentialException that is delivered
 * on the host's executor, and a response launches HiddenActivity with the flow's pending intent.
 * Both paths check the cancellation signal first and report nothing once it is cancelled.
 */
package app.runtime;

import app.auth.SignInResponse;

import app.credentials.ProviderController;
import app.service.ApiError;
import credentials.playservices.tasks.CancellationChecks;

import android.content.Intent;
import android.os.CancellationSignal;

import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.GetCredentialInterruptedException;
import androidx.credentials.exceptions.GetCredentialUnknownException;
import androidx.credentials.exceptions.NoCredentialException;
import androidx.credentials.playservices.controllers.identityauth.HiddenActivity;

public final class SignInCallback implements app.result.ResultCallback, app.task.CancelableCallback {
    public final CancelCheck host;
    public final android.os.CancellationSignal cancellation;

    public SignInCallback(CancelCheck host, android.os.CancellationSignal cancellation) {
        this.host = host;
        this.cancellation = cancellation;
    }

    /**
     * Sets the same fields as the other constructor, with the arguments in the opposite order.
     */
    public SignInCallback(android.os.CancellationSignal cancellation, CancelCheck host) {
        this.cancellation = cancellation;
        this.host = host;
    }

    @Override public void onFailure(Exception e) {
        CancelCheck host = this.host;
        String type;
        // An ApiError whose status code is in the retryable set becomes an interrupted outcome;
        // every other failure, including any non-ApiError, is treated as having no credentials.
        if (e instanceof ApiError && ProviderController.retryableStatusCodes.contains(((ApiError) e).status.code)) {
            type = "GET_INTERRUPTED";
        } else {
            type = "GET_NO_CREDENTIALS";
        }
        String message = "During begin sign in, failure response from one tap: " + e.getMessage();
        GetCredentialException error;
        switch (type) {
            case "GET_NO_CREDENTIALS":
                error = new NoCredentialException(message);
                break;
            case "GET_INTERRUPTED":
                error = new GetCredentialInterruptedException(message);
                break;
            case "GET_CANCELED_TAG":
                error = new GetCredentialCancellationException(message);
                break;
            default:
                error = new GetCredentialUnknownException(message);
        }
        if (!CancellationChecks.isCancelled(cancellation)) {
            // ErrorNotifier kind 0 hands the error to the host's callback on the executor.
            host.getExecutor().execute(new ErrorNotifier(host, error, 0));
        }
    }

    @Override public Object onResult(Object value) {
        app.auth.SignInResponse response = (app.auth.SignInResponse) value;
        CancellationSignal cancellation = this.cancellation;
        if (!CancellationChecks.isCancelled(cancellation)) {
            CancelCheck host = this.host;
            Intent intent = new Intent(host.context, HiddenActivity.class);
            // Attaches the host's result receiver so HiddenActivity can report back to it.
            ProviderController.addHiddenActivityExtras(host.resultReceiver, intent, "BEGIN_SIGN_IN");
            intent.putExtra("EXTRA_FLOW_PENDING_INTENT", response.pendingIntent);
            try {
                host.context.startActivity(intent);
            } catch (Exception e) {
                if (!CancellationChecks.isCancelled(cancellation)) {
                    // TaskRunner kind 0 reports an ErrorOutcome saying the selector UI could not
                    // be launched.
                    host.getExecutor().execute(new TaskRunner(0, host));
                }
            }
        }
        return kotlin.Unit.INSTANCE;
    }
}
