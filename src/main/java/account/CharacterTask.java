/*
 * Acts on a character the user picked on the login screen. The pick is matched by id against the
 * manager's current list, under the manager's monitor. Kind 0 schedules a link task and default
 * passes the character's username to the fallback API.
 */
package account;

import app.input.ObmedexRuntime;
import app.journal.CharacterLinkTask;

public final class CharacterTask implements Runnable {
    public final int kind;
    public final LoginScreen screen;
    public final LoginName username;

    public CharacterTask(LoginScreen screen, LoginName username, int kind) {
        this.kind = kind;
        this.screen = screen;
        this.username = username;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0 -> {
                LoginScreen loginScreen = screen;
                LoginName credentials = username;
                SessionManager manager = loginScreen.client;
                // Holds the manager's monitor so characters, session and processedIds are read
                // together with no interleaving state change.
                synchronized (manager) {
                    long id = credentials.id;
                    LoginName selected = null;
                    for (Object entry : manager.characters) {
                        LoginName character = (LoginName) entry;
                        if (character.id == id) {
                            selected = character;
                            break;
                        }
                    }
                    // add() returns false for an id already handled, so each character is linked
                    // at most once until processedIds is cleared.
                    if (manager.session != null && selected != null && manager.processedIds.add(credentials.id)) {
                        // Generation and session are captured together so CharacterLinkTask can
                        // tell whether a sign-out happened while it ran.
                        long capturedGeneration = manager.generation;
                        ClientSession capturedSession = manager.session;
                        manager.scheduler.execute(new CharacterLinkTask(manager, capturedSession, selected, capturedGeneration, credentials));
                    }
                }
            }
            default -> {
                LoginScreen loginScreen = screen;
                LoginName credentials = username;
                // Clears field focus and wakes the UI thread before taking the manager's monitor.
                loginScreen.focusedField = -1;
                ObmedexRuntime.notifyUiThread();
                SessionManager manager = loginScreen.client;
                synchronized (manager) {
                    long id = credentials.id;
                    LoginName selected = null;
                    for (Object entry : manager.characters) {
                        LoginName character = (LoginName) entry;
                        if (character.id == id) {
                            selected = character;
                            break;
                        }
                    }
                    // Skipped while the manager is busy, when signed out, or when the id is no
                    // longer in the list.
                    if (manager.session != null && !manager.busy && selected != null) {
                        manager.fallbackApi.submitLogin(selected.username, "$web$");
                    }
                }
            }
        }
    }
}
