/*
 * Runs one minimap bake off the render thread and reports its outcome to the client. The five
 * untyped fields carry the client, the request, the plane, the object manager and the tile array,
 * and run casts them back to those types. The bake runs only if the client says it can. The check
 * is repeated afterwards, so a result counts only when its inputs still allow it. The outcome is
 * published under the client's bake lock.
 */
package obmedex.widget;

/* The other branch of WorkerTask (any kind but 0): the other version's minimap worker bake, on that version's client class
 * (app.client.GameClient, with BakeRequest, WorkerBakedResult, ObjectManager and Plane), which this program does not have.
 * Nothing creates a WorkerTask of that kind (both callers pass 0), so the branch was moved here as it stood. Left out of
 * the build. */

import app.client.BakeRequest;
import app.client.GameClient;
import app.client.WorkerBakedResult;
import app.render.ObjectManager;
import app.render.Plane;

public final class MinimapBakeTask implements Runnable {
    public final Object owner;
    public final Object key;
    public final Object info;
    public final Object data;
    public final Object payload;

    public MinimapBakeTask(Object owner, Object key, Object info, Object data, Object payload) {
        this.owner = owner;
        this.key = key;
        this.info = info;
        this.data = data;
        this.payload = payload;
    }

    @Override
    public void run() {
        switch (0) {
            default: {
                GameClient client = (GameClient) owner;
                Plane plane = (Plane) info;
                try {
                    BakeRequest request = (BakeRequest) key;
                    ObjectManager objects = (ObjectManager) data;
                    byte[][][] tiles = (byte[][][]) payload;
                    WorkerBakedResult result = null;
                    boolean exceptionThrown = false;
                    // The start time feeds only the elapsed time in the trace line.
                    long started = System.currentTimeMillis();
                    try {
                        if (client.canBake(request, plane, objects, tiles)) {
                            result = client.bake(request, plane, tiles);
                        }
                    } catch (Throwable error) {
                        // A thrown bake is flagged so it is never recorded as failedRevision; only
                        // a bake that declined or lost its inputs can mark a failure.
                        exceptionThrown = true;
                        System.err.println("[Minimap] worker bake failed revision=" + request.style
                                + " reason=" + (String) request.holder + ": "
                                + error.getClass().getSimpleName() + ": "
                                + error.getMessage());
                        error.printStackTrace();
                    }
                    boolean success = result != null && client.canBake(request, plane, objects, tiles);
                    synchronized (client.bakeLock) {
                        // Only the request that is still pending gets settled; if a newer request
                        // has replaced it, this result is dropped.
                        if (client.pendingRevision == request) {
                            client.pendingRevision = null;
                            // While failedRevision is set, no result is stored.
                            if (success && client.failedRevision == null) {
                                client.bakedResult = result;
                            } else if (!success && !exceptionThrown && client.failedRevision == null
                                    && (Plane) request.target == GameClient.REQUIRED_TARGET
                                    && request.flags == GameClient.REQUIRED_FLAGS) {
                                // A failure is recorded only for a request aimed at
                                // REQUIRED_TARGET with REQUIRED_FLAGS.
                                client.failedRevision = request;
                            }
                        }
                    }
                    if (success && GameClient.isTraceEnabled()) {
                        System.out.println("[Minimap] workerBake revision=" + request.style
                                + " plane=" + request.flags + " reason=" + (String) request.holder
                                + " elapsedMs=" + (System.currentTimeMillis() - started)
                                + " markers=" + result.resId);
                    }
                } finally {
                    // Once the plane has been cast, it is released on every path, including a
                    // thrown bake or a failed cast of the other inputs.
                    client.releasePlane(plane);
                }
                return;
            }
        }
    }
}
