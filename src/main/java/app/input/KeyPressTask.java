/*
 * Runs one of four key or wheel actions, chosen by the isDown value given at construction. Kinds 0
 * and 2 end the pending press when keyCode matches pressedPointerId. Kind 1 adds a wheel delta to
 * scrollDelta. Any other value handles a key release. That release clears the key's modifier bit
 * from repeatCount, turns arrow keys into moveDirection calls, and otherwise clears matching
 * pending key bindings before releasing the mapped legacy key.
 */
package app.input;

import app.journal.GameClient;
import app.keybindings.KeyBindings;

public final class KeyPressTask implements Runnable {
    public final int kind;

    public final ObmedexInputProcessor client;
    /**
     * For kind 1 this holds the wheel delta rather than a key code.
     */
    public final int keyCode;

    public KeyPressTask(ObmedexInputProcessor uiClient, int awtKey, int isDown) {
        this.kind = isDown;
        this.client = uiClient;
        this.keyCode = awtKey;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 0:
                {
                    GameClient gc = this.client.game;
                    if (this.keyCode == gc.pressedPointerId) gc.releasePress();
                    break;
                }
            case 1:
                {
                    ObmedexInputProcessor uiClient = this.client;
                    int wheelDelta = this.keyCode;
                    GameClient state = uiClient.game;
                    // The wheel is ignored while chat is open and has focus, and while the
                    // modifier key is held.
                    if ((!state.isChatOpen() || !state.isChatFocused())
                            && !uiClient.game.isKeyHeld(GameClient.modifierKey))
                        uiClient.game.scrollDelta += wheelDelta;
                    break;
                }
            case 2:
                {
                    GameClient gc = this.client.game;
                    if (this.keyCode == gc.pressedPointerId) gc.releasePress();
                    break;
                }
            default:
                ObmedexInputProcessor uiClient = this.client;
                int awtKey = this.keyCode;
                // This key with ctrlPressed set only clears the flag; nothing else is released.
                if (awtKey == 111 && uiClient.ctrlPressed) {
                    uiClient.ctrlPressed = false;
                } else {
                    int digitalDir;
                    // Clearing with the complement leaves every other bit of repeatCount as it
                    // was.
                    uiClient.repeatCount &= ~ObmedexInputProcessor.modifierBit(awtKey);
                    // Directional key codes 19-22 map to movement directions
                    digitalDir =
                            switch (awtKey) {
                                case 21 -> 1;
                                case 22 -> 2;
                                case 19 -> 3;
                                case 20 -> 4;
                                default -> 0;
                            };
                    GameClient state = uiClient.game;
                    if (digitalDir != 0) {
                        state.releaseButton(digitalDir);
                        int legacyCode = ObmedexInputProcessor.mapKeyCode(awtKey);
                        // A legacyCode of 0 or less means there is no legacy key to release.
                        if (legacyCode > 0) state.releaseKey(legacyCode);
                    } else {
                        // Bindings are loaded before the arrays below are read.
                        KeyBindings.loadBindings();
                        boolean kbActionFired = false;
                        // The loop does not stop at the first match, so every pending action bound
                        // to this key is cleared.
                        for (int ai = 0; ai < KeyBindings.actionCount; ai++) {
                            if (KeyBindings.pendingChanged[ai]
                                    && KeyBindings.keyCodes[ai] == awtKey) {
                                KeyBindings.clearBindingFlag(ai, state);
                                kbActionFired = true;
                            }
                        }
                        // The legacy release still happens when no binding fired, and always for
                        // keys with a modifier bit, even if a binding matched.
                        if (!kbActionFired
                                || ObmedexInputProcessor.modifierBit(awtKey) != 0) {
                            int legacyCode = ObmedexInputProcessor.mapKeyCode(awtKey);
                            if (legacyCode > 0) state.releaseKey(legacyCode);
                        }
                    }
                }
        }
    }
}
