/*
 * Holds a target, a generation and one payload, and on run casts them according to kind. Kind 0
 * finishes a cache record and then runs an exit task, and kind 1 runs work only when the session
 * generation matches. Any other kind polls device authorization and queues the outcome on the
 * session. The second constructor fixes kind at 2 for that polling case.
 */
package app.session;

import app.client.ExitTask;

import java.io.IOException;

/** Runnable that performs one of three session callbacks, selected by kind. */
public final class ScheduledTask implements Runnable {
    public final int kind;
    public final Object target;
    public final long generation;
    /**
     * Holds the Runnable, the ExitTask or the previous DeviceAuthorization, and its type must
     * match kind or run throws ClassCastException.
     */
    public final Object jaw;

    public ScheduledTask(Object target, long generation, Runnable work, int kind) {
        this.kind = kind;
        this.target = target;
        this.generation = generation;
        this.jaw = work;
    }

    public ScheduledTask(LinkSession target, DeviceAuthorization previous, long generation) {
        this.kind = 2;
        this.target = target;
        this.jaw = previous;
        this.generation = generation;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0 -> {
                long generation = this.generation;
                ExitTask successor = (ExitTask) jaw;
                CacheRecord wrapper = (CacheRecord) target;
                try {
                    if (wrapper != null) {
                        wrapper.finish(generation, false);
                    }
                } finally {
                    // The successor runs even if finish throws, and also when the target is null.
                    successor.run();
                }
            }
            case 1 -> {
                LinkSession account = (LinkSession) target;
                long generation = this.generation;
                Runnable work = (Runnable) jaw;
                // Runs only while the session is still in the same generation.
                if (generation == account.generation) {
                    work.run();
                }
            }
            default -> {
                DeviceAuthorization digest = (DeviceAuthorization) jaw;
                long generation = this.generation;
                LinkSession selected = (LinkSession) target;
                try {
                    // A successful poll adds a SessionTask to deferredTasks directly, while an
                    // IOException is passed to postDeferred with the same generation.
                    DeviceAuthorization next = selected.host.pollAuthorization(digest, selected.accountId);
                    selected.deferredTasks.add(new SessionTask(selected,
                            generation, next, digest, 0));
                } catch (IOException error) {
                    selected.postDeferred(generation, new SessionErrorTask(
                            selected, error, 0));
                }
            }
        }
    }
}
