/*
 * Guards the sealed session file that keeps a sign-in across client starts. version counts the
 * changes to what the file should hold: a writer reads it before it starts and moves its file into
 * place, under lock, only if it is unchanged, so a sign-out in the meantime wins. Kind 5 is the
 * terrain chunk manager's draw list.
 */
package app.encoding;

import app.input.ObmedexRuntime;

import com.badlogic.gdx.net.HttpStatus;
import com.badlogic.gdx.utils.IntArray;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicLong;

public final class SessionStore {
    public final int kind;
    public final Object version = new AtomicLong();
    public final Object lock = new Object();
    /** connection and status: the response of an HTTP request that DeferredTask ran. */
    public Object connection;
    public Object status;

    /** Kind 5, a draw list: the items and, in parallel, an int mask for each. */
    public Object items, masks;

    public SessionStore(int kind) {
        this.kind = kind;
        if (kind == 5) {
            items = new ArrayList();
            masks = new IntArray();
        }
    }

    /** Reads the status once; one that can't be read counts as -1. */
    public SessionStore(HttpURLConnection connection) {
        this.kind = 1;
        this.connection = connection;
        int code;
        try {
            code = connection.getResponseCode();
        } catch (IOException e) {
            code = -1;
        }
        this.status = new HttpStatus(code);
    }

    /** Empties a draw list (kind 5). */
    public void reset() {
        ((ArrayList) items).clear();
        ((IntArray) masks).clear();
    }

    public static Path sessionFile() {
        return new File(ObmedexRuntime.getBaseDirectory(), "client-session.obmedex").toPath();
    }

    /** Drops the file when it no longer holds what the given version expected. */
    public void invalidate(long expectedVersion) {
        synchronized (lock) {
            if (((AtomicLong) version).get() == expectedVersion) clear();
        }
    }

    /** Removes the stored session; writes started before this skip their move. */
    public void clear() {
        synchronized (lock) {
            ((AtomicLong) version).incrementAndGet();
            try {
                Files.deleteIfExists(sessionFile());
            } catch (IOException ignored) {
                // A file that can't be removed is rejected by its version on the next load.
            }
        }
    }
}
