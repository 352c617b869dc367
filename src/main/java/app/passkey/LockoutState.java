/*
 * Tracks a lockout and retry cycle as an int state plus two deadlines and an optional
 * ChallengeState. State 2 counts as active; tryExpire moves 2 to 3 once the retry wait has run out
 * while the challenge is still valid, and resume moves 3 back to 2.
 */
package app.passkey;

public final class LockoutState {
    public int state;
    public long lockUntilMillis;
    public long retryAtMillis;
    public ChallengeState challenge;

    public boolean isActive() {
        return state == 2;
    }
    public boolean tryExpire(long currentTime) {
        // Needs state 2, a challenge that is present and unexpired, and no retry seconds left; if
        // any check fails, every field stays unchanged.
        if (state != 2 || challenge == null || challenge.isExpiredAt(currentTime) || remainingSeconds(currentTime) > 0) {
            return false;
        }
        retryAtMillis = 0L;
        state = 3;
        return true;
    }
    public boolean isStarted() {
        return state != 1;
    }

    public boolean isOpenOrPending() {
        return state == 2 || state == 3;
    }

    public boolean isPastLock(long now) {
        // A lockUntilMillis of zero or less counts as no lock at all.
        return lockUntilMillis <= 0L || now >= lockUntilMillis;
    }
    public void resume() {
        if (state == 3) {
            state = 2;
        }
    }
    public int remainingSeconds(long now) {
        long l = retryAtMillis;
        if (l <= 0L) {
            return 0;
        } else if ((l -= now) <= 0L) {
            return 0;
        } else {
            // Rounds the remaining milliseconds up to whole seconds
            return (int) Math.max(1L, (l + 999L) / 1000L);
        }
    }
}
