/*
 * Performs small actions on the SessionManager, selected by kind: setting fixed status messages,
 * changing state, opening the pending sign-in page, or delegating to reset, disconnect, restart or
 * requestRefresh.
 */
package account;

import app.journal.GameClient;

public final class StatusMessageTask implements Runnable {
    public final SessionManager owner;
    public final int kind;

    public StatusMessageTask(SessionManager owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() { switch (kind) {
        case 0 -> {
            var owner = this.owner;
            owner.statusMessage = "Signed out here. Website revocation could not be confirmed.";
        }
        case 1 -> {
            var owner = this.owner;
            // Kind 1 turns autoRefresh off together with the message saying sign-in lasts only for
            // this client session.
            owner.autoRefresh = false;
            owner.statusMessage = "Secure storage unavailable. Sign-in lasts for this client session.";
        }
        case 2 -> {
            var owner = this.owner;
            owner.state = 4;
            owner.statusMessage = "";
        }
        case 3 -> {
            var owner = this.owner;
            // pendingSignIn is read under the owner's monitor, so the uri comes from one
            // consistent sign-in object; null means there is nothing to open.
            synchronized (owner) {
                var signIn = owner.pendingSignIn;
                if (signIn != null) ((GameClient) owner.fallbackApi.value).openUrl(signIn.verificationUri);
            }
        }
        case 4 -> this.owner.reset();
        case 5 -> this.owner.disconnect();
        case 6 -> this.owner.restart();
        default -> this.owner.requestRefresh();
    } }
}
