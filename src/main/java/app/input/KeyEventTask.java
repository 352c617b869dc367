/*
 * Turns one queued key press into game input when run, usually on another thread from the one that
 * created it. Key handling goes through a fixed order of handlers. First comes an optional
 * screenshot hotkey, then the back-key chain for dialogs, menus and interfaces, then the journal
 * panel. After that come text editing, the close key, key-binding capture, chat text, focus and
 * camera movement, and remapped action bindings. Anything left is forwarded as a mapped character.
 * Most paths that consume the key end by passing the event time to KeyBindings.setPendingTime. The
 * modifier state and the ctrlPressed flag are kept on the owning ObmedexInputProcessor, so they carry over
 * from one event to the next.
 */
package app.input;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.utils.Clipboard;
import app.journal.GameClient;
import app.journal.JournalPanel;
import app.journal.Widget;
import app.keybindings.KeyBindings;
import app.launcher.ClientBridge;

public final class KeyEventTask implements Runnable {
  /**
   * View whose game client and modifier state every step reads and updates.
   */
  public final ObmedexInputProcessor owner;
  public final int keyCode;
  /**
   * Event time, handed to KeyBindings.setPendingTime on most paths that consume the key.
   */
  public final long time;
  /**
   * Characters the key produced; when null, the chat-append step is skipped.
   */
  public final String text;

  public KeyEventTask(ObmedexInputProcessor owner, int keyCode, long time, String text) {
    this.owner = owner;
    this.keyCode = keyCode;
    this.time = time;
    this.text = text;
  }

  @Override
  public final void run() {
    ObmedexInputProcessor owner = this.owner;
    int keyCode = this.keyCode;
    long time = this.time;
    String text = this.text;

    // The modifier bit for this key is ORed into repeatCount, and nothing in this method clears
    // it. As a result, hasModifiers is also true when bits from earlier events are still set.
    owner.repeatCount |= ObmedexInputProcessor.modifierBit(keyCode);
    boolean hasModifiers = (owner.repeatCount != 0);
    GameClient current = owner.game;
    // The hotkey needs the static flag, a modifier and key 47 or 120. Processing does not return
    // here, so the same key still goes through the steps below.
    if (GameClient.screenshotHotkeyEnabled
        && hasModifiers
        && (keyCode == Input.Keys.S || keyCode == Input.Keys.PRINT_SCREEN)) {
      // Request a screenshot from the renderer
      if (FrameRenderer.instance != null
          && Gdx.graphics != null) {
        FrameRenderer.screenshotRequested = true;
      } else {
        current.showMessage(
            "Screenshot capture is currently unavailable.");
      }
    }

    // This block is skipped only for key 111 while ctrlPressed is already set. The else branch
    // always returns, so the code after the block runs only then, or after the dialog or back
    // chain has consumed the key.
    if (keyCode != Input.Keys.ESCAPE || !owner.ctrlPressed) {
      // While a dialog is active, every key is swallowed here, and only key 111 closes the dialog.
      if (owner.game.isConfirmOpen()) {
        if (keyCode == Input.Keys.ESCAPE) {
          owner.game.resetInputDialogs();
        }
      } else if (owner.game.subMenuOpen
          && owner.game.openInterfaceId == 37000
          && (keyCode == Input.Keys.ESCAPE || keyCode == Input.Keys.BACK)) {
        owner.game.subMenuOpen = false;
      } else if (owner.game.optionsMenuOpen
          && owner.game.openInterfaceId == 37000
          && (keyCode == Input.Keys.ESCAPE || keyCode == Input.Keys.BACK)) {
        owner.game.optionsMenuOpen = false;
      } else if (owner.game.openInterfaceId == 37000
          && (keyCode == Input.Keys.ESCAPE || keyCode == Input.Keys.BACK)
          && owner.game.backFromInterface(false)) {
        // back key consumed by the open interface
      } else if ((keyCode == Input.Keys.ESCAPE || keyCode == Input.Keys.BACK)
          && owner.game.backFromPopup(false)) {
        // back key consumed by the open popup
      } else if (owner.game.openInterfaceId == 28000
          && (keyCode == Input.Keys.ESCAPE || keyCode == Input.Keys.BACK)
          && owner.game.backFromInterface(false)) {
        // back key consumed by the open interface
      } else if ((keyCode == Input.Keys.ESCAPE || keyCode == Input.Keys.BACK)
          && owner.game.backFromDialog(false)) {
        // back key consumed by the open dialog
      } else if ((keyCode == Input.Keys.ESCAPE || keyCode == Input.Keys.BACK)
          && (owner.game.backFromList(false) || owner.game.backFromPanel(false))) {
        // back key consumed by the open list or panel
      } else {
        JournalPanel journal = owner.game.journal;
        boolean journalHandled = false;
        // The journal is locked so its layout, model and mode are read and changed as one step.
        synchronized (journal) {
          // When the journal has a layout, every key is consumed, including keys with no case
          // below.
          if (journal.isOpen()) {
            switch (keyCode) {
              case Input.Keys.HOME:
                journal.resetZoom();
                break;
              case Input.Keys.BACK:
                journal.reset();
                break;
              case Input.Keys.NUM_0:
                journal.resetZoom();
                break;
              case Input.Keys.UP:
                // Rotation needs a loaded model and moves 64 units per press along one axis.
                if (journal.model == null) break;
                journal.rotate(0, -64);
                break;
              case Input.Keys.DOWN:
                if (journal.model == null) break;
                journal.rotate(0, 64);
                break;
              case Input.Keys.LEFT:
                if (journal.model == null) break;
                journal.rotate(-64, 0);
                break;
              case Input.Keys.RIGHT:
                if (journal.model == null) break;
                journal.rotate(64, 0);
                break;
              case Input.Keys.TAB:
                if (journal.model == null) {
                  journal.activeMode = 8;
                } else {
                  // Cycle to the next mode, or start over when the current one is not listed
                  boolean found = false;
                  // Moves to the next of the four zoom levels and wraps around: if the current
                  // mode is at index 3, index 0 comes next.
                  for (int i = 0; i < 4; ++i) {
                    if (JournalPanel.zoomLevels[i] != journal.activeMode) continue;
                    journal.activeMode =
                        JournalPanel.zoomLevels[(i + 1) % 4];
                    found = true;
                    break;
                  }
                  if (!found) {
                    journal.activeMode = JournalPanel.zoomLevels[0];
                  }
                }
                break;
              case Input.Keys.SPACE:
                journal.handleAction(journal.activeMode);
                break;
              case Input.Keys.ENTER:
                journal.handleAction(journal.activeMode);
                break;
              case Input.Keys.MINUS:
                journal.handleAction(5);
                break;
              case Input.Keys.EQUALS:
                journal.handleAction(7);
                break;
              case Input.Keys.PLUS:
                journal.handleAction(7);
                break;
              case Input.Keys.PAGE_UP:
                // Scrolls half a viewport per press; a viewport 600 high scrolls by 300.
                journal.scroll(-(journal.layout.content.height / 2));
                break;
              case Input.Keys.PAGE_DOWN:
                journal.scroll(journal.layout.content.height / 2);
                break;
              case Input.Keys.ESCAPE:
                journal.reset();
                break;
              case Input.Keys.NUMPAD_SUBTRACT:
                journal.handleAction(5);
                break;
              case Input.Keys.NUMPAD_ADD:
                journal.handleAction(7);
              default:
                break;
            }
            journalHandled = true;
          }
        }
        if (journalHandled) {
          KeyBindings.setPendingTime(time);
          return;
        }

        // While text is being edited, only key 111, modifier+29 and modifier+50 are acted on.
        // Other keys return without setting the pending time.
        if (owner.game.isEditFocused()) {
          GameClient editor = owner.game;
          if (!editor.isEditFocused()) {
            return;
          }
          if (keyCode == Input.Keys.ESCAPE) {
            editor.stopEditing();
          } else if (hasModifiers && keyCode == Input.Keys.A) {
            editor.selectAll = true;
          } else {
            if (!hasModifiers || keyCode != Input.Keys.V) {
              return;
            }
            ClientBridge activityRef = (ClientBridge) Gdx.app;
            if (activityRef != null) {
              Clipboard cm = activityRef.getClipboard();
              if (cm != null) {
                // Only the first clip item's text is used; an empty clipboard or non-text clip
                // passes null to pasteText.
                editor.pasteText(cm.getContents());
              }
            }
          }
          KeyBindings.setPendingTime(time);
          return;
        }

        // Key 111 closes the topmost layer in this order: context menu, dialogue, overlay or
        // window, sidebar, popup or screen. These returns skip setPendingTime.
        if (keyCode == Input.Keys.ESCAPE) {
          if (owner.game.menuOpen) {
            GameClient menuOwner = owner.game;
            menuOwner.menuOpen = false;
            menuOwner.resetState();
            return;
          }
          if (owner.game.isNpcDialogOpen()) {
            owner.game.backFromDialog(false);
            return;
          }
          if (owner.game.backFromPanel(false)
              || owner.game.backFromInterface(false)) {
            return;
          }
          if (owner.game.sidebarInterfaceId != -1) {
            owner.game.sidebarInterfaceId = -1;
            return;
          }
          if (owner.game.backFromPopup(false)
              || owner.game.backFromList(false)) {
            return;
          }
        }

        // A pending binding index means a key is being captured for rebinding, so the key goes to
        // KeyBindings and nothing else.
        if (KeyBindings.pendingKeyIndex >= 0) {
          KeyBindings.onKeyPressed(keyCode, owner.game);
          KeyBindings.setPendingTime(time);
          return;
        }

        // Typed text is appended to the private-message text when that input is active, otherwise
        // to the chat text.
        if (text != null
            && owner.game.acceptsTextInput()) {
          GameClient chat = owner.game;
          chat.prepareTextInput();
          if (chat.hasTextInput()) {
            chat.setCompositionText(chat.pendingInput + text);
          } else if (chat.acceptsTextInput()) {
            chat.setCompositionText(chat.chatInput + text);
          }

          KeyBindings.setPendingTime(time);
          return;
        }

        // Keys 19, 20, 21 and 22 give directions 3, 4, 1 and 2; every other key leaves 0.
        int direction = 0;
        switch (keyCode) {
          case Input.Keys.UP:
            direction = 3;
            break;
          case Input.Keys.DOWN:
            direction = 4;
            break;
          case Input.Keys.LEFT:
            direction = 1;
            break;
          case Input.Keys.RIGHT:
            direction = 2;
        }

        // Focus navigation takes the direction first, and camera movement gets it only when no
        // focus move happened.
        if (direction != 0) {
          GameClient focusOwner = owner.game;
          if (direction >= 1
              && direction <= 4
              && focusOwner.hasFocusNavigation()
              && focusOwner.moveFocus(direction)) {
            return;
          }
        }

        if (direction != 0
            && GameClient.keyboardControls) {
          owner.game.pressButton(direction);
          return;
        }

        GameClient game = owner.game;
        // Loads the binding tables before keyCodes, actionKeys, menuActions and itemIds are read.
        KeyBindings.loadBindings();
        boolean handled = false;
        if (game != null && keyCode >= 0
            && GameClient.keyboardControls
            && !game.hasFocusNavigation()) {
          boolean loggedIn = GameClient.loggedIn;
          boolean remappable = GameClient.keyRemapEnabled;
          boolean movementKey =
              game.isChatFocused()
              || game.isNpcDialogOpen()
              || game.promptVisible
              || game.inputDialogId != 0;
          // Precedence groups this as remappable && (loggedIn || key outside every listed range ||
          // no text-entry state). So when logged out, a listed key such as 30 pressed while typing
          // skips the bindings and is forwarded as a character below.
          boolean keyBlocked =
              remappable
              && (loggedIn
                  || (keyCode < 29
                      || keyCode > 56)
                  && (keyCode < 7
                      || keyCode > 16)
                  && keyCode != Input.Keys.SPACE
                  && (keyCode < 68
                      || keyCode > 77)
                  && (keyCode < 144
                      || keyCode > 159)
                  && (keyCode < 161
                      || keyCode > 163)
                  || !movementKey);
          if (keyBlocked) {
            int[] keyBindings = KeyBindings.keyCodes;
            boolean searchCamera = GameClient.loggedIn;
            int bindingIndex = -1;
            int bindingCount = KeyBindings.actionCount;
            // Camera bindings take precedence while logged in
            if (searchCamera) {
              for (int idx = 0; idx < bindingCount; ++idx) {
                if (KeyBindings.isCameraAction(idx)
                    && keyBindings[idx] == keyCode) {
                  bindingIndex = idx;
                  break;
                }
              }
            }

            if (bindingIndex < 0) {
              for (int idx = 0; idx < bindingCount; ++idx) {
                if (!KeyBindings.isCameraAction(idx)
                    && keyBindings[idx] == keyCode) {
                  bindingIndex = idx;
                  break;
                }
              }
            }

            if (bindingIndex >= 0) {
              int actionType = KeyBindings.actionKeys[bindingIndex];
              boolean cameraAction = KeyBindings.isCameraAction(bindingIndex);
              if (cameraAction && !loggedIn) {
                handled = false;
              } else {
                handled = true;
                // Action types 30 to 37 are held actions: the binding is marked changed and the
                // action key is set down.
                if (actionType >= 30
                    && actionType <= 37) {
                  KeyBindings.pendingChanged[bindingIndex] = true;
                  game.setActionHeld(actionType, true);
                } else {
                  int menuActionTypeId = KeyBindings.menuActions[bindingIndex];
                  int menuItemId = KeyBindings.itemIds[bindingIndex];
                  if (actionType >= 1
                      && actionType <= 14) {
                    // Types 1 to 14 open tab actionType - 1, so type 3 opens tab 2.
                    game.openTab(
                        actionType - 1,
                        GameClient.getInputMode() != 1);
                  } else if (actionType >= 20
                      && actionType <= 25) {
                    // Types 20 to 25 give slot 0 to 5. With a held item, slot 0 only drops it.
                    // Without one, slot 0 runs action 679, and other slots look up index
                    // actionType - 21 in the overlay container, or in the sidebar when no overlay
                    // is open; type 22 looks up index 1.
                    int invSlot = actionType - 20;
                    if (GameClient.loggedIn) {
                      if (game.heldItemSlot >= 0) {
                        if (invSlot == 0) {
                          game.heldItemSlot = -1;
                          GameClient.needsRedraw = true;
                        }
                      } else {
                        int containerId = game.overlayInterfaceId;
                        if (containerId == -1) {
                          containerId = game.sidebarInterfaceId;
                        }

                        if (invSlot == 0) {
                          if (game.actionPending
                              && !game.actionLocked) {
                            game.sendMessage(679, 0, 0);
                            game.actionPending = false;
                          }
                        } else {
                          int[] modFlag = new int[]{0};
                          int slotItem =
                              GameClient.findSlotItem(
                                  containerId,
                                  actionType - 21,
                                  0,
                                  modFlag);
                          if (slotItem > 0) {
                            game.sendMessage(315, slotItem, 0);
                            game.actionPending = false;
                          }
                        }
                      }
                    }
                  } else if (actionType == 50) {
                    // Opens a private reply to the last sender, taking the stored hash when the
                    // sender is a friend and computing one from the name otherwise.
                    if (game.lastPrivateSender != null) {
                      int targetIndex = -1;

                      for (int idx = 0; idx < game.friendCount; ++idx) {
                        if (game.lastPrivateSender.equals(
                            game.friendNames[idx])) {
                          targetIndex = idx;
                          break;
                        }
                      }

                      GameClient.needsRedraw = true;
                      game.inputDialogId = 0;
                      game.promptVisible = true;
                      game.pendingInput = "";
                      game.inputState = 3;
                      if (targetIndex >= 0) {
                        game.replyTargetHash = game.friendNameHashes[targetIndex];
                        game.replyTargetName = game.friendNames[targetIndex];
                      } else {
                        String sender = game.lastPrivateSender;
                        long hash = 0L;

                        // Base-37 encoding of the name
                        for (int charIdx = 0;
                            charIdx < sender.length()
                                && charIdx < 13;
                            ++charIdx) {
                          int ch = sender.charAt(charIdx);
                          hash *= 37L;
                          if (ch >= 65
                              && ch <= 90) {
                            ch -= 64;
                          } else if (ch >= 97
                              && ch <= 122) {
                            ch -= 96;
                          } else if (ch >= 48
                              && ch <= 57) {
                            ch -= 21;
                          } else {
                            continue;
                          }

                          hash += ch;
                        }

                        // Strips trailing zero digits, so a name ending in skipped characters
                        // hashes the same as the name without them.
                        while (hash % 37L == 0L
                            && hash != 0L) {
                          hash /= 37L;
                        }

                        game.replyTargetHash = hash;
                        game.replyTargetName = game.lastPrivateSender;
                      }
                    }
                  } else if (actionType == 51) {
                    // Type 51 closes the special screen, or closes any open interface, or opens
                    // tab 10 when nothing is open.
                    if (game.specialScreenOpen
                        && game.openInterfaceId == 15106) {
                      game.specialScreenOpen = false;
                    } else if (game.viewMode == 1
                        || game.openInterfaceId != -1
                        || game.chatInterfaceId != -1
                        || game.dialogInterfaceId != -1
                        || game.overlayInterfaceId != -1
                        || game.sidebarInterfaceId != -1) {
                      game.closeInterfaces(false);
                    } else {
                      game.openTab(
                          10,
                          GameClient.getInputMode()
                              != 1);
                    }
                  } else if (actionType == 100) {
                    game.performQuickAction();
                  } else if (menuActionTypeId > 0
                      && menuItemId >= 0) {
                    // For action type 107, a widget whose actionKind is not 2 switches the menu
                    // action to 315.
                    if (actionType == 107
                        && menuItemId < Widget.widgets.length) {
                      Widget widget =
                          Widget.widgets[menuItemId];
                      if (widget != null
                          && widget.actionKind != 2) {
                        menuActionTypeId = 315;
                      }
                    }

                    game.sendMessage(menuActionTypeId, menuItemId, 0);
                  }
                }
              }
            }
          }
        }

        if (handled) {
          // A handled modifier key also sends input 17 to the game.
          if (ObmedexInputProcessor.modifierBit(keyCode) != 0) {
            owner.game.onKeyInput(17, 0, 0);
          }

          KeyBindings.setPendingTime(time);
          return;
        }

        // Unhandled keys are forwarded only if they map to a positive value other than 8, 9, 10 or
        // 127.
        int mapped = ObmedexInputProcessor.mapKeyCode(keyCode);
        if (mapped <= 0
            || mapped == 8
            || mapped == 9
            || mapped == 10
            || mapped == 127) {
          return;
        }
        owner.game.onKeyInput(mapped, 0, 0);
        return;
      }
    }

    if (keyCode == Input.Keys.ESCAPE) {
      owner.ctrlPressed = true;
    }

    KeyBindings.setPendingTime(time);
  }
}
