/*
 * Background step that asks the website for credential-request options for the request's
 * challenge. It checks the reply's outcome, ceremony id and options object, then posts a mode-0
 * VerifyTask to the UI thread to open the Android prompt. Failures go to manager.fail with the
 * exception's own code, or with code 4 for anything unexpected.
 */
package app.passkey;

import app.client.LogTag;
import app.collect.FrameSet;

import java.util.UUID;

import org.json.JSONObject;

public final class OptionsRequest implements Runnable {
    public final DeviceKeyManager manager;
    public final LogTag request;
    public final RequestState state;
    public final FrameSet callback;

    public OptionsRequest(DeviceKeyManager manager, LogTag request, RequestState state, FrameSet callback) {
        this.manager = manager;
        this.request = request;
        this.state = state;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            JSONObject optionsResponse = DeviceKeyManager.post("options", DeviceKeyManager.buildRequestBody(request));
            // optString gives "" when outcome is missing, so such a reply is rejected with code 5.
            if (!"options".equals(optionsResponse.optString("outcome"))) {
                throw new DeviceKeyException("The website did not start a device-key request.", 5);
            }
            String ceremonyId = optionsResponse.optString("ceremony_id", "");
            // Rejects a ceremony id that is not a UUID as an invalid reply (code 5)
            try {
                // The empty default for a missing ceremony_id also fails to parse here.
                UUID.fromString(ceremonyId);
            } catch (IllegalArgumentException error) {
                throw new DeviceKeyException("The website returned an invalid device-key ceremony ID.", 5);
            }
            JSONObject credentialOptions = optionsResponse.optJSONObject("options");
            if (credentialOptions == null) {
                throw new DeviceKeyException("The website returned invalid device-key options.", 5);
            }
            // Opening the prompt goes through the activity, so that step is posted to the UI
            // thread instead of running here.
            manager.activity.runOnUiThread(new VerifyTask(manager, state, request, ceremonyId, credentialOptions, callback));
        } catch (DeviceKeyException error) {
            manager.fail(state, callback, error.errorCode, error.getMessage());
        } catch (Exception error) {
            manager.fail(state, callback, 4, "Could not contact the website for device-key verification.");
        }
    }
}
