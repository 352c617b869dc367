/*
 * The game server's request for a device-key check: its id, which goes back to the website as the
 * challenge id, and when it runs out, in milliseconds.
 */
package app.base;

import java.util.UUID;

public final class DeviceKeyChallenge {
    public final UUID id;
    public final long expiresAt;

    public DeviceKeyChallenge(UUID id, long expiresAt) {
        this.id = id;
        this.expiresAt = expiresAt;
    }

    public boolean isExpired(long now) {
        return now >= expiresAt;
    }
}
