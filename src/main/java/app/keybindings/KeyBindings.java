/*
 * Keeps a key code, a menu action and an item id for each action in a fixed list, and saves them
 * to and loads them from keybindings.txt in the data directory. It also runs the in-game flow for
 * changing them. All state is static: parallel arrays indexed by action position, plus pending
 * fields for a key capture or an action capture in progress. handleClick starts a capture;
 * onKeyPressed or assignPendingAction finishes it, the change is saved, and refreshWidgets
 * rewrites widget captions. loadBindings reads the file only once per process and must run before
 * the arrays hold user values, so most entry points call it first.
 */
package app.keybindings;

import app.base.StringUtil;

import app.launcher.SpriteRegistry;

import app.responsive.ResponsiveLayouts;

import app.journal.Widget;
import app.journal.GameClient;

import app.input.SystemInfo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import com.badlogic.gdx.Input;

public abstract class KeyBindings {

   /**
    * Stable ids for each action, written as the first field of every file line and matched against
    * a widget's statusText. An action's position here is its index in every other array, so all
    * these arrays must stay the same length and in the same order.
    */
   public static final int[] actionKeys = new int[]{
      1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 20, 21, 22, 23, 24, 25,
      30,
      31,
      32,
      33,
      34,
      35,
      36,
      37,
      50,
      51,
      52,
      53,
      54,
      55,
      59,
      60,
      61,
      62,
      63,
      64,
      65,
      66,
      67,
      68,
      69,
      70,
      100,
      101,
      102,
      103,
      104,
      105,
      106,
      107,
      108,
      109,
      110,
      150,
      151,
      152,
      153
   };
   /**
    * Every per-action array is sized or copied by this count, so the default arrays must hold at
    * least this many entries or loadDefaults throws.
    */
   public static final int actionCount = actionKeys.length;
   public static final String[] actionNames = new String[]{
      "Weapon tab",
      "Skill tab",
      "Quest tab",
      "Inventory tab",
      "Equipment tab",
      "Prayer tab",
      "Spellbook tab",
      "Clan chat tab",
      "Friends list tab",
      "Ignore list tab",
      "Logout tab",
      "Settings tab",
      "Emotes tab",
      "Music Tab",
      "Continue dialogue",
      "Chatbox option 1",
      "Chatbox option 2",
      "Chatbox option 3",
      "Chatbox option 4",
      "Chatbox option 5",
      "Bank X items",
      "Drop item & Bank all",
      "Zoom in / scroll up",
      "Zoom out / scroll down",
      "Camera up",
      "Camera down",
      "Camera left",
      "Camera right",
      "Respond to PM",
      "Close interface",
      "Special attack",
      "Quick prayers",
      "Taunt enemy",
      "Run mode",
      "Protect from Magic",
      "Protect from Range",
      "Protect from Melee",
      "Home Teleport",
      "Superheat Item",
      "High level alchemy",
      "Earth surge",
      "Fire surge",
      "Blood Barrage",
      "Ice Barrage",
      "Vengeance",
      "Spellbook Swap",
      "World map",
      "Equipment screen",
      "Price checker",
      "Kill logs",
      "Collection log",
      "Activity log",
      "Items kept on death",
      "Familiar ability",
      "Familiar attack",
      "Familiar call",
      "Familiar inventory",
      "Barbarian Village",
      "Grand Exchange",
      "Al-Kharid",
      "Falador"
   };
   /**
    * Default key per action, where -1 means unbound; loadDefaults copies it into keyCodes.
    */
   public static final int[] defaultKeyCodes = new int[]{
      131, 132, 133, 134, 135, 136, 137, 138, 139, 140, 184, 141, 142, 183, 62, 8, 9, 10, 11, 12, 59, 129, 45, 33, 51, 47, 29, 32, 61, 111, 46, 34, 48, 35, 13, 14, 15, 36,
      -1, -1, -1, -1, -1, -1, -1, -1,
      41,
      -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1
   };
   /**
    * Default menu action per action, parallel to defaultItemIds; -1 marks an action with no bound
    * menu action.
    */
   public static final int[] defaultMenuActions = new int[]{
      -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
      200, 169, 169, 169, 169, 169, 169, 169, 315, 626, 626, 626, 626, 626, 626, 646, 646, 65000,
      315, 315, 315, 315, 315, 315, 626, 626, 315, 315, 315, 315, 315, 315
   };
   public static final int[] defaultItemIds = new int[]{
      -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
      0, 7537, 156, 40985, 152, 5621, 5622, 5623, 1195, 1173, 1178, 19621, 19637, 12929, 12891, 30306, 30322, 65000,
      15201, 15203, 15205, 41130, 41028, 15202, 38003, 38005, 38007, 38009, 41001, 41002, 41004, 41003
   };
   /**
    * Live values that are read by the client and written to the file; they change only through
    * loadDefaults, loadBindings, bindKey and assignPendingAction.
    */
   public static final int[] keyCodes = new int[actionCount];
   public static final int[] menuActions = new int[actionCount];
   public static final int[] itemIds = new int[actionCount];
   /**
    * Per-action flag that clearBindingFlag checks before releasing the action through
    * client.setActionHeld.
    */
   public static final boolean[] pendingChanged = new boolean[actionCount];
   /**
    * Index of the action waiting for a key press, or -1 when no key capture is in progress.
    */
   public static int pendingKeyIndex = -1;
   /**
    * Index of the action waiting for a clicked menu action, or -1; clearPending resets it together
    * with pendingKeyIndex, so only one capture is active at a time.
    */
   public static int pendingActionIndex = -1;
   public static long pendingTime = -1L;
   /**
    * Set once loadBindings has run, even when no file exists, so later calls leave the arrays as
    * they are.
    */
   public static boolean loaded;

   /**
    * Starts a key capture for one action and shows a prompt in the chat input area; onKeyPressed
    * consumes the next key. Out-of-range indexes and a null client do nothing.
    */
   public static void beginKeyBinding(int index, GameClient client) {
      loadBindings();
      if (client != null && index >= 0 && index < actionCount) {
         // Any earlier key or action capture is dropped first, so a click cannot complete a
         // binding that was started before this one.
         clearPending(client);
         pendingKeyIndex = index;
         String prompt = "Enter key binding for " + describeBinding(index);
         client.resetInputDialogs();
         client.inputDialogOpen = true;
         client.inputPrompt = prompt == null ? "" : prompt;
         client.inputActive = false;
         GameClient.chatRedrawNeeded = true;
      }
   }

   /**
    * Returns false only for a bad index or a key that is neither -1 nor bindable; -1 unbinds the
    * action. A request that matches the current key returns true without saving.
    */
   public static boolean bindKey(GameClient client, int index, int keyCode) {
      loadBindings();
      if (index >= 0 && index < actionCount && (keyCode == -1 || isBindableKey(keyCode))) {
         if (keyCodes[index] == keyCode) {
            return true;
         } else {
            // The action's held state is released before its key changes, so the old key cannot
            // leave it stuck on.
            clearBindingFlag(index, client);
            if (keyCode != -1) {
               // a key may only be bound once within the same group of actions
               for(int other = 0; other < actionCount; other++) {
                  // Keys are unique only within a group: action keys 20 to 25 form one group and
                  // all others form the other. Binding key 40 to action 0 therefore clears 40 from
                  // any other action outside 20 to 25, while an action in 20 to 25 keeps it.
                  if (other != index && isCameraAction(other) == isCameraAction(index) && keyCodes[other] == keyCode) {
                     clearBindingFlag(other, client);
                     keyCodes[other] = -1;
                  }
               }
            }

            keyCodes[index] = keyCode;
            saveBindings();
            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * Resets all capture state and closes the input prompt. The chat redraw is only requested when
    * a prompt or dialog was actually showing.
    */
   public static void clearPending(GameClient client) {
      pendingKeyIndex = -1;
      pendingActionIndex = -1;
      pendingTime = -1L;
      if (client != null && (client.inputDialogOpen || !client.inputPrompt.isEmpty())) {
         client.inputDialogOpen = false;
         client.inputPrompt = "";
         GameClient.chatRedrawNeeded = true;
      }
   }

   /**
    * Completes an action capture started by option 1 in handleClick. It returns false while no
    * capture is pending or when the clicked action is not accepted, and the capture stays open for
    * another click in that case.
    */
   public static boolean assignPendingAction(GameClient client, int menuAction, int itemId) {
      loadBindings();
      if (pendingActionIndex < 0) {
         return false;
      } else {
         // Offsets of 2000 are removed from values in 2000 to 65011 first, so a click of 2169 is
         // stored as 169.
         if (menuAction >= 2000 && menuAction < 65012) {
            menuAction -= 2000;
         }

         // Only menu actions 169, 315, 626 and 646, or 65012 to 65535, are accepted, and only when
         // lookupEntry returns something for the item id given as text.
         if ((menuAction == 169 || menuAction == 315 || menuAction == 626 || menuAction == 646 || menuAction >= 65012 && menuAction <= 65535) && ResponsiveLayouts.lookupEntry(String.valueOf(itemId)) != null) {
            int index = pendingActionIndex;
            pendingActionIndex = -1;
            menuActions[index] = menuAction;
            itemIds[index] = itemId;
            saveBindings();
            refreshWidgets();
            client.addChatMessage(0, "Changed the action for '" + actionNames[index] + "' to " + describeBinding(index) + ".", "");
            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * Builds the text shown for an action. It takes the widget's own action label for menu actions
    * from 65012 up, then falls back to the registry entry for the item id, then to the fixed
    * action name. Out-of-range indexes give "?:".
    */
   public static String describeBinding(int index) {
      if (index >= 0 && index < actionCount) {
         int itemId = itemIds[index];
         int menuAction = menuActions[index];
         String label = null;
         if (itemId >= 0 && menuAction >= 65012 && Widget.widgets != null && itemId < Widget.widgets.length && Widget.widgets[itemId] != null && Widget.widgets[itemId].actions != null) {
            // The menu action picks the widget action slot: 65014 reads actions[2] of widget
            // itemIds[index].
            int actionSlot = menuAction - 65012;
            if (actionSlot >= 0 && actionSlot < Widget.widgets[itemId].actions.length) {
               label = Widget.widgets[itemId].actions[actionSlot];
            }
         }

         if ((label == null || label.trim().isEmpty()) && itemId >= 0) {
            String lookup = null;
            ResponsiveLayouts layouts = ResponsiveLayouts.instance;
            if (layouts != null) {
               SpriteRegistry registry = layouts.fontCatalog;
               // Registry entries are keyed by the item id as a decimal string.
               lookup = (String) ((Map) registry.host).get(String.valueOf(itemId));
            }

            label = lookup;
         }

         boolean useDefaultName = label == null || label.trim().isEmpty();
         // Removes colour-style tags of the form @word@ and turns each literal backslash-n pair
         // into a space. If nothing is left, the fixed action name is used.
         String text = (useDefaultName ? actionNames[index] : label).replaceAll("@[A-Za-z0-9]+@", "").replace("\\n", " ").trim();
         if (text.isEmpty()) {
            text = actionNames[index];
         }

         // A positive item id is appended as a tag, so item 7537 gives "label @7537@:". Ids of 0
         // or below only get the trailing colon.
         return itemId > 0 ? text + " @" + itemId + "@:" : StringUtil.concat(text, ":");
      } else {
         return "?:";
      }
   }

   /**
    * It always starts from the defaults, so actions missing from the file keep their default
    * values. If the file does not exist, the defaults stay and nothing is written.
    */
   public static void loadBindings() {
      if (!loaded) {
         loadDefaults();
         File file = new File(SystemInfo.getObmedexDirPath(), "keybindings.txt");
         if (file.exists()) {
            boolean needsSave = false;
            int version = -1;

            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
               String line;
               while((line = reader.readLine()) != null) {
                  line = line.trim();
                  // Blank lines and lines starting with '#' are skipped; other lines are split on
                  // runs of whitespace.
                  if (!line.isEmpty() && line.charAt(0) != '#') {
                     String[] parts = line.split("\\s+");
                     if (parts.length < 2 || !parts[0].equals("version")) {
                        // Data lines are ignored until a "version N" line with N of at least 4 has
                        // been read, and also when they have fewer than four fields.
                        if (version < 4 || parts.length < 4) {
                           continue;
                        }

                        int actionKey = Integer.parseInt(parts[0]);
                        int index = -1;

                        for(int i = 0; i < actionCount; i++) {
                           if (actionKeys[i] == actionKey) {
                              index = i;
                              break;
                           }
                        }

                        // Lines for action ids that are not in actionKeys are dropped.
                        if (index < 0) {
                           continue;
                        }

                        int keyCode = Integer.parseInt(parts[1]);
                        // files before version 5 used other key codes; convert them
                        if (version < 5) {
                           if (keyCode == 0) {
                              keyCode = -1;
                           } else if (keyCode >= 65 && keyCode <= 90) {
                              keyCode = keyCode + 28 - 64;
                           } else if (keyCode >= 48 && keyCode <= 57) {
                              keyCode = keyCode - 41;
                           } else if (keyCode >= 112 && keyCode <= 123) {
                              keyCode = keyCode + 131 - 112;
                           } else if (keyCode >= 96 && keyCode <= 105) {
                              keyCode = keyCode + 144 - 96;
                           } else if (keyCode == 27) {
                              keyCode = 111;
                           } else if (keyCode == 59) {
                              keyCode = 74;
                           } else if (keyCode == 61) {
                              keyCode = 70;
                           } else if (keyCode == 127) {
                              keyCode = 112;
                           } else if (keyCode == 192) {
                              keyCode = 68;
                           } else if (keyCode == 222) {
                              keyCode = 75;
                           } else if (keyCode == 154) {
                              keyCode = 120;
                           } else if (keyCode == 155) {
                              keyCode = 124;
                           } else {
                              switch(keyCode) {
                                 case 8:
                                    keyCode = 67;
                                    break;
                                 case 9:
                                    keyCode = 61;
                                    break;
                                 case 10:
                                    keyCode = 66;
                                    break;
                                 default:
                                    switch(keyCode) {
                                       case 16:
                                          keyCode = 59;
                                          break;
                                       case 17:
                                          keyCode = 129;
                                          break;
                                       case 18:
                                          keyCode = 57;
                                          break;
                                       default:
                                          switch(keyCode) {
                                             case 32:
                                                keyCode = 62;
                                                break;
                                             case 33:
                                                keyCode = 92;
                                                break;
                                             case 34:
                                                keyCode = 93;
                                                break;
                                             case 35:
                                                keyCode = 123;
                                                break;
                                             case 36:
                                                keyCode = 3;
                                                break;
                                             case 37:
                                                keyCode = 21;
                                                break;
                                             case 38:
                                                keyCode = 19;
                                                break;
                                             case 39:
                                                keyCode = 22;
                                                break;
                                             case 40:
                                                keyCode = 20;
                                                break;
                                             default:
                                                switch(keyCode) {
                                                   case 44:
                                                      keyCode = 55;
                                                      break;
                                                   case 45:
                                                      keyCode = 69;
                                                      break;
                                                   case 46:
                                                      keyCode = 56;
                                                      break;
                                                   case 47:
                                                      keyCode = 76;
                                                      break;
                                                   default:
                                                      switch(keyCode) {
                                                         case 91:
                                                            keyCode = 71;
                                                            break;
                                                         case 92:
                                                            keyCode = 73;
                                                            break;
                                                         case 93:
                                                            keyCode = 72;
                                                            break;
                                                         default:
                                                            switch(keyCode) {
                                                               case 61440:
                                                                  keyCode = 183;
                                                                  break;
                                                               case 61441:
                                                                  keyCode = 184;
                                                                  break;
                                                               default:
                                                                  keyCode = -1;
                                                            }
                                                      }
                                                }
                                          }
                                    }
                              }
                           }
                        }

                        keyCodes[index] = keyCode;
                        int menuAction = Integer.parseInt(parts[2]);
                        int itemId = Integer.parseInt(parts[3]);
                        // In older files a menu action and item id that are both 0 meant nothing
                        // was bound, so they become -1.
                        if (version < 5 && menuAction == 0 && itemId == 0) {
                           menuActions[index] = -1;
                           itemIds[index] = -1;
                        } else {
                           menuActions[index] = menuAction;
                           itemIds[index] = itemId;
                        }
                        needsSave = false;
                        continue;
                     }

                     version = Integer.parseInt(parts[1]);
                     continue;
                  }
               }

               // version 4 files are rewritten in the current format
               needsSave = version == 4;
               // A file with no version line leaves version at -1, so any data it held is replaced
               // by the defaults here.
               if (version < 4) {
                  loadDefaults();
               }
            } catch (Exception e) {
               // A malformed number anywhere throws NumberFormatException, which resets every
               // action to its defaults. needsSave then stays false, so the file is left as it is.
               loadDefaults();
            }

            // Final clean-up after reading. Keys that cannot be bound are cleared, and when two
            // actions in the same group share a key the later index keeps it: if indices 2 and 5
            // both hold 40, index 2 loses it.
            for(int i = 0; i < actionCount; i++) {
               if (keyCodes[i] != -1 && !isBindableKey(keyCodes[i])) {
                  keyCodes[i] = -1;
               } else {
                  for(int j = 0; j < i; j++) {
                     if (keyCodes[i] != -1 && isCameraAction(j) == isCameraAction(i) && keyCodes[j] == keyCodes[i]) {
                        keyCodes[j] = -1;
                     }
                  }
               }
            }

            if (needsSave) {
               saveBindings();
            }
         }

         loaded = true;
      }
   }

   /**
    * Handles the three options on a key-binding widget: 0 starts a key capture, 1 starts an action
    * capture, and 2 unbinds. It returns false unless menuAction is at least 65000 and the widget
    * resolves to an action whose id matches actionKey. A matching click returns true even when
    * option 1 is used on an action outside 59 to 70 and does nothing.
    */
   public static boolean handleClick(GameClient client, int menuAction, int option, int actionKey, int widgetId) {
      if (menuAction >= 65000 && option >= 0 && option <= 2) {
         int index = findActionIndex(widgetId);
         if (index < 0) {
            return false;
         } else if (actionKey != actionKeys[index]) {
            return false;
         } else {
            if (option == 0) {
               beginKeyBinding(index, client);
            } else {
               // Action captures are offered only for action keys 59 to 70, the same range
               // refreshWidgets gives a description caption.
               if (option == 1 && (index < 0 || index >= actionCount ? 0 : actionKeys[index]) >= 59 && (index < 0 || index >= actionCount ? 0 : actionKeys[index]) <= 70) {
                  clearPending(client);
                  pendingActionIndex = index;
                  client.addChatMessage(0, "Click a Prayer or Magic action to bind to '" + describeBinding(index) + "'.", "");
                  return true;
               }

               if (option == 2) {
                  clearPending(client);
                  bindKey(client, index, -1);
                  refreshWidgets();
                  client.addChatMessage(0, "Removed the '" + describeBinding(index) + "' key binding.", "");
               }
            }

            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * Negative codes read "None"; a null name or a RuntimeException from Input.Keys.toString
    * falls back to "Key " plus the number.
    */
   public static String keyName(int keyCode) {
      if (keyCode < 0) {
         return "None";
      } else {
         try {
            String name = Input.Keys.toString(keyCode);
            return name == null ? "Key " + keyCode : name;
         } catch (RuntimeException e) {
            return StringUtil.concatInt("Key ", keyCode);
         }
      }
   }

   /**
    * Ignores the press unless a key capture is pending. The pending index is cleared before
    * binding, so the next press is not captured again even if binding fails.
    */
   public static void onKeyPressed(int keyCode, GameClient client) {
      int index = pendingKeyIndex;
      if (index >= 0 && client != null) {
         pendingKeyIndex = -1;
         if (client.inputDialogOpen || !client.inputPrompt.isEmpty()) {
            client.inputDialogOpen = false;
            client.inputPrompt = "";
            GameClient.chatRedrawNeeded = true;
         }

         if (isBindableKey(keyCode) && bindKey(client, index, keyCode)) {
            GameClient.refreshKeyState(true, client);
            client.addChatMessage(0, "Bound '" + describeBinding(index) + "' to " + keyName(keyCode) + ".", "");
         } else {
            // Codes 19 to 22 get the arrow-key message that the code reserves for the camera;
            // every other rejected code gets the generic one.
            client.addChatMessage(0, keyCode != 21 && keyCode != 22 && keyCode != 19 && keyCode != 20 ? "That key is not supported for key bindings." : "Arrow keys are reserved for camera movement.", "");
         }

         // Captions are rewritten whether or not the bind succeeded, so the widgets always match
         // keyCodes.
         refreshWidgets();
      }
   }

   /**
    * Updates two fixed widget ranges and one searched range. Widgets 35520 + i show the key name
    * with the description as tooltip, and widgets 35800 + i show the description.
    */
   public static void refreshWidgets() {
      loadBindings();
      if (Widget.widgets != null) {
         for(int i = 0; i < actionCount; i++) {
            // These indexes are not bounds-checked, so the widget array must hold at least 35800 +
            // actionCount entries.
            Widget keyWidget = Widget.widgets[35520 + i];
            if (keyWidget != null) {
               keyWidget.caption = keyName(keyCodes[i]);
               keyWidget.tooltip = describeBinding(i);
            }

            Widget labelWidget = Widget.widgets[35800 + i];
            if (labelWidget != null) {
               labelWidget.caption = describeBinding(i);
            }
         }

         // For widgets 19539 to 19892 that resolve to an action, the key name goes on the widget
         // just before it. For action keys 59 to 70 the description also goes on the widget just
         // after it, and that index is checked against the array length first.
         int last = Math.min(19892, Widget.widgets.length - 1);

         for(int widgetId = 19539; widgetId <= last; widgetId++) {
            int index = findActionIndex(widgetId);
            if (index >= 0) {
               Widget keyWidget = Widget.widgets[widgetId - 1];
               if (keyWidget != null) {
                  keyWidget.caption = keyName(keyCodes[index]);
               }

               int actionKey = index < 0 || index >= actionCount ? 0 : actionKeys[index];
               if (actionKey >= 59 && actionKey <= 70 && widgetId + 1 < Widget.widgets.length && Widget.widgets[widgetId + 1] != null) {
                  Widget.widgets[widgetId + 1].caption = describeBinding(index);
               }
            }
         }
      }
   }

   /**
    * Releases the held state of every action. Key codes are not changed here.
    */
   public static void unbindAll(GameClient client) {
      loadBindings();
      if (client != null) {
         for(int i = 0; i < actionCount; i++) {
            clearBindingFlag(i, client);
         }
      }
   }

   /**
    * The client must be non-null whenever the flag is set, because it is dereferenced without a
    * check.
    */
   public static void clearBindingFlag(int index, GameClient client) {
      if (pendingChanged[index]) {
         pendingChanged[index] = false;
         client.setActionHeld(actionKeys[index], false);
      }
   }

   /**
    * Order matters: loadBindings runs before loadDefaults so that a first-time load cannot later
    * replace the defaults with the file's contents. The defaults are then saved and shown. The
    * client must be non-null for the chat message.
    */
   public static void restoreDefaults(GameClient client) {
      clearPending(client);
      unbindAll(client);
      loadBindings();
      loadDefaults();
      saveBindings();
      refreshWidgets();
      client.addChatMessage(0, "Key bindings restored to defaults.", "");
   }

   /**
    * Copies the default arrays into the live ones and clears every held flag. It does not save and
    * does not touch loaded.
    */
   public static void loadDefaults() {
      System.arraycopy(defaultKeyCodes, 0, keyCodes, 0, actionCount);
      System.arraycopy(defaultMenuActions, 0, menuActions, 0, actionCount);
      System.arraycopy(defaultItemIds, 0, itemIds, 0, actionCount);

      for(int i = 0; i < pendingChanged.length; i++) {
         pendingChanged[i] = false;
      }
   }

   /**
    * Widgets 35520 to 35520 + actionCount - 1 map directly, so 35523 gives index 3. In 19539 to
    * 19892, only widgets whose first and third actions are "Enter key binding" and "Remove key
    * binding" count; their statusText is looked up as an action id.
    */
   public static int findActionIndex(int widgetId) {
      if (widgetId >= 35520 && widgetId < 35520 + actionCount) {
         return widgetId - 35520;
      } else if (widgetId >= 19539 && widgetId <= 19892 && Widget.widgets != null && widgetId < Widget.widgets.length && Widget.widgets[widgetId] != null && Widget.widgets[widgetId].actions != null && Widget.widgets[widgetId].actions.length >= 3) {
         if ("Enter key binding".equals(Widget.widgets[widgetId].actions[0]) && "Remove key binding".equals(Widget.widgets[widgetId].actions[2])) {
            int actionKey = Widget.widgets[widgetId].statusText;

            for(int i = 0; i < actionCount; i++) {
               if (actionKeys[i] == actionKey) {
                  return i;
               }
            }

            return -1;
         } else {
            return -1;
         }
      } else {
         return -1;
      }
   }

   /**
    * Writes every action to a temporary file in the same directory and then moves it over
    * keybindings.txt. The move is atomic where the file system supports it and falls back to a
    * plain replace otherwise, so a failed write never leaves a partial file behind. Errors are
    * only printed and never thrown to callers.
    */
   public static void saveBindings() {
      Path tempPath = null;

      try {
         File file = new File(SystemInfo.getObmedexDirPath(), "keybindings.txt");
         Path target = file.toPath();
         tempPath = Files.createTempFile(target.getParent(), ".keybindings-", ".tmp");

         try (BufferedWriter writer = new BufferedWriter(new FileWriter(tempPath.toFile()))) {
            writer.write("# Fernwick / FERNWICK key bindings: action key menuAction widget\n");
            writer.write("version 5\n");

            for(int i = 0; i < actionCount; i++) {
               // One line per action, in the form "actionId keyCode menuAction itemId"; with the
               // defaults, the first line is "1 131 -1 -1". loadBindings reads this format as
               // version 5.
               writer.write(actionKeys[i] + " " + keyCodes[i] + " " + menuActions[i] + " " + itemIds[i] + "\n");
            }
         }

         try {
            Files.move(tempPath, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
         } catch (AtomicMoveNotSupportedException e) {
            Files.move(tempPath, target, StandardCopyOption.REPLACE_EXISTING);
         }
      } catch (IOException | IllegalStateException e) {
         System.err.println("[Key bindings] Unable to save: " + e.getMessage());
      } finally {
         // After a successful move the temporary file no longer exists and this does nothing;
         // after a failure it removes the leftover file.
         if (tempPath != null) {
            try {
               Files.deleteIfExists(tempPath);
            } catch (IOException e) {
               System.err.println("[Key bindings] Unable to remove temporary file: " + e.getMessage());
            }
         }

      }
   }

   /**
    * Groups actions for key uniqueness: action ids 20 to 25 return true, and every other action
    * id, along with any out-of-range index, returns false.
    */
   public static boolean isCameraAction(int index) {
      int actionKey = index >= 0 && index < actionCount ? actionKeys[index] : 0;
      return actionKey >= 20 && actionKey <= 25;
   }

   /**
    * Zero or negative times are stored as -1, the same value clearPending uses.
    */
   public static void setPendingTime(long time) {
      pendingTime = time <= 0L ? -1L : time;
   }

   /**
    * Accepts codes 1 to 255 except 66, 67 and 19 to 22. For example 0, 66 and 256 are all
    * rejected.
    */
   public static boolean isBindableKey(int keyCode) {
      if (keyCode > 0 && keyCode <= 255 && keyCode != 66 && keyCode != 67) {
         return keyCode != 21 && keyCode != 22 && keyCode != 19 && keyCode != 20;
      } else {
         return false;
      }
   }
}
