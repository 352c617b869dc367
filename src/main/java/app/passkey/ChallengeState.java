/*
 * Holds one challenge's id, its absolute expiry in milliseconds and its attempt count, built from
 * a ChallengeInfo plus the current clock. LockoutState asks it whether the challenge has expired.
 */
package app.passkey;

import java.util.UUID;

public final class ChallengeState {
    public final UUID challengeId;
    public final long expiresAtMillis;
    public int attempts;

    public ChallengeState(ChallengeInfo info, long currentTime) {
        this.challengeId = info.challengeId;
        // Turns the relative TTL into an absolute deadline; e.g. ttlSeconds 30 with currentTime
        // 1000 gives 31000.
        this.expiresAtMillis = info.ttlSeconds * 1000L + currentTime;
        this.attempts = info.attempts;
    }

    public boolean isExpiredAt(long now) { return now >= this.expiresAtMillis; }
    public int decrementAttempts() {
        // Floors at zero, so further calls once attempts reach 0 keep returning 0.
        return this.attempts = Math.max(0, this.attempts - 1);
    }
    public void setAttempts(int count) {
        // Accepts only 0 to 20 inclusive; any other value throws before the field changes.
        if (count < 0 || count > 20) {
            throw new IllegalArgumentException("invalid authoritative attempt count");
        }
        this.attempts = count;
    }
    public int getAttempts() { return this.attempts; }
}
