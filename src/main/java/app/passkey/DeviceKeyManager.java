/*
 * Coordinates one device-key sign-in at a time on Android 9 or newer. start claims pendingRequest
 * with a fresh RequestState and spawns an OptionsRequest thread. That thread posts to the options
 * endpoint, then launchCredential runs on the UI thread to open the credential prompt. The
 * prompt's CredentialCallback spawns a VerifyTask that posts to verify. pendingRequest is the
 * shared state: the later steps compare it to their own RequestState, and fail reports only when
 * casClear lets it through.
 */
package app.passkey;

import android.os.Build;
import android.os.CancellationSignal;

import com.alrevia.obmedex.client.android.AndroidLauncher;

import app.client.GameClient;
import app.client.LogTag;
import app.collect.FrameSet;
import app.signin.ComponentRef;

import auth.AccountClient;
import auth.CredentialOptionItem;
import auth.CredentialOptions;
import auth.CredentialProvider;

import autherrors.NoProviderException;

import cache2.AuthBase;

import app.base.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceKeyManager implements KeyProvider {
    /**
     * Endpoint names such as "options" and "verify" are appended directly, so the base keeps its
     * trailing slash.
     */
    public static final String BASE_URL = StringUtil.join("https://game-site.example", "/api/game-auth/passkey/");

    public final AndroidLauncher activity;
    public final ProfileInstallTask provider;
    /**
     * Holds the RequestState of the open request, or null; it is compared by identity so threads
     * from a canceled or replaced request can tell they no longer own it.
     */
    public final AtomicReference<RequestState> pendingRequest = new AtomicReference<>();

    public DeviceKeyManager(AndroidLauncher activity) {
        this.activity = activity;
        this.provider = new ProfileInstallTask(1);
    }

    @Override
    public boolean isAvailable() {
        // Returns false while a request is open, so callers can tell a second start would be
        // refused.
        return Build.VERSION.SDK_INT >= 28 && pendingRequest.get() == null;
    }

    @Override
    public void start(LogTag request, FrameSet callback) {
        if (Build.VERSION.SDK_INT < 28) {
            // Rejects before touching pendingRequest, so an unsupported device never leaves an
            // open request behind.
            callback.reportFailure("Device keys require Android 9 or newer.", 2);
            return;
        }
        RequestState state = new RequestState();
        // The request goes on only when casSet reports that it installed this state; otherwise the
        // caller gets code 2 and the open request is left untouched.
        if (!StringCodes.casSet(pendingRequest, state)) {
            callback.reportFailure("A device-key request is already open.", 2);
            return;
        }
        // The options POST blocks on the network, so it runs on a daemon thread; its results come
        // back through runOnUiThread or fail.
        Thread thread = new Thread(new OptionsRequest(this, request, state, callback), "Obmedex-Passkey-Options");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void cancel() {
        // getAndSet empties the slot, so later steps that compare pendingRequest to this state
        // stop. cancel makes no callback call itself.
        RequestState state = pendingRequest.getAndSet(null);
        if (state != null) {
            // The flag covers the window before a signal exists: launchCredential rechecks it
            // after storing the signal.
            state.cancelled = true;
            CancellationSignal signal = state.cancellationSignal;
            if (signal != null) {
                signal.cancel();
            }
        }
    }

    public void fail(RequestState state, FrameSet callback, int code, String message) {
        // Only a caller that casClear lets through reports; any other caller returns silently.
        if (!StringCodes.casClear(pendingRequest, state)) {
            return;
        }
        state.cancellationSignal = null;
        callback.reportFailure(message, code);
    }

    public void launchCredential(RequestState state, LogTag request, String ceremonyId, JSONObject credentialOptions, FrameSet callback) {
        // Drops the launch if the request was canceled or replaced while the options request was
        // in flight.
        if (state.cancelled || pendingRequest.get() != state) {
            return;
        }
        CredentialOptionItem option = new CredentialOptionItem(credentialOptions.toString());
        AccountClient client = new AccountClient(0);
        client.addItem(option);
        CredentialOptions options = client.buildOptions();
        CancellationSignal signal = new CancellationSignal();
        // The signal is published before the recheck below, so a concurrent cancel either sees the
        // signal or is caught by that recheck.
        state.cancellationSignal = signal;
        // The request may have been canceled while the prompt was being prepared
        if (state.cancelled || pendingRequest.get() != state) {
            signal.cancel();
            return;
        }
        Executor executor = AuthBase.executorFor(activity);
        CredentialCallback credentialCallback = new CredentialCallback(this, state, callback, request, ceremonyId);
        CredentialProvider credential = ComponentRef.findProvider(
                new ComponentRef(activity, 1),
                options);
        // With no provider found, the failure goes through CredentialCallback's normal error
        // mapping and ends as code 2.
        if (credential == null) {
            credentialCallback.onError(new NoProviderException(
                    "getCredentialAsync no provider dependencies found - please ensure the desired provider dependencies are added"));
            return;
        }
        // From here the provider owns the prompt, and its outcome arrives on credentialCallback
        // through the executor.
        credential.onGetCredential(activity, options, signal, executor, credentialCallback);
    }

    public static JSONObject buildRequestBody(LogTag request) throws JSONException {
        JSONObject body = new JSONObject();
        // The options call and the verify call both send these fields; VerifyTask adds ceremony_id
        // and credential on top.
        body.put("challenge_id", request.payload.toString());
        body.put("resume_token", request.tag);
        body.put("client_version", Integer.toString(request.version));
        return body;
    }

    public static JSONObject post(String path, JSONObject body) throws DeviceKeyException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(BASE_URL + path).openConnection();
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(20000);
            // Redirects are not followed, so a 3xx status falls into the error branch below.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("User-Agent", "Obmedex-Android/" + GameClient.appVersion());
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            // Fixed-length mode sends the UTF-8 byte count as the content length instead of
            // chunking the body.
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(bytes);
            }
            int status = connection.getResponseCode();
            // Bodies with a non-2xx status are read from the error stream, so the website's error
            // text can still be parsed; readStream turns a null stream into an empty string.
            InputStream stream = status >= 200 && status < 300
                    ? connection.getInputStream() : connection.getErrorStream();
            String raw = readStream(stream);
            // An empty body becomes an empty object, so callers' optString lookups see missing
            // fields rather than a parse error.
            JSONObject response = raw.isEmpty() ? new JSONObject() : new JSONObject(raw);
            if (status < 200 || status >= 300) {
                String message = errorMessage(response);
                // Code 3 marks an expired request, 5 any other rejection
                int code = message.toLowerCase().contains("expired")
                        || message.toLowerCase().contains("no longer")
                        ? 3 : 5;
                throw new DeviceKeyException(message, code);
            }
            return response;
        } catch (DeviceKeyException error) {
            // Rethrown as is, so the code chosen above is not replaced by the generic code 4
            // below.
            throw error;
        } catch (IOException | JSONException error) {
            // Network failures, the size cap in readStream and a malformed JSON body all end up as
            // code 4.
            throw new DeviceKeyException("Could not contact the website for device-key verification.", 4);
        } finally {
            // disconnect runs on every path, including when an exception is thrown.
            if (connection != null) connection.disconnect();
        }
    }

    public static String readStream(InputStream input) throws IOException {
        if (input == null) return "";
        // Both streams are closed by try-with-resources, whether reading finishes or throws.
        try (InputStream source = input; ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int total = 0;
            int count;
            while ((count = source.read(buffer)) >= 0) {
                total += count;
                // Caps the body at 262144 bytes; the check comes before the write, so an oversized
                // response throws instead of growing the buffer further.
                if (total > 262144) throw new IOException("device-key response is too large");
                bytes.write(buffer, 0, count);
            }
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    public static String errorMessage(JSONObject body) {
        // Prefers the first entry of errors.credential, then the top-level message, then a fixed
        // default.
        JSONObject errors = body.optJSONObject("errors");
        JSONArray credential = errors == null ? null : errors.optJSONArray("credential");
        String message = credential == null ? "" : credential.optString(0, "");
        if (message.isEmpty()) message = body.optString("message", "The website rejected this device key.");
        message = message.replace('\n', ' ').replace('\r', ' ').trim();
        // Line breaks have become spaces; an empty or overlong result falls back to the default,
        // e.g. a 250-character message is replaced.
        return message.isEmpty() || message.length() > 200
                ? "The website rejected this device key." : message;
    }

}
