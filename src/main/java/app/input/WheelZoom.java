/*
 * Routes one mouse-wheel step to whatever is under the pointer, and ignores it while a popup is
 * open. When the journal has a layout, the wheel zooms the journal over the zoom-in box or scrolls
 * it over the zoom-out box. Otherwise the step is dropped if a paged layout under the pointer,
 * stylus mode, an overlay or a settings slot takes it. Failing those, it pages the world map panel
 * when the pointer is over it, else scrolls the widget under the pointer, else adds to the
 * client's wheel accumulator. direction drives paging and the accumulator, while scale (or amount
 * when scale is 0) drives widget scrolling.
 */
package app.input;

import app.journal.GameClient;
import app.journal.JournalPanel;
import app.journal.Layout;
import app.journal.PagedListLayout;
import app.journal.ScreenLayout;
import app.journal.Widget;
import app.ui.Rect;
import app.worldmap.WorldMap;

public final class WheelZoom implements Runnable {
    public final ObmedexInputProcessor owner;
    public final float amount;
    public final int direction;
    public final float scale;

    public WheelZoom(ObmedexInputProcessor owner, float amount, int direction, float scale) {
        this.owner = owner;
        this.amount = amount;
        this.direction = direction;
        this.scale = scale;
    }

    @Override
    public final void run() {
        ObmedexInputProcessor owner = this.owner;
        float amount = this.amount;
        int direction = this.direction;
        float scale = this.scale;
        if (owner.game.popupState == null) {
            // A wheel step during a layer press marks the gesture as dragged, so the release in
            // PointerUp will not fire a click for it.
            if (owner.pointerIndex != 0) {
                owner.dragging = true;
            }

            Layout panel = owner.game.journal.layout;
            if (panel == null) {
                GameClient game = owner.game;
                PagedListLayout layout = game.pagedList;
                if (!game.isPagedListShown()) {
                    layout = null;
                }

                // A paged layout under the pointer swallows the wheel, and nothing below runs.
                if (layout == null || !layout.contains(game.mouseX, game.mouseY)) {
                    ScreenLayout settings = game.screenLayout;
                    if (!game.hasMode(GameClient.MODE_STYLUS) && !game.isOverOverlay(game.mouseX, game.mouseY)) {
                        if (settings == null || settings.getSlotAt(game.mouseX, game.mouseY) == 0) {
                            WorldMap map = GameClient.activeWorldMap();
                            if (map != null) {
                                int wheelX = game.mouseX;
                                int wheelY = game.mouseY;
                                synchronized (map) {
                                    if (map.active && map.isJournalVisible()
                                            && WorldMap.containsWheelPoint(wheelX, wheelY, map.panelLeft + 2,
                                                    map.panelTop(), map.panelWidth(), map.panelHeight())) {
                                        if (map.layersOpen) {
                                            if (map.isSmallHeight()) {
                                                // Only the sign of direction matters, so a step of 3
                                                // pages by 1; the page is clamped to the last one,
                                                // so with 4 pages, page 3 plus 1 stays 3.
                                                int delta = Integer.signum(direction);
                                                map.layerPage = WorldMap.clamp(map.layerPage + delta, 0, WorldMap.MAP_LAYER_PAGES - 1);
                                            }
                                        } else {
                                            map.refreshSearch();
                                            int delta = Integer.signum(direction);
                                            // A blank search pages through scrollPage; with search
                                            // text, the result list page is clamped to the range 0
                                            // to getListPageCount()-1.
                                            if (map.searchText.trim().isEmpty()) {
                                                map.scrollPage(delta);
                                            } else {
                                                map.listPage = WorldMap.clamp(map.listPage + delta, 0, map.getListPageCount() - 1);
                                            }
                                        }

                                        // The map handled the step, so the widget and accumulator
                                        // fallbacks are skipped.
                                        return;
                                    }
                                }
                            }

                            Widget widget = game.widgetAt(game.mouseX, game.mouseY);
                            if (widget == null) {
                                if (direction != 0) {
                                    game.scrollDelta += direction;
                                }
                            } else {
                                int old = widget.scrollPosition;
                                float value = scale != 0.0F ? scale : amount;
                                // The offset moves by value*34, rounded, and is passed to
                                // clamp with bounds 0 and max(0, contentWidth - width); for
                                // example, old 10 and value 1.5 give 51+10 = 61 before clamping.
                                int next = GameClient.clamp(Math.round(value * 34.0F) + old, 0, Math.max(0, widget.contentWidth - widget.width));
                                widget.scrollPosition = next;
                                if (game.dragLock != 0) {
                                    // Under a drag lock, the drag offset is moved back by the
                                    // change actually applied after clamping.
                                    game.dragOffset -= next - old;
                                }

                                game.refreshScrollbar();
                            }
                        }
                    }
                }
            } else {
                GameClient game = owner.game;
                int wheelX = game.mouseX;
                int wheelY = game.mouseY;
                JournalPanel journal = game.journal;
                synchronized (journal) {
                    // The layout must still be the journal's current one once the lock is held,
                    // and amount must be finite and nonzero.
                    if (panel == journal.layout && panel.width != 0 && amount != 0.0F && Float.isFinite(amount)) {
                        if (Rect.containsPoint(wheelX, wheelY, panel.modelArea) && journal.model != null) {
                            // Each unit of amount divides the zoom by 1.18: amount 1 gives
                            // zoom*0.847, and amount -2 gives zoom*1.392.
                            journal.setZoom(journal.zoom * (float) Math.pow(1.18F, -amount));
                        } else if (Rect.containsPoint(wheelX, wheelY, panel.content)) {
                            // The scroll distance is amount*32 rounded, so amount 0.5 scrolls by
                            // 16.
                            int delta = Math.round(amount * 32.0F);
                            journal.scroll(delta);
                        }
                    }
                }
            }
        }
    }
}
