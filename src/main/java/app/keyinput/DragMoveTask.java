/*
 * Applies one pointer-move step to whichever drag is in progress: a world map drag, a long press
 * or scroll on one particular widget, a menu scroll, a scene scroll, or otherwise a plain mouse
 * move. It reads the press flags that DragUpdateTask and ViewUpdateTask set (dragCandidate,
 * tapReady, holdAccepted, pendingWidget, widgetArmed, widgetDone, dragArmed) and updates some of
 * them, so those tasks must run before the moves of the same gesture. Every path ends by storing
 * startX and x as the client's mouse position.
 */
package app.keyinput;

import app.client.GameClient;
import app.runtime2.SeasonHelper;
import app.passkey.GlConstants;
import app.client.WidgetDefinition;
import world.map.WorldMap;

public final class DragMoveTask implements Runnable {
    public final GameHost owner;
    public final ModelRenderCommand state;
    public final int startX;
    public final int startY;
    public final int x;
    public final int y;
    public final int mode;
    public final int index;
    public final long time;

    public DragMoveTask(GameHost owner, ModelRenderCommand state, int startX, int startY,
                        int x, int y, int mode, int index, long time) {
        this.owner = owner;
        this.state = state;
        this.startX = startX;
        this.startY = startY;
        this.x = x;
        this.y = y;
        this.mode = mode;
        this.index = index;
        this.time = time;
    }

    public final void run() {
        GameHost host = owner;
        WorldMap map = state.map;
        // deltaX is startX minus startY and deltaY is x minus y; the map receives both, while the
        // menu and scene scrolling below use only deltaY.
        int deltaX = startX - startY;
        int deltaY = x - y;
        GameClient client = host.view;

        // A map takes the whole move, and none of the client's drag flags are read or changed.
        if (map != null) {
            map.dragByInvertedX(deltaX, deltaY);
            client.mouseX = startX;
            client.mouseY = x;
            return;
        }

        // Without SeasonHelper readiness, or without a press that DragUpdateTask marked as a drag
        // candidate, the move is only forwarded as hover.
        if (SeasonHelper.isReady() && client.dragCandidate) {
            // An accepted hold only tracks the pointer, and a tap-ready press selects at the
            // pointer and clears dragScrollDone.
            if (client.holdAccepted) {
                // No-op, just update mouse state below
            } else if (client.tapReady) {
                client.selectAt(startX, x);
                client.dragScrollDone = false;
            } else {
                WidgetDefinition widget = client.pendingWidget;
                // mode, index and time are read here as the press centre and the press duration.
                int centerX = mode;
                int centerY = index;
                long duration = time;

                if (widget != null) {
                    // Only a pending widget that matches both the activeWidgetId check and the
                    // lookup by its fixed id reacts; any other pending widget gets nothing beyond
                    // the mouse update.
                    if (client.activeWidgetId == 5292 && GameClient.findWidget(21019) == widget) {
                        // The first move arms the widget. At a duration over 200 it acts as a
                        // long press: it selects and decides the hold without scrolling. Shorter
                        // presses set widgetDone, so this move and later ones scroll.
                        if (!client.widgetArmed) {
                            client.widgetArmed = true;
                            if (duration > 200L) {
                                client.selectAt(centerX, centerY);
                                client.holdAccepted = client.isNearWidget(centerX, centerY);
                                client.mouseX = startX;
                                client.mouseY = x;
                                return;
                            }
                            client.widgetDone = true;
                        }
                        if (client.widgetDone) {
                            int dragDirection = GlConstants.scaleOffsetInt(startY, startX, 2, widget.scrollY);
                            // The new scroll is clamped to 0..max(0, maxWidth - width): with
                            // maxWidth 500 and width 300 it stays within 0..200, and when maxWidth
                            // is at most width it is pinned to 0.
                            widget.scrollY = GameClient.clampInt(dragDirection, 0, Math.max(0, widget.maxWidth - widget.width));
                            client.scrollPos = 0;
                            client.updateScroll();
                        }
                    }
                } else {
                    if (client.inMenu) {
                        if (deltaY != 0) {
                            // Worked example: dragOffsetY 10 and deltaY 3 give 4; with trackSize
                            // 100 and thumbSize 60, maxOffset is 40, so 4 is kept, while a raw -2
                            // would clamp to 0.
                            int dragOffsetRaw = client.dragOffsetY - deltaY * 2;
                            int menuWidth = client.scrollBase;
                            int windowHeight = GameClient.viewHeight();
                            int thumbSize = GameClient.trackSize(menuWidth);
                            int trackMetric = GameClient.thumbSize(windowHeight);
                            int maxOffset = Math.max(0, thumbSize - Math.min(thumbSize, trackMetric));
                            client.dragOffsetY = Math.max(0, Math.min(maxOffset, dragOffsetRaw));
                        }
                        client.scrollPos = 0;
                        client.dragScrollDone = true;
                    } else {
                        // A scene drag is armed only by a short press (duration at most 200) that
                        // isDragStart accepts at the press centre or at the current pointer;
                        // otherwise the move stays a hover and the method returns.
                        if (!client.dragArmed) {
                            if (duration <= 200L && (client.isDragStart(centerX, centerY) || client.isDragStart(startX, x))) {
                                client.dragArmed = true;
                            } else {
                                client.onMouseMove(startX, x);
                                client.mouseX = startX;
                                client.mouseY = x;
                                return;
                            }
                        }
                        if (deltaY != 0) {
                            // Scrolling runs opposite to deltaY at twice its size: deltaY 5 lowers
                            // scrollPos by 10.
                            client.scrollPos -= deltaY * 2;
                        }
                        client.dragScrollDone = true;
                    }
                }
            }
        } else {
            client.onMouseMove(startX, x);
        }
        client.mouseX = startX;
        client.mouseY = x;
    }
}
