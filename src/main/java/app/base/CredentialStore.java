/*
 * The login credentials kept on this device for this process, by account name as typed at login.
 */
package app.base;

import java.util.HashMap;

public abstract class CredentialStore {
    public static final HashMap<String, SavedCredential> credentials = new HashMap<>();

    public static synchronized SavedCredential find(String username) {
        return credentials.get(username);
    }
}
