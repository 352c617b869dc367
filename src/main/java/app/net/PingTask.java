/*
 * A reachability ping of a socket's remote host, run by TaskRunner kind 9: lastResult holds the
 * latest reply (null when the host did not answer), running is set while a ping is under way, and a
 * closed task pings no more.
 */
package app.net;

import java.net.Socket;

public final class PingTask {
    public final Socket socket;
    public volatile PingResult lastResult;
    public volatile boolean running;
    public volatile boolean closed;

    public PingTask(Socket socket) {
        this.socket = socket;
    }
}
