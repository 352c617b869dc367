/*
 * The client's connection to the game server: a TCP socket with its streams. The object lives as
 * long as the client; it is open only between a login and the next close.
 */
package app.journal;

import java.io.IOException;
import java.net.Socket;

public final class ServerConnection {
    public Socket socket;

    public synchronized boolean isOpen() {
        return socket != null && !socket.isClosed();
    }

    /** Closes the socket, if any; a failing close still leaves the connection closed. */
    public synchronized void close() {
        Socket open = socket;
        socket = null;
        if (open != null) {
            try {
                open.close();
            } catch (IOException ignored) {
            }
        }
    }
}
