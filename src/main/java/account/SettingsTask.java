/*
 * Applies one login-screen setting, chosen by kind, from a single int value: game mode, world list
 * scrolling, or numeric input sent to the client.
 */
package account;

import app.client.ClientHolder;
import app.journal.GameClient;

public final class SettingsTask implements Runnable {
    public final int kind;
    public final LoginScreen screen;
    public final int value;

    public SettingsTask(LoginScreen screen, int value, int kind) {
        this.kind = kind;
        this.screen = screen;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0 -> {
                // Values outside 0..2 fall back to 0, e.g. 5 selects mode 0. layoutVersion is
                // bumped so the screen notices the change.
                GameClient.selectedMode = value < 0 || value > 2 ? 0 : value;
                GameClient.saveSettings();
                screen.showBackdrop = false;
                screen.layoutVersion += 1L;
            }
            case 1 -> screen.worldScroll.scrollBy(-value);
            case 2 -> screen.worldScroll.scrollBy(value);
            default -> {
                ClientHolder holder = screen.gameContext;
                // The number is sent as decimal text, e.g. 7 becomes "7", stored as pending input
                // and submitted.
                String text = Integer.toString(value);
                GameClient client = (GameClient) holder.client;
                client.pendingInput = text;
                client.submitInput(text);
            }
        }
    }
}
