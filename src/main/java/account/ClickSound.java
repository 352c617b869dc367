/*
 * One scroller of the login screen (the character list or the world strip): its offset, the most
 * it may scroll and the fling velocity in pixels per second that tick applies between frames.
 */
package account;

public final class ClickSound {
    public float offset;
    public float maxOffset;
    public float velocity;
    public long lastTickNanos;

    /** Keeps the offset between 0 and maxOffset; a fling stops at either end. */
    public void clamp() {
        if (offset < 0.0F) {
            offset = 0.0F;
            velocity = 0.0F;
        } else if (offset > maxOffset) {
            offset = Math.max(0.0F, maxOffset);
            velocity = 0.0F;
        }
    }

    public void scrollBy(float delta) {
        offset += delta;
        clamp();
    }

    /** Moves the offset by the fling since the last tick; the fling slows by 95% a second. */
    public void tick(long nowNanos) {
        long last = lastTickNanos;
        lastTickNanos = nowNanos;
        if (last == 0L || velocity == 0.0F) return;
        float seconds = Math.min(0.1F, (nowNanos - last) / 1_000_000_000.0F);
        offset += velocity * seconds;
        velocity *= (float) Math.pow(0.05, seconds);
        if (Math.abs(velocity) < 10.0F) velocity = 0.0F;
        clamp();
    }
}
