/*
 * Stand-in for androidx.loader's load task, under the name the project's code gives it
 * (androidx.loader is not served by Maven Central as a jar): its tracker, whether it was
 * canceled, and its state (0 waiting, 1 running, 3 finished).
 */
package app.load;

import java.util.concurrent.atomic.AtomicBoolean;

import app.tracker.RequestTracker;

public class PendingRequest {
    public final RequestTracker tracker;
    public final AtomicBoolean canceled = new AtomicBoolean();
    public volatile int state;

    public PendingRequest(RequestTracker tracker) {
        this.tracker = tracker;
    }
}
