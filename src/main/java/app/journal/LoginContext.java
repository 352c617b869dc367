/*
 * Immutable pair of a ByteDigests owner and a username.
 */
package app.journal;

public final class LoginContext {
    public final ByteDigests owner;
    public final String username;

    public LoginContext(ByteDigests owner, String username) {
        this.owner = owner;
        this.username = username;
    }
}
