package com.taldafen.client;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Buttons;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputAdapter;
import com.taldafen.client.model.Client;
import com.taldafen.client.view.UiScale;
import com.taldafen.client.view.opengl.GraphicsDisplay;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Device-facing libGDX input adapter. Routes mouse + keyboard into Client by
 * calling its public methods (keyPressed/keyReleased/mouseMoved/mousePressed/
 * mouseDragged/mouseReleased).
 *
 * Every callback is turned into a runnable on a ConcurrentLinkedQueue;
 * drainEvents() runs them.
 *
 * keyDown/keyUp handle specials, arrows and control keys. Printable characters
 * arrive via keyTyped and are posted to Client through postTypedChar.
 */
public final class ObmedexInputProcessor extends InputAdapter {

	/**
	 * Callbacks only enqueue work. Nothing reaches the client until drainEvents runs the queue in
	 * the order it was filled.
	 */
	private final ConcurrentLinkedQueue<Runnable> events = new ConcurrentLinkedQueue<Runnable>();
	private final Client client;
	private final boolean android;

	/** Verbose touch diagnostics: -Dxyren.touchDebug=true */
	private static final boolean TOUCH_DEBUG =
			"true".equalsIgnoreCase(System.getProperty("obmedex.touchDebug", "false"));

	// ---- touch → game routing state (Android only) ----
	private int gDownX, gDownY;
	private long gDownTime;
	private boolean gDragging;
	private boolean gDragEmitted;
	private static final int DRAG_THRESHOLD_PX = 10;
	/** Hold time after which a tap counts as a right-click. */
	private static final long LONG_PRESS_MS = 350L;

	// ---- multi-touch state: pointer 0 is the primary pointer, two or more
	//      active pointers start a pinch-zoom ----
	private static final int MAX_POINTERS = 20;
	private boolean gPinching;
	/** True once a pinch began in the current gesture, so its last lift does not tap. */
	private boolean gPinchSeen;
	private float gLastPinchDist;
	private final int[] ptrX = new int[MAX_POINTERS];
	private final int[] ptrY = new int[MAX_POINTERS];
	private final boolean[] ptrActive = new boolean[MAX_POINTERS];
	private int activePointers = 0;
	private static final float PINCH_DEADZONE_PX = 4f;

	/** True while the soft keyboard is shown for an open prompt. */
	private boolean kbPromptShown;

	/** Heartbeat counter (only advances under {@link #TOUCH_DEBUG}). */
	private int sbHeartbeat;

	public ObmedexInputProcessor(Client client) {
		this.client = client;
		this.android = GraphicsDisplay.isAndroidApp();
	}

	/**
	 * Runs the queued device events.
	 */
	public void drainEvents() {
		Runnable event;
		// Events offered while draining are also run, because polling continues until the queue is
		// empty.
		while ((event = events.poll()) != null) {
			try {
				event.run();
			} catch (Throwable ex) {
				System.err.println("[ObmedexInputProcessor] event drain error: " + ex);
				ex.printStackTrace();
			}
		}
	}

	// ---- queued public API ----
	/** Synthetic mouse move. */
	public void postMove(final int x, final int y) {
		events.offer(() -> client.mouseMoved(x, y));
	}

	/** Synthetic click: press, move, release. */
	public void postTap(final int x, final int y, final boolean rightClick) {
		events.offer(() -> {
			client.mousePressed(x, y, Buttons.LEFT, rightClick);
			// The release must follow the press in the same event, otherwise a drain could run
			// with the button still held.
			client.mouseMoved(x, y);     // keep currentX/Y in sync for click handlers
			client.mouseReleased();
		});
	}

	/** Drag start at (x,y): left button on the world map or chat UI, middle button elsewhere. */
	public void postDragStart(final int x, final int y) {
		events.offer(() -> {
			int button = client.renderingWorldMap || client.shouldAndroidUseLeftDrag(x, y)
					? Buttons.LEFT
					: Buttons.MIDDLE;
			client.mousePressed(x, y, button, false);
		});
	}

	/** Drag move. */
	public void postDrag(final int x, final int y) {
		events.offer(() -> {
			client.mouseDragged(x, y);
			client.mouseMoved(x, y);
		});
	}

	/** Drag end: mouse-up. */
	public void postDragEnd() {
		events.offer(() -> client.mouseReleased());
	}

	/** Two-finger pinch → the same Client.globalScrollChange the mouse wheel sets. */
	public void postZoom(final int scrollDelta) {
		events.offer(() -> client.globalScrollChange += scrollDelta);
	}

	// ---- touch ----

	@Override public boolean touchDown(int screenX, int screenY, int pointer, int button) {
		final int x = UiScale.toLogical(screenX);
		final int y = UiScale.toLogical(screenY);
		if (TOUCH_DEBUG) {
			System.out.println("[ObmedexInputProcessor] touchDown raw=(" + screenX + "," + screenY
					+ ") logical=(" + x + "," + y + ") ptr=" + pointer + " btn=" + button
					+ " android=" + android);
		}
		if (android) {
			trackPointer(pointer, x, y);
			// A second finger ends any drag that is in progress with a mouse-up first, so the
			// client never sees a held button during a pinch.
			if (activePointers >= 2) {
				if (gDragEmitted) { postDragEnd(); gDragEmitted = false; }
				gDragging = false;
				gPinching = true;
				gPinchSeen = true;
				gLastPinchDist = pinchDistance();
			} else {
				gDownX = x;
				gDownY = y;
				gDownTime = System.currentTimeMillis();
				gDragging = false;
				gDragEmitted = false;
				gPinching = false;
				gPinchSeen = false;
				// Only the cursor moves here. The press is sent later, as a tap on touch-up or as
				// a drag start.
				postMove(x, y);
			}
			return true; // the click itself fires on touch-up
		}
		// On desktop the press is sent immediately, and the right button counts as a right-click.
		final boolean rc = (button == Buttons.RIGHT);
		events.offer(() -> {
			client.mousePressed(x, y, button, rc);
			client.mouseMoved(x, y);
		});
		return true;
	}

	@Override public boolean touchUp(int screenX, int screenY, int pointer, int button) {
		final int x = UiScale.toLogical(screenX);
		final int y = UiScale.toLogical(screenY);
		if (android) {
			// Captured before untracking, since pointer 0 is the only one that may tap.
			final boolean wasPrimary = (pointer == 0);
			untrackPointer(pointer);
			// Lifting fingers during a pinch never taps. When one finger remains, it becomes the
			// new anchor, so a drag measures its threshold from there.
			if (gPinching) {
				if (activePointers >= 2) {
					gLastPinchDist = pinchDistance();
				} else {
					gPinching = false;
					// Re-anchor remaining pointer so it doesn't jump on the next move.
					int rem = firstActivePointer();
					if (rem >= 0) {
						gDownX = ptrX[rem];
						gDownY = ptrY[rem];
						gDownTime = System.currentTimeMillis();
						gDragging = false;
						gDragEmitted = false;
					}
				}
				return true;
			}
			if (!wasPrimary) {
				// Only the primary pointer produces taps.
				return true;
			}
			if (gDragEmitted) {
				postDragEnd();
				gDragEmitted = false;
				gDragging = false;
				return true;
			}
			if (gPinchSeen) {
				// A finger left over from a pinch does not tap when it lifts.
				return true;
			}
			// The tap lands on the touch-down point, not the release point. For example, holding
			// for 400 ms is at least 350, so it is a right-click.
			long held = System.currentTimeMillis() - gDownTime;
			boolean rc = (held >= LONG_PRESS_MS);
			if (TOUCH_DEBUG) {
				System.out.println("[ObmedexInputProcessor] TAP logical=(" + gDownX + "," + gDownY
						+ ") heldMs=" + held + " rightClick=" + rc);
			}
			postTap(gDownX, gDownY, rc);
			return true;
		}
		events.offer(() -> {
			client.mouseReleased();
			client.mouseMoved(x, y);
		});
		return true;
	}

	@Override public boolean touchDragged(int screenX, int screenY, int pointer) {
		final int x = UiScale.toLogical(screenX);
		final int y = UiScale.toLogical(screenY);
		if (android) {
			// Keep per-pointer positions up to date.
			if (pointer >= 0 && pointer < MAX_POINTERS) {
				ptrX[pointer] = x;
				ptrY[pointer] = y;
			}
			// Pinch-zoom: active when 2+ fingers are down.
			if (gPinching && activePointers >= 2) {
				float d = pinchDistance();
				float dpx = d - gLastPinchDist;
				// gLastPinchDist is not updated below the deadzone, so small changes add up until
				// they reach 4 px. For example, spreading 10 px gives postZoom(-10).
				if (Math.abs(dpx) >= PINCH_DEADZONE_PX) {
					// Pinch-out (dpx>0) gives a negative scroll delta, like wheel-up.
					postZoom((int)(-dpx));
					// Keep cursor at pinch-midpoint so click handlers see a sane position.
					postMove(pinchMid(ptrX), pinchMid(ptrY));
					gLastPinchDist = d;
				}
				return true;
			}
			// Drag of the primary pointer once it moves past the threshold.
			if (pointer == 0) {
				// The threshold is checked per axis. An 11 px horizontal move starts a drag, but a
				// diagonal move of (8,8) does not.
				if (!gDragging && (Math.abs(x - gDownX) > DRAG_THRESHOLD_PX
						|| Math.abs(y - gDownY) > DRAG_THRESHOLD_PX)) {
					gDragging = true;
				}
				// The press is posted at the original touch point, then the moves follow.
				if (gDragging) {
					if (!gDragEmitted) {
						// The press goes at the original touch point, so the client sees the whole
						// movement, including the first 10 px.
						postDragStart(gDownX, gDownY);
						gDragEmitted = true;
					}
					postDrag(x, y);
				}
			}
			return true;
		}
		events.offer(() -> { client.mouseDragged(x, y); client.mouseMoved(x, y); });
		return true;
	}

	// ---- multi-touch helpers ----

	private void trackPointer(int pointer, int x, int y) {
		if (pointer >= 0 && pointer < MAX_POINTERS) {
			if (!ptrActive[pointer]) {
				ptrActive[pointer] = true;
				// Only a newly active pointer is counted, so a repeated down on the same pointer
				// does not count twice.
				activePointers++;
			}
			ptrX[pointer] = x;
			ptrY[pointer] = y;
		}
	}

	private void untrackPointer(int pointer) {
		if (pointer >= 0 && pointer < MAX_POINTERS) {
			if (ptrActive[pointer]) {
				ptrActive[pointer] = false;
				activePointers--;
				// The count never drops below zero.
				if (activePointers < 0) activePointers = 0;
			}
		}
	}

	private int firstActivePointer() {
		for (int i = 0; i < MAX_POINTERS; i++) {
			if (ptrActive[i]) return i;
		}
		return -1;
	}

	/** Euclidean distance between the first two active pointers (pinch width). */
	private float pinchDistance() {
		int a = -1, b = -1;
		for (int i = 0; i < MAX_POINTERS; i++) {
			if (ptrActive[i]) {
				if (a < 0) a = i;
				else { b = i; break; }
			}
		}
		// With fewer than two fingers, the last distance is returned, so the change is 0 and no
		// zoom is posted.
		if (a < 0 || b < 0) return gLastPinchDist; // hold steady if one finger is gone
		float dx = ptrX[a] - ptrX[b];
		float dy = ptrY[a] - ptrY[b];
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	/** Midpoint coordinate (X or Y) of the first two active pointers. */
	private int pinchMid(int[] coord) {
		int a = -1, b = -1;
		for (int i = 0; i < MAX_POINTERS; i++) {
			if (ptrActive[i]) {
				if (a < 0) a = i;
				else { b = i; break; }
			}
		}
		if (a < 0) return 0;
		if (b < 0) return coord[a];
		// The midpoint truncates, e.g. 101 and 104 give 102.
		return (coord[a] + coord[b]) / 2;
	}

	// ---- mouse ----
	@Override public boolean mouseMoved(int screenX, int screenY) {
		final int x = UiScale.toLogical(screenX);
		final int y = UiScale.toLogical(screenY);
		events.offer(() -> client.mouseMoved(x, y));
		return true;
	}

	@Override public boolean scrolled(float amountX, float amountY) {
		// Each wheel step moves the scroll counter by 64 in the wheel's direction.
		final int delta = (amountY > 0) ? 64 : (amountY < 0 ? -64 : 0);
		if (delta != 0) events.offer(() -> client.globalScrollChange += delta);
		return true;
	}

	// ---- keys (specials/arrows/keybinds; printable text rides keyTyped→postTypedChar) ----
	@Override public boolean keyDown(int keycode) {
		// In delta-camera mode the arrows become camera slots and never reach keyPressed. Other
		// keys fall through.
		int delta = GraphicsDisplay.deltaCamera ? deltaCameraSlotForGdxKey(keycode) : 0;
		if (GraphicsDisplay.deltaCamera && delta != 0) {
			events.offer(() -> client.deltaCameraKeyPressed(delta));
			return true;
		}

		final int awt = gdxKeyToAwt(keycode);
		if (awt <= 0) return true; // unmapped key: swallow
		// Backspace/tab/enter/delete arrive through keyTyped; posting them here too
		// would fire the edit twice.
		if (awt == '\b' || awt == '\t' || awt == '\n' || awt == 127) return true;
		events.offer(() -> client.keyPressed(awt, 0, 0));
		return true;
	}

	@Override public boolean keyUp(int keycode) {
		int delta = GraphicsDisplay.deltaCamera ? deltaCameraSlotForGdxKey(keycode) : 0;
		if (GraphicsDisplay.deltaCamera && delta != 0) {
			events.offer(() -> client.deltaCameraKeyReleased(delta));
			return true;
		}

		final int awt = gdxKeyToAwt(keycode);
		if (awt > 0) {
			// A release is posted for every mapped key, including backspace/tab/enter/delete,
			// which keyDown does not press.
			events.offer(() -> client.keyReleased(awt, '\0'));
		}
		return true;
	}

	@Override public boolean keyTyped(char character) {
		postTypedChar(character);
		return true;
	}

	/** Printable / editing char posted to Client as a key press. */
	public void postTypedChar(char character) {
		// NUL and anything outside 7-bit ASCII are dropped.
		if (character == 0 || character >= 128) return;
		// Tab/Enter/Backspace keep their control char as key code; '\r' becomes Enter (10).
		final int kCode;
		final char kChar;
		if (character == '\n' || character == '\t' || character == '\b') {
			kCode = character;
			kChar = character;
		} else if (character == '\r') {
			kCode = 10;
			kChar = '\n';
		} else {
			// Printable characters carry key code 0, so the client acts on the character alone.
			kCode = 0;
			kChar = character;
		}
		events.offer(() -> client.keyPressed(kCode, kChar, 0));
	}

	/** Soft-keyboard BACKSPACE (queued). */
	public void postBackspace() {
		postTypedChar('\b');
	}

	/** Soft-keyboard ENTER (queued). */
	public void postEnter() {
		postTypedChar('\n');
	}

	/**
	 * Applies the soft keyboard's whole text field to the client in one step,
	 * queued in order with the other events.
	 */
	public void postSoftKeyboardSubmit(final String text) {
		events.offer(() -> client.submitSoftKeyboardText(text));
	}

	/**
	 * Held-key polling: the arrow keys are polled here every frame so camera
	 * movement keeps going while they are held.
	 */
	public void tickHeldKeys() {
		// These calls go straight to the client, not through the queue, so they run ahead of any
		// events still waiting for drainEvents.
		if (client == null) return;
		// Each of the four slots gets a press or a release every frame, so a slot always follows
		// the current key state.
		if (GraphicsDisplay.deltaCamera) {
			pollDeltaCamera(Keys.LEFT, 1);
			pollDeltaCamera(Keys.RIGHT, 2);
			pollDeltaCamera(Keys.UP, 3);
			pollDeltaCamera(Keys.DOWN, 4);
			return;
		}
		// Only presses are repeated while a key is held. The release comes through keyUp.
		pollHeld(Keys.LEFT, 37);
		pollHeld(Keys.RIGHT, 39);
		pollHeld(Keys.UP, 38);
		pollHeld(Keys.DOWN, 40);
	}

	/**
	 * Reconciles the soft keyboard with the current text-input context (Android
	 * only). An open prompt or input dialog shows it; once that closes it is
	 * hidden, and it is also hidden whenever neither the login fields
	 * (loginScreenState 2/3) nor the normal chat input have focus.
	 */
	public void tickSoftKeyboard() {
		if (!android || client == null) return;
		final int ls = client.getLoginScreenState();
		final boolean loginCtx = (ls == 2 || ls == 3);
		final boolean promptCtx = client.messagePromptRaised || client.inputDialogState != 0;
		final boolean chatCtx = client.isNormalChatInputFocused();
		// The heartbeat is logged on every 50th tick only.
		if (TOUCH_DEBUG && (++sbHeartbeat % 50 == 0)) {
			System.out.println("[ObmedexIME] heartbeat loginState=" + ls + " prompt=" + client.messagePromptRaised
					+ " inputDialog=" + client.inputDialogState + " chat=" + chatCtx
					+ " visible=" + ObmedexSoftKeyboard.isVisible());
		}
		// A prompt takes priority over login and chat. Chat focus is dropped, and the keyboard is
		// shown once per prompt, not every tick.
		if (promptCtx) {
			client.clearNormalChatInputFocus();
			if (!kbPromptShown) {
				kbPromptShown = true;
				System.out.println("[ObmedexIME] prompt open -> show keyboard");
				// The keyboard opens with the prompt's current text, in non-password mode.
				ObmedexSoftKeyboard.show(client.getActiveSoftKeyboardText(), false);
			}
			return;
		}
		// The keyboard is hidden only on the tick after the prompt closes.
		if (kbPromptShown) {
			kbPromptShown = false;
			System.out.println("[ObmedexIME] prompt closed -> hide keyboard");
			ObmedexSoftKeyboard.hide();
		}
		if (!loginCtx && !chatCtx && ObmedexSoftKeyboard.isVisible()) {
			System.out.println("[ObmedexIME] left text context (loginState=" + ls
					+ ") -> hide keyboard");
			ObmedexSoftKeyboard.hide();
		}
	}

	private void pollDeltaCamera(int gdxKey, int delta) {
		if (Gdx.input.isKeyPressed(gdxKey)) {
			client.deltaCameraKeyPressed(delta);
		} else {
			client.deltaCameraKeyReleased(delta);
		}
	}

	private void pollHeld(int gdxKey, int awtVk) {
		if (Gdx.input.isKeyPressed(gdxKey)) {
			client.keyPressed(awtVk, 0, 0);
		}
	}

	/**
	 * Slots 1-4 must match the ones tickHeldKeys polls for the same arrows.
	 */
	private static int deltaCameraSlotForGdxKey(int keycode) {
		switch (keycode) {
			case Keys.LEFT: return 1;
			case Keys.RIGHT: return 2;
			case Keys.UP: return 3;
			case Keys.DOWN: return 4;
			default: return 0;
		}
	}

	/**
	 * libGDX keycode → the AWT VK_* values the Java Client handles (key[] is
	 * indexed by VK). Unmapped keys map to 0 and are ignored.
	 */
	private static int gdxKeyToAwt(int k) {
		switch (k) {
			case Keys.LEFT:        return 37;  // VK_LEFT
			case Keys.RIGHT:       return 39;  // VK_RIGHT
			case Keys.UP:          return 38;  // VK_UP
			case Keys.DOWN:        return 40;  // VK_DOWN
			case Keys.ENTER:       return 10;  // VK_ENTER
			case Keys.BACKSPACE:   return 8;   // VK_BACK_SPACE
			case Keys.TAB:         return 9;   // VK_TAB
			case Keys.SPACE:       return 32;  // VK_SPACE
			case Keys.ESCAPE:      return 27;  // VK_ESCAPE
			case Keys.FORWARD_DEL: return 127; // VK_DELETE
			case Keys.INSERT:      return 155; // VK_INSERT
			case Keys.SHIFT_LEFT:  case Keys.SHIFT_RIGHT:   return 16; // VK_SHIFT
			case Keys.CONTROL_LEFT: case Keys.CONTROL_RIGHT: return 17; // VK_CONTROL
			case Keys.ALT_LEFT:    case Keys.ALT_RIGHT:     return 18; // VK_ALT
			case Keys.HOME:        return 36;  // VK_HOME
			case Keys.END:         return 35;  // VK_END
			case Keys.PAGE_UP:     return 33;  // VK_PAGE_UP
			case Keys.PAGE_DOWN:   return 34;  // VK_PAGE_DOWN
			// F1..F12 → VK_F1 (112) .. VK_F12 (123)
			case Keys.F1:  return 112; case Keys.F2:  return 113;
			case Keys.F3:  return 114; case Keys.F4:  return 115;
			case Keys.F5:  return 116; case Keys.F6:  return 117;
			case Keys.F7:  return 118; case Keys.F8:  return 119;
			case Keys.F9:  return 120; case Keys.F10: return 121;
			case Keys.F11: return 122; case Keys.F12: return 123;
			case Keys.COMMA:       return 44;  // VK_COMMA
			case Keys.PERIOD:      return 46;  // VK_PERIOD
			case Keys.SLASH:       return 47;  // VK_SLASH
			case Keys.BACKSLASH:   return 92;  // VK_BACK_SLASH
			case Keys.SEMICOLON:   return 59;  // VK_SEMICOLON
			case Keys.APOSTROPHE:  return 222; // VK_QUOTE
			case Keys.LEFT_BRACKET:  return 91; // VK_OPEN_BRACKET
			case Keys.RIGHT_BRACKET: return 93; // VK_CLOSE_BRACKET
			case Keys.MINUS:       return 45;  // VK_MINUS
			case Keys.EQUALS:      return 61;  // VK_EQUALS
			case Keys.GRAVE:       return 192; // VK_BACK_QUOTE
			default:
				// Digits 0-9 map to VK_0 (48) .. VK_9 (57) in AWT.
				if (k >= Keys.NUM_0 && k <= Keys.NUM_9) return 48 + (k - Keys.NUM_0);
				// Letters A-Z map directly to VK_A (65) .. VK_Z (90) in AWT.
				if (k >= Keys.A && k <= Keys.Z) return 65 + (k - Keys.A);
				return 0;
		}
	}
}
