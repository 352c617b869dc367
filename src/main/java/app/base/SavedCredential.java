/*
 * A login credential kept for one account: a remember-me token from the game server or a
 * device-key token from the website, and when it expires, in epoch seconds.
 */
package app.base;

public final class SavedCredential {
    public static final int REMEMBERED = 1;
    public static final int DEVICE_KEY = 2;

    public final int kind;
    public final String token;
    public final long expiresAt;

    public SavedCredential(int kind, String token, long expiresAt) {
        this.kind = kind;
        this.token = token;
        this.expiresAt = expiresAt;
    }

    public boolean isRemembered() {
        return kind == REMEMBERED;
    }

    public boolean isDeviceKey() {
        return kind == DEVICE_KEY;
    }
}
