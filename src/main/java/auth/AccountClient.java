/*
 * Holds an integer kind and an untyped payload, and each method casts the payload to the type it
 * needs: a binder request, a list of credential options, a stack of scope numbers, a ThreadLocal
 * of loggers, a fragment manager, or a constructor or type. Most of the code is a JSON-over-HTTP
 * client for an account service. sendRequest sends an optional JSON body with an optional bearer
 * token and parses an HTTP 200 reply of up to 2 MiB into a JsonNode. pollPairing waits for
 * approval and turns it into a DeviceAuthorization through parseAccount. The deviceCode of that
 * authorization is then the bearer for listAccounts, getAppearance, setFavorite and
 * requestLoginTicket. Callers must build the instance with the constructor whose payload matches
 * the methods they call, because a mismatch fails at the cast with ClassCastException.
 */
package auth;

import android.os.Parcel;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.H_2;
import androidx.fragment.app.y_2;

import app.api.ClientCall;
import app.buffer.JsonNode;
import app.buffer.JsonParser;
import app.session.AccountEntry;
import app.session.AccountServiceException;
import app.session.Appearance;
import app.session.DeviceAuthorization;
import app.session.RemoteLogger;
import app.session.SignInException;
import app.tasks2.LoginTicket;
import app.tasks2.ResultSource;

import collections.Lists;
import construct.ObjectFactory;
import errors.TypeSetupException;
import host.HostCallback;
import reflection.ReflectionUtils;
import request.ServiceRequest;
import service.BaseProxy;
import service.CallbackBinder;
import service.ParcelCodec;
import service.ServiceApi;
import service.ServiceClient;
import service.ServiceProxy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.UUID;

/**
 * Multi-purpose implementation whose behaviour depends on {@code kind}; also the client
 * for the account service.
 */
public final class AccountClient implements ClientCall, ObjectFactory, ActivityResultCallback, HostCallback {
    private static final String baseUrl = "https://accounts.example";
    /**
     * Inserted between baseUrl and each relative path, so a path such as "accounts/7/appearance"
     * is requested under /api/client-auth/accounts/7/appearance.
     */
    private static final String basePath = "/api/client-auth/";
    private static final String contentType = "application/json";
    /**
     * In the one-argument constructor this picks the payload container, and in createInstance a
     * value of 3 selects the EnumSet branch while any other value selects the constructor branch.
     */
    public final int kind;
    /**
     * Never reassigned, but its runtime type is fixed only by construction, so each method that
     * casts it works only on instances built for that method.
     */
    public final Object payload;

    public AccountClient(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    /**
     * Used for the binder call in accept, which casts payload back to ServiceRequest; api is not
     * stored and kind is always 1.
     */
    public AccountClient(ServiceApi api, ServiceRequest request) {
        this.kind = 1;
        this.payload = request;
    }

    /**
     * Kind 2 gets an empty scope stack for checkStackEmpty, checkScope and peekScope. Kind 9 gets
     * the ThreadLocal that sendRequest reads for log uploads. Any other kind gets the ArrayList
     * that addItem fills and buildOptions reads.
     */
    public AccountClient(int kind) {
        this.kind = kind;
        switch (kind) {
            case 2:
                this.payload = new ArrayDeque<>(16);
                return;
            case 9:
                this.payload = new ThreadLocal<>();
                return;
            default:
                this.payload = new ArrayList<>();
                return;
        }
    }

    /** Reads an array of at most {@code maxSize} integers. */
    public static int[] readIntArray(JsonNode node, int maxSize) throws IOException {
        // A null node and an oversized one fail with the same IOException, while an empty array
        // yields int[0]. For example, getAppearance allows 5 colors, so a 6-element colors array
        // is rejected.
        if (node != null) {
            int size = node.size;
            if (size <= maxSize) {
                int[] values = new int[size];
                for (int i = 0; i < size; i++) {
                    values[i] = node.getChild(i).asInt();
                }
                return values;
            }
        }
        throw new IOException("Invalid character appearance");
    }

    /**
     * Adds the value as a named child; putLong and putString build the request bodies passed to
     * sendRequest.
     */
    public static void putLong(JsonNode json, String key, long value) {
        json.addChild(new JsonNode(value), key);
    }

    public static void putString(JsonNode json, String key, String value) {
        json.addChild(new JsonNode(value), key);
    }

    /**
     * Combines session_id, user.name, user.id and expires_at from the response with the separately
     * supplied token. Any RuntimeException, such as dereferencing a field read without a check,
     * becomes IOException, so callers handle one checked error type.
     */
    public static DeviceAuthorization parseAccount(JsonNode json, String token) throws IOException {
        try {
            JsonNode user = json.get("user");
            String sessionId = requireString(json, "session_id");
            String name = requireString(user, "name");
            long id = user.get("id").asLong();
            // Treated as epoch seconds, since the bound below compares it with
            // currentTimeMillis()/1000. At now = 1,000,000 s the largest accepted value is
            // 1,028,830.
            long expiresAt = json.get("expires_at").asLong();
            DeviceAuthorization deviceAuthorization = new DeviceAuthorization(token, sessionId, name, id, expiresAt);
            // Sessions must not end more than eight hours (plus 30 seconds) from now
            if (deviceAuthorization.isExpired() || expiresAt > System.currentTimeMillis() / 1000L + 28830L) {
                throw new IOException("Invalid sign-in deadline");
            }
            return deviceAuthorization;
        } catch (RuntimeException e) {
            throw new IOException("Invalid account service response", e);
        }
    }

    /**
     * A missing key and a non-string value, including JSON null, fail alike with the generic
     * response error. This is why listAccounts tests isNull before calling it for last_played_at.
     */
    public static String requireString(JsonNode node, String key) throws IOException {
        JsonNode value = node.get(key);
        if (value == null || !value.isString()) {
            throw new IOException("Invalid account service response");
        }
        return value.asString();
    }

    /**
     * Walks the accounts array as a chain from child through next and builds one AccountEntry per
     * element. A JSON-null last_played_at becomes a null field instead of an error, and the
     * returned list is unmodifiable.
     */
    public List listAccounts(DeviceAuthorization device) throws IOException {
        ArrayList list = new ArrayList<>();
        JsonNode accounts = sendRequest("GET", "accounts", device.deviceCode, null).get("accounts");
        JsonNode next;
        for (JsonNode entry = accounts.child; entry != null; entry = next) {
            if (entry == null) {
                throw new NoSuchElementException();
            }
            next = entry.next;
            AccountEntry account = new AccountEntry(entry.get("id").asLong(), requireString(entry, "username"),
                    entry.get("favorite").asBoolean(),
                    entry.get("last_played_at").isNull() ? null : requireString(entry, "last_played_at"));
            list.add(account);
        }
        return Collections.unmodifiableList(list);
    }

    @Override
    public void accept(Object obj1, Object obj2) {
        com.google.android.gms.common.internal.a_2 client = (ServiceClient) obj1;
        ResultSource resultSource = (ResultSource) obj2;
        CallbackBinder callback = new CallbackBinder(resultSource);
        BaseProxy proxy = (ServiceProxy) client.q();
        ServiceRequest request = (ServiceRequest) this.payload;
        Parcel parcel = proxy.obtainData();
        parcel.writeStrongBinder(callback);
        ParcelCodec.writeTyped(parcel, request);
        proxy.transact(parcel, 1);
    }

    /**
     * Requires payload to be an ArrayList, as the one-argument constructor creates for kinds other
     * than 2 and 9.
     */
    public void addItem(CredentialOptionItem credentialOption) {
        ((ArrayList) this.payload).add(credentialOption);
    }

    /**
     * Uses the device code as bearer. appearance may hold at most 16 ints and colors at most 5,
     * and the result takes its username from the entry rather than from the response.
     */
    public Appearance getAppearance(DeviceAuthorization device, AccountEntry entry) throws IOException {
        JsonNode response = sendRequest("GET", "accounts/" + entry.id + "/appearance", device.deviceCode, null);
        int gender = response.get("gender").asInt();
        int[] appearance = readIntArray(response.get("appearance"), 16);
        int[] colors = readIntArray(response.get("colors"), 5);
        String username = entry.username;
        return new Appearance(username, gender, -1, appearance, colors);
    }

    @Override
    public Object createInstance() {
        Object payload = this.payload;
        switch (kind) {
            case 3: {
                Type type = (Type) payload;
                if (!(type instanceof ParameterizedType)) {
                    throw new TypeSetupException("Invalid EnumSet type: " + type.toString());
                }
                Type elementType = ((ParameterizedType) type).getActualTypeArguments()[0];
                if (!(elementType instanceof Class)) {
                    throw new TypeSetupException("Invalid EnumSet type: " + type.toString());
                }
                return EnumSet.noneOf((Class) elementType);
            }
            default: {
                Constructor constructor = (Constructor) payload;
                try {
                    return constructor.newInstance(null);
                } catch (InstantiationException e) {
                    throw new RuntimeException("Failed to invoke constructor '" + ReflectionUtils.describe(constructor)
                            + "' with no args", e);
                } catch (InvocationTargetException e) {
                    throw new RuntimeException("Failed to invoke constructor '" + ReflectionUtils.describe(constructor)
                            + "' with no args", e.getCause());
                } catch (IllegalAccessException e) {
                    throw new RuntimeException("Unexpected IllegalAccessException occurred (Gson 2.11.0). Certain ReflectionAccessFilter features require Java >= 9 to work correctly. If you are not using ReflectionAccessFilter, report this to the Gson maintainers.",
                            e);
                }
            }
        }
    }

    /**
     * CredentialOptions rejects an empty list, so addItem must have been called at least once
     * before this.
     */
    public CredentialOptions buildOptions() {
        return new CredentialOptions(Lists.toList((ArrayList) this.payload));
    }

    @Override
    public void onActivityResult(Object obj) {
        ActivityResult result = (ActivityResult) obj;
        FragmentManager fragmentManager = (FragmentManager) this.payload;
        y_2 launchInfo = (y_2) fragmentManager.C.pollFirst();
        if (launchInfo == null) {
            Log.w("FragmentManager", "No IntentSenders were started for " + this);
        } else {
            H_2 fragmentStore = fragmentManager.c;
            String who = launchInfo.b;
            Fragment fragment = fragmentStore.g(who);
            if (fragment == null) {
                Log.w("FragmentManager", "Intent Sender result delivered for unknown Fragment " + who);
            } else {
                int resultCode = result.b;
                fragment.onActivityResult(launchInfo.c, resultCode, result.c);
            }
        }
    }

    /** Toggles the favorite flag of the account. */
    public void setFavorite(DeviceAuthorization device, AccountEntry entry) throws IOException {
        // Sends the negation of entry.favorite. The entry is not modified and the response body is
        // discarded, so callers must update their own copy.
        JsonNode json = new JsonNode(1);
        boolean favorite = !entry.favorite;
        json.addChild(new JsonNode(favorite), "favorite");
        sendRequest("PUT", "accounts/" + entry.id + "/favorite", device.deviceCode, json);
    }

    public void executePendingTransactions() {
        ((androidx.fragment.app.p_2) this.payload).h.K();
    }

    /** Returns null while the pairing is still pending. */
    public DeviceAuthorization pollPairing(DeviceAuthorization device, UUID installationId) {
        try {
            JsonNode json = new JsonNode(1);
            putString(json, "device_code", device.deviceCode);
            putString(json, "installation_id", installationId.toString());
            // Sent without a bearer token; the device code travels in the body instead.
            JsonNode response = sendRequest("POST", "pair/poll", null, json);
            // pending returns null so the caller can poll again. denied and expired become
            // SignInException with user-facing text, and approved is parsed together with the
            // response's token. Any other status counts as an invalid response.
            String status = requireString(response, "status");
            if ("pending".equals(status)) {
                return null;
            }
            if ("denied".equals(status) || "expired".equals(status)) {
                throw new SignInException("denied".equals(status) ? "Sign-in declined. Start again when ready."
                        : "Sign-in expired. Start again.");
            }
            if (!"approved".equals(status)) {
                throw new IOException("Invalid account service response");
            }
            return parseAccount(response, requireString(response, "token"));
        } catch (Throwable t) {
            // Every failure, including the checked IOException, is rethrown unchanged even though
            // the method declares no throws clause, so callers must catch these without compiler
            // help.
            throw rethrow(t);
        }
    }

    /**
     * Redirects are not followed, and any status other than 200 throws AccountServiceException
     * carrying the code. Only paths starting with logs/ read the ThreadLocal payload, so log
     * uploads need an instance of kind 9.
     */
    public JsonNode sendRequest(String method, String path, String bearer, JsonNode body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + (basePath + path)).openConnection();
        connection.setInstanceFollowRedirects(false);
        // Log uploads use shorter timeouts and may be tracked by the current thread's logger
        boolean isLogUpload = path.startsWith("logs/");
        RemoteLogger logger;
        if (isLogUpload) {
            logger = (RemoteLogger) ((ThreadLocal) this.payload).get();
        } else {
            logger = null;
        }
        if (logger != null) {
            // checkActive is called and the connection is registered on the logger under the
            // logger's lock, before any network traffic starts.
            synchronized (logger) {
                logger.checkActive();
                logger.connection = connection;
            }
        }
        // Connect timeout: with a logger it is RemoteLogger.timeout(logger, 2000), for a log path
        // without a logger it is 2000, and for any other path it is 10000. The read timeout below
        // follows the same pattern with 3000 and 15000.
        int connectTimeout = 2000;
        if (logger != null) {
            connectTimeout = RemoteLogger.timeout(logger, 2000);
        } else if (!isLogUpload) {
            connectTimeout = 10000;
        }
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(logger != null ? RemoteLogger.timeout(logger, 3000) : isLogUpload ? 3000 : 15000);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", contentType);
        connection.setRequestProperty("User-Agent", "Game-Client");
        connection.setRequestProperty("Cache-Control", "no-store");
        if (bearer != null) {
            connection.setRequestProperty("Authorization", "Bearer ".concat(bearer));
        }
        try {
            if (body != null) {
                // Fixed-length streaming takes the UTF-8 byte count, not the string length, so
                // multi-byte characters give the correct Content-Length.
                byte[] bytes = body.toJson().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream outputStream = connection.getOutputStream()) {
                    if (logger != null) {
                        logger.checkActive();
                    }
                    outputStream.write(bytes);
                } finally {
                    // Clear the request body from memory once it has been sent
                    Arrays.fill(bytes, (byte) 0);
                }
            }
            // The read timeout is recomputed after the upload and again after each received chunk,
            // each time after checkActive.
            if (logger != null) {
                logger.checkActive();
                connection.setReadTimeout(RemoteLogger.timeout(logger, 3000));
            }
            int responseCode = connection.getResponseCode();
            if (responseCode != 200) {
                throw new AccountServiceException(responseCode);
            }
            JsonNode response;
            try (InputStream inputStream = connection.getInputStream();
                 ByteArrayOutputStream stream = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = inputStream.read(buffer)) != -1) {
                    if (logger != null) {
                        logger.checkActive();
                        connection.setReadTimeout(RemoteLogger.timeout(logger, 3000));
                    }
                    // Checked before writing, so exactly 2,097,152 bytes is accepted and one more
                    // fails. For example, 2,095,000 buffered bytes plus a 4,096-byte read exceeds
                    // the limit.
                    if (stream.size() + read > 2097152) {
                        throw new IOException("Account response too large");
                    }
                    stream.write(buffer, 0, read);
                }
                response = new JsonParser().parse(new String(stream.toByteArray(), StandardCharsets.UTF_8));
            } catch (RuntimeException e) {
                throw new IOException("Invalid account service response", e);
            }
            return response;
        } finally {
            if (logger != null) {
                synchronized (logger) {
                    // Cleared only if the logger still holds this connection, so a connection
                    // registered later by another request is left in place.
                    if (logger.connection == connection) {
                        logger.connection = null;
                    }
                }
            }
            connection.disconnect();
        }
    }

    /**
     * resume_attempt_id is left out entirely when resume is null, not sent as JSON null, and the
     * whole response is handed to LoginTicket.
     */
    public LoginTicket requestLoginTicket(DeviceAuthorization device, String game, int id, String resume) throws IOException {
        JsonNode json = new JsonNode(1);
        putString(json, "game_username", game);
        putLong(json, "world_id", id);
        if (resume != null) {
            putString(json, "resume_attempt_id", resume);
        }
        return new LoginTicket(sendRequest("POST", "login-ticket", device.deviceCode, json));
    }

    /**
     * Fails when any scope is still on the stack, reporting the stack size and the top scope.
     */
    public void checkStackEmpty() throws IOException {
        ArrayDeque stack = (ArrayDeque) this.payload;
        if (!stack.isEmpty()) {
            String message = "data item not completed, stackSize: " + stack.size() + " scope: " + peekScope();
            throw new IOException(message);
        }
    }

    /**
     * Passes when the top scope equals scope, and on a mismatch throws only if the top is -1 or
     * -2. With top 5 and scope 7 it returns silently, while top -1 and scope 7 throws "... but
     * found -1". An empty stack reads as 0, so checkScope(0) passes.
     */
    public void checkScope(long scope) throws IOException {
        long current = peekScope();
        if (current != scope) {
            if (current != -1L) {
                if (current != -2L) {
                    return;
                }
                current = -2L;
            }
            String message = "expected non-string scope or scope " + scope + " but found " + current;
            throw new IOException(message);
        }
    }

    /**
     * Returns 0 for an empty stack, otherwise the top element unboxed from Long.
     */
    public long peekScope() {
        ArrayDeque stack = (ArrayDeque) this.payload;
        if (stack.isEmpty()) {
            return 0L;
        }
        return (Long) stack.peek();
    }

    /** Throws any throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }
}
