/*
 * Handles a pointer press and decides whether it becomes an immediate click or the start of a
 * gesture that PointerAction and PointerUp finish. It first clears the previous gesture
 * (pointerIndex and any held map target), and it ignores presses over an overlay. In stylus mode,
 * only buttons 0 and 2 start a press, always as press kind 2. Otherwise, button 0 over the active
 * world map records the map as pointerTarget; if there is no such map, a layer is hit-tested into
 * pointerIndex.
 */
package app.input;

import app.journal.GameClient;
import app.worldmap.WorldMap;
import app.welbelio.WelbeLio;

public final class PointerDown implements Runnable {
    public final ObmedexInputProcessor owner;
    public final int x;
    public final int y;
    public final int button;
    public final boolean secondary;

    public PointerDown(ObmedexInputProcessor owner, int x, int y, int button, boolean secondary) {
        this.owner = owner;
        this.x = x;
        this.y = y;
        this.button = button;
        this.secondary = secondary;
    }

    @Override
    public final void run() {
        ObmedexInputProcessor owner = this.owner;
        int x = this.x;
        int y = this.y;
        int button = this.button;
        boolean secondary = this.secondary;
        boolean stylus = false;
        owner.pointerIndex = 0;
        WorldMap held = owner.pointerTarget;
        WorldMap pressed = null;
        if (held != null) {
            // A map target left from an earlier press is dropped, and its interaction reset,
            // before the new press is judged.
            owner.pointerTarget = null;
            owner.game.resetInteraction();
        }
        if (!owner.game.isOverOverlay(x, y)) {
            if (owner.game.hasMode(GameClient.MODE_STYLUS)) {
                if (button == 0 || button == 2) {
                    stylus = true;
                }
                // stylusMode is overwritten on every stylus press outside an overlay, so a press
                // with any other button turns it off.
                owner.stylusMode = stylus;
                if (stylus) {
                    owner.game.beginPress(x, y, 2);
                }
            } else {
                if (GameClient.inputDebug && WelbeLio.enabled) {
                    WelbeLio.beginCorrelation("input.pointer",
                            "platform=desktop down=" + x + "," + y + " button=" + button + " rightClick=" + secondary,
                            "client5.desktop-pointer-event:jadx/e0/n.java:254");
                }
                if (button == 0) {
                    GameClient game = owner.game;
                    WorldMap map = GameClient.activeWorldMap();
                    // The map is taken only if input is not blocked, no drag lock is set and the
                    // point is inside the map; PointerUp repeats the same test at the release
                    // point.
                    if (!game.inputBlocked && game.dragLock == 0 && map != null && map.isInsideMap(x, y)) {
                        pressed = map;
                    }
                    owner.pointerTarget = pressed;
                    if (pressed == null) {
                        owner.pointerIndex = owner.game.hitTestLayer(x, y);
                    }
                }
                // Nothing to drag: the press is dispatched as a click right away
                if (owner.pointerTarget == null && owner.pointerIndex == 0) {
                    owner.game.dispatchClick(x, y, button, secondary);
                    GameClient game = owner.game;
                    game.mouseX = x;
                    game.mouseY = y;
                } else {
                    // downX and downY record where the gesture began, and dragging starts false,
                    // for the later moves and release to compare against.
                    owner.downX = x;
                    owner.downY = y;
                    owner.dragging = false;
                    owner.game.beginPress(x, y, button);
                }
            }
        }
    }
}
