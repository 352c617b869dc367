/*
 * Converts key, character, scroll and touch callbacks into task objects offered to a concurrent
 * event queue, and keeps per-pointer state to tell Android taps, drags and two-finger pinches
 * apart. Touch handlers scale screen coordinates to logical pixels and then route each event by
 * priority. A held or current LoginScreen gets menu and tap tasks. Otherwise a pointer bound to a
 * ControlLayout gets layout tasks. Otherwise Android touch goes through the gesture fields, and
 * other platforms get plain pointer tasks. Those gesture fields are shared by onTouchDown,
 * onTouchMove, onTouchUp and onTouchCancel, so each pointer's events are expected to arrive as
 * down, moves, then up or cancel.
 */
package app.keyinput;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;

import app.welbelio.WelbeLio;
import app.client.ControlLayout;
import app.client.GameClient;
import app.loop.SoftwareCanvas;
import app.session.LoginScreen;
import app.session.PageModel;
import credentials.playservices.tasks.TaskDispatcher;
import platform.DebugFlags;
import services.InputServices;
import world.map.WorldMap;

/**
 * Turns key, character and touch callbacks into tasks on an event queue and
 * recognises touch gestures (tap, drag, two-finger pinch).
 */
public final class ObmedexInputProcessor extends DebugFlags
{

	public final GameClient view;

	/**
	 * Read once at construction; it chooses between the gesture state machine and single pointer
	 * tasks for touches that no screen or layout claims.
	 */
	public final boolean androidTouch;

	/**
	 * Read once from a system property; when true, touch-down and tap details are printed to
	 * standard output.
	 */
	public static final boolean touchDebug = "true".equalsIgnoreCase(System.getProperty("obmedex.touchDebug", "false"));

	public final ConcurrentLinkedQueue eventQueue = new ConcurrentLinkedQueue<>();
	/**
	 * Incremented before each key event, so the first key gets 1; lastSequence mirrors the newest
	 * value and stays -1 until a key arrives.
	 */
	public long sequence;

	public long lastSequence = -1;


	/**
	 * For each pointer index 0..19, the ControlLayout that claimed its down; queueLayoutEvent
	 * clears it on up or cancel, and onTouchDown clears it on the next down.
	 */
	public final ControlLayout[] pointerTargets = new ControlLayout[20];
	/**
	 * Marks the pointers that are down on a held screen; heldCount is the number of true entries.
	 */
	public final boolean[] targetHeld = new boolean[20];
	public int heldCount;

	/**
	 * Logical positions of Android pointers; pointerCount is the number of true entries in
	 * pointerDown and is clamped at zero on release.
	 */
	public final int[] pointerX = new int[20];
	public final int[] pointerY = new int[20];
	public final boolean[] pointerDown = new boolean[20];
	public int pointerCount;

	/**
	 * pinching turns on when a second finger lands and stays on until every finger lifts or the
	 * touch is cancelled; pinchReady means pinchStartDistance is a valid baseline for exactly two
	 * fingers.
	 */
	public boolean pinching;
	public boolean pinchReady;
	public float pinchStartDistance;

	/**
	 * Pointer that started the current one-finger gesture, or -1; only its moves and release drive
	 * taps and drags.
	 */
	public int primaryPointer = -1;
	public int tapStartX;
	public int tapStartY;
	public long tapStartTime;
	public boolean tapMoved;
	public boolean dragStarted;
	/**
	 * Last drag position, used as the previous point for the next DragMoveTask.
	 */
	public int downRawX;
	public int downRawY;
	/**
	 * Handler created on a one-finger down and passed to the drag and tap tasks; it is nulled on
	 * release and cancel so a finished gesture queues nothing more.
	 */
	public ModelRenderCommand pendingLongPress;

	/**
	 * Screen captured at the first down so later moves and releases reach it even if the current
	 * screen changes; heldCancelled is set once a second finger lands on it.
	 */
	public LoginScreen heldTarget;
	public boolean multiTouch;
	public boolean heldCancelled;

	public boolean dispatching;
	/**
	 * Finished taps waiting for dispatchTouchUp; drainPendingEvents skips them while dispatching
	 * is set.
	 */
	public final ArrayDeque<InputEvent> pendingEvents = new ArrayDeque<>();

	public int lastTouchPointer = -1;
	public int gestureCount;
	public boolean touchLocked;


	public ObmedexInputProcessor(GameClient view)
	{
		this.view = view;
		this.androidTouch = DebugFlags.isAndroid();
	}

	/**
	 * Returns codes in the numbering toAwtKeyCode accepts. Letters of either case give 29..54 ('a'
	 * and 'A' both give 29), and digits give 7..16. Shifted punctuation takes the code of its
	 * unshifted key: '<' shares 55 with ',' and '!' shares 8 with '1'. Any character not listed
	 * gives -1.
	 */
	public static int charToKeyCode(char c)
	{
		if (c >= 'a' && c <= 'z')
			return c - 'a' + 29;
		if (c >= 'A' && c <= 'Z')
			return c - 'A' + 29;
		if (c >= '0' && c <= '9')
			return c - '0' + 7;
		switch (c)
		{
		case ' ':
			return 62;
		case '.':
			return 56;
		case ',':
			return 55;
		case '/':
			return 76;
		case ';':
			return 74;
		case '\'':
			return 75;
		case '[':
			return 71;
		case ']':
			return 72;
		case '\\':
			return 73;
		case '-':
			return 69;
		case '=':
			return 70;
		case '`':
			return 68;
		case '_':
			return 69;
		case '+':
			return 70;
		case '{':
			return 71;
		case '}':
			return 72;
		case '|':
			return 73;
		case ':':
			return 74;
		case '"':
			return 75;
		case '<':
			return 55;
		case '>':
			return 56;
		case '?':
			return 76;
		case '~':
			return 68;
		case '!':
			return 8;
		case '@':
			return 9;
		case '#':
			return 10;
		case '$':
			return 11;
		case '%':
			return 12;
		case '^':
			return 13;
		case '&':
			return 14;
		case '*':
			return 15;
		case '(':
			return 16;
		case ')':
			return 7;
		// Both line endings give 66, which toAwtKeyCode turns into 10.
		case '\n':
		case '\r':
			return 66;
		case '\b':
			return 67;
		case '\t':
			return 61;
		default:
			return -1;
		}
	}

	/**
	 * Maps an Android-style key code to the matching AWT virtual key code, or 0.
	 */
	public static int toAwtKeyCode(int keyCode)
	{
		// Contiguous ranges shift by a constant: 29..54 becomes 65..90 (so 'a' becomes 65), 7..16
		// becomes 48..57, 131..142 becomes 112..123, and 144..153 becomes 96..105.
		if (keyCode >= 29 && keyCode <= 54)
			return keyCode + 36;
		if (keyCode >= 7 && keyCode <= 16)
			return keyCode + 41;
		if (keyCode >= 131 && keyCode <= 142)
			return keyCode - 19;
		if (keyCode >= 144 && keyCode <= 153)
			return keyCode - 48;
		// Some input pairs share one output, for example 57 and 58 both give 18, and 129 and 130
		// both give 17.
		switch (keyCode)
		{
		case 3:
			return 36;
		case 19:
			return 38;
		case 20:
			return 40;
		case 21:
			return 37;
		case 22:
			return 39;
		case 55:
			return 44;
		case 56:
			return 46;
		case 57:
		case 58:
			return 18;
		case 59:
		case 60:
			return 16;
		case 61:
			return 9;
		case 62:
			return 32;
		case 66:
			return 10;
		case 67:
			return 8;
		case 68:
			return 192;
		case 69:
			return 45;
		case 70:
			return 61;
		case 71:
			return 91;
		case 72:
			return 93;
		case 73:
			return 92;
		case 74:
			return 59;
		case 75:
			return 222;
		case 76:
			return 47;
		case 92:
			return 33;
		case 93:
			return 34;
		case 111:
			return 27;
		case 112:
			return 127;
		case 120:
			return 154;
		case 123:
			return 35;
		case 124:
			return 155;
		case 129:
		case 130:
			return 17;
		case 183:
			return 61440;
		case 184:
			return 61441;
		default:
			return 0;
		}
	}

	/**
	 * Replays one finished tap. A hold longer than 200 ms counts as a long press and uses the down
	 * point for hit tests; a shorter one uses the up point. Example without a sprite: down
	 * (100,50), up (104,53), held 350 ms. The scene is picked at (100,50). If more than one menu
	 * option results and no menu is open, the release moves to (100,50), so there is no second
	 * pick. The click then lands at (100,50) with releaseAtDown true.
	 */
	public final void dispatchTouchUp(int downX, int downY, int upX, int upY, long durationMillis, WorldMap topSprite)
	{
		if (GameClient.inputTraceEnabled && WelbeLio.isEnabled())
			WelbeLio.beginCorrelation("input.pointer",
					"platform=android down=" + downX + "," + downY + " up=" + upX + "," + upY + " heldMs="
							+ durationMillis,
					"client5.android-touch-up:jadx/e0/C0069B.java:873");
		// The comparison is strict, so a hold of exactly 200 ms is a short tap.
		boolean isLongPress = durationMillis > 200L;
		int easingCurve = isLongPress ? downX : upX;
		int currentStep = isLongPress ? downY : upY;
		// Only means a WorldMap was passed; whether the point lies inside it is checked below.
		boolean hitSprite = topSprite != null;
		boolean cancelMenuHandled = false;
		if (isLongPress && hitSprite)
		{
			GameClient bGlBlock = view;
			boolean be = DebugFlags.isAndroid();
			if (be && !bGlBlock.inputBlocked)
			{
				WorldMap ws = topSprite;
				WorldMap ds = GameClient.activeWorldMap;
				// The passed map must be the active map and contain the press point.
				if (ds != null && ws == ds && ws.isInside(easingCurve, currentStep))
				{
					bGlBlock.mouseX = easingCurve;
					bGlBlock.mouseY = currentStep;
					bGlBlock.menuOptionCount = 0;
					// The menu is reset to a single Cancel entry first, so a count above one means
					// handleClick added at least one option.
					bGlBlock.addMenuOption(1107, 0, 0, 0, "Cancel");
					ws.handleClick(easingCurve, currentStep, 2);
					if (bGlBlock.menuOptionCount > 1)
						cancelMenuHandled = true;
				}
			}
		}
		// Scene picking happens only when no sprite was passed.
		if (!hitSprite && view.isWithinScene(easingCurve, currentStep))
			view.pickSceneAt(easingCurve, currentStep);
		// A long press that opened a menu is released where it went down.
		boolean releaseAtDown = false;
		if (isLongPress)
		{
			if (cancelMenuHandled)
			{
				releaseAtDown = true;
			}
			else if (!hitSprite)
			{
				GameClient b = view;
				boolean be = DebugFlags.isAndroid();
				// Without a sprite, a long press is released at its down point only if picking
				// left more than one option and no menu is already open.
				if (be && !b.isMenuOpen() && !b.inputBlocked && b.menuOptionCount > 1)
					releaseAtDown = true;
			}
		}
		if (releaseAtDown)
		{
			upX = downX;
			upY = downY;
		}
		// A second pick happens only when the release point differs from the point already picked;
		// after releaseAtDown the two are equal, so it is skipped.
		if (!hitSprite && (currentStep != upY || easingCurve != upX))
		{
			if (view.isWithinScene(upX, upY))
				view.pickSceneAt(upX, upY);
		}
		view.dispatchClick(upX, upY, 0, releaseAtDown);
		GameClient b = view;
		b.mouseX = upX;
		b.mouseY = upY;
		b.refreshPointer();
	}


	/**
	 * Dispatches at most one event per call, and only when the head event reports ready; an empty
	 * or unready queue is left untouched.
	 */
	public final synchronized void drainPendingEvents()
	{
		if (dispatching)
			return;
		if (pendingEvents.isEmpty())
			return;
		if (!InputEvent.isReady(pendingEvents.peekFirst()))
			return;
		dispatchNextTap();
	}

	/**
	 * Requires a non-empty pendingEvents, because removeFirst throws on an empty deque;
	 * drainPendingEvents checks this first.
	 */
	public final void dispatchNextTap()
	{
		InputEvent e = pendingEvents.removeFirst();
		dispatching = true;
		try
		{
			dispatchTouchUp(InputEvent.getDownX(e), InputEvent.getDownY(e), InputEvent.getUpX(e),
					InputEvent.getUpY(e), InputEvent.getHeldMs(e), InputEvent.getSprite(e));
		}
		catch (RuntimeException | Error ex)
		{
			// A failed event goes back to the front so it can be retried.
			dispatching = false;
			// Putting the event back at the front keeps tap order, so the next drain retries the
			// same event before any later one.
			pendingEvents.addFirst(e);
			throw ex;
		}
	}


	/**
	 * Code 63 is folded into 129 before queuing. The ctrlDown flag reflects the keys held when the
	 * event is queued, not when the task runs.
	 */
	public final void queueKeyEvent(int keyCode)
	{
		if (keyCode == 63)
			keyCode = 129;
		long seq = ++this.sequence;
		this.lastSequence = seq;
		boolean ctrlDown = InputServices.input.isKeyPressed(129) || InputServices.input.isKeyPressed(130)
				|| InputServices.input.isKeyPressed(63);
		this.eventQueue.offer(new KeyInputTask(this, keyCode, seq, ctrlDown));
	}

	/**
	 * Returns false when the pointer is outside 0..19 or has no bound layout, so callers fall
	 * through to other handling. Phase 2 or higher unbinds the pointer before the task is queued.
	 * Callers pass 1 for move, 2 for up and 3 for cancel.
	 */
	public final boolean queueLayoutEvent(int x, int y, int pointer, int phase)
	{
		if (pointer < 0 || pointer >= pointerTargets.length)
			return false;
		ControlLayout layout = pointerTargets[pointer];
		if (layout == null)
			return false;
		if (phase >= 2)
			pointerTargets[pointer] = null;
		eventQueue.offer(new LayoutTask(this, layout, pointer, x, y, phase));
		return true;
	}

	/**
	 * Distance between the first two pointers that are down, or the last pinch distance.
	 */
	public final float currentPinchDistance()
	{
		// Takes the two lowest down indices. Example: pointer 0 at (0,0) and pointer 3 at (30,40)
		// give 50. With fewer than two fingers down it returns the stored baseline, so a caller's
		// delta comes out as zero.
		int second = -1;
		int first = -1;
		for (int index = 0; index < 20; index++)
		{
			if (this.pointerDown[index])
			{
				if (first >= 0)
				{
					second = index;
					break;
				}
				first = index;
			}
		}
		if (first >= 0 && second >= 0)
		{
			float dx = this.pointerX[first] - this.pointerX[second];
			float dy = this.pointerY[first] - this.pointerY[second];
			return (float)Math.sqrt(dy * dy + dx * dx);
		}
		return this.pinchStartDistance;
	}

	public final void queueCharEvent(char c, long when)
	{
		// Drops NUL and anything at or above 0x80.
		if (c == '\0' || c >= '\u0080')
			return;
		char rawChar = '\0';
		char keyChar = c;
		// '\r' becomes '\n' for both derived characters. Tab, backspace and newline keep their raw
		// character, and every other character gets a raw character of NUL; the unchanged c is
		// still passed along.
		if (c == '\r')
		{
			rawChar = '\n';
			keyChar = '\n';
		}
		else if (c == '\t' || c == '\b' || c == '\n')
		{
			rawChar = c;
		}
		this.eventQueue.offer(new KeyTypedTask(this, c, when, rawChar, keyChar));
	}

	/**
	 * Acts immediately on the calling thread instead of queuing: zooms when the given key is held,
	 * otherwise scrolls by the same amount.
	 */
	public final void queueScrollEvent(int keyCode, int amount)
	{
		boolean ctrl = InputServices.input.isKeyPressed(keyCode);
		GameClient s = this.view;
		if (ctrl)
		{
			s.zoomBy(amount);
		}
		else
		{
			s.scrollBy(amount);
		}
	}

	/**
	 * Sends action 0 to the held or current screen, then clears all held-pointer state so the next
	 * down starts fresh.
	 */
	public final void releaseHeld()
	{
		LoginScreen target = this.heldTarget;
		if (target == null)
		{
			target = this.view.currentScreen();
		}
		if (target != null)
		{
			eventQueue.offer(new MenuActionTask(target, 0));
		}
		Arrays.fill(this.targetHeld, false);
		this.heldCount = 0;
		this.heldTarget = null;
		this.heldCancelled = false;
	}

	/**
	 * Checks the same priority as the other touch handlers: a layout-bound pointer gets phase 3,
	 * then a screen gets releaseHeld, then the Android gesture state is reset. On Android the
	 * reset task code is 1 after a drag and 2 otherwise; other platforms get 3. Clearing
	 * pendingLongPress means no tap is queued for the cancelled gesture.
	 */
	public final void onTouchCancel(int screenX, int screenY, int pointer)
	{
		int lx = SoftwareCanvas.scaleToPixels(screenX);
		int ly = SoftwareCanvas.scaleToPixels(screenY);
		if (queueLayoutEvent(lx, ly, pointer, 3))
			return;
		if (this.heldTarget != null || this.view.currentScreen() != null)
		{
			releaseHeld();
			return;
		}
		ConcurrentLinkedQueue queue = this.eventQueue;
		if (this.androidTouch)
		{
			if (this.dragStarted)
			{
				queue.offer(new ResetBindingsTask(this, 1));
			}
			else
			{
				queue.offer(new ResetBindingsTask(this, 2));
			}
			for (int index = 0; index < this.pointerDown.length; index++)
			{
				this.pointerDown[index] = false;
			}
			this.pointerCount = 0;
			this.tapMoved = false;
			this.dragStarted = false;
			this.pinchReady = false;
			this.pinching = false;
			this.pinchStartDistance = 0;
			this.primaryPointer = -1;
			this.pendingLongPress = null;
		}
		else
		{
			queue.offer(new ResetBindingsTask(this, 3));
		}
	}

	/**
	 * Claims the pointer for a control layout, a gesture or a held screen, in that order of
	 * priority, and queues the matching start tasks.
	 */
	public final void onTouchDown(int screenX, int screenY, int pointer, int button)
	{
		int lx = SoftwareCanvas.scaleToPixels(screenX);
		int ly = SoftwareCanvas.scaleToPixels(screenY);
		LoginScreen target = this.heldTarget;
		if (target == null)
		{
			target = this.view.currentScreen();
		}
		ConcurrentLinkedQueue queue = this.eventQueue;
		if (target == null)
		{
			if (button == 0 && pointer >= 0 && pointer < this.pointerTargets.length)
			{
				// A pointer that still had a layout from an earlier gesture first gets a
				// FlagResetTask(0).
				if (this.pointerTargets[pointer] != null)
				{
					queue.offer(new FlagResetTask(0, this.view));
				}
				this.pointerTargets[pointer] = null;
				ControlLayout nb;
				ControlLayout target1 = this.view.controlLayout;
				// The layout is considered only when it is active and its mode matches the
				// client's control mode.
				if (this.view.isControlLayoutActive() && target1 != null && target1.mode == this.view.controlMode)
				{
					nb = target1;
				}
				else
				{
					nb = null;
				}
				// A non-zero hit claims the pointer, so its later moves and release go through
				// queueLayoutEvent.
				if (nb != null && nb.hitTest(lx, ly) != 0)
				{
					this.pointerTargets[pointer] = nb;
					queue.offer(new ControlTouchTask(this, nb, pointer, lx, ly));
					return;
				}
			}
			if (touchDebug)
			{
				StringBuilder sb = new StringBuilder("[ObmedexInputProcessor] touchDown raw=(");
				sb.append(screenX);
				sb.append(",");
				sb.append(screenY);
				sb.append(") logical=(");
				sb.append(lx);
				sb.append(",");
				sb.append(ly);
				sb.append(") ptr=");
				sb.append(pointer);
				sb.append(" btn=");
				sb.append(button);
				sb.append(" android=");
				sb.append(this.androidTouch);
				System.out.println(sb.toString());
			}
			if (this.androidTouch)
			{
				if (pointer >= 0 && pointer < this.pointerDown.length)
				{
					// A repeated down for a pointer that is already down is not counted twice.
					if (!this.pointerDown[pointer])
					{
						this.pointerDown[pointer] = true;
						this.pointerCount += 1;
					}
					this.pointerX[pointer] = lx;
					this.pointerY[pointer] = ly;
				}
				// A second finger turns the gesture into a pinch; the reset task is queued only on
				// that transition. A baseline is taken only with exactly two fingers, so a third
				// finger leaves pinchReady false.
				if (this.pointerCount >= 2)
				{
					if (!this.pinching)
					{
						queue.offer(new ResetBindingsTask(this, 1));
					}
					this.pinching = true;
					this.tapMoved = false;
					this.dragStarted = false;
					int index = this.pointerCount;
					boolean twoPointers = true;
					if (index != 2)
					{
						twoPointers = false;
					}
					this.pinchReady = twoPointers;
					if (this.pinchReady)
					{
						this.pinchStartDistance = this.currentPinchDistance();
					}
				}
				else
				{
					// One finger starts a tap: the start point and time are recorded, a new
					// handler is created, and a task with code 7 is queued, followed by view
					// updates with modes 2, 0 and 3 in that order.
					this.tapStartX = lx;
					this.tapStartY = ly;
					this.tapStartTime = System.currentTimeMillis();
					this.tapMoved = false;
					this.dragStarted = false;
					this.pinchReady = false;
					this.pinching = false;
					this.downRawX = lx;
					this.downRawY = ly;
					this.primaryPointer = pointer;
					ModelRenderCommand handler = new ModelRenderCommand(lx, ly);
					pendingLongPress = handler;
					queue.offer(new TaskDispatcher(this, handler, 7));
					queue.offer(new ViewUpdateTask(this, lx, ly, 2));
					queue.offer(new ViewUpdateTask(this, lx, ly, 0));
					queue.offer(new ViewUpdateTask(this, lx, ly, 3));
				}
			}
			else
			{
				// The last flag is true only for button 1.
				queue.offer(new PointerEventTask(this, lx, ly, button, button == 1));
			}
			return;
		}
		if (pointer >= 0 && pointer < this.targetHeld.length)
		{
			// A button other than 0 sends action 0 at once and does not hold the screen.
			if (button != 0)
			{
				queue.offer(new MenuActionTask(target, 0));
			}
			else
			{
				this.heldTarget = target;
				if (!this.targetHeld[pointer])
				{
					this.targetHeld[pointer] = true;
					this.heldCount += 1;
				}
				// A second finger on a held screen cancels the hold; heldCancelled then suppresses
				// move and release taps until every finger lifts.
				if (this.heldCount > 1)
				{
					this.heldCancelled = true;
					queue.offer(new MenuActionTask(target, 0));
				}
				else
				{
					PageModel menuState = target.getCachedPanel();
					long now = System.nanoTime();
					queue.offer(new TouchDownTask(this, lx, ly, target, menuState, now));
				}
			}
		}
	}

	public final void onTouchMove(int screenX, int screenY, int pointer)
	{
		int lx = SoftwareCanvas.scaleToPixels(screenX);
		int ly = SoftwareCanvas.scaleToPixels(screenY);
		LoginScreen target = this.heldTarget;
		ConcurrentLinkedQueue queue = this.eventQueue;
		// When nothing is held but a screen is current, moves fall through and are ignored.
		if (target == null)
		{
			if (this.view.currentScreen() == null)
			{
				if (queueLayoutEvent(lx, ly, pointer, 1))
					return;
				if (this.androidTouch)
				{
					int index = pointer;
					if (index >= 0 && index < this.pointerDown.length && this.pointerDown[index])
					{
						this.pointerX[index] = lx;
						this.pointerY[index] = ly;
						if (this.pinching)
						{
							if (this.pointerCount == 2)
							{
								float distance = currentPinchDistance();
								// The first two-finger move after a change in finger count only
								// sets the baseline, so zooming does not jump.
								if (!this.pinchReady)
								{
									this.pinchReady = true;
									this.pinchStartDistance = distance;
								}
								else
								{
									// Spreading the fingers gives negative steps, pinching positive ones.
									int steps = Math.max(-128,
											Math.min(128, Math.round(-(distance - this.pinchStartDistance) * 16.0F)));
									// With baseline 100 and distance 102.5, steps = round(-2.5 *
									// 16) = -40. A 10 px jump gives -160, which is clamped to
									// -128. Changes under 1/32 px round to 0 and queue nothing.
									// The baseline still moves to the new distance, so steps are
									// incremental.
									if (steps != 0)
									{
										eventQueue.offer(new ProgressTask(this, steps, 0));
									}
									this.pinchStartDistance = distance;
								}
							}
							else
							{
								// With three or more fingers the baseline is dropped; it is
								// retaken when the count returns to two.
								this.pinchReady = false;
							}
							return;
						}
						if (pointer != this.primaryPointer)
						{
							return;
						}
						// A move counts as a drag once either axis moves more than 10 logical px
						// from the start. Starting at (100,100), a move to (111,100) sets it and
						// (110,100) does not; once set, it stays set.
						if (!this.tapMoved && (Math.abs(lx - this.tapStartX) > 10 || Math.abs(ly - this.tapStartY) > 10))
						{
							this.tapMoved = true;
						}
						if (this.tapMoved)
						{
							// The first drag move queues a drag start at the tap origin and resets
							// the previous point there, so the first delta is measured from the
							// start. A cleared handler ends the move with nothing queued.
							if (!this.dragStarted)
							{
								ModelRenderCommand handler = this.pendingLongPress;
								if (handler == null)
								{
									return;
								}
								queue.offer(new DragUpdateTask(this, this.tapStartX, this.tapStartY, handler));
								this.downRawX = this.tapStartX;
								this.downRawY = this.tapStartY;
								this.dragStarted = true;
							}
							int lastRawX = this.downRawX;
							int lastRawY = this.downRawY;
							this.downRawX = lx;
							this.downRawY = ly;
							ModelRenderCommand handler = this.pendingLongPress;
							int originX = this.tapStartX;
							int originY = this.tapStartY;
							// Elapsed time since the down is sent with both the new and the
							// previous point.
							long duration = System.currentTimeMillis() - this.tapStartTime;
							queue.offer(new DragMoveTask(this, handler, lx, lastRawX, ly, lastRawY, originX, originY, duration));
						}
						return;
					}
					return;
				}
				// Non-Android moves with no screen or layout become one view update with mode 1.
				queue.offer(new ViewUpdateTask(this, lx, ly, 1));
				return;
			}
		}
		else if (pointer >= 0 && pointer < this.targetHeld.length)
		{
			// Only pointers that went down on the held screen report moves, with mode 1, and
			// nothing is sent after a cancel.
			if (this.targetHeld[pointer])
			{
				if (this.heldCancelled)
					return;
				long timestamp = System.nanoTime();
				queue.offer(new TapResolveTask(this, lx, ly, target, timestamp, 1));
				return;
			}
		}
	}

	public final void onTouchUp(int screenX, int screenY, int pointer)
	{
		int lx = SoftwareCanvas.scaleToPixels(screenX);
		int ly = SoftwareCanvas.scaleToPixels(screenY);
		LoginScreen target = this.heldTarget;
		ConcurrentLinkedQueue queue = this.eventQueue;
		if (target == null)
		{
			GameClient view = this.view;
			if (view.currentScreen() == null)
			{
				if (queueLayoutEvent(lx, ly, pointer, 2))
				{
					return;
				}
				if (this.androidTouch)
				{
					// Captured before the pointer is cleared, because the pinch branch below
					// reassigns primaryPointer.
					boolean wasPrimary = (pointer == this.primaryPointer);
					boolean[] pointerDown = this.pointerDown;
					int index = pointer;
					if (index >= 0 && index < pointerDown.length && pointerDown[index])
					{
						pointerDown[index] = false;
						this.pointerCount = (this.pointerCount - 1);
						if (this.pointerCount < 0)
						{
							this.pointerCount = 0;
						}
					}
					// Lifting a finger during a pinch never produces a tap. Going back to two
					// fingers retakes the baseline. The primary role moves to the lowest finger
					// still down, and the pinch ends only when none remain.
					if (this.pinching)
					{
						this.tapMoved = false;
						this.dragStarted = false;
						if (this.pointerCount == 2)
						{
							this.pinchReady = true;
							this.pinchStartDistance = currentPinchDistance();
						}
						else
						{
							this.pinchReady = false;
							this.pinchStartDistance = 0;
						}
						int nextPrimary = -1;
						int scan = 0;
						while (scan < pointerDown.length)
						{
							if (pointerDown[scan])
							{
								nextPrimary = scan;
								break;
							}
							scan++;
						}
						this.primaryPointer = nextPrimary;
						if (this.pointerCount == 0)
						{
							this.primaryPointer = -1;
							this.pinching = false;
							this.pendingLongPress = null;
						}
						return;
					}
					if (!wasPrimary)
					{
						return;
					}
					// The end of a drag queues mode 4 and resets the gesture without emitting a
					// tap.
					if (this.dragStarted)
					{
						queue.offer(new ViewUpdateTask(this, lx, ly, 4));
						this.dragStarted = false;
						this.tapMoved = false;
						this.primaryPointer = -1;
						this.pendingLongPress = null;
						return;
					}
					// The hold length is measured from the down time. The flag reset is queued
					// before the tap task, and the tap task is skipped if the handler was cleared.
					long heldMs = System.currentTimeMillis() - this.tapStartTime;
					if (touchDebug)
					{
						StringBuilder sb = new StringBuilder("[ObmedexInputProcessor] TAP logical=(");
						sb.append(this.tapStartX);
						sb.append(",");
						sb.append(this.tapStartY);
						sb.append(") release=(");
						sb.append(lx);
						sb.append(",");
						sb.append(ly);
						sb.append(") heldMs=");
						sb.append(heldMs);
						System.out.println(sb.toString());
					}
					queue.offer(new FlagResetTask(1, view));
					if (this.pendingLongPress != null)
					{
						queue.offer(new QueueEventTask(this, this.tapStartX, this.tapStartY, lx, ly, heldMs, this.pendingLongPress));
					}
					this.primaryPointer = -1;
					this.pendingLongPress = null;
					return;
				}
				// Non-Android releases with no screen or layout become mode 6.
				queue.offer(new ViewUpdateTask(this, lx, ly, 6));
				return;
			}
		}
		else if (pointer >= 0 && pointer < this.targetHeld.length)
		{
			if (this.targetHeld[pointer])
			{
				this.targetHeld[pointer] = false;
				// A release sends mode 0 unless the hold was cancelled. When the last held finger
				// lifts, the captured screen and the cancel flag are cleared, so the next down
				// picks up the current screen.
				this.heldCount -= 1;
				if (!this.heldCancelled)
				{
					long timestamp = System.nanoTime();
					queue.offer(new TapResolveTask(this, lx, ly, target, timestamp, 0));
				}
				if (this.heldCount == 0)
				{
					this.heldTarget = null;
					this.heldCancelled = false;
				}
			}
		}
	}

}
