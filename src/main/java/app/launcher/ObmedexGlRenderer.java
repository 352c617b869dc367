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

import com.alrevia.obmedex.client.android.AndroidLauncher;
import com.alrevia.obmedex.client.render.terrain.TerrainRenderer;
import com.alrevia.obmedex.client.render.terrain.TerrainView;
import com.alrevia.obmedex.client.render.terrain.WaterRegistry;

import app.mesh.BakedAnimationCache;

import client.Client;
import client.ImageBuffer;

import core.Game;
import core.Network;
import core.PaintEngine;

import platform.Platform;

import profiling.Profiler;

import scene.Scene;

import ui.UiScale;

import Z.A_2;
import Z.b;
import Z.e_2;
import Z.f_2;
import Z.h_2;
import Z.i_2;
import Z.j_2;

import j0.F_2;

import java.net.InetAddress;
import java.util.Arrays;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

public final class ObmedexGlRenderer implements GLSurfaceView.Renderer
{
    /**
     * View built in the constructor with this object set as its renderer, an EGL config chooser
     * and the context client version picked from appConfig.f.
     */
    public final b0.d_2 glView;
    public final f_2 appConfig;
    public final AndroidLauncher launcher;

    /**
     * Set on the first onSurfaceCreated to either the h_2 or the i_2 backend, so it is non-null
     * after that whichever path ran.
     */
    public h_2 glBackend;
    /**
     * Only assigned on the ES 3 path of onSurfaceCreated; stays null when the h_2 backend is used.
     */
    public i_2 gl3Backend;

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
    public f0.f_2 glInfo;
    public int width;
    public int height;
    public float density = 1;
    public boolean windowSizeValid = true;

    /**
     * Placeholder values until onSurfaceCreated replaces them with the attributes of the config
     * that was actually chosen.
     */
    public Y.b bufferConfig =
            new Y.b(8, 8, 8, 8, 16, 0, 0, false);

    /**
     * Extension string fetched on the first hasExtension call and cached for every later call.
     */
    public String extensions;

    /**
     * The EGL probe runs before the view exists, so a device with no ES 2.0 config fails here with
     * H0.a_2 rather than later on the GL thread.
     */
    public ObmedexGlRenderer(AndroidLauncher launcher,
                                f_2 appConfig,
                                C1.a_2 audio) {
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
        if (maxConfigs[0] <= 0) throw new H0.a_2("libGDX requires OpenGL ES 2.0");
        b0.e_2 configChooser = new b0.e_2();
        // Requests context version 3 when appConfig.f is set, otherwise 2. The same flag later
        // chooses the backend in onSurfaceCreated.
        glView = new b0.d_2(
                launcher, audio,
                appConfig.f ? 3 : 2);
        glView.setEGLConfigChooser(configChooser);
        glView.setRenderer(this);
        // Asks GLSurfaceView to keep the EGL context across pause. If the device still drops it,
        // onSurfaceCreated runs again and reloads the managed resources.
        glView.setPreserveEGLContextOnPause(true);
        glView.setFocusable(true);
        glView.setFocusableInTouchMode(true);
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
    public final j_2 getDisplayMode()
    {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        Display d = ((DisplayManager)this.launcher.getSystemService(Context.DISPLAY_SERVICE)).getDisplay(
                Display.DEFAULT_DISPLAY);
        d.getRealMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        float refreshRate = d.getRefreshRate();
        return new j_2(width, height,
                (int)(refreshRate+0.5f), 0);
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
                j0.g_2.b.b("AndroidGraphics", "Unable to get safe area insets");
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
            F_2 listeners = this.launcher.n;
            synchronized (listeners) {
                // Take a snapshot of the lifecycle listeners; none of them has work on resume.
                listeners.g();
                listeners.g = listeners.c;
                listeners.i++;
                // Release the snapshot again.
                listeners.i = Math.max(0, listeners.i - 1);
                Object[] snapshot = listeners.g;
                if (snapshot != null) {
                    // When the snapshot differs from the live array c and no other snapshot is
                    // held (i back at 0), it is kept in h for reuse and cleared so it holds no
                    // listener references.
                    if (snapshot != listeners.c && listeners.i == 0) {
                        listeners.h = snapshot;
                        Arrays.fill(snapshot, null);
                    }
                    listeners.g = null;
                }
            }
            Game game = this.launcher.i;
            Client client = game.client;
            if (client != null) {
                client.setPaused(false);
            }
            Scene scene = Client.scene;
            if (scene != null) {
                WaterRegistry water = scene.water;
                // Water is flushed under its own monitor before the paused flag changes, matching
                // the order used on pause.
                synchronized (water) {
                    water.flush();
                    water.paused = false;
                }
            }
            game.lastTickTime = 0L;
            j0.g_2.b.b("AndroidGraphics", "resumed");
        }
        if (shouldRenderFrame)
        {
            // Posted runnables are copied from l into m and l is cleared while l is locked. They
            // then run outside the lock, so a runnable can post more work without blocking, and
            // that new work runs next frame.
            synchronized (this.launcher.l)
            {
                this.launcher.m.clear();
                this.launcher.m.b(this.launcher.l);
                this.launcher.l.clear();
            }
            for (int i = 0; i < this.launcher.m.d; i++)
            {
                Runnable r = (Runnable) this.launcher.m.get(i);
                r.run();
            }
            this.launcher.d.d();
            Game rr = this.launcher.i;
            // A disposed game skips rendering, but the frame timing and lifecycle handling below
            // still run.
            if (!rr.disposed)
            {
                final Profiler era = Platform.profiler;
                boolean stopped = false;
                if (era != null)
                {
                    // begin reports whether a section was opened; end is called only when it was,
                    // keeping begin and end paired.
                    stopped = Profiler.begin("Obmedex.frame");
                }
                if (era != null)
                {
                    era.startFrame();
                }
                boolean clean = false;
                // clean becomes true only if renderFrame returns normally. The nested finally
                // makes endFrame run even when the profiler's finishFrame throws, and an exception
                // from renderFrame still propagates after both.
                try
                {
                    rr.renderFrame(era);
                    clean = true;
                }
                finally
                {
                    try
                    {
                        if (stopped)
                            Profiler.end();
                        if (era != null)
                            era.finishFrame(clean, Client.traceEnabled && Client.isInGame());
                    }
                    finally
                    {
                        rr.endFrame();
                    }
                }
            }
        }
        // Pause path: calls a() on each listener, pauses the client, resets its frame statistics,
        // pauses the water and releases the paint engine's GL images.
        if (shouldPause) {
            F_2 listeners = this.launcher.n;
            synchronized (listeners) {
                listeners.g();
                listeners.g = listeners.c;
                listeners.i++;
                b[] items = (b[]) listeners.g;
                int count = listeners.d;
                // Walks the first d entries of the live listener array c taken as a snapshot.
                for (int i = 0; i < count; i++) {
                    items[i].a();
                }
            }
            Game game = this.launcher.i;
            Client client = game.client;
            if (client != null) {
                client.setPaused(true);
                // The statistics are zeroed so figures after the pause start from a fresh sample
                // window, e.g. sampleCount and droppedFrames begin again at 0.
                Client stats = game.client;
                stats.frameStatsStart = 0L;
                stats.frameSamples.clear();
                stats.sampleCount = 0;
                stats.worstFrameNanos = 0L;
                stats.bestFrameNanos = 0L;
                stats.totalFrameNanos = 0L;
                stats.averageFrameMs = 0.0;
                stats.droppedFrames = 0;
                stats.slowFrames = 0;
                stats.fastFrames = 0;
            }
            Scene scene = Client.scene;
            if (scene != null) {
                WaterRegistry water = scene.water;
                synchronized (water) {
                    water.flush();
                    water.paused = true;
                }
            }
            game.lastTickTime = 0L;
            if (Platform.isAndroid()) {
                final PaintEngine engine = Game.paintEngine;
                if (engine != null) {
                    engine.flush();
                    // Hand every cached image back to the GL thread for release.
                    for (int index = 0; index < engine.images.length; index++) {
                        final ImageBuffer image = engine.images[index];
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
            j0.g_2.b.b("AndroidGraphics", "paused");
        }
        // Destroy path: calls e.o() through each listener's a field, then destroys the game. It
        // runs after any pause handled in the same frame.
        if (shouldDestroy) {
            F_2 listeners = this.launcher.n;
            synchronized (listeners) {
                listeners.g();
                listeners.g = listeners.c;
                listeners.i++;
                b[] items = (b[]) listeners.g;
                int count = listeners.d;
                for (int i = 0; i < count; i++) {
                    items[i].a.e.o();
                }
            }
            this.launcher.i.destroy();
            j0.g_2.b.b("AndroidGraphics", "destroyed");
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
     * Logs, for each kind of managed resource, the size field d of the list stored under every key
     * of its registry map.
     */
    public static void logManagedResources() {
        j0.g_2.b.b("AndroidGraphics", "Managed meshes/app: { " +
                managedMeshStrings() + "}");
        j0.g_2.b.b("AndroidGraphics", "Managed textures/app: { " +
                managedTextureStrings() + "}");
        j0.g_2.b.b("AndroidGraphics", "Managed cubemap/app: { " +
                managedCubemapStrings() + "}");

        j0.g_2.b.b("AndroidGraphics", "Managed shaders/app: { " +
            managedShaderStrings() + "}");
        j0.g_2.b.b("AndroidGraphics", "Managed buffers/app: { " +
                managedFboStrings() + "}");
    }

    /**
     * Builds a space-separated string of list sizes, e.g. two keys holding 3 and 5 meshes give "3
     * 5 ", which logs as "{ 3 5 }".
     */
    private static String managedMeshStrings() {
        String result = "";
        for (Object app : d0.d_2.e.keySet()) {
            result += ((j0.b) d0.d_2.e.get(app)).d + " ";
        }
        return result;
    }

    private static String managedFboStrings() {
        String result = "";
        for (Object app : f0.b.f.keySet()) {
            result += ((j0.b) f0.b.f.get(app)).d + " ";
        }
        return result;
    }

    private static String managedTextureStrings() {
        String result = "";
        for (Object app : d0.j_2.g.keySet()) {
            result += ((j0.b) d0.j_2.g.get(app)).d + " ";
        }
        return result;
    }

    private static String managedCubemapStrings() {
        String result = "";
        for (Object app : d0.b.f.keySet()) {
            result += ((j0.b) d0.b.f.get(app)).d + " ";
        }
        return result;
    }

    /**
     * The shader registry j0.C_2 has two reusable key iterators that are created the first time
     * they are needed. Whichever one is not flagged busy through g is reset (f and e set to -1,
     * then a() called) and handed out, and the other is flagged free.
     */
    private static String managedShaderStrings() {
        String result = "";
        j0.C_2 shaders = f0.k_2.t;
        // Reuse one of the map's two key iterators, resetting it first.
        if (shaders.k == null) {
            shaders.k = new j0.A_2(shaders);
            shaders.l = new j0.A_2(shaders);
        }
        j0.A_2 keys;
        if (!shaders.k.g) {
            shaders.k.f = -1;
            shaders.k.e = -1;
            shaders.k.a();
            keys = shaders.k;
            keys.g = true;
            shaders.l.g = false;
        } else {
            shaders.l.f = -1;
            shaders.l.e = -1;
            shaders.l.a();
            keys = shaders.l;
            keys.g = true;
            shaders.k.g = false;
        }
        while (keys.hasNext()) {
            result += ((j0.b) shaders.a((e_2) keys.next())).d + " ";
        }
        return result;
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
            Game r0 = this.launcher.i;
            // Statics are reset before the instance is installed, so state left by an earlier game
            // does not leak into this one.
            Game.resetStatics();
            r0.glVersion = j0.g_2.c.glInfo;
            Game.instance = r0;
            Client.loadStage =0;
            TerrainView.reset();
            Client.init();
            try { InetAddress.getLoopbackAddress();  Network.init(); }
            catch (Exception e) { e.printStackTrace(); }
            int[] bLayers = TerrainRenderer.layerTable;
            if (!BakedAnimationCache.initialized)
                BakedAnimationCache.load();
            TerrainView.enabled = true;
            int[] size;
            if (Client.mobileLayout)
            {
                // Mobile layout uses 65% of the screen, and falls back to 978x550 when either side
                // is below 900x550. For example, 1280x720 gives 832x468, which is too small, so
                // 978x550 is used; 2400x1080 gives 1560x702, which is kept.
                int[] screenExtent = Client.screenSize();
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
            Client.canvasWidth =  size[0];
            Client.canvasHeight = size[1];
            int dmW, dmH;
            // A display mode failure leaves 0x0, which sends the scale source to the window
            // fallback below.
            try {
                j_2 dm1 = j0.g_2.c.getDisplayMode();
                dmW = dm1.b; dmH = dm1.c;
            } catch (Throwable t) { t.printStackTrace(); dmW = 0; dmH = 0; }
            ObmedexGlRenderer renderer = j0.g_2.c;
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
            boolean androidMode = Platform.isAndroid();
            UiScale.update(scaleW, scaleH, androidMode);
            System.out.println("[ObmedexGdxBridge] UiScale authoritative (create) — Client.scaled=" + Client.scaled +
                    " android=" + androidMode +
                    " source=" + source + " displayMode=" + dmW + "x" + dmH +
                    " backBuffer=" + bbW + "x" + bbH +
                    " window=" + bbW + "x" + bbH);

            // Forced only after the canvas size was chosen, so the first canvas size uses whatever
            // mobileLayout held before this point.
            if (Platform.isAndroid())
            {
                Client.mobileLayout = true;
            }
            if (Client.firstRun)
            {
                Client.firstRun = false;
            }
            String[] argsArray = r0.args;
            if (argsArray.length > 5)
            {
                String serverIp0 = argsArray[3];
                String serverIp1 = argsArray[4];
                String serverPassword = argsArray[5];
            }
            Client client = new Client();
            r0.client = client;
            client.canvasWidth = Client.canvasWidth;
            client.canvasHeight = Client.canvasHeight;
            // The worker is started only if it is not already running, and that check happens
            // under the client's monitor.
            synchronized (client) {
                if (!client.workerRunning) {
                    client.workerThread = new Thread(client, "Obmedex-client-worker");
                    client.workerThread.start();
                }
            }
            d0.e_2 batch = new d0.e_2();
            k0.a_2 vp = new k0.a_2();
            // A scale of 1 makes the viewport size on resize equal the surface size in pixels.
            vp.d = 1.0f;
            vp.a = batch;
            r0.viewport = vp;
            PaintEngine paintEngine = new PaintEngine(r0.client);
            Game.paintEngine = paintEngine;
            A_2 input = j0.g_2.e;
            // The input bridge receives the paint engine while its monitor is held, so input
            // handling sees either no engine or the fully built one.
            synchronized (input)
                { input.G = paintEngine; }
            Game.onCreated();
            System.out.println("[ObmedexGdxBridge] create() complete — "
                    + Client.canvasWidth + "x" + Client.canvasHeight
                    + " — worker thread spawned, input bridge wired.");
            created = true;
            // frameReady is set last, so onDrawFrame never renders before the client, viewport and
            // paint engine exist.
            synchronized (this) { frameReady = true; }
        }
        Game lr = this.launcher.i;
        // A zero or negative size skips the canvas and camera update and leaves the previous
        // values in place.
        if (w > 0 && h > 0)
        {
            double dpi_ = Client.scaled;
            // Uses Client.scaled as the UI scale, or 1 when it is not positive.
            float resizeUiScale = (dpi_ > 0) ? (float) dpi_ : 1.0f;
            int logW = UiScale.toVirtual(w);
            int logH = UiScale.toVirtual(h);
            int minLogW = Client.mobileLayout ? 780 : 765;
            int minLogH = Client.mobileLayout ? 540 : 503;
            boolean androidForce = Platform.isAndroid();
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

            k0.a_2 view = lr.viewport;
            // The viewport size is the pixel size times d. The batch gets the same size, and
            // view.a.a is moved to its centre, e.g. 1920x1080 gives (960, 540, 0), before
            // view.a.a() is called.
            view.b = w * view.d;
            view.c = h * view.d;
            GLES20.glViewport(0, 0, w, h);
            d0.e_2 batch = view.a;
            batch.j = view.b;
            batch.k = view.c;
            view.a.a.m((float)(view.b / 2.0), (float)(view.c / 2.0), 0.0f);
            view.a.a();
            ObmedexGlRenderer renderer3 = j0.g_2.c;
            TerrainView.setViewport(0, 0, renderer3.width, renderer3.height);
            // The canvas takes the virtual size, possibly bumped above, and the client is flagged
            // to lay out again.
            Client.canvasWidth = logW;
            Client.canvasHeight = logH;
            Client client2 = lr.client;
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
        this.glInfo = new f0.f_2(version, renderer);
        boolean backendCreated = false;
        // The ES 2 backend is used when appConfig.f is off or the reported major version is 2 or
        // lower. The backend fields are set only once, so the driver strings are logged only when
        // a backend is created.
        if (!appConfig.f || glInfo.a <= 2)
        {
            if (this.glBackend == null)
            {
                h_2 gl10 = new h_2(0);
                this.glBackend = gl10;
                j0.g_2.h = gl10;
                j0.g_2.i = gl10;
                backendCreated = true;
            }
        } else
        {
            if (this.gl3Backend == null)
            {
                i_2 gl30 = new i_2(0);
                this.gl3Backend = gl30;
                this.glBackend = gl30;
                j0.g_2.h = gl30;
                j0.g_2.i = gl30;
                j0.g_2.j = gl30;
                backendCreated = true;
            }
        }
        if (backendCreated)
        {
            j0.g_2.b.b("AndroidGraphics", "OGL renderer: " + gl.glGetString(GLES20.GL_RENDERER));
            j0.g_2.b.b("AndroidGraphics", "OGL vendor: " + gl.glGetString(GLES20.GL_VENDOR));
            j0.g_2.b.b("AndroidGraphics", "OGL version: " + gl.glGetString(GLES20.GL_VERSION));
            j0.g_2.b.b("AndroidGraphics", "OGL extensions: " + gl.glGetString(GLES20.GL_EXTENSIONS));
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
        j0.g_2.b.b("AndroidGraphics", "framebuffer: (" + bufferRed + ", " + bufferGreen + ", "
                + bufferBlue + ", " + bufferAlpha + ")");
        j0.g_2.b.b("AndroidGraphics", "depthbuffer: (" + bufferDepth + ")");
        j0.g_2.b.b("AndroidGraphics", "stencilbuffer: (" + bufferStencil + ")");
        j0.g_2.b.b("AndroidGraphics", "samples: (" + gdxSamples + ")");
        j0.g_2.b.b("AndroidGraphics", "coverage sampling: (" + gdxCoverage + ")");
        this.bufferConfig =
                new Y.b(bufferRed, bufferGreen, bufferBlue, bufferAlpha,
                        bufferDepth, bufferStencil, gdxSamples, gdxCoverage);
        DisplayMetrics dm = new DisplayMetrics();
        this.launcher.getWindowManager().getDefaultDisplay().getMetrics(dm);
        this.density = dm.density;
        applySafeAreaInsets();

        // Calls a() on the a and b members of each mesh registered under the launcher.
        j0.b<d0.d_2> meshes = (j0.b<d0.d_2>) d0.d_2.e.get(ctx);
        if (meshes != null) {
            for (int i = 0; i < meshes.d; i++) {
                meshes.get(i).a.a();
                meshes.get(i).b.a();
            }
        }
        j0.b<d0.j_2> textures = (j0.b<d0.j_2>) d0.j_2.g.get(ctx);
        if (textures != null) {
            for (int i = 0; i < textures.d; i++) {
                d0.j_2 texture = textures.get(i);
                // Only textures whose data source reports y() can be rebuilt. Each gets a new
                // texture name through the shared int array of the backend, then g re-uploads its
                // data. Any other texture raises H0.a_2.
                if (texture.f.y()) {
                    int[] textureIds = (int[]) j0.g_2.h.a;
                    GLES20.glGenTextures(1, textureIds, 0);
                    texture.a = textureIds[0];
                    texture.g(texture.f);
                } else {
                    throw new H0.a_2("Tried to reload unmanaged Texture");
                }
            }
        }
        j0.b<d0.b> cubemaps = (j0.b<d0.b>) d0.b.f.get(ctx);
        if (cubemaps != null && cubemaps.d > 0) {
            cubemaps.get(0).getClass();
            throw new ClassCastException();
        }
        j0.b<d0.k_2> sps = (j0.b<d0.k_2>) d0.k_2.f.get(ctx);
        if (sps != null && sps.d > 0) {
            sps.get(0).getClass();
            throw new ClassCastException();
        }
        // Shaders and framebuffers are rebuilt only when the backend in j0.g_2.i is set. Each
        // shader gets its p flag set before b() is called.
        if (j0.g_2.i != null) {
            j0.b<f0.k_2> shaders = (j0.b<f0.k_2>) f0.k_2.t.a(ctx);
            if (shaders != null) {
                for (int i = 0; i < shaders.d; i++) {
                    shaders.get(i).p = true;
                    shaders.get(i).b();
                }
            }
        }
        if (j0.g_2.i != null) {
            j0.b<f0.b> fbos = (j0.b<f0.b>) f0.b.f.get(ctx);
            if (fbos != null) {
                for (int i = 0; i < fbos.d; i++) {
                    fbos.get(i).b();
                }
            }
        }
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
