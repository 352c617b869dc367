package com.alrevia.obmedex.client.android;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import account.LayerTiles;
import account.TileEntry;
import app.input.FrameRenderer;
import app.journal.GameClient;
import app.launcher.ObmedexGlRenderer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.AccountService;
import standin.CacheServer;
import standin.GameServer;
import standin.GpuDriver;

/**
 * The program's start command (README): starts the stand-in servers from stubs/ on loopback,
 * creates AndroidLauncher through Robolectric as Android would, plays the GL thread's part on a
 * thread of its own (surface created, surface changed, then a frame every 16 ms), hands the
 * user's input to the game's surface view as Android touch and key events, and prints the app's
 * log. Input comes from -Dobmedex.input (commands separated by ';') and then from standard input,
 * one command a line:
 *   tap X Y       a touch down and up at surface pixel X,Y
 *   drag X Y X2 Y2  a touch down at X,Y, moved in 8 steps to X2,Y2 and let go there
 *   pinch X Y FROM TO  two fingers either side of X,Y, FROM px apart, moved in 8 steps to TO px apart
 *   scroll N      N mouse-wheel steps (negative: up) at the last touched point
 *   key NAME      a key press and release, NAME as in KeyEvent.KEYCODE_NAME (ENTER, A, DEL, BACK...);
 *                 NAME+NAME2 holds the first keys while the last is pressed (SYM+S takes a screenshot)
 *   type TEXT     TEXT typed as characters
 *   look          prints the login screen's labels with the point to tap them, the last chat lines, and the
 *                 lines the stats overlay and the GL-info option draw
 *   wait MS       lets the app run for MS milliseconds
 *   quit          ends the run (so does the end of input)
 * Not a test: surefire runs it only when named with -Dtest=StartClient.
 */
@RunWith(RobolectricTestRunner.class)
public class StartClient {
    static final int WIDTH = Integer.getInteger("obmedex.width", 1280);
    static final int HEIGHT = Integer.getInteger("obmedex.height", 720);
    /** Where the last tap or drag ended: a wheel step goes there, as a mouse over that point. */
    static float lastX = WIDTH / 2f, lastY = HEIGHT / 2f;

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        // The device's media framework (MediaPlayer) takes every file it is given, as one second long.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // A launcher that shows the app's output: the app keeps stdout instead of buffering it.
        System.setProperty("obmedex.launcher.attached", "true");
        AccountService accounts = AccountService.start(0);
        System.out.println("[StartClient] account service " + accounts.url());
        System.out.println("[StartClient] cache server " + CacheServer.start(0).url());
        System.out.println("[StartClient] game server " + GameServer.start(0).address());

        ActivityController<AndroidLauncher> controller = Robolectric.buildActivity(AndroidLauncher.class).setup();
        AndroidLauncher launcher = controller.get();
        ObmedexGlRenderer renderer = launcher.renderer;
        Thread glThread = new Thread(() -> {
            renderer.onSurfaceCreated(GpuDriver.GL, GpuDriver.CONFIG);
            renderer.onSurfaceChanged(GpuDriver.GL, WIDTH, HEIGHT);
            while (!Thread.currentThread().isInterrupted()) {
                renderer.onDrawFrame(GpuDriver.GL);
                try {
                    Thread.sleep(16);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "GLThread");
        glThread.setDaemon(true);
        glThread.start();

        List<String> commands = new ArrayList<>();
        String given = System.getProperty("obmedex.input", "");
        if (!given.isEmpty()) commands.addAll(Arrays.asList(given.split(";")));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        View view = renderer.glView;
        runFor(1000);
        for (int i = 0;; i++) {
            String line = i < commands.size() ? commands.get(i) : in.readLine();
            if (line == null || line.trim().equals("quit")) break;
            String[] words = line.trim().split("\\s+", 2);
            switch (words[0]) {
                case "tap": {
                    String[] xy = words[1].split("\\s+");
                    long now = SystemClock.uptimeMillis();
                    float x = Float.parseFloat(xy[0]), y = Float.parseFloat(xy[1]);
                    view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                    view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
                    lastX = x;
                    lastY = y;
                    break;
                }
                case "drag": {
                    String[] xy = words[1].split("\\s+");
                    float x = Float.parseFloat(xy[0]), y = Float.parseFloat(xy[1]);
                    float x2 = Float.parseFloat(xy[2]), y2 = Float.parseFloat(xy[3]);
                    long down = SystemClock.uptimeMillis();
                    view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
                    for (int step = 1; step <= 8; step++) {
                        runFor(20);
                        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                                x + (x2 - x) * step / 8, y + (y2 - y) * step / 8, 0));
                    }
                    view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x2, y2, 0));
                    lastX = x2;
                    lastY = y2;
                    break;
                }
                case "pinch": {
                    // Two fingers on either side of X,Y, FROM apart, spread (or closed) in 8 steps to TO apart.
                    String[] a = words[1].split("\\s+");
                    float x = Float.parseFloat(a[0]), y = Float.parseFloat(a[1]);
                    float from = Float.parseFloat(a[2]), to = Float.parseFloat(a[3]);
                    long down = SystemClock.uptimeMillis();
                    view.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_DOWN, 1, x, y, from));
                    view.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, x, y, from));
                    for (int step = 1; step <= 8; step++) {
                        runFor(20);
                        view.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_MOVE, 2, x, y, from + (to - from) * step / 8));
                    }
                    view.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, x, y, to));
                    view.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_UP, 1, x, y, to));
                    break;
                }
                case "scroll": {
                    // libGDX takes one step from each wheel event, whatever its size.
                    int steps = Integer.parseInt(words[1].trim());
                    for (int step = 0; step < Math.abs(steps); step++) {
                        view.dispatchGenericMotionEvent(wheel(lastX, lastY, Integer.signum(steps)));
                    }
                    break;
                }
                case "key": {
                    // NAME+NAME2 is a chord: the keys go down in order and come up in reverse.
                    String[] names = words[1].trim().toUpperCase().split("\\+");
                    int[] codes = new int[names.length];
                    for (int k = 0; k < names.length; k++) {
                        codes[k] = KeyEvent.keyCodeFromString("KEYCODE_" + names[k]);
                        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, codes[k]));
                    }
                    for (int k = names.length - 1; k >= 0; k--) {
                        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, codes[k]));
                    }
                    break;
                }
                case "type":
                    view.dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), words[1],
                            KeyCharacterMap.VIRTUAL_KEYBOARD, 0));
                    break;
                case "look": {
                    // The GPU stand-in draws nothing, so this prints what the login screen shows and
                    // where to tap it (surface pixels), then the last lines of chat and the overlay's lines.
                    GameClient game = launcher.game.game;
                    LayerTiles tiles = game.activeLoginScreen() == null ? null : game.loginForm.layerTiles();
                    for (TileEntry tile : tiles == null ? List.<TileEntry>of() : tiles.entries) {
                        if (tile.label != null && !tile.label.isEmpty()) {
                            System.out.println("[StartClient] " + tile.key + " \"" + tile.label + "\" at "
                                    + Math.round((tile.bounds.x + tile.bounds.width / 2f) * GameClient.scaled) + " "
                                    + Math.round((tile.bounds.y + tile.bounds.height / 2f) * GameClient.scaled));
                        }
                    }
                    for (int row = 4; row >= 0; row--) {
                        if (game.chatMessages[row] != null) {
                            System.out.println("[StartClient] chat " + game.chatNames[row] + ": " + game.chatMessages[row]);
                        }
                    }
                    for (String overlay : FrameRenderer.overlayLines(game)) {
                        System.out.println("[StartClient] overlay " + overlay);
                    }
                    break;
                }
                case "wait":
                    runFor(Long.parseLong(words[1].trim()));
                    break;
                default:
                    System.out.println("[StartClient] unknown command: " + line);
            }
            runFor(100);
        }
        glThread.interrupt();
        accounts.stop();
    }

    /** A mouse-wheel event of the given steps (negative: up) over x, y. */
    static MotionEvent wheel(float x, float y, float steps) {
        MotionEvent.PointerProperties[] pointer = { new MotionEvent.PointerProperties() };
        pointer[0].toolType = MotionEvent.TOOL_TYPE_MOUSE;
        MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords() };
        at[0].x = x;
        at[0].y = y;
        // Android's wheel axis is positive upwards.
        at[0].setAxisValue(MotionEvent.AXIS_VSCROLL, -steps);
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, MotionEvent.ACTION_SCROLL, 1, pointer, at, 0, 0, 1f, 1f, 0, 0,
                InputDevice.SOURCE_MOUSE, 0);
    }

    /** A touch event of count fingers (ids 0 and 1) level with y, apart by gap about x. */
    static MotionEvent fingers(long down, int action, int count, float x, float y, float gap) {
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            ids[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = x + (i == 0 ? -gap : gap) / 2;
            at[i].y = y;
        }
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, count, ids, at, 0, 0, 1f, 1f, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /** Lets the app run: the main looper works through what was posted while the GL thread draws. */
    private static void runFor(long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 10) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }
}
