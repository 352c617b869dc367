/*
 * Performs one login screen action chosen by a numeric code given at construction. The actions are
 * resetting scroll, submitting, closing the dialog and switching the host's screen mode, opening a
 * portal page through the game client, or toggling a flag. Any code outside 0 to 8 falls to the
 * default, which closes the dialog and sends the host back to the title.
 */
package app.input;

import app.base.StringUtil;

import account.LoginScreen;

import app.journal.GameClient;


public final class MenuActionTask implements Runnable {
    public final int action;
    public final LoginScreen panel;

    public MenuActionTask(LoginScreen panel, int action) {
        this.action = action;
        this.panel = panel;
    }

    @Override
    public void run() {
        switch (this.action) {
            case 0:
                this.panel.resetScroll();
                break;
            case 1:
                this.panel.submit();
                break;
            case 2:
                this.panel.closeDialog();
                // Case 2 also puts focusedField back to 0, while case 6 switches to mode 4 and
                // leaves the selection as it is.
                this.panel.client.state = 5;
                this.panel.focusedField = 0;
                break;
            case 3:
                {
                    // The next line casts the context's game to GameClient; a game of another type
                    // throws ClassCastException here.
                    String url = StringUtil.join("https://portal.example", "/user/profile/in-game-accounts");
                    ((GameClient) this.panel.gameContext.client).openUrl(url);
                    break;
                }
            case 4:
                this.panel.client.autoRefresh ^= true;
                break;
            case 5:
                {
                    String url = StringUtil.join("https://portal.example", "/register");
                    ((GameClient) this.panel.gameContext.client).openUrl(url);
                    break;
                }
            case 6:
                this.panel.closeDialog();
                this.panel.client.state = 4;
                break;
            case 7:
                this.panel.showBackdrop ^= true;
                // Cases 7 and 8 each bump layoutVersion after the toggle, so any code that
                // compares layoutVersion sees the layout as changed.
                this.panel.layoutVersion += 1L;
                break;
            case 8:
                this.panel.showWorldList ^= true;
                this.panel.layoutVersion += 1L;
                break;
            // Every unlisted code, negative ones included, ends up here.
            default:
                this.panel.closeDialog();
                this.panel.client.disconnect();
        }
    }
}
