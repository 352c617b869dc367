/*
 * Carries one of two steps of the device-key flow, chosen by the constructor and recorded in mode;
 * payload holds the options JSONObject or the credential JSON string to match. The build step runs
 * on the UI thread and starts the platform request. The verify step posts the credential to the
 * verify endpoint, checks the returned token and expiry, releases the request slot and queues a
 * CharacterLinkTask on the game client. Failures are reported through service.fail.
 */
package app.base;

import app.encoding.ClientCallback;
import app.journal.CharacterLinkTask;
import app.journal.GameClient;

import java.time.OffsetDateTime;
import java.util.UUID;

import org.json.JSONObject;

public final class DeviceKeyVerifyTask implements Runnable {

	private static final int MODE_BUILD_PLATFORM = 0;
	private static final int MODE_VERIFY_ON_SERVER = 1;

	public final int mode;
	public final DeviceKeyService service;
	public final Frustum session;
	public final String ceremonyId;
	/**
	 * Typed as Object so both modes can share it; run casts it according to mode, so a mismatched
	 * pair would throw ClassCastException.
	 */
	public final Object payload;
	public final PendingRequest request;
	public final ClientCallback callback;

	/** MODE_BUILD_PLATFORM: runs on the UI thread and starts the platform credential request. */
	public DeviceKeyVerifyTask(
			DeviceKeyService svc, PendingRequest req,
			Frustum sess, String cid, JSONObject opts, ClientCallback cb) {
		this.mode = MODE_BUILD_PLATFORM;
		this.service = svc;
		this.request = req;
		this.session = sess;
		this.ceremonyId = cid;
		this.payload = opts;
		this.callback = cb;
	}

	/** MODE_VERIFY_ON_SERVER: sends the assertion to the website and queues a CharacterLinkTask. */
	public DeviceKeyVerifyTask(
			DeviceKeyService svc, Frustum sess, String cid, String json,
			PendingRequest req, ClientCallback cb) {
		this.mode = MODE_VERIFY_ON_SERVER;
		this.service = svc;
		this.session = sess;
		this.ceremonyId = cid;
		this.payload = json;
		this.request = req;
		this.callback = cb;
	}

	@Override
	public void run() {
		switch (mode) {
			case MODE_BUILD_PLATFORM -> {
				final Frustum sess = session;
				final String cid = ceremonyId;
				final JSONObject opts = (JSONObject) payload;
				final ClientCallback cb = callback;
				final DeviceKeyService svc = service;
				// A request that was cancelled or replaced while the options call ran no longer
				// owns the slot, so the platform request is not started for it.
				if (svc.currentRequest.get() == request) {
					try {
						svc.launchCredentialRequest(request, sess, cid, opts, cb);
					} catch (RuntimeException exc) {
						svc.fail(
								request, cb, 5,
								"Android could not start device-key verification.");
					}
				}
			}
			case MODE_VERIFY_ON_SERVER -> {
				final DeviceKeyService svc = service;
				final Frustum sess = session;
				final String cid = ceremonyId;
				final String json = (String) payload;
				final PendingRequest req = request;
				final ClientCallback cb = callback;
				try {
					final JSONObject verify = DeviceKeyService.newRequestBody(sess);
					verify.put("ceremony_id", cid);
					verify.put("credential", new JSONObject(json));
					final JSONObject verified = DeviceKeyService.postJson("verify", verify);
					if (!"verified".equals(verified.optString("outcome")))
						throw new DeviceKeyException(
								"The website rejected this device key.", 5);
					final String shiftToken = verified.optString("shift_token", "");
					final String expiresAt = verified.optString("absolute_expires_at", "");
					// Tokens shorter than 32 or longer than 256 characters are rejected with code
					// 5 before the expiry is parsed.
					if (shiftToken.length() < 32 || shiftToken.length() > 256)
						throw new DeviceKeyException(
								"The website returned an invalid game authorization.", 5);
					// A missing or non-ISO-8601 timestamp throws DateTimeParseException and ends
					// in the generic code-4 failure. An expiry at or before the current second
					// gives code 3.
					final long expiresAtSeconds = OffsetDateTime.parse(expiresAt).toEpochSecond();
					if (expiresAtSeconds <= System.currentTimeMillis() / 1000L)
						throw new DeviceKeyException(
								"The device-key authorization expired.", 3);
					// Releasing the slot first means only the owning request queues the link task;
					// if another request took over or the slot was cleared, this result is dropped
					// without calling fail.
					if (!DeviceKeyUtil.releaseIfCurrent(svc.currentRequest, req))
						return;
					req.cancellationSignal = null;
					final UUID playerId = (UUID) cb.playerId;
					final String requestedName = (String) cb.playerName;
					final CharacterLinkTask task = new CharacterLinkTask(
							cb, requestedName, playerId, shiftToken,
							expiresAtSeconds);
					((GameClient) cb.client).pendingTasks.offer(task);
				} catch (DeviceKeyException exc) {
					svc.fail(req, cb, exc.errorCode, exc.getMessage());
				} catch (Exception exc) {
					svc.fail(
							req, cb, 4,
							"Could not finish device-key verification with the website.");
				}
			}
		}
	}
}
