/*
 * Turns raw pointer, touch and key callbacks into task objects offered on a concurrent queue,
 * which the game handles later when it drains that queue. Pointer down, move, up and cancel each
 * walk a chain of claimants: a frustum hold, a hovered map mark, a shown paged list, a
 * screen-layout slot and a login-screen drag. A claim is recorded in per-pointer arrays and bit
 * masks, so the matching move, up or cancel is routed back to its owner. Unclaimed Android touches
 * pass through a state machine for taps, drags and two-finger pinches, while other platforms get
 * plain pointer events. A separate pendingEvents deque feeds dispatchTouch, which resolves a
 * released tap against world-map and menu state.
 */
package app.input;

import account.LayerTiles;
import account.LoginScreen;
import app.runtime2.SeasonHelper;
import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.utils.Clipboard;
import app.base.Frustum;
import app.welbelio.WelbeLio;
import app.journal.GameClient;
import app.journal.Layout;
import app.journal.PagedListLayout;
import app.journal.ScreenLayout;
import app.render2.LightBuffer;
import app.runtime.TaskRunner;
import app.tasks.ListTask;
import app.worldmap.WorldMap;
import com.alrevia.obmedex.client.render.terrain.GlStateCache;
import com.taldafen.client.view.UiScale;

import java.util.ArrayDeque;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Routes platform input (touch/mouse/keyboard) into dispatchable events,
 * including Android tap-vs-drag gesture recognition.
 */
public final class ObmedexInputProcessor extends InputAdapter
{
	/**
	 * Client that every queued task and direct call acts on. dispatchTouch also synchronizes on it
	 * while it rebuilds the shared menu option list.
	 */
	public final GameClient game;

	/** True when the platform is Android (touch input). Read from SeasonHelper.isReady(). */
	public final boolean androidPlatform;

	public ObmedexInputProcessor(GameClient game)
	{
		this.game = game;
		// Touches the terrain registry before the platform check.
		List entries = GlStateCache.capsSummary;
		androidPlatform = SeasonHelper.isReady();
	}

	/**
	 * Read once at class load. Any casing of "true" turns on the stdout traces in onPointerDown
	 * and onPointerUp, and a missing property counts as false.
	 */
	public static final boolean touchDebug = "true".equalsIgnoreCase(System.getProperty("obmedex.touchDebug", "false"));
	/** Read once at class load, like touchDebug; turns on the renderer's IME heartbeat trace. */
	public static final boolean imeDebug = "true".equalsIgnoreCase(System.getProperty("obmedex.imeDebug", "false"));

	// Keyboard input
	public final ConcurrentLinkedQueue eventQueue = new ConcurrentLinkedQueue();
	/**
	 * onKeyDown increments this and hands it to each KeyEventTask, so key tasks carry strictly
	 * increasing numbers. lastKeySequence copies the latest one.
	 */
	public long eventSequence = 0;
	public long lastKeySequence = -1;
	/**
	 * onKeyDown ORs in bits from modifierBit and treats any nonzero value as a held modifier for
	 * the paste shortcut.
	 */
	public volatile int modifierState = 0;
	public volatile char pendingKeyChar = 0;
	public boolean keyHeld = false;
	public int repeatCount = 0;
	public WorldMap pointerTarget;
	public int pointerIndex;
	/**
	 * Every per-pointer array is indexed by pointer id 0..19. Handlers bounds-check the id first,
	 * and out-of-range ids skip the matching claim.
	 */
	public final LightBuffer[] pointerHolds = new LightBuffer[20];
	/**
	 * Bit (1 << btnKey) is set when a frustum claimed that button on press. While any bit is set,
	 * onPointerMove only checks the hold's drift.
	 */
	public final int[] pointerButtonMask = new int[20];
	/**
	 * Mark claimed by button 0 on press. pointerStateMask holds the button bits the mark owns, and
	 * consumePointerRegion reads both.
	 */
	public final Layout[] pointerRegions = new Layout[20];
	public final int[] pointerStateMask = new int[20];
	/**
	 * Button bits claimed by the paged list. When bit 0 is set, moves emit a phase-0 PointerUp.
	 */
	public final int[] pointerAuxMask = new int[20];
	/**
	 * Layout whose slot was hit by button 0. routeGesture forwards that pointer's later moves and
	 * its release to it.
	 */
	public final ScreenLayout[] pointerGestures = new ScreenLayout[20];
	/**
	 * Pointers currently pressed on the active login screen. activeDragCount counts them, so the
	 * drag ends only when the last one lifts.
	 */
	public final boolean[] pointerPressed = new boolean[20];
	public int activeDragCount;
	/**
	 * Latest logical position of each active Android touch pointer. pinchDistance measures between
	 * these.
	 */
	public final int[] pointerDownX = new int[20];
	public final int[] pointerDownY = new int[20];
	public final boolean[] pointerActive = new boolean[20];
	/**
	 * Pointer that owns single-touch tap and drag handling, or -1 when there is none.
	 */
	public int primaryPointer = -1;
	// Tap gesture recognition
	public int tapStartX, tapStartY;
	public long tapStartTime;
	public boolean tapMoved;
	/**
	 * Set when onPointerMove queues the drag-start TileUpdateTask. onPointerUp then ends the drag
	 * with a phase-4 PointerAction instead of treating it as a tap.
	 */
	public boolean longPressStarted;
	public KeyState tapRecord;
	public boolean pinchStarted;
	public boolean multiTouch;
	public int pointerCount;
	public int downX, downY;
	public int lastX, lastY;
	/**
	 * Distance at the previous pinch step. It is reset to 0 when fewer than two pointers remain.
	 */
	public float pinchStartDistance;
	/**
	 * Guarded by this object's monitor in hasPendingEvent and tryDispatchNext. tryDispatchNext
	 * holds that monitor while it calls dispatchNextEvent.
	 */
	public final ArrayDeque<InputEvent> pendingEvents = new ArrayDeque<>();
	public boolean dispatching;
	public boolean promptKeyboardShown;
	public boolean ctrlPressed;
	public int promptDialogId = -1;
	public boolean promptPassword;
	public int imeHeartbeat;
	public LoginScreen activeDrag;
	public boolean dragSuppressed;
	public boolean stylusMode;
	public boolean promptOpen;
	/**
	 * Whether a desktop press has moved past the slop (isBeyondSlop), which turns the release into
	 * the end of a drag instead of a click.
	 */
	public boolean dragging;
	/**
	 * GL-thread image cache: the image held in each slot, the image bound to each texture unit,
	 * and the work that must run on the GL thread. flush runs that work; renderFrame calls it
	 * every frame, and the pause path queues the releases of the cached images behind it.
	 */
	public final Texture[] images = new Texture[64];
	public final Texture[] bindings = new Texture[8];
	public final ConcurrentLinkedQueue<Runnable> glTasks = new ConcurrentLinkedQueue<>();

	/** Runs the queued GL tasks on the calling (GL) thread; tasks queued while it runs run too. */
	public final void flush()
	{
		Runnable task;
		while ((task = glTasks.poll()) != null) task.run();
	}

	/** Disposes an image taken out of its slot, and empties the slot if it still holds it. */
	public final void releaseImage(Texture image, int slot)
	{
		if (slot >= 0 && slot < images.length && images[slot] == image) images[slot] = null;
		image.dispose();
	}

	/** Disposes every image still cached and forgets every binding. */
	public final void releaseAll()
	{
		for (int i = 0; i < images.length; i++)
		{
			if (images[i] != null) images[i].dispose();
			images[i] = null;
		}
		java.util.Arrays.fill(bindings, null);
	}

	/**
	 * Gives distinct bits to the two codes that mapKeyCode maps to 17. onKeyDown rewrites 63 to
	 * 129 first, so 63 also yields bit 1.
	 */
	public static int modifierBit(int keyCode)
	{
		switch (keyCode)
		{
			case 129:
				return 1;
			case 130:
				return 2;
			default:
				return 0;
		}
	}

	/**
	 * Translates incoming key codes into the game's codes, and unknown codes give 0. Traced
	 * through charToKeyCode, 'a' becomes 29 and then 65 ('A'), and '0' becomes 7 and then 48
	 * ('0'), so letters and digits come out as uppercase ASCII. Some pairs, such as 57/58 and
	 * 59/60, collapse to one value.
	 */
	public static int mapKeyCode(int keyCode)
	{
		switch (keyCode)
		{
			case 8:  return 49;
			case 9:  return 50;
			case 10: return 51;
			case 11: return 52;
			case 12: return 53;
			case 13: return 54;
			case 14: return 55;
			case 15: return 56;
			case 16: return 57;
			case 7:  return 48;
			case 29: return 65;
			case 30: return 66;
			case 31: return 67;
			case 32: return 68;
			case 33: return 69;
			case 34: return 70;
			case 35: return 71;
			case 36: return 72;
			case 37: return 73;
			case 38: return 74;
			case 39: return 75;
			case 40: return 76;
			case 41: return 77;
			case 42: return 78;
			case 43: return 79;
			case 44: return 80;
			case 45: return 81;
			case 46: return 82;
			case 47: return 83;
			case 48: return 84;
			case 49: return 85;
			case 50: return 86;
			case 51: return 87;
			case 52: return 88;
			case 53: return 89;
			case 54: return 90;
			case 61: return 9;
			case 66: return 10;
			case 62: return 32;
			case 67: return 8;
			// Both codes give 17 here, while modifierBit still tells them apart.
			case 129:
			case 130: return 17;
			case 131: return 112;
			case 132: return 113;
			case 133: return 114;
			case 134: return 115;
			case 135: return 116;
			case 136: return 117;
			case 137: return 118;
			case 138: return 119;
			case 139: return 120;
			case 140: return 121;
			case 141: return 122;
			case 142: return 123;
			case 120: return 154;
			case 19:  return 38;
			case 20:  return 40;
			case 21:  return 37;
			case 22:  return 39;
			case 144: return 96;
			case 145: return 97;
			case 146: return 98;
			case 147: return 99;
			case 148: return 100;
			case 149: return 101;
			case 150: return 102;
			case 151: return 103;
			case 152: return 104;
			case 153: return 105;
			case 57:
			case 58: return 18;
			case 59:
			case 60: return 16;
			case 92: return 33;
			case 93: return 34;
			case 3:  return 36;
			case 112: return 127;
			case 124: return 155;
			case 71: return 91;
			case 72: return 93;
			case 73: return 92;
			case 74: return 59;
			case 75: return 222;
			case 68: return 192;
			case 69: return 45;
			case 70: return 61;
			case 76: return 47;
			case 123: return 35;
			case 111: return 27;
			case 55: return 44;
			case 56: return 46;
			case 183: return 0xF000;
			case 184: return 0xF001;
			default: return 0;
		}
	}

	/**
	 * Tests each axis separately against the press point (downX, downY) with a 2 px limit. From (100,100), the
	 * point (103,100) is beyond slop, while (102,102) is not.
	 */
	public final boolean isBeyondSlop(int x, int y)
	{
		return Math.abs(x - downX) > 2 || Math.abs(y - downY) > 2;
	}

	/**
	 * Takes the two lowest-indexed active pointers. Points (0,0) and (30,40) give 50. With fewer
	 * than two pointers it returns pinchStartDistance, so the pinch delta computed from it is
	 * zero.
	 */
	public final float pinchDistance()
	{
		int i0 = -1, i1 = -1;
		for (int i = 0; i < 20; i++)
		{
			if (pointerActive[i])
			{
				if (i0 < 0) i0 = i;
				else { i1 = i; break; }
			}
		}
		if (i0 >= 0 && i1 >= 0)
		{
			float dx = pointerDownX[i0] - pointerDownX[i1];
			float dy = pointerDownY[i0] - pointerDownY[i1];
			return (float) Math.sqrt(dx * dx + dy * dy);
		}
		return pinchStartDistance;
	}

	/**
	 * Both cases of a letter give the same code, and shifted symbols share their base key: '!'
	 * gives 8, the same as '1', and '?' gives 76, the same as '/'. Unmapped characters return -1,
	 * unlike mapKeyCode's 0.
	 */
	public static int charToKeyCode(char c)
	{
		if (c >= 'a' && c <= 'z') return c - 'a' + 29;
		if (c >= 'A' && c <= 'Z') return c - 'A' + 29;
		if (c >= '0' && c <= '9') return c - '0' + 7;
		switch (c)
		{
			case '\t': return 61;
			case '\n': return 66;
			case '\r': return 66;
			case ' ':  return 62;
			case '\b': return 67;
			case '.':  return 56;
			case ',':  return 55;
			case '-':  return 69;
			case '=':  return 70;
			case '/':  return 76;
			case '?':  return 76;
			case ';':  return 74;
			case ':':  return 74;
			case '\'': return 75;
			case '"':  return 75;
			case '[':  return 71;
			case ']':  return 72;
			case '{':  return 71;
			case '}':  return 72;
			case '\\': return 73;
			case '|':  return 73;
			case '`':  return 68;
			case '~':  return 68;
			case '!':  return 8;
			case '@':  return 9;
			case '#':  return 10;
			case '$':  return 11;
			case '%':  return 12;
			case '^':  return 13;
			case '&':  return 14;
			case '*':  return 15;
			case '(':  return 16;
			case ')':  return 7;
			case '_':  return 69;
			case '+':  return 70;
			case '<':  return 55;
			case '>':  return 56;
			default: return -1;
		}
	}

	/**
	 * Only logs, and only when tracing and the debug log are both on and some text-entry surface
	 * is active.
	 */
	public final void logImeSubmit(String text)
	{
		if (GameClient.tracing && WelbeLio.isEnabled())
		{
			GameClient client = this.game;
			if (client.isNormalChat() || client.promptVisible || client.inputDialogId != 0 || client.hasTextInput())
			{
				WelbeLio.recordEvent("input.ime.submit",
						WelbeLio.fingerprintText(text) + " inputDialog=" + this.game.inputDialogId + " prompt=" + this.game.promptVisible
						+ " normalChat=" + this.game.isNormalChat());
			}
		}
	}

	// Resolves a finished tap: long presses act at the down position, short taps at the release position.
	public final void dispatchTouch(int downX, int downY, int touchX, int touchY, long elapsedMs, WorldMap eventListener)
	{
		if (GameClient.tracing && WelbeLio.isEnabled())
		{
			WelbeLio.beginCorrelation("input.pointer", "platform=android down=" + downX + "," + downY + " up=" + touchX + "," + touchY + " heldMs=" + elapsedMs,
					"client5.android-touch-up:jadx/e0/C0069B.java:873");
		}
		// The limit is strictly greater than 200 ms. A 200 ms hold acts at the release point,
		// while a 201 ms hold acts at the down point.
		boolean isLongPress = elapsedMs > 200;
		int tapX = isLongPress ? downX : touchX;
		int tapY = isLongPress ? downY : touchY;
		// A world-map tap is only handled when it is released over the active world map (its side
		// panel included).
		boolean isWorldMap = (eventListener != null)
				&& (eventListener != GameClient.activeWorldMap()
						|| !eventListener.isInsideMap(touchX, touchY));
		// A null listener always passes this test and falls through to the game-wide hover and
		// click handling.
		if (isWorldMap) return;
		// A long press on the world map opens its menu at the down position.
		boolean consumed = false;
		// The Cancel entry is added before the map's handleClick. Because of that, a count above 1
		// means the map contributed at least one real option, and only then is the tap consumed.
		if (isLongPress && (eventListener != null))
		{
			synchronized (game)
			{
				List entries = GlStateCache.capsSummary;
				if (SeasonHelper.isReady() && !game.menuOpen && eventListener != null
						&& eventListener == GameClient.activeWorldMap() && eventListener.isOverMap(tapX, tapY))
				{
					game.cursorX = tapX;
					game.cursorY = tapY;
					game.menuOptionCount = 0;
					game.menuWorldMap = eventListener;
					game.addMenuOption(1107, 0, 0, 0, "Cancel");
					eventListener.handleClick(tapX, tapY, 2);
					boolean openedPanel = game.menuOptionCount > 1;
					consumed = openedPanel;
				}
			}
		}
		// A short tap on the world map is its primary click, as a mouse click is (GameClient.dispatchClick).
		if (!isLongPress && eventListener != null) eventListener.handleClick(tapX, tapY, 1);
		// Only game-wide taps (null listener) hover, at the resolved tap position.
		if (eventListener == null && game.isHoverable(tapX, tapY))
		{
			game.hoverAt(tapX, tapY);
		}
		// Long presses that opened a menu keep the down position.
		boolean downAction = false;
		// Example: a 350 ms hold with no listener, down at (10,10), up at (14,12) and three menu
		// options gives downAction true, so the click lands at (10,10). A 120 ms hold clicks at
		// (14,12).
		if (isLongPress)
		{
			if (consumed)
			{
				downAction = true;
			} else if (eventListener == null)
			{
				List entries = GlStateCache.capsSummary;
				downAction = SeasonHelper.isReady() && !game.isMenuBlocked() && !game.menuOpen
						&& (game.menuOptionCount > 1);
			}
		}
		int openX = downAction ? downX : touchX;
		int openY = downAction ? downY : touchY;
		// The hover is repeated when the click point differs from the tap point. For instance, a
		// long press that did not keep the down position re-hovers at the release point.
		if (eventListener == null
				&& ((openX != tapX) || (openY != tapY))
				&& game.isHoverable(openX, openY))
		{
			game.hoverAt(openX, openY);
		}
		// Whichever branch ran, the game's cursor ends at the click point after this.
		game.click(openX, openY, 0, downAction);
		GameClient state = game;
		state.cursorX = openX;
		state.cursorY = openY;
		state.applyCursor();
	}

	/**
	 * keyCode -1 fires when any key is pressed, and 0..255 fires only while that key is pressed.
	 * Any other value never fires.
	 */
	public final void bindDirection(int keyCode, int playBtn)
	{
		Input keyNode = Gdx.input;
		boolean motionProbe = false;
		if (keyCode == -1)
		{
			if (keyNode.isKeyPressed(Input.Keys.ANY_KEY)) motionProbe = true;
		} else if (keyCode >= 0 && keyCode <= 255)
		{
			motionProbe = keyNode.isKeyPressed(keyCode);
		}
		if (motionProbe) game.pressButton(playBtn);
	}

	/**
	 * Claimants are checked in the order onPointerDown records them: frustum hold, map mark, paged
	 * list, login drag, screen gesture. The first one that owns this pointer swallows the move.
	 */
	public final void onPointerMove(int group, int slot, int playBtn)
	{
		int x = UiScale.toLogical(group);
		int y = UiScale.toLogical(slot);

		// A light buffer hold is dropped once the pointer wanders more than 10 px.
		if (playBtn >= 0 && playBtn < pointerHolds.length && pointerButtonMask[playBtn] != 0)
		{
			LightBuffer h = pointerHolds[playBtn];
			if (h != null)
			{
				// lightCount and capacity serve as the hold's reference point. Drifting more than
				// 10 px on either axis drops the hold, so the later release queues no
				// TileUpdateTask. The button bit stays set, so later moves still stop here.
				int dx = x - h.lightCount;
				int dy = y - h.capacity;
				if (Math.abs(dx) > 10 || Math.abs(dy) > 10)
				{
					pointerHolds[playBtn] = null;
				}
			}
			return;
		}

		// Phase 1 reports the move and keeps the mark claimed.
		if (consumePointerRegion(x, y, playBtn, -1, 1)) return;

		if (playBtn >= 0 && playBtn < pointerAuxMask.length && pointerAuxMask[playBtn] != 0)
		{
			// Only button 0's bit reports the move. Any other aux bit just swallows it.
			if ((pointerAuxMask[playBtn] & 1) != 0) eventQueue.offer(new PointerUp(this, playBtn, x, y, 0));
			return;
		}

		if (activeDrag != null)
		{
			// Once a second pointer has joined the drag (dragSuppressed), moves are swallowed
			// instead of resolved.
			if (playBtn >= 0 && playBtn < pointerPressed.length && pointerPressed[playBtn] && !dragSuppressed)
			{
				long ts = System.nanoTime();
				eventQueue.offer(new ClickResolve(this, x, y, activeDrag, ts, 1));
			}
			return;
		}
		// A login screen that is shown but not yet pressed also swallows moves.
		if (game.activeLoginScreen() != null) return;

		if (routeGesture(x, y, playBtn, 1)) return;

		// Off Android, every move becomes a type-1 PointerAction regardless of which pointer
		// moved.
		if (!androidPlatform) { eventQueue.offer(new PointerAction(this, x, y, 1)); return; }

		// Android gesture: record the move, then pinch, drag or ignore.
		if (playBtn < 0 || playBtn >= 20 || !pointerActive[playBtn]) return;
		// The position is stored for every active pointer, not only the primary one, so
		// pinchDistance sees all fingers.
		pointerDownX[playBtn] = x;
		pointerDownY[playBtn] = y;

		// Multi-touch pinch
		if (multiTouch)
		{
			// Three or more fingers stop the pinch. When exactly two remain, the next move
			// re-seeds the baseline instead of scrolling.
			if (pointerCount != 2) { pinchStarted = false; return; }
			float dist = pinchDistance();
			if (!pinchStarted) { pinchStarted = true; pinchStartDistance = dist; return; }
			// Spreading the fingers scrolls negative. Growing from 100 to 104 px gives -(4)*0.5*32
			// = -64. Growing by 10 px gives -160, which is clamped to -128. The baseline moves
			// every step, so the scroll is incremental, and sub-pixel changes round to 0 and queue
			// nothing.
			float delta = -(dist - pinchStartDistance) * 0.5f * 32.0f;
			int scroll = Math.max(-128, Math.min(128, Math.round(delta)));
			if (scroll != 0) eventQueue.offer(new KeyPressTask(this, scroll, 1));
			pinchStartDistance = dist;
			return;
		}

		// Single-touch drag
		if (playBtn != primaryPointer) return;
		// The 10 px per-axis threshold is measured from the tap start. The flag stays set until
		// the gesture is reset.
		if (!tapMoved && (Math.abs(x - tapStartX) > 10 || Math.abs(y - tapStartY) > 10)) tapMoved = true;
		if (tapMoved)
		{
			if (!longPressStarted)
			{
				// The drag-start task and the resets below run only on the first move past the
				// threshold. lastX/lastY are reset to the tap start, so the first ViewMoveTask
				// reports the start as its previous point. A cleared tapRecord means the drag
				// never starts.
				if (tapRecord == null) return;
				eventQueue.offer(new TileUpdateTask(this, tapStartX, tapStartY, tapRecord));
				lastX = tapStartX; lastY = tapStartY;
				longPressStarted = true;
			}
			int prevX = lastX, prevY = lastY;
			lastX = x; lastY = y;
			// Carries the start point, the current and previous points, and the milliseconds since
			// touch-down.
			eventQueue.offer(new ViewMoveTask(this, tapStartX, tapStartY, tapRecord, x, y, prevX, prevY, System.currentTimeMillis() - tapStartTime));
		}
	}

	/**
	 * Uses the same test tryDispatchNext uses: the queue is not mid-dispatch and its head passes
	 * InputEvent.isRepeating.
	 */
	public final synchronized boolean hasPendingEvent()
	{
		return !dispatching && !pendingEvents.isEmpty() && InputEvent.isRepeating(pendingEvents.peekFirst());
	}

	/**
	 * Release order: frustum button, map mark (phase 2), paged list, login drag, screen gesture
	 * (button 0 only), and then the platform path. The first owner that matches swallows the
	 * release.
	 */
	public final void onPointerUp(int group, int slot, int playBtn, int btnKey)
	{
		int x = UiScale.toLogical(group);
		int y = UiScale.toLogical(slot);
		if (releasePointerButton(false, x, y, playBtn, btnKey)) return;
		if (consumePointerRegion(x, y, playBtn, btnKey, 2)) return;
		if (releaseAuxPointer(false, x, y, playBtn, btnKey)) return;
		if (activeDrag != null)
		{
			if (playBtn >= 0 && playBtn < pointerPressed.length && pointerPressed[playBtn])
			{
				pointerPressed[playBtn] = false;
				// When the count reaches zero the drag and its suppression are cleared. A
				// suppressed drag queues no ClickResolve on release.
				activeDragCount--;
				if (!dragSuppressed)
				{
					long ts = System.nanoTime();
					eventQueue.offer(new ClickResolve(this, x, y, activeDrag, ts, 0));
				}
				if (activeDragCount == 0) { activeDrag = null; dragSuppressed = false; }
			}
			return;
		}
		if (game.activeLoginScreen() != null) return;

		if (btnKey == 0 && routeGesture(x, y, playBtn, 2)) return;

		// Off Android, the button index goes first and phase 2 marks the release.
		if (!androidPlatform) { eventQueue.offer(new PointerUp(this, btnKey, x, y, 2)); return; }
		// Android gesture: track pinch, drag end and timed tap.
		boolean wasPrimary = (playBtn == primaryPointer);
		if (playBtn >= 0 && playBtn < pointerActive.length && pointerActive[playBtn])
		{
			pointerActive[playBtn] = false;
			pointerCount--;
			// The count is floored at 0 in case a release arrives for a pointer whose count was
			// already cleared.
			if (pointerCount < 0) pointerCount = 0;
		}

		// In multi-touch, lifting any finger cancels tap and drag. With two fingers left, the
		// pinch baseline is re-seeded from their current positions to avoid a jump. multiTouch
		// clears only when every finger is up, so a tap can only begin with a fresh single touch.
		if (multiTouch)
		{
			tapMoved = false;
			longPressStarted = false;
			if (pointerCount == 2)
			{
				pinchStarted = true; pinchStartDistance = pinchDistance();
			} else
			{
				pinchStarted = false; pinchStartDistance = 0;
			}
			primaryPointer = -1;
			for (int i = 0; i < pointerActive.length; i++)
				if (pointerActive[i]) { primaryPointer = i; break; }
			if (pointerCount == 0) { primaryPointer = -1; multiTouch = false; tapRecord = null; }
			return;
		}

		// A non-primary finger lifting in single-touch mode is ignored.
		if (!wasPrimary) return;
		if (longPressStarted)
		{
			eventQueue.offer(new PointerAction(this, x, y, 4));
			longPressStarted = false; tapMoved = false; primaryPointer = -1; tapRecord = null;
			return;
		}

		// TaskRunner is queued before QueueMoveTask, and QueueMoveTask is queued only while a tap
		// record exists. heldMs is counted from the original touch-down.
		long heldMs = System.currentTimeMillis() - tapStartTime;
		if (touchDebug) System.out.println("[ObmedexInputProcessor] TAP logical=(" + tapStartX + "," + tapStartY + ") release=(" + x + "," + y + ") heldMs=" + heldMs);
		eventQueue.offer(new TaskRunner(1, game));
		if (tapRecord != null)
		{
			eventQueue.offer(new QueueMoveTask(this, tapRecord, tapStartX, tapStartY, x, y, heldMs));
		}
		primaryPointer = -1;
		tapRecord = null;
	}

	/**
	 * Claimants are tried in a fixed order: login screen, frustum, hovered map mark, paged list,
	 * screen layout, then the platform path. The first that claims the press returns, so later
	 * ones never see it.
	 */
	public final void onPointerDown(int group, int slot, int playBtn, int btnKey)
	{
		int x = UiScale.toLogical(group);
		int y = UiScale.toLogical(slot);

		LoginScreen drag = activeDrag;
		if (drag == null)
		{
			drag = game.activeLoginScreen();
		}
		if (drag != null)
		{
			if (playBtn >= 0 && playBtn < pointerPressed.length)
			{
				// A non-zero button on the login screen queues MenuActionTask(drag, 0) without
				// pressing.
				if (btnKey != 0)
				{
					eventQueue.offer(new MenuActionTask(drag, 0));
				} else
				{
					activeDrag = drag;
					if (!pointerPressed[playBtn])
					{
						pointerPressed[playBtn] = true;
						activeDragCount++;
					}
					// A second finger suppresses the drag and queues the same MenuActionTask. A
					// single finger selects through the screen's layerTiles handler with a
					// nanosecond timestamp.
					if (activeDragCount > 1)
					{
						dragSuppressed = true;
						eventQueue.offer(new MenuActionTask(drag, 0));
					} else
					{
						LayerTiles handler = drag.layerTiles();
						long ts = System.nanoTime();
						eventQueue.offer(new ItemSelectTask(this, x, y, drag, handler, ts));
					}
				}
			}
			return;
		}

		// Light buffer: a frustum under the cursor claims the button.
		{
			// The button's bit is cleared first. Button 0 replaces any earlier hold, or sets it to
			// null when there is no frustum. With an out-of-range pointer or button, a present
			// frustum still swallows the press without recording it.
			Frustum bufBtn = game.pendingDrag; if (playBtn >= 0 && playBtn < 20 && btnKey >= 0 && btnKey < 31) {
				int mb = 1 << btnKey; pointerButtonMask[playBtn] &= ~mb; if (btnKey == 0) pointerHolds[playBtn] = bufBtn == null ? null : new LightBuffer(bufBtn, x, y); if (bufBtn != null) { pointerButtonMask[playBtn] |= mb; return; } } else if (bufBtn != null) return;
		}

		// Map marks under the cursor claim the button.
		{
			Layout tile = game.journal.getLayout();
			boolean bfHandled = false;
			// For button 0, any mark still held is released with phase 3 before a new claim is
			// made. With in-range ids and no hovered mark the press continues down the chain. With
			// out-of-range ids a hovered mark swallows it.
			if (playBtn >= 0 && playBtn < pointerRegions.length && btnKey >= 0 && btnKey < 31) { int mb = 1 << btnKey; if (btnKey == 0) consumePointerRegion(x, y, playBtn, btnKey, 3); pointerStateMask[playBtn] &= ~mb; if (tile != null) { pointerStateMask[playBtn] |= mb; if (btnKey == 0) { pointerRegions[playBtn] = tile; eventQueue.offer(new PositionSetTask(this, x, y, tile, playBtn)); } return; } bfHandled = true; }
			if (!bfHandled && tile != null) return;
		}

		// Paged list: a shown list under the cursor claims the button.
		if (playBtn >= 0 && playBtn < pointerAuxMask.length && btnKey >= 0 && btnKey < 31)
		{
			// If button 0 already held the list, a KeyPressTask closes that hold before the bit is
			// re-armed. The list claims only while it is shown and contains the point.
			int mb = 1 << btnKey; boolean wasAux = (pointerAuxMask[playBtn] & mb) != 0; if (wasAux && btnKey == 0) eventQueue.offer(new KeyPressTask(this, playBtn, 0));
			pointerAuxMask[playBtn] &= ~mb;
			PagedListLayout armed = game.pagedList; if (!game.isPagedListShown()) armed = null; if (armed != null && armed.contains(x, y)) { pointerAuxMask[playBtn] |= mb; if (btnKey == 0) eventQueue.offer(new PositionSetTask(this, armed, playBtn, x, y)); return; }
		}

		// Screen layout: pick the slot under the cursor.
		if (btnKey == 0 && playBtn >= 0 && playBtn < pointerGestures.length)
		{
			// The pointer's previous gesture is ended with phase 0 before the lookup. A slot of 0
			// means no slot was hit.
			ScreenLayout g = pointerGestures[playBtn]; if (g != null) eventQueue.offer(new DrawTask(this, g, playBtn, x, y, 0)); pointerGestures[playBtn] = null; ScreenLayout hit = game.screenLayout; if (hit != null && hit.getSlotAt(x, y) != 0) { pointerGestures[playBtn] = hit; eventQueue.offer(new DrawTask(this, hit, playBtn, x, y, 1)); return; }
		}

		if (touchDebug) System.out.println("[ObmedexInputProcessor] touchDown raw=(" + group + "," + slot + ") logical=(" + x + "," + y + ") ptr=" + playBtn + " btn=" + btnKey + " android=" + androidPlatform);

		// Off Android, the final argument is true only for button 1.
		if (!androidPlatform) { eventQueue.offer(new PointerDown(this, x, y, btnKey, btnKey == 1)); return; }
		// Android gesture: bind the pointer, then start a pinch or a tap.
		if (playBtn >= 0 && playBtn < 20)
		{
			// Repeated downs on the same id count that pointer once.
			if (!pointerActive[playBtn]) { pointerActive[playBtn] = true; pointerCount++; }
			pointerDownX[playBtn] = x; pointerDownY[playBtn] = y;
		}

		if (pointerCount >= 2)
		{
			// ResetInput(1) is queued only on entering multi-touch, to cancel the single-touch
			// gesture. A pinch needs exactly two fingers, so a third finger disables it.
			if (!multiTouch) eventQueue.offer(new ResetInput(this, 1));
			multiTouch = true;
			longPressStarted = false;
			tapMoved = false;
			pinchStarted = (pointerCount == 2);
			if (pinchStarted) pinchStartDistance = pinchDistance();
		} else
		{
			tapStartX = x; tapStartY = y;
			tapStartTime = System.currentTimeMillis();
			tapMoved = false;
			longPressStarted = false;
			pinchStarted = false;
			multiTouch = false;
			lastX = x; lastY = y;
			primaryPointer = playBtn;
			// The new record is queued first with ListTask, followed by PointerAction types 2, 0
			// and 3 in that order.
			tapRecord = new KeyState(x, y);
			eventQueue.offer(new ListTask(this, tapRecord, 7));
			eventQueue.offer(new PointerAction(this, x, y, 2));
			eventQueue.offer(new PointerAction(this, x, y, 0));
			eventQueue.offer(new PointerAction(this, x, y, 3));
		}
	}

	public final void onKeyDown(int keyCode)
	{
		// 63 is rewritten before sequencing, so it sets modifier bit 1 and maps to 17 like 129.
		if (keyCode == 63) { keyCode = 129; }
		eventSequence++;
		lastKeySequence = eventSequence;
		modifierState |= modifierBit(keyCode);
		String paste = null;
		// Paste shortcut in a focused edit box reads the system clipboard.
		if (!androidPlatform && keyCode == 50 && modifierState != 0 && game.isEditFocused())
		{
			Application bridge = Gdx.app;
			if (bridge != null)
			{
				Clipboard holder = bridge.getClipboard();
				if (holder != null)
				{
					paste = holder.getContents();
				}
			}
		}
		eventQueue.offer(new KeyEventTask(this, keyCode, eventSequence, paste));
	}

	/**
	 * Dispatches at most one event per call. A head that fails isRepeating blocks everything
	 * behind it.
	 */
	public final void tryDispatchNext()
	{
		synchronized (this)
		{
			if (dispatching || pendingEvents.isEmpty()) return;
			if (!InputEvent.isRepeating(pendingEvents.peekFirst())) return;
			dispatchNextEvent();
		}
	}

	/**
	 * Falls back to the current login screen when no drag is recorded, then clears every pressed
	 * flag and the drag state.
	 */
	public final void cancelActiveDrag()
	{
		LoginScreen drag = activeDrag != null ? activeDrag : game.activeLoginScreen();
		if (drag != null) { eventQueue.offer(new MenuActionTask(drag, 0)); }
		boolean[] flags = pointerPressed;
		for (int i = 0; i < flags.length; i++) flags[i] = false;
		activeDragCount = 0; activeDrag = null; dragSuppressed = false;
	}

	/**
	 * The head is removed before the state check, so an event arriving during the blocking state
	 * is dropped, not requeued. Its fields become dispatchTouch's down point, release point, hold
	 * time and listener in that order.
	 */
	public final void dispatchNextEvent()
	{
		InputEvent event = pendingEvents.removeFirst();
		if (game.isInState(GameClient.blockingState)) return;
		dispatching = true;
		try
		{
			dispatchTouch(InputEvent.getType(event), InputEvent.getGroup(event), InputEvent.getSlot(event),
					InputEvent.getCount(event), InputEvent.getTimestamp(event), InputEvent.getListener(event));
		} catch (RuntimeException | Error threw)
		{
			// On a throw, the event goes back to the head and dispatching is cleared, so the same
			// event can be retried.
			dispatching = false;
			pendingEvents.addFirst(event);
			throw threw;
		}
	}

	// Phase 1 is a move and keeps the region; later phases release the button.
	public final boolean consumePointerRegion(int x, int y, int playBtn, int btnKey, int phase)
	{
		if (playBtn >= 0 && playBtn < pointerRegions.length)
		{
			boolean moving = phase == 1;
			int mb;
			// A move matches any held button by using the whole mask. A release matches only its
			// own bit, and an out-of-range button gives 0, which never matches. Example: state
			// 0b101 with button 2 released clears to 0b001 and keeps the mark, since btnKey is not
			// 0.
			if (moving)
			{
				mb = pointerStateMask[playBtn];
			} else if (btnKey >= 0 && btnKey < 31)
			{
				mb = 1 << btnKey;
			} else
			{
				mb = 0;
			}
			int state = pointerStateMask[playBtn];
			if ((state & mb) == 0) return false;
			if (!moving) pointerStateMask[playBtn] = ~mb & state;
			Layout tile = pointerRegions[playBtn];
			// A task is queued for moves and for button 0's release. Other buttons only clear
			// their bit.
			if (tile != null && (moving || btnKey == 0))
			{
				if (!moving) pointerRegions[playBtn] = null;
				eventQueue.offer(new DrawTask(this, phase, x, y, tile, playBtn));
			}
			return true;
		}
		return false;
	}

	/**
	 * Cancelling still clears the bit and the hold, but queues no TileUpdateTask.
	 */
	public final boolean releasePointerButton(boolean cancelled, int x, int y, int playBtn, int btnKey)
	{
		if (playBtn >= 0 && playBtn < 20 && btnKey >= 0 && btnKey < 31)
		{
			int mb = 1 << btnKey;
			int mask = pointerButtonMask[playBtn];
			if ((mask & mb) == 0) return false;
			pointerButtonMask[playBtn] = ~mb & mask;
			if (btnKey == 0)
			{
				LightBuffer hold = pointerHolds[playBtn];
				pointerHolds[playBtn] = null;
				if (!cancelled && hold != null)
				{
					eventQueue.offer(new TileUpdateTask(this, hold, x, y));
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Only button 0 queues anything: KeyPressTask phase 2 on cancel, or a phase-1 PointerUp on
	 * release. Other buttons just clear their bit.
	 */
	public final boolean releaseAuxPointer(boolean cancelled, int x, int y, int playBtn, int btnKey)
	{
		if (playBtn >= 0 && playBtn < pointerAuxMask.length)
		{
			int mb;
			if (btnKey >= 0 && btnKey < 31)
			{
				mb = 1 << btnKey;
			} else
			{
				mb = 0;
			}
			int mask = pointerAuxMask[playBtn];
			if ((mask & mb) == 0) return false;
			pointerAuxMask[playBtn] = ~mb & mask;
			if (btnKey == 0)
			{
				if (cancelled)
				{
					eventQueue.offer(new KeyPressTask(this, playBtn, 2));
				} else
				{
					eventQueue.offer(new PointerUp(this, playBtn, x, y, 1));
				}
			}
			return true;
		}
		return false;
	}

	// Phase 2 and above end the gesture and forget its layout.
	public final boolean routeGesture(int x, int y, int playBtn, int phase)
	{
		if (playBtn >= 0 && playBtn < pointerGestures.length)
		{
			ScreenLayout g = pointerGestures[playBtn];
			if (g == null) return false;
			if (phase >= 2) pointerGestures[playBtn] = null;
			// Phase 1 keeps the layout, so every move of that pointer goes to the gesture until it
			// ends.
			eventQueue.offer(new DrawTask(this, g, playBtn, x, y, phase));
			return true;
		}
		return false;
	}

	/**
	 * Passes phase 3 to the owners that take one and cancel flags to the others, so owners can
	 * tell a cancel from a release.
	 */
	public final void onPointerCancel(int group, int slot, int playBtn, int btnKey)
	{
		int x = UiScale.toLogical(group);
		int y = UiScale.toLogical(slot);
		// Release order mirrors onPointerUp.
		if (releasePointerButton(true, x, y, playBtn, btnKey)) return;
		if (consumePointerRegion(x, y, playBtn, btnKey, 3)) return;
		if (releaseAuxPointer(true, x, y, playBtn, btnKey)) return;
		if (btnKey == 0 && routeGesture(x, y, playBtn, 3)) return;

		// A drag on a login screen, active or merely shown, is cancelled as a whole.
		if (activeDrag != null || game.activeLoginScreen() != null)
		{
			cancelActiveDrag();
			return;
		}

		if (!androidPlatform)
		{
			eventQueue.offer(new ResetInput(this, 3));
			return;
		}
		// Touch cancel: reset every gesture state.
		if (longPressStarted)
		{
			eventQueue.offer(new ResetInput(this, 1));
		} else
		{
			eventQueue.offer(new ResetInput(this, 2));
		}
		for (int i = 0; i < 20; i++) pointerActive[i] = false;
		pointerCount = 0;
		tapMoved = false;
		longPressStarted = false;
		pinchStarted = false;
		multiTouch = false;
		pinchStartDistance = 0;
		primaryPointer = -1;
		tapRecord = null;
	}

	public final void onKeyChar(long timestamp, int ch)
	{
		// A character of 0 is ignored.
		if (ch == 0) return;
		int code;
		int keyState;
		// '\r' (13) becomes code 10 and state 10, and '\t' (9) keeps 9 for both. 'a' (97) gives
		// code 97 and state 0. The raw ch is still passed first.
		if (ch == 13)
		{
			// Carriage return is folded into a line feed.
			code = 10;
			keyState = 10;
		} else if (ch == 8 || ch == 9 || ch == 10)
		{
			code = ch;
			keyState = ch;
		} else
		{
			code = ch;
			keyState = 0;
		}
		eventQueue.offer(new KeyTypedTask(this, ch, timestamp, keyState, code));
	}

	// libGDX input callbacks, handed to the handlers above. Every event is taken.
	@Override public boolean touchDown(int screenX, int screenY, int pointer, int button) { onPointerDown(screenX, screenY, pointer, button); return true; }
	@Override public boolean touchDragged(int screenX, int screenY, int pointer) { onPointerMove(screenX, screenY, pointer); return true; }
	@Override public boolean touchUp(int screenX, int screenY, int pointer, int button) { onPointerUp(screenX, screenY, pointer, button); return true; }
	@Override public boolean touchCancelled(int screenX, int screenY, int pointer, int button) { onPointerCancel(screenX, screenY, pointer, button); return true; }
	@Override public boolean keyDown(int keycode) { onKeyDown(keycode); return true; }
	/** A key let go: KeyPressTask's release kind lets go of what its press held (modifier bit, arrow, bound action). */
	@Override public boolean keyUp(int keycode)
	{
		if (keycode == 63) { keycode = 129; }
		modifierState &= ~modifierBit(keycode);
		eventQueue.offer(new KeyPressTask(this, keycode, 3));
		return true;
	}
	/** A mouse move without a button records the pointer and works out the hover there, as a touch-down does. */
	@Override public boolean mouseMoved(int screenX, int screenY)
	{
		int x = UiScale.toLogical(screenX);
		int y = UiScale.toLogical(screenY);
		eventQueue.offer(new PointerAction(this, x, y, 2));
		eventQueue.offer(new PointerAction(this, x, y, 3));
		return true;
	}
	/**
	 * A wheel step: on the login screen it scrolls the screen's carousel or list (DragScroll),
	 * elsewhere WheelZoom takes the vertical amount, its whole steps and the horizontal amount.
	 */
	@Override public boolean scrolled(float amountX, float amountY)
	{
		LoginScreen screen = game.activeLoginScreen();
		if (screen != null) eventQueue.offer(new DragScroll(this, screen, amountX, amountY));
		else eventQueue.offer(new WheelZoom(this, amountY, Math.round(amountY), amountX));
		return true;
	}
	/** The character carries the sequence of the key press that typed it, so KeyTypedTask can drop it once that press was handled. */
	@Override public boolean keyTyped(char character) { onKeyChar(lastKeySequence, character); return true; }
}
