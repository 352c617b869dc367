/*
 * The end of a favourite toggle, run on the client thread by the SessionManager. Code 1 (saved)
 * puts the character back in the list with its favourite mark flipped; code 2 (failed) keeps the
 * list and shows why. Either way the character may be toggled again.
 */
package app.android.shell;

import account.LoginName;
import account.SessionManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class UpdateUiTask implements Runnable {
    public final SessionManager owner;
    public final Object first;
    public final Object second;
    public final int code;

    public UpdateUiTask(SessionManager owner, Object first, Object second, int code) {
        this.owner = owner;
        this.first = first;
        this.second = second;
        this.code = code;
    }

    @Override
    public void run() {
        SessionManager manager = owner;
        synchronized (manager) {
            if (code == 1) {
                LoginName saved = (LoginName) first;
                List<LoginName> characters = new ArrayList<>();
                for (Object entry : manager.characters) {
                    LoginName character = (LoginName) entry;
                    characters.add(character.id == saved.id
                            ? new LoginName(saved.id, saved.username, !saved.isPrimary, saved.token) : character);
                }
                manager.characters = characters;
                manager.processedIds.remove(((LoginName) second).id);
            } else {
                manager.processedIds.remove(((LoginName) first).id);
                manager.statusMessage = SessionManager.userMessage((IOException) second);
            }
        }
    }
}
