/*
 * Runnable with two modes chosen by the constructor. Mode 0 runs on the UI thread and opens the
 * Android credential prompt from the website's options. Mode 1 runs on a background thread and
 * posts the signed credential to the verify endpoint. On a verified reply with a valid token and a
 * future expiry, mode 1 takes the pending request from the manager and queues a SignInStepTask on
 * the game client; every failure ends in manager.fail with a code.
 */
package app.passkey;

import app.client.GameClient;
import app.client.LogTag;
import app.client.SignInStepTask;
import app.collect.FrameSet;

import java.time.OffsetDateTime;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

public final class VerifyTask implements Runnable {
    public final int mode;
    public final DeviceKeyManager manager;
    public final RequestState state;
    public final LogTag request;
    public final String ceremonyId;
    /**
     * Holds a JSONObject of options in mode 0 and a response JSON string in mode 1; run casts it
     * by mode.
     */
    public final Object payload;
    public final FrameSet callback;

    public VerifyTask(DeviceKeyManager manager, RequestState state, LogTag request, String ceremonyId, JSONObject payload, FrameSet callback) {
        this.mode = 0;
        this.manager = manager;
        this.state = state;
        this.request = request;
        this.ceremonyId = ceremonyId;
        this.payload = payload;
        this.callback = callback;
    }

    /**
     * Overload resolution picks this constructor from its distinct parameter types, which is how
     * mode 1 is selected.
     */
    public VerifyTask(DeviceKeyManager manager, LogTag request, String ceremonyId, String responseJson, RequestState state, FrameSet callback) {
        this.mode = 1;
        this.manager = manager;
        this.request = request;
        this.ceremonyId = ceremonyId;
        this.payload = responseJson;
        this.state = state;
        this.callback = callback;
    }

    @Override
    public void run() {
        if (mode == 0) {
            // Mode 0: start the Android credential prompt with the website's options
            JSONObject credentialOptions = (JSONObject) payload;
            // Skips the launch if the request was canceled or replaced before this reached the UI
            // thread.
            if (manager.pendingRequest.get() == state) {
                try {
                    manager.launchCredential(state, request, ceremonyId, credentialOptions, callback);
                } catch (RuntimeException error) {
                    manager.fail(state, callback, 5, "Android could not start device-key verification.");
                }
            }
        } else {
            // Mode 1: send the signed credential to the website for verification
            String responseJson = (String) payload;
            try {
                JSONObject body = DeviceKeyManager.buildRequestBody(request);
                body.put("ceremony_id", ceremonyId);
                // The prompt's response is embedded as a parsed object; malformed JSON lands in
                // the generic catch as code 4.
                body.put("credential", new JSONObject(responseJson));
                JSONObject verifyResponse = DeviceKeyManager.post("verify", body);
                if (!"verified".equals(verifyResponse.optString("outcome"))) {
                    throw new DeviceKeyException("The website rejected this device key.", 5);
                }
                String shiftToken = verifyResponse.optString("shift_token", "");
                String expiresAt = verifyResponse.optString("absolute_expires_at", "");
                // The token must be 32 to 256 characters; a missing token defaults to "" and is
                // rejected here.
                if (shiftToken.length() < 32 || shiftToken.length() > 256) {
                    throw new DeviceKeyException("The website returned an invalid game authorization.", 5);
                }
                // Needs an ISO-8601 timestamp with an offset; a missing or unparseable value
                // throws and becomes code 4.
                long expiresAtSeconds = OffsetDateTime.parse(expiresAt).toEpochSecond();
                if (expiresAtSeconds <= System.currentTimeMillis() / 1000L) {
                    throw new DeviceKeyException("The device-key authorization expired.", 3);
                }
                AtomicReference<RequestState> pending = manager.pendingRequest;
                boolean claimed;
                // Clears the pending request only while it is still this one
                while (true) {
                    if (pending.compareAndSet(state, null)) {
                        claimed = true;
                        break;
                    }
                    if (pending.get() != state) {
                        claimed = false;
                        break;
                    }
                }
                // If cancel() or another request changed the slot first, the token is dropped
                // without any callback.
                if (!claimed) {
                    return;
                }
                state.cancellationSignal = null;
                // The callback supplies the request id and name that the sign-in step needs
                // alongside the token and expiry seconds.
                UUID requestId = (UUID) callback.requestId;
                String requestName = (String) callback.requestName;
                // The step is queued rather than run here, so it executes wherever the game client
                // drains taskQueue.
                SignInStepTask task = new SignInStepTask(callback, requestName, requestId, shiftToken, expiresAtSeconds);
                ((GameClient) callback.client).taskQueue.offer(task);
            } catch (DeviceKeyException error) {
                // Codes from post and from the checks above pass through unchanged.
                manager.fail(state, callback, error.errorCode, error.getMessage());
            } catch (Exception error) {
                manager.fail(state, callback, 4, "Could not finish device-key verification with the website.");
            }
        }
    }
}
