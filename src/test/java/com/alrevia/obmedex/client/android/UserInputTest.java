package com.alrevia.obmedex.client.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.SystemClock;
import android.text.InputType;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import app.android.SoftKeyboard;
import app.input.ObmedexRuntime;
import app.input.SystemInfo;
import app.journal.GameClient;
import app.render2.Camera;
import app.scene.World;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import standin.AccountService;
import standin.GpuDriver;

/** The user's input as the start command gives it: Android touch and key events on the game's view. */
@RunWith(RobolectricTestRunner.class)
public class UserInputTest {
    static int accounts;
    World world;
    GameClient client;
    View view;

    @Before
    public void startToTheLoginScreen() throws Exception {
        AccountService.shared();
        world = new World();
        client = world.client;
        view = world.renderer.glView;
    }

    @After
    public void stop() {
        world.close();
        ObmedexRuntime.activity = null;
    }

    /** Frames are drawn and the main looper runs until the condition holds (20 s at most). */
    void runUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail(GameClient.loadingText + "; login: " + client.loginMessageLine1);
            world.renderer.onDrawFrame(GpuDriver.GL);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20L);
        }
    }

    /** A user's pause: a few frames while the main looper runs. */
    void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 200L;
        runUntil(() -> System.currentTimeMillis() > end);
    }

    /** The keys go down in order and come up in reverse, as a held chord. */
    void keys(int... codes) {
        for (int code : codes) view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        for (int i = codes.length - 1; i >= 0; i--) view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, codes[i]));
    }

    /** A finger down and up on the middle of the login screen's tile once it shows enabled, in surface pixels. */
    void tap(String key) throws InterruptedException {
        runUntil(() -> World.tile(client, key) != null && !World.tile(client, key).disabled);
        World.touch(view, World.tile(client, key));
    }

    void type(String text) {
        view.dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), text, KeyCharacterMap.VIRTUAL_KEYBOARD, 0));
    }

    /**
     * Signed in to a web account, logs the character name in through the other-account form: a tap
     * on the field, the name typed on the keys, Enter, the password typed on the soft keyboard, Enter.
     */
    void logIn(String name) throws Exception {
        String user = "Typist" + ++accounts;
        World.register(user, null);
        World.signIn(client.loginForm.client, user);
        tap("other");
        runUntil(() -> client.loginForm.client.state == 5);
        tap("username");
        runUntil(() -> client.loginForm.focusedField == 0);
        type(name);
        keys(KeyEvent.KEYCODE_ENTER);
        // Enter moves on to the password, for which the soft keyboard comes up hiding what is typed;
        // the password is typed on it, as an input method commits text to its edit box.
        SoftKeyboard keyboard = ObmedexRuntime.activity;
        runUntil(() -> keyboard.view != null && (keyboard.view.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0);
        keyboard.view.getText().append("hunter22");
        keys(KeyEvent.KEYCODE_ENTER);
        runUntil(() -> GameClient.loggedIn);
    }

    @Test
    public void aNameAndPasswordTypedIntoTheFormLogInAndTypedChatIsSaid() throws Exception {
        logIn("Ann Typist");
        assertEquals("Ann Typist", client.username);

        type("hello");
        keys(KeyEvent.KEYCODE_ENTER);
        runUntil(() -> "hello".equals(client.chatMessages[0]));
        assertEquals("Ann Typist", client.chatNames[0]);
    }

    @Test
    public void inTheWorldAPinchAndTheWheelZoomAndAnArrowHoldsTheCameraButtonUntilLetGo() throws Exception {
        logIn("Pat Pinch");
        Camera.cameraZoom = 600;
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(StartClient.fingers(down, MotionEvent.ACTION_DOWN, 1, 640, 360, 100));
        view.dispatchTouchEvent(StartClient.fingers(down, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, 640, 360, 100));
        for (int gap = 110; gap <= 140; gap += 10) {
            settle();
            view.dispatchTouchEvent(StartClient.fingers(down, MotionEvent.ACTION_MOVE, 2, 640, 360, gap));
        }
        view.dispatchTouchEvent(StartClient.fingers(down, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, 640, 360, 140));
        view.dispatchTouchEvent(StartClient.fingers(down, MotionEvent.ACTION_UP, 1, 640, 360, 140));
        settle();
        assertTrue(Camera.cameraZoom < 600);

        int zoom = Camera.cameraZoom;
        view.dispatchGenericMotionEvent(StartClient.wheel(640, 360, 1));
        view.dispatchGenericMotionEvent(StartClient.wheel(640, 360, 1));
        runUntil(() -> Camera.cameraZoom == zoom + 2);

        // An arrow key holds the camera's left button (the tick turns the camera while it is held;
        // the idle flythrough moves it too) until the key is let go.
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        runUntil(() -> client.buttonsHeld[1]);
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
        runUntil(() -> !client.buttonsHeld[1]);
    }

    @Test
    public void symAndSWriteTheFrameToAPngInScreenshots() throws Exception {
        // Where no folder can be made, the user is told once and the request is not tried again.
        File folder = new File(SystemInfo.getObmedexDirPath(), "screenshots");
        Files.write(folder.toPath(), new byte[0]);
        keys(KeyEvent.KEYCODE_SYM, KeyEvent.KEYCODE_S);
        runUntil(() -> client.chatMessages[0] != null);
        assertEquals("Unable to take screenshot.", client.chatMessages[0]);
        settle();
        assertNull(client.chatMessages[1]);
        assertTrue(folder.delete());

        keys(KeyEvent.KEYCODE_SYM, KeyEvent.KEYCODE_S);
        runUntil(() -> folder.list() != null && folder.list().length == 1);
        byte[] png = Files.readAllBytes(folder.listFiles()[0].toPath());
        assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, Arrays.copyOf(png, 4));
        runUntil(() -> client.chatMessages[1] != null);
        assertTrue(client.chatMessages[0], client.chatMessages[0].startsWith("Screenshot taken: "));

        // The modifier was let go with the chord, so S alone takes none.
        keys(KeyEvent.KEYCODE_S);
        settle();
        assertNull(client.chatMessages[2]);
    }
}
