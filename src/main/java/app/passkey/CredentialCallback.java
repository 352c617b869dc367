/*
 * Receives the outcome of the Android credential prompt opened by
 * DeviceKeyManager.launchCredential. An error is mapped to a failure code and message and passed
 * to manager.fail. A success that still owns the manager's pending request hands the signed
 * response JSON to a mode-1 VerifyTask on a new daemon thread, which posts it to the website. Both
 * paths first drop the state's cancellation signal because the prompt has ended.
 */
package app.passkey;

import app.client.LogTag;
import app.collect.FrameSet;

import auth.AuthenticationResponse;
import auth.ResponseHolder;
import auth.ResultCallback;

import autherrors.ActivityCancelled;
import autherrors.CredentialError;
import autherrors.NoCredentialException;
import autherrors.NoProviderException;
import autherrors.NoRestoreCredentialException;

import cache2.AuthBase;

public final class CredentialCallback implements ResultCallback {
    public final DeviceKeyManager manager;
    public final RequestState state;
    public final FrameSet callback;
    public final LogTag request;
    public final String ceremonyId;

    public CredentialCallback(DeviceKeyManager manager, RequestState state, FrameSet callback, LogTag request, String ceremonyId) {
        this.manager = manager;
        this.state = state;
        this.callback = callback;
        this.request = request;
        this.ceremonyId = ceremonyId;
    }

    @Override
    public void onError(Object error) {
        CredentialError failure = (CredentialError) error;
        // The prompt is over, so a later cancel() finds no signal to cancel.
        state.cancellationSignal = null;
        // A user cancel gives code 1; a missing credential, missing restore credential or missing
        // provider gives code 2; any other error gives code 5.
        if (failure instanceof ActivityCancelled) {
            manager.fail(state, callback, 1, "Device-key verification was canceled.");
        } else if (!(failure instanceof NoCredentialException)
                && !(failure instanceof NoRestoreCredentialException)
                && !(failure instanceof NoProviderException)) {
            manager.fail(state, callback, 5, "Android could not complete device-key verification.");
        } else {
            manager.fail(state, callback, 2, "No compatible device key is available on this Android device.");
        }
    }

    @Override
    public void onSuccess(Object result) {
        ResponseHolder response = (ResponseHolder) result;
        state.cancellationSignal = null;
        // A success that arrives after cancel() or after a newer request replaced this one is
        // dropped without any callback.
        if (!state.cancelled) {
            if (manager.pendingRequest.get() == state) {
                AuthBase credential = response.credential;
                // Only an AuthenticationResponse carries responseJson; any other credential type
                // fails with code 5.
                if (!(credential instanceof AuthenticationResponse)) {
                    manager.fail(state, callback, 5, "Android returned an unsupported credential type.");
                } else {
                    String responseJson = ((AuthenticationResponse) credential).responseJson;
                    VerifyTask task = new VerifyTask(manager, request, ceremonyId, responseJson, state, callback);
                    // Verification does network I/O, so it runs on its own thread rather than
                    // inside this callback; as a daemon it does not keep the JVM from exiting.
                    Thread thread = new Thread(task, "Obmedex-Passkey-Verify");
                    thread.setDaemon(true);
                    thread.start();
                }
            }
        }
    }
}
