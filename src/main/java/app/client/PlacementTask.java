/*
 * Runnable with two modes, fixed by which constructor ran. The no-argument constructor gives mode
 * 1 and leaves the fields to be assigned afterwards as a PendingCall, a ResultConsumer and an
 * android Handler. In that mode it runs the call, uses null as the result if the call throws, and
 * posts a DispatchRunnable carrying the result to the Handler. The three-argument constructor
 * gives mode 0, which promotes a placement on an AtlasCacheEntry and places its objects when there
 * is work and the placement isn't cancelled. Afterwards mode 0 clears the active placement if it
 * is still this one, releases the plane and resets placementBusy.
 */
package app.client;

import android.os.Handler;

import app.tasks2.DispatchRunnable;
import app.placement.ObjectPlacement;
import app.render.Plane;
import async.PendingCall;
import async.ResultConsumer;

public final class PlacementTask implements Runnable {
    public final int mode;
    public Object callback;
    public Object manager;
    public Object placement;

    public PlacementTask() {
        this.mode = 1;
    }

    public PlacementTask(AtlasCacheEntry manager, ObjectPlacement placement, Plane callback) {
        this.mode = 0;
        this.manager = manager;
        this.placement = placement;
        this.callback = callback;
    }

    @Override
    public final void run() {
        AtlasCacheEntry manager;
        switch (this.mode) {
            case 1:
                Object result = null;
                try {
                    // Any exception from the call is swallowed, so the consumer receives null
                    // instead of an error.
                    result = ((PendingCall) this.placement).call();
                } catch (Exception ignored) {
                }
                DispatchRunnable dispatcher = new DispatchRunnable((ResultConsumer) this.callback, result, 11, false);
                ((Handler) this.manager).post(dispatcher);
                return;

            default:
                manager = (AtlasCacheEntry) this.manager;
                try {
                    try {
                        if (manager.promotePlacement((ObjectPlacement) this.placement)) {
                            manager = (AtlasCacheEntry) this.manager;
                            ObjectPlacement renderer = (ObjectPlacement) this.placement;
                            boolean promoted;
                            // There is no work only when the placement and both pending queues are
                            // all empty; any non-empty one leads to placement.
                            if (renderer.isEmpty() && manager.pendingAdditions.isEmpty() && manager.pendingRemovals.isEmpty()) {
                                promoted = false;
                            } else {
                                promoted = true;
                            }
                            if (promoted) {
                                ObjectPlacement renderer2 = (ObjectPlacement) this.placement;
                                AtlasCacheEntry manager2 = (AtlasCacheEntry) this.manager;
                                // Checked after promotion, so a placement cancelled in the
                                // meantime places nothing.
                                if (!renderer2.cancelled) {
                                    renderer2.target.place(manager2, renderer2.objects, renderer2.region, false);
                                }
                            }
                        }
                    } catch (Exception exception) {
                        // Logged to stderr and not rethrown.
                        System.err.println("[ObjectManager] worker placement promotion failed: "
                                + exception.getClass().getSimpleName() + ": " + exception.getMessage());
                        exception.printStackTrace();
                    }
                } finally {
                    // Runs on success, failure or skip, so the plane is released and placementBusy
                    // reset even when promotion throws. activePlacement is cleared only if it
                    // still refers to this placement, which leaves a newer one untouched.
                    manager = (AtlasCacheEntry) this.manager;
                    if (manager.activePlacement == (ObjectPlacement) this.placement) {
                        manager.activePlacement = null;
                    }
                    manager.releasePlane((Plane) this.callback);
                    manager = (AtlasCacheEntry) this.manager;
                    manager.placementBusy.set(false);
                }
        }
    }
}
