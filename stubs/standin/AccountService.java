/*
 * Stand-in for the account service, which this project can't have: a small working replacement
 * that serves, over HTTP on the loopback interface, every endpoint the client calls. The client
 * reads its address from the system property obmedex.accountService (see README). It keeps web
 * accounts, their characters, device pairings, sessions, log uploads, device keys and the launcher
 * release with its APK in memory and answers only from what it was sent and what it stored. The website pages
 * the user would use (register, approve a device, add a character, add a device key) are plain
 * JSON endpoints here; the game server's side of two-step login is one endpoint that opens a
 * challenge, and its side of a login through the website session one that confirms a login ticket
 * (each ticket is kept for one use).
 */
package standin;

import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.JsonValue.ValueType;
import com.badlogic.gdx.utils.JsonWriter.OutputType;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * All state lives in plain HashMaps. handle and serveFile take this instance's lock before
 * touching them, and logs(String) is synchronized, so a test thread that reads uploads sees a
 * consistent list.
 */
public final class AccountService {
    public static final String SETTING = "obmedex.accountService";
    /**
     * Durations are in seconds and are compared with now(), which is also in seconds: a session
     * lasts 604800 s, the idle window is 3600 s and a pairing code lives 600 s.
     */
    static final long SESSION_SECONDS = 7 * 24 * 3600, IDLE_SECONDS = 3600, PAIRING_SECONDS = 600;
    /** Seconds the client waits between polls; the client accepts 1 to 600. */
    public volatile int pollInterval = 1;

    /**
     * salt and hash come from register through hash(). characters keeps the order they were added
     * in. keys maps a credential id to the device key registered under it.
     */
    static final class User { long id; String name; byte[] salt, hash; final List<Character> characters = new ArrayList<>(); final Map<String, PublicKey> keys = new HashMap<>(); }
    /**
     * A null gamePassword means the game asks for none. attemptId is the current sign-in attempt,
     * which resume_attempt_id must match. lastPlayed stays null until the first login ticket.
     */
    static final class Character { long id; String name; boolean favorite; String lastPlayed; int gender; JsonValue appearance, colors; String gamePassword; String attemptId; }
    /**
     * status starts as pending. approve turns it into approved or denied, and poll turns a pending
     * one past expiresAt into expired. deviceCode is the secret the client polls with; userCode is
     * the short code typed on the website.
     */
    static final class Pairing { String deviceCode, userCode, installation; long expiresAt; String status = "pending"; User user; }
    /**
     * token is the bearer secret and the key in sessions; id is a separate UUID reported to the
     * client. idleExpiresAt stays 0 until sessionBody first sets it.
     */
    static final class Session { String token, id; User user; long expiresAt, idleExpiresAt; }
    /**
     * Every call on a challenge must bring resumeToken. ceremonyId and nonce are set by
     * passkeyOptions and checked by passkeyVerify.
     */
    static final class Challenge { String id, resumeToken; Character character; String ceremonyId; byte[] nonce; }

    final HttpServer server;
    final SecureRandom random = new SecureRandom();
    /**
     * Keyed by key(name), so names that differ only in case, or in spaces against hyphens, count
     * as one.
     */
    final Map<String, User> users = new HashMap<>();
    /**
     * Keyed by device code.
     */
    final Map<String, Pairing> pairings = new HashMap<>();
    /**
     * Keyed by bearer token.
     */
    final Map<String, Session> sessions = new HashMap<>();
    /**
     * Keyed by challenge id.
     */
    final Map<String, Challenge> challenges = new HashMap<>();
    /** The login tickets handed out and not yet used, with their characters. */
    final Map<String, Character> tickets = new HashMap<>();
    /** Log uploads by kind (session, ingest, errors, performance, crash), as received. */
    public final Map<String, List<JsonValue>> logs = new HashMap<>();
    /**
     * Log session uuid mapped to the level it was given when it registered; a uuid counts as
     * registered only if it is present here.
     */
    final Map<String, String> logLevels = new HashMap<>();
    /**
     * The level handed to newly registered log sessions and reported by config and performance
     * replies; a test can change it while the service runs.
     */
    public volatile String logLevel = "WARN";
    public volatile int performanceSchema;
    /**
     * The "android" object of the last POST /api/launcher, null until one arrives.
     */
    JsonValue release;
    /** Files published for download, such as the APK that a release names, by path. */
    final Map<String, byte[]> files = new HashMap<>();
    /**
     * One counter serves both users and characters, so no id is shared between the two.
     */
    long nextId = 1;

    AccountService(int port) throws IOException {
        // Binding to the loopback address keeps the service off other interfaces. Every path goes
        // to handle, which picks the APK or JSON handling.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    /** Starts on the loopback interface (port 0 picks a free one) and points the client's setting at it. */
    public static AccountService start(int port) throws IOException {
        AccountService service = new AccountService(port);
        service.server.start();
        // The property is set after the server starts, so for port 0 it carries the port actually
        // bound.
        System.setProperty(SETTING, service.url());
        return service;
    }

    static AccountService shared;

    /**
     * One service for the whole JVM, started on first use and never stopped, for tests whose
     * classes share one client; each call points the setting at it again.
     */
    public static synchronized AccountService shared() throws IOException {
        if (shared == null) shared = start(0);
        System.setProperty(SETTING, shared.url());
        return shared;
    }

    public String url() {
        // The port comes from the bound socket, so it is the real one even when 0 was asked for.
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        // The 0 delay stops the server without waiting for exchanges still running.
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        // An optional first argument is the port. The printed line is the JVM flag that points a
        // client at this service.
        AccountService service = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("-D" + SETTING + "=" + service.url());
    }

    /**
     * Carries an HTTP status; handle answers it as a JSON object holding only "message".
     */
    static final class Reply extends Exception {
        final int status;
        Reply(int status, String message) { super(message); this.status = status; }
    }

    void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonValue reply;
        String file = exchange.getRequestURI().getPath();
        // A path outside /api/ made only of letters, digits, '.', '_', '/' and '-' and ending in
        // .apk, such as /files/launcher-2.apk, is served as a raw file; every other path is
        // handled as JSON.
        if (!file.startsWith("/api/") && file.matches("/[A-Za-z0-9._/-]+\\.apk")) {
            serveFile(exchange, file);
            return;
        }
        try {
            String text = read(exchange.getRequestBody());
            // An empty body becomes an empty object, so GET routes can read fields with their
            // defaults.
            JsonValue body = text.isEmpty() ? new JsonValue(ValueType.object) : new JsonReader().parse(text);
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            String bearer = exchange.getRequestHeaders().getFirst("Authorization");
            synchronized (this) {
                // The token is the Authorization header without its 7-character "Bearer " prefix.
                // Another scheme, or no header, gives null, which session() refuses with 401.
                reply = route(method, path, exchange.getRequestURI().getQuery(), body,
                        bearer != null && bearer.startsWith("Bearer ") ? bearer.substring(7) : null);
            }
        } catch (Reply e) {
            status = e.status;
            reply = object();
            reply.addChild("message", new JsonValue(e.getMessage()));
        } catch (RuntimeException e) {
            status = 400;
            reply = object();
            reply.addChild("message", new JsonValue("Malformed request"));
        }
        byte[] bytes = reply.toJson(OutputType.json).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** PUT stores a file under its path; GET returns what was stored there. */
    void serveFile(HttpExchange exchange, String path) throws IOException {
        // The body is read before the lock is taken, so a slow upload does not hold up the routes.
        byte[] body = exchange.getRequestBody().readAllBytes();
        byte[] stored;
        synchronized (this) {
            if (exchange.getRequestMethod().equals("PUT")) files.put(path, body);
            stored = files.get(path);
        }
        boolean get = exchange.getRequestMethod().equals("GET");
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        // A length of -1 sends no body. So PUT and any method other than GET answer with the
        // status alone, and a path never stored answers 404.
        exchange.sendResponseHeaders(stored == null ? 404 : 200, stored == null || !get ? -1 : stored.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (stored != null && get) out.write(stored);
        }
    }

    /**
     * Exact method-and-path calls are matched first and need no session; the website endpoints
     * check a username and password in the body instead. Everything else under /api/client-auth/
     * needs a live session.
     */
    JsonValue route(String method, String path, String query, JsonValue body, String token) throws Reply {
        String call = method + " " + path;
        switch (call) {
            case "POST /register": return register(body);
            case "POST /client/sign-in": return approve(body);
            case "POST /user/profile/in-game-accounts": return addCharacter(body);
            case "POST /user/profile/passkeys": return addDeviceKey(body);
            case "GET /api/launcher": return launcher();
            // Replaces the release with the body's "android" object, or with null when the body
            // has none, and then answers as GET does.
            case "POST /api/launcher": release = body.get("android"); return launcher();
            case "POST /api/game-auth/challenge": return openChallenge(body);
            case "POST /api/game-auth/ticket": return confirmTicket(body);
            case "POST /api/game-auth/passkey/options": return passkeyOptions(body);
            case "POST /api/game-auth/passkey/verify": return passkeyVerify(body);
            case "POST /api/client-auth/pair/initiate": return initiate(body);
            case "POST /api/client-auth/pair/poll": return poll(body);
        }
        if (!path.startsWith("/api/client-auth/")) throw new Reply(404, "Not found");
        // The session is checked before the subpath is, so an unknown client-auth path sent with a
        // bad token answers 401, not 404.
        Session session = session(token);
        String rest = path.substring("/api/client-auth/".length());
        // DELETE ends the session; any other method returns it, which also renews its idle window.
        if (rest.equals("session")) {
            if (method.equals("DELETE")) {
                sessions.remove(session.token);
                return ok();
            }
            return sessionBody(session);
        }
        if (call.equals("GET /api/client-auth/accounts")) {
            JsonValue list = new JsonValue(ValueType.array);
            for (Character c : session.user.characters) {
                JsonValue entry = object();
                entry.addChild("id", new JsonValue(c.id));
                entry.addChild("username", new JsonValue(c.name));
                entry.addChild("favorite", new JsonValue(c.favorite));
                entry.addChild("last_played_at", c.lastPlayed == null ? new JsonValue(ValueType.nullValue) : new JsonValue(c.lastPlayed));
                list.addChild(entry);
            }
            JsonValue reply = object();
            reply.addChild("accounts", list);
            return reply;
        }
        if (rest.startsWith("accounts/")) {
            // For "accounts/7/favorite" the split gives three parts. The character must belong to
            // the session's user and have id "7" in decimal. An action that matches nothing falls
            // through to the 404 at the end.
            String[] parts = rest.split("/");
            Character c = null;
            for (Character owned : session.user.characters) if (parts.length == 3 && Long.toString(owned.id).equals(parts[1])) c = owned;
            if (c == null) throw new Reply(404, "No such character");
            if (call.endsWith("/appearance") && method.equals("GET")) {
                JsonValue reply = object();
                reply.addChild("gender", new JsonValue(c.gender));
                reply.addChild("appearance", copy(c.appearance));
                reply.addChild("colors", copy(c.colors));
                return reply;
            }
            if (call.endsWith("/favorite") && method.equals("PUT")) {
                // No default is given, so a body without "favorite" is answered with 400.
                c.favorite = body.getBoolean("favorite");
                return ok();
            }
        }
        if (call.equals("POST /api/client-auth/login-ticket")) return loginTicket(session, body);
        // The kind is what follows "logs/", for example "errors" for logs/errors.
        if (rest.startsWith("logs/")) return logs(method, rest.substring(5), query, body);
        throw new Reply(404, "Not found");
    }

    JsonValue register(JsonValue body) throws Reply {
        String name = body.getString("username", "").trim();
        String password = body.getString("password", "");
        // The name is trimmed before the check. It may hold 1 to 12 letters, digits, underscores,
        // spaces or hyphens, and the password needs at least 8 characters.
        if (!name.matches("[A-Za-z0-9_ -]{1,12}") || password.length() < 8) throw new Reply(422, "Choose a name of 1 to 12 letters and a password of at least 8 characters.");
        if (users.containsKey(key(name))) throw new Reply(409, "That name is taken.");
        User user = new User();
        user.id = nextId++;
        user.name = name;
        // A fresh 16-byte salt for each user, so equal passwords give different hashes.
        user.salt = bytes(16);
        user.hash = hash(user.salt, password);
        users.put(key(name), user);
        JsonValue reply = ok();
        reply.addChild("id", new JsonValue(user.id));
        return reply;
    }

    /** The website's sign-in: a wrong name or password is refused. */
    User login(JsonValue body) throws Reply {
        User user = users.get(key(body.getString("username", "")));
        // An unknown name short-circuits before any hashing. Either case gives the same 401
        // message.
        if (user == null || !MessageDigest.isEqual(user.hash, hash(user.salt, body.getString("password", "")))) {
            throw new Reply(401, "Wrong username or password.");
        }
        return user;
    }

    JsonValue approve(JsonValue body) throws Reply {
        User user = login(body);
        // The code is matched without spaces and in upper case, so "1f0a 9c3b" matches the issued
        // "1F0A9C3B".
        String code = body.getString("user_code", "").replace(" ", "").toUpperCase(Locale.ROOT);
        for (Pairing pairing : pairings.values()) {
            // Only a pending code that has not expired can be approved; an approved, denied or
            // expired one is reported as unknown.
            if (pairing.userCode.equals(code) && pairing.status.equals("pending") && now() < pairing.expiresAt) {
                pairing.user = user;
                // The user is recorded even when the approval is refused; approve defaults to
                // true.
                pairing.status = body.getBoolean("approve", true) ? "approved" : "denied";
                return ok();
            }
        }
        throw new Reply(404, "That code is unknown or has expired.");
    }

    JsonValue addCharacter(JsonValue body) throws Reply {
        User user = login(body);
        // Character names are kept in the game's login form: lowercase, spaces and hyphens as underscores.
        String name = key(body.getString("game_username", ""));
        // The check applies to the normalized form, so "  Dark-Knight " becomes "dark_knight" and
        // passes.
        if (!name.matches("[a-z0-9_]{3,13}")) throw new Reply(422, "Invalid character name.");
        // Character names are unique across every user, not only within this account.
        for (User other : users.values()) for (Character c : other.characters) if (key(c.name).equals(key(name))) throw new Reply(409, "That character name is taken.");
        Character c = new Character();
        c.id = nextId++;
        c.name = name;
        c.gender = body.getInt("gender", 0);
        // Copied, so the stored value shares no nodes with the request. When the field is missing,
        // an empty array is stored instead.
        c.appearance = body.get("appearance") != null ? copy(body.get("appearance")) : new JsonValue(ValueType.array);
        c.colors = body.get("colors") != null ? copy(body.get("colors")) : new JsonValue(ValueType.array);
        // A rejected character is never stored, although nextId has already moved past the id
        // drawn for it.
        if (c.appearance.size > 16 || c.colors.size > 5) throw new Reply(422, "Invalid appearance.");
        c.gamePassword = body.getString("game_password", null);
        user.characters.add(c);
        JsonValue reply = ok();
        reply.addChild("id", new JsonValue(c.id));
        return reply;
    }

    /** Registers a device key: credential_id and an X.509 (SPKI) P-256 public key, both base64url. */
    JsonValue addDeviceKey(JsonValue body) throws Reply {
        User user = login(body);
        try {
            // Any failure inside the try, such as a missing field, bad base64 or bytes that are
            // not an EC public key, becomes 422. A wrong password has already given 401 in login.
            PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(b64(body.getString("public_key"))));
            // Registering the same credential id again replaces its key.
            user.keys.put(body.getString("credential_id"), key);
        } catch (Exception e) {
            throw new Reply(422, "Invalid device key.");
        }
        return ok();
    }

    JsonValue launcher() {
        JsonValue reply = object();
        if (release != null) reply.addChild("android", copy(release));
        return reply;
    }

    JsonValue initiate(JsonValue body) throws Reply {
        Pairing pairing = new Pairing();
        // installation_id must parse as a UUID and is stored in UUID's lowercase canonical form.
        // poll compares the string exactly, so it must send that same form.
        pairing.installation = UUID.fromString(body.getString("installation_id")).toString();
        // 32 random bytes give a 64-character device code; the user code is 8 hex characters in
        // upper case.
        pairing.deviceCode = hex(32);
        pairing.userCode = hex(4).toUpperCase(Locale.ROOT);
        pairing.expiresAt = now() + PAIRING_SECONDS;
        pairings.put(pairing.deviceCode, pairing);
        JsonValue reply = object();
        reply.addChild("device_code", new JsonValue(pairing.deviceCode));
        reply.addChild("user_code", new JsonValue(pairing.userCode));
        reply.addChild("verification_uri", new JsonValue("https://portal.example/client/sign-in"));
        reply.addChild("interval", new JsonValue(pollInterval));
        reply.addChild("expires_in", new JsonValue(PAIRING_SECONDS));
        return reply;
    }

    JsonValue poll(JsonValue body) throws Reply {
        Pairing pairing = pairings.get(body.getString("device_code", ""));
        if (pairing == null || !pairing.installation.equals(body.getString("installation_id", ""))) throw new Reply(404, "Unknown device code");
        // Expiry applies only while the pairing is still pending. A pairing approved in time
        // yields its session even when polled after expiresAt.
        if (pairing.status.equals("pending") && now() >= pairing.expiresAt) pairing.status = "expired";
        JsonValue reply;
        if (pairing.status.equals("approved")) {
            // A pairing gives one session; a later poll finds it used up.
            pairings.remove(pairing.deviceCode);
            Session session = new Session();
            session.token = hex(32);
            session.id = UUID.randomUUID().toString();
            session.user = pairing.user;
            session.expiresAt = now() + SESSION_SECONDS;
            sessions.put(session.token, session);
            reply = sessionBody(session);
            reply.addChild("token", new JsonValue(session.token));
        } else {
            reply = object();
            // A denied or expired pairing is reported once and then forgotten, so the next poll
            // with that code gets 404.
            if (!pairing.status.equals("pending")) pairings.remove(pairing.deviceCode);
        }
        reply.addChild("status", new JsonValue(pairing.status));
        return reply;
    }

    Session session(String token) throws Reply {
        Session session = token == null ? null : sessions.get(token);
        // An idleExpiresAt of 0 means no body has been sent for the session yet, so only the
        // absolute expiry applies. An expired session is dropped from the map.
        if (session != null && (now() >= session.expiresAt || now() >= session.idleExpiresAt && session.idleExpiresAt != 0)) {
            sessions.remove(token);
            session = null;
        }
        if (session == null) throw new Reply(401, "Sign in to your account again.");
        return session;
    }

    JsonValue sessionBody(Session session) {
        // Each reply renews the idle window, capped at the absolute expiry. Created at T, a reply
        // at T+604000 gives min(T+604800, T+607600) = T+604800.
        session.idleExpiresAt = Math.min(session.expiresAt, now() + IDLE_SECONDS);
        JsonValue user = object();
        user.addChild("id", new JsonValue(session.user.id));
        user.addChild("name", new JsonValue(session.user.name));
        JsonValue reply = object();
        reply.addChild("session_id", new JsonValue(session.id));
        reply.addChild("user", user);
        reply.addChild("expires_at", new JsonValue(session.expiresAt));
        reply.addChild("idle_expires_at", new JsonValue(session.idleExpiresAt));
        return reply;
    }

    JsonValue loginTicket(Session session, JsonValue body) throws Reply {
        String name = key(body.getString("game_username", ""));
        Character c = null;
        for (Character owned : session.user.characters) if (key(owned.name).equals(name)) c = owned;
        if (c == null) throw new Reply(404, "That character is not linked to your account.");
        String resume = body.getString("resume_attempt_id", null);
        // A resume must name the character's current attempt. Without one, a new attempt id
        // replaces the old one, so the old one cannot be resumed any more.
        if (resume != null && !resume.equals(c.attemptId)) throw new Reply(409, "That sign-in attempt is no longer valid.");
        if (resume == null) c.attemptId = UUID.randomUUID().toString();
        // An ISO-8601 instant at whole-second precision.
        c.lastPlayed = Instant.ofEpochSecond(now()).toString();
        JsonValue reply = sessionBody(session);
        String ticket = hex(32);
        // Each call issues a new ticket. Earlier tickets for the character stay usable until
        // confirmTicket consumes them.
        tickets.put(ticket, c);
        reply.addChild("ticket", new JsonValue(ticket));
        reply.addChild("attempt_id", new JsonValue(c.attemptId));
        reply.addChild("password_required", new JsonValue(c.gamePassword != null));
        // world_id has no default, so a body without it is answered with 400.
        reply.addChild("world_id", new JsonValue(body.getLong("world_id")));
        return reply;
    }

    JsonValue logs(String method, String kind, String query, JsonValue body) throws Reply {
        // The config route takes the uuid from the query, which must begin with "session_uuid="
        // (13 characters); every other kind reads it from the body.
        String uuid = kind.equals("config") ? (query != null && query.startsWith("session_uuid=") ? query.substring(13) : "") : body.getString("session_uuid", "");
        if (kind.equals("session") && method.equals("POST")) {
            // Registering a session gives it the current logLevel. Registering the same uuid again
            // overwrites its level and stores the body again.
            logLevels.put(uuid, logLevel);
            store(kind, body);
            return ok();
        }
        // Any other upload needs a registered log session; 409 makes the client register again.
        if (!logLevels.containsKey(uuid)) throw new Reply(409, "Unknown log session");
        if (kind.equals("errors")) {
            // The client's payload_sha256 must equal the lowercase hex digest computed by sha256
            // over the errors.
            if (!sha256(body.get("errors")).equals(body.getString("payload_sha256", ""))) throw new Reply(422, "Payload hash mismatch");
            store(kind, body);
            JsonValue reply = ok();
            reply.addChild("artifact_uuid", new JsonValue(body.getString("artifact_uuid")));
            reply.addChild("payload_sha256", new JsonValue(body.getString("payload_sha256")));
            return reply;
        }
        // && binds before ||, so this branch takes a GET on config, or performance with any
        // method. A performance upload is stored and answered like config.
        if (kind.equals("config") && method.equals("GET") || kind.equals("performance")) {
            if (kind.equals("performance")) store(kind, body);
            JsonValue reply = object();
            reply.addChild("level", new JsonValue(logLevel));
            reply.addChild("performance_schema", new JsonValue(performanceSchema));
            return reply;
        }
        // Config with a method other than GET falls through to 404.
        if (kind.equals("ingest") || kind.equals("crash")) {
            store(kind, body);
            return ok();
        }
        throw new Reply(404, "Not found");
    }

    /** The game server's side of two-step login: opens a challenge for a character. */
    JsonValue openChallenge(JsonValue body) throws Reply {
        Character found = null;
        // No credentials are asked for; the character is found among every user's characters by
        // its normalized name.
        for (User user : users.values()) for (Character c : user.characters) if (key(c.name).equals(key(body.getString("game_username", "")))) found = c;
        if (found == null) throw new Reply(404, "No such character");
        Challenge challenge = new Challenge();
        challenge.id = UUID.randomUUID().toString();
        // The resume token, 64 hex characters, must come with every later call on this challenge.
        challenge.resumeToken = hex(32);
        challenge.character = found;
        challenges.put(challenge.id, challenge);
        JsonValue reply = object();
        reply.addChild("challenge_id", new JsonValue(challenge.id));
        reply.addChild("resume_token", new JsonValue(challenge.resumeToken));
        return reply;
    }

    /**
     * The game server's side of a login through the website session: a ticket counts once, for its
     * character, and with the character's game password when it has one; one it never handed out or
     * that is used up is not found.
     */
    JsonValue confirmTicket(JsonValue body) throws Reply {
        // The ticket is removed before the checks, so it is used up even when the check below
        // refuses it.
        Character c = tickets.remove(body.getString("ticket", ""));
        if (c == null) throw new Reply(404, "No such login ticket.");
        // The password is compared only when the character has one.
        if (!key(c.name).equals(key(body.getString("game_username", "")))
                || c.gamePassword != null && !c.gamePassword.equals(body.getString("password", ""))) throw new Reply(403, "That login ticket is not valid.");
        return ok();
    }

    Challenge challenge(JsonValue body) throws Reply {
        Challenge challenge = challenges.get(body.getString("challenge_id", ""));
        // An unknown challenge id and a wrong resume token both answer 410.
        if (challenge == null || !challenge.resumeToken.equals(body.getString("resume_token", ""))) throw new Reply(410, "This sign-in request is no longer valid.");
        return challenge;
    }

    User owner(Character c) {
        // Characters use identity equality, so this finds the user holding this exact object.
        for (User user : users.values()) if (user.characters.contains(c)) return user;
        return null;
    }

    JsonValue passkeyOptions(JsonValue body) throws Reply {
        Challenge challenge = challenge(body);
        User user = owner(challenge.character);
        if (user.keys.isEmpty()) throw new Reply(422, "No device key is registered for this account.");
        // Each options call draws a new ceremony and nonce, so an assertion made for earlier
        // options fails the ceremony check in passkeyVerify.
        challenge.ceremonyId = UUID.randomUUID().toString();
        challenge.nonce = bytes(32);
        JsonValue allow = new JsonValue(ValueType.array);
        for (String id : user.keys.keySet()) {
            JsonValue credential = object();
            credential.addChild("type", new JsonValue("public-key"));
            credential.addChild("id", new JsonValue(id));
            allow.addChild(credential);
        }
        JsonValue options = object();
        // The nonce goes out as base64url without padding. Every credential id registered for the
        // account is offered.
        options.addChild("challenge", new JsonValue(Base64.getUrlEncoder().withoutPadding().encodeToString(challenge.nonce)));
        options.addChild("rpId", new JsonValue("portal.example"));
        options.addChild("allowCredentials", allow);
        // In milliseconds.
        options.addChild("timeout", new JsonValue(60000));
        options.addChild("userVerification", new JsonValue("preferred"));
        JsonValue reply = object();
        reply.addChild("outcome", new JsonValue("options"));
        reply.addChild("ceremony_id", new JsonValue(challenge.ceremonyId));
        reply.addChild("options", options);
        return reply;
    }

    /** Checks a WebAuthn assertion: the client data names this ceremony's challenge and the key's signature holds. */
    JsonValue passkeyVerify(JsonValue body) throws Reply {
        Challenge challenge = challenge(body);
        // Only the ceremony from the latest options call is accepted.
        if (challenge.ceremonyId == null || !challenge.ceremonyId.equals(body.getString("ceremony_id", ""))) throw new Reply(410, "This device-key request expired.");
        JsonValue credential = body.get("credential");
        // An unregistered credential id gives a null key. initVerify then throws, and the catch
        // marks the assertion invalid.
        PublicKey key = owner(challenge.character).keys.get(credential.getString("id", ""));
        boolean valid = false;
        try {
            JsonValue response = credential.get("response");
            byte[] clientData = b64(response.getString("clientDataJSON"));
            byte[] authenticatorData = b64(response.getString("authenticatorData"));
            JsonValue client = new JsonReader().parse(new String(clientData, StandardCharsets.UTF_8));
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initVerify(key);
            // The signed data is authenticatorData followed by the SHA-256 of the raw
            // clientDataJSON bytes, as WebAuthn defines an assertion signature.
            signature.update(authenticatorData);
            signature.update(MessageDigest.getInstance("SHA-256").digest(clientData));
            valid = key != null && "webauthn.get".equals(client.getString("type", ""))
                    && MessageDigest.isEqual(challenge.nonce, b64(client.getString("challenge", "")))
                    && signature.verify(b64(response.getString("signature")));
        } catch (Exception e) {
            valid = false;
        }
        // The ceremony is cleared whether or not the check passed, so a retry needs a new options
        // call. The challenge survives a failure, so that retry is possible, and is removed only
        // on success.
        challenge.ceremonyId = null;
        if (!valid) throw new Reply(422, "The website rejected this device key.");
        challenges.remove(challenge.id);
        JsonValue reply = object();
        reply.addChild("outcome", new JsonValue("verified"));
        // The shift token is random and is not stored. The absolute expiry is 600 s from now.
        reply.addChild("shift_token", new JsonValue(hex(32)));
        reply.addChild("absolute_expires_at", new JsonValue(Instant.ofEpochSecond(now() + 600).toString()));
        return reply;
    }

    /** The errors' digest as the client makes it: each field hashed as "<byte length>:<bytes>". */
    static String sha256(JsonValue errors) throws Reply {
        if (errors == null) throw new Reply(422, "No errors");
        try {
            MessageDigest hash = MessageDigest.getInstance("SHA-256");
            // The children of the errors array are hashed in order, with the same six fields for
            // each; a missing field counts as an empty string and adds "0:".
            for (JsonValue error = errors.child; error != null; error = error.next) {
                for (String field : new String[] {"level", "message", "exception_class", "stack_trace", "thread", "logged_at"}) {
                    byte[] bytes = error.getString(field, "").getBytes(StandardCharsets.UTF_8);
                    // The length is in UTF-8 bytes: "boom" adds "4:" and then its bytes, while "é"
                    // adds "2:".
                    hash.update((bytes.length + ":").getBytes(StandardCharsets.US_ASCII));
                    hash.update(bytes);
                }
            }
            StringBuilder hex = new StringBuilder();
            // Two lowercase hex digits per byte, 64 characters in all.
            for (byte b : hash.digest()) hex.append(String.format(Locale.ROOT, "%02x", b & 255));
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    public synchronized List<JsonValue> logs(String kind) {
        // The list is copied under the lock, so later uploads do not change it; the JsonValue
        // objects in it are the stored ones.
        return new ArrayList<>(logs.getOrDefault(kind, new ArrayList<>()));
    }

    void store(String kind, JsonValue body) {
        // Called from route while the lock is held.
        logs.computeIfAbsent(kind, k -> new ArrayList<>()).add(body);
    }

    static JsonValue object() { return new JsonValue(ValueType.object); }

    static JsonValue ok() {
        JsonValue reply = object();
        reply.addChild("ok", new JsonValue(true));
        return reply;
    }

    /**
     * Serializing and parsing again gives a deep copy that shares no nodes with the source.
     */
    static JsonValue copy(JsonValue value) { return new JsonReader().parse(value.toJson(OutputType.json)); }

    /**
     * "  Ann-Lee " becomes "ann_lee": trimmed, lower-cased, and spaces and hyphens turned into
     * underscores.
     */
    static String key(String name) { return name.trim().toLowerCase(Locale.ROOT).replace(' ', '_').replace('-', '_'); }

    static long now() { return System.currentTimeMillis() / 1000L; }

    /**
     * Accepts standard or URL-safe base64, padded or not: "ab+/==" is decoded as "ab-_".
     */
    static byte[] b64(String text) { return Base64.getUrlDecoder().decode(text.replace('+', '-').replace('/', '_').replace("=", "")); }

    byte[] bytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    /**
     * Gives 2n lowercase hex characters: hex(4) is 8 characters and hex(32) is 64.
     */
    String hex(int n) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes(n)) s.append(String.format(Locale.ROOT, "%02x", b & 255));
        return s.toString();
    }

    /**
     * One SHA-256 pass over the salt followed by the password's UTF-8 bytes.
     */
    static byte[] hash(byte[] salt, String password) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt);
            return digest.digest(password.getBytes(StandardCharsets.UTF_8));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
}
