/*
 * Sets pointer state on the game client in one of two forms, chosen by kind. Kind 0 stores the
 * mouse position and passes a Layout to the journal panel with type 0. Kind 1 records a press on a
 * PagedListLayout, but only on the current page and only when no press is pending. In kind 1 the
 * field names do not match their roles: x holds the pointer id, while y and index hold the press
 * coordinates.
 */
package app.input;

import app.journal.GameClient;
import app.journal.Layout;
import app.journal.PagedListLayout;

public final class PositionSetTask implements Runnable {
    public final int kind;

    public final ObmedexInputProcessor client;
    public final Object payload;
    public final int x;
    public final int index;
    public final int y;

    public PositionSetTask(ObmedexInputProcessor uiClient, int rawX, int rawY, Layout d, int isInside) {
        this.kind = 0;
        this.client = uiClient;
        this.x = rawX;
        this.y = rawY;
        // In this constructor index holds isInside, not a list index.
        this.index = isInside;
        this.payload = d;
    }

    public PositionSetTask(ObmedexInputProcessor uiClient, PagedListLayout s, int rawX, int rawY, int isInside) {
        this.kind = 1;
        this.client = uiClient;
        this.payload = s;
        this.x = rawX;
        this.y = rawY;
        this.index = isInside;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 0:
                {
                    GameClient state = this.client.game;
                    int mouseX = this.x;
                    state.mouseX = mouseX;
                    int mouseY = this.y;
                    state.mouseY = mouseY;
                    Layout d = (Layout) this.payload;
                    // isInside becomes handleTouch's second argument, and the type is always 0 on
                    // this path.
                    int isInside = this.index;
                    state.journal.handleTouch(d, isInside, mouseX, mouseY, 0);
                    break;
                }
            default:
                {
                    GameClient gc = this.client.game;
                    PagedListLayout layout = (PagedListLayout) this.payload;
                    // A press on another page, or one made while pressedPointerId is not -1, is
                    // dropped without touching the mouse position.
                    int page = gc.selectedPage;
                    // Only record the press when it targets the current page and no press is pending
                    if (layout.page == page && gc.pressedPointerId == -1) {
                        // The rawX argument becomes pressedPointerId, while rawY and isInside
                        // become both the press point and the mouse position.
                        gc.pressedLayout = layout;
                        gc.pressedPointerId = this.x;
                        gc.pressX = this.y;
                        gc.pressY = this.index;
                        gc.mouseX = this.y;
                        gc.mouseY = this.index;
                    }
                }
        }
    }
}
