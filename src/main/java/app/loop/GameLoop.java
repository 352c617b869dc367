/*
 * Runs a client's frame loop and feeds it input. run normalizes graphics settings, retries
 * initialize, then calls runFrame until stopped. runFrame paces frames from a ring of ten
 * timestamps, calls processEvents a varying number of times through a 256-unit accumulator, and
 * then calls tick. The key and mouse callbacks fill per-action counters, a 128-slot action queue
 * and volatile pending-press fields. On each pass processEvents latches or discards that input
 * before driving targeting, camera, timers, region loading and session recovery. Many methods cast
 * this to GameClient, so they work only on a GameClient subclass, and shutdown empties the
 * client's caches and many static ones.
 */
package app.loop;

import anim.cache.AnimatedModel;
import anim.cache.SeqFrameSet;
import anim.cache.SpotAnim;
import app.asset.decode.MaritimeSoundPlayer;
import app.cache.contiguous.CacheIndex;
import app.client.GameClient;
import app.client.MarkerState;
import app.client.Model;
import app.client.ModelCache;
import app.client.WidgetDefinition;
import app.entity.Mobile;
import app.floor.FloorCache;
import floor.FloorDef;
import app.keyinput.InputEvent;
import app.keyinput.SignLink;
import app.keyinput.ObmedexGdxBridge;
import app.keyinput.ObmedexInputProcessor;
import app.platform.Platform;
import keybindings.KeyBindings;

import com.alrevia.obmedex.client.model.definition.IdentityKit;
import com.alrevia.obmedex.client.model.definition.ItemDefinition;
import com.alrevia.obmedex.client.model.definition.NpcDefinition;
import com.alrevia.obmedex.client.model.definition.ObjectDefinition;
import com.alrevia.obmedex.client.model.entity.Player;

import maritime.Contact;
import maritime.MaritimeModel;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Abstract base whose subclass supplies initialize and tick; the rest of the class reads and
 * writes GameClient fields through casts of this.
 */
public abstract class GameLoop implements Runnable {

    /**
     * Static flag tested by run's frame loop together with stopRequested; clearing it ends run's
     * loop after the current frame.
     */
    public static volatile boolean running = true;

    /**
     * Time of the most recent press recorded by onMousePress.
     */
    public long lastPressTime;
    public int lastPressState;
    public int lastPressX;
    public int lastPressY;
    /**
     * Read and write positions in keyQueue, both kept in 0–127 by masking with 0x7F; equal
     * positions mean the queue is empty.
     */
    public int keyReadPos;
    public int keyWritePos;
    /**
     * Checked before settings are applied, between initialize attempts and in the frame loop
     * condition, so setting it stops run early.
     */
    public volatile boolean stopRequested;
    public volatile Thread loopThread;
    /**
     * Set by run once the initialize attempts end; runFrame calls tick only after this.
     */
    public volatile boolean loopStarted;
    public boolean pulsePending;
    /**
     * Frames left before runFrame calls shutdown; only positive values count down, and shutdown
     * sets -2 so it cannot fire a second time.
     */
    public int quitCountdown;
    /**
     * 1 for a primary press, 2 for a secondary press, 0 after onMouseRelease.
     */
    public int pressState;
    public int lastMouseX;
    public int lastMouseY;
    /**
     * Press written by onMousePress and copied by processEvents into lastPressState, then zeroed
     * so that only one pass reports each press.
     */
    public volatile int pendingState;
    public volatile int pendingX;
    public volatile int pendingY;
    /**
     * Accumulated movement per direction from addPulse, each level capped at 128; onMouseMove uses
     * indices 1 to 4.
     */
    public final float[] pulseLevels;
    /**
     * Slot in tickTimes that runFrame reads and then overwrites on each frame.
     */
    public int tickIndex;
    /**
     * Units added to accumulator per processEvents call: 256 means one call per frame, and the
     * floor of 20 allows up to thirteen.
     */
    public int cycleLength;
    /**
     * Milliseconds runFrame sleeps this frame, recomputed every frame and never below minDelay.
     */
    public int sleepTime;
    /**
     * Carries the remainder below 256 from one frame to the next, so event passes average out over
     * time.
     */
    public int accumulator;
    public int sleepInterrupts;
    /**
     * Mode from the latest onMousePress; mode 2 turns mouse movement into directional pulses or
     * key presses instead of pointer motion.
     */
    public int inputMode;
    /**
     * Last pointer position, used as the reference for incremental deltas in onMouseMove.
     */
    public int anchorX;
    public int anchorY;
    public double scaleFactor;
    public int scrollDelta;
    public int unusedCounter;
    public boolean keyHeld;
    /**
     * Target frame time in milliseconds; runFrame resets it to 20 at the start of each frame.
     */
    public int tickRate;
    public int minDelay;
    /**
     * Ring of the last ten frame timestamps indexed by tickIndex; the slot about to be overwritten
     * holds the time from ten frames ago.
     */
    public final long[] tickTimes;
    public boolean enabled;
    /**
     * Per-action held counters for actions 1 to 127: 1 for plain held keys and larger ramped
     * values for actions 1 to 4; handleKeyRelease zeroes them.
     */
    public final int[] keyCounters;
    /**
     * Ring buffer of actions above 4 waiting for pollKey; processEvents discards any that are
     * still unread at the end of its pass.
     */
    public final int[] keyQueue;

    /**
     * Sets the pacing defaults: a 20 ms frame target, 256 units per frame, a 5 ms minimum sleep
     * and ten empty timestamp slots.
     */
    public GameLoop() {
        Runtime.getRuntime().availableProcessors();
        System.nanoTime();
        this.pulseLevels = new float[5];
        this.cycleLength = 256;
        this.sleepTime = 1;
        this.inputMode = 0;
        this.tickRate = 20;
        this.minDelay = 5;
        this.tickTimes = new long[10];
        this.enabled = true;
        this.keyCounters = new int[128];
        this.keyQueue = new int[128];
    }

    /**
     * Tears down client state for quit. It stops sound and key binding, drops the client's
     * references, closes the resource handle, stops the two SignLink pools and leaves the static
     * definition, texture and model caches empty or null.
     */
    public final void shutdown() {
        int i = 0;
        // Negative, so runFrame's countdown test, quitCountdown > 0, cannot call shutdown again.
        this.quitCountdown = -2;
        MaritimeSoundPlayer.stopAll();
        KeyBindings.cancelBinding(((GameClient) this));
        KeyBindings.clearChangedFlags(((GameClient) this));
        System.out.println("Cleaining up for quit...");
        ((GameClient) this).renderTarget = null;
        // Each sprite slot is cleared before the array itself is dropped.
        if (((GameClient) this).widgetSprites != null) {
            for (int o = 0; o < ((GameClient) this).widgetSprites.length; ++o) {
                ((GameClient) this).widgetSprites[o] = null;
            }
            ((GameClient) this).widgetSprites = null;
        }
        ((GameClient) this).cacheA = null;
        ((GameClient) this).cacheB = null;
        ((GameClient) this).cacheC = null;
        ((GameClient) this).cacheD = null;
        ((GameClient) this).cacheE = null;
        ((GameClient) this).cacheF = null;
        ((GameClient) this).cacheG = null;
        ((GameClient) this).cacheH = null;
        ((GameClient) this).cacheI = null;
        ((GameClient) this).cacheJ = null;
        ((GameClient) this).cacheK = null;
        ((GameClient) this).cacheL = null;
        ((GameClient) this).cacheM = null;
        ((GameClient) this).cacheN = null;
        ((GameClient) this).cacheO = null;
        ((GameClient) this).hudOverlay = null;
        ((GameClient) this).releaseResources();
        // Errors while closing the handle are ignored, so the rest of the teardown still runs.
        try {
            if (((GameClient) this).resourceHandle != null) {
                ((GameClient) this).resourceHandle.close();
            }
        } catch (Exception e2) {
        }
        GameClient.releaseSharedState();
        // Pool teardown runs only when both pools exist; otherwise the SignLink fields are left as
        // they were.
        if (SignLink.singleThreadPool != null) {
            if (SignLink.workerPool != null) {
                try {
                    // The worker pool is asked to stop first and is waited on before the
                    // single-thread pool.
                    SignLink.workerPool.shutdown();
                } catch (Exception e3) {
                }
                // the single-thread pool is only stopped when waiting on the worker pool did not fail
                awaitPools:
                {
                    try {
                        try {
                            // Waits at most ten seconds; an interrupt is only logged, and the
                            // sequence goes on to the single-thread pool.
                            SignLink.workerPool.awaitTermination(10L, TimeUnit.SECONDS);
                        } catch (InterruptedException e4) {
                            e4.printStackTrace();
                        }
                    } catch (Exception e5) {
                        e5.printStackTrace();
                        break awaitPools;
                    }
                    try {
                        SignLink.singleThreadPool.shutdown();
                    } catch (Exception ex) {
                    }
                    try {
                        // Another bounded ten-second wait; any failure here is only logged.
                        SignLink.singleThreadPool.awaitTermination(10L, TimeUnit.SECONDS);
                    } catch (InterruptedException ex2) {
                        ex2.printStackTrace();
                    } catch (Exception e6) {
                        e6.printStackTrace();
                    }
                }
                // Cleared whether or not the waits finished, so a later setup sees the pools as
                // absent and uninitialized.
                SignLink.workerPool = null;
                SignLink.singleThreadPool = null;
                SignLink.initialized = false;
            }
        }
        GameClient.sharedState = null;
        ((GameClient) this).resourceHandle = null;
        if (((GameClient) this).sampler != null) {
            ((GameClient) this).sampler.running = false;
        }
        ((GameClient) this).disposeServices();
        ((GameClient) this).cacheIndex = null;
        ((GameClient) this).sceneLayer = null;
        ((GameClient) this).outBuffer = null;
        ((GameClient) this).mapView = null;
        ((GameClient) this).chatBuffer = null;
        ((GameClient) this).menuState = null;
        ((GameClient) this).soundQueue = null;
        ((GameClient) this).tooltipState = null;
        ((GameClient) this).activeDialog = null;
        ((GameClient) this).pendingDialog = null;
        ((GameClient) this).sideStones = null;
        ((GameClient) this).friendList = null;
        GameClient.ignoreList = null;
        GameClient.tradeState = null;
        GameClient.presence = null;
        ((GameClient) this).ignoreNames = null;
        ((GameClient) this).tradeWindow = null;
        ((GameClient) this).bankWindow = null;
        ((GameClient) this).tabState = null;
        ((GameClient) this).tabPending = null;
        ((GameClient) this).needsRedraw = false;
        ((GameClient) this).panelA = null;
        ((GameClient) this).panelB = null;
        ((GameClient) this).panelC = null;
        ((GameClient) this).panelD = null;
        ((GameClient) this).panelE = null;
        ((GameClient) this).panelF = null;
        ((GameClient) this).panelG = null;
        ((GameClient) this).panelH = null;
        ((GameClient) this).panelI = null;
        ((GameClient) this).panelJ = null;
        ((GameClient) this).panelK = null;
        ((GameClient) this).lastWidget = null;
        ((GameClient) this).cacheP = null;
        ((GameClient) this).cacheQ = null;
        ((GameClient) this).cacheR = null;
        ((GameClient) this).cacheS = null;
        ((GameClient) this).cacheT = null;
        ((GameClient) this).cacheU = null;
        ((GameClient) this).cacheV = null;
        ((GameClient) this).cacheW = null;
        ((GameClient) this).cacheX = null;
        ((GameClient) this).cacheY = null;
        ((GameClient) this).cacheZ = null;
        ((GameClient) this).cacheAa = null;
        ((GameClient) this).cacheAb = null;
        ((GameClient) this).cacheAc = null;
        ((GameClient) this).cacheAd = null;
        ((GameClient) this).cacheAe = null;
        ((GameClient) this).cacheAf = null;
        ((GameClient) this).cacheAg = null;
        ((GameClient) this).cacheAh = null;
        ((GameClient) this).cacheAi = null;
        ((GameClient) this).cacheAj = null;
        ((GameClient) this).cacheAk = null;
        ((GameClient) this).cacheAl = null;
        ((GameClient) this).cacheAm = null;
        ((GameClient) this).cacheAn = null;
        ((GameClient) this).cacheAo = null;
        ((GameClient) this).cacheAp = null;
        ((GameClient) this).cacheAq = null;
        ((GameClient) this).cacheAr = null;
        ((GameClient) this).cacheAs = null;
        ((GameClient) this).cacheAt = null;
        ((GameClient) this).cacheAu = null;
        ((GameClient) this).cacheAv = null;
        ((GameClient) this).cacheAw = null;
        ((GameClient) this).cacheAx = null;
        ((GameClient) this).cacheAy = null;
        ((GameClient) this).cacheAz = null;
        ((GameClient) this).cacheBa = null;
        ((GameClient) this).varps = null;
        ((GameClient) this).cacheBc = null;
        ((GameClient) this).cacheBd = null;
        ((GameClient) this).cacheBe = null;
        ((GameClient) this).cacheBf = null;
        ((GameClient) this).cacheBg = null;
        ((GameClient) this).cacheBh = null;
        ((GameClient) this).cacheBi = null;
        ((GameClient) this).pendingTicksA = (((GameClient) this).pendingTicksB = 0);
        // The sampler was told to stop earlier in shutdown; here it is detached from its source
        // and dropped.
        if (((GameClient) this).sampler != null) {
            ((GameClient) this).sampler.source = null;
            ((GameClient) this).sampler = null;
        }
        ItemDefinition.itemCache.clear();
        final ModelCache modelCache = ItemDefinition.modelCache;
        // Cleared while holding the cache's monitor, matching any code that synchronizes on the
        // same object.
        synchronized (modelCache) {
            modelCache.clear();
        }
        ItemDefinition.nameIndex = null;
        ItemDefinition.countIndex = null;
        ItemDefinition.fileIndex = null;
        ItemDefinition.spriteIndex = null;
        ItemDefinition.idSet = null;
        // Lookup sets and maps are replaced with empty values instead of null, so reading them
        // after shutdown yields empty results rather than a NullPointerException.
        ItemDefinition.flagSet = new boolean[0];
        ItemDefinition.defaultMap = Collections.emptyMap();
        ItemDefinition.noteMap = Collections.emptyMap();
        ItemDefinition.bankMap = Collections.emptyMap();
        ItemDefinition.placeholderMap = Collections.emptyMap();
        ItemDefinition.alternateMap = Collections.emptyMap();
        ItemDefinition.linkedMap = Collections.emptyMap();
        NpcDefinition.npcModels = null;
        NpcDefinition.npcNames = null;
        NpcDefinition.npcCache = null;
        NpcDefinition.npcOptions = null;
        NpcDefinition.npcActions = null;
        ObjectDefinition.locCache = null;
        ObjectDefinition.locIndex = null;
        ObjectDefinition.locNames = null;
        // The null check lets shutdown run when the loc model cache was never created.
        if (ObjectDefinition.locModels != null) {
            ObjectDefinition.locModels.clear();
            ObjectDefinition.locModels = null;
        }
        ObjectDefinition.locOptions = null;
        AnimatedModel.scene = null;
        FloorDef.underlays = null;
        IdentityKit.kits = null;
        WidgetDefinition.widgets = null;
        SeqFrameSet.frames = null;
        SpotAnim.defs = null;
        SpotAnim.sharedCache = null;
        FloorCache.tiles = null;
        Player.animatedModelCache = null;
        // The texture arrays are emptied in place and the byte total is reset with them, all under
        // cacheLock, so the array references stay valid but hold no entries.
        synchronized (TextureRaster.cacheLock) {
            if (TextureRaster.textureCache != null) {
                Arrays.fill(TextureRaster.textureCache, null);
            }
            if (TextureRaster.alphaTextureCache != null) {
                Arrays.fill(TextureRaster.alphaTextureCache, null);
            }
            TextureRaster.cacheIndex.clear();
            TextureRaster.cacheBytes = 0L;
        }
        TextureRaster.invTable15 = null;
        TextureRaster.sinTable = null;
        TextureRaster.cosTable = null;
        TextureRaster.rowOffsets = null;
        TextureRaster.colorTable = null;
        TextureRaster.generation += 1L;
        final HashMap modelMap = Model.modelMap;
        // Clearing the model map and incrementing modelSerial happen together under the map's
        // lock.
        synchronized (modelMap) {
            modelMap.clear();
            Model.modelSerial.incrementAndGet();
        }
        Model.scratchA = null;
        Model.scratchF = null;
        Model.scratchG = null;
        Model.scratchH = null;
        Model.scratchI = null;
        Model.scratchJ = null;
        Model.scratchK = null;
        Model.scratchL = null;
        Model.scratchM = null;
        Model.scratchN = null;
        Model.scratchO = null;
        Model.scratchP = null;
        Model.scratchQ = null;
        Model.scratchR = null;
        GameClient.resetState(i);
    }

    /**
     * Maps a key code and character to an action number, updates held counters for actions 1–127
     * and queues actions above 4 for pollKey. A ch of 0 takes the amount path that onMouseMove
     * uses and adds amount to the counter; any other ch sets a fixed counter value.
     */
    public final void handleKeyPress(int keyCode, int ch, int amount) {
        // Characters below 30 start as no action, and printable ones use their own code as the
        // action; the key-code checks below can override either.
        int action = (ch < 30) ? 0 : ch;
        // Key codes 37, 39, 38 and 40 become actions 1 to 4, the movement actions that get ramped
        // counters.
        if (keyCode == 37) {
            action = 1;
        }
        if (keyCode == 39) {
            action = 2;
        }
        if (keyCode == 38) {
            action = 3;
        }
        if (keyCode == 40) {
            action = 4;
        }
        if (keyCode == 17) {
            action = 5;
        }
        if (keyCode == 8) {
            action = 8;
        }
        if (keyCode == 127) {
            action = 8;
        }
        if (keyCode == 9) {
            action = 9;
        }
        if (keyCode == 10) {
            action = 10;
        }
        // Key codes 112 to 123 become actions 1008 to 1019; for example 114 gives 1010, which is
        // past the counter range but is still queued.
        if (keyCode >= 112 && keyCode <= 123) {
            action = 1008 + (keyCode - 112);
        }
        // Key codes 36, 35, 33 and 34 become actions 1000 to 1003, which are only queued.
        if (keyCode == 36) {
            action = 1000;
        }
        if (keyCode == 35) {
            action = 1001;
        }
        if (keyCode == 33) {
            action = 1002;
        }
        if (keyCode == 34) {
            action = 1003;
        }
        // Action 5 is marked held before the branches below, so its counter is 1 on either path.
        if (action == 5) {
            this.keyCounters[5] = 1;
        }
        if (action > 0 && action < 128) {
            if (ch == 0) {
                if (amount < 0) {
                    amount *= -1;
                }
                // The magnitude is at least 4: amount -3 becomes 3 and then 4, or 2 when debugMode
                // halves it.
                if (amount < 4) {
                    amount = 4;
                }
                if (TextureRaster.debugMode) {
                    amount /= 2;
                }
                // Actions 3 and 4 cap at 128 with a touch pad and at 64 without one; actions 1 and
                // 2 always cap at 128.
                int limit = 128;
                if (GameClient.touchPad == null) {
                    limit = 64;
                }
                if (action != 1 && action != 2) {
                    if (action == 3 || action == 4) {
                        final int[] keyCounters = this.keyCounters;
                        keyCounters[action] += amount;
                        if (this.keyCounters[action] >= limit) {
                            this.keyCounters[action] = limit;
                        }
                    }
                } else {
                    final int[] keyCounters2 = this.keyCounters;
                    keyCounters2[action] += amount;
                    if (this.keyCounters[action] >= 128) {
                        this.keyCounters[action] = 128;
                    }
                }
                this.keyHeld = true;
            } else {
                // Fixed values: 24 for actions 1 and 2, 12 for actions 3 and 4 (24 with a touch
                // pad), and 1 for any other action.
                int pressCount = 12;
                if (GameClient.touchPad == null) {
                    pressCount = 12;
                } else {
                    pressCount = 24;
                }
                if (action != 1 && action != 2) {
                    if (action != 3 && action != 4) {
                        this.keyCounters[action] = 1;
                    } else {
                        this.keyCounters[action] = pressCount;
                    }
                } else {
                    this.keyCounters[action] = 24;
                }
                this.keyHeld = false;
            }
        }
        // Actions 1 to 4 only update counters; every action above 4 goes to the ring buffer, and
        // the 0x7F mask wraps position 127 back to 0.
        if (action > 4) {
            this.keyQueue[this.keyWritePos] = action;
            this.keyWritePos = (this.keyWritePos + 1 & 0x7F);
        }
        // Key codes 33 and 34 also set a scroll delta of -120 or +120, which processEvents passes
        // to the touch pad.
        if (keyCode == 33) {
            ((GameClient) this).scrollDelta = -120;
        } else if (keyCode == 34) {
            ((GameClient) this).scrollDelta = 120;
        }
    }

    /**
     * Zeroes the counter of the action a key code maps to, using handleKeyPress's mapping for the
     * movement, action-5 and editing keys. Codes with no mapping change nothing, and actions
     * already queued are not removed.
     */
    public final void handleKeyRelease(final int keyCode) {
        if (keyCode == 5) {
            this.keyCounters[5] = 0;
        }
        int k = (keyCode == 37) ? 1 : 0;
        if (keyCode == 39) {
            k = 2;
        }
        if (keyCode == 38) {
            k = 3;
        }
        if (keyCode == 40) {
            k = 4;
        }
        if (keyCode == 17) {
            k = 5;
        }
        if (keyCode == 8) {
            k = 8;
        }
        if (keyCode == 127) {
            k = 8;
        }
        if (keyCode == 9) {
            k = 9;
        }
        if (keyCode == 10) {
            k = 10;
        }
        if (k > 0 && k < 128) {
            this.keyCounters[k] = 0;
        }
    }

    public abstract boolean initialize();

    /**
     * Turns pointer motion into touch-pad moves, directional input in mode 2, or widget dragging,
     * always measuring from the previous position.
     */
    public final void onMouseMove(final int x, final int y) {
        if (this.inputMode == 2) {
            // A gesture that started on the touch pad moves the pad instead.
            if (GameClient.touchPad != null && GameClient.touchPad.contains(this.anchorX, this.anchorY)) {
                GameClient.touchPad.moveBy(x - this.anchorX, y - this.anchorY);
                System.currentTimeMillis();
                this.anchorX = x;
                this.anchorY = y;
                this.lastMouseX = x;
                this.lastMouseY = y;
                return;
            }
            // Deltas are anchor minus new position, so moving up gives dy > 0 and moving left
            // gives dx > 0; anchor (100,100) to (90,130) gives dx 10 and dy -30.
            final int dx = this.anchorX - x;
            final int dy = this.anchorY - y;
            int abs = dx;
            int abs2 = dy;
            if (abs < 0) {
                abs *= -1;
            }
            if (abs2 < 0) {
                abs2 *= -1;
            }
            // Without a touch pad the movement becomes pulses; with one it goes through
            // handleKeyPress as a key code with ch 0 and the magnitude as amount.
            final boolean b = GameClient.touchPad == null;
            // With dy -30 the dy < 0 branch runs, giving pulse 3 or key code 38 with amount 30.
            if (dy > 0) {
                if (b) {
                    this.addPulse(4, abs2);
                } else {
                    this.handleKeyPress(40, 0, abs2);
                }
            } else if (dy < 0) {
                if (b) {
                    this.addPulse(3, abs2);
                } else {
                    this.handleKeyPress(38, 0, abs2);
                }
            }
            if (dx > 0) {
                if (b) {
                    this.addPulse(2, abs);
                } else {
                    this.handleKeyPress(39, 0, abs);
                }
            } else if (dx < 0) {
                if (b) {
                    this.addPulse(1, abs);
                } else {
                    this.handleKeyPress(37, 0, abs);
                }
            }
            // Re-anchoring makes the next call measure only the movement since this one.
            this.anchorX = x;
            this.anchorY = y;
            return;
        }
        if (GameClient.touchPad != null && GameClient.touchPad.contains(this.anchorX, this.anchorY)) {
            GameClient.touchPad.moveBy(x - this.anchorX, y - this.anchorY);
            System.currentTimeMillis();
            this.anchorX = x;
            this.anchorY = y;
            this.lastMouseX = x;
            this.lastMouseY = y;
            return;
        }
        // While an interface is open and can be dragged, the pointer delta shifts the drag origin
        // and restarts the drag on the hovered widget.
        if (((GameClient) this).activeInterface != -1) {
            if (((GameClient) this).canDragWidget()) {
                final int dx = x - this.lastMouseX;
                final int dy = y - this.lastMouseY;
                if (((GameClient) this).activeInterface != -1 && (dx != 0 || dy != 0)) {
                    ((GameClient) this).resetDrag();
                    ((GameClient) this).dragOriginX += dx;
                    ((GameClient) this).dragOriginY += dy;
                    ((GameClient) this).startDrag(((GameClient) this).getHoveredWidget());
                }
            }
        } else {
            System.currentTimeMillis();
        }
        // Kept as the reference for the next delta in the drag branch.
        this.lastMouseX = x;
        this.lastMouseY = y;
    }

    /**
     * Records a press for processEvents and arms the click-progress logic used in processEvents.
     */
    public final void onMousePress(final int pendingX, final int pendingY, final int inputMode, final boolean secondary) {
        this.inputMode = inputMode;
        // Mode 2 only anchors the gesture; no pending press is set, so processEvents reports
        // nothing for it.
        if (inputMode == 2) {
            ((GameClient) this).pressPending = false;
            ((GameClient) this).clickProgress = 0.0f;
            this.anchorX = pendingX;
            this.anchorY = pendingY;
            return;
        }
        // Only a primary press in mode 0 arms pressPending with its coordinates; any other press
        // cancels progress.
        if (inputMode != 0 || secondary) {
            ((GameClient) this).pressPending = false;
            ((GameClient) this).clickProgress = 0.0f;
        } else {
            ((GameClient) this).pressPending = true;
            ((GameClient) this).clickProgress = 0.0f;
            ((GameClient) this).pressX = pendingX;
            ((GameClient) this).pressY = pendingY;
        }
        // Coordinates are written before pendingState, so they are already set when processEvents
        // reads a non-zero state.
        this.pendingX = pendingX;
        this.pendingY = pendingY;
        this.lastPressTime = System.currentTimeMillis();
        if (secondary) {
            this.pendingState = (this.pressState = 2);
        } else {
            this.pendingState = (this.pressState = 1);
        }
        this.anchorX = pendingX;
        this.anchorY = pendingY;
    }

    /**
     * Ends the press by clearing pressState and click progress; pendingState is left for
     * processEvents to consume.
     */
    public final void onMouseRelease() {
        this.pressState = 0;
        ((GameClient) this).pressPending = false;
        ((GameClient) this).clickProgress = 0.0f;
    }

    /**
     * Per-frame work supplied by the subclass; runFrame calls it once per frame after event
     * processing, and only once loopStarted is set.
     */
    public abstract void tick();

    /**
     * One frame: it may run shutdown, measures how far the last ten frames lagged or led the
     * target, sleeps, runs enough processEvents passes to catch up, then calls tick.
     */
    public final void runFrame() {
        try {
            // The countdown is decremented only while positive; the frame that brings it to 0 runs
            // shutdown instead of a normal frame.
            if (this.quitCountdown > 0 && --this.quitCountdown == 0) {
                this.shutdown();
                return;
            }
            // The pacing inputs reset each frame; the previous cycleLength and sleepTime are kept
            // only for the empty-slot case.
            this.tickRate = 20;
            this.minDelay = 5;
            int cycleLength = this.cycleLength;
            int sleepTime = this.sleepTime;
            this.cycleLength = 256;
            this.sleepTime = 1;
            final long currentTimeMillis = System.currentTimeMillis();
            // pace frames against the time recorded ten frames ago
            if (this.tickTimes[this.tickIndex] == 0L) {
                this.cycleLength = cycleLength;
                this.sleepTime = sleepTime;
            } else if (currentTimeMillis > this.tickTimes[this.tickIndex]) {
                // cycleLength is tickRate × 2560 divided by the ms the last ten frames took: 200
                // ms gives 256 (one call per frame), and 400 ms gives 128 (two calls).
                this.cycleLength = (int) (this.tickRate * 2560 / (currentTimeMillis - this.tickTimes[this.tickIndex]));
            }
            // The floor of 20 limits catch-up to thirteen processEvents calls per frame, reached
            // when ten frames take about 2560 ms or more.
            if (this.cycleLength < 20) {
                this.cycleLength = 20;
            }
            // When running ahead of target, one call per frame is kept and the lead is slept off;
            // ten frames in 100 ms gives 20 - 100/10 = 10 ms.
            if (this.cycleLength > 256) {
                this.cycleLength = 256;
                this.sleepTime = (int) (this.tickRate - (currentTimeMillis - this.tickTimes[this.tickIndex]) / 10L);
            }
            // The sleep never exceeds one frame target.
            if (this.sleepTime > this.tickRate) {
                this.sleepTime = this.tickRate;
            }
            // The oldest stamp is overwritten with now and the ring advances.
            this.tickTimes[this.tickIndex] = currentTimeMillis;
            this.tickIndex = (this.tickIndex + 1) % 10;
            // Every stored stamp moves forward by the planned sleep, so the next measurement does
            // not count the sleep as frame time.
            if (this.sleepTime > 1) {
                for (int i = 0; i < 10; ++i) {
                    if (this.tickTimes[i] != 0L) {
                        this.tickTimes[i] += this.sleepTime;
                    }
                }
            }
            // At least minDelay (5 ms) of sleep every frame, even when behind.
            if (this.sleepTime < this.minDelay) {
                this.sleepTime = this.minDelay;
            }
            try {
                Thread.sleep(this.sleepTime);
            } catch (InterruptedException ex) {
                ++this.sleepInterrupts;
            }
            // processEvents runs until 256 units have accumulated, and the mask keeps the
            // remainder; steps of 96 from 0 give three calls (288) and carry 32.
            while (this.accumulator < 256) {
                this.processEvents();
                this.accumulator += this.cycleLength;
            }
            this.accumulator &= 0xFF;
            if (this.loopStarted) {
                if (this.tickRate > 0) {
                    final int fps = this.cycleLength * 1000 / (this.tickRate * 256);
                }
                this.tick();
            }
        } catch (Exception e) {
            System.out.println("Game Error!");
            e.printStackTrace();
            try {
                Thread.sleep(500L);
            } catch (Exception ex2) {
            }
        }
    }

    /**
     * Adds the magnitude of amount to one direction's level, halved in debug mode and capped at
     * 128, and flags pulses as pending; level 120 plus amount -30 becomes 128.
     */
    public final void addPulse(final int index, final int amount) {
        float min = Math.abs((float) amount);
        if (TextureRaster.debugMode) {
            min *= 0.5f;
        }
        this.pulseLevels[index] = Math.min(128.0f, this.pulseLevels[index] + min);
        this.pulsePending = true;
    }

    /** Takes the next queued key action from the ring buffer, or -1 when it is empty. */
    public final int pollKey() {
        int key;
        if (this.keyWritePos == this.keyReadPos) {
            key = -1;
        } else {
            key = this.keyQueue[this.keyReadPos];
            // Masking wraps position 127 back to 0.
            this.keyReadPos = (this.keyReadPos + 1 & 0x7F);
        }
        return key;
    }

    /**
     * One input and logic pass. It drains the IME handler's queue, latches the pending press and
     * runs queued tasks. Unless a modal or overlay is open, it also sends client stats, handles
     * focus-contact actions, camera controls, timers, deferred settings, map reloads, region
     * loading and session state. It ends by discarding unread key actions.
     */
    public final void processEvents() {
        final ObmedexInputProcessor imeHandler = ObmedexGdxBridge.imeHandler;
        if (imeHandler != null) {
            // Everything involving the handler, including latching the press, happens under its
            // lock.
            synchronized (imeHandler) {
                while (true) {
                    final Runnable runnable = (Runnable) imeHandler.eventQueue.poll();
                    if (runnable == null) {
                        break;
                    }
                    try {
                        // A failing event is logged, and draining continues with the next one.
                        runnable.run();
                    } catch (Throwable t) {
                        System.err.println("[ObmedexInputProcessor] event drain error: " + t);
                        t.printStackTrace();
                    }
                }
                // The next pending tap is dispatched only when no dispatch is in progress and the
                // static check on the head event returns false.
                if (!imeHandler.dispatching) {
                    final ArrayDeque pendingEvents = imeHandler.pendingEvents;
                    if (!pendingEvents.isEmpty() && !InputEvent.getDurationMillis((InputEvent) pendingEvents.peekFirst())) {
                        imeHandler.dispatchNextTap();
                    }
                }
                try {
                    this.lastPressState = this.pendingState;
                    this.lastPressX = this.pendingX;
                    this.lastPressY = this.pendingY;
                    this.pendingState = 0;
                } finally {
                    // dispatching is always cleared before the pass leaves the handler.
                    imeHandler.dispatching = false;
                }
            }
        } else {
            this.lastPressState = this.pendingState;
            this.lastPressX = this.pendingX;
            this.lastPressY = this.pendingY;
            this.pendingState = 0;
        }
        // Queued tasks run in order on this thread; a RuntimeException is logged and the remaining
        // tasks still run.
        while (true) {
            final Runnable task = (Runnable) ((GameClient) this).runQueue.poll();
            if (task == null) {
                break;
            }
            try {
                task.run();
            } catch (RuntimeException ex) {
                ex.printStackTrace();
            }
        }
        // All remaining logic is skipped while a modal or overlay is open, but unread key actions
        // are still discarded at the end.
        if (!((GameClient) this).modalOpen && !((GameClient) this).overlayOpen) {
            if (GameClient.inGame && ((GameClient) this).outBuffer != null) {
                final long currentTimeMillis = System.currentTimeMillis();
                // keyIndex is set once, to 16 on Android or 32 elsewhere, together with the time
                // it was set.
                if (((GameClient) this).resourceStats.keyIndex < 0) {
                    ((GameClient) this).resourceStats.keyIndex = (Platform.isAndroid() ? 16 : 32);
                    ((GameClient) this).resourceStats.winHandle = currentTimeMillis;
                }
                // sign carries keyIndex only while showFps is on; flags packs mouseDown in bit 0
                // and Android in bit 1.
                final int sign = (GameClient.showFps ? ((GameClient) this).resourceStats.keyIndex : 0);
                final int flags = (GameClient.mouseDown ? 1 : 0) | (Platform.isAndroid() ? 2 : 0);
                // Opcode 55 is sent at most once per second: unconditionally after 5 s, and sooner
                // only if sign or flags changed; a flags change 2 s after the last write sends,
                // but one 0.5 s after does not.
                if (currentTimeMillis - ((GameClient) this).resourceStats.lastWrite >= 1000L && (currentTimeMillis - ((GameClient) this).resourceStats.lastWrite >= 5000L || ((GameClient) this).resourceStats.scrollDirection != sign || ((GameClient) this).resourceStats.pointerId != flags)) {
                    ((GameClient) this).outBuffer.writeOpcode(55);
                    ((GameClient) this).outBuffer.writeInt(1);
                    ((GameClient) this).outBuffer.writeInt(sign);
                    ((GameClient) this).outBuffer.writeInt(flags);
                    ((GameClient) this).resourceStats.lastWrite = currentTimeMillis;
                    ((GameClient) this).resourceStats.scrollDirection = sign;
                    ((GameClient) this).resourceStats.pointerId = flags;
                }
            }
            // Dirty markers are saved under the MarkerState class lock.
            synchronized (MarkerState.class) {
                if (MarkerState.dirty) {
                    MarkerState.saveMarkers();
                }
            }
            final MaritimeModel maritime = GameClient.maritime;
            final Contact contact = (maritime == null) ? null : maritime.focusContact();
            // An action in progress continues only if the focused contact is in phase 0 and
            // targets activeId, the client is focused and targeting, and the action began within
            // the last 60 s; failing any of these cancels it.
            if (((GameClient) this).activeSlot >= 0) {
                if (contact != null && maritime.snapshotLive() && contact.phase == 0 && contact.targetId == ((GameClient) this).activeId && ((GameClient) this).focused && ((GameClient) this).isTargeting() && System.currentTimeMillis() - ((GameClient) this).activeTime <= 60000L) {
                    // Mode 2 with isSafeTarget restarts the same slot by cancelling it and
                    // starting it again.
                    if (contact.mode == 2 && GameClient.isSafeTarget(maritime)) {
                        final int slot = ((GameClient) this).activeSlot;
                        ((GameClient) this).cancelAction();
                        ((GameClient) this).startAction(slot);
                    } else if (contact.mode == 0) {
                        final int subMode = contact.subMode;
                        // Mode 0 keeps the action for subMode 2, or for subMode 0 on the same slot
                        // as activeTargetSlot; any other subMode cancels it.
                        if (subMode != 0 && subMode != 2 || subMode == 0 && contact.slot != ((GameClient) this).activeTargetSlot) {
                            ((GameClient) this).cancelAction();
                        }
                    } else {
                        ((GameClient) this).cancelAction();
                    }
                } else {
                    ((GameClient) this).cancelAction();
                }
            }
            // Resetting to -1 makes the next category-6 contact count as a change.
            if (contact == null) {
                ((GameClient) this).lastSlot = -1;
                ((GameClient) this).lastId = -1;
            }
            // A new slot or target on a category-6 contact clears the destination and calls
            // onTargetChanged unless interface 37300 is open.
            if (contact != null && contact.category == 6) {
                final int slot = contact.slot;
                if (slot != ((GameClient) this).lastSlot || contact.targetId != ((GameClient) this).lastId) {
                    ((GameClient) this).lastSlot = slot;
                    ((GameClient) this).lastId = contact.targetId;
                    ((GameClient) this).clearDestination();
                    if (((GameClient) this).activeInterface != 37300) {
                        ((GameClient) this).onTargetChanged();
                    }
                }
            }
            // The volume from scaleVolume is divided by 100, and auto-walking is reported only
            // while focused.
            MaritimeSoundPlayer.update(maritime, GameClient.scaleVolume(GameClient.masterVolume) / 100.0f, ((GameClient) this).isAutoWalking() && ((GameClient) this).focused);
            if (((GameClient) this).isTargeting() && ((GameClient) this).focused) {
                // A stored path is dropped when its slot or depth no longer matches the focused
                // ship.
                if ((((GameClient) this).pathSlot != -1 || ((GameClient) this).pathId != -1) && (!((GameClient) this).isTargeting() || ((GameClient) this).pathInfo == null || ((GameClient) this).pathInfo.slot != maritime.focusShipId() || ((GameClient) this).pathInfo.depth != maritime.focusDepth())) {
                    ((GameClient) this).clearDestination();
                }
                // When the client cannot act, direction, scroll and step memory are reset, so the
                // next allowed pass starts fresh.
                if (!GameClient.canAct()) {
                    ((GameClient) this).lastDirection = 0;
                    ((GameClient) this).scrollDir = 0;
                    ((GameClient) this).lastStep = 0;
                } else {
                    final long currentTimeMillis2 = System.currentTimeMillis();
                    // Each control counts as active at 1.0 or more.
                    int zoomingIn = (((GameClient) this).zoomIn >= 1.0) ? 1 : 0;
                    int zoomingOut = (((GameClient) this).zoomOut >= 1.0) ? 1 : 0;
                    int panningRight = (((GameClient) this).panRight >= 1.0) ? 1 : 0;
                    int panningLeft = (((GameClient) this).panLeft >= 1.0) ? 1 : 0;
                    // While input is blocked, all four controls read as inactive; the block lifts
                    // once stillPressed returns false and takes effect from the next pass.
                    if (((GameClient) this).blockedInput) {
                        if (!((GameClient) this).stillPressed()) {
                            ((GameClient) this).blockedInput = false;
                        }
                        panningRight = (panningLeft = (zoomingIn = (zoomingOut = 0)));
                    }
                    // The zoom controls override scrollDir and clear it.
                    if (zoomingIn != 0 || zoomingOut != 0) {
                        ((GameClient) this).scrollDir = 0;
                    }
                    final int direction = (zoomingIn != 0) ? -1 : ((zoomingOut != 0) ? 1 : ((GameClient) this).scrollDir);
                    // At depth 1 only, a direction is applied when it changes and repeats every
                    // 250 ms while non-zero; holding zoom-in applies -1 at once and again every
                    // 250 ms, and releasing applies 0 once.
                    if (maritime.focusDepth() == 1 && (direction != ((GameClient) this).lastDirection || (direction != 0 && currentTimeMillis2 - ((GameClient) this).lastStepTime >= 250L))) {
                        ((GameClient) this).applyDirection(direction);
                        ((GameClient) this).lastDirection = direction;
                        ((GameClient) this).lastStepTime = currentTimeMillis2;
                    }
                    // Panning is edge-triggered: startAction fires only when step changes to a
                    // non-zero value, with the level clamped to 0–3, so panning right at level 3
                    // stays at 3.
                    final int step = (panningRight != 0) ? 1 : ((panningLeft != 0) ? -1 : 0);
                    if (step != 0 && step != ((GameClient) this).lastStep) {
                        ((GameClient) this).startAction(Math.max(0, Math.min(3, maritime.focusLevel() + step)));
                    }
                    ((GameClient) this).lastStep = step;
                }
            } else {
                ((GameClient) this).clearDestination();
            }
            // Every 60th frame, widget 40999's name is set to the UTC time of day; 45296 seconds
            // gives 12:34:56.
            if (GameClient.frameCounter % 60 == 0 && WidgetDefinition.widgets != null && WidgetDefinition.widgets[40999] != null) {
                final long secondsOfDay = System.currentTimeMillis() / 1000L % 86400L;
                WidgetDefinition.widgets[40999].name = String.format(Locale.ROOT, "%02d:%02d:%02d", secondsOfDay / 3600L, secondsOfDay / 60L % 60L, secondsOfDay % 60L);
            }
            // Click progress grows by one per pass, up to 10, while a primary press stays inside
            // the hovered widget's area. That area is measured from the drag origin using the
            // widget's width and a height of 20, plus a slop of 8 on Android or 4 elsewhere.
            // Otherwise progress resets to 0.
            if (((GameClient) this).pressPending && ((GameClient) this).activeInterface != -1 && ((GameClient) this).dialogDepth == 0) {
                if (((GameClient) this).clickProgress < 10.0f) {
                    final int pressX = ((GameClient) this).pressX;
                    final int pressY = ((GameClient) this).pressY;
                    final WidgetDefinition hoveredWidget = ((GameClient) this).getHoveredWidget();
                    if (hoveredWidget != null) {
                        ((GameClient) this).resetDrag();
                        final int slop = Platform.isAndroid() ? 8 : 4;
                        if (pressX >= ((GameClient) this).dragOriginX - slop && pressX <= ((GameClient) this).dragOriginX + hoveredWidget.width + slop && pressY >= ((GameClient) this).dragOriginY - slop && pressY <= ((GameClient) this).dragOriginY + 20 + slop) {
                            ((GameClient) this).clickProgress = Math.min(10.0f, ((GameClient) this).clickProgress + 1.0f);
                        }
                    }
                }
            } else {
                ((GameClient) this).clickProgress = 0.0f;
            }
            // Time since the previous pass in tenths of a second; 250 ms gives 2.5.
            final float elapsed = (System.currentTimeMillis() - ((GameClient) this).lastFrameMillis) / 100.0f;
            if (GameClient.shakeTimer > 0.0f) {
                GameClient.shakeTimer -= elapsed;
            }
            // Fade timers tick down only while non-negative, so each can end slightly below zero
            // and then stops.
            for (int j = 0; j < ((GameClient) this).fadeTimers.length; ++j) {
                if (((GameClient) this).fadeTimers[j] >= 0.0f) {
                    ((GameClient) this).fadeTimers[j] -= elapsed;
                }
            }
            ((GameClient) this).lastFrameMillis = System.currentTimeMillis();
            // Integer.MIN_VALUE means no value is pending. A pending value is applied once 100 ms
            // have passed since packetTime, except while packetFlag is 35211 and buttonState or
            // buttonMode is 1.
            if (((GameClient) this).pendingPacket != Integer.MIN_VALUE && (((GameClient) this).packetFlag != 35211 || (((GameClient) this).buttonState != 1 && ((GameClient) this).buttonMode != 1))) {
                if (System.currentTimeMillis() - ((GameClient) this).packetTime > 100L) {
                    final int pendingPacket = ((GameClient) this).pendingPacket;
                    ((GameClient) this).pendingPacket = Integer.MIN_VALUE;
                    ((GameClient) this).varps[2034] = pendingPacket;
                    SoftwareCanvas.setUiScale(SoftwareCanvas.getScaledValue(pendingPacket));
                    GameClient.applyVarp(pendingPacket);
                    ((GameClient) this).needsLayout = true;
                    ((GameClient) this).refreshChat();
                    GameClient.needsRebuild = true;
                }
            }
            // The settings refresh is debounced until 100 ms after switchTime.
            if (((GameClient) this).pendingSwitch && System.currentTimeMillis() - ((GameClient) this).switchTime > 100L) {
                ((GameClient) this).pendingSwitch = false;
                GameClient.refreshSettings();
            }
            // The flag is cleared right after the reload is requested, so each setting of the flag
            // causes one reload; trace logging brackets it when enabled.
            if (GameClient.mapReloadFlag) {
                if (GameClient.isTraceEnabled()) {
                    ((GameClient) this).logEvent("mapReloadRequired", "action=fetchMapData+loadMap part=" + 113);
                }
                ((GameClient) this).reloadWorld(true);
                ((GameClient) this).requestMapSection(113, 0, 0);
                GameClient.mapReloadFlag = false;
                if (GameClient.isTraceEnabled()) {
                    ((GameClient) this).logEvent("mapReloadRequired:cleared", "part=" + 113);
                }
            }
            if (GameClient.localPlayer != null && GameClient.inGame) {
                final CacheIndex cacheIndex = ((GameClient) this).cacheIndex;
                if (cacheIndex != null) {
                    // Suspended render or input closes the index; otherwise regions load around
                    // the player unless the camera is locked or a transition is running.
                    if (((GameClient) this).suspendedRender || ((GameClient) this).suspendedInput) {
                        cacheIndex.close();
                    } else if (!GameClient.cameraLocked && GameClient.transitionA == 0 && GameClient.transitionB == 0) {
                        final Mobile localPlayer = GameClient.localPlayer;
                        // Region coordinates add the base to world position >> 7; worldX 1664 with
                        // baseX 3200 gives 3213.
                        final int regionX = GameClient.baseX + (localPlayer.worldX >> 7);
                        final int regionY = GameClient.baseY + (localPlayer.worldY >> 7);
                        synchronized (cacheIndex) {
                            cacheIndex.loadRegion(regionX, regionY, true);
                        }
                    }
                }
            }
            if (GameClient.touchPad != null) {
                GameClient.touchPad.setScroll(((GameClient) this).scrollDelta);
            }
            // Session handling; each break leaves this block and skips the rest of this pass's
            // game update.
            session:
            {
                // A lost session closes the handle and resets both buffer offsets before choosing
                // between disconnect and restore.
                if (((GameClient) this).sessionLost) {
                    GameClient.reconnecting = true;
                    ((GameClient) this).sessionLost = false;
                    if (((GameClient) this).resourceHandle != null) {
                        ((GameClient) this).resourceHandle.close();
                        ((GameClient) this).resourceHandle = null;
                    }
                    ((GameClient) this).outBuffer.offset = 0;
                    ((GameClient) this).chatBuffer.offset = 0;
                    if (!((GameClient) this).sessionRestoring) {
                        // With retries pending and loginState 0 it disconnects; otherwise it opens
                        // a 120 s restore window (120,000,000,000 ns) with fresh attempt state.
                        if (((GameClient) this).pendingRetries > 0 && ((GameClient) this).loginState == 0) {
                            ((GameClient) this).disconnect(false);
                        } else {
                            ((GameClient) this).sessionRestoring = true;
                            ((GameClient) this).reconnectDeadline = System.nanoTime() + 120000000000L;
                            ((GameClient) this).nextReconnectAttempt = 0L;
                            ((GameClient) this).reconnectAttempts = 0;
                            ((GameClient) this).autoReconnect = false;
                            if (((GameClient) this).tryRestoreSession()) {
                                GameClient.reconnecting = true;
                            } else {
                                ((GameClient) this).reconnectTitle = "Your game session could not be restored.";
                                ((GameClient) this).reconnectMessage = "Select your character to reconnect.";
                                ((GameClient) this).showLogin(false);
                            }
                        }
                        // If no restore started, the rest of the block is skipped for this pass.
                        if (!((GameClient) this).sessionRestoring) {
                            break session;
                        }
                    }
                }
                if (((GameClient) this).sessionRestoring) {
                    final long nanoTime = System.nanoTime();
                    // Past the deadline the restore gives up and shows the login screen with a
                    // retry message.
                    if (nanoTime >= ((GameClient) this).reconnectDeadline) {
                        ((GameClient) this).autoReconnect = false;
                        ((GameClient) this).reconnectTitle = "Unable to reconnect yet.";
                        ((GameClient) this).reconnectMessage = "Check your connection, then select your character to try again.";
                        ((GameClient) this).showLogin(false);
                        break session;
                    }
                    // Before nextReconnectAttempt the pass simply waits.
                    if (nanoTime < ((GameClient) this).nextReconnectAttempt) {
                        break session;
                    }
                    ((GameClient) this).tryRestoreSession();
                }
                // The normal update runs only when not reconnecting; the update and flushPending
                // have separate catches, so a failing update still flushes.
                if (!GameClient.reconnecting) {
                    try {
                        if (((GameClient) this).closing) {
                            break session;
                        }
                        // frameCounter advances only here, so it counts passes that reached the
                        // update, and the 60-frame clock refresh follows that count.
                        ++GameClient.frameCounter;
                        ((GameClient) this).updateCamera();
                        if (GameClient.keepAlive != null && !GameClient.inGame) {
                            GameClient.keepAlive.flush();
                        }
                        if (!GameClient.inGame) {
                            ((GameClient) this).updateGameState();
                        } else if (!GameClient.reconnecting) {
                            ((GameClient) this).updateInput();
                            // A pending logout sends opcode 121 once and sets scrollLocked.
                            if (((GameClient) this).pendingLogout) {
                                GameClient.scrollLocked = true;
                                ((GameClient) this).pendingLogout = false;
                                ((GameClient) this).outBuffer.writeOpcode(121);
                            }
                        }
                    } catch (Exception ex3) {
                        ex3.printStackTrace();
                    }
                    try {
                        ((GameClient) this).flushPending();
                    } catch (Exception ex4) {
                        ex4.printStackTrace();
                    }
                } else if (!((GameClient) this).sessionRestoring && ((GameClient) this).reconnectCounter++ > 5) {
                    // Reconnecting without a restore: the counter is compared before it is
                    // incremented, so the first six such passes take the else branch and the
                    // seventh disconnects and resets it.
                    GameClient.reconnecting = false;
                    ((GameClient) this).sessionRestoring = false;
                    ((GameClient) this).disconnect(false);
                    ((GameClient) this).reconnectCounter = 0;
                } else {
                    ((GameClient) this).showLogin(((GameClient) this).computeRetryDelay(((GameClient) this).retryX, ((GameClient) this).retryY));
                    // reconnecting stays set only while a restore is in progress.
                    GameClient.reconnecting = ((GameClient) this).sessionRestoring;
                }
            }
        }
        // Any key action that pollKey did not take during this pass is discarded.
        this.keyReadPos = this.keyWritePos;
    }

    /**
     * Thread entry: normalizes graphics settings, tries initialize up to ten times, seeds the
     * frame timestamps and calls runFrame until running or stopRequested ends the loop; a stop
     * request at either check returns early.
     */
    @Override
    public final void run() {
        if (this.stopRequested) {
            return;
        }
        GameClient.traceSection("settings-apply");
        final int shadowQuality = GameClient.shadowQuality;
        final int waterQuality = GameClient.waterQuality;
        final int lightQuality = GameClient.lightQuality;
        final int bloomQuality = GameClient.bloomQuality;
        final int renderQuality = GameClient.renderQuality;
        // Each quality is reapplied through its setter; on limited devices light is capped at 2,
        // and bloom is set to 2 when maxBloom() exceeds 2.
        GameClient.setRenderQuality(renderQuality);
        GameClient.setShadowQuality(GameClient.shadowQuality, null);
        GameClient.setWaterQuality(GameClient.waterQuality, null);
        final boolean limitedDevice = GameClient.isLimitedDevice();
        GameClient.setLightQuality(limitedDevice ? Math.min(2, GameClient.lightQuality) : GameClient.lightQuality, null);
        GameClient.setBloomQuality(bloomQuality, null);
        if (limitedDevice && GameClient.maxBloom() > 2) {
            GameClient.setBloomQuality(2, null);
        }
        // Compares the snapshots taken above with the values after the setters; any difference
        // refreshes settings and logs each old and new value.
        if (shadowQuality != GameClient.shadowQuality || waterQuality != GameClient.waterQuality || lightQuality != GameClient.lightQuality || bloomQuality != GameClient.bloomQuality || renderQuality != GameClient.renderQuality) {
            GameClient.refreshSettings();
            System.out.println("[Settings] normalized graphics shadow=" + shadowQuality + "->" + GameClient.shadowQuality + " water=" + waterQuality + "->" + GameClient.waterQuality + " light=" + lightQuality + "->" + GameClient.lightQuality + " bloom=" + bloomQuality + "->" + GameClient.bloomQuality + " renderQuality=" + renderQuality + "->" + GameClient.renderQuality + " limited=" + limitedDevice + " android=" + Platform.isAndroid());
        }
        int attempts = 0;
        // Stops on the first true from initialize, after ten attempts, or on a stop request;
        // exceptions are logged unless a stop was requested.
        while (attempts++ < 10 && !this.stopRequested) {
            try {
                if (this.initialize()) {
                    break;
                }
            } catch (Exception ex) {
                if (!this.stopRequested) {
                    ex.printStackTrace();
                }
            }
        }
        if (this.stopRequested) {
            return;
        }
        // Seeding all ten stamps with now gives runFrame a real baseline, so its first frames
        // measure from here instead of taking the empty-slot path.
        this.loopStarted = true;
        for (int i = 0; i < 10; ++i) {
            this.tickTimes[i] = System.currentTimeMillis();
        }
        try {
            // Loops until the static running flag clears or a stop is requested.
            while (running && !this.stopRequested) {
                this.runFrame();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
