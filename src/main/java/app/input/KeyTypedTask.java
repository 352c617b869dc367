/*
 * Processes one typed character. It may first log the character, then drops a typed event whose
 * timestamp matches an already handled key press, and ignores input while a drag or map mark is
 * active. After that the character either completes a pending key binding capture or is typed into
 * the game. A timestamp of 0 or less skips the duplicate check entirely.
 */
package app.input;

import app.journal.GameClient;
import app.keybindings.KeyBindings;
import app.welbelio.WelbeLio;

public final class KeyTypedTask implements Runnable {
    public final ObmedexInputProcessor client;
    public final int key;
    public final long timestamp;
    public final int modifiers;
    public final int count;

    public KeyTypedTask(
            ObmedexInputProcessor uiClient,
            int key,
            long timestamp,
            int modifiers,
            int count) {
        this.client = uiClient;
        this.key = key;
        this.timestamp = timestamp;
        this.modifiers = modifiers;
        this.count = count;
    }

    @Override
    public void run() {
        ObmedexInputProcessor uiClient = this.client;
        int key = this.key;
        long timestamp = this.timestamp;
        int modifiers = this.modifiers;
        int count = this.count;
        // Logging needs both debug flags and some text context to be active, or key 10 or 13.
        if (GameClient.inputDebug && WelbeLio.enabled) {
            if (uiClient.game.isNormalChat()
                    || uiClient.game.promptVisible
                    || uiClient.game.inputDialogId != 0
                    || uiClient.game.hasTextInput()
                    || key == 10
                    || key == 13) {
                WelbeLio.recordEvent(
                        "input.key.typed",
                        WelbeLio.describeChar(key)
                                + " inputDialog="
                                + uiClient.game.inputDialogId
                                + " prompt="
                                + uiClient.game.promptVisible
                                + " normalChat="
                                + uiClient.game.isNormalChat());
            }
        }

        if (timestamp <= 0L) {
            int[] acts = KeyBindings.actionKeys;
        } else {
            // Skip the typed event that belongs to an already handled key press
            long pendingTime = KeyBindings.pendingTime;
            // A matching timestamp uses up the marker and drops this event.
            if (pendingTime == timestamp) {
                KeyBindings.pendingTime = -1L;
                return;
            }
            // A later event clears a stale marker so it cannot swallow some future event.
            if (pendingTime > 0L && timestamp > pendingTime)
                KeyBindings.pendingTime = -1L;
        }
        if (uiClient.game.pendingDrag != null
                || uiClient.game.journal.layout != null) return;

        // While a binding is being captured, a character below 128 is converted to a key code. If
        // no code exists, the capture is cancelled and a message is shown.
        if (KeyBindings.pendingKeyIndex >= 0) {
            int kc =
                    key < 128
                            ? ObmedexInputProcessor.charToKeyCode((char) key)
                            : -1;
            // A negative kc, including every key of 128 or more, ends up in the else branch.
            if (kc >= 0) {
                KeyBindings.onKeyPressed(kc, uiClient.game);
            } else {
                KeyBindings.clearPending(uiClient.game);
                uiClient.game.addChatMessage(
                        0, "That key is not supported for key bindings.", "");
            }
        } else if (timestamp > 0L || !uiClient.keyHeld) {
            // Typing needs a positive timestamp or no key held; a timestamp of 0 or less while
            // keyHeld is set is dropped. For ASCII keys the call passes modifiers and count, not
            // the key itself.
            if (key < 128) {
                uiClient.game.typeKey(modifiers, count, 0);
            } else if (uiClient.game.acceptsTextInput())
                // Non-ASCII characters are passed offset past the Unicode range
                uiClient.game.typeKey(
                        0, 0x110000 + key, 0);
        }
    }
}
