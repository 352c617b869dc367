/*
 * Builds AndroidLauncher through Robolectric and then, through startSurface, calls the GL
 * renderer's surface callbacks on the test thread with GpuDriver's GL and config. startSurface
 * records the launcher in started, so that the @After method can stop the client worker which that
 * surface brought up. The tests cover several behaviours. They check that the launcher installs
 * itself and its renderer as the libGDX globals, that frames count loading frames and reach the
 * lifecycle's frame stats, and that posted runnables run once. They also check that a second
 * surface change only resizes, that pause and resume go through a handshake with frames, and that
 * the window is full screen while the back key reaches the game.
 */
package com.alrevia.obmedex.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.input.FrameRenderer;
import app.launcher.ObmedexGlRenderer;
import app.scene.World;

import com.badlogic.gdx.Gdx;

import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.GpuDriver;

/** Starts the activity as Android does and plays the GL thread's part on the test thread. */
@RunWith(RobolectricTestRunner.class)
public class AndroidLauncherTest {
    /**
     * The property is set once, before any test class code runs, so every launcher created in this
     * class sees it.
     */
    @BeforeClass
    public static void keepStdout() {
        // The launcher-attached mode leaves System.out alone instead of buffering it for the log file.
        System.setProperty("obmedex.launcher.attached", "true");
    }

    /** The launcher whose surface a test started: its client worker is stopped after the test. */
    private AndroidLauncher started;

    /**
     * A test that failed before startSurface has no worker to stop, so the null check skips it.
     */
    @After
    public void stopTheClient() throws InterruptedException {
        if (started != null) World.stopWorker(started.game.game);
    }

    private ObmedexGlRenderer startSurface(AndroidLauncher launcher) {
        started = launcher;
        ObmedexGlRenderer renderer = launcher.renderer;
        // onSurfaceCreated must come before the first onSurfaceChanged, which uses a 1280×720
        // landscape size. A later change only resizes, as the resize test checks.
        renderer.onSurfaceCreated(GpuDriver.GL, GpuDriver.CONFIG);
        renderer.onSurfaceChanged(GpuDriver.GL, 1280, 720);
        return renderer;
    }

    @Test
    public void startsAndDrawsTheLoadingScreenThroughTheRenderer() {
        AndroidLauncher launcher = Robolectric.buildActivity(AndroidLauncher.class).setup().get();
        // setup() runs the activity's creation, which installs the launcher as Gdx.app and its
        // renderer as Gdx.graphics.
        assertSame(launcher, Gdx.app);
        assertSame(launcher.renderer, Gdx.graphics);

        ObmedexGlRenderer renderer = startSurface(launcher);
        // Once the surface exists, frames are allowed and the launcher's FrameRenderer is the
        // static instance.
        assertTrue(renderer.frameReady);
        assertSame(launcher.game, FrameRenderer.instance);

        renderer.onDrawFrame(GpuDriver.GL);
        renderer.onDrawFrame(GpuDriver.GL);
        // Both draws happen before any login, so each counts as a loading frame.
        assertEquals(2L, launcher.game.loadingFrames);
        // Each frame's timings reach the device monitor the launcher started, for its performance reports.
        assertEquals(2, launcher.lifecycle.frameStats.frames);
    }

    @Test
    public void postedRunnablesRunOnceOnTheNextFrame() {
        AndroidLauncher launcher = Robolectric.buildActivity(AndroidLauncher.class).setup().get();
        ObmedexGlRenderer renderer = startSurface(launcher);
        AtomicInteger runs = new AtomicInteger();
        Gdx.app.postRunnable(runs::incrementAndGet);
        // postRunnable only queues the runnable. The first frame runs it, and the second frame
        // leaves the count at 1.
        assertEquals(0, runs.get());
        renderer.onDrawFrame(GpuDriver.GL);
        renderer.onDrawFrame(GpuDriver.GL);
        assertEquals(1, runs.get());
    }

    @Test
    public void aSecondSurfaceChangeResizesWithoutCreatingTheGameAgain() {
        AndroidLauncher launcher = Robolectric.buildActivity(AndroidLauncher.class).setup().get();
        ObmedexGlRenderer renderer = startSurface(launcher);
        FrameRenderer game = launcher.game;
        Object client = game.game;
        // The swap to a 720×1280 portrait surface must keep the same game object rather than build
        // a new one.
        renderer.onSurfaceChanged(GpuDriver.GL, 720, 1280);
        assertSame(client, game.game);
    }

    @Test
    public void pauseIsTakenByTheNextFrameAndResumeRendersAgain() throws Exception {
        AndroidLauncher launcher = Robolectric.buildActivity(AndroidLauncher.class).setup().get();
        ObmedexGlRenderer renderer = startSurface(launcher);
        // The GL thread's part: frames keep coming while the activity waits for its pause to be taken.
        Thread glThread = new Thread(() -> {
            long end = System.currentTimeMillis() + 5000L;
            do {
                renderer.onDrawFrame(GpuDriver.GL);
            } while ((renderer.frameReady || renderer.pausePending) && System.currentTimeMillis() < end);
        });
        glThread.start();
        // The thread is started first so that frames are already coming when pause is called.
        renderer.pause();
        // The join is bounded by the same five seconds as the thread's own loop.
        glThread.join(5000);
        assertFalse(renderer.pausePending);
        assertFalse(renderer.frameReady);

        renderer.resume();
        // resume allows frames at once, while its pending flag is cleared only by the next frame.
        assertTrue(renderer.frameReady);
        renderer.onDrawFrame(GpuDriver.GL);
        assertFalse(renderer.resumePending);
    }

    @Test
    public void theWindowIsFullScreenAndTheBackKeyGoesToTheGame() {
        AndroidLauncher launcher = Robolectric.buildActivity(AndroidLauncher.class).setup().get();
        ObmedexGlRenderer renderer = startSurface(launcher);
        // Masking to the two flags ignores any other visibility bits the window may carry.
        int hidden = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        assertEquals(hidden, launcher.getWindow().getDecorView().getSystemUiVisibility() & hidden);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
            launcher.getWindow().getAttributes().layoutInDisplayCutoutMode);

        // The surface view keeps the back key from the activity, and the next frame hands it to the game.
        assertTrue(renderer.glView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // The counter is read before the frame, so an increase of exactly one shows that the frame
        // delivered the queued back key.
        long keys = FrameRenderer.session.eventSequence;
        renderer.onDrawFrame(GpuDriver.GL);
        assertEquals(keys + 1, FrameRenderer.session.eventSequence);
        // The activity is not finishing, so the back key did not close it.
        assertFalse(launcher.isFinishing());
    }
}
