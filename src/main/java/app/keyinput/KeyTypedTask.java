/*
 * Delivers one typed character to the host's view in three steps. It first optionally traces it,
 * then drops duplicates by sequence time. Finally it either binds the character to a pending key
 * action or passes the code and modifiers to handleKey.
 */
package app.keyinput;

import app.welbelio.WelbeLio;
import app.client.GameClient;
import keybindings.KeyBindings;

public final class KeyTypedTask implements Runnable {
    public final GameHost owner;
    public final char ch;
    public final long time;
    public final int code;
    public final char modifiers;

    public KeyTypedTask(GameHost owner, char ch, long time, int code, char modifiers) {
        this.owner = owner;
        this.ch = ch;
        this.time = time;
        this.code = code;
        this.modifiers = modifiers;
    }

    public final void run() {
        GameHost host = owner;
        char ch = this.ch;
        long time = this.time;
        int code = this.code;
        char modifiers = this.modifiers;

        // Only chat, prompt, dialog or newline input is traced, and only when both the client
        // switch and WelbeLio are on.
        if (GameClient.inputTrace && WelbeLio.enabled) {
            GameClient client = host.view;
            if (client.isNormalChat() || client.promptOpen || client.inputDialog != 0 || client.hasDialog() || ch == '\n' || ch == '\r') {
                WelbeLio.recordEvent(
                        "input.key.typed",
                        WelbeLio.describeChar(ch)
                                + " inputDialog=" + host.view.inputDialog
                                + " prompt=" + host.view.promptOpen
                                + " normalChat=" + host.view.isNormalChat());
            }
        }

        if (time <= 0L) {
            int[] actionIds = KeyBindings.actionIds;
        } else {
            // pendingValue holds a sequence already handled. A match such as 42 against time 42
            // clears it and drops this key; a later time such as 50 clears it and goes on; -1
            // never matches a positive time and is left alone.
            long pendingSequence = KeyBindings.pendingValue;
            if (pendingSequence == time) {
                // this key was already handled under the same sequence
                KeyBindings.pendingValue = -1L;
                return;
            } else if (pendingSequence > 0L && time > pendingSequence) {
                KeyBindings.pendingValue = -1L;
            }
        }

        // While an action waits for a key, the character is bound if charToKeyCode maps it to 0 or
        // more; otherwise binding is cancelled with a message to the user.
        if (KeyBindings.pendingAction >= 0) {
            int androidKeyCode = GameHost.charToKeyCode(ch);
            if (androidKeyCode >= 0) {
                KeyBindings.bindPendingKey(androidKeyCode, host.view);
            } else {
                KeyBindings.cancelBinding(host.view);
                host.view.showMessage(0, "That key is not supported for key bindings.", "");
            }
        } else if (time > 0L || !host.multiTouch) {
            host.view.handleKey(code, modifiers, 0);
        }
    }
}
