/*
 * Applies the IOException from a failed account-service call to the SessionManager, with kind
 * choosing the recovery policy. Kinds 0 to 3 first clear suspended, while the default path clears
 * refreshing and refreshQueued instead. Errors that isRetryable accepts lead to enterBackoff with
 * a retry message. Errors that isAuthFailure accepts wipe state through clearState. Other errors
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
            owner.suspended = false;
            // Kind 0 keeps state for non-auth errors and only reports them, whereas kind 3 below
            // retries non-auth errors.
            if (SessionManager.isAuthFailure(error)) owner.clearState();
            owner.statusMessage = SessionManager.userMessage(error);
        }
        case 1 -> {
            var owner = this.owner;
            var error = this.error;
            owner.suspended = false;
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
            owner.suspended = false;
            owner.statusMessage = SessionManager.userMessage(error);
        }
        case 3 -> {
            var owner = this.owner;
            var error = this.error;
            owner.suspended = false;
            if (SessionManager.isAuthFailure(error)) {
                owner.clearState();
                owner.statusMessage = SessionManager.userMessage(error);
            } else owner.enterBackoff("Connection interrupted. Retrying saved sign-in...");
        }
        default -> {
            var owner = this.owner;
            var error = this.error;
            owner.refreshing = false;
            owner.refreshQueued = false;
            // The assignment stores the retryable flag in connecting. It stays true while backing
            // off and becomes false when the error is final.
            if ((owner.connecting = SessionManager.isRetryable(error))) owner.enterBackoff(
                    "Connection interrupted. Retrying your characters...");
            else {
                if (SessionManager.isAuthFailure(error)) owner.clearState();
                owner.statusMessage = SessionManager.userMessage(error);
            }
        }
    } }
}
