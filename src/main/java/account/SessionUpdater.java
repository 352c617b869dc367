/*
 * Applies a session produced in the background to the SessionManager. Kind 0 stores a loaded
 * session as pendingSession with autoRefresh on and state 2, and leaves state unchanged on null.
 * Other kinds start the given session at once through beginSession.
 */
package account;

public final class SessionUpdater implements Runnable {
    public final SessionManager owner;
    public final ClientSession session;
    public final int kind;

    public SessionUpdater(SessionManager owner, ClientSession session, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.session = session;
    }

    @Override
    public final void run() { switch (kind) {
        case 0 -> {
            var owner = this.owner;
            var session = this.session;
            owner.busy = false;
            if (session != null) {
                owner.autoRefresh = true;
                owner.pendingSession = session;
                owner.state = 2;
            }
        }
        default -> {
            var owner = this.owner;
            var session = this.session;
            owner.busy = false;
            owner.beginSession(session);
        }
    } }
}
