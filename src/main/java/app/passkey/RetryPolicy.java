/*
 * Immutable retry settings; retry counts as available only when enabled and at least one attempt
 * is left.
 */
package app.passkey;

public final class RetryPolicy {
    public final boolean enabled;
    public final int maxAttempts;
    public final int attemptsLeft;

    public RetryPolicy(int maxAttempts, int attemptsLeft, boolean enabled) {
        this.enabled = enabled;
        this.maxAttempts = maxAttempts;
        this.attemptsLeft = attemptsLeft;
    }

    public boolean isAvailable() {
        // maxAttempts plays no part; e.g. enabled with attemptsLeft 0 gives false.
        return this.enabled && this.attemptsLeft > 0;
    }
}
