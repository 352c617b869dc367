/*
 * Handles a pointer move from an old to a new position. x and y are the touch start, and timestamp
 * is compared against 200 to tell a long touch from a short one. Moves that consumesTouch claims,
 * or whose repeat flag disagrees with the modifier key, are dropped. The rest take one of three
 * paths: a modifier drag through dragPointer, scrolling the request's callback, or touch handling.
 * Touch handling moves a held item, scrolls a focused widget, an open list or a scroll widget, or
 * falls back to dragPointer. The touchActive, touchOnPanel and draggingItem flags it reads are the
 * ones TileUpdateTask sets on the same GameClient, and every path past the early returns ends by
 * storing the new position.
 */
package app.input;

import app.journal.GameClient;
import app.journal.Widget;
import app.base.StringUtil;
import app.runtime2.SeasonHelper;

import com.alrevia.obmedex.client.render.terrain.GlStateCache;

import java.util.List;


public final class ViewMoveTask implements Runnable {
    public final ObmedexInputProcessor client;
    public final int x;
    public final int y;
    public final KeyState request;
    public final int newX;
    public final int newY;
    public final int oldX;
    public final int oldY;
    public final long timestamp;

    public ViewMoveTask(
            ObmedexInputProcessor uiClient,
            int tileX,
            int tileY,
            KeyState request,
            int newX,
            int newY,
            int oldX,
            int oldY,
            long timestamp) {
        this.client = uiClient;
        this.x = tileX;
        this.y = tileY;
        this.request = request;
        this.newX = newX;
        this.newY = newY;
        this.oldX = oldX;
        this.oldY = oldY;
        this.timestamp = timestamp;
    }

    @Override
    public void run() {
        ObmedexInputProcessor uiClient = this.client;
        GameClient state = uiClient.game;
        int startX = this.x;
        int startY = this.y;
        KeyState request = this.request;
        int newX = this.newX;
        int newY = this.newY;
        int oldX = this.oldX;
        int oldY = this.oldY;
        long timestamp = this.timestamp;
        if (state.isOverOverlay(startX, startY)) return;

        boolean pinchHeld = state.isKeyHeld(GameClient.modifierKey);
        // A mismatch returns before the mouse position is updated.
        if (pinchHeld != request.repeat) return;

        if (pinchHeld) {
            state.dragPointer(newX, newY);
            GameClient gc = uiClient.game;
            gc.mouseX = newX;
            gc.mouseY = newY;
        } else if (request.callback != null) {
            // The callback scrolls by the raw delta only while the record is enabled and no drag
            // lock holds the map (dragLock 0).
            // The mouse position is updated either way.
            if (request.enabled && uiClient.game.dragLock == 0)
                request.callback.dragBy(newX - oldX, newY - oldY);
            GameClient gc2 = uiClient.game;
            gc2.mouseX = newX;
            gc2.mouseY = newY;
        } else {
            GameClient gc4 = uiClient.game;
            List terrainStates = GlStateCache.capsSummary;
            // The labelled block lets the inner branches break out early and still reach the mouse
            // update after it.
            dragHandling:
            {
                // If SeasonHelper is not ready, or no touch is active, the move becomes a plain
                // pointer drag.
                if (SeasonHelper.isReady() && gc4.touchActive) {
                    // When touchOnPanel is set, nothing happens beyond the final mouse update.
                    if (!gc4.touchOnPanel) {
                        if (gc4.draggingItem) {
                            // A held item follows the pointer by selecting again at the new
                            // position, and scrolled is cleared.
                            gc4.selectAt(newX, newY);
                            gc4.scrolled = false;
                        } else {
                            Widget mouseOver = gc4.focusedWidget;
                            if (mouseOver != null) {
                                // Only this interface and widget id pair is handled; any other
                                // focused widget ignores the move.
                                if (gc4.openInterfaceId == 5292) {
                                    Widget mouseOver2 = GameClient.widgetById(21019);
                                    if (mouseOver2 == mouseOver) {
                                        // widgetDragStarted latches on the first move, so only
                                        // that move chooses between selecting and scrolling; later
                                        // moves reuse the choice through widgetScrolling.
                                        if (!gc4.widgetDragStarted) {
                                            gc4.widgetDragStarted = true;
                                            // A long press selects instead of scrolling
                                            if (timestamp > 200L) {
                                                gc4.selectAt(startX, startY);
                                                // touchOnPanel is recomputed from the start point,
                                                // so if it comes back true, later moves take the
                                                // panel branch and do nothing.
                                                gc4.touchOnPanel = gc4.isOverPanel(startX, startY);
                                                break dragHandling;
                                            }
                                            gc4.widgetScrolling = true;
                                        }
                                        if (gc4.widgetScrolling) {
                                            // The offset is clamped to the range 0 to max(0,
                                            // contentWidth - width). For example, content
                                            // 300 with visible 100 allows 0 to 200, and content
                                            // shorter than the view is pinned to 0.
                                            mouseOver.scrollPosition =
                                                    GameClient.clamp(
                                                            StringUtil.applyDrag(
                                                                    oldX, newX, 2, mouseOver.scrollPosition),
                                                            0,
                                                            Math.max(0, mouseOver.contentWidth - mouseOver.width));
                                            gc4.scrollDelta = 0;
                                            gc4.refreshScrollbar();
                                        }
                                    }
                                }
                            } else if (gc4.listOpen) {
                                int deltaY = newY - oldY;
                                if (deltaY != 0) {
                                    // The list scrolls twice the finger delta, in the opposite
                                    // direction. For example, listScroll 50 and deltaY 10 give
                                    // wanted 30, which is then clamped to 0 to totalH - visH.
                                    int wanted = gc4.listScroll - deltaY * 2;
                                    int itemCount = gc4.listItemCount();
                                    int viewH = GameClient.screenHeight;
                                    int totalH = GameClient.listContentHeight(itemCount);
                                    // Capping visH at totalH gives a list shorter than the
                                    // viewport a maximum scroll of 0.
                                    int visH = Math.min(totalH, GameClient.listViewportHeight(viewH));
                                    gc4.listScroll =
                                            Math.max(
                                                    0, Math.min(Math.max(0, totalH - visH), wanted));
                                }
                                gc4.scrollDelta = 0;
                                gc4.scrolled = true;
                            } else {
                                Widget linkTarget = gc4.scrollWidget;
                                if (!gc4.dragStarted) {
                                    // On the first move, a touch past 200, or one with no scroll
                                    // widget and nothing scrollable under the start or new point,
                                    // becomes a plain drag. dragStarted then stays false, so the
                                    // next move runs this test again.
                                    if (timestamp > 200L
                                            || linkTarget == null
                                                    && !gc4.isOverScrollable(startX, startY)
                                                    && !gc4.isOverScrollable(newX, newY)) {
                                        client.game.dragPointer(newX, newY);
                                        break dragHandling;
                                    }
                                    gc4.dragStarted = true;
                                }
                                int deltaY = newY - oldY;
                                if (linkTarget != null) {
                                    Widget layer1 = GameClient.widgetById(linkTarget.parentId);
                                    // scrollPosition changes only when the interface checks pass,
                                    // the widget and its parent are both visible, and the widget
                                    // is still registered under its own id. scrollDelta is reset
                                    // either way.
                                    if (gc4.openInterfaceId == gc4.scrollInterfaceId
                                            && GameClient.isScrollableInterface(gc4.topInterfaceId())
                                            && !linkTarget.isHidden
                                            && layer1 != null
                                            && !layer1.isHidden
                                            && GameClient.widgetById(linkTarget.id) == linkTarget) {
                                        linkTarget.scrollPosition =
                                                GameClient.clamp(
                                                        linkTarget.scrollPosition - deltaY * 2,
                                                        0,
                                                        Math.max(
                                                                0,
                                                                linkTarget.scrollHeight
                                                                        - linkTarget.height));
                                    }
                                    gc4.scrollDelta = 0;
                                } else if (deltaY != 0) {
                                    // With no scroll widget the delta accumulates instead; for
                                    // example, deltaY 5 lowers scrollDelta by 10.
                                    gc4.scrollDelta -= deltaY * 2;
                                }
                                gc4.scrolled = true;
                            }
                        }
                    }
                } else {
                    client.game.dragPointer(newX, newY);
                }
            }
            GameClient gc2 = uiClient.game;
            gc2.mouseX = newX;
            gc2.mouseY = newY;
        }
    }
}
