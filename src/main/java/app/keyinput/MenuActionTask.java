/*
 * Performs one login-screen menu action chosen by kind. Kinds 0 to 8 do the following: reset the
 * panel, submit the login, switch account mode after clearing credentials, open the accounts or
 * registration page through the client's openUrl, or flip world order, password visibility or
 * remember-me. Any other kind clears credentials and shows the login panel.
 */
package app.keyinput;

import app.base.StringUtil;

import app.client.GameClient;
import app.session.LoginScreen;

public final class MenuActionTask implements Runnable {
    public final int kind; public final LoginScreen owner;
    public MenuActionTask(LoginScreen owner, int kind) { this.kind = kind; this.owner = owner; }


    public final void run() {
            switch (kind) {
                case 0: { LoginScreen playSession = this.owner;
                    playSession.resetPanelState();
                    return;
                }
                case 1: { this.owner.submitLogin();
                    return;
                }
                case 2: { LoginScreen session = this.owner;
                    session.clearCredentials();
                    // Credentials are cleared before accountMode changes, and field focus goes
                    // back to the first field.
                    session.game.accountMode = 5;
                    session.focusedField = 0;
                    return;
                }
                case 3: { LoginScreen session = this.owner;
                    // The base and path are joined and handed to the view in the screen's
                    // clientHolder, which must be a GameClient for the cast to succeed.
                    String url = StringUtil.join("https://portal.example", "/user/profile/in-game-accounts");
                    GameClient client = (GameClient) session.clientHolder.view;
                    client.openUrl(url);
                    return;
                }
                case 4: { LoginScreen session = this.owner;
                    session.game.reverseWorldOrder ^= true;
                    return;
                }
                case 5: { LoginScreen page = this.owner;
                    String url = StringUtil.join("https://portal.example", "/register");
                    GameClient client = (GameClient) page.clientHolder.view;
                    client.openUrl(url);
                    return;
                }
                case 6: { LoginScreen page = this.owner;
                    page.clearCredentials();
                    page.game.accountMode = 4;
                    return;
                }
                case 7: { LoginScreen session = this.owner;
                    // The password and remember-me toggles both increment stateVersion after
                    // flipping their flag; the world-order flip in kind 4 does not.
                    session.showPassword ^= true;
                    session.stateVersion++;
                    return;
                }
                case 8: { LoginScreen session = this.owner;
                    session.rememberMe ^= true;
                    session.stateVersion++;
                    return;
                }
                default: { LoginScreen session = this.owner;
                    session.clearCredentials();
                    session.game.showLoginPanel();
                    return;
                }
            }
    }
}
