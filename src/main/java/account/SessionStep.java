/*
 * Runs one blocking account-service call chosen by kind and hands the result back to the
 * SessionManager through enqueue, tagged with the generation captured when the step was built.
 * Kind 0 revalidates the manager's current session and extends it in place. Kind 1 lists the
 * session's accounts into a ListResultTask. Any other kind validates a session and starts it
 * through SessionUpdater. Failures become FailureHandler tasks whose kind picks the recovery path.
 */
package account;

import app.tasks.ListTask;

import java.io.IOException;
import java.util.List;

public final class SessionStep implements Runnable {
    public final SessionManager owner;
    public final long generation;
    public final ClientSession session;
    public final int kind;

    public SessionStep(SessionManager owner, long generation, ClientSession session) {
        kind = 0;
        this.owner = owner;
        this.generation = generation;
        this.session = session;
    }

    public SessionStep(SessionManager owner, ClientSession session, long timestamp, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.session = session;
        generation = timestamp;
    }

    @Override
    public void run() { switch (kind) {
        case 0 -> {
            SessionManager owner = this.owner;
            long generation = this.generation;
            ClientSession expected = this.session;
            // Skips the call when the manager has moved to a new generation or swapped sessions
            // since this step was scheduled, so an old step cannot extend a replaced session.
            if (generation != owner.generation || owner.session != expected) return;
            try {
                var validated = owner.api.validateSession(expected);
                owner.extendSession(expected, validated.expiresAtSeconds, generation);
            } catch (IOException e) {
                // Only auth failures are reported here; other IO errors are dropped and the
                // session is left as it was.
                if (SessionManager.isAuthFailure(e)) owner.enqueue(generation,
                        new FailureHandler(owner, e, 0));
            }
        }
        case 1 -> {
            try {
                List accounts = owner.api.listAccounts(session);
                owner.enqueue(generation, new ListTask(owner, accounts, 11));
            } catch (IOException e) {
                owner.enqueue(generation, new FailureHandler(owner, e, 4));
            }
        }
        default -> {
            try {
                var validated = owner.api.validateSession(session);
                owner.enqueue(generation, new SessionUpdater(owner, validated, 1));
            } catch (IOException e) {
                owner.enqueue(generation, new FailureHandler(owner, e, 3));
            }
        }
    } }
}
