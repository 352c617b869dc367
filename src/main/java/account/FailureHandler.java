/*
 * Applies the IOException from a failed account-service call to the SessionManager, with kind
 * choosing the recovery policy. Kinds 0 to 3 first clear busy, while the default path clears
 * profileRefreshInFlight and profileRefreshQueued instead. Errors that isRetryable accepts lead to enterBackoff with
 * a retry message. Errors that isAuthFailure accepts wipe state through clearConnectionState. Other errors
 * surface as statusMessage through userMessage.
 */
package account;

import java.io.IOException;

public final class FailureHandler implements Runnable {
    public final SessionManager owner;
    public final IOException error;
    public final int kind;

    public FailureHandler(SessionManager owner, IOException error, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.error = error;
    }

    @Override
    public final void run() { switch (kind) {
        case 0 -> {
            var owner = this.owner;
            var error = this.error;
            owner.busy = false;
            // Kind 0 keeps state for non-auth errors and only reports them, whereas kind 3 below
            // retries non-auth errors.
            if (SessionManager.isAuthFailure(error)) owner.clearConnectionState();
            owner.statusMessage = SessionManager.userMessage(error);
        }
        case 1 -> {
            var owner = this.owner;
            var error = this.error;
            owner.busy = false;
            if (SessionManager.isRetryable(error)) owner.enterBackoff(
                    "Connection interrupted. Retrying sign-in...");
            else {
                // The message is written after reset, so it is the last status set on this path.
                owner.reset();
                owner.statusMessage = SessionManager.userMessage(error);
            }
        }
        case 2 -> {
            var owner = this.owner;
            var error = this.error;
            owner.busy = false;
            owner.statusMessage = SessionManager.userMessage(error);
        }
        case 3 -> {
            var owner = this.owner;
            var error = this.error;
            owner.busy = false;
            if (SessionManager.isAuthFailure(error)) {
                owner.clearConnectionState();
                owner.statusMessage = SessionManager.userMessage(error);
            } else owner.enterBackoff("Connection interrupted. Retrying saved sign-in...");
        }
        default -> {
            var owner = this.owner;
            var error = this.error;
            owner.profileRefreshInFlight = false;
            owner.profileRefreshQueued = false;
            // The assignment stores the retryable flag in pollScheduled. It stays true while backing
            // off and becomes false when the error is final.
            if ((owner.pollScheduled = SessionManager.isRetryable(error))) owner.enterBackoff(
                    "Connection interrupted. Retrying your characters...");
            else {
                if (SessionManager.isAuthFailure(error)) owner.clearConnectionState();
                owner.statusMessage = SessionManager.userMessage(error);
            }
        }
    } }
}
