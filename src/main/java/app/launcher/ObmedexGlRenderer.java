/*
 * Hosts the game inside an Android GLSurfaceView and runs its render loop. The constructor checks
 * that an OpenGL ES 2.0 capable EGL config exists and builds the view. onSurfaceCreated installs
 * the GL backend once and rebuilds managed GPU resources for each new context. onSurfaceChanged
 * does one-time game and client setup on its first call, and on every call it sizes the viewport
 * and virtual canvas. Other threads post pause, resume and destroy requests as volatile flags,
 * which onDrawFrame reads and clears under `lock` before driving the game frame and the FPS
 * counter.
 */
package app.launcher;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.View;

import com.alrevia.obmedex.client.android.AndroidLauncher;
import com.alrevia.obmedex.client.render.terrain.TerrainRenderer;
import com.alrevia.obmedex.client.render.terrain.GlStateCache;
import com.alrevia.obmedex.client.render.terrain.WaterRegistry;

import app.mesh.BakedAnimationCache;

import app.journal.GameClient;

import app.input.FrameRenderer;
import app.input.SystemInfo;
import app.input.ObmedexInputProcessor;

import app.android.DeviceStatusMonitor;
import app.runtime2.SeasonHelper;

import app.render2.Camera;

import com.taldafen.client.view.UiScale;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.LifecycleListener;
import com.badlogic.gdx.backends.android.AndroidApplicationBase;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.backends.android.AndroidGL20;
import com.badlogic.gdx.backends.android.AndroidGL30;
import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.badlogic.gdx.backends.android.surfaceview.GLSurfaceView20;
import com.badlogic.gdx.backends.android.surfaceview.ResolutionStrategy;
import com.badlogic.gdx.graphics.Cubemap;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.glutils.GLVersion;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.TextureArray;
import com.badlogic.gdx.graphics.glutils.GLFrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.SnapshotArray;
import com.badlogic.gdx.utils.viewport.ScreenViewport;

import java.net.InetAddress;
import java.util.Arrays;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

public final class ObmedexGlRenderer extends AndroidGraphics
{
    /**
     * View built in the constructor with this object set as its renderer, an EGL config chooser
     * and the context client version picked from appConfig.f.
     */
    public final GLSurfaceView20 glView;
    public final AndroidApplicationConfiguration appConfig;
    public final AndroidLauncher launcher;

    /**
     * Set on the first onSurfaceCreated to either the h_2 or the i_2 backend, so it is non-null
     * after that whichever path ran.
     */
    public AndroidGL20 glBackend;
    /**
     * Only assigned on the ES 3 path of onSurfaceCreated; stays null when the h_2 backend is used.
     */
    public AndroidGL30 gl3Backend;

    /**
     * Timestamp of the previous onDrawFrame in nanoseconds. onSurfaceCreated resets it, so time
     * spent reloading resources is not counted in the next delta.
     */
    public long lastFrameNanos = System.nanoTime();
    /**
     * Seconds between frames. For example, frames at 1_000_000_000 and 1_016_666_667 ns give about
     * 0.0167. It is forced to 0 on a frame where a resume is pending.
     */
    public float deltaTime = 0.0f;
    /**
     * Number of frames counted in the last window longer than one second; updated at the end of
     * onDrawFrame.
     */
    public int fps;
    public long fpsWindowStart = System.nanoTime();
    public int frameCount = 0;

    /**
     * Set at the end of the one-time setup in onSurfaceChanged, so that setup runs only once per
     * renderer even when the surface changes repeatedly.
     */
    public volatile boolean created = false;
    /**
     * onDrawFrame drains tasks and renders a game frame only while this is set; it becomes true
     * only after setup has finished.
     */
    public volatile boolean frameReady = false;
    /**
     * Requests written by other threads; onDrawFrame copies and clears each one under `lock`, so a
     * request is acted on in exactly one frame.
     */
    public volatile boolean pausePending = false;
    public volatile boolean resumePending = false;
    public volatile boolean destroyPending = false;

    /**
     * Out-parameter buffer reused by every getConfigAttrib call; each result must be read before
     * the next query overwrites it.
     */
    public final int[]  attribBuffer = new int[1];

    /**
     * Monitor for the pending flags; onDrawFrame calls notifyAll on it after taking a pause or
     * destroy request, so a thread waiting there can see the request was consumed.
     */
    public final Object lock = new Object();

    public static volatile boolean ready;

    /**
     * Built in onSurfaceCreated from the GL_VERSION and GL_RENDERER strings; its field a is
     * compared with 2 to choose the backend.
     */
    public GLVersion glInfo;
    public int width;
    public int height;
    public float density = 1;
    public boolean windowSizeValid = true;

    /**
     * Placeholder values until onSurfaceCreated replaces them with the attributes of the config
     * that was actually chosen.
     */
    public BufferFormat bufferConfig =
            new BufferFormat(8, 8, 8, 8, 16, 0, 0, false);

    /**
     * Extension string fetched on the first hasExtension call and cached for every later call.
     */
    public String extensions;

    /**
     * The EGL probe runs before the view exists, so a device with no ES 2.0 config fails here with
     * H0.a_2 rather than later on the GL thread.
     */
    public ObmedexGlRenderer(AndroidLauncher launcher,
                                AndroidApplicationConfiguration appConfig,
                                ResolutionStrategy audio) {
        super(launcher, appConfig, audio, false);
        this.launcher  = launcher;
        this.appConfig = appConfig;
        // Make sure the device offers at least one OpenGL ES 2.0 capable config.
        EGL10 eglTmp = (EGL10) EGLContext.getEGL();
        EGLDisplay dpy = eglTmp.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        // The display must be initialized before eglChooseConfig. It is terminated right after,
        // because only the match count is needed.
        eglTmp.eglInitialize(dpy, new int[2]);
        // 12352 = EGL_RENDERABLE_TYPE, 4 = EGL_OPENGL_ES2_BIT
        int[] attrs = { EGL10.EGL_RED_SIZE, 4, EGL10.EGL_GREEN_SIZE, 4, EGL10.EGL_BLUE_SIZE, 4, 12352, 4, EGL10.EGL_NONE };
        EGLConfig[] eglConfigs = new EGLConfig[10];
        int[] maxConfigs = new int[1];
        // At most 10 configs are written. maxConfigs[0] receives the number of matches, and only
        // that count is checked.
        eglTmp.eglChooseConfig(dpy, attrs, eglConfigs, 10, maxConfigs);
        eglTmp.eglTerminate(dpy);
        if (maxConfigs[0] <= 0) throw new GdxRuntimeException("libGDX requires OpenGL ES 2.0");
        GLSurfaceView.EGLConfigChooser configChooser = getEglConfigChooser();
        // Requests context version 3 when appConfig.useGL30 is set, otherwise 2. The same flag later
        // chooses the backend in onSurfaceCreated.
        glView = new GLSurfaceView20(
                launcher, audio,
                appConfig.useGL30 ? 3 : 2);
        glView.setEGLConfigChooser(configChooser);
        glView.setRenderer(this);
        // Asks GLSurfaceView to keep the EGL context across pause. If the device still drops it,
        // onSurfaceCreated runs again and reloads the managed resources.
        glView.setPreserveEGLContextOnPause(true);
        glView.setFocusable(true);
        glView.setFocusableInTouchMode(true);
    }

    /**
     * The superclass builds no view of its own: the constructor builds glView, which is the view
     * this renderer answers for.
     */
    @Override
    protected GLSurfaceView20 createGLSurfaceView(AndroidApplicationBase application, ResolutionStrategy strategy) {
        return null;
    }

    @Override
    protected void preserveEGLContextOnPause() {
    }

    @Override
    public View getView() {
        return glView;
    }

    @Override
    public void requestRendering() {
        glView.requestRender();
    }

    @Override
    public void setContinuousRendering(boolean isContinuous) {
        glView.setRenderMode(isContinuous ? GLSurfaceView.RENDERMODE_CONTINUOUSLY : GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    @Override
    public boolean isContinuousRendering() {
        return glView.getRenderMode() == GLSurfaceView.RENDERMODE_CONTINUOUSLY;
    }

    @Override
    public void onPauseGLSurfaceView() {
        glView.onPause();
    }

    @Override
    public void onResumeGLSurfaceView() {
        glView.onResume();
    }

    // libGDX's Graphics getters answer from this renderer's own state.
    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int getBackBufferWidth() {
        return width;
    }

    @Override
    public int getBackBufferHeight() {
        return height;
    }

    @Override
    public float getDeltaTime() {
        return deltaTime;
    }

    @Override
    public int getFramesPerSecond() {
        return fps;
    }

    @Override
    public GLVersion getGLVersion() {
        return glInfo;
    }

    @Override
    public com.badlogic.gdx.graphics.GL20 getGL20() {
        return glBackend;
    }

    @Override
    public com.badlogic.gdx.graphics.GL30 getGL30() {
        return gl3Backend;
    }

    @Override
    public boolean isGL30Available() {
        return gl3Backend != null;
    }

    @Override
    public float getDensity() {
        return density;
    }

    @Override
    public BufferFormat getBufferFormat() {
        return bufferConfig;
    }

    @Override
    public boolean supportsExtension(String extension) {
        return hasExtension(extension);
    }

    /** Asks the GL thread to resume the game on its next frame. */
    public void resume() {
        synchronized (lock) {
            frameReady = created;
            resumePending = true;
        }
    }

    /**
     * Asks the GL thread to pause the game and waits until a frame has taken the request, at most
     * four seconds.
     */
    public void pause() {
        awaitRequest(true);
    }

    /** Asks the GL thread to dispose of the game and waits, like pause, until a frame took it. */
    public void destroy() {
        awaitRequest(false);
    }

    private void awaitRequest(boolean pause) {
        synchronized (lock) {
            if (pause && !frameReady) return;
            frameReady = false;
            if (pause) pausePending = true; else destroyPending = true;
            long end = System.currentTimeMillis() + 4000L;
            try {
                while ((pause ? pausePending : destroyPending) && System.currentTimeMillis() < end) {
                    lock.wait(Math.max(1L, end - System.currentTimeMillis()));
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Returns 0 when the query fails, so an attribute the driver does not report, such as coverage
     * samples, reads as absent instead of raising an error.
     */
    public final int getConfigAttrib(EGL10 egl, EGLDisplay display,
                                EGLConfig config, int attribute) {
        if (egl.eglGetConfigAttrib(display, config, attribute, attribBuffer))
            return attribBuffer[0];
        return 0;
    }

    /**
     * Reads the real metrics of the default display, which include system decoration areas. The
     * refresh rate is rounded by adding 0.5 and truncating, e.g. 59.94 becomes 60.44 and then 60.
     */
    @Override
    public final DisplayMode getDisplayMode()
    {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        Display d = ((DisplayManager)this.launcher.getSystemService(Context.DISPLAY_SERVICE)).getDisplay(
                Display.DEFAULT_DISPLAY);
        d.getRealMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        float refreshRate = d.getRefreshRate();
        return new DisplayMode(width, height,
                (int)(refreshRate+0.5f), 0) { };
    }

    /**
     * A substring test on the whole extension list. The first call issues a GLES20 query, so it
     * must happen on the GL thread with a current context.
     */
    public final boolean hasExtension(String extension) {
        if (extensions == null) {
            extensions = GLES20.glGetString(GLES20.GL_EXTENSIONS);
        }
        return extensions.contains(extension);
    }

    /**
     * Runs only on API 28 and newer, where DisplayCutout exists. An UnsupportedOperationException
     * from the insets query is logged and ignored.
     */
    public final void applySafeAreaInsets()
    {
        int sdkVersion = android.os.Build.VERSION.SDK_INT;
        if (sdkVersion >= 28)
        {
            try
            {
                DisplayCutout dc = this.launcher.getWindow().getDecorView().
                        getRootWindowInsets().getDisplayCutout();
                if (dc != null)
                {
                    // The insets are queried but not kept.
                    dc.getSafeInsetLeft();
                    dc.getSafeInsetTop();
                    dc.getSafeInsetRight();
                    dc.getSafeInsetBottom();
                }

            }
            catch (UnsupportedOperationException e) {
                Gdx.app.log("AndroidGraphics", "Unable to get safe area insets");
            }
        }
    }


    /**
     * Runs once per frame on the GL thread. It computes the delta time, takes the pending
     * lifecycle requests, handles resume, drains posted tasks and renders, then handles pause and
     * destroy, and finally updates the FPS window. Because resume is handled before rendering and
     * pause after, a resume and a pause posted together render one frame in between.
     */
    @Override
    public final void onDrawFrame(GL10 gl)
    {
        long time = System.nanoTime();
        boolean resuming;
        if (!resumePending)
            this.deltaTime = (time - this.lastFrameNanos) / 1.0e9f;
        else
            this.deltaTime = 0;
        this.lastFrameNanos = time;
        boolean shouldRenderFrame, shouldPause, shouldDestroy;
        // All flags are read and cleared in one critical section, so a request set during this
        // frame is either seen now or left for the next frame, never lost. Pause and destroy wake
        // waiters; resume does not.
        synchronized (lock) {
            shouldRenderFrame = frameReady;
            shouldPause = pausePending;
            shouldDestroy = destroyPending;
            resuming = resumePending;
            if (resumePending) {
                resumePending = false;
            }
            if (pausePending) {
                pausePending = false;
                lock.notifyAll();
            }
            if (destroyPending) {
                destroyPending = false;
                lock.notifyAll();
            }
        }
        // Resume path: unpauses the client and water, and clears the game's last tick time so the
        // gap spent paused is not carried into the next tick.
        if (resuming) {
            SnapshotArray<LifecycleListener> listeners = this.launcher.lifecycleListeners;
            synchronized (listeners) {
                // Take a snapshot of the lifecycle listeners and resume each one.
                LifecycleListener[] items = listeners.begin();
                int count = listeners.size;
                for (int i = 0; i < count; i++) {
                    items[i].resume();
                }
                listeners.end();
            }
            FrameRenderer game = this.launcher.game;
            GameClient client = game.game;
            if (client != null) {
                client.setPaused(false);
            }
            Camera scene = GameClient.activeScene;
            if (scene != null) {
                WaterRegistry water = scene.water;
                // Water is flushed under its own monitor before the paused flag changes, matching
                // the order used on pause.
                synchronized (water) {
                    water.flush();
                    water.paused = false;
                }
            }
            game.lastFrameNanos = 0L;
            Gdx.app.log("AndroidGraphics", "resumed");
        }
        if (shouldRenderFrame)
        {
            // Posted runnables are copied from l into m and l is cleared while l is locked. They
            // then run outside the lock, so a runnable can post more work without blocking, and
            // that new work runs next frame.
            synchronized (this.launcher.runnables)
            {
                this.launcher.executedRunnables.clear();
                this.launcher.executedRunnables.addAll(this.launcher.runnables);
                this.launcher.runnables.clear();
            }
            for (int i = 0; i < this.launcher.executedRunnables.size; i++)
            {
                Runnable r = this.launcher.executedRunnables.get(i);
                r.run();
            }
            this.launcher.gameContext.processEvents();
            FrameRenderer rr = this.launcher.game;
            // A disposed game skips rendering, but the frame timing and lifecycle handling below
            // still run.
            if (!rr.shutdownDone)
            {
                final DeviceStatusMonitor era = SeasonHelper.provider;
                boolean stopped = false;
                if (era != null)
                {
                    // begin reports whether a section was opened; end is called only when it was,
                    // keeping begin and end paired.
                    stopped = DeviceStatusMonitor.beginTrace("Obmedex.frame");
                }
                if (era != null)
                {
                    era.refreshSamplingState();
                }
                boolean clean = false;
                // clean becomes true only if renderFrame returns normally. The nested finally
                // makes limitFrameRate run even when the profiler's finishSample throws, and an exception
                // from renderFrame still propagates after both.
                try
                {
                    GameClient.rendering = true;
                    rr.renderFrame(era);
                    clean = true;
                }
                finally
                {
                    GameClient.rendering = false;
                    try
                    {
                        if (stopped)
                            DeviceStatusMonitor.endTrace();
                        if (era != null)
                            era.finishSample(clean, GameClient.tracing && GameClient.loggedIn);
                    }
                    finally
                    {
                        rr.limitFrameRate();
                    }
                }
            }
        }
        // Pause path: pauses each lifecycle listener, pauses the client, resets its frame statistics,
        // pauses the water and releases the paint engine's GL images.
        if (shouldPause) {
            SnapshotArray<LifecycleListener> listeners = this.launcher.lifecycleListeners;
            synchronized (listeners) {
                LifecycleListener[] items = listeners.begin();
                int count = listeners.size;
                // Walks the first size entries of the listener array taken as a snapshot.
                for (int i = 0; i < count; i++) {
                    items[i].pause();
                }
                listeners.end();
            }
            FrameRenderer game = this.launcher.game;
            GameClient client = game.game;
            if (client != null) {
                client.setPaused(true);
                // The statistics are zeroed so figures after the pause start from a fresh sample
                // window, e.g. statsFrames and statsShadowDraws begin again at 0.
                GameClient stats = game.game;
                stats.statsStartMs = 0L;
                stats.statsSamples.clear();
                stats.statsFrames = 0;
                stats.statsUploadNanos = 0L;
                stats.statsWorkNanos = 0L;
                stats.statsFrameNanos = 0L;
                stats.statsDeltaSum = 0.0;
                stats.statsShadowDraws = 0;
                stats.statsTextDrawCalls = 0;
                stats.statsDrawCalls = 0;
            }
            Camera scene = GameClient.activeScene;
            if (scene != null) {
                WaterRegistry water = scene.water;
                synchronized (water) {
                    water.flush();
                    water.paused = true;
                }
            }
            game.lastFrameNanos = 0L;
            if (SeasonHelper.isReady()) {
                final ObmedexInputProcessor engine = FrameRenderer.session;
                if (engine != null) {
                    engine.flush();
                    // Hand every cached image back to the GL thread for release.
                    for (int index = 0; index < engine.images.length; index++) {
                        final Texture image = engine.images[index];
                        if (image != null) {
                            // Copies the index into a local so the lambda can capture it. The slot
                            // is nulled right away, so the engine no longer hands out that image
                            // while its release is queued.
                            final int slot = index;
                            engine.images[index] = null;
                            engine.glTasks.offer((Runnable) () -> engine.releaseImage(image, slot));
                        }
                    }
                    Arrays.fill(engine.bindings, null);
                    // The binding table is cleared first, and releaseAll is queued after the
                    // per-image release tasks.
                    engine.glTasks.offer((Runnable) () -> engine.releaseAll());
                }
            }
            Gdx.app.log("AndroidGraphics", "paused");
        }
        // Destroy path: disposes each lifecycle listener, then shuts the game down. It
        // runs after any pause handled in the same frame.
        if (shouldDestroy) {
            SnapshotArray<LifecycleListener> listeners = this.launcher.lifecycleListeners;
            synchronized (listeners) {
                LifecycleListener[] items = listeners.begin();
                int count = listeners.size;
                for (int i = 0; i < count; i++) {
                    items[i].dispose();
                }
                listeners.end();
            }
            this.launcher.game.fullShutdown();
            Gdx.app.log("AndroidGraphics", "destroyed");
        }
        // The window closes once more than one second has passed. The frame that closes it is
        // counted toward the next window, e.g. 61 frames over 1.01 s set fps to 60 and the count
        // to 1.
        if (time - this.fpsWindowStart > 1_000_000_000L) {
            this.fps = this.frameCount;
            this.frameCount = 0;
            this.fpsWindowStart = time;
        }
        ++this.frameCount;
    }

    /**
     * Logs, for each kind of managed resource, how many are registered under every application.
     */
    public static void logManagedResources() {
        Gdx.app.log("AndroidGraphics", Mesh.getManagedStatus());
        Gdx.app.log("AndroidGraphics", Texture.getManagedStatus());
        Gdx.app.log("AndroidGraphics", Cubemap.getManagedStatus());
        Gdx.app.log("AndroidGraphics", ShaderProgram.getManagedStatus());
        Gdx.app.log("AndroidGraphics", GLFrameBuffer.getManagedStatus());
    }

    /**
     * Stores the surface size and density and sets the viewport. The first call also builds the
     * game, client, worker thread, viewport and paint engine. Every call with a positive size then
     * recomputes the virtual canvas size and the camera.
     */
    @Override
    public final void onSurfaceChanged(GL10 gl, int w, int h)
    {
        this.width = w;
        this.height = h;
        DisplayMetrics dm = new DisplayMetrics();
        this.launcher.getWindowManager().getDefaultDisplay().getMetrics(dm);
        this.density = dm.density;
        applySafeAreaInsets();
        gl.glViewport(0, 0, this.width, this.height);
        if (!created)
        {
            FrameRenderer frameRenderer = this.launcher.game;
            // Statics are reset before the instance is installed, so state left by an earlier game
            // does not leak into this one.
            FrameRenderer.resetStatics();
            frameRenderer.glCaps = ((ObmedexGlRenderer) Gdx.graphics).glInfo;
            FrameRenderer.instance = frameRenderer;
            GameClient.loadStage =0;
            GlStateCache.applyDefaults();
            GameClient.init();
            try { InetAddress.getLoopbackAddress();  SystemInfo.initialize(); }
            catch (Exception e) { e.printStackTrace(); }
            int[] bLayers = TerrainRenderer.layerTable;
            if (!BakedAnimationCache.initialized)
                BakedAnimationCache.initialize();
            GlStateCache.batchDraws = true;
            int[] size;
            if (GameClient.mobileLayout)
            {
                // Mobile layout uses 65% of the screen, and falls back to 978x550 when either side
                // is below 900x550. For example, 1280x720 gives 832x468, which is too small, so
                // 978x550 is used; 2400x1080 gives 1560x702, which is kept.
                int[] screenExtent = GameClient.screenSize();
                double desiredWidth  = screenExtent[0] * 0.65;
                double desiredHeight = screenExtent[1] * 0.65;
                if (desiredWidth < 900 || desiredHeight < 550)
                {
                    desiredWidth = 978;
                    desiredHeight = 550;
                }
                size = new int[]{ (int)desiredWidth, (int)desiredHeight };
            }
            else
                size = new int[]{ 773, 531 };
            GameClient.screenWidth =  size[0];
            GameClient.screenHeight = size[1];
            int dmW, dmH;
            // A display mode failure leaves 0x0, which sends the scale source to the window
            // fallback below.
            try {
                DisplayMode dm1 = Gdx.graphics.getDisplayMode();
                dmW = dm1.width; dmH = dm1.height;
            } catch (Throwable t) { t.printStackTrace(); dmW = 0; dmH = 0; }
            ObmedexGlRenderer renderer = (ObmedexGlRenderer) Gdx.graphics;
            int bbW = renderer.width;
            int bbH = renderer.height;
            int scaleW, scaleH;
            String source;
            // If the back buffer is larger on either axis, each axis takes the larger of the two
            // sizes. For example, display 1080x2400 and back buffer 2400x1080 give 2400x2400.
            if (bbW > dmW || bbH > dmH) {
                scaleW = Math.max(dmW, bbW);
                scaleH = Math.max(dmH, bbH);
                source = "displayMode+backBuffer";
            } else {
                scaleW = dmW;
                scaleH = dmH;
                source = "displayMode";
            }
            // When any size is still zero, the back buffer is used, clamped to at least 1 so
            // UiScale never receives 0.
            if (scaleW <= 0 || scaleH <= 0) {
                scaleW = Math.max(1, bbW);
                scaleH = Math.max(1, bbH);
                source = "windowFallback";
            }
            boolean androidMode = SeasonHelper.isReady();
            UiScale.recompute(scaleW, scaleH, androidMode, true);
            System.out.println("[ObmedexGdxBridge] UiScale authoritative (create) — Client.scaled=" + GameClient.scaled +
                    " android=" + androidMode +
                    " source=" + source + " displayMode=" + dmW + "x" + dmH +
                    " backBuffer=" + bbW + "x" + bbH +
                    " window=" + bbW + "x" + bbH);

            // Forced only after the canvas size was chosen, so the first canvas size uses whatever
            // mobileLayout held before this point.
            if (SeasonHelper.isReady())
            {
                GameClient.mobileLayout = true;
            }
            if (GameClient.firstRun)
            {
                GameClient.firstRun = false;
            }
            String[] argsArray = frameRenderer.args;
            if (argsArray.length > 5)
            {
                String serverIp0 = argsArray[3];
                String serverIp1 = argsArray[4];
                String serverPassword = argsArray[5];
            }
            GameClient client = new GameClient();
            frameRenderer.game = client;
            client.screenWidth = GameClient.screenWidth;
            client.screenHeight = GameClient.screenHeight;
            // The worker is started only if it is not already running, and that check happens
            // under the client's monitor.
            synchronized (client) {
                if (!client.workerRunning) {
                    client.workerThread = new Thread(client, "Obmedex-client-worker");
                    client.workerThread.start();
                }
            }
            OrthographicCamera batch = new OrthographicCamera();
            ScreenViewport vp = new ScreenViewport(batch);
            // A scale of 1 makes the viewport size on resize equal the surface size in pixels.
            vp.setUnitsPerPixel(1.0f);
            frameRenderer.viewport = vp;
            ObmedexInputProcessor paintEngine = new ObmedexInputProcessor(frameRenderer.game);
            FrameRenderer.session = paintEngine;
            com.badlogic.gdx.Input input = Gdx.input;
            // The input bridge receives the paint engine while its monitor is held, so input
            // handling sees either no engine or the fully built one.
            synchronized (input)
                { input.setInputProcessor(paintEngine); }
            // The game takes the back key and the system back gesture (the paint engine closes
            // dialogs, menus and interfaces with it) instead of the activity finishing.
            input.setCatchKey(com.badlogic.gdx.Input.Keys.BACK, true);
            FrameRenderer.cacheGlStrings();
            System.out.println("[ObmedexGdxBridge] create() complete — "
                    + GameClient.screenWidth + "x" + GameClient.screenHeight
                    + " — worker thread spawned, input bridge wired.");
            created = true;
            // frameReady is set last, so onDrawFrame never renders before the client, viewport and
            // paint engine exist.
            synchronized (this) { frameReady = true; }
        }
        FrameRenderer lr = this.launcher.game;
        // A zero or negative size skips the canvas and camera update and leaves the previous
        // values in place.
        if (w > 0 && h > 0)
        {
            double dpi_ = GameClient.scaled;
            // Uses GameClient.scaled as the UI scale, or 1 when it is not positive.
            float resizeUiScale = (dpi_ > 0) ? (float) dpi_ : 1.0f;
            int logW = UiScale.toLogical(w);
            int logH = UiScale.toLogical(h);
            int minLogW = GameClient.mobileLayout ? 780 : 765;
            int minLogH = GameClient.mobileLayout ? 540 : 503;
            boolean androidForce = SeasonHelper.isReady();
            // Never triggers on Android. On other platforms, with a scale of 1.5 and a virtual
            // size of 700x500, the target is 765x503 and the requested window is 1148x755, because
            // 1147.5 and 754.5 round up.
            boolean windowTooSmall = !androidForce && (logW < minLogW || logH < minLogH);
            System.out.println("[ObmedexGdxBridge.resize] " + w + "x" + h
                    + " uiScale=" + resizeUiScale + " V-space=" + logW + "x" + logH
                    + " min=" + minLogW + "x" + minLogH + " triggered=" + windowTooSmall);
            if (windowTooSmall) {
                int targetLogW = Math.max(minLogW, logW);
                int targetLogH = Math.max(minLogH, logH);
                lr.requestedWidth = Math.round(targetLogW * resizeUiScale);
                lr.requestedHeight = Math.round(targetLogH * resizeUiScale);
                lr.resizeRequested = true;
                logW = targetLogW;
                logH = targetLogH;
                System.out.println("[ObmedexGdxBridge.resize] FORCE-BUMP to "
                    + lr.requestedWidth + "x" + lr.requestedHeight);
            }

            ScreenViewport view = lr.viewport;
            // The viewport size is the pixel size times unitsPerPixel. The camera gets the same
            // size and is moved to its centre, e.g. 1920x1080 gives (960, 540, 0), before it is
            // updated.
            view.setWorldSize(w * view.getUnitsPerPixel(), h * view.getUnitsPerPixel());
            GLES20.glViewport(0, 0, w, h);
            OrthographicCamera batch = (OrthographicCamera) view.getCamera();
            batch.viewportWidth = view.getWorldWidth();
            batch.viewportHeight = view.getWorldHeight();
            batch.position.set((float)(view.getWorldWidth() / 2.0), (float)(view.getWorldHeight() / 2.0), 0.0f);
            batch.update();
            ObmedexGlRenderer renderer3 = (ObmedexGlRenderer) Gdx.graphics;
            GlStateCache.setViewport(0, 0, renderer3.width, renderer3.height);
            // The canvas takes the virtual size, possibly bumped above, and the client is flagged
            // to lay out again.
            GameClient.screenWidth = logW;
            GameClient.screenHeight = logH;
            GameClient client2 = lr.game;
            if (client2 != null)
                client2.layoutDirty = true;
        }

    }

    /**
     * Runs for every new GL context. It creates the backend only the first time, logs the chosen
     * framebuffer config and rebuilds the meshes, textures, shaders and framebuffers registered
     * under the launcher, because a new context does not keep the old GL objects.
     */
    @Override
    public final void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
        AndroidLauncher ctx = this.launcher;
        EGL10 egl = (EGL10) EGLContext.getEGL();
        egl.eglGetCurrentContext();
        String version = gl.glGetString(GLES20.GL_VERSION);
        gl.glGetString(GLES20.GL_VENDOR);
        String renderer = gl.glGetString(GLES20.GL_RENDERER);
        this.glInfo = new GLVersion(Application.ApplicationType.Android, version, gl.glGetString(GLES20.GL_VENDOR), renderer);
        boolean backendCreated = false;
        // The ES 2 backend is used when appConfig.useGL30 is off or the reported major version is 2 or
        // lower. The backend fields are set only once, so the driver strings are logged only when
        // a backend is created.
        if (!appConfig.useGL30 || glInfo.getMajorVersion() <= 2)
        {
            if (this.glBackend == null)
            {
                AndroidGL20 gl10 = new AndroidGL20();
                this.glBackend = gl10;
                Gdx.gl = gl10;
                Gdx.gl20 = gl10;
                backendCreated = true;
            }
        } else
        {
            if (this.gl3Backend == null)
            {
                AndroidGL30 gl30 = new AndroidGL30();
                this.gl3Backend = gl30;
                this.glBackend = gl30;
                Gdx.gl = gl30;
                Gdx.gl20 = gl30;
                Gdx.gl30 = gl30;
                backendCreated = true;
            }
        }
        if (backendCreated)
        {
            Gdx.app.log("AndroidGraphics", "OGL renderer: " + gl.glGetString(GLES20.GL_RENDERER));
            Gdx.app.log("AndroidGraphics", "OGL vendor: " + gl.glGetString(GLES20.GL_VENDOR));
            Gdx.app.log("AndroidGraphics", "OGL version: " + gl.glGetString(GLES20.GL_VERSION));
            Gdx.app.log("AndroidGraphics", "OGL extensions: " + gl.glGetString(GLES20.GL_EXTENSIONS));
        }
        EGLDisplay disp = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        int bufferRed     = getConfigAttrib(egl, disp, config, EGL10.EGL_RED_SIZE);
        int bufferGreen   = getConfigAttrib(egl, disp, config, EGL10.EGL_GREEN_SIZE);
        int bufferBlue    = getConfigAttrib(egl, disp, config, EGL10.EGL_BLUE_SIZE);
        int bufferAlpha   = getConfigAttrib(egl, disp, config, EGL10.EGL_ALPHA_SIZE);
        int bufferDepth   = getConfigAttrib(egl, disp, config, EGL10.EGL_DEPTH_SIZE);
        int bufferStencil = getConfigAttrib(egl, disp, config, EGL10.EGL_STENCIL_SIZE);
        int samplesA  = getConfigAttrib(egl, disp, config, EGL10.EGL_SAMPLES);
        // 12513 = EGL_COVERAGE_SAMPLES_NV
        int samplesB  = getConfigAttrib(egl, disp, config, 12513);
        // Samples are the larger of the standard and coverage counts; coverage sampling is
        // reported whenever the coverage count is nonzero.
        int gdxSamples = Math.max(samplesA, samplesB);
        boolean gdxCoverage = samplesB != 0;
        Gdx.app.log("AndroidGraphics", "framebuffer: (" + bufferRed + ", " + bufferGreen + ", "
                + bufferBlue + ", " + bufferAlpha + ")");
        Gdx.app.log("AndroidGraphics", "depthbuffer: (" + bufferDepth + ")");
        Gdx.app.log("AndroidGraphics", "stencilbuffer: (" + bufferStencil + ")");
        Gdx.app.log("AndroidGraphics", "samples: (" + gdxSamples + ")");
        Gdx.app.log("AndroidGraphics", "coverage sampling: (" + gdxCoverage + ")");
        this.bufferConfig =
                new BufferFormat(bufferRed, bufferGreen, bufferBlue, bufferAlpha,
                        bufferDepth, bufferStencil, gdxSamples, gdxCoverage);
        DisplayMetrics dm = new DisplayMetrics();
        this.launcher.getWindowManager().getDefaultDisplay().getMetrics(dm);
        this.density = dm.density;
        applySafeAreaInsets();

        // Rebuilds the meshes, textures, cubemaps, texture arrays, shaders and framebuffers
        // registered under the launcher on the new context.
        Mesh.invalidateAllMeshes(ctx);
        Texture.invalidateAllTextures(ctx);
        Cubemap.invalidateAllCubemaps(ctx);
        TextureArray.invalidateAllTextureArrays(ctx);
        ShaderProgram.invalidateAllShaderPrograms(ctx);
        GLFrameBuffer.invalidateAllFrameBuffers(ctx);
        logManagedResources();
        // The size is reset from the default display. GLSurfaceView calls onSurfaceChanged after
        // this with the real surface size, and resetting lastFrameNanos keeps the reload time out
        // of the next delta.
        Display defaultDisplay = ctx.getWindowManager().getDefaultDisplay();
        this.width = defaultDisplay.getWidth();
        this.height = defaultDisplay.getHeight();
        this.lastFrameNanos = System.nanoTime();
        gl.glViewport(0, 0, this.width, this.height);
    }
}
