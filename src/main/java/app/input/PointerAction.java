/*
 * Carries one pointer event, picked by the action code, onto the client and updates its pointer
 * state. Code 0 starts press timing; 1 handles a drag; 2 and any unknown code just record the
 * position; 3 recomputes hover and the placement preview; 4 resets the interaction before
 * recording the position and refreshing the view. Drags read the gesture state that PointerDown
 * leaves on ObmedexInputProcessor (pointerIndex, pointerTarget, stylusMode, dragging), so the press
 * must be handled first. Most branches end by storing the position in mouseX and mouseY for later
 * handlers.
 */
package app.input;

import app.journal.GameClient;
import app.journal.Widget;
import app.runtime2.SeasonHelper;
import com.alrevia.obmedex.client.render.terrain.GlStateCache;

import java.util.List;

public final class PointerAction implements Runnable {
    public final ObmedexInputProcessor owner;
    public final int x;
    public final int y;
    public final int action;

    public PointerAction(ObmedexInputProcessor owner, int x, int y, int action) {
        this.action = action;
        this.owner = owner;
        this.x = x;
        this.y = y;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0: {
                ObmedexInputProcessor owner = this.owner;
                int x = this.x;
                int y = this.y;
                // In stylus mode, press timing is not started and the position is not stored here.
                if (!owner.game.hasMode(GameClient.MODE_STYLUS)) {
                    GameClient game = owner.game;
                    game.pressTracking = true;
                    game.pressDuration = 0.0F;
                    game.mouseX = x;
                    game.mouseY = y;
                }
                break;
            }
            case 1: {
                ObmedexInputProcessor owner = this.owner;
                int x = this.x;
                int y = this.y;
                if (owner.pointerIndex != 0) {
                    // dragging is sticky: once a move leaves the slop area it stays true for the
                    // rest of the gesture, even if the pointer comes back.
                    if (owner.dragging |= owner.isBeyondSlop(x, y)) {
                        owner.game.dragPointer(x, y);
                    }
                } else if (owner.pointerTarget != null) {
                    // A press that began on the world map forwards drags only while that map is
                    // still the active one.
                    if ((owner.dragging |= owner.isBeyondSlop(x, y))
                            && owner.pointerTarget == GameClient.activeWorldMap()) {
                        owner.game.dragPointer(x, y);
                    }
                } else if (owner.game.hasMode(GameClient.MODE_STYLUS)) {
                    if (owner.stylusMode) {
                        owner.game.dragPointer(x, y);
                    }
                } else if (!owner.stylusMode && !owner.game.isOverOverlay(x, y)) {
                    owner.game.dragPointer(x, y);
                }
                // The position is stored after every branch, whether or not a drag was forwarded.
                GameClient game = owner.game;
                game.mouseX = x;
                game.mouseY = y;
                break;
            }
            case 2: {
                GameClient game = owner.game;
                game.mouseX = x;
                game.mouseY = y;
                break;
            }
            case 3: {
                ObmedexInputProcessor owner = this.owner;
                int x = this.x;
                int y = this.y;
                if (!owner.game.hasMode(GameClient.MODE_STYLUS)) {
                    GameClient game = owner.game;
                    Widget placement = null;
                    // All hover outputs are cleared first, so any path that skips the block below
                    // leaves no stale hover from the previous move.
                    game.hoveredWidget = null;
                    game.placementWidget = null;
                    game.hoveredItemId = -1;
                    game.hoverHighlighted = false;
                    game.hoverPressed = false;
                    List states = GlStateCache.capsSummary;
                    if (SeasonHelper.isReady() && !game.inputBlocked && !game.isHoverSuppressed()
                            && game.canHoverAt(x, y)) {
                        game.hoverTargetId = -1;
                        game.hoverState = 1;
                        int itemId = game.selectedItemId;
                        // The preview flag is set only for the span of updateHover; the finally
                        // clears it even if updateHover throws.
                        game.previewingPlacement = itemId == 59300 || itemId == 59500 && game.alternatePlacement;
                        try {
                            game.updateHover(x, y);
                        } finally {
                            game.previewingPlacement = false;
                        }
                        game.hoveredWidget = game.widgetAt(x, y);
                        int currentItemId = game.selectedItemId;
                        // placementWidget is recomputed only for item 37000; for other items it
                        // stays null from the reset above.
                        if (currentItemId == 37000) {
                            if (!game.placementBusy && !game.placementLocked
                                    && game.lastPlacedItemId != currentItemId) {
                                Widget held = game.heldWidget();
                                if (GameClient.isPlaceable(held)) {
                                    game.prepareGrid();
                                    // The grid origin is requested with 4, 4 and the held widget,
                                    // and a placement cell is kept only if the held widget fits
                                    // there at the pointer.
                                    int[] origin = game.gridOrigin(4, 4, held);
                                    if (GameClient.fitsAt(origin[0], origin[1], x, y, held)) {
                                        placement = GameClient.cellAt(origin[0], origin[1], x, y, held);
                                    }
                                }
                            }
                            game.placementWidget = placement;
                        }
                        game.hoveredItemId = game.selectedItemId;
                        // hoverTargetId was set to -1 before updateHover, so a value still below 0
                        // means no target was found; unless hover is pinned, the state then drops
                        // back to 0.
                        if (game.hoverTargetId < 0 && !game.hoverPinned) {
                            game.hoverState = 0;
                        }
                    }
                }
                break;
            }
            case 4: {
                GameClient game = owner.game;
                // The reset comes before the new position is stored, so refreshView sees the
                // cleared interaction at the new point.
                game.resetInteraction();
                game.mouseX = x;
                game.mouseY = y;
                game.refreshView();
                break;
            }
            default: {
                GameClient game = owner.game;
                game.mouseX = x;
                game.mouseY = y;
                break;
            }
        }
    }
}
