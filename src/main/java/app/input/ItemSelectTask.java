/*
 * Handles a pointer press on the login screen. It first records the cursor on the game client.
 * Then, only while the given panel is still the current login screen and its hit cache is valid,
 * it finds the clickable tile under the cursor and picks a scroll area to track. Both are stored
 * in a new PendingClick drag state. Every panel change happens while holding the panel's monitor,
 * so code that synchronizes on the panel sees the scroll reset, drag state and hovered id
 * together.
 */
package app.input;

import account.ClickSound;
import account.LayerTiles;
import account.LoginScreen;
import account.PendingClick;
import account.TileEntry;

import app.journal.GameClient;
import app.ui.Rect;

public final class ItemSelectTask implements Runnable {
    public final ObmedexInputProcessor client;
    public final int x;
    public final int y;
    public final LoginScreen panel;
    public final LayerTiles hit;
    public final long timestamp;

    public ItemSelectTask(
            ObmedexInputProcessor uiClient,
            int x,
            int y,
            LoginScreen widget,
            LayerTiles c,
            long timestamp) {
        this.client = uiClient;
        this.x = x;
        this.y = y;
        this.panel = widget;
        this.hit = c;
        this.timestamp = timestamp;
    }

    @Override
    public void run() {
        GameClient state = this.client.game;
        state.mouseX = this.x;
        state.mouseY = this.y;
        // The mouse position is stored even when the panel is no longer current; only the rest of
        // the handling is skipped.
        if (state.activeLoginScreen() != this.panel) return;

        LayerTiles hit = this.hit;
        long timestamp = this.timestamp;
        synchronized (this.panel) {
            this.panel.resetScroll();
            // resetScroll runs before the cache check, so a stale hit still resets scrolling but
            // creates no drag state.
            if (!this.panel.isCacheValid(hit)) return;

            // Find the last entry with a handler whose clipped bounds contain the cursor
            TileEntry hitEntry = null;
            // Scanning from the end means the last matching entry in the list wins over earlier
            // entries that overlap it. Entries without a handler are never chosen.
            int si = hit.entries.size() - 1;
            while (si >= 0) {
                TileEntry candidate = (TileEntry) hit.entries.get(si);
                if (candidate.action == null) {
                    si--;
                    continue;
                }
                Rect r = candidate.bounds;
                Rect cr = candidate.clip;
                // The hit test uses the intersection of bounds and clip. For example, bounds x 10
                // width 50 and clip x 30 width 100 give iL 30 and iRi 60, so w is 30 and x 25
                // misses even though it lies inside bounds. An empty intersection gives w or h 0,
                // so that entry can never match.
                int iL = Math.max(r.x, cr.x);
                int iT = Math.max(r.y, cr.y);
                int iRi = Math.min(r.x + r.width, cr.x + cr.width);
                int iBo = Math.min(r.y + r.height, cr.y + cr.height);
                int w = Math.max(0, iRi - iL);
                int h = Math.max(0, iBo - iT);
                if (x >= iL && x < iL + w && y >= iT && y < iT + h) {
                    hitEntry = candidate;
                    break;
                }
                si--;
            }

            // Determine which scroll panel should track this drag
            ClickSound scrollTarget = null;
            // The world area is tested first, so a point inside both areas tracks worldScroll.
            if (hit.worldArea != null && hit.worldArea.contains(x, y)) {
                scrollTarget = this.panel.worldScroll;
            } else if (hit.cardArea != null && hit.cardArea.contains(x, y)) {
                scrollTarget = this.panel.cardScroll;
            }
            // Zeroing velocity stops any motion the chosen scroll panel still had when the new
            // press lands.
            if (scrollTarget != null) scrollTarget.velocity = 0.0F;

            this.panel.dragState = new PendingClick(hit, hitEntry, scrollTarget, x, y, timestamp);
            // A hidden entry still becomes the drag target in dragState, but its id is not used as
            // hoveredCardId.
            this.panel.hoveredCardId = hitEntry != null && !hitEntry.disabled ? hitEntry.key : "";
        }
    }
}
