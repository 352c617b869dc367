/*
 * Runs one of three small jobs chosen by kind, and target must match that kind. Kind 0 needs a
 * GameHost and adds value to its scroll position. Kind 1 needs a GameHost and handles the release
 * of key code value. Any other kind needs a ProgressDialog and sets its progress; a mismatched
 * target fails the cast.
 */
package app.keyinput;

import android.app.ProgressDialog;
import app.client.GameClient;
import keybindings.KeyBindings;

public final class ProgressTask implements Runnable {
    public final int kind; public final Object target; public final int value;
    public ProgressTask(Object target, int value, int kind) { this.kind = kind; this.target = target; this.value = value; }

    public final void run() {
            GameClient client;
            switch (kind) {
                case 0: ((GameHost) target).view.scrollPos += value; return;
                case 1: {
                    int code = value;
                    int actionId = 0;
                    // Codes 19 to 22 map to actions 3, 4, 1 and 2. For example, 21 releases action
                    // 1 and then sends its Android key code if toAndroidKeyCode gives one above 0.
                    switch (code) {
                        case 19: actionId = 3; break;
                        case 20: actionId = 4; break;
                        case 21: actionId = 1; break;
                        case 22: actionId = 2; break;
                    }
                    client = ((GameHost) target).view;
                    if (actionId != 0) {
                        client.releaseKey(actionId);
                        int androidCode = GameHost.toAndroidKeyCode(code);
                        if (androidCode > 0) {
                            client.sendKey(androidCode);
                        }
                    } else {
                        // Any other code clears every changed binding on that code and marks its
                        // action as not held; only when none matched is the code sent on as an
                        // Android key.
                        KeyBindings.loadBindings();
                        boolean found = false;
                        for (int i = 0; i < KeyBindings.actionCount; i++) {
                            if (KeyBindings.changedFlags[i] && KeyBindings.keyCodes[i] == code) {
                                KeyBindings.changedFlags[i] = false;
                                client.setKeyHeld(KeyBindings.actionIds[i], false);
                                found = true;
                            }
                        }
                        if (!found) {
                            int androidCode = GameHost.toAndroidKeyCode(code);
                            if (androidCode > 0) {
                                client.sendKey(androidCode);
                            }
                        }
                    }
                    return;
                }
                default: ((ProgressDialog) target).setProgress(value); return;
            }
    }
}
