/*
 * Stand-in for the game server, which this project can't have: a small working replacement on the
 * loopback interface that accepts the client's login and places the player in the small flat
 * region the cache server stand-in serves (region 50,50). The client reads its address, host:port,
 * from the system property obmedex.gameServer. Accounts are kept in memory: the first login of a
 * name registers it with that password; a later login with another password is refused.
 * The framing (the client's own framing code was not part of the project; this is the plainest one
 * its PacketBuffer allows):
 * - login, client to server, unciphered: byte 16, a 2-byte length, then the protocol revision
 *   (4 bytes), four 4-byte ISAAC seed words, the username and the password (ISO-8859-1, each ended
 *   by byte 10);
 * - answer, one byte: 2 accepted, 3 wrong username or password, 6 other revision; after 2 the
 *   player's index (2 bytes), plane (1 byte) and tile x and y (2 bytes each);
 * - then frames both ways: the opcode plus the next value of the sender's ISAAC stream (one byte),
 *   a 2-byte payload length and the payload. The client's stream is seeded with the seed words,
 *   the server's with each word plus 50.
 * - frames the server sends: 1, the player's position (plane, 1 byte; x and y, 2 bytes each).
 *   Frames from the client are read and dropped.
 */
package standin;

import harvest.IsaacCipher;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class GameServer {
    public static final String SETTING = "obmedex.gameServer";
    public static final int REVISION = 1;
    public static final int START_X = 50 * 64 + 32;
    public static final int START_Y = 50 * 64 + 32;

    public final ServerSocket server;
    public final Map<String, String> accounts = new ConcurrentHashMap<>();
    public final Map<String, Integer> online = new ConcurrentHashMap<>();
    public volatile boolean running = true;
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
            if (revision != REVISION) {
                out.writeByte(6);
                return;
            }
            String key = user.trim().toLowerCase();
            String known = accounts.putIfAbsent(key, password);
            if (known != null && !known.equals(password) || key.isEmpty()) {
                out.writeByte(3);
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
            int[] serverSeed = new int[4];
            for (int i = 0; i < 4; i++) {
                serverSeed[i] = seed[i] + 50;
            }
            IsaacCipher outbound = new IsaacCipher(serverSeed);
            byte[] position = { 0, (byte) (START_X >> 8), (byte) START_X, (byte) (START_Y >> 8), (byte) START_Y };
            frame(out, outbound, 1, position);
            out.flush();
            while (running) {
                in.readUnsignedByte();
                in.readFully(new byte[in.readUnsignedShort()]);
            }
        } catch (IOException e) {
            // the client closed the connection
        } finally {
            if (name != null) {
                online.remove(name);
            }
        }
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
