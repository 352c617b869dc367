/*
 * Stand-in for androidx.loader's async loader, under the name the project's code gives it
 * (androidx.loader is not served by Maven Central as a jar): queued is the request whose result it
 * waits for, active one being canceled, owner the live data its results go to, and paused holds
 * results back. drainQueue starts the queued request once no other one is active.
 */
package app.tracker;

import androidx.lifecycle.q_2;

import app.load.PendingRequest;

public class RequestTracker {
    public PendingRequest active;
    public PendingRequest queued;
    public boolean paused;
    public q_2 owner;

    public void drainQueue() {
        PendingRequest next = this.queued;
        if (this.active == null && next != null && next.state == 0) {
            next.state = 1;
        }
    }
}
