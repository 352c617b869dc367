/*
 * Wraps one pointer event and its hit state into an InputEvent, appends it to the host's
 * pendingEvents queue, and starts dispatch when the host is idle.
 */
package app.keyinput;

import java.util.ArrayDeque;
import world.map.WorldMap;

public final class QueueEventTask implements Runnable {
    public final GameHost owner; public final int type; public final int x; public final int y; public final int flags;
    public final long time; public final ModelRenderCommand state;
    public QueueEventTask(GameHost host, int type, int x, int y, int flags, long when, ModelRenderCommand state) { this.owner = host; this.type = type; this.x = x; this.y = y; this.flags = flags; this.time = when; this.state = state; }
    public final void run() {
            InputEvent event;
            ModelRenderCommand renderState;
            boolean passThrough;
            WorldMap map;
            GameHost host = owner;
            renderState = state;
            // passThrough is true when the world was not hit or the hit allows pass-through; the
            // map is attached only for a world hit.
            passThrough = !renderState.worldHit || renderState.passThrough;
            map = renderState.worldHit ? renderState.map : null;
            ArrayDeque<InputEvent> queue = host.pendingEvents;
            event = new InputEvent(type, x, y, flags, time, passThrough, map);
            queue.addLast(event);
            // While the host is dispatching, the event just waits in the queue; otherwise
            // dispatchNextTap runs only if the head event makes InputEvent.getDurationMillis
            // return false.
            if (!host.dispatching) {
                ArrayDeque<InputEvent> q = host.pendingEvents;
                if (!q.isEmpty() && !InputEvent.getDurationMillis((InputEvent) q.peekFirst())) {
                    host.dispatchNextTap();
                }
            }

    }
}
