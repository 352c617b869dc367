/*
 * Runs the client's main loop on its own thread. initClientFrame records the size and starts run,
 * which loads game data and then renders until keepGoing becomes false. The OpenGL path draws once
 * per iteration and only counts frames. The software path paces its sleeps from a ring of ten
 * frame times and runs as many game ticks as it needs to catch up. Input handlers write click,
 * mouse and key state into fields that each tick snapshots, and key presses also fill a 128-slot
 * character ring that readChar drains. Subclasses supply loading, the tick and drawing by
 * overriding empty hooks, and several methods cast this to Client.
 */
package com.taldafen.client.view;

import com.taldafen.client.ObmedexGdxBridge;
import com.taldafen.client.ObmedexInputProcessor;
import com.taldafen.client.input.KeyBindingRegistry;
import com.taldafen.client.model.Client;
import com.taldafen.client.util.extra.AntiKeylog;
import com.taldafen.client.view.opengl.GraphicsDisplay;

/**
 * Base client runnable: drives the game loop, frame timing and input state.
 */
public class RSApplet implements Runnable {

	public RSApplet() {
	}

	/**
	 * The new thread runs this object's run method, so the width and height must be set before
	 * startThisRunnable is called.
	 */
	public void initClientFrame(int width, int height, Client client, boolean isApplet) {
		myWidth = width;
		myHeight = height;
		this.isApplet = isApplet;
		Client.clientWidth = myWidth;
		Client.clientHeight = myHeight;
		startThisRunnable(this);
	}

	/**
	 * Returns the OpenGL display width while that display is enabled, and the stored client width
	 * otherwise.
	 */
	public int getWidth() {
		if (GraphicsDisplay.enabled) {
			return GraphicsDisplay.getWidth();
		}
		return Client.clientWidth;
	}

	public int getHeight() {
		if (GraphicsDisplay.enabled) {
			return GraphicsDisplay.getHeight();
		}
		return Client.clientHeight;
	}

	private void gameTick() {}

	private void tickInputAndGameLoop() {
		// Pump GL input events first so the mouse and key handlers
		// have set the click and mouse state for this tick
		ObmedexInputProcessor ip = ObmedexGdxBridge.getInputProcessor();
		if (ip != null) {
			ip.drainEvents();
		}
		
		// Now copy interaction data AFTER events are processed
		clickMode3 = clickMode1;
		saveClickX = clickX;
		saveClickY = clickY;
		clickMode1 = 0;
		
		processGameLoop();

		// Discard any queued chars the game loop did not read
		readIndex = writeIndex;
	}

	/**
	 * The OpenGL render path runs no game ticks itself, so on that path ticks come only from
	 * callers of this method.
	 */
	public void processLoop() {
		 tickInputAndGameLoop();
	}

	private void processRenderingOpenGL() {
		// A positive exitValue counts down by one per frame, and the client quits when it reaches
		// zero.
		if (exitValue > 0) {
			exitValue--;
			if (exitValue == 0) {
				exit();
				return;
			}
		}
		// Once a second, fps takes the number of frames counted over that second and lastFps keeps
		// the previous value. Both are floored at 1.
		if (System.currentTimeMillis() - lastFPS >= 1000) {
			lastFps = fps;
			fps = fpsCounter;
			if (lastFps < 1) {
				lastFps = 1;
			}
			if (fps < 1) {
				fps = 1;
			}
			lastFPS = System.currentTimeMillis();
			fpsCounter = 0;
		}
		fpsCounter++;
		processDrawing();
	}

	private void processRendering() {
		if (GraphicsDisplay.enabled) {
			processRenderingOpenGL();
			return;
		}

		try {
			if (exitValue > 0) {
				exitValue--;
				if (exitValue == 0) {
					exit();
					return;
				}
			}
			// delayTime and minDelay are reset to 20 ms and 5 ms on every frame.
			delayTime = 20;
			minDelay = 5;
			int l = delayRatio;
			int ii = delayAdjust;
			delayRatio = 256;
			delayAdjust = 1;
			final long l1 = System.currentTimeMillis();

			// A zero slot means no baseline exists, so the previous ratio and adjustment are
			// restored. Otherwise the ratio is 2560*delayTime divided by the time across ten
			// frames. For example, 400 ms gives 2560*20/400 = 128, which means two ticks per
			// frame.
			if (frameTimes[frameTimeIndex] == 0L) {
				delayRatio = l;
				delayAdjust = ii;
			} else if (l1 > frameTimes[frameTimeIndex]) {
				delayRatio = (int) (2560 * delayTime / (l1 - frameTimes[frameTimeIndex]));
			}

			if (delayRatio < 20) {
				delayRatio = 20;
			}

			// A ratio above 256 means frames are arriving early. The extra sleep is delayTime
			// minus the average frame time: 100 ms over ten frames gives 20 - 10 = 10 ms.
			if (delayRatio > 256) {
				delayRatio = 256;
				delayAdjust = (int) (delayTime - (l1 - frameTimes[frameTimeIndex]) / 10);
			}
			if (delayAdjust > delayTime) {
				delayAdjust = delayTime;
			}
			frameTimes[frameTimeIndex] = l1;
			frameTimeIndex = (frameTimeIndex + 1) % 10;
			// Every stored time is shifted forward by the planned sleep, so the sleep is not
			// counted as lag in the next ratio.
			if (delayAdjust > 1) {
				for (int j = 0; j < 10; j++) {
					if (frameTimes[j] != 0L) {
						frameTimes[j] += delayAdjust;
					}
				}
			}
			if (delayAdjust < minDelay) {
				delayAdjust = minDelay;
			}
			try {
				Thread.sleep(delayAdjust);
			} catch (final InterruptedException _ex) {
				interruptCount++;
			}
			// Ticks run at most once per 15 ms window. Each tick adds delayRatio to the
			// accumulator until it reaches 256, so a ratio of 100 gives three ticks (100, 200,
			// 300).
			if (System.currentTimeMillis() - lastLoop >= 15) {
				lastLoop = System.currentTimeMillis();
				while (loopAccumulator < 256) {
					tickInputAndGameLoop();
					loopAccumulator += delayRatio;
				}
			}
			// Masking keeps the leftover fraction below 256, so 300 carries 44 into the next
			// frame.
			loopAccumulator &= 0xff;

			if (delayTime > 0) {
				// With delayTime 20 and ratio 256 this gives 256000/5120 = 50 fps.
				fps = (delayRatio * 1000) / (delayTime * 256);
			}
			processDrawing();

			if (shouldDebug) {
				System.out.println("ntime:" + l1);
				for (int k1 = 0; k1 < 10; k1++) {
					// Walks from the newest slot back to the oldest; adding 20 keeps the operand
					// of % non-negative.
					final int l2 = ((frameTimeIndex - k1 - 1) + 20) % 10;
					System.out.println("otim" + l2 + ":" + frameTimes[l2]);
				}
				System.out.println("fps:" + fps + " ratio:" + delayRatio + " count:" + loopAccumulator);
				System.out.println("del:" + delayAdjust + " deltime:" + delayTime + " mindel:" + minDelay);
				System.out.println("intex:" + interruptCount + " opos:" + frameTimeIndex);
				shouldDebug = false;
				interruptCount = 0;
			}
		} catch (final Exception e) {
			System.out.println("Game Error!");
			e.printStackTrace();
			// The pause stops a repeating error from spinning the loop at full speed.
			try {
				Thread.sleep(500);
			} catch (final Exception _ex) {
			}
		}
	}

	@Override
	public void run() {
		// Initialize OpenGL window if enabled
		if (GraphicsDisplay.enabled) {
			GraphicsDisplay.getInstance().initialize((Client) this);
		}

		// Loading is tried up to ten times and stops at the first true return. An exception counts
		// as a failed attempt.
		Client.applySettings();
		if (!GraphicsDisplay.enabled) {
			// Up to 10 attempts to load the game data
			for (int i = 0; i < 10; i++) {
				try {
					if (loadGameData()) {
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// Seeding every slot with the current time gives the first ratio calculation a baseline.
		for (int i = 0; i < 10; i++) {
			frameTimes[i] = System.currentTimeMillis();
		}
		if (GraphicsDisplay.enabled) {
			try {
				// If the OpenGL loop throws, control falls into the second loop, which keeps
				// rendering through processRendering.
				while (keepGoing) {
					processRenderingOpenGL();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		try {
			while (keepGoing) {
				processRendering();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void exit() {
		// Setting -2 keeps the countdown in the render methods from firing again before
		// System.exit ends the process.
		exitValue = -2;
		cleanUpForQuit();
		System.exit(0);
	}

	public void setFrameRate(int frameRate) {
		// For example, 50 gives 20 ms. A frameRate of 0 throws ArithmeticException.
		delayTime = 1000 / frameRate;
	}

	public void mousePressed(int mouseX, int mouseY, int mouseButton, boolean metaDown) {
		buttonType = mouseButton;
		// Button type 2 only records a drag anchor and registers no click.
		if (buttonType == 2) {
			lastDragX = mouseX;
			lastDragY = mouseY;
			return;
		}
		idleTime = 0;
		clickX = mouseX;
		clickY = mouseY;
		clickTime = System.currentTimeMillis();
		// clickMode1 is the one-tick click for the loop, while clickMode2 is the held state
		// cleared by mouseReleased.
		if (metaDown) {
			clickMode1 = 2;
			clickMode2 = 2;
		} else {
			clickMode1 = 1;
			clickMode2 = 1;
		}
		lastDragX = mouseX;
		lastDragY = mouseY;
	}

	public void mouseReleased() {
		idleTime = 0;
		clickMode2 = 0;
	}

	public long lastDrag = 0;
	public long dragStop = 0;

	public void mouseDragged(int x, int y) {
		Client myClient = ((Client) this);
		int dragX = x;
		int dragY = y;
		// A button-2 drag becomes synthetic key presses whose intensity is the pixel distance.
		// Moving 6 px up calls keyPressed(40, 0, 6), and that key char of 0 takes the accumulating
		// camera branch.
		if (buttonType == 2) {
			int diffX = lastDragX - dragX;
			int diffY = lastDragY - dragY;
			int intensityX = diffX >= 0 ? diffX : diffX * -1;
			int intensityY = diffY >= 0 ? diffY : diffY * -1;
			if (diffY > 0) {
				keyPressed(40, 0, intensityY);
			} else if (diffY < 0) {
				keyPressed(38, 0, intensityY);
			}
			if (diffX > 0) {
				keyPressed(39, 0, intensityX);
			} else if (diffX < 0) {
				keyPressed(37, 0, intensityX);
			}
			lastDragX = dragX;
			lastDragY = dragY;
			return;
		}
		// A drag on an open interface is accepted if the last accepted drag was within 250 ms or
		// the pointer is inside the 505x45 strip at interfacePlusX/Y. The interface then moves by
		// the distance since the previous mouse position.
		if (System.currentTimeMillis() - dragStop > 500) {
			if (myClient.openInterfaceID != -1) {
				if (System.currentTimeMillis() - lastDrag < 250 || dragX - 5 >= myClient.interfacePlusX
						&& dragX <= myClient.interfacePlusX + 505 && dragY - 5 >= myClient.interfacePlusY
						&& dragY <= myClient.interfacePlusY + 45) {
					int localX = dragX - myClient.interfacePlusX - 264;
					int localY = dragY - myClient.interfacePlusY - 32;
					lastDrag = System.currentTimeMillis();
					int plusX = dragX - mouseX;
					int plusY = dragY - mouseY;
					myClient.interfaceExtraX += plusX;
					myClient.interfaceExtraY += plusY;
				}
			} else if (myClient.renderingWorldMap) {
				myClient.worldMapExtraX -= (dragX - lastDragX) * 2;
				myClient.worldMapExtraY -= (dragY - lastDragY) * 2;
				lastDrag = System.currentTimeMillis();
				lastDragX = dragX;
				lastDragY = dragY;
				myClient.mouseX = myClient.mouseY = saveClickY = saveClickX = 0;
			}
		}
		idleTime = 0;
		mouseX = dragX;
		mouseY = dragY;
	}

	public void mouseMoved(int x, int y) {
		idleTime = 0;
		mouseX = x;
		mouseY = y;
	}

	public void keyPressed(int keyCode, int keyChar) {
		keyPressed(keyCode, keyChar, 0);
	}

	public void keyPressed(int keyCode, int keyChar, int intensity) {
		Client myClient = ((Client) this);
		int okChar = keyChar;
		idleTime = 0;
		// The AntiKeylog check can drop a key entirely. While a key binding is being captured, the
		// key is recorded and nothing else happens.
		if (!AntiKeylog.keyValid(keyCode))
			return;
		AntiKeylog.keyPressed();

		// ==== Keybinding capture ====
		if (KeyBindingRegistry.capturingAction >= 0) {
			KeyBindingRegistry.recordCapture(myClient, keyCode);
			return;
		}

		// Raw chars below 30 become 0. Selected key codes are then mapped to internal chars: 37–40
		// to 1–4, codes 112–123 to 1008–1019 (for example 115 becomes 1011), and 36, 35, 33 and 34
		// to 1000–1003.
		if (keyChar < 30) {
			keyChar = 0;
		}
		if (keyCode == 37) {
			keyChar = 1;
		}
		if (keyCode == 39) {
			keyChar = 2;
		}
		if (keyCode == 38) {
			keyChar = 3;
		}
		if (keyCode == 40) {
			keyChar = 4;
		}
		if (keyCode == 17) {
			keyChar = 5;
		}
		if (keyCode == 8) {
			keyChar = 8;
		}
		if (keyCode == 127) {
			keyChar = 8;
		}
		if (keyCode == 9) {
			keyChar = 9;
		}
		if (keyCode == 10) {
			keyChar = 10;
		}
		if (keyCode >= 112 && keyCode <= 123) {
			keyChar = (1008 + keyCode) - 112;
		}
		if (keyCode == 36) {
			keyChar = 1000;
		}
		if (keyCode == 35) {
			keyChar = 1001;
		}
		if (keyCode == 33) {
			keyChar = 1002;
		}
		if (keyCode == 34) {
			keyChar = 1003;
		}
		if (keyCode == 5) {
			keyArray[5] = 1;
		}
		if (keyChar > 0 && keyChar < 128) {
			// A key char of 0 means a synthetic or charless press. Its intensity is made positive,
			// floored at 4, halved in first person, then added up: chars 1 and 2 cap at 128, and
			// chars 3 and 4 cap at 64 or 128.
			if (okChar == 0) {
				if (intensity < 0) {
					intensity *= -1;
				}
				if (intensity < 4) {
					intensity = 4;
				}
				if (Rasterizer.firstPerson) {
					intensity /= 2;
				}
				int maxKey = Client.minimapLoader == null ? 64 : 128;

				if (keyChar == 1 || keyChar == 2) {
					keyArray[keyChar] += intensity;
					if (keyArray[keyChar] >= (128)) {
						keyArray[keyChar] = 128;
					}
				} else if (keyChar == 3 || keyChar == 4) {
					keyArray[keyChar] += intensity;
					if (keyArray[keyChar] >= maxKey) {
						keyArray[keyChar] = maxKey;
					}
				}
				mouseCameraMove = true;
			} else {
				// A real key press sets fixed hold values instead of adding up: 24 for chars 1 and
				// 2, 12 or 24 for chars 3 and 4, and 1 for any other char below 128.
				int maxKey;

				if (Client.minimapLoader == null) {
					maxKey = 12;
				} else {
					maxKey = 24;
				}

				if (keyChar == 1 || keyChar == 2) {
					keyArray[keyChar] = (24);
				} else if (keyChar == 3 || keyChar == 4) {
					keyArray[keyChar] = maxKey;
				} else {
					keyArray[keyChar] = 1;
				}
				mouseCameraMove = false;
			}
		}
		// Chars above 4 are queued, including the 1000+ codes. The expression parses as
		// (writeIndex + 1) & 0x7f, so the index wraps after 127.
		if (keyChar > 4) {
			charQueue[writeIndex] = keyChar;
			writeIndex = writeIndex + 1 & 0x7f;
		}
		boolean needCheck = false;
		// ==== Keybinding tab switching ====
		int kbTab = KeyBindingRegistry.tabForKey(keyCode);
		// A matching tab binding takes priority over the scroll and reply keys, but only when no
		// prompt or input dialog is open.
		if (kbTab >= 0 && !myClient.messagePromptRaised && myClient.inputDialogState == 0) {
			myClient.tabID = kbTab;
			needCheck = true;
		} else
		if (keyCode == 33) {
			myClient.globalScrollChange = -120;
		} else if (keyCode == 34) {
			myClient.globalScrollChange = 120;
		} else if ((keyCode == 17 || keyCode == 9) && myClient.lastPm != null) {
			int pos = -1;
			for (int i = 0; i < myClient.friendsCount; i++) {
				if (myClient.friendsList[i].equals(myClient.lastPm)) {
					pos = i;
					break;
				}
			}
			if (pos >= 0) {
				Client.inputTaken = true;
				myClient.inputDialogState = 0;
				myClient.messagePromptRaised = true;
				myClient.promptInput = "";
				myClient.friendsListAction = 3;
				myClient.aLong953 = myClient.friendsListAsLongs[pos];
				myClient.promptInputMessage = myClient.friendsList[pos];
			} else {
				Client.inputTaken = true;
				myClient.inputDialogState = 0;
				myClient.messagePromptRaised = true;
				myClient.promptInput = "";
				myClient.friendsListAction = 3;
				myClient.aLong953 = Client.playerNameToLong(myClient.lastPm);
				myClient.promptInputMessage = myClient.lastPm;
			}
		}
		if (needCheck) {
			// Pressing the key of the tab that is already open switches to tab 14.
			if (myClient.oldtabID == myClient.tabID) {
				myClient.tabID = 14;
			}
			myClient.oldtabID = myClient.tabID;
			myClient.needDrawTabArea = true;
			myClient.tabAreaAltered = true;
		}
	}

	/**
	 * Repeats keyPressed's mapping for chars 1–10 only, so releasing a key clears its hold entry
	 * in keyArray. F-keys and the 1000+ codes are not cleared here.
	 */
	public void keyReleased(int keyCode, char c) {
		idleTime = 0;
		if (keyCode == 5) {
			keyArray[5] = 0;
		}
		if (c < '\036') {
			c = '\0';
		}
		if (keyCode == 37) {
			c = '\001';
		}
		if (keyCode == 39) {
			c = '\002';
		}
		if (keyCode == 38) {
			c = '\003';
		}
		if (keyCode == 40) {
			c = '\004';
		}
		if (keyCode == 17) {
			c = '\005';
		}
		if (keyCode == 8) {
			c = '\b';
		}
		if (keyCode == 127) {
			c = '\b';
		}
		if (keyCode == 9) {
			c = '\t';
		}
		if (keyCode == 10) {
			c = '\n';
		}

		if (c > '\0' && c < '\200') {
			keyArray[c] = 0;
		}
	}

	/**
	 * Returns -1 when the queue is empty, and otherwise the oldest queued char.
	 */
	public int readChar() {
		int ret = -1;
		if (writeIndex != readIndex) {
			ret = charQueue[readIndex];
			readIndex = readIndex + 1 & 0x7f;
		}
		return ret;
	}

	protected final void clearPendingChars() {
		readIndex = writeIndex;
	}

	/**
	 * Overridable hooks that do nothing here. run calls loadGameData, ticks call processGameLoop,
	 * frames call processDrawing, and exit calls cleanUpForQuit.
	 */
	public boolean loadGameData() {
		return false;
	}

	public void processGameLoop() {
	}

	public void cleanUpForQuit() {
	}

	public void processDrawing() {
	}

	public void raiseWelcomeScreen() {
	}

	/**
	 * Each call starts a new thread that is not a daemon.
	 */
	public void startThisRunnable(Runnable runnable) {
		Thread t = new Thread (runnable);
		t.start();
	}

	public void startRunnable(Runnable runnable) {
		Thread t = new Thread (runnable);
		t.start();
	}

	public void drawLoadingText(int i, String s) {

	}

	/**
	 * Stores the download progress on the Client instance so it can be drawn there.
	 */
	public void drawDownloadText(int i, String s) {
		Client myClient = (Client) this;
		myClient.lastLoadPercentage2 = i;
		myClient.lastLoadText2 = s;
	}

	public static final int LOADING_BAR_COLOR = 0x1e90ff;
	public static int loadingProgressPercent = 0;

	/**
	 * Static and volatile, so clearing it from any thread stops the render loops of every
	 * instance.
	 */
	public static volatile boolean keepGoing = true;

	public int myWidth;
	public int myHeight;
	/**
	 * Volatile so that writes made by the input handlers are seen by the thread that runs the
	 * tick.
	 */
	private volatile int clickMode1;
	public int clickMode2;
	public int clickMode3;
	public long clickTime;
	private volatile int clickX;
	private volatile int clickY;
	protected int exitValue;

	private int availableProcessors = Runtime.getRuntime().availableProcessors();

	private boolean isApplet = false;
	public int mouseX;
	public int mouseY;

	private long lastRender = 0;

	private double processGame = 0;
	private double sleep = 0;

	private long lastFPS = 0;
	private int fpsCounter = 0;
	private long lastProcessGame = System.nanoTime();

	private long lastLoop = System.currentTimeMillis();

	/**
	 * The frameTimes ring index, the tick ratio (256 means one tick per frame), the sleep in
	 * milliseconds, and a fixed-point tick accumulator.
	 */
	int frameTimeIndex = 0;
	int delayRatio = 256;
	int delayAdjust = 1;
	int loopAccumulator = 0;
	int interruptCount = 0;

	private int buttonType = 0;
	private int lastDragX = 0;
	private int lastDragY = 0;
	public int idleTime;
	public double globalZoomChange = 0.0;
	public int globalScrollChange = 0;
	public int globalScrollChange2 = 0;

	public boolean mouseCameraMove = false;
	public int fps = 1;
	public int lastFps = 1;
	private int delayTime = 20;
	public int minDelay = 5;
	private long[] frameTimes = new long[10];
	public boolean shouldDebug = false;
	private boolean shouldClearScreen = true;

	public boolean awtFocus = true;

	/**
	 * Indexed by internal chars 1–127; each entry holds either a hold flag or the accumulated
	 * camera intensity.
	 */
	public int[] keyArray = new int[128];

	/**
	 * A 128-slot ring of pending chars, filled by keyPressed and drained by readChar.
	 */
	private int[] charQueue = new int[128];
	private int readIndex;
	private int writeIndex;
	public int saveClickX;
	public int saveClickY;
}
