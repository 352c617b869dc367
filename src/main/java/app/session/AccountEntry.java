/*
 * Immutable account record whose constructor rejects any id below 1 and any username that is not 3
 * to 13 lowercase letters, digits or underscores.
 */
package app.session;

public final class AccountEntry {
    public final long id;
    public final java.lang.String username;
    public final boolean remember;
    public final java.lang.String displayName;

    public AccountEntry(long id, java.lang.String username, boolean remember, java.lang.String displayName) {
        // A null username throws NullPointerException here.
        if (id < 1L || !username.matches("[a-z0-9_]{3,13}")) {
            throw new IllegalArgumentException("Invalid character");
        }
        this.id = id;
        this.username = username;
        this.remember = remember;
        this.displayName = displayName;
    }
}
