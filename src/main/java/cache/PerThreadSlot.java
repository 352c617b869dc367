/*
 * Thread-local whose per-thread starting value depends on kind: 0 gives a Long zero, 1 a new
 * ThreadContext, 2 a SHA-256 MessageDigest, 3 a 64-char buffer, and anything else Boolean.FALSE.
 */
package cache;

import app.worldmap.ThreadContext;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class PerThreadSlot extends ThreadLocal {
    public final int kind;

    public PerThreadSlot(int kind) { this.kind = kind; }

    @Override
    public final Object initialValue() {
        switch (kind) {
            case 0: return 0L;
            case 1: return new ThreadContext();
            case 2:
                try {
                    return MessageDigest.getInstance("SHA-256");
                } catch (NoSuchAlgorithmException e) {
                    // Every Java platform must provide SHA-256, so a missing algorithm is treated
                    // as impossible.
                    throw new AssertionError(e);
                }
            case 3: return new char[64];
            default:
                return Boolean.FALSE;
        }
    }
}
