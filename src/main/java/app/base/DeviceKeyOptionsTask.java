/*
 * Runs off the UI thread as the first network step of device-key verification. It posts the
 * session's request body to the options endpoint, then checks that the reply started a ceremony
 * with a UUID ID and an options object. These go to a DeviceKeyVerifyTask posted to the UI thread,
 * and every failure is reported through service.fail with the same request and callback.
 */
package app.base;

import app.encoding.ClientCallback;

import java.util.UUID;

import org.json.JSONObject;

/** Step 1: ask the website to start the challenge, then post over to the UI
 *  thread to open the platform passkey picker. */
public final class DeviceKeyOptionsTask implements Runnable {
	public final DeviceKeyService service;
	public final Frustum session;
	public final PendingRequest request;
	public final ClientCallback callback;

	public DeviceKeyOptionsTask(DeviceKeyService service, Frustum session,
						 PendingRequest request, ClientCallback callback) {
		this.service = service;
		this.session = session;
		this.request = request;
		this.callback = callback;
	}

	@Override
	public void run() {
		try {
			JSONObject response = DeviceKeyService.postJson(
					"options",
					DeviceKeyService.newRequestBody(session));
			if (!"options".equals(response.optString("outcome")))
				throw new DeviceKeyException(
						"The website did not start a device-key request.", 5);
			String ceremonyId = response.optString("ceremony_id", "");
			// A missing or malformed ID makes UUID.fromString throw IllegalArgumentException,
			// which is reported as an invalid reply (code 5).
			try {
				UUID.fromString(ceremonyId); // Validates the server ceremony ID.
			} catch (IllegalArgumentException exc) {
				throw new DeviceKeyException(
						"The website returned an invalid device-key ceremony ID.", 5);
			}
			JSONObject options = response.optJSONObject("options");
			if (options == null)
				throw new DeviceKeyException(
						"The website returned invalid device-key options.", 5);
			service.activity.runOnUiThread(new DeviceKeyVerifyTask(
					service, request, session, ceremonyId, options, callback));
		} catch (DeviceKeyException exc) {
			service.fail(request, callback, exc.errorCode, exc.getMessage());
		} catch (Exception exc) {
			service.fail(request, callback, 4,
					"Could not contact the website for device-key verification.");
		}
	}
}
