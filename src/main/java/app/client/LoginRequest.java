package app.client;

/**
 * Immutable pairing of a client with a name.
 */
public final class LoginRequest {
    public final AtlasCacheEntry client;
    public final String name;

    public LoginRequest(AtlasCacheEntry client, String name) {
        this.client = client;
        this.name = name;
    }
}
