/*
 * The device-key (passkey) check of two-step login, one request at a time, tracked in
 * currentRequest; the step that clears the slot for a request decides its outcome. run asks the
 * website for options (DeviceKeyOptionsTask), launchCredentialRequest lets Android's Credential
 * Manager prompt for the key, DeviceKeyCallback takes its answer and DeviceKeyVerifyTask posts it
 * back to the website. The website's base address is the setting obmedex.accountService when it
 * is set. Results reach the GameClient on its own thread.
 */
package app.base;

import android.app.Activity;
import android.os.Build;
import android.os.CancellationSignal;

import androidx.credentials.CredentialManager;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetPublicKeyCredentialOption;

import app.encoding.ClientCallback;
import app.journal.GameClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceKeyService implements Task {
    public static final String BASE_URL = "https://game-site.example";
    public static final String PATH = "/api/game-auth/passkey/";

    public final Activity activity;
    public final AtomicReference<PendingRequest> currentRequest = new AtomicReference<>();

    public DeviceKeyService(Activity activity) {
        this.activity = activity;
    }

    /** Ready for a check: Android 9 or newer and no request open. */
    @Override
    public boolean isDone() {
        return Build.VERSION.SDK_INT >= 28 && currentRequest.get() == null;
    }

    @Override
    public void run(Frustum session, ClientCallback callback) {
        if (Build.VERSION.SDK_INT < 28) {
            report(callback, 2, "Device keys require Android 9 or newer.");
            return;
        }
        PendingRequest request = new PendingRequest();
        // A second request is turned away while one is still open.
        if (!DeviceKeyUtil.claimIfEmpty(currentRequest, request)) {
            report(callback, 2, "A device-key request is already open.");
            return;
        }
        Thread thread = new Thread(new DeviceKeyOptionsTask(this, session, request, callback), "Obmedex-Passkey-Options");
        thread.setDaemon(true);
        thread.start();
    }

    /** Takes the slot, so no later step of the open request can report; the prompt is canceled. */
    @Override
    public void cancel() {
        PendingRequest request = currentRequest.getAndSet(null);
        if (request != null) {
            request.finished = true;
            CancellationSignal signal = request.cancellationSignal;
            if (signal != null) {
                signal.cancel();
            }
        }
    }

    /** The callback hears nothing unless this request still holds the slot. */
    public void fail(PendingRequest request, ClientCallback callback, int code, String message) {
        if (!DeviceKeyUtil.releaseIfCurrent(currentRequest, request)) {
            return;
        }
        request.cancellationSignal = null;
        report(callback, code, message);
    }

    /** Hands a failure to the waiting GameClient, on its thread. */
    public static void report(ClientCallback callback, int code, String message) {
        GameClient client = (GameClient) callback.client;
        client.pendingTasks.offer(() -> {
            client.deviceKeyError = message;
            client.onDeviceKeyResult(code, (String) callback.playerName, (UUID) callback.playerId);
        });
    }

    /**
     * Runs on the UI thread. Cancellation is checked before and after the signal is published,
     * because cancel() could run in between and find no signal to cancel.
     */
    public void launchCredentialRequest(PendingRequest request, Frustum session, String ceremonyId,
                                        JSONObject options, ClientCallback callback) {
        if (request.finished || currentRequest.get() != request) {
            return;
        }
        GetCredentialRequest credentialRequest = new GetCredentialRequest(
                Collections.singletonList(new GetPublicKeyCredentialOption(options.toString())));
        CancellationSignal signal = new CancellationSignal();
        request.cancellationSignal = signal;
        if (request.finished || currentRequest.get() != request) {
            signal.cancel();
            return;
        }
        CredentialManager.create(activity).getCredentialAsync(activity, credentialRequest, signal,
                activity.getMainExecutor(), new DeviceKeyCallback(this, request, callback, session, ceremonyId));
    }

    /** Shared by the options and verify calls; the client version goes as a string. */
    public static JSONObject newRequestBody(Frustum session) throws JSONException {
        JSONObject body = new JSONObject();
        body.put("challenge_id", session.data.toString());
        body.put("resume_token", session.extra);
        body.put("client_version", Integer.toString(session.version));
        return body;
    }

    public static JSONObject postJson(String path, JSONObject body) throws DeviceKeyException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(
                    StringUtil.join(System.getProperty("obmedex.accountService", BASE_URL), PATH + path)).openConnection();
            // 12 s to connect and 20 s to read bound how long a worker thread can block.
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(20000);
            // Redirects are not followed, so a 3xx counts as a failed status.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("User-Agent", "Obmedex-Android/" + GameClient.clientVersion);
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(bytes);
            }
            int status = connection.getResponseCode();
            InputStream stream = status >= 200 && status < 300
                    ? connection.getInputStream() : connection.getErrorStream();
            String raw = readStream(stream);
            JSONObject response = raw.isEmpty() ? new JSONObject() : new JSONObject(raw);
            if (status < 200 || status >= 300) {
                String message = errorMessage(response);
                // Code 3 marks an expired request, 5 any other rejection.
                int code = message.toLowerCase().contains("expired")
                        || message.toLowerCase().contains("no longer") ? 3 : 5;
                throw new DeviceKeyException(message, code);
            }
            return response;
        } catch (DeviceKeyException error) {
            throw error;
        } catch (IOException | JSONException error) {
            throw new DeviceKeyException("Could not contact the website for device-key verification.", 4);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /** Reads the whole stream as UTF-8, at most 262144 bytes; null reads as "". */
    public static String readStream(InputStream input) throws IOException {
        if (input == null) return "";
        try (InputStream source = input; ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int total = 0;
            int count;
            while ((count = source.read(buffer)) >= 0) {
                total += count;
                if (total > 262144) throw new IOException("device-key response is too large");
                bytes.write(buffer, 0, count);
            }
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * The first errors.credential entry, else "message", else the default; newlines become spaces,
     * and empty text or text over 200 characters gives the default.
     */
    public static String errorMessage(JSONObject body) {
        JSONObject errors = body.optJSONObject("errors");
        JSONArray credential = errors == null ? null : errors.optJSONArray("credential");
        String message = credential == null ? "" : credential.optString(0, "");
        if (message.isEmpty()) message = body.optString("message", "The website rejected this device key.");
        message = message.replace('\n', ' ').replace('\r', ' ').trim();
        return message.isEmpty() || message.length() > 200
                ? "The website rejected this device key." : message;
    }
}
