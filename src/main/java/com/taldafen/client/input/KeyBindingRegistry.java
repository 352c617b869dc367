/*
 * Keeps one awt key code per sidebar action in a static array, where 0 means unbound. The array is
 * filled lazily: defaults first, then overrides read from a text file in the cache directory, and
 * it is written back after each change. Rebinding takes two calls: beginCapture stores the action
 * in capturingAction, then the next key passed to recordCapture either cancels on Escape or binds
 * it. refreshPanel then rewrites the row labels that buildPanel created. tabForKey maps a pressed
 * key back to its action index.
 */
package com.taldafen.client.input;

import com.taldafen.client.model.Client;
import com.taldafen.client.model.RSInterface;
import com.taldafen.client.signlink;
import com.taldafen.client.view.TextDrawingArea;

import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

/**
 * Persistent hotkeys for opening the sidebar tabs. Each action is bound to one awt key
 * code. Bindings are capture-on-rebind: clicking a row swallows the next keystroke.
 */
public final class KeyBindingRegistry {

	/**
	 * Sizes the key array and bounds every action index; LABELS and DEFAULT_KEYS hold exactly this
	 * many entries in the same order.
	 */
	public static final int ACTION_COUNT = 14;

	public static final String[] LABELS = {
		"Combat options", "Skills", "Quests", "Inventory",
		"Equipment", "Prayer", "Magic", "Clan chat",
		"Friends list", "Ignore list", "Logout", "Settings",
		"Emotes", "Music"
	};

	/**
	 * Indexed like LABELS, so Inventory (index 3) starts on F1 and Logout (index 10) on Escape; 0
	 * marks an action with no default key.
	 */
	private static final int[] DEFAULT_KEYS = {
		KeyEvent.VK_F5, 0, 0, KeyEvent.VK_F1,
		KeyEvent.VK_F2, KeyEvent.VK_F3, KeyEvent.VK_F4, 0,
		0, 0, KeyEvent.VK_ESCAPE, 0,
		0, 0
	};

	private static final int[] keys = new int[ACTION_COUNT];
	private static boolean loaded = false;

	/**
	 * Holds -1 when no capture is pending, otherwise the action index waiting for its key.
	 */
	public static int capturingAction = -1;

	private KeyBindingRegistry() {}

	private static void ensureLoaded() {
		if (loaded) {
			return;
		}
		// Defaults are copied before load, so any action absent from the file keeps its default
		// key.
		System.arraycopy(DEFAULT_KEYS, 0, keys, 0, ACTION_COUNT);
		load();
		loaded = true;
	}

	/**
	 * Overwrites the saved file with the defaults as well as the in-memory keys.
	 */
	public static void resetDefaults() {
		System.arraycopy(DEFAULT_KEYS, 0, keys, 0, ACTION_COUNT);
		save();
	}

	public static int getKey(int action) {
		ensureLoaded();
		if (action < 0 || action >= ACTION_COUNT) {
			return 0;
		}
		return keys[action];
	}

	public static void bind(int action, int code) {
		ensureLoaded();
		if (action < 0 || action >= ACTION_COUNT) {
			return;
		}
		// Unbind any other action that was using this key so the hotkey doesn't double-fire.
		if (code != 0) {
			for (int i = 0; i < ACTION_COUNT; i++) {
				if (keys[i] == code) {
					keys[i] = 0;
				}
			}
		}
		// A code of 0 skips the loop above and just clears this action.
		keys[action] = code;
		save();
	}

	/**
	 * Returns the lowest matching index, so if a loaded file repeats a code, the earlier action
	 * wins.
	 */
	public static int tabForKey(int code) {
		ensureLoaded();
		if (code == 0) {
			return -1;
		}
		for (int i = 0; i < ACTION_COUNT; i++) {
			if (keys[i] == code) {
				return i;
			}
		}
		return -1;
	}

	public static void beginCapture(Client client, int action) {
		ensureLoaded();
		if (action < 0 || action >= ACTION_COUNT) {
			return;
		}
		capturingAction = action;
		client.pushMessage("Press a key to bind to '" + LABELS[action] + "' (Esc to cancel)...", 0, "");
	}

	/**
	 * Returns true when the key was consumed by a pending capture. capturingAction is cleared
	 * before binding, so the capture ends whether the key is bound or cancelled, and Escape itself
	 * can never be captured as a binding.
	 */
	public static boolean recordCapture(Client client, int code) {
		if (capturingAction < 0) {
			return false;
		}
		int action = capturingAction;
		capturingAction = -1;
		if (code == KeyEvent.VK_ESCAPE) {
			client.pushMessage("Key binding cancelled.", 0, "");
		} else {
			bind(action, code);
			client.pushMessage("Bound '" + LABELS[action] + "' to " + keyName(code) + ".", 0, "");
		}
		refreshPanel();
		return true;
	}

	public static void resetAndRefresh(Client client) {
		resetDefaults();
		refreshPanel();
		client.pushMessage("Key bindings restored to defaults.", 0, "");
	}

	// Built-panel layout: 16 children. The header label sits above the 14 action rows and
	// the "Restore defaults" button below them.
	public static final int HEADER_ID = 35519;
	public static final int RESTORE_ID = 35518;
	public static final int ROW_ID_BASE = 35520;

	public static void buildPanel(RSInterface panel, TextDrawingArea[] tda) {
		ensureLoaded();
		// One header, 14 rows and one restore button.
		int totalChildren = 16;
		panel.totalChildren(totalChildren);
		// Scroll area so the panel scrolls once the rows overflow the visible box. Row pitch is 16 px.
		panel.scrollMax = 278;

		int slot = 0;
		RSInterface.addText(HEADER_ID, "Key Bindings  —  click a row, then press a key", tda, 1, 0xFF9B00, false, true);
		panel.child(slot++, HEADER_ID, 8, 6);

		for (int i = 0; i < ACTION_COUNT; i++) {
			int rowId = ROW_ID_BASE + i;
			RSInterface.addText(rowId, rowText(i), tda, 1, 0xFFFFFF, false, true);
			RSInterface row = RSInterface.interfaceCache[rowId];
			row.atActionType = 1;
			row.width = 440;
			row.height = 14;
			row.tooltip = "Rebind";
			row.mOverInterToTrigger = -1;
			// Rows sit 16 px apart, so row 0 lands at y 24 and row 13 at y 232, leaving the
			// restore button at y 256.
			panel.child(slot++, rowId, 8, 24 + i * 16);
		}

		RSInterface.addText(RESTORE_ID, "Restore default keys", tda, 1, 0x99CCFF, false, true);
		RSInterface restore = RSInterface.interfaceCache[RESTORE_ID];
		restore.atActionType = 1;
		restore.width = 200;
		restore.height = 14;
		restore.tooltip = "Restore defaults";
		restore.mOverInterToTrigger = -1;
		panel.child(slot++, RESTORE_ID, 8, 256);
	}

	/**
	 * Rows not yet created by buildPanel are null in the cache and are skipped.
	 */
	public static void refreshPanel() {
		for (int i = 0; i < ACTION_COUNT; i++) {
			RSInterface row = RSInterface.interfaceCache[ROW_ID_BASE + i];
			if (row != null) {
				row.message = rowText(i);
			}
		}
	}

	private static String rowText(int action) {
		return LABELS[action] + ":  " + keyName(keys[action]);
	}

	public static String keyName(int code) {
		switch (code) {
			case 0: return "Not set";
			case KeyEvent.VK_ESCAPE: return "Esc";
			case KeyEvent.VK_ENTER: return "Enter";
			case KeyEvent.VK_TAB: return "Tab";
			case KeyEvent.VK_SPACE: return "Space";
			case KeyEvent.VK_BACK_SPACE: return "Backspace";
			case KeyEvent.VK_SHIFT: return "Shift";
			case KeyEvent.VK_CONTROL: return "Ctrl";
			case KeyEvent.VK_ALT: return "Alt";
			case KeyEvent.VK_PAGE_UP: return "Page Up";
			case KeyEvent.VK_PAGE_DOWN: return "Page Down";
			case KeyEvent.VK_HOME: return "Home";
			case KeyEvent.VK_END: return "End";
			case KeyEvent.VK_LEFT: return "Left";
			case KeyEvent.VK_UP: return "Up";
			case KeyEvent.VK_RIGHT: return "Right";
			case KeyEvent.VK_DOWN: return "Down";
			case KeyEvent.VK_BACK_QUOTE: return "`";
			default:
				// F1 to F12 have consecutive codes, so VK_F5 gives 5 - 1 + 1 and prints "F5".
				if (code >= KeyEvent.VK_F1 && code <= KeyEvent.VK_F12) {
					return "F" + (code - KeyEvent.VK_F1 + 1);
				}
				if (code >= KeyEvent.VK_0 && code <= KeyEvent.VK_9) {
					// Digit and letter key codes equal their ASCII characters, so the code is
					// printed as that character.
					return String.valueOf((char) code);
				}
				if (code >= KeyEvent.VK_A && code <= KeyEvent.VK_Z) {
					return String.valueOf((char) code);
				}
				if (code >= KeyEvent.VK_NUMPAD0 && code <= KeyEvent.VK_NUMPAD9) {
					return "Num " + (code - KeyEvent.VK_NUMPAD0);
				}
				return "Key " + code;
		}
	}

	private static File file() {
		return new File(signlink.findcachedir(), "keybindings.txt");
	}

	private static void save() {
		// Writes a comment header, then one "action code" line per action; a failed write leaves
		// the in-memory keys unchanged.
		try (BufferedWriter w = new BufferedWriter(new FileWriter(file()))) {
			w.write("# Obmedex key bindings: <action> <awtKeyCode>\n");
			for (int i = 0; i < ACTION_COUNT; i++) {
				w.write(Integer.toString(i) + ' ' + keys[i] + '\n');
			}
		} catch (Exception e) {
			// Preference save failure is non-fatal.
		}
	}

	private static void load() {
		File f = file();
		if (!f.exists()) {
			return;
		}
		try (BufferedReader r = new BufferedReader(new FileReader(f))) {
			String line;
			while ((line = r.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty() || line.charAt(0) == '#') {
					continue;
				}
				int sp = line.indexOf(' ');
				// Skips lines with no space, or with the space first, since there is then no
				// action number.
				if (sp <= 0) {
					continue;
				}
				try {
					int action = Integer.parseInt(line.substring(0, sp).trim());
					int code = Integer.parseInt(line.substring(sp + 1).trim());
					if (action >= 0 && action < ACTION_COUNT) {
						// Only the action index is range-checked; the key code is stored as read.
						keys[action] = code;
					}
				} catch (NumberFormatException ignored) {}
			}
		} catch (Exception e) {
			// Preference load failure is non-fatal — defaults are already in place.
		}
	}
}
