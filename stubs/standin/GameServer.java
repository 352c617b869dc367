/*
 * Stand-in for the game server, which this project can't have: a small working replacement on the
 * loopback interface that accepts the client's login and places the player in the small flat
 * region the cache server stand-in serves (region 50,50). The client reads its address, host:port,
 * from the system property obmedex.gameServer. Accounts are kept in memory: the first login of a
 * name registers it with that password; a later login with another password is refused. An account
 * given an authenticator key (authenticators) has two-step verification: its login is accepted only
 * with the current code of that key (TOTP, RFC 6238: HMAC-SHA1 over the 30-second step, 6 digits; the
 * step before is taken too) or with one of its recovery codes, each of which works once. While it
 * asks for the code it also opens a device-key check for the character with the account service
 * (address: the setting obmedex.accountService), when one runs and knows the character.
 * The framing (the client's own framing code was not part of the project; this is the plainest one
 * its PacketBuffer allows):
 * - login, client to server, unciphered: byte 16, a 2-byte length, then the protocol revision
 *   (4 bytes), four 4-byte ISAAC seed words, the username, the password and the two-step code
 *   (ISO-8859-1, each ended by byte 10; the code empty for none), then 1 for a recovery code or 0,
 *   and the login ticket (ended by byte 10; empty for none). A login through the website session
 *   (the password "$web$", or a ticket the account service hands out) registers nothing: it is
 *   accepted only when the account service confirms the ticket for that character (and password,
 *   where the character has a game password), once. A ticket the account service does not know
 *   (the device-key or remember token of a verification) goes with a typed password's usual rules;
 * - answer, one byte: 2 accepted, 3 wrong username or password, 4 a two-step code is needed or the
 *   one sent is refused, 6 other revision; after 4 a byte 1 and the device-key check's challenge id
 *   and resume token (each ended by byte 10) and its expiry (epoch seconds, 4 bytes), or a byte 0
 *   when none is open; after 2 the player's index (2 bytes), plane (1 byte), tile x and y (2 bytes
 *   each) and 1 for a member's account (members) or 0;
 * - then frames both ways: the opcode plus the next value of the sender's ISAAC stream (one byte),
 *   a 2-byte payload length and the payload. The client's stream is seeded with the seed words,
 *   the server's with each word plus 50.
 * - frames the server sends after the login, each built from what it holds: 1, the player's
 *   position (plane, 1 byte; x and y, 2 bytes each); 2, the sea scene every 600 ms: a version-3
 *   maritime record (MaritimeCodec) of the online players' ships, lying at the start tile, each
 *   player on its own deck; 3, the first page of the skill unlocks it holds
 *   (unlocks: records "skill|level|objectId|text|text"), one string ended by byte 10:
 *   "page|pages|total|" (no search text), then the page's records, each after a byte 30 (24 a page);
 *   4, the player's appearance (Player.decodeAppearance's record);
 *   5, every 600 ms, the NPCs it holds within 15 tiles of the start tile (NPC.readNpcs's record: a count,
 *   then per NPC its slot, definition id, tile x and y, 2 bytes each); 6, every 600 ms, the other players online,
 *   all on the start tile (Player.readPlayers's record: a count, then per player its index, tile x and y, and its
 *   appearance record after the record's length, 2 bytes each); 7, the music track of region 50,50
 *   (MUSIC_TRACK: its archive-2 file id, 2 bytes), the one the cache server holds;
 *   8, another player's chat line: the speaker's name as it logged in, then the text (each ended by byte 10).
 * - frames from the client: 1, an action (type, first and second, 4 bytes each); the world map's
 *   "Teleport to" (515) moves the player to tile first, second when it lies in region 50,50, answered
 *   with frame 1; 2, a chat line (the text ended by byte 10), passed on as frame 8 to the other
 *   players online; other actions and frames are read and ignored.
 */
package standin;

import harvest.IsaacCipher;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class GameServer {
    public static final String SETTING = "obmedex.gameServer";
    public static final int REVISION = 1;
    public static final int START_X = 50 * 64 + 32;
    public static final int START_Y = 50 * 64 + 32;
    /** The music track of region 50,50: archive-2 file 0. */
    public static final int MUSIC_TRACK = 0;

    public final ServerSocket server;
    public final Map<String, String> accounts = new ConcurrentHashMap<>();
    /** The authenticator key of each account with two-step verification, and its unused recovery codes. */
    public final Map<String, byte[]> authenticators = new ConcurrentHashMap<>();
    public final Map<String, java.util.Set<String>> recoveryCodes = new ConcurrentHashMap<>();
    /** The accounts that are members'. */
    public final java.util.Set<String> members = ConcurrentHashMap.newKeySet();
    public final Map<String, Integer> online = new ConcurrentHashMap<>();
    /** Each online player's chat: sends a line (frame 8's payload) on that player's connection. */
    public final Map<String, java.util.function.Consumer<byte[]>> chat = new ConcurrentHashMap<>();
    public final List<String> unlocks = new CopyOnWriteArrayList<>();
    /** The NPCs it places, each {slot, definition id, tile x, tile y}: NPC 0 two tiles east of the start tile. */
    public final List<int[]> npcs = new CopyOnWriteArrayList<>(List.of(new int[] { 0, 0, START_X + 2, START_Y }));
    public final List<Socket> sessions = new CopyOnWriteArrayList<>();
    public volatile boolean running = true;
    public static final long startedAt = System.currentTimeMillis();
    public int nextIndex = 1;

    public GameServer(int port) throws IOException {
        server = new ServerSocket(port, 16, InetAddress.getLoopbackAddress());
    }

    /** Starts a server on the port (0: any free one) and points the client's setting at it. */
    public static GameServer start(int port) throws IOException {
        GameServer game = new GameServer(port);
        Thread acceptor = new Thread(game::acceptLoop, "standin-game-server");
        acceptor.setDaemon(true);
        acceptor.start();
        System.setProperty(SETTING, game.address());
        return game;
    }

    public String address() {
        return "127.0.0.1:" + server.getLocalPort();
    }

    public void stop() {
        running = false;
        try {
            server.close();
        } catch (IOException ignored) {
        }
        // A stopped server drops the players still connected.
        for (Socket open : sessions) {
            try {
                open.close();
            } catch (IOException ignored) {
            }
        }
    }

    public void acceptLoop() {
        while (running) {
            try {
                Socket socket = server.accept();
                Thread session = new Thread(() -> serve(socket), "standin-game-session");
                session.setDaemon(true);
                session.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    public void serve(Socket socket) {
        sessions.add(socket);
        String name = null;
        try (Socket open = socket;
                DataInputStream in = new DataInputStream(open.getInputStream());
                DataOutputStream out = new DataOutputStream(open.getOutputStream())) {
            if (in.readUnsignedByte() != 16) {
                return;
            }
            byte[] login = new byte[in.readUnsignedShort()];
            in.readFully(login);
            DataInputStream request = new DataInputStream(new java.io.ByteArrayInputStream(login));
            int revision = request.readInt();
            int[] seed = new int[4];
            for (int i = 0; i < 4; i++) {
                seed[i] = request.readInt();
            }
            String user = line(request);
            String password = line(request);
            String code = line(request);
            boolean recovery = request.readUnsignedByte() == 1;
            String ticket = line(request);
            if (revision != REVISION) {
                out.writeByte(6);
                return;
            }
            String key = user.trim().toLowerCase();
            int confirmed = ticketAnswer(user, ticket, password);
            boolean web = password.equals("$web$") || confirmed != 404;
            String known = web ? null : accounts.putIfAbsent(key, password);
            if (web ? confirmed != 200 : known != null && !known.equals(password) || key.isEmpty()) {
                out.writeByte(3);
                return;
            }
            if (!verified(key, code, recovery)) {
                out.writeByte(4);
                String[] challenge = deviceKeyChallenge(user);
                out.writeByte(challenge == null ? 0 : 1);
                if (challenge != null) {
                    out.write((challenge[0] + "\n" + challenge[1] + "\n").getBytes(StandardCharsets.ISO_8859_1));
                    out.writeInt((int) (System.currentTimeMillis() / 1000L + 600L));
                }
                return;
            }
            int index;
            synchronized (this) {
                index = nextIndex++;
            }
            name = key;
            online.put(key, index);
            out.writeByte(2);
            out.writeShort(index);
            out.writeByte(0);
            out.writeShort(START_X);
            out.writeShort(START_Y);
            out.writeByte(members.contains(key) ? 1 : 0);
            int[] serverSeed = new int[4];
            for (int i = 0; i < 4; i++) {
                serverSeed[i] = seed[i] + 50;
            }
            IsaacCipher outbound = new IsaacCipher(serverSeed);
            byte[] position = { 0, (byte) (START_X >> 8), (byte) START_X, (byte) (START_Y >> 8), (byte) START_Y };
            frame(out, outbound, 1, position);
            frame(out, outbound, 4, appearance(user));
            frame(out, outbound, 3, unlockPage(1));
            frame(out, outbound, 7, new byte[] { (byte) (MUSIC_TRACK >> 8), (byte) MUSIC_TRACK });
            out.flush();
            chat.put(key, line -> {
                synchronized (out) {
                    try {
                        frame(out, outbound, 8, line);
                        out.flush();
                    } catch (IOException e) {
                        // that player's session ended
                    }
                }
            });
            // The sea scene is sent again every 600 ms, under out's lock so frames and the ISAAC
            // stream stay in order.
            final int self = index;
            Thread sea = new Thread(() -> {
                try {
                    while (running && !open.isClosed()) {
                        synchronized (out) {
                            frame(out, outbound, 2, maritime(self));
                            frame(out, outbound, 5, npcsNear(START_X, START_Y));
                            frame(out, outbound, 6, playersNear(self));
                            out.flush();
                        }
                        Thread.sleep(600L);
                    }
                } catch (IOException | InterruptedException e) {
                    // the session ended
                }
            }, "standin-game-sea");
            sea.setDaemon(true);
            sea.start();
            IsaacCipher inbound = new IsaacCipher(seed);
            while (running) {
                int opcode = in.readUnsignedByte() - inbound.nextInt() & 255;
                byte[] payload = new byte[in.readUnsignedShort()];
                in.readFully(payload);
                java.nio.ByteBuffer action = java.nio.ByteBuffer.wrap(payload);
                if (opcode == 1 && payload.length == 12 && action.getInt() == 515) {
                    int x = action.getInt(), y = action.getInt();
                    if (x >> 6 == 50 && y >> 6 == 50) {
                        synchronized (out) {
                            frame(out, outbound, 1, new byte[] { 0, (byte) (x >> 8), (byte) x, (byte) (y >> 8), (byte) y });
                            out.flush();
                        }
                    }
                } else if (opcode == 2) {
                    byte[] said = (user + "\n" + new String(payload, StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1);
                    for (Map.Entry<String, java.util.function.Consumer<byte[]>> other : chat.entrySet()) {
                        if (!other.getKey().equals(key)) other.getValue().accept(said);
                    }
                }
            }
        } catch (IOException e) {
            // the client closed the connection
        } finally {
            if (name != null) {
                online.remove(name);
                chat.remove(name);
            }
            sessions.remove(socket);
        }
    }

    /** Whether the account needs no two-step code, or the code sent is its current one or an unused recovery code. */
    public boolean verified(String key, String code, boolean recovery) {
        byte[] secret = authenticators.get(key);
        if (secret == null) {
            return true;
        }
        if (recovery) {
            java.util.Set<String> codes = recoveryCodes.get(key);
            return codes != null && codes.remove(code);
        }
        long step = System.currentTimeMillis() / 30_000L;
        return code.equals(code(secret, step)) || code.equals(code(secret, step - 1));
    }

    /**
     * Opens the device-key check of a two-step login for the character with the account service:
     * its challenge id and resume token, or null when no service runs or it does not know the
     * character.
     */
    public static String[] deviceKeyChallenge(String user) {
        try {
            java.net.HttpURLConnection http = askAccountService("/api/game-auth/challenge", "game_username", user);
            if (http == null || http.getResponseCode() != 200) {
                return null;
            }
            try (java.io.InputStream reply = http.getInputStream()) {
                com.badlogic.gdx.utils.JsonValue opened = new com.badlogic.gdx.utils.JsonReader().parse(reply);
                return new String[] { opened.getString("challenge_id"), opened.getString("resume_token") };
            }
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * The account service's answer on the login ticket for the character and password: 200
     * confirmed (it counts once), 404 a ticket it does not know (or none, or no service), another
     * code refused.
     */
    public static int ticketAnswer(String user, String ticket, String password) {
        if (ticket.isEmpty()) {
            return 404;
        }
        try {
            java.net.HttpURLConnection http = askAccountService("/api/game-auth/ticket", "game_username", user, "ticket", ticket, "password", password);
            return http == null ? 404 : http.getResponseCode();
        } catch (IOException e) {
            return 503;
        }
    }

    /**
     * Posts the named string fields as a JSON object to the account service (the setting
     * obmedex.accountService); null when no service is set.
     */
    static java.net.HttpURLConnection askAccountService(String path, String... fields) throws IOException {
        String service = System.getProperty("obmedex.accountService", "");
        if (service.isEmpty()) {
            return null;
        }
        java.net.HttpURLConnection http = (java.net.HttpURLConnection) new java.net.URL(service + path).openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        com.badlogic.gdx.utils.JsonValue body = new com.badlogic.gdx.utils.JsonValue(com.badlogic.gdx.utils.JsonValue.ValueType.object);
        for (int i = 0; i < fields.length; i += 2) {
            body.addChild(fields[i], new com.badlogic.gdx.utils.JsonValue(fields[i + 1]));
        }
        try (java.io.OutputStream request = http.getOutputStream()) {
            request.write(body.toJson(com.badlogic.gdx.utils.JsonWriter.OutputType.json).getBytes(StandardCharsets.UTF_8));
        }
        return http;
    }

    /** The authenticator code of the key for a 30-second time step (RFC 6238 with HMAC-SHA1, 6 digits). */
    public static String code(byte[] secret, long step) {
        try {
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA1");
            mac.init(new javax.crypto.spec.SecretKeySpec(secret, "HmacSHA1"));
            byte[] hash = mac.doFinal(java.nio.ByteBuffer.allocate(8).putLong(step).array());
            int offset = hash[hash.length - 1] & 15;
            int value = java.nio.ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7fffffff;
            return String.format("%06d", value % 1_000_000);
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The player's appearance in the client's record format (Player.decodeAppearance): male, body type and colour
     * set 0; the cache stand-in's seven identity kits (values 256..262) in slots 4 and 6..11, the other slots empty;
     * colours 0; no animations (65535); the name; combat level 3, skill level 3, no extras.
     */
    public static byte[] appearance(String name) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        out.write(0);
        out.write(0);
        out.write(0);
        for (int slot = 0; slot < 14; slot++) {
            int kit = slot == 4 ? 0 : slot >= 6 && slot <= 11 ? slot - 5 : -1;
            if (kit < 0) {
                out.write(0);
            } else {
                out.write(1);
                out.write(kit);
            }
        }
        for (int part = 0; part < 5; part++) {
            out.write(0);
        }
        for (int anim = 0; anim < 7; anim++) {
            out.write(255);
            out.write(255);
        }
        out.writeBytes(name.getBytes(StandardCharsets.ISO_8859_1));
        out.write(10);
        out.write(3);
        out.write(0);
        out.write(3);
        out.write(0);
        return out.toByteArray();
    }

    /**
     * The sea scene as this server holds it, a version-3 maritime record: each online player (the local one first, at
     * most 8) has a ship of type 0 lying still at the start tile, its id the player's index, and stands on its deck.
     */
    public byte[] maritime(int localIndex) {
        List<Integer> players = new java.util.ArrayList<>();
        players.add(localIndex);
        for (int index : online.values()) {
            if (index != localIndex && players.size() < 8) {
                players.add(index);
            }
        }
        int count = players.size();
        java.nio.ByteBuffer out = java.nio.ByteBuffer.allocate(9 + count * 33 + 1 + count * 23);
        out.put((byte) 3).put((byte) 1).putShort((short) localIndex)
                .putInt((int) ((System.currentTimeMillis() - startedAt) / 50)).put((byte) count);
        for (int index : players) {
            out.putInt(index).putFloat(START_X + 0.5f).putFloat(START_Y + 0.5f);
            out.putFloat(0f).putFloat(0f).putFloat(0f).putFloat(0f);
            out.put((byte) 0).put((byte) 0).put((byte) 0).put((byte) 0).put((byte) 0);
        }
        out.put((byte) count);
        for (int index : players) {
            out.putShort((short) index).putInt(index).put((byte) 0).put((byte) 0).put((byte) 0);
            out.putFloat(0f).putFloat(0f).putFloat(0f).putShort((short) 0);
        }
        return out.array();
    }

    /** The NPCs within 15 tiles of x, y in frame 5's record. */
    public byte[] npcsNear(int x, int y) throws IOException {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        DataOutputStream record = new DataOutputStream(bytes);
        List<int[]> near = new java.util.ArrayList<>();
        for (int[] npc : npcs) {
            if (Math.abs(npc[2] - x) <= 15 && Math.abs(npc[3] - y) <= 15) near.add(npc);
        }
        record.writeShort(near.size());
        for (int[] npc : near) {
            for (int value : npc) record.writeShort(value);
        }
        return bytes.toByteArray();
    }

    /**
     * The other players online, all on the start tile, in frame 6's record: a count, then per player
     * its index, tile x and y, and its appearance record after the record's length.
     */
    public byte[] playersNear(int self) throws IOException {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        DataOutputStream record = new DataOutputStream(bytes);
        List<Map.Entry<String, Integer>> others = new java.util.ArrayList<>();
        for (Map.Entry<String, Integer> player : online.entrySet()) {
            if (player.getValue() != self) others.add(player);
        }
        record.writeShort(others.size());
        for (Map.Entry<String, Integer> player : others) {
            byte[] appearance = appearance(player.getKey());
            record.writeShort(player.getValue());
            record.writeShort(START_X);
            record.writeShort(START_Y);
            record.writeShort(appearance.length);
            record.write(appearance);
        }
        return bytes.toByteArray();
    }

    /** A page (from 1) of the unlocks held, as the unlocks frame carries it. */
    public byte[] unlockPage(int page) {
        List<String> all = List.copyOf(unlocks);
        StringBuilder text = new StringBuilder().append(page).append('|').append(Math.max(1, (all.size() + 23) / 24))
                .append('|').append(all.size()).append('|');
        for (int i = (page - 1) * 24; i < all.size() && i < page * 24; i++) {
            text.append((char) 30).append(all.get(i));
        }
        return text.append('\n').toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    public static void frame(DataOutputStream out, IsaacCipher cipher, int opcode, byte[] payload) throws IOException {
        out.writeByte(opcode + cipher.nextInt());
        out.writeShort(payload.length);
        out.write(payload);
    }

    public static String line(DataInputStream in) throws IOException {
        StringBuilder text = new StringBuilder();
        for (int b; (b = in.readUnsignedByte()) != 10;) {
            text.append((char) b);
        }
        return text.toString();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        GameServer game = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("-D" + SETTING + "=" + game.address());
        Thread.currentThread().join();
    }
}
