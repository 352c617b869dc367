/*
 * Ends a session on the server by sending a DELETE for its sessionId, after first closing the
 * optional LogClient with the given generation value. When notify is set, a failed request
 * enqueues StatusMessageTask kind 0 under retryAt. That task reports that local sign-out happened
 * but revocation was not confirmed.
 */
package account;

import java.io.IOException;

public final class SessionRevoker implements Runnable {
    public final SessionManager owner;
    public final LogClient listener;
    public final long generation;
    public final ClientSession session;
    public final boolean notify;
    public final long retryAt;

    public SessionRevoker(SessionManager owner, LogClient listener, long generation, ClientSession session, boolean notify, long version) {
        this.owner = owner;
        this.listener = listener;
        this.generation = generation;
        this.session = session;
        this.notify = notify;
        retryAt = version;
    }

    @Override
    public final void run() {
        var session = this.session;
        var owner = this.owner;
        var listener = this.listener;
        if (listener != null) listener.closeWithDeadline(generation, false);
        try {
            owner.api.sendRequest("DELETE", "session", session.apiKey, null);
        } catch (IOException e) {
            // Without notify, as for stale sign-ins, failures stay silent.
            if (notify) owner.enqueue(retryAt, new StatusMessageTask(
                    owner, 0));
        }
    }
}
