/*
 * The client's connection to the game server: a TCP socket with its streams. The object lives as
 * long as the client; it is open only between a login and the next close.
 * Framing (stubs/standin/GameServer describes it in full): the login frame is byte 16, a 2-byte
 * length, the protocol revision, four ISAAC seed words, the username, the password and the two-step
 * code (each ended by byte 10; the code empty for none), then 1 for a recovery code or 0, and the
 * login ticket (ended by byte 10; empty for none: the account service's ticket of a login through
 * the website session, or the device-key or remember token of a verified login); the server
 * answers one byte (2 accepted, 3 wrong username or password, 4 a two-step code is needed or the one
 * sent was refused, 6 other revision); after 4 comes a byte 1 with the device-key check the server
 * opened (challenge id and resume token, each ended by byte 10, and its expiry in epoch seconds),
 * or a byte 0; once accepted, the player's index, plane and tile position, and 1 for a member's
 * account or 0. The client's actions go as frame 1 (sendFrame). Later frames are an
 * opcode offset by the sender's ISAAC stream, a 2-byte length and the payload.
 */
package app.journal;

import app.io.ByteReader;
import harvest.IsaacCipher;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

public final class ServerConnection {
    /** Protocol revision the login frame names; the server refuses others with answer 6. */
    public static final int REVISION = 1;

    public Socket socket;
    public DataInputStream in;
    public OutputStream out;
    // offset the opcodes of outgoing and incoming frames
    public IsaacCipher outCipher;
    public IsaacCipher inCipher;
    // what the server sent with its acceptance
    public int playerIndex;
    public int plane;
    public int tileX;
    public int tileY;
    public boolean members;
    // the device-key check the server opened with its answer 4, or null
    public String challengeId;
    public String resumeToken;
    public long challengeExpiresAt;

    public synchronized boolean isOpen() {
        return socket != null && !socket.isClosed();
    }

    /**
     * Logs in to the game server whose address (host:port) is the setting obmedex.gameServer, with
     * the two-step code typed for the account and the login ticket ("" for none), and returns its answer; the connection
     * stays open only on 2.
     */
    public synchronized int login(String username, String password, String code, boolean recovery, String ticket) throws IOException {
        close();
        String address = System.getProperty("obmedex.gameServer", "");
        int colon = address.lastIndexOf(':');
        if (colon <= 0) {
            throw new IOException("no game server address");
        }
        Socket open = new Socket();
        try {
            open.connect(new InetSocketAddress(address.substring(0, colon),
                    Integer.parseInt(address.substring(colon + 1))), 10_000);
            open.setSoTimeout(30_000);
            open.setTcpNoDelay(true);
            int[] seed = new int[4];
            SecureRandom random = new SecureRandom();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            DataOutputStream request = new DataOutputStream(body);
            request.writeInt(REVISION);
            for (int i = 0; i < 4; i++) {
                seed[i] = random.nextInt();
                request.writeInt(seed[i]);
            }
            request.write((username + "\n" + password + "\n" + code + "\n").getBytes(StandardCharsets.ISO_8859_1));
            request.writeByte(recovery ? 1 : 0);
            request.write((ticket + "\n").getBytes(StandardCharsets.ISO_8859_1));
            DataOutputStream output = new DataOutputStream(open.getOutputStream());
            output.writeByte(16);
            output.writeShort(body.size());
            body.writeTo(output);
            output.flush();
            DataInputStream input = new DataInputStream(new BufferedInputStream(open.getInputStream()));
            int answer = input.readUnsignedByte();
            challengeId = null;
            if (answer == 4 && input.readUnsignedByte() == 1) {
                challengeId = line(input);
                resumeToken = line(input);
                challengeExpiresAt = input.readInt() & 0xffffffffL;
            }
            if (answer != 2) {
                open.close();
                return answer;
            }
            playerIndex = input.readUnsignedShort();
            plane = input.readUnsignedByte();
            tileX = input.readUnsignedShort();
            tileY = input.readUnsignedShort();
            members = input.readUnsignedByte() == 1;
            outCipher = new IsaacCipher(seed);
            for (int i = 0; i < 4; i++) {
                seed[i] += 50;
            }
            inCipher = new IsaacCipher(seed);
            socket = open;
            in = input;
            out = output;
            return answer;
        } catch (IOException | RuntimeException e) {
            open.close();
            throw e;
        }
    }

    /**
     * The next incoming frame, its opcode first, or null when none has begun to arrive; a connection
     * the server has closed throws.
     */
    public synchronized ByteReader readPacket() throws IOException {
        if (in == null) {
            return null;
        }
        if (in.available() == 0) {
            // Nothing waiting: a short peek tells an idle connection from one the server closed.
            socket.setSoTimeout(1);
            in.mark(1);
            try {
                if (in.read() < 0) {
                    throw new EOFException("the game server closed the connection");
                }
                in.reset();
            } catch (SocketTimeoutException idle) {
                // still open, nothing sent
            } finally {
                socket.setSoTimeout(30_000);
            }
        }
        if (in.available() < 3) {
            return null;
        }
        int opcode = (in.readUnsignedByte() - inCipher.nextInt()) & 255;
        byte[] frame = new byte[in.readUnsignedShort() + 1];
        frame[0] = (byte) opcode;
        in.readFully(frame, 1, frame.length - 1);
        return new ByteReader(frame);
    }

    /** Sends a frame: its opcode offset by the client's ISAAC stream, a 2-byte length and the payload. */
    public synchronized void sendFrame(int opcode, byte[] payload) throws IOException {
        if (out == null) {
            throw new IOException("not connected to the game server");
        }
        DataOutputStream frame = new DataOutputStream(out);
        frame.writeByte(opcode + outCipher.nextInt());
        frame.writeShort(payload.length);
        frame.write(payload);
        frame.flush();
    }

    /** A string ended by byte 10. */
    static String line(DataInputStream in) throws IOException {
        StringBuilder text = new StringBuilder();
        for (int b; (b = in.readUnsignedByte()) != 10;) {
            text.append((char) b);
        }
        return text.toString();
    }

    /** Closes the socket, if any; a failing close still leaves the connection closed. */
    public synchronized void close() {
        Socket open = socket;
        socket = null;
        in = null;
        out = null;
        if (open != null) {
            try {
                open.close();
            } catch (IOException ignored) {
            }
        }
    }
}
