/*
 * Stand-in for androidx.core's auto-scroll ramp, under the name the project's code gives it
 * (androidx.core is not served by Maven Central as a jar). valueAt gives the ramp position at a
 * time in ms: 0 before startTime, rising to 0.5 (full speed) over rampUpDuration, and once stopTime
 * is set (above 0), moving from 1 - stopValue towards 1 (stopped) over rampDownDuration.
 */
package app.scroll;

public class ScrollState {
    public long startTime;
    public long stopTime = -1;
    public long deltaTime;
    public float stopValue;
    public int rampUpDuration;
    public int rampDownDuration;
    public float targetVelocity;

    public float valueAt(long now) {
        if (now < this.startTime) {
            return 0.0f;
        }
        if (this.stopTime <= 0 || now < this.stopTime) {
            return 0.5f * fraction(now - this.startTime, this.rampUpDuration);
        }
        return (1.0f - this.stopValue) + this.stopValue * fraction(now - this.stopTime, this.rampDownDuration);
    }

    private static float fraction(long elapsed, int duration) {
        if (duration <= 0) {
            return 1.0f;
        }
        return Math.max(0.0f, Math.min(1.0f, elapsed / (float) duration));
    }
}
