/*
 * Bundles many unrelated behaviours in one class, chosen by the kind field and carried in the
 * untyped value field. These behaviours are package-signature checks, a JSON-over-HTTPS account
 * client, item and scope collections, a login form handler, a map render task, binder calls, menu
 * hover scheduling, activity-result routing and no-argument object construction. Each instance
 * method casts value to the type it needs, so it works only on an instance built with the matching
 * kind and value. The account calls all go through sendRequest, whose parsed body is checked by
 * parseAccount, readString and readIntArray, which turn malformed data into IOException.
 * getInstance keeps one shared context-backed instance and records the application context in
 * CertificateRegistry the first time it creates it.
 */
package app.net;

import app.worldmap.ContextConsumer;
import app.worldmap.ThreadContext;

import serialization.Compartment;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import androidx.fragment.app.C_2;
import androidx.fragment.app.I_2;
import androidx.fragment.app.z_2;

import popup.MenuHoverListener;

import app.journal.GameClient;

import app.buffer.JsonParser;
import app.buffer.JsonNode;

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
import java.util.EnumMap;
import java.util.List;
import java.util.UUID;

import app.util.Assertions;

import account.ClientSession;
import account.LoginName;
import account.SavedAccount;
import account.DeviceSignIn;
import account.LogClient;
import account.ClientException;
import account.HttpStatusException;
import account.SignInTicket;

import app.render2.Camera;

import app.worldmap.WorldMapSection;

import binder.ResultCallback;
import binder.ServiceClient;
import app.binder.ServiceProxy;
import binder.ServiceRequest;

import collections.Lists;

import auth.CredentialOptionItem;
import auth.CredentialOptions;

import ui.menu.DeferredTask;
import ui.menu.MenuEntry;
import menu.MenuHost;
import menu.MenuItemModel;
import menu.MenuModel;

import reflection.ReflectionUtil;

import remote.ScriptArg;

import remoteapi.RemoteClient;
import app.binder.BaseProxy;

import tasks.ResultSink;

import factory.ExplorationVoyage;

import app.base.StringUtil;

public final class AuthServiceClient implements ScriptArg, ContextConsumer, ExplorationVoyage, androidx.activity.result.b, MenuHoverListener {
    /**
     * The setting obmedex.accountService, read on each request, replaces this base.
     * sendRequest joins this base with REQUEST_PATH plus the caller's relative path, so a path
     * such as "accounts/7/favorite" is always sent under the client-auth prefix.
     */
    private static final String API_URL = "https://accounts.example";
    private static final String REQUEST_PATH = "/api/client-auth/";
    /**
     * Upper bound on a buffered response body; sendRequest throws IOException as soon as the bytes
     * already buffered plus the next read would pass it.
     */
    private static final int MAX_RESPONSE_BYTES = 2097152;
    /**
     * Largest arrays readIntArray accepts for the appearance and colors fields in getAppearance;
     * one longer array fails the whole call.
     */
    private static final int MAX_APPEARANCE_COLORS = 16;
    private static final int MAX_VISUAL_COLORS = 5;
    private static final long MAX_TTL_SECONDS = 604830L; // 7 days + 30 seconds
    /**
     * Created lazily by getInstance under the class lock, with the application context as its
     * value.
     */
    public static AuthServiceClient instance;
    // Selects which of the behaviours below this instance serves.
    public final int kind;
    /**
     * Real type depends on kind and on the constructor used; every instance method casts it, so a
     * mismatched value surfaces as ClassCastException.
     */
    public Object value;

    public AuthServiceClient(int kind, Object value) {
        this.kind = kind;
        this.value = value;
    }

    /**
     * Leaves value null; accept then takes the branch that writes a 0 marker instead of a payload.
     */
    public AuthServiceClient(int kind, boolean noValue) {
        this.kind = kind;
    }

    /**
     * Keeps the application context rather than the caller's context, under kind 0; getInstance
     * uses this form.
     */
    public AuthServiceClient(Context context) {
        kind = 0;
        value = context.getApplicationContext();
    }

    /**
     * Picks the container from kind: 4 gets the ArrayDeque used by the scope methods, 14 gets the
     * ThreadLocal that sendRequest reads for logs/ paths, and every other kind gets the ArrayList
     * used by addItem and buildItemSet.
     */
    public AuthServiceClient(int kind) {
        this.kind = kind;
        switch (kind) {
            case 4:
                value = new ArrayDeque<>(16);
                return;
            case 14:
                value = new ThreadLocal<>();
                return;
            default:
                value = new ArrayList<>();
                return;
        }
    }

    /**
     * True only for a non-null package with signatures whose single certificate matches a trusted
     * key. When allowAllCertificates is false, only TrustedCertificateKeys.keys[0] is tried. When
     * it is true, every key is tried, but the two listed package names drop back to the first key
     * unless their application flags meet the mask below.
     */
    public static final boolean isSignedByKnownCertificate(PackageInfo info, boolean allowAllCertificates) {
        if (allowAllCertificates && info != null
                && ("com.android.vending".equals(info.packageName) || "com.google.android.gms".equals(info.packageName))) {
            // These packages are checked against every known certificate only when installed as system apps.
            ApplicationInfo applicationInfo = info.applicationInfo;
            allowAllCertificates = applicationInfo != null && (applicationInfo.flags & 0x81) != 0;
        }
        return info != null && info.signatures != null
                && (allowAllCertificates
                        ? findCertificate(info, TrustedCertificateKeys.keys)
                        : findCertificate(info, TrustedCertificateKeys.keys[0])) != null;
    }

    /**
     * Compares the package's certificate with the candidates in order and returns the first equal
     * key. A null signature array, any count other than one (which also logs a warning), or no
     * match gives null.
     */
    public static final CertificateKey findCertificate(PackageInfo info, CertificateKey... candidates) {
        Signature[] signatures = info.signatures;
        if (signatures != null) {
            if (signatures.length != 1) {
                Log.w("GoogleSignatureVerifier", "Package has more than one signature.");
                return null;
            }
            // Wraps the raw certificate bytes so that equals can compare them with each candidate
            // key.
            PackageCertificateKey signed = new PackageCertificateKey(info.signatures[0].toByteArray());
            for (int i = 0; i < candidates.length; i++) {
                if (candidates[i].equals(signed)) {
                    return candidates[i];
                }
            }
        }
        return null;
    }

    /**
     * Later calls return the first instance whatever context they pass. The nested
     * CertificateRegistry lock sets its context only when it is empty, and only logs if another
     * caller set it already.
     */
    public static AuthServiceClient getInstance(Context context) {
        Assertions.checkNotNull(context);
        synchronized (AuthServiceClient.class) {
            if (instance == null) {
                synchronized (CertificateRegistry.class) {
                    if (CertificateRegistry.appContext == null) {
                        CertificateRegistry.appContext = context.getApplicationContext();
                    } else {
                        Log.w("GoogleCertificates", "GoogleCertificates has been initialized already");
                    }
                }
                instance = new AuthServiceClient(context);
            }
        }
        return instance;
    }

    /**
     * Accepts a positive epoch-second value no later than now plus MAX_TTL_SECONDS. For example,
     * with now at 1000 s, 605830 passes and 605831 fails. Past values also pass, so parseDeadline
     * adds its own future check.
     */
    public static boolean isWithinDeadline(long expiresAtSeconds) {
        return expiresAtSeconds > 0
                && expiresAtSeconds <= System.currentTimeMillis() / 1000 + MAX_TTL_SECONDS;
    }

    /**
     * Prefers idle_expires_at over expires_at for the deadline. A missing user object or id, or a
     * node of the wrong type, throws a RuntimeException here, which is rewrapped so that callers
     * see only IOException.
     */
    public static ClientSession parseAccount(JsonNode body,
                                             String token) throws IOException {
        try {
            JsonNode user = body.get("user");
            JsonNode idleExpiresAt = body.get("idle_expires_at");
            return new ClientSession(
                    token,
                    readString(body, "session_id"),
                    readString(user, "name"),
                    user.get("id").asLong(),
                    parseDeadline(idleExpiresAt != null ? idleExpiresAt : body.get("expires_at")));
        } catch (RuntimeException e) {
            throw new IOException("Invalid account service response", e);
        }
    }

    /**
     * Needs a number strictly after the current second and inside isWithinDeadline's window; a
     * null, non-number, past or too distant value all raise the same IOException.
     */
    public static long parseDeadline(JsonNode idleExpiresAt) throws IOException {
        if (idleExpiresAt == null || !idleExpiresAt.isNumber()) {
            throw new IOException("Invalid sign-in deadline");
        }
        long value = idleExpiresAt.asLong();
        if (value <= System.currentTimeMillis() / 1000 || !isWithinDeadline(value)) {
            throw new IOException("Invalid sign-in deadline");
        }
        return value;
    }

    /**
     * Returns only a present string node; an absent key or any non-string value throws instead of
     * yielding null.
     */
    public static String readString(JsonNode object, String key) throws IOException {
        JsonNode value = object.get(key);
        if (value != null && value.isString()) {
            return value.asString();
        }
        throw new IOException("Invalid account service response");
    }

    public static void putString(JsonNode object, String key, String value) {
        object.put(new JsonNode(value), key);
    }

    public static void putLong(JsonNode object, String key, long value) {
        object.put(new JsonNode(value), key);
    }

    /**
     * Fetches the session again with the held token and accepts it only if both session id and
     * user id match the held session, so a token that now maps to another session or user fails.
     */
    public ClientSession validateSession(ClientSession active) throws IOException {
        JsonNode account = sendRequest("GET", "session", active.apiKey, null);
        ClientSession current = parseAccount(account, active.apiKey);
        if (!active.sessionUuid.equals(current.sessionUuid) || active.ownerId != current.ownerId) {
            throw new IOException("Invalid account service session");
        }
        return current;
    }

    /**
     * Walks the accounts array as a linked chain through first and next, reading next before
     * building each entry, and returns a read-only list. Unlike parseAccount, a missing id or
     * favorite here is not wrapped in IOException.
     */
    public List<LoginName> listAccounts(ClientSession active) throws IOException {
        List<LoginName> accounts = new ArrayList<>();
        JsonNode accountsNode = sendRequest("GET", "accounts", active.apiKey, null).get("accounts");
        JsonNode next;
        for (JsonNode entry = accountsNode.child; entry != null; entry = next) {
            next = entry.next;
            // last_played_at may be JSON null; the entry then has no last-played value.
            accounts.add(new LoginName(entry.get("id").asLong(),
                    readString(entry, "username"),
                    entry.get("favorite").asBoolean(),
                    entry.get("last_played_at").isNull() ? null
                            : readString(entry, "last_played_at")));
        }
        return Collections.unmodifiableList(accounts);
    }

    /**
     * Sends game_username and world_id, adds resume_attempt_id only when one is given, and hands
     * the whole response body to SignInTicket.
     */
    public SignInTicket requestLoginTicket(ClientSession active,
                                           String gameUsername,
                                           int worldId,
                                           String resumeAttemptId) throws IOException {
        JsonNode request = new JsonNode(1);
        putString(request, "game_username", gameUsername);
        putLong(request, "world_id", worldId);
        if (resumeAttemptId != null) {
            putString(request, "resume_attempt_id", resumeAttemptId);
        }
        return new SignInTicket(sendRequest("POST", "login-ticket", active.apiKey, request));
    }

    /**
     * The SavedAccount takes its username from the given LoginName rather than from the response,
     * and always gets -1 as its third argument.
     */
    public SavedAccount getAppearance(ClientSession active,
                                      LoginName account) throws IOException {
        JsonNode response = sendRequest("GET", "accounts/" + account.id + "/appearance", active.apiKey, null);
        return new SavedAccount(account.username, response.get("gender").asInt(), -1,
                readIntArray(response.get("appearance"), MAX_APPEARANCE_COLORS),
                readIntArray(response.get("colors"), MAX_VISUAL_COLORS));
    }

    /**
     * Sends the opposite of the account's current favorite flag, so each call toggles it. The
     * LoginName itself is left unchanged and the response body is ignored.
     */
    public void setFavorite(ClientSession active,
                            LoginName account) throws IOException {
        boolean favorite = !account.isPrimary;
        JsonNode request = new JsonNode(1);
        request.put(new JsonNode(favorite), "favorite");
        sendRequest("PUT", "accounts/" + account.id + "/favorite", active.apiKey, request);
    }

    /**
     * Polls without a bearer token. Returns null while the status is pending so the caller can
     * poll again. Denied and expired become a ClientException with user-facing text, any other
     * status except approved is an IOException, and approved builds a session from the response's
     * token.
     */
    public ClientSession pollPairing(DeviceSignIn attempt,
                                     UUID installationId) throws IOException {
        JsonNode request = new JsonNode(1);
        putString(request, "device_code", attempt.deviceCode);
        putString(request, "installation_id", installationId.toString());
        JsonNode response = sendRequest("POST", "pair/poll", null, request);
        String status = readString(response, "status");
        if ("pending".equals(status)) {
            return null;
        }
        if ("denied".equals(status) || "expired".equals(status)) {
            throw new ClientException("denied".equals(status)
                    ? "Sign-in declined. Start again when ready." : "Sign-in expired. Start again.");
        }
        if (!"approved".equals(status)) {
            throw new IOException("Invalid account service response");
        }
        return parseAccount(response, readString(response, "token"));
    }

    /**
     * Opens a new connection per call with redirects off, writes an optional JSON body, and
     * returns the parsed body of a 200 response; any other status raises HttpStatusException. Only
     * paths under logs/ read value and use shorter timeouts. If the ThreadLocal holds a LogClient,
     * the connection is registered with it and ensureOpen is checked between steps.
     */
    public JsonNode sendRequest(String method, String path,
                                String token, JsonNode requestBody) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(
                StringUtil.join(System.getProperty("obmedex.accountService", API_URL), REQUEST_PATH + path)).openConnection();
        connection.setInstanceFollowRedirects(false);
        boolean logRequest = path.startsWith("logs/");
        // For logs/ paths, value must be the ThreadLocal that kind 14 sets up.
        LogClient logRequestControl = logRequest ? (LogClient) ((ThreadLocal<?>) value).get() : null;
        if (logRequestControl != null) {
            // The connection is published under the LogClient's lock after ensureOpen succeeds;
            // the finally block clears it only if it is still this connection.
            synchronized (logRequestControl) {
                logRequestControl.ensureOpen();
                logRequestControl.connection = connection;
            }
        }
        // Plain account calls get 10 s to connect and 15 s to read. logs/ calls get 2 s and 3 s,
        // passed through LogClient.boundedTimeout when a LogClient is present.
        connection.setConnectTimeout(logRequestControl == null ? (logRequest ? 2000 : 10000)
                : LogClient.boundedTimeout(logRequestControl, 2000));
        connection.setReadTimeout(logRequestControl != null
                ? LogClient.boundedTimeout(logRequestControl, 3000) : (logRequest ? 3000 : 15000));
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", "Example-Client");
        connection.setRequestProperty("Cache-Control", "no-store");
        if (token != null) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        try {
            if (requestBody != null) {
                // The serialized bytes are zeroed in the finally block even if the write fails, so
                // the request body does not stay in this array afterwards.
                byte[] bytes = requestBody.toJson().getBytes(StandardCharsets.UTF_8);
                try {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    // Fixed-length mode sends a Content-Length of bytes.length instead of using
                    // chunked encoding.
                    connection.setFixedLengthStreamingMode(bytes.length);
                    try (OutputStream output = connection.getOutputStream()) {
                        if (logRequestControl != null) {
                            logRequestControl.ensureOpen();
                        }
                        output.write(bytes);
                    }
                } finally {
                    Arrays.fill(bytes, (byte) 0);
                }
            }
            if (logRequestControl != null) {
                logRequestControl.ensureOpen();
                // With a LogClient, the read timeout is recomputed from boundedTimeout before
                // reading the status and after every chunk, and ensureOpen can stop the call at
                // each of these points.
                connection.setReadTimeout(LogClient.boundedTimeout(logRequestControl, 3000));
            }
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new HttpStatusException(status);
            }
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    if (logRequestControl != null) {
                        logRequestControl.ensureOpen();
                        connection.setReadTimeout(LogClient.boundedTimeout(logRequestControl, 3000));
                    }
                    // Checked before writing, so the buffer never holds more than the limit; for
                    // example, with 2097000 bytes buffered, a further 4096-byte read fails.
                    if (output.size() + read > MAX_RESPONSE_BYTES) {
                        throw new IOException("Account response too large");
                    }
                    output.write(buffer, 0, read);
                }
                // A parser RuntimeException becomes IOException; an HttpStatusException thrown
                // above lies outside this catch and propagates unchanged.
                return new JsonParser().parse(
                        new String(output.toByteArray(), StandardCharsets.UTF_8));
            } catch (RuntimeException e) {
                throw new IOException("Invalid account service response", e);
            }
        } finally {
            // Leaves a LogClient connection that now points to a newer request untouched;
            // disconnect always runs.
            if (logRequestControl != null) {
                synchronized (logRequestControl) {
                    if (logRequestControl.connection == connection) {
                        logRequestControl.connection = null;
                    }
                }
            }
            connection.disconnect();
        }
    }

    /**
     * Rejects a missing array, or one longer than maximumSize, before allocating, then converts
     * each element with asInt; for example, a 6-element colors array fails against the limit of 5.
     */
    public static int[] readIntArray(JsonNode array,
                                     int maximumSize) throws IOException {
        if (array == null || array.size > maximumSize) {
            throw new IOException("Invalid character appearance");
        }
        int[] values = new int[array.size];
        for (int i = 0; i < values.length; i++) {
            values[i] = array.element(i).asInt();
        }
        return values;
    }

    /**
     * Needs the ArrayList that the int constructor gives every kind except 4 and 14.
     */
    public void addItem(CredentialOptionItem data) { ((ArrayList) this.value).add(data); }

    public CredentialOptions buildItemSet() {
        return new CredentialOptions(Lists.toList((ArrayList) value));
    }

    public void notifyFragments() {
        ((androidx.fragment.app.p_2) value).n.K();
    }

    /**
     * Works on the GameClient held in value and clears both message lines first. While
     * GameClient.loginRequested is set, nothing else changes. Otherwise it closes any open
     * connection, drops the old session, ticket and secret (zeroing the secret bytes first), and
     * stores the trimmed credentials. Only when both are non-empty does it clear loginFailed and
     * set loginRequested; otherwise line two names the empty field.
     */
    public void submitLogin(String username, String password) {
        GameClient client = (GameClient) value;
        client.loginMessageLine1 = "";
        client.loginMessageLine2 = "";
        // Nothing more happens while a login is already requested.
        if (!GameClient.loginRequested) {
            if (client.connection.isOpen()) {
                client.closeConnection();
            }
            client.loginSession = null;
            client.loginTicket = null;
            byte[] secret = client.loginSecret;
            if (secret != null) {
                Arrays.fill(secret, (byte) 0);
            }
            client.loginSecret = null;
            client.loginSecretReady = false;
            client.username = username.trim();
            client.password = password.trim();
            if (client.username.length() <= 0) {
                client.loginMessageLine1 = "";
                client.loginMessageLine2 = "Username field is empty.";
            } else if (client.password.length() <= 0) {
                client.loginMessageLine1 = "";
                client.loginMessageLine2 = "Password field is empty.";
            } else {
                client.loginFailed = false;
                GameClient.loginRequested = true;
            }
        }
    }

    /**
     * Reads the top of the scope stack without removing it; an empty stack gives 0, so 0 also
     * means that no scope is open.
     */
    public long peekScope() {
        ArrayDeque<Long> stack = (ArrayDeque<Long>) value;
        if (stack.isEmpty()) {
            return 0;
        }
        return stack.peek();
    }

    /**
     * Throws only when the top differs from expected and is -1 or -2; any other mismatch returns
     * normally, and an empty stack reads as 0.
     */
    public final void checkScope(long expected) throws IOException {
        long current = peekScope();
        if (current != expected) {
            if (current == -1 || current == -2) {
                throw new IOException("expected non-string scope or scope " + expected + " but found " + current);
            }
        }
    }

    /**
     * Fails while any scope is still on the stack, reporting the stack depth and its top.
     */
    public final void ensureDataComplete() throws IOException {
        ArrayDeque<Long> stack = (ArrayDeque<Long>) value;
        if (!stack.isEmpty()) {
            throw new IOException("data item not completed, stackSize: " + stack.size() + " scope: " + peekScope());
        }
    }

    /**
     * Draws the section only if it is not disposed and its owner still wants it drawn. The static
     * GameClient draw offsets are swapped to the section's offsets under the client lock and
     * restored in finally, so other code holding that lock sees the original offsets, even if
     * rendering throws.
     */
    @Override
    public void accept(ThreadContext context) {
        // Render map
        WorldMapSection section = (WorldMapSection) value;

        if (!section.disposed && section.cache.isChunkCurrent(section)) {
            synchronized (section.scene) {
                int originalOffsetX = GameClient.drawOffsetX;
                int originalOffsetY = GameClient.drawOffsetY;

                try {
                    GameClient.drawOffsetX = section.offsetX;
                    GameClient.drawOffsetY = section.offsetY;

                    // The context is reset and given a new Camera on its surface before every
                    // render.
                    context.reset();
                    context.camera = new Camera(context.surface);
                    section.renderImages(context, true);
                } finally {
                    GameClient.drawOffsetX = originalOffsetX;
                    GameClient.drawOffsetY = originalOffsetY;
                }
            }
        }
    }

    /**
     * Kind 2 writes a callback binder and the request's argument and sends transaction 2, leaving
     * completion to ResultCallback. Every other kind sends the Parcelable payload as transaction 1 with
     * flags 1 and no reply parcel, then completes the sink with null.
     */
    @Override
    public void accept(Object arg1, Object arg2) throws RemoteException {
        if(this.kind == 2) {
            com.google.android.gms.common.internal.a_2 client = (ServiceClient) arg1;
            ResultSink completion = (ResultSink) arg2;

            ServiceRequest request = (ServiceRequest) value;
            ResultCallback callback = new ResultCallback(completion);
            ServiceProxy proxy = (ServiceProxy) client.q();
            Parcel parcel = proxy.obtainData();
            parcel.writeStrongBinder(callback);
            parcel.writeString(request.argument);
            proxy.transact(parcel, 2);
            return;
        }

        com.google.android.gms.common.internal.a_2 client = (RemoteClient) arg1;
        ResultSink completion = (ResultSink) arg2;
        BaseProxy proxy = (BaseProxy) client.q();
        Parcel parcel = Parcel.obtain();
        parcel.writeInterfaceToken(proxy.descriptor);

        Parcelable payload = (Parcelable) value;

        // The leading int tells the receiver whether a payload follows: 0 for none, 1 before the
        // payload's own fields.
        if (payload == null) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(1);
            payload.writeToParcel(parcel, 0);
        }

        try {
            proxy.remote.transact(1, parcel, null, 1);
        } finally {
            // Recycled even when transact throws; completion is then skipped and the
            // RemoteException propagates.
            parcel.recycle();
        }

        completion.complete(null);
    }

    @Override
    public void onItemHoverEnter(MenuModel menu, MenuItemModel item) {
        MenuHost host = (MenuHost) value;
        host.hoverHandler.removeCallbacksAndMessages(null);
        ArrayList<MenuEntry> entries = host.showingMenus;
        int count = entries.size();
        int current = -1;
        for(int index = 0; index < count; ++index) {
            if(menu == entries.get(index).presenter) {
                current = index;
                break;
            }
        }
        if(current == -1) {
            return;
        }
        MenuEntry following = current + 1 < entries.size() ? entries.get(current + 1) : null;
        DeferredTask task = new DeferredTask(this, following, item, menu);
        long now = SystemClock.uptimeMillis();
        // The menu is the token, so onItemHoverExit can cancel this task.
        host.hoverHandler.postAtTime(task, menu, (200 + now));
    }

    /**
     * Takes the oldest pending request from the manager's queue and hands the result to the
     * fragment stored under that request's identifier. With no pending request, or no fragment
     * under that identifier, it only logs a warning.
     */
    @Override
    public void e(Object o) {
        androidx.activity.result.a_2 result = (androidx.activity.result.a_2) o;
        C_2 fragmentManager = (C_2) value;
        z_2 pendingFragmentActivityResult =
                fragmentManager.C.pollFirst();
        if(pendingFragmentActivityResult == null) {
            Log.w("FragmentManager", "No Activities were started for result for " +
                    this);
            return;
        }

        String who = pendingFragmentActivityResult.c;
        I_2 store = fragmentManager.c;
        androidx.fragment.app.n_2 fragment = store.g(who);
        if(fragment == null) {
            Log.w("FragmentManager", "Activity result delivered for unknown Fragment " + who);
            return;
        }
        fragment.p(pendingFragmentActivityResult.d, result.c, result.d);
    }

    /**
     * Kind 5 always throws Compartment with value as its message. Kind 6 builds an EnumMap keyed
     * by the first type argument of the ParameterizedType in value, and rejects raw types and
     * non-class arguments. Any other kind calls the Constructor in value.
     */
    @Override
    public Object construct() {
        switch(this.kind) {
            case 5: {
                throw new Compartment((String)this.value);
            }
            case 6: {
                Type enumType = (Type) value;
                if(!(enumType instanceof ParameterizedType)) {
                    throw new Compartment("Invalid EnumMap type: " + enumType.toString());
                }

                Type elementType = ((ParameterizedType)enumType).getActualTypeArguments()[0];
                if(!(elementType instanceof Class)) {
                    throw new Compartment("Invalid EnumMap type: " + enumType.toString());
                }

                return new EnumMap(((Class)elementType));
            }
            default: {
                Constructor<?> constructor = (Constructor<?>)value;

                try {
                    // A null varargs array means no arguments. Failures become RuntimeException,
                    // and for InvocationTargetException the constructor's own exception is the
                    // cause rather than the wrapper.
                    return constructor.newInstance(null);
                }
                catch(InstantiationException instantiationException) {
                    throw new RuntimeException("Failed to invoke constructor \'" + ReflectionUtil.describeConstructor(constructor) + "\' with no args", instantiationException);
                }
                catch(InvocationTargetException invocationTargetException) {
                    throw new RuntimeException("Failed to invoke constructor \'" + ReflectionUtil.describeConstructor(constructor) + "\' with no args", invocationTargetException.getCause());
                }
                catch(IllegalAccessException illegalAccessException) {
                    throw new RuntimeException("Unexpected IllegalAccessException occurred (Gson 2.11.0). Certain ReflectionAccessFilter features require Java >= 9 to work correctly. If you are not using ReflectionAccessFilter, report this to the Gson maintainers.", illegalAccessException);
                }
            }
        }
    }

    /**
     * Removes only the hover tasks that onItemHoverEnter posted with this menu as their token,
     * leaving tasks for other menus alone.
     */
    @Override
    public void onItemHoverExit(MenuModel menu, MenuItemModel item) {
        ((MenuHost) value).hoverHandler.removeCallbacksAndMessages(menu);
    }
}
