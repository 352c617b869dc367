/*
 * Runs one of two deferred pointer actions, chosen by a kind that the constructor fixes. Kind 0
 * finishes a touch at a tile position, deciding whether it starts a touch, picks up an item or
 * touches a panel, and then releases the pointer. Kind 1 checks whether a pending drag began and
 * ended in the same screen region, then either sends a drop or cancels the drag. The payload holds
 * a KeyState for kind 0 and a LightBuffer for kind 1. x and y hold either the pointer position or
 * a packed coordinate pair. All state read and written lives on the processor's GameClient.
 */
package app.input;

import app.base.Frustum;
import app.journal.GameClient;
import app.journal.PanelLayout;
import app.render2.LightBuffer;
import app.runtime2.SeasonHelper;
import app.ui.Rect;

import com.alrevia.obmedex.client.render.terrain.GlStateCache;

import java.util.List;

public final class TileUpdateTask implements Runnable {
    /**
     * The constructors set this to 0 or 1 only. Any value other than 0 runs the drop branch.
     */
    public final int kind;

    public final ObmedexInputProcessor client;
    public final Object payload;
    public final int x;
    public final int y;

    public TileUpdateTask(ObmedexInputProcessor uiClient, int tileX, int tileY, KeyState request) {
        this.kind = 0;
        this.client = uiClient;
        this.payload = request;
        this.x = tileX;
        this.y = tileY;
    }

    public TileUpdateTask(ObmedexInputProcessor uiClient, LightBuffer b, int packedStart, int packedEnd) {
        this.kind = 1;
        this.client = uiClient;
        this.payload = b;
        this.x = packedStart;
        this.y = packedEnd;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 0:
                {
                    GameClient state = this.client.game;
                    KeyState request = (KeyState) this.payload;
                    int hoverX = this.x;
                    int hoverY = this.y;
                    // A touch that consumesTouch claims gets no further handling, not even a
                    // pointer release.
                    if (state.isOverOverlay(hoverX, hoverY)) return;

                    boolean controlHeld = state.isKeyHeld(GameClient.modifierKey);
                    // The task acts only when the modifier key state agrees with request.repeat; a
                    // mismatch does nothing. When both are true the pointer is released with code
                    // 2 and no touch flags change.
                    if (controlHeld == request.repeat) {
                        if (controlHeld) {
                            state.releasePointer(hoverX, hoverY, 2);
                        } else {
                            // startTouch is false only for a press that has not moved. Releases
                            // and moved presses count as starting a touch.
                            boolean startTouch = !(request.pressed && !request.moved);
                            boolean handled = true;
                            List terrainStates = GlStateCache.capsSummary;
                            if (SeasonHelper.isReady()) {
                                boolean holdingItem = state.heldItemSlot >= 0;
                                // All four touch flags are cleared before they are worked out
                                // again, so nothing from an earlier touch carries over.
                                state.touchActive = false;
                                state.dragStarted = false;
                                state.touchOnPanel = false;
                                state.draggingItem = false;
                                if (holdingItem || startTouch) {
                                    state.touchActive = true;
                                    if (holdingItem) {
                                        state.draggingItem = true;
                                    } else if (state.focusedWidget == null) {
                                        if (state.isOverPanel(hoverX, hoverY)) {
                                            state.touchOnPanel = true;
                                        } else if (!state.listOpen && !state.menuOpen) {
                                            // Try to pick up an item under the pointer
                                            state.selectMode = 1;
                                            state.selectAt(hoverX, hoverY);
                                            // selectAt decides whether an item was picked up. If
                                            // heldItemSlot stays negative, selectMode goes back to
                                            // 0 so the failed pick does not leave select mode on.
                                            if (state.heldItemSlot >= 0) {
                                                state.draggingItem = true;
                                            } else {
                                                state.selectMode = 0;
                                            }
                                        }
                                    }
                                } else {
                                    handled = false;
                                }
                            } else {
                                handled = false;
                            }
                            // The code is 0 when the request has a callback or the touch was
                            // handled, and 2 otherwise. For example, if SeasonHelper is not ready
                            // and there is no callback, handled is false and 2 is sent.
                            state.releasePointer(
                                    hoverX,
                                    hoverY,
                                    request.callback != null || handled ? 0 : 2);
                        }
                    }
                    break;
                }
            default:
                final LightBuffer buffer = (LightBuffer) this.payload;
                final int packedStart = this.x;
                final int packedEnd = this.y;
                final GameClient gc = this.client.game;
                // The LightBuffer fields are reused here: data holds the Frustum, and lightCount
                // and capacity hold the second packed coordinate pair.
                final Frustum fr = (Frustum) buffer.data;
                final int nodeIndex = buffer.lightCount;
                final int subIndex = buffer.capacity;
                if (fr == null) break;
                // Only a drag that is still the game's pendingDrag, over the same area as
                // dragArea, visible, and with a drop target set is acted on. Otherwise the task
                // does nothing.
                if (fr == gc.pendingDrag
                        && ((Rect) fr.data).sameAs(gc.dragArea)
                        && gc.isAreaVisible((Rect) fr.data)
                        && gc.dropTarget != null) {
                    // The table is built from the current screen size on every run, so regions
                    // follow the screen as it is now.
                    PanelLayout table =
                            new PanelLayout(GameClient.screenWidth, GameClient.screenHeight);
                    int cell = table.hitTest(packedStart, packedEnd);
                    // Start and end must fall in the same region. If they differ, nothing happens
                    // and the drag stays pending.
                    if (cell == table.hitTest(nodeIndex, subIndex)) {
                        // Region -2 or 4 cancels the drag, and any other negative region does
                        // nothing. A non-negative region clears pendingDrag and records the
                        // version and nanoTime before sending the drop.
                        if (cell != -2 && cell != 4) {
                            if (cell >= 0) {
                                gc.pendingDrag = null;
                                gc.droppedVersion = fr.version;
                                gc.dropTime = System.nanoTime();
                                gc.sendDrop(cell + 62648, fr.version, (Rect) fr.data);
                            }
                        } else {
                            gc.cancelDrag();
                        }
                    }
                }
        }
    }
}
