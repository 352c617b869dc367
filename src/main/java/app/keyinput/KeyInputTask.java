/*
 * Handles one captured key event against the handler's GameClient, in a fixed order: screenshot
 * keys, a pending rebind capture, arrow-key camera panning, then lookup in the KeyBindings action
 * tables. Keys that match no action, or that are kept for chat input, are converted by
 * InputHandler.toAndroidKeyCode and passed to dispatchKey. Static flags in GameClient and
 * KeyBindings steer each branch, and several handled paths store the event timestamp in
 * KeyBindings.pendingValue. The down flag is read only for the screenshot check, so every later
 * step runs for presses and releases alike.
 */
package app.keyinput;

import app.client.GameClient;
import app.client.WidgetDefinition;
import app.buffer.OffsetTable;
import keybindings.KeyBindings;

public final class KeyInputTask implements Runnable {

    public final InputHandler handler;
    public final int keyCode;
    public final long timestamp;
    public final boolean down;

    public KeyInputTask(InputHandler handler, int keyCode, long timestamp, boolean down) {
        this.handler = handler;
        this.keyCode = keyCode;
        this.timestamp = timestamp;
        this.down = down;
    }

    @Override
    public final void run() {
        InputHandler handler = this.handler;
        int keyCode = this.keyCode;
        long timestamp = this.timestamp;
        boolean down = this.down;

        // Zero means the key is not an arrow; 1 to 4 stand for left, right, up and down as set in
        // the switch below.
        int panDirection = 0;
        GameClient client = handler.view;

        // Only key-down events with the client-wide flag set reach this, and only key codes 47 and
        // 120 trigger it. No return follows, so the same key still goes through every step below.
        if (GameClient.screenshotAllowed && down) {
            if (keyCode == 47 || keyCode == 120) {
                // The request flag is set only when both the bridge instance and the loader state
                // exist; otherwise the user sees a message instead.
                if (GdxBridge.instance != null && OffsetTable.loaderState != null) {
                    GdxBridge.screenshotRequested = true;
                } else {
                    client.showMessage("Screenshot capture is currently unavailable.");
                }
            }
        }

        // While a rebind is pending, the key becomes the new binding and nothing else handles it.
        // A timestamp of zero or less is stored as -1.
        if (KeyBindings.pendingAction >= 0) {
            KeyBindings.bindPendingKey(keyCode, handler.view);
            KeyBindings.pendingValue = timestamp <= 0L ? -1L : timestamp;
            return;
        }

        // arrow keys
        switch (keyCode) {
            case 21: // left
                panDirection = 1;
                break;
            case 22: // right
                panDirection = 2;
                break;
            case 19: // up
                panDirection = 3;
                break;
            case 20: // down
                panDirection = 4;
                break;
        }

        // With a menu open, the client gets the first chance through tryPanCamera; a true result
        // consumes the key.
        if (panDirection != 0) {
            GameClient panClient = handler.view;

            boolean panned = false;
            if (panDirection >= 1 && panDirection <= 4 && panClient.isMenuOpen()) {
                panned = panClient.tryPanCamera(panDirection) ? true : false;
            }
            
            if (panned) {
                return;
            }
        }

        // If the menu did not take the arrow, the camera pans only when game keys are enabled.
        // Otherwise the check below forwards the arrow as an Android key code.
        if (panDirection != 0 && GameClient.gameKeysEnabled) {
            handler.view.panCamera(panDirection);
            return;
        }

        GameClient shortcutClient = handler.view;
        // The binding tables must be loaded before keyCodes, actionIds and the other per-action
        // arrays are read.
        KeyBindings.ensureLoaded();

        if (shortcutClient == null || keyCode < 0 || !GameClient.gameKeysEnabled || shortcutClient.isMenuOpen()) {
            int androidKeyCode = InputHandler.toAndroidKeyCode(keyCode);
            // This filter appears four times: only positive converted codes other than 8, 9, 10
            // and 127 are dispatched, and any other key is dropped.
            if (androidKeyCode > 0 && androidKeyCode != 8 && androidKeyCode != 9 && androidKeyCode != 10 && androidKeyCode != 127) {
                handler.view.dispatchKey(androidKeyCode, 0, 0);
            }
            return;
        }

        // An index of -1 means no spell or item is selected; any selection or item use counts as a
        // current item.
        boolean hasCurrentItem = shortcutClient.usingItem || shortcutClient.selectedObject != null || shortcutClient.selectedSpell != -1 || shortcutClient.selectedItemIndex != -1;
        boolean shortcutsEnabled = GameClient.shortcutsEnabled;
        boolean chatActive = shortcutClient.isChatInputOpen() || shortcutClient.chatInputActive || shortcutClient.chatInputLength != 0;

        // typing keys (letters, digits, space, punctuation) stay with the chat input while it is active
        if (shortcutsEnabled && (hasCurrentItem || ((keyCode < 29 || keyCode > 54) && (keyCode < 7 || keyCode > 16) && keyCode != 62 && (keyCode < 69 || keyCode > 76)) || !chatActive)) {
            // keyCodes, actionIds, menuActions, widgetIds and changedFlags are parallel arrays
            // indexed by action index, with actionCount entries in use.
            int[] keyBinds = KeyBindings.keyCodes;
            int limit = KeyBindings.actionCount;
            int actionIndex = -1;
            
            // With a current item, magic actions bound to this key take priority, and the lowest
            // matching index wins.
            if (shortcutClient.usingItem || shortcutClient.selectedObject != null || shortcutClient.selectedSpell != -1 || shortcutClient.selectedItemIndex != -1) {
                for (int i = 0; i < limit; i++) {
                    if (KeyBindings.isMagicAction(i) && keyBinds[i] == keyCode) {
                        actionIndex = i;
                        break;
                    }
                }
            }
            
            // Otherwise the lowest-indexed non-magic action bound to the key is used.
            if (actionIndex < 0) {
                for (int i = 0; i < limit; i++) {
                    if (!KeyBindings.isMagicAction(i) && keyBinds[i] == keyCode) {
                        actionIndex = i;
                        break;
                    }
                }
            }
            
            if (actionIndex < 0) {
                int androidKeyCode = InputHandler.toAndroidKeyCode(keyCode);
                if (androidKeyCode > 0 && androidKeyCode != 8 && androidKeyCode != 9 && androidKeyCode != 10 && androidKeyCode != 127) {
                    handler.view.dispatchKey(androidKeyCode, 0, 0);
                }
                return;
            }
            
            int actionId = KeyBindings.actionIds[actionIndex];
            if (KeyBindings.isMagicAction(actionIndex) && !hasCurrentItem) {
                int androidKeyCode = InputHandler.toAndroidKeyCode(keyCode);
                if (androidKeyCode > 0 && androidKeyCode != 8 && androidKeyCode != 9 && androidKeyCode != 10 && androidKeyCode != 127) {
                    handler.view.dispatchKey(androidKeyCode, 0, 0);
                }
                return;
            }
            // Actions 30 to 37 mark their binding as changed, open the matching panel and store
            // the timestamp, then return before the shared timestamp line at the end.
            if (actionId >= 30 && actionId <= 37) {
                KeyBindings.changedFlags[actionIndex] = true;
                shortcutClient.setPanelOpen(actionId, true);
                KeyBindings.pendingValue = timestamp <= 0L ? -1L : timestamp;
                return;
            }
            
            int actionValue = KeyBindings.menuActions[actionIndex];
            int targetId = KeyBindings.widgetIds[actionIndex];
            
            // Actions 1 to 14 map to sidebar tabs 0 to 13, so action 5 opens tab 4; the flag is
            // true unless the camera mode is 1.
            if (actionId >= 1 && actionId <= 14) {
                shortcutClient.setSidebarTab(actionId - 1, GameClient.getCameraMode() != 1);
            } else if (actionId >= 20 && actionId <= 25) {
                int optionIndex = actionId - 20;
                // A selected spell takes precedence over a selected item index.
                int itemIndex = shortcutClient.selectedSpell != -1 ? shortcutClient.selectedSpell : shortcutClient.selectedItemIndex;
                
                // Option 0 cancels item use by sending action 679, unless the item is locked.
                // Options 1 to 5 are resolved through resolveSpellOption with index optionIndex -
                // 1, so action 23 asks for index 2.
                if (optionIndex == 0) {
                    if (shortcutClient.usingItem && !shortcutClient.itemLocked) {
                        shortcutClient.sendAction(679, 0);
                        shortcutClient.usingItem = false;
                    }
                } else {
                    int option = GameClient.resolveSpellOption(itemIndex, optionIndex - 1, new int[]{0}, 0);
                    // Only a positive resolved option is sent, as action 315, and only then does
                    // item use end.
                    if (option > 0) {
                        shortcutClient.sendAction(315, option);
                        shortcutClient.usingItem = false;
                    }
                }
            } else if (actionId == 50) {
                // Only the first friendCount names are searched, and a name must match exactly.
                if (shortcutClient.pendingFriendName != null) {
                    int friendIndex = -1;
                    for (int i = 0; i < shortcutClient.friendCount; i++) {
                        if (shortcutClient.pendingFriendName.equals(shortcutClient.friendNames[i])) {
                            friendIndex = i;
                            break;
                        }
                    }
                    
                    // Opens name entry in chat mode 3 with empty input, so the next typed text
                    // goes to that prompt.
                    GameClient.nameEntryRequested = true;
                    shortcutClient.chatInputLength = 0;
                    shortcutClient.chatInputActive = true;
                    shortcutClient.chatText = "";
                    shortcutClient.chatMode = 3;
                    
                    if (friendIndex >= 0) {
                        shortcutClient.friendNameHash = shortcutClient.friendNameHashes[friendIndex];
                        shortcutClient.friendName = shortcutClient.friendNames[friendIndex];
                    } else {
                        // base-37 encoding of the first 13 characters of the name
                        long value = 0L;
                        String name = shortcutClient.pendingFriendName;
                        // Letters map to 1 to 26 in either case and digits to 27 to 36. Any other
                        // character has already multiplied the value by 37, so it leaves a zero
                        // digit. For example, "ab" gives 1*37+2 = 39, while "a b" gives 1*37*37+2
                        // = 1371.
                        for (int i = 0; i < name.length() && i < 13; i++) {
                            int c = name.charAt(i);
                            value *= 37L;
                            if (c >= 65 && c <= 90) {
                                c -= 64;
                            } else if (c >= 97 && c <= 122) {
                                c -= 96;
                            } else if (c >= 48 && c <= 57) {
                                c -= 21;
                            } else {
                                continue;
                            }
                            value += c;
                        }
                        
                        // strip trailing zero digits
                        long temp;
                        // Dividing out factors of 37 removes trailing zero digits, so "a " gives
                        // 37 and then 1. A value of 0 stays 0.
                        for (temp = value; temp % 37L == 0L && temp != 0L; temp /= 37L) {
                        }
                        
                        shortcutClient.friendNameHash = temp;
                        shortcutClient.friendName = shortcutClient.pendingFriendName;
                    }
                }
            } else if (actionId == 51) {
                // With no interface open, interfaceMode not 1 and no spell or item selected, the
                // key opens tab 10; otherwise it closes all interfaces.
                if (shortcutClient.interfaceMode != 1 && shortcutClient.openMainInterface == -1 && shortcutClient.openOverlayInterface == -1 && shortcutClient.openChatboxInterface == -1 && shortcutClient.selectedSpell == -1 && shortcutClient.selectedItemIndex == -1) {
                    shortcutClient.setSidebarTab(10, GameClient.getCameraMode() != 1);
                } else {
                    shortcutClient.closeAllInterfaces();
                }
            } else if (actionId == 100) {
                shortcutClient.openOptionsMenu();
            } else if (actionValue > 0 && targetId >= 0) {
                if (actionId == 107) {
                    WidgetDefinition widgetDefinition = targetId < WidgetDefinition.widgets.length ? WidgetDefinition.widgets[targetId] : null;
                    if (widgetDefinition != null && widgetDefinition.variant != 2) {
                        actionValue = 315;
                    }
                }
                shortcutClient.sendAction(actionValue, targetId);
            }
            // Reached by every matched action that did not return early, including ones whose
            // conditions did nothing.
            KeyBindings.pendingValue = timestamp <= 0L ? -1L : timestamp;
        } else {
            // Typing keys held back for active chat input are forwarded as Android key codes under
            // the same filter.
            int androidKeyCode = InputHandler.toAndroidKeyCode(keyCode);
            if (androidKeyCode > 0 && androidKeyCode != 8 && androidKeyCode != 9 && androidKeyCode != 10 && androidKeyCode != 127) {
                handler.view.dispatchKey(androidKeyCode, 0, 0);
            }
        }
    }
}
