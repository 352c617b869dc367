/*
 * Finishes or continues a drag on the login screen's tile panel, chosen by kind. Both kinds first
 * store the pointer position, and if the target is no longer the client's login screen they only
 * reset its scroll. Kind 0 is the release. Under the screen's lock it updates the drag with the
 * release time, decides whether the pressed tile's action should run, mutes the click sound of a
 * long press and clears the drag state. Any chosen action then runs in a second locked block after
 * the status and hint text are cleared. Any other kind only feeds the time and point to
 * updateDrag.
 */
package app.input;

import account.ClickSound;
import account.LayerTiles;
import account.LoginScreen;
import account.PendingClick;
import account.TileEntry;
import app.journal.GameClient;
import app.ui.Rect;

import java.util.Iterator;

public final class ClickResolve implements Runnable {
    public final int kind;
    public final ObmedexInputProcessor owner;
    public final int x;
    public final int y;
    public final LoginScreen target;
    public final long time;

    public ClickResolve(ObmedexInputProcessor owner, int x, int y, LoginScreen target, long time, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.x = x;
        this.y = y;
        this.target = target;
        this.time = time;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                GameClient client = owner.game;
                client.mouseX = x;
                client.mouseY = y;
                if (client.activeLoginScreen() != target) {
                    target.resetScroll();
                } else {
                    long now = time;
                    LoginScreen login = target;
                    Runnable runnable;
                    synchronized (login) {
                        PendingClick state = login.dragState;
                        // With no drag in progress there is nothing to resolve, and the action and
                        // sound steps are skipped.
                        if (state == null) {
                            return;
                        }

                        // The start time is read before updateDrag, and the condition below reads
                        // login.dragState again after the update instead of relying on the earlier
                        // copy.
                        long start = state.startTime;
                        login.updateDrag(now, x, y);
                        runnable = null;
                        // The tile action runs only if the release lands on the same, unchanged tile
                        if (login.dragState != null
                                && !state.resolved
                                && login.isCacheValid(state.panel)
                                && state.tile != null
                                && !state.tile.disabled
                                && !GameClient.clickDisabled) {
                            LayerTiles panel = login.cachedPanel;
                            String key = state.tile.key;
                            TileEntry tile = null;
                            // The pressed tile is looked up by key among the panel's current
                            // entries, so a tile that has been removed or disabled since the press
                            // blocks the action.
                            for (Iterator iterator = panel.entries.iterator(); iterator.hasNext(); ) {
                                TileEntry item = (TileEntry) iterator.next();
                                if (!item.key.equals(key)) {
                                    continue;
                                }

                                tile = item;
                                break;
                            }

                            if (tile != null && !tile.disabled) {
                                Rect bounds = state.tile.bounds;
                                Rect hit = state.tile.clip;
                                // The clickable area is the overlap of the tile's bounds and hit
                                // box. For example, bounds x 0 to 100 and hit box x 80 to 150 give
                                // hx=80 and width 20, so x must be 80 to 99. An empty overlap
                                // gives width 0 and never matches.
                                int hx = Math.max(bounds.x, hit.x);
                                int hy = Math.max(bounds.y, hit.y);
                                int hr = Math.min(bounds.x + bounds.width, hit.x + hit.width);
                                int hb = Math.min(bounds.y + bounds.height, hit.y + hit.height);
                                int hw = Math.max(0, hr - hx);
                                int hhh = Math.max(0, hb - hy);
                                boolean within = x >= hx && x < hx + hw && y >= hy && y < hy + hhh;
                                // The current entry must also have exactly the bounds captured at
                                // the press, so a tile that has moved or been resized does not
                                // fire.
                                if (within
                                        && tile.bounds.x == state.tile.bounds.x
                                        && tile.bounds.y == state.tile.bounds.y
                                        && tile.bounds.width == state.tile.bounds.width
                                        && tile.bounds.height == state.tile.bounds.height) {
                                    runnable = state.tile.action;
                                }
                            }
                        }

                        ClickSound sound = state.sound;
                        if (sound != null) {
                            long elapsed = now - start;
                            // When more than 100000000 has elapsed between the drag's start and
                            // this release time, the sound's volume is set to 0.
                            if (elapsed > 100000000L) {
                                sound.velocity = 0.0F;
                            }
                        }

                        // The drag state and hovered card are cleared for every release that had a
                        // drag, whether or not an action was chosen.
                        login.dragState = null;
                        login.hoveredCardId = "";
                    }

                    // The action runs after the first block has released the lock, but under the
                    // same lock again, once the two status lines have been emptied.
                    if (runnable != null) {
                        synchronized (login) {
                            GameClient ctx = (GameClient) login.gameContext.client;
                            ctx.statusTitle = "";
                            ctx.statusMessage = "";
                            runnable.run();
                        }
                    }
                }
                break;
            }
            default: {
                GameClient client = owner.game;
                // The position is stored before the screen check, so it is updated even when the
                // drag is dropped.
                int x = client.mouseX = this.x;
                int y = client.mouseY = this.y;
                if (client.activeLoginScreen() != target) {
                    target.resetScroll();
                    break;
                }

                target.updateDrag(time, x, y);
            }
        }
    }
}
