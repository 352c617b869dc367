/*
 * Handles releases and list-panel taps, selected by the which code. Code 0 passes the point and
 * action straight to dispatchWidget. Code 1 handles a release on the active paged list layout and
 * acts on a cell only when the release and the press fall on the same cell. Any other code ends a
 * pointer gesture begun by PointerDown; there the fields are reused, with x holding the pointer
 * number and y and action holding the release position. A gesture click fires only for pointer 0,
 * only when the gesture never moved past the slop, and only when the release hits the same layer
 * or map as the press. The interaction is always reset and the position stored afterwards.
 */
package app.input;

import app.base.Enums;
import app.journal.GameClient;
import app.journal.PagedListLayout;
import app.render2.Camera;
import app.worldmap.WorldMap;
import entries.ListEntry;

import java.util.List;

public final class PointerUp implements Runnable {
   public final ObmedexInputProcessor owner;
   public final int x;
   public final int y;
   public final int action;
   public final int which;

   public PointerUp(ObmedexInputProcessor owner, int x, int y, int action, int which) {
      this.which = which;
      this.owner = owner;
      this.x = x;
      this.y = y;
      this.action = action;
   }

   @Override
   public final void run() {
      switch (which) {
         case 0:
            this.owner.game.dispatchWidget(this.x, this.y, this.action);
            break;
         case 1: {
            ObmedexInputProcessor owner = this.owner;
            int x = this.x;
            int y = this.y;
            int action = this.action;
            GameClient game = owner.game;
            // In this case x must equal pressedPointerId; any other release is ignored without
            // touching the layout.
            if (x != game.pressedPointerId) {
               return;
            }

            PagedListLayout layout = game.pressedLayout;
            if (layout != null) {
               // Cell handling runs only when the layout's type matches the current type, but the
               // layout is refreshed either way.
               if (layout.type == game.currentType()) {
                  game.dispatchWidget(x, y, action);
                  // While the menu is open but not latched, the camera yaw and zoom are put back
                  // to the saved values; applyCamera runs only if one of them differs.
                  if (game.menuOpen) {
                     if (!game.menuLatched) {
                        if (Camera.yaw != game.savedYaw || Camera.cameraZoom != game.savedZoom) {
                           Camera.yaw = game.savedYaw;
                           Camera.cameraZoom = game.savedZoom;
                           GameClient.applyCamera();
                        }
                     }
                  } else if (!game.layoutFrozen) {
                     // Here y and action are the two coordinates of the release, compared against
                     // pressX and pressY; type 10 cells also need the same item index, taken from
                     // the vertical coordinate of each point.
                     int typeThere = PagedListLayout.cellTypeAt(layout, y, action);
                     // Only acts when the release is on the same cell as the press
                     if (typeThere == PagedListLayout.cellTypeAt(layout, game.pressX, game.pressY)
                           && (typeThere != 10
                           || PagedListLayout.getItemIndexAt(layout, action) == PagedListLayout.getItemIndexAt(layout, game.pressY))) {
                        // The switch is on the value Enums.ordinal returns for the cell type, not on the
                        // type itself.
                        switch (Enums.ordinal(typeThere)) {
                           case 1:
                              game.panelOpen = true;
                              break;
                           case 2:
                              game.menuLatched = true;
                              // Latching saves the current yaw and zoom, which the unlatched-menu
                              // path above and case 12 later restore.
                              game.savedYaw = Camera.yaw;
                              game.savedZoom = Camera.cameraZoom;
                              break;
                           case 4:
                              game.panelOpen = false;
                              break;
                           case 5:
                           case 6:
                              if (game.toggleState != (typeThere == 7)) {
                                 game.toggleState = typeThere == 7;
                                 game.selectedPage = 0;
                              }
                              break;
                           case 7:
                              game.selectedPage = layout.page - 1;
                              break;
                           case 8:
                              game.selectedPage = layout.page + 1;
                              break;
                           case 9:
                              // Alternate items are indexed from the end: with 5 alternates, slot
                              // 0 selects the entry at index 4.
                              int slot = PagedListLayout.getItemIndexAt(layout, action);
                              if (layout.useAlternateItems) {
                                 List alternates = layout.alternateItems;
                                 game.selectedName = (String) alternates.get(alternates.size() - 1 - slot);
                              } else {
                                 game.selectedId = ((ListEntry) layout.items.get(slot)).id;
                              }
                              break;
                           case 10:
                              // Only the saved camera values change here; the live camera moves
                              // when a later branch restores them.
                              game.savedYaw = 5000;
                              game.savedZoom = 1000;
                              break;
                           case 11:
                              if (game.canClose()) {
                                 game.menuLatched = false;
                                 game.refreshLayout();
                              }
                              break;
                           case 12:
                              // Restores the saved camera first, then opens the panel, and
                              // unlatches the menu only if canClose allows it.
                              if (Camera.yaw != game.savedYaw || Camera.cameraZoom != game.savedZoom) {
                                 Camera.yaw = game.savedYaw;
                                 Camera.cameraZoom = game.savedZoom;
                                 GameClient.applyCamera();
                              }

                              game.panelOpen = true;
                              if (game.canClose()) {
                                 game.menuLatched = false;
                                 game.refreshLayout();
                              }
                              break;
                           default:
                              break;
                        }
                     }
                  }
               }

               game.refreshLayout();
            }
            break;
         }
         default: {
            ObmedexInputProcessor owner = this.owner;
            // stylusMode is cleared for every release on this path, before any other check.
            owner.stylusMode = false;
            int pointer = this.x;
            int px = this.y;
            int py = this.action;
            GameClient game = owner.game;
            if (pointer == 0 && owner.pointerIndex != 0) {
               // A layer click needs an undragged gesture and the same layer under the release as
               // under the press; pointerIndex is cleared either way.
               if (!owner.dragging && !owner.isBeyondSlop(px, py)) {
                  int up = game.hitTestLayer(px, py);
                  if (owner.pointerIndex == up) {
                     game.dispatchClick(px, py, pointer, false);
                  }
               }

               owner.pointerIndex = 0;
            } else if (pointer == 0 && owner.pointerTarget != null) {
               WorldMap held = owner.pointerTarget;
               // The map target is cleared before the checks, so the gesture ends even when no
               // click fires.
               owner.pointerTarget = null;
               if (!owner.dragging && !owner.isBeyondSlop(px, py)) {
                  WorldMap map = GameClient.activeWorldMap();
                  // This is the same map test as on press, so a click fires only if the release
                  // resolves to the same map and is not over an overlay.
                  WorldMap up = !game.inputBlocked && game.dragLock == 0 && map != null && map.isInsideMap(px, py) ? map : null;
                  if (held == up && !game.isOverOverlay(px, py)) {
                     game.dispatchClick(px, py, pointer, false);
                  }
               }
            }

            game.resetInteraction();
            game.mouseX = px;
            game.mouseY = py;
         }
      }
   }
}
