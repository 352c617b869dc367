/*
 * Builds one move input event from a captured key state, tile position, offset and timestamp, and
 * queues it on the shared input processor. The constructor only copies its arguments. When run, it
 * drops any repeat request and any request made while the modifier key is held. Otherwise it
 * appends the event to the processor's pendingEvents deque and starts dispatch only if the
 * processor is idle and the head event is not repeating.
 */
package app.input;

import app.journal.GameClient;

public final class QueueMoveTask implements Runnable {
    public final ObmedexInputProcessor client;
    public final KeyState request;
    public final int tileX;
    public final int tileY;
    public final int offsetX;
    public final int offsetY;
    public final long timestamp;

    public QueueMoveTask(
            ObmedexInputProcessor uiClient,
            KeyState request,
            int tileX,
            int tileY,
            int offsetX,
            int offsetY,
            long timestamp) {
        this.client = uiClient;
        this.request = request;
        this.tileX = tileX;
        this.tileY = tileY;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.timestamp = timestamp;
    }

    @Override
    public void run() {
        ObmedexInputProcessor uiClient = this.client;
        KeyState request = this.request;
        int tileX = this.tileX;
        int tileY = this.tileY;
        int offsetX = this.offsetX;
        int offsetY = this.offsetY;
        long timestamp = this.timestamp;
        // A repeat request or a held modifier key produces no queued event at all, so neither the
        // deque nor dispatch is touched.
        if (request.repeat || uiClient.game.isKeyHeld(GameClient.modifierKey)) return;
        // The sixth argument is true for a release, or for a press already marked active. Only a
        // press carries the request's callback; a release always gets null.
        InputEvent event =
                new InputEvent(
                        tileX,
                        tileY,
                        offsetX,
                        offsetY,
                        timestamp,
                        !request.pressed || request.active,
                        request.pressed ? request.callback : null);
        uiClient.pendingEvents.addLast(event);
        // The event is appended before this check, so the head of the deque may be an older event
        // rather than the new one. While dispatching is true the new event just waits in the
        // queue.
        if (!uiClient.dispatching
                && !uiClient.pendingEvents.isEmpty()
                && !InputEvent.isRepeating((InputEvent) uiClient.pendingEvents.peekFirst())) {
            uiClient.dispatchNextEvent();
        }
    }
}
