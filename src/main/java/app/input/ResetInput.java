package app.input;

import app.journal.GameClient;
import app.keybindings.KeyBindings;

import java.util.Arrays;

public final class ResetInput implements Runnable {
    public final int action;
    public final ObmedexInputProcessor owner;

    public ResetInput(ObmedexInputProcessor owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                GameClient client = owner.game;
                client.resetState();
                owner.stylusMode = false;
                owner.pointerIndex = 0;
                if (owner.pointerTarget != null) {
                    owner.pointerTarget = null;
                    client.resetInteraction();
                }
                client.clearSelections();
                client.refreshLayout();
                KeyBindings.unbindAll(client);
                for (int i = 1; i <= 4; i++) {
                    client.releaseButton(i);
                }
                int[] keys = client.keyStates;
                if (keys != null) {
                    Arrays.fill(keys, 0);
                }
                owner.lastKeySequence = -1L;
                owner.pendingKeyChar = '\u0000';
                owner.modifierState = 0;
                owner.keyHeld = false;
                owner.repeatCount = 0;
                owner.ctrlPressed = false;
                KeyBindings.pendingTime = -1L;
                break;
            case 1:
                client = owner.game;
                client.resetInteraction();
                client.refreshView();
                break;
            case 2:
                client = owner.game;
                client.resetInteraction();
                client.refreshView();
                break;
            default:
                owner.pointerIndex = 0;
                owner.pointerTarget = null;
                owner.game.resetInteraction();
                break;
        }
    }
}
