/*
 * Resets input state on the host's client, with kind choosing how far the reset goes.
 */
package app.keyinput;

import app.client.GameClient;
import java.util.Arrays;
import keybindings.KeyBindings;

public final class ResetBindingsTask implements Runnable {
    public final int kind; public final GameHost owner;
    public ResetBindingsTask(GameHost host, int kind) { this.kind = kind; this.owner = host; }


    public final void run() {
            int i;
            switch (kind) {
                // Kind 0 is the full reset. It clears bindings and changed flags, releases actions
                // 1 to 4, and zeroes held keys when that array exists. It also clears the host
                // sequence, multiTouch and pendingValue, so KeyTypedTask stops dropping or
                // skipping keys based on old state.
                case 0: { GameHost host;
                    GameClient client;
                    host = owner;
                    client = host.view;
                    client.resetBindings();
                    KeyBindings.clearChangedFlags(client);
                    for (i = 1; i <= 4; i++) {
                        client.releaseKey(i);
                    }

                    if (client.heldKeys != null) {
                        Arrays.fill(client.heldKeys, 0);
                    }

                    host.lastSequence = -1L;
                    host.multiTouch = false;
                    KeyBindings.pendingValue = -1L;
                    return;
                }
                case 1: { GameClient client = owner.view;
                    client.resetInput();
                    client.refreshInput();
                    return;
                }
                // Kinds 1 and 2 both reset and then refresh input; any other kind only resets.
                case 2: { GameClient client = owner.view;
                    client.resetInput();
                    client.refreshInput();
                    return;
                }
                default: { owner.view.resetInput();
                    return;
                }
            }
    }
}
