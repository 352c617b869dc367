/*
 * Runs one of several pointer updates on the host's view, chosen by kind, and every kind sets the
 * view's mouse position to x and y. Kind 0 starts a scene drag, 1 forwards a mouse move, and 2 and
 * 5 only move the pointer. Kind 3 prepares a panel press, 4 resets and refreshes input, and any
 * other kind resets input.
 */
package app.keyinput;

import app.client.GameClient;
import app.runtime2.SeasonHelper;
import app.loop.GameLoop;

public final class ViewUpdateTask implements Runnable {
    public final int kind; public final GameHost owner; public final int x;
    public final int y;
    public ViewUpdateTask(GameHost host, int x, int y, int kind) { this.kind = kind; this.owner = host; this.x = x; this.y = y; }


    public final void run() {
            switch (kind) {
                case 0: { GameClient client = owner.view;
                    // These are the flags that the non-zero kinds of FlagResetTask clear again.
                    client.sceneDragging = true;
                    client.sceneDragStart = 0.0F;
                    client.mouseX = x;
                    client.mouseY = y;
                    return;
                }
                case 1: { GameLoop loop = owner.view;
                    int x = this.x;
                    int y = this.y;
                    loop.onMouseMove(x, y);
                    loop.mouseX = x;
                    loop.mouseY = y;
                    return;
                }
                case 2: { GameLoop loop = owner.view;
                    loop.mouseX = x;
                    loop.mouseY = y;
                    return;
                }
                case 3: { GameClient client = owner.view;
                    // The pending widget and its arm flags are cleared on every press, so
                    // DragMoveTask never reuses the previous press's widget state.
                    client.pendingWidget = null;
                    client.widgetArmed = false;
                    client.widgetDone = false;

                    // Selection runs only for a ready client outside any menu whose panel is under
                    // the point. hoverIndex is cleared first so that selectAt alone decides it,
                    // and clickState goes back to 0 when selectAt finds no hover target and no
                    // menu is pending.
                    if (SeasonHelper.isReady() && !client.inMenu && !client.isMenuOpen() && client.hitsPanel(x, y)) {
                        client.hoverIndex = -1;
                        client.clickState = 1;
                        client.selectAt(x, y);
                        client.pendingWidget = client.widgetAt(x, y);
                        if (client.hoverIndex < 0 && !client.menuPending) {
                            client.clickState = 0;
                        }

                    }
                    client.mouseX = x;
                    client.mouseY = y;
                    return;
                }
                case 4: { GameClient client = owner.view;
                    client.resetInput();
                    client.mouseX = x;
                    client.mouseY = y;
                    // Input is refreshed after the new position is stored, so the refresh sees x
                    // and y.
                    client.refreshInput();
                    return;
                }
                case 5: { GameLoop loop = owner.view;
                    loop.mouseX = x;
                    loop.mouseY = y;
                    return;
                }
                default: { GameLoop loop = owner.view;
                    loop.resetInput();
                    loop.mouseX = x;
                    loop.mouseY = y;
                    return;
                }
            }
    }
}
