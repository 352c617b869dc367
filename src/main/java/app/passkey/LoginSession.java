/*
 * Immutable sign-in session holding a type, a token and an expiry in epoch seconds. The
 * constructor rejects a zero type, a blank token or a non-positive expiry.
 */
package app.passkey;

public final class LoginSession {
    public final int type;
    public final String token;
    public final long expiresAt;

    public LoginSession(int type, long expiresAt, String token) {
        if (type == 0 || token.trim().isEmpty() || expiresAt <= 0L) {
            throw new IllegalArgumentException("invalid login session");
        } else {
            this.type = type;
            this.token = token;
            this.expiresAt = expiresAt;
        }
    }

    public boolean isExpired() {
        // Compares against whole seconds, so expiresAt has to be in epoch seconds, not
        // milliseconds.
        return this.expiresAt <= System.currentTimeMillis() / 1000L;
    }

    public boolean isPrimary() {
        return type == 1;
    }

    public boolean isSecondary() {
        return type == 2;
    }
}
