/*
 * Keeps one key code, menu action and widget id for each action in parallel arrays indexed by the
 * action's position in actionIds, loaded once from keybindings.txt in the cache path and rewritten
 * in version 5 format after each change. A click on a binding widget goes through handleMenuClick:
 * option 0 opens a chatbox prompt whose next key is applied by bindPendingKey, option 1 arms
 * pendingChange so applyPendingChange records the next Prayer or Magic click, and option 2 clears
 * the key. Most entry points call loadBindings first, so the file is read only on the first call.
 * refreshWidgetLabels then copies key names and descriptions into the widget definitions.
 */
package keybindings;

import app.passkey.GlConstants;

import app.keyinput.SignLink;

import obmedex.widget.ObmedexLayoutLoader;

import app.client.WidgetDefinition;
import app.client.GameClient;

import app.overlay.SeedRegistry;

import cache2.AuthBase;

import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Map;

/**
 * Customizable keybindings for most tabs, dialogue options, camera movement,
 * and common environment spells/prayers.
 */
public abstract class KeyBindings {
	private static final String FILENAME = "keybindings.txt";

	/**
	 * These ids are what the file stores. The array position (the "action" index used everywhere
	 * else) also indexes actionNames and the default arrays, which must each hold at least
	 * actionCount entries for applyDefaults to copy.
	 */
	public static final int[] actionIds = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 20, 21, 22, 23, 24, 25, 30, 31, 32, 33, 34, 35, 36, 37, 50, 51, 52, 53, 54, 55, 59, 60,
			61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 150, 151, 152, 153 };
	public static final int actionCount = actionIds.length;

	public static final String[] actionNames = { "Weapon tab", "Skill tab", "Quest tab", "Inventory tab", "Equipment tab", "Prayer tab", "Spellbook tab", "Clan chat tab",
			"Friends list tab", "Ignore list tab", "Logout tab", "Settings tab", "Emotes tab", "Music Tab", "Continue dialogue", "Chatbox option 1", "Chatbox option 2",
			"Chatbox option 3", "Chatbox option 4", "Chatbox option 5", "Bank X items", "Drop item & Bank all", "Zoom in / scroll up", "Zoom out / scroll down", "Camera up",
			"Camera down", "Camera left", "Camera right", "Respond to PM", "Close interface", "Special attack", "Quick prayers", "Taunt enemy", "Run mode",
			"Protect from Magic", "Protect from Range", "Protect from Melee", "Home Teleport", "Superheat Item", "High level alchemy", "Earth surge", "Fire surge",
			"Blood Barrage", "Ice Barrage", "Vengeance", "Spellbook Swap", "World map", "Equipment screen", "Price checker", "Kill logs", "Collection log", "Activity log",
			"Items kept on death", "Familiar ability", "Familiar attack", "Familiar call", "Familiar inventory", "Barbarian Village", "Grand Exchange", "Al-Kharid", "Falador" };

	/**
	 * A value of -1 means no key. The entries 131 to 142 are what F1 to F12 become after
	 * convertLegacyKey.
	 */
	public static final int[] defaultKeys = { 131, 132, 133, 134, 135, 136, 137, 138, 139, 140, 184, 141, 142, 183, 62, 8, 9, 10, 11, 12, 59, 129, 45, 33, 51, 47, 29, 32, 61, 111,
			46, 34, 48, 35, 13, 14, 15, 36, -1, -1, -1, -1, -1, -1, -1, -1, 41, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };

	/**
	 * A value of 65000 or more selects a widget option in describeAction, via menuAction minus
	 * 65012.
	 */
	public static final int[] defaultMenuActions = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 200, 169,
			169, 169, 169, 169, 169, 169, 315, 626, 626, 626, 626, 626, 626, 646, 646, 65000, 315, 315, 315, 315, 315, 315, 626, 626, 315, 315, 315, 315, 315, 315 };

	public static final int[] defaultWidgets = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, 7537, 156,
			40985, 152, 5621, 5622, 5623, 1195, 1173, 1178, 19621, 19637, 12929, 12891, 30306, 30322, 65000, 15201, 15203, 15205, 41130, 41028, 15202, 38003, 38005, 38007, 38009,
			41001, 41002, 41004, 41003 };

	public static final int[] keyCodes = new int[actionCount];
	public static final int[] menuActions = new int[actionCount];
	public static final int[] widgetIds = new int[actionCount];
	/**
	 * A set flag marks an action that clearChangedFlags must report to the client as released.
	 */
	public static final boolean[] changedFlags = new boolean[actionCount];
	/**
	 * This is set after the first load, so later calls to loadBindings return at once.
	 */
	public static boolean loaded;
	/**
	 * Holds the action index waiting for a key from the chatbox prompt, or -1 when none is
	 * waiting.
	 */
	public static int pendingAction = -1;

	public static int pendingChange = -1; // Action awaiting a Prayer or Magic action click

	public static long pendingValue = -1L;

	/**
	 * bindPendingKey later consumes pendingAction. The prompt ends with a colon because
	 * describeAction appends one.
	 */
	public static void startBinding(int action, app.client.GameClient client) {
		loadBindings();

		if(client == null || action < 0 || action >= actionCount)
			return;

		// Clearing first also drops any armed pendingChange, so only one kind of pending binding
		// exists at a time.
		cancelBinding(client);

		pendingAction = action;
		GameClient.refreshInputFocus(true, client);
		String prompt = "Enter key binding for " + describeAction(action);
		client.inputDialogOpen = true;
		client.inputPromptText = prompt;
		client.inputSubmitted = false;
		GameClient.chatboxNeedsRedraw = true;
	}

	/**
	 * Rejects indexes out of range and keys outside 0 to 255, as well as 66 and 67, which
	 * convertLegacyKey maps from Enter and Backspace. A value of -1 clears the binding, and a
	 * rejected call saves nothing.
	 */
	public static boolean setBinding(int action, int keyCode) {
		loadBindings();

		if(action < 0 || action >= actionCount || keyCode != -1 && (keyCode < 0 || keyCode > 255 || keyCode == 66 || keyCode == 67))
			return false;

		// A key can belong to only one action within the same group. For example, binding 131 to
		// Skill tab (index 1) while Weapon tab (index 0) holds 131 sets Weapon tab to -1.
		if(keyCode != -1)
			for(int i = 0; i < actionCount; i++)
				if(i != action && isMagicAction(i) == isMagicAction(action) && keyCodes[i] == keyCode)
					keyCodes[i] = -1;

		keyCodes[action] = keyCode;
		saveBindings();
		return true;
	}

	public static void cancelBinding(app.client.GameClient client) {
		pendingAction = -1;
		pendingChange = -1;
		pendingValue = -1L;

		// The client may be null here, and the dialog state and redraw are touched only when a
		// prompt is actually showing.
		if(client != null && (client.inputDialogOpen || !client.inputPromptText.isEmpty())) {
			client.inputDialogOpen = false;
			client.inputPromptText = "";
			GameClient.chatboxNeedsRedraw = true;
		}
	}

	/**
	 * Returns false without consuming pendingChange when nothing is armed or the click's menu
	 * action is filtered out. Otherwise it returns true, even when the widget turns out to be
	 * unbindable.
	 */
	public static boolean applyPendingChange(GameClient client, int menuAction, int widgetId) {
		if(pendingChange < 0)
			return false;

		// Filter out unsupported menu actions
		if(menuAction >= 2000 && menuAction < 65012)
			menuAction -= 2000;
		// These codes are checked after the 2000 offset is removed; for example, 3107 becomes 1107
		// and is rejected, and the action stays armed for a later click.
		if(menuAction == 1107 || menuAction >= 1004 && menuAction <= 1018)
			return false;

		int idx = pendingChange;
		// The pending state is cleared before the layout check, so a click on an unbindable widget
		// still ends the wait.
		pendingChange = -1;

		if(ObmedexLayoutLoader.findLayout(String.valueOf(widgetId)) == null) {
			client.pushMessage(0, "This action cannot be bound.", "");
			return true;
		}

		menuActions[idx] = menuAction;
		widgetIds[idx] = widgetId;
		saveBindings();
		refreshWidgetLabels();
		client.pushMessage(0, "Changed the action for '" + actionNames[idx] + "' to " + describeAction(idx) + ".", "");
		return true;
	}

	/**
	 * @return description of the action, appended with the corresponding widget
	 *         description.
	 */
	public static String describeAction(int action) {
		// The label comes from the widget option picked by the menu action, then the layout
		// registry label, then the action's name, and the first non-blank one wins.
		if(action < 0 || action >= actionCount)
			return "?:";

		String widgetDescription = null;

		int widgetId = widgetIds[action];
		int menuAction = menuActions[action];

		WidgetDefinition[] widgets = WidgetDefinition.widgets;

		// Only menu actions from 65012 up select an option; for example, 65013 reads options[1].
		if(widgetId >= 0 && menuAction >= 65012 && widgets != null && widgetId < widgets.length) {
			WidgetDefinition widget = widgets[widgetId];
			if(widget != null && widget.options != null) {
				int index = menuAction - 65012;
				if(index >= 0 && index < widget.options.length)
					widgetDescription = widget.options[index];
			}
		}

		if(widgetDescription == null || widgetDescription.trim().isEmpty())
			if(widgetId >= 0) {
				// Fall back to the label registered for the component
				String label = null;
				ObmedexLayoutLoader loader = ObmedexLayoutLoader.instance;
				if(loader != null) {
					SeedRegistry registry = loader.registry;
					// The registry map is keyed by the widget id as a string.
					label = (String) ((Map) registry.entries).get(String.valueOf(widgetId));
				}
				widgetDescription = label;
			}

		if(widgetDescription == null || widgetDescription.trim().isEmpty())
			widgetDescription = actionNames[action];

		// Removes @tag@ colour codes and turns the two characters backslash and n into a space. If
		// that leaves nothing, it falls back to the name.
		widgetDescription = widgetDescription.replaceAll("@[A-Za-z0-9]+@", "").replace("\\n", " ").trim();

		if(widgetDescription.isEmpty())
			widgetDescription = actionNames[action];

		// Widget 5621 with the label X gives "X @5621@:". A widget id of 0 or -1, such as the
		// default for Close interface, gives "Close interface:".
		return widgetId > 0 ? widgetDescription + " @" + widgetId + "@:" : widgetDescription.concat(":");
	}

	public static void loadBindings() {
		if(loaded)
			return;

		// Defaults are applied first, so actions missing from the file keep their defaults. When
		// no file exists, the defaults are kept and nothing is written.
		applyDefaults();

		File file = new File(SignLink.getCachePath(), FILENAME);
		boolean migrated = false;
		if(file.exists()) {
			try(BufferedReader reader = new BufferedReader(new FileReader(file))) {
				int version = -1;
				String line;
				while((line = reader.readLine()) != null) {
					line = line.trim();
					if(line.isEmpty() || line.charAt(0) == '#')
						continue;

					String[] parts = line.split("\\s+");

					if(parts.length >= 2 && parts[0].equals("version")) {
						version = Integer.parseInt(parts[1]);
						continue;
					}

					// Lines before the version line, or in a file below version 4, are skipped.
					// Data lines need the four fields action key menuAction widget.
					if(version >= 4 && parts.length >= 4) {
						int actionId = Integer.parseInt(parts[0]);
						int index = -1;

						for(int i = 0; i < actionCount; i++) {
							if(actionIds[i] != actionId)
								continue;

							index = i;
							break;
						}

						// Ids no longer present in actionIds are ignored.
						if(index < 0)
							continue;

						int key = Integer.parseInt(parts[1]);
						if(version < 5)
							key = convertLegacyKey(key);

						keyCodes[index] = key;
						int loadedMenuAction = Integer.parseInt(parts[2]);
						int loadedWidgetId = Integer.parseInt(parts[3]);

						// Before version 5, "0 0" stands for no bound action
						if(version < 5 && loadedMenuAction == 0 && loadedWidgetId == 0) {
							menuActions[index] = -1;
							widgetIds[index] = -1;
						} else {
							menuActions[index] = loadedMenuAction;
							widgetIds[index] = loadedWidgetId;
						}
					}
				}
				// A file without a version line, or below version 4, is discarded in favour of the
				// defaults. A version 4 file is marked for a rewrite in the current format.
				if(version < 4)
					applyDefaults();
				else if(version == 4)
					migrated = true;
				// Invalid keys become -1. Where two actions in one group share a key, the later
				// index keeps it; for example, if indexes 0 and 3 both hold 131, index 0 is
				// cleared.
				for(int i = 0; i < actionCount; i++) {
					if(keyCodes[i] != -1 && (keyCodes[i] < 0 || keyCodes[i] > 255 || keyCodes[i] == 66 || keyCodes[i] == 67))
						keyCodes[i] = -1;

					for(int j = 0; j < i; j++)
						if(keyCodes[i] != -1 && isMagicAction(j) == isMagicAction(i) && keyCodes[j] == keyCodes[i])
							keyCodes[j] = -1;
				}
			} catch(Exception ignored) {
				applyDefaults();
			}
		}

		if(migrated)
			saveBindings();

		loaded = true;
	}

	/**
	 * Converts an AWT key code from a version 4 file to the current key code.
	 */
	private static int convertLegacyKey(int keyCode) {
		// Letters A (65) to Z (90) become 29 to 54, digits become 7 to 16, F1 (112) becomes 131,
		// and numpad 0 to 9 becomes 144 to 153.
		if(keyCode == 0)
			return -1;
		if(keyCode >= 65 && keyCode <= 90)
			return keyCode - 36;
		if(keyCode >= 48 && keyCode <= 57)
			return keyCode - 41;
		if(keyCode >= 112 && keyCode <= 123)
			return keyCode + 19;
		if(keyCode >= 96 && keyCode <= 105)
			return keyCode + 48;

		return switch(keyCode) {
		case KeyEvent.VK_ENTER -> 66;
		case KeyEvent.VK_TAB -> 61;
		case KeyEvent.VK_BACK_SPACE -> 67;
		case KeyEvent.VK_ESCAPE -> 111;
		case KeyEvent.VK_UP -> 19;
		case KeyEvent.VK_DOWN -> 20;
		case KeyEvent.VK_LEFT -> 21;
		case KeyEvent.VK_RIGHT -> 22;
		case KeyEvent.VK_PAGE_UP -> 92;
		case KeyEvent.VK_PAGE_DOWN -> 93;
		case KeyEvent.VK_HOME -> 3;
		case KeyEvent.VK_END -> 123;
		case KeyEvent.VK_DELETE -> 112;
		case KeyEvent.VK_INSERT -> 124;
		case KeyEvent.VK_PRINTSCREEN -> 120;
		case KeyEvent.VK_SPACE -> 62;
		case KeyEvent.VK_COMMA -> 55;
		case KeyEvent.VK_PERIOD -> 56;
		case KeyEvent.VK_SLASH -> 76;
		case KeyEvent.VK_SEMICOLON -> 74;
		case KeyEvent.VK_QUOTE -> 75;
		case KeyEvent.VK_OPEN_BRACKET -> 71;
		case KeyEvent.VK_CLOSE_BRACKET -> 72;
		case KeyEvent.VK_BACK_SLASH -> 73;
		case KeyEvent.VK_EQUALS -> 70;
		case KeyEvent.VK_MINUS -> 69;
		case KeyEvent.VK_BACK_QUOTE -> 68;
		case KeyEvent.VK_SHIFT -> 59;
		case KeyEvent.VK_CONTROL -> 129;
		case KeyEvent.VK_ALT -> 57;
		case KeyEvent.VK_F13 -> 183;
		case KeyEvent.VK_F14 -> 184;
		// Any other key has no equivalent and becomes unbound.
		default -> -1;
		};
	}

	/**
	 * clickX must be at least 65000 and clickY (the option row) must be 0 to 2. opcodeModifiers is
	 * the widget id, and opcode must match that action's id. Any matched click returns true, even
	 * option 1 on an action that cannot take a menu binding.
	 */
	public static boolean handleMenuClick(app.client.GameClient client, int clickX, int clickY, int opcode, int opcodeModifiers) {
		if(clickX < 65000 || clickY < 0 || clickY > 2)
			return false;

		int action = actionIndexOf(opcodeModifiers);
		if(action < 0 || opcode != actionIds[action])
			return false;

		if(clickY == 0) {
			startBinding(action, client);
		} else {
			if(clickY == 1) {
				int action2 = (action >= 0 && action < actionCount) ? actionIds[action] : 0;
				
				// Only ids 59 to 70 accept a Prayer or Magic click as their action.
				if(action2 >= 59 && action2 <= 70) {
					// This cancel must come first because it would otherwise reset the
					// pendingChange set on the next line.
					cancelBinding(client);
					pendingChange = action;
					client.pushMessage(0, "Click a Prayer or Magic action to bind to '" + describeAction(action) + "'.", "");
					return true;
				}
			}
			if(clickY == 2) {
				cancelBinding(client);
				setBinding(action, -1);
				refreshWidgetLabels();
				client.pushMessage(0, "Removed the '" + describeAction(action) + "' key binding.", "");
			}
		}

		return true;
	}

	/**
	 * If the key text lookup throws, a numbered "Key" label is returned instead.
	 */
	public static String keyName(int keyCode) {
		if(keyCode < 0)
			return "None";

		try {
			return AuthBase.keyText(keyCode);
		} catch(RuntimeException ex) {
			return GlConstants.appendInt("Key ", keyCode);
		}
	}

	/**
	 * Binds the key to the action that is waiting for one.
	 */
	public static void bindPendingKey(int keyCode, app.client.GameClient client) {
		if(pendingAction < 0)
			return;

		int action = pendingAction;
		// pendingAction is cleared before the key is applied, so a second key press does nothing.
		// A rejected key leaves the previous binding in place.
		pendingAction = -1;
		if(client != null && (client.inputDialogOpen || !client.inputPromptText.isEmpty())) {
			client.inputDialogOpen = false;
			client.inputPromptText = "";
			GameClient.chatboxNeedsRedraw = true;
		}

		if(!setBinding(action, keyCode)) {
			client.pushMessage(0, "That key is not supported for key bindings.", "");
		} else {
			GameClient.refreshInputFocus(true, client);
			client.pushMessage(0, "Bound '" + describeAction(action) + "' to " + keyName(keyCode) + ".", "");
		}

		refreshWidgetLabels();
	}

	/**
	 * Key buttons sit at 35520 plus the index and name labels at 35800 plus the index. The loop
	 * then scans binding widgets in 19539 to 19892, giving the widget before each one the key name
	 * and, for ids 59 to 70, the widget after it the description.
	 */
	public static void refreshWidgetLabels() {
		loadBindings();
		if(WidgetDefinition.widgets == null)
			return;

		for(int i = 0; i < actionCount; i++) {
			// Update key binding widget
			WidgetDefinition widget = WidgetDefinition.widgets[35520 + i];
			if(widget != null) {
				widget.name = keyName(keyCodes[i]);
				widget.tooltipText = describeAction(i);
			}

			// Update name label widget
			WidgetDefinition labelWidget = WidgetDefinition.widgets[35800 + i];
			if(labelWidget != null)
				labelWidget.name = describeAction(i);
		}

		int group = 19539;
		// The upper bound is capped at the last valid widget index.
		int total = Math.min(19892, WidgetDefinition.widgets.length - 1);
		for(int widgetId = group; widgetId <= total; widgetId++) {
			int action = actionIndexOf(widgetId);
			if(action < 0)
				continue;

			WidgetDefinition widget = WidgetDefinition.widgets[widgetId - 1];
			if(widget != null)
				widget.name = keyName(keyCodes[action]);

			int actionId = (action >= 0 && action < actionCount) ? actionIds[action] : 0;
			if(actionId >= 59 && actionId <= 70) {
				int labelId = widgetId + 1;
				if(labelId < WidgetDefinition.widgets.length) {
					WidgetDefinition labelWidget = WidgetDefinition.widgets[labelId];
					if(labelWidget != null)
						labelWidget.name = describeAction(action);
				}
			}
		}
	}

	/**
	 * Clears every set flag and tells the client to release that action.
	 */
	public static void clearChangedFlags(app.client.GameClient client) {
		loadBindings();
		if(client == null)
			return;

		for(int i = 0; i < actionCount; i++) {
			if(!changedFlags[i])
				continue;

			changedFlags[i] = false;
			// The client is told the action is released so it does not stay held after the flag is
			// gone.
			client.setActionHeld(actionIds[i], false);
		}
	}

	/**
	 * Restores every action back to the default binding.
	 */
	public static void resetToDefaults(app.client.GameClient client) {
		// Held actions are released before applyDefaults wipes their flags without notice. The
		// one-time load runs here so it cannot run after the reset.
		cancelBinding(client);

		clearChangedFlags(client);
		loadBindings();
		applyDefaults();
		saveBindings();
		refreshWidgetLabels();
		client.pushMessage(0, "Key bindings restored to defaults.", "");
	}

	public static void applyDefaults() {
		System.arraycopy(defaultKeys, 0, keyCodes, 0, actionCount);
		System.arraycopy(defaultMenuActions, 0, menuActions, 0, actionCount);
		System.arraycopy(defaultWidgets, 0, widgetIds, 0, actionCount);

		for(int i = 0; i < changedFlags.length; i++) {
			changedFlags[i] = false;
		}
	}

	public static int actionIndexOf(int widgetId) {
		// Key buttons map directly to an index. Widgets in 19539 to 19892 count only if their
		// first and third options are the binding options; their sortKey holds the action id,
		// which is then looked up.
		if(widgetId >= 35520 && widgetId < 35520 + actionCount)
			return widgetId - 35520;

		if(widgetId >= 19539 && widgetId <= 19892) {
			WidgetDefinition[] widgets = WidgetDefinition.widgets;
			if(widgets != null && widgetId < widgets.length) {
				WidgetDefinition widget = widgets[widgetId];
				if(widget != null && widget.options != null && widget.options.length >= 3 && "Enter key binding".equals(widget.options[0]) && "Remove key binding".equals(widget.options[2])) {
					int actionId = widget.sortKey;
					for(int i = 0; i < actionCount; i++)
						if(actionIds[i] == actionId)
							return i;
				}
			}
		}

		return -1;
	}

	/**
	 * Writes a comment line, "version 5", then one line per action, such as "1 131 -1 -1" for the
	 * default Weapon tab. Write failures are ignored, and the in-memory table is kept.
	 */
	public static void saveBindings() {
		try(BufferedWriter writer = new BufferedWriter(new FileWriter(new File(SignLink.getCachePath(), FILENAME)))) {
			writer.write("# Obmedex / OBMEDEX key bindings: action key menuAction widget\n");
			writer.write("version 5\n");
			for(int i = 0; i < actionCount; i++) {
				writer.write(actionIds[i] + " " + keyCodes[i] + " " + menuActions[i] + " " + widgetIds[i] + "\n");
			}
		} catch(Exception ignored) {}
	}

	public static boolean isMagicAction(int action) {
		// True only for ids 20 to 25, the dialogue and chatbox option entries; an out-of-range
		// index reads as id 0 and gives false.
		int actionId = (action >= 0 && action < actionCount) ? actionIds[action] : 0;
		return actionId >= 20 && actionId <= 25;
	}
}
