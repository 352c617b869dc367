/*
 * Guards the sealed session file that keeps a sign-in across client starts. version counts the
 * changes to what the file should hold: a writer reads it before it starts and moves its file into
 * place, under lock, only if it is unchanged, so a sign-out in the meantime wins. Kind 5 is the
 * terrain chunk manager's draw list. Kind 6 writes values into a SHA-256 digest (digest), so
 * equal geometry written in the same order gives equal bytes from toByteArray. Kind 15 names a
 * Play-services API for its clients.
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
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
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

    /** Kind 6, a geometry encoder: the digest, and the written bytes not yet fed to it. */
    public Object digest;
    public byte[] pending;
    public int pendingSize;

    public SessionStore(int kind) {
        this.kind = kind;
        if (kind == 5) {
            items = new ArrayList();
            masks = new IntArray();
        }
        if (kind == 6) {
            try {
                digest = MessageDigest.getInstance("SHA-256");
                pending = new byte[4096];
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Appends the four bytes of value, high byte first (kind 6). */
    public void writeInt(int value) {
        if (pendingSize + 4 > pending.length) flush();
        pending[pendingSize++] = (byte) (value >>> 24);
        pending[pendingSize++] = (byte) (value >>> 16);
        pending[pendingSize++] = (byte) (value >>> 8);
        pending[pendingSize++] = (byte) value;
    }

    /** Appends the eight bytes of value, high int first (kind 6). */
    public void writeLong(long value) {
        writeInt((int) (value >>> 32));
        writeInt((int) value);
    }

    /** Appends the length, or -1 for null, then each value (kind 6). */
    public void writeIntArray(int[] values) {
        writeInt(values == null ? -1 : values.length);
        if (values != null) {
            for (int value : values) writeInt(value);
        }
    }

    /**
     * Like writeIntArray, but each value takes seven bits a byte, low bits first, so the small
     * values of colour and attribute arrays take one or two bytes (kind 6).
     */
    public void writePackedIntArray(int[] values) {
        writeInt(values == null ? -1 : values.length);
        if (values == null) return;
        for (int value : values) {
            if (pendingSize + 5 > pending.length) flush();
            while ((value & ~0x7f) != 0) {
                pending[pendingSize++] = (byte) (value & 0x7f | 0x80);
                value >>>= 7;
            }
            pending[pendingSize++] = (byte) value;
        }
    }

    /** Feeds the appended bytes to the digest, so that raw bytes can follow them in order (kind 6). */
    public void flush() {
        ((MessageDigest) digest).update(pending, 0, pendingSize);
        pendingSize = 0;
    }

    /** The digest of everything written so far; the digest then starts over (kind 6). */
    public byte[] toByteArray() {
        flush();
        return ((MessageDigest) digest).digest();
    }

    /** Kind 15, a Play-services API descriptor: the API's name, its client builder and its client key. */
    public String apiName;
    public Object clientBuilder, clientKey;

    public SessionStore(String apiName, Object clientBuilder, Object clientKey, int kind) {
        this.kind = kind;
        this.apiName = apiName;
        this.clientBuilder = clientBuilder;
        this.clientKey = clientKey;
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
