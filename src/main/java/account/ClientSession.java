/*
 * Holds the credentials and identity of one signed-in client; only the expiry can change, and it
 * is volatile so other threads see updates. The constructor rejects keys outside 32 to 256
 * characters, owner ids below 1, and session UUIDs not in canonical form.
 */
package account;

import java.util.UUID;

public final class ClientSession {
    public final String apiKey;
    public final String sessionUuid;
    public final String clientName;
    public final long ownerId;
    public volatile long expiresAtSeconds;

    public ClientSession(String apiKey, String sessionUuid, String clientName, long ownerId, long expiresAtSeconds) {
        this.apiKey = apiKey;
        this.sessionUuid = sessionUuid;
        this.clientName = clientName;
        this.ownerId = ownerId;
        this.expiresAtSeconds = expiresAtSeconds;
        if (apiKey == null || apiKey.length() < 32 || apiKey.length() > 256 || ownerId < 1
                || !UUID.fromString(sessionUuid).toString().equals(sessionUuid)) {
            throw new IllegalArgumentException("Invalid client session");
        }
    }
}
