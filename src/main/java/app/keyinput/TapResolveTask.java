/*
 * Finishes a login-screen touch that TouchDownTask started. Kind 0 is the release. Under the
 * screen's lock it lets handleDrag see the final point, decides whether the pressed hotspot fires,
 * resets a stale scroll animation and clears the pending tap. It then runs the chosen action under
 * a second lock. Any other kind is a move that only passes the point to handleDrag, and both kinds
 * update the mouse position first and reset the panel instead when the screen is no longer active.
 */
package app.keyinput;

import app.client.GameClient;
import app.model.NormalData;
import app.session.Animation;
import app.session.Hotspot;
import app.session.LoginScreen;
import app.session.PendingTap;
import java.util.Iterator;

public final class TapResolveTask implements Runnable {
    public final int kind; public final GameHost owner;
    public final int x; public final int y; public final LoginScreen page; public final long time;
    public TapResolveTask(GameHost host, int x, int y, LoginScreen screen, long time, int kind) { this.kind = kind; this.owner = host; this.x = x; this.y = y; this.page = screen; this.time = time; }

    public final void run() {
            GameClient client;
            Runnable activationAction;
            switch (kind) {
                case 0: { client = owner.view;
                    int x = this.x;
                    int y = this.y;
                    client.mouseX = x;
                    client.mouseY = y;
                    // An inactive screen ends the release here, before the lock, without reading
                    // pendingTap.
                    if (client.getActiveScreen() != page) {
                        page.resetPanelState();
                        return;
                    }
                    LoginScreen page = this.page;
                    synchronized (page) {
                        PendingTap touch = page.pendingTap;
                        if (touch == null) {
                            return;
                        }
                        long previousX = touch.startTime;
                        // The checks below read pendingTap and the touch after handleDrag, so
                        // whatever handleDrag changes there decides the outcome.
                        page.handleDrag(time, x, y);
                        activationAction = null;
                        // The action fires only when the tap is still pending and not done, its
                        // model is still valid, the pressed hotspot exists and is enabled, and tap
                        // actions are not switched off globally.
                        if (page.pendingTap != null && !touch.done && page.isCacheValid(touch.model) && touch.hotspot != null && !touch.hotspot.disabled
                                && !GameClient.tapActionsDisabled) {
                            // the hotspot must still exist on the current page under the same key
                            String key = touch.hotspot.key;
                            Hotspot match = null;
                            // The first hotspot in the current model with the same key is taken,
                            // and a disabled match blocks the action.
                            Iterator iterator = page.currentModel.hotspots.iterator();
                            while (iterator.hasNext()) {
                                Hotspot candidate = (Hotspot) iterator.next();
                                if (candidate.key.equals(key)) {
                                    match = candidate;
                                    break;
                                }
                            }
                            if (match != null && !match.disabled) {
                                // release must land inside the pressed hotspot's clipped area
                                Hotspot pressed = touch.hotspot;
                                NormalData bounds = pressed.bounds;
                                NormalData clip = pressed.clip;
                                // The hit area is bounds intersected with clip. Bounds x 10 width
                                // 100 and clip x 50 width 100 give left 50 and width 60, so x from
                                // 50 to 109 hits; an empty intersection gets width 0 and is never
                                // hit.
                                int left = Math.max(bounds.x, clip.x);
                                int top = Math.max(bounds.y, clip.y);
                                int width = Math.max(0, Math.min(bounds.x + bounds.width, clip.x + clip.width) - left);
                                int height = Math.max(0, Math.min(bounds.y + bounds.height, clip.y + clip.height) - top);
                                if (x >= left && x < left + width && y >= top && y < top + height) {
                                    NormalData matchBounds = match.bounds;
                                    Hotspot current = touch.hotspot;
                                    NormalData currentBounds = current.bounds;
                                    // The matched hotspot must also keep the pressed one's exact
                                    // bounds, so a moved or resized hotspot with that key does not
                                    // fire.
                                    if (matchBounds.x == currentBounds.x && matchBounds.y == currentBounds.y
                                            && matchBounds.width == currentBounds.width && matchBounds.height == currentBounds.height) {
                                        activationAction = current.action;
                                    }
                                }
                            }
                        }
                        Animation anim = touch.anim;
                        // previousX holds the press start time; the animation's progress resets
                        // only when more than 100000000 time units have passed since the press.
                        if (anim != null && time - previousX > 100000000L) {
                            anim.progress = 0.0F;
                        }
                        // The pending tap and hover key are cleared on every release that gets
                        // this far, whether or not an action fires.
                        page.pendingTap = null;
                        page.lastHoverKey = "";
                    }
                    // The action runs after the tap state is cleared, with hover text and detail
                    // emptied first, under a fresh lock on the same screen.
                    if (activationAction != null) {
                        synchronized (page) {
                            GameClient target = (GameClient) page.clientHolder.view;
                            target.hoverText = "";
                            target.hoverDetail = "";
                            activationAction.run();
                        }
                    }
                    return;
                }
                // A move updates the mouse and feeds handleDrag, or resets the panel if the screen
                // has changed.
                default: { client = owner.view;
                    int x = client.mouseX = this.x;
                    int y = client.mouseY = this.y;
                    if (client.getActiveScreen() != page) {
                        page.resetPanelState();
                    } else {
                        page.handleDrag(time, x, y);
                    }
                    return;
                }
            }
    }
}
