/*
 * The two-step verification of a game login: its stage, the server's device-key challenge and the
 * times that bound code entry and retries. stage holds the value that VerificationTask switches on
 * through Enums.ordinal: 2 sends the login again, 3 takes a code, 4 offers a retry until
 * retryUntil, 5 has asked for a fresh verification, 6 and 7 send the player to the website.
 */
package app.base;

public final class VerificationState {
    /** The stage that takes a typed code or a device-key check. */
    public static final int CODE_ENTRY = 3;

    public int stage;
    public DeviceKeyChallenge challenge;
    /** When the code input last changed, in milliseconds; 0 when it is empty. */
    public long lastInputAt;
    /** Until when, in milliseconds, stage 4 may ask for a fresh verification. */
    public long retryUntil;
    /** When the running device-key check started, in milliseconds; 0 when none runs. */
    public long deviceKeyCheckAt;

    public boolean acceptsCode() {
        return stage == CODE_ENTRY;
    }

    public boolean isRetryExpired(long now) {
        return now >= retryUntil;
    }

    /** Starts a device-key check, unless the stage takes no code or a check already runs. */
    public boolean startDeviceKeyCheck(long now) {
        if (!acceptsCode() || deviceKeyCheckAt != 0L) {
            return false;
        }
        deviceKeyCheckAt = now;
        return true;
    }
}
