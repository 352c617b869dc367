/*
 * Hosts the engine inside a LibGDX application: create() sets static client settings, builds the
 * Client, the frame texture and the input processor, and render() then produces each frame. A
 * frame is cleared to the sky colour or black, then either shows the GL loading screen or uploads
 * the client's active int[] pixel surface into a Pixmap and texture drawn fullscreen. After that
 * come the GPU terrain, entity, translucent and water passes (optionally inside a scaled FBO), the
 * interface models and finally a queue of 2D draw commands in logical UI space. The nested queue
 * is shared static state: offer and publishFrame swap two lists under one lock, and render()
 * drains the last published list without locking. resize() derives the logical size through
 * UiScale, enforces a minimum and rebuilds the bridge surfaces, and dispose() stops the client
 * loop and exits the process.
 */
package com.taldafen.client;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.taldafen.cds.CDS;
import com.taldafen.client.model.Client;
import com.taldafen.client.model.image.Sprite;
import com.taldafen.client.render.terrain.EmpsWorldRenderer;
import com.taldafen.client.render.terrain.InterfaceModelRenderer;
import com.taldafen.client.render.terrain.SceneScaleFbo;
import com.taldafen.client.render.terrain.TerrainAtlas;
import com.taldafen.client.render.terrain.TerrainRenderer;
import com.taldafen.client.render.terrain.WaterRenderer;
import com.taldafen.client.view.RSApplet;
import com.taldafen.client.view.UiScale;
import com.taldafen.client.view.graphics.GraphicsBuffer;
import com.taldafen.client.view.opengl.GraphicsDisplay;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

public final class ObmedexGdxBridge extends ApplicationAdapter {

    /**
     * Set first thing in create() and cleared in dispose(); volatile so a read on another thread
     * sees the latest assignment.
     */
    static volatile ObmedexGdxBridge INSTANCE;

    /**
     * Created once in create() against the client; render() null-checks it because render may run
     * before it exists.
     */
    private static ObmedexInputProcessor inputProcessor;

    private Client client;

    /**
     * Effective size from the last display probe; resize() probes again only when the window grows
     * past it.
     */
    private static int uiScaleProbeWidth;
    private static int uiScaleProbeHeight;

    /**
     * Probes the current display resolution via {@link Graphics#getDisplayMode()}
     * (widened by the back buffer, falling back to the window size) and installs
     * it into {@link UiScale}. The probed size is remembered so that
     * {@link #resize} can re-probe when the window grows beyond it.
     */
    private static void recomputeUiScaleFromGdxDisplay(String phase) {
        int disp_w = 0;
        int disp_h = 0;
        try {
            // If the display mode query throws or returns null, the display size stays 0 and the
            // back buffer or window sizes below decide the result.
            Graphics.DisplayMode dm = Gdx.graphics.getDisplayMode();
            if (dm != null) {
                disp_w = dm.width;
                disp_h = dm.height;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        int bb_w = Gdx.graphics.getBackBufferWidth();
        int bb_h = Gdx.graphics.getBackBufferHeight();
        int win_w = Gdx.graphics.getWidth();
        int win_h = Gdx.graphics.getHeight();
        int eff_w = disp_w;
        int eff_h = disp_h;
        String source = "displayMode";
        // The back buffer can exceed the reported mode; for example a 1920x1080 mode with a
        // 3840x2160 back buffer gives an effective 3840x2160.
        if (bb_w > eff_w || bb_h > eff_h) {
            eff_w = Math.max(eff_w, bb_w);
            eff_h = Math.max(eff_h, bb_h);
            source = "displayMode+backBuffer";
        }
        // Only when neither source gave a positive size is the window used, clamped to at least
        // 1x1 so UiScale never sees zero.
        if (eff_w <= 0 || eff_h <= 0) {
            eff_w = Math.max(1, win_w);
            eff_h = Math.max(1, win_h);
            source = "windowFallback";
        }
        uiScaleProbeWidth = eff_w;
        uiScaleProbeHeight = eff_h;
        // The scale comes from the probed screen size, while the resize call below uses the
        // current window size.
        UiScale.recompute(eff_w, eff_h, false, true);
        UiScale.resize(win_w, win_h);
        System.out.println("[ObmedexGdxBridge] UiScale authoritative (" + phase
                + ") — Client.scaled=" + Client.scaled
                + " source=" + source
                + " displayMode=" + disp_w + "x" + disp_h
                + " backBuffer=" + bb_w + "x" + bb_h
                + " window=" + win_w + "x" + win_h);
    }

    /**
     * Its begin/endAndComposite calls bracket the GPU world passes in render() when scene scaling
     * is on; it is freed in dispose().
     */
    private final SceneScaleFbo sceneScaleFbo = new SceneScaleFbo();

    private SpriteBatch batch;

    private ScreenViewport viewport;

    /**
     * RGBA8888 frame texture on the GPU, drawn every frame via one
     * fullscreen batch.draw call. Nearest filtering keeps it pixel-accurate.
     */
    private Texture frameTex;

    /** CPU-side RGBA8888 pixmap mirroring the int[] buffer for
     *  this frame. Uploaded to {@link #frameTex} via
     *  {@code Texture.draw(Pixmap, 0, 0)} on each fresh frame. */
    private Pixmap pixmap;

    /**
     * Size of pixmap and frameTex; render() compares it with the active surface and rebuilds both
     * on mismatch.
     */
    private int currentW;
    private int currentH;

    /**
     * Counts render() calls; it is passed to TerrainAtlas.beginFrame and drives the heartbeat log
     * on frames 1, 501, 1001 and so on.
     */
    private long renderCount = 0;
    private boolean firstFrameLogged = false;

    /**
     * One-shot flag so glyph prewarming runs on the first frame where the fonts exist and never
     * again.
     */
    private boolean glyphsPrewarmed = false;

    /**
     * Built lazily on the first loading-screen frame; glLoadingFrames counts those frames so only
     * the first one is logged.
     */
    private LoadingScreenRenderer loadingScreen;
    private long glLoadingFrames = 0L;

    /**
     * Set by resize() when the logical size falls below the minimum; render() applies the pending
     * physical size at most once per 250 ms using lastMinBumpAt.
     */
    private boolean needsMinSizeBump;
    private int     pendingMinWidth;
    private int     pendingMinHeight;
    private long    lastMinBumpAt;

    private final String[] args;

    public ObmedexGdxBridge(String[] args) {
        // A null argument array becomes empty so the args.length checks in create() need no null
        // test.
        this.args = args != null ? args : new String[0];
    }

    public static ObmedexInputProcessor getInputProcessor() {
        return inputProcessor;
    }

    /** The engine. */
    Client client() { return client; }

    @Override
    public void create() {

        // Published before anything else so other code can reach the bridge during the rest of
        // create().
        INSTANCE = this;

        // Reset shadow defaults; readSettings() below overrides them with
        // whatever the user had saved.
        Client.useShadows    = false;
        Client.shadowSetting = 0;

        GraphicsDisplay.refreshEmpsShadowBaseResolution();

        Client.readSettings();

        // Launcher property applied AFTER readSettings so it is not stomped.
        if ("true".equalsIgnoreCase(System.getProperty("obmedex.forceShadows"))) {
            Client.applyShadows(2, null);
            System.out.println("[ObmedexGdxBridge] -Dxyren.forceShadows=true — shadow map re-applied after settings.");
        }

        // Fixed startup values applied after the saved settings are read.
        Client.nodeID   = 0;
        Client.isMembers = true;
        signlink.storeid = 33;

        // Resolving the local host may fail; don't let that escape create().
        try {
            // Any exception from the local host lookup is printed and startup continues.
            signlink.startpriv(java.net.InetAddress.getLocalHost());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The engine renders through LibGDX, not its own canvas.
        GraphicsDisplay.enabled = false;
        GraphicsDisplay.libgdxOwned = true;
        // On Android, scene scaling is enabled unless the system property is explicitly "false";
        // on desktop it is left as already set.
        if (GraphicsDisplay.isAndroidApp() && !"false".equalsIgnoreCase(System.getProperty("obmedex.sceneScale"))) {
            GraphicsDisplay.glSceneScale = true;
        }

        // Client size is computed before the display probe, which then replaces the scale it
        // relies on.
        Client.setClientSize();

        // Replace scaled with a monitor-driven value.
        recomputeUiScaleFromGdxDisplay("create");

        if (args.length > 0) {
            String mode = args[0];
            if ("software_renderer".equals(mode)) {
            }
        }

        // Optional login credentials passed on the command line.
        if (args.length > 5) {
            // These three are read only when at least six arguments are given; indices 1 and 2 are
            // not read here.
            Client.loginName  = args[3];
            Client.loginPass  = args[4];
            Client.loginWorld = args[5];
        }

        client = new Client();
        client.cleanedforQuit = false;

        // The frame is sized from Client.clientWidth/clientHeight as set by setClientSize() and
        // the UI scale probe above.
        client.initClientFrame(Client.clientWidth, Client.clientHeight, client, false);

        CDS.setClient(client);

        batch = new SpriteBatch();
        viewport = new ScreenViewport();

        // The first bridge surfaces match the client size; render() rebuilds them if the active
        // surface turns out to be a different size.
        currentW = Client.clientWidth;
        currentH = Client.clientHeight;
        pixmap = new Pixmap(currentW, currentH, Pixmap.Format.RGBA8888);
        frameTex = new Texture(currentW, currentH, Pixmap.Format.RGBA8888);
        frameTex.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);

        // Registered as the global LibGDX input receiver, so all key and touch events reach the
        // client through it.
        inputProcessor = new ObmedexInputProcessor(client);
        Gdx.input.setInputProcessor(inputProcessor);

        // Cache the GL renderer/vendor/version strings on the render thread.
        try {
            String _r = Gdx.gl.glGetString(com.badlogic.gdx.graphics.GL20.GL_RENDERER);
            String _v = Gdx.gl.glGetString(com.badlogic.gdx.graphics.GL20.GL_VENDOR);
            String _ver = Gdx.gl.glGetString(com.badlogic.gdx.graphics.GL20.GL_VERSION);
            // A null string keeps whatever value Client already held.
            if (_r   != null) Client.cachedGlRenderer = _r;
            if (_v   != null) Client.cachedGlVendor   = _v;
            if (_ver != null) Client.cachedGlVersion  = _ver;
            System.out.println("[ObmedexGdxBridge] GL cached — renderer='" + Client.cachedGlRenderer
                    + "' vendor='" + Client.cachedGlVendor
                    + "' version='" + Client.cachedGlVersion + "'");
        } catch (Throwable t) {
            t.printStackTrace();
        }

        System.out.println("[ObmedexGdxBridge] create() complete — " + currentW + "x" + currentH
                + " — worker thread spawned, input bridge wired.");
    }

    /**
     * Profiling accumulators in nanoseconds, added only on in-game GL frames; after 128 such
     * frames the averages are printed and all are reset to zero.
     */
    private static final int    PROF_WINDOW     = 128;
    private static       int    profFrames      = 0;
    private static      long   profTotal       = 0L;
    private static      long   profTerrain     = 0L;
    private static      long   profEntities    = 0L;
    private static      long   profTransl      = 0L;
    private static      long   profIface       = 0L;
    private static      long   profHud         = 0L;

    @Override
    public void render() {
        long _pfFrameStart = System.nanoTime();

        // Pending minimum-size bump, rate-limited to one per 250 ms.
        // Desktop only.
        if (needsMinSizeBump &&
                System.currentTimeMillis() - lastMinBumpAt > 250L) {
            // The flag is cleared and the timestamp updated even off desktop, so on other
            // platforms the request is simply dropped.
            needsMinSizeBump = false;
            lastMinBumpAt    = System.currentTimeMillis();
            if (Gdx.app.getType() == Application.ApplicationType.Desktop) {
                Gdx.graphics.setWindowedMode(pendingMinWidth, pendingMinHeight);
            }
        }

        // Held-key repeat and soft keyboard state advance once per frame, before any drawing.
        if (inputProcessor != null) {
            inputProcessor.tickHeldKeys();
            inputProcessor.tickSoftKeyboard();
        }

        // The sky int is 0xRRGGBB; for example 0x80C0FF clears to about 0.502, 0.753, 1.0.
        if (GraphicsDisplay.glTerrain && Client.loggedIn && Client.worldController != null) {
            int sky = Client.getSkyColor();
            Gdx.gl.glClearColor(((sky >> 16) & 0xFF) / 255f,
                                ((sky >>  8) & 0xFF) / 255f,
                                ( sky        & 0xFF) / 255f,
                                1f);
        } else {
            Gdx.gl.glClearColor(0f, 0f, 0f, 1f);
        }
        // Colour, depth and stencil are all cleared, so every early return below leaves a plain
        // cleared frame.
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT | GL20.GL_STENCIL_BUFFER_BIT);

        renderCount++;
        TerrainAtlas.beginFrame(renderCount);
        // Periodic heartbeat with the game screen producer's state.
        if (renderCount % 500 == 1) {
            GraphicsBuffer buf0 = client == null ? null : client.gameScreenProducer;
            System.out.println("[ObmedexGdxBridge] heartbeat render#" + renderCount
                + " gameScreenProducer=" + (buf0 == null ? "null" : (buf0.width + "x" + buf0.height)));
        }

        // Without a client the frame stays just the cleared colour.
        if (client == null) {
            return;
        }

        // The loading screen replaces the whole rest of the frame, including the world passes and
        // the draw queue.
        boolean glLoadingActive = isGlLoadingActive();
        if (glLoadingActive) {
            renderGlLoadingScreen();
            return;
        }

        // Prewarm font glyphs once, after the fonts are loaded.
        if (!glyphsPrewarmed && client.b12Text != null) {
            // The flag is set before prewarming, so it is attempted only once even if a later call
            // throws; q8Text alone is null-checked.
            glyphsPrewarmed = true;
            client.p11Text.prewarmGlyphs();
            client.p12Text.prewarmGlyphs();
            client.b12Text.prewarmGlyphs();
            if (client.q8Text != null) client.q8Text.prewarmGlyphs();
        }

        // The surface that currently holds the frame's pixels.
        GraphicsBuffer buf = client.getActiveBridgeSurface();
        // A null surface, a non-positive size or a null pixel array each skip the frame after the
        // clear.
        if (buf == null) return;

        int w = buf.width;
        int h = buf.height;
        if (w <= 0 || h <= 0) return;

        int[] src = buf.pixels();
        if (src == null) return;

        // Recreate pixmap + frameTex if the active surface resized.
        if (w != currentW || h != currentH) {
            recreateBridgeSurfaces(w, h);
        }

        // Same test as the clear colour: in game with GL terrain the CPU frame is neither uploaded
        // nor drawn, and the image comes from the GPU passes and the queue.
        boolean inGameGl = GraphicsDisplay.glTerrain && Client.loggedIn && Client.worldController != null;
        if (!inGameGl)
        {
            // Pack 0xRRGGBB pixels into the pixmap as RGBA with full alpha.
            // Pure black becomes transparent, except before login when no
            // login background is rendered.
            boolean psx = !Client.loggedIn && !Client.renderLoginBackground;
            // clear() resets the buffer position so the int view starts writing at pixel 0.
            ByteBuffer bb = pixmap.getPixels();
            ((Buffer) bb).clear();
            IntBuffer ib = bb.asIntBuffer();
            // src must hold at least w*h entries; the pixmap matches w x h after the size check
            // above.
            int n = w * h;
            for (int i = 0; i < n; i++) {
                int p = src[i];
                // Example: 0x336699 becomes 0x336699FF (R 0x33, G 0x66, B 0x99, alpha 0xFF); any
                // top byte of p is shifted out, and only exact 0 turns transparent, so 0x010101
                // stays opaque.
                ib.put(p == 0 && !psx ? 0 : ((p << 8) | 0xFF));
            }
            if (!firstFrameLogged) {
                System.out.println("[ObmedexGdxBridge] FIRST FRAME RENDERED — "
                        + w + "x" + h + " from active bridge surface"
                        + " at render#" + renderCount);
                firstFrameLogged = true;
            }

            // The whole pixmap is uploaded into the texture each fresh frame.
            frameTex.draw(pixmap, 0, 0);
        }

        // The screen viewport's camera maps one unit to one window pixel for the fullscreen draw.
        batch.setProjectionMatrix(viewport.getCamera().combined);
        // Outside the in-game GL path, draw the bridge texture fullscreen.
        if (!inGameGl) {
            batch.begin();
            // Stretched to the window size; nearest filtering keeps scaled pixels hard-edged.
            batch.draw(frameTex, 0f, 0f, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
            batch.end();
        }

        // Optionally render the scene into a scaled FBO.
        boolean sceneFboBound = inGameGl && GraphicsDisplay.glSceneScale
                && sceneScaleFbo.begin(GraphicsDisplay.sceneFboScale, Client.getSkyColor());

        // GPU 3D terrain before the interface overlay.
        if (GraphicsDisplay.glTerrain) {
            // Any throwable from the passes is printed and the frame continues; timings are added
            // only if all passes finish, and the translucent figure also covers the water pass.
            try { long _pfT0 = System.nanoTime();
                  TerrainRenderer.renderFrame(client);
            long _pfT1 = System.nanoTime();
                  EmpsWorldRenderer.render(client);
            long _pfT2 = System.nanoTime();
                  TerrainRenderer.renderTranslucentPass(client);
                  WaterRenderer.render(client);
            if (inGameGl) {
                long _pfT3 = System.nanoTime();
                profTerrain += (_pfT1 - _pfT0);
                profEntities += (_pfT2 - _pfT1);
                profTransl += (_pfT3 - _pfT2);
            }
            } catch (Throwable t) { t.printStackTrace(); }
        }

        // Ended only when begin() succeeded, so no composite runs without a bound FBO.
        if (sceneFboBound) {
            sceneScaleFbo.endAndComposite();
        }

        // Interface model renderers run before the overlay batch begins,
        // since SpriteBatch.begin() disables depth writes.
        long _pfI0 = System.nanoTime();
        // A throwable from the interface models is printed and the overlay still draws.
        try { InterfaceModelRenderer.render(client); } catch (Throwable t) { t.printStackTrace(); }
        if (inGameGl) profIface += (System.nanoTime() - _pfI0);

        // Drain the queued 2D draw commands in logical (UI-scaled) space.
        int vWidth = UiScale.toLogical(Gdx.graphics.getWidth());
        int vHeight = UiScale.toLogical(Gdx.graphics.getHeight());
        OrthographicCamera vCam = new OrthographicCamera();
        vCam.setToOrtho(false, vWidth, vHeight);
        batch.setProjectionMatrix(vCam.combined);
        long _pfH0 = System.nanoTime();
        // Face culling is off for the overlay batch.
        Gdx.gl.glDisable(GL20.GL_CULL_FACE);
        batch.begin();
        LibgdxDrawQueue.drain(batch, vHeight);
        batch.end();
        // Restore back-face culling for the terrain renderer.
        if (inGameGl) TerrainRenderer.enableEmpsBackFaceCull();
        if (inGameGl) {
            long _pfNow = System.nanoTime();
            profHud += (_pfNow - _pfH0);
            profTotal += (_pfNow - _pfFrameStart);
            // Dividing by frames * 1e6 turns nanosecond totals into ms per frame; for example
            // 1.28e9 ns over 128 frames prints 10.0.
            if (++profFrames >= PROF_WINDOW) {
                double f = profFrames * 1_000_000.0;
                System.out.println(String.format(java.util.Locale.US,
                    "[FRAMEPROF] n=%d fps=%d render-total=%.1fms | terrain=%.1f entities=%.1f transl=%.1f iface=%.1f hud=%.1f (avg ms/frame)",
                    profFrames, Gdx.graphics.getFramesPerSecond(),
                    profTotal/f, profTerrain/f, profEntities/f, profTransl/f, profIface/f, profHud/f));
                profTotal=0; profHud=0; profIface=0; profTransl=0; profEntities=0; profTerrain=0; profFrames=0;
            }
        }
    }

    @Override
    public void resize(int width, int height) {
        // Zero or negative sizes are ignored entirely, leaving scale, surfaces and client size
        // unchanged.
        if (width <= 0 || height <= 0) {
            return;
        }
        // Growing past the last probed size triggers a new probe so the scale can follow a larger
        // screen.
        if (width > uiScaleProbeWidth || height > uiScaleProbeHeight) {
            recomputeUiScaleFromGdxDisplay("resize-expand");
        }
        // A non-positive Client.scaled falls back to 1; it converts the logical minimum back to
        // window pixels.
        float uiScale = (Client.scaled > 0.0) ? (float) Client.scaled : 1f;
        // Logical (UI-scaled) size, checked against the 765x503 minimum.
        int V_ScaledWidth  = UiScale.toLogical(width);
        int V_ScaledHeight = UiScale.toLogical(height);
        System.out.println("[ObmedexGdxBridge.resize] " + width + "x" + height
                + " uiScale=" + uiScale
                + " V-space=" + V_ScaledWidth + "x" + V_ScaledHeight
                + " min=" + 765 + "x" + 503
                + " triggered=" + (V_ScaledWidth < 765 || V_ScaledHeight < 503));
        // Example: with scaled 1.5 and a logical size of 666x466, the logical size becomes 765x503
        // and the pending window size 1148x755 after rounding.
        if (V_ScaledWidth < 765 || V_ScaledHeight < 503) {
            int newW = Math.max(765, V_ScaledWidth);
            int newH = Math.max(503, V_ScaledHeight);
            pendingMinWidth  = Math.round(newW * uiScale);
            pendingMinHeight = Math.round(newH * uiScale);
            needsMinSizeBump = true;
            // The client takes the bumped logical size right away, before the window actually
            // grows.
            V_ScaledWidth  = newW;
            V_ScaledHeight = newH;
            System.out.println("[ObmedexGdxBridge.resize] FORCE-BUMP to "
                    + pendingMinWidth + "x" + pendingMinHeight);
        }

        // true centres the camera so (0,0) is the window's bottom-left corner.
        viewport.update(width, height, true);

        UiScale.resize(width, height);

        Client.clientWidth  = V_ScaledWidth;
        Client.clientHeight = V_ScaledHeight;
        if (client != null) {
            // The client picks up the new clientWidth/clientHeight on its next resize check.
            client.needResize = true;
        }
        // Surfaces are rebuilt at the physical window size; render() rebuilds again if the active
        // surface size differs.
        recreateBridgeSurfaces(width, height);

    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void dispose() {
        // Stops the client loop, and the short pause comes before queued commands and GL resources
        // are freed.
        RSApplet.keepGoing = false;
        try {
            Thread.sleep(50);
        } catch (InterruptedException ignored) { }
        // Drops queued and published commands so nothing drains after the batch is gone.
        LibgdxDrawQueue.clear();

        if (loadingScreen != null) { loadingScreen.dispose(); loadingScreen = null; }

        if (batch    != null) { batch.dispose();    batch    = null; }
        if (frameTex != null) { frameTex.dispose(); frameTex = null; }
        if (pixmap   != null) { pixmap.dispose();   pixmap   = null; }

        sceneScaleFbo.dispose();

        INSTANCE = null;

        // Ends the whole process, so nothing runs after dispose() returns.
        System.exit(0);
    }

    /**
     * Old native pixmap and texture memory is freed before new ones are allocated;
     * currentW/currentH are updated so render()'s size check then passes.
     */
    private void recreateBridgeSurfaces(int w, int h) {
        if (pixmap != null) {
            pixmap.dispose();
        }
        if (frameTex != null) {
            frameTex.dispose();
        }
        pixmap   = new Pixmap(w, h, Pixmap.Format.RGBA8888);
        frameTex = new Texture(w, h, Pixmap.Format.RGBA8888);
        frameTex.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        currentW = w;
        currentH = h;
    }

    private boolean isGlLoadingActive() {
        // Any value of the environment variable forces the loading screen, but the glLoadingScreen
        // flag and a client are still required.
        boolean forceLoad = System.getenv("OBMEDEX_LOADGL_FORCE") != null;
        return GraphicsDisplay.glLoadingScreen && client != null && (forceLoad || client.isEarlyLoadingPhase());
    }

    /**
     * Created lazily on first use; a failure is printed, and since render() returns right after,
     * that frame shows only the clear colour.
     */
    private void renderGlLoadingScreen() {
        if (loadingScreen == null) {
            loadingScreen = new LoadingScreenRenderer();
        }
        try {
            loadingScreen.render(batch, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
            glLoadingFrames++;
            if (glLoadingFrames == 1L) {
                System.out.println("[ObmedexGdxBridge] GL LOADING SCREEN active win="
                        + Gdx.graphics.getWidth() + "x" + Gdx.graphics.getHeight()
                        + " perc=" + Client.latestLoadingPercent
                        + " text='" + Client.latestLoadingText + "'");
            }
        } catch (Throwable t) {
            System.out.println("[ObmedexGdxBridge] GL LOADING SCREEN render FAILED:");
            t.printStackTrace();
        }
    }

    // -------------------------------------------------------------
    // libGDX-routed UI primitives
    // -------------------------------------------------------------
    //
    // Draw commands are offered to a shared queue under a lock,
    // published once per frame (write buffer becomes the read buffer)
    // and drained from this bridge's render() on the render thread.
    // Rects are given top-left-anchored and drawn at
    // (x, viewportH - y - h, w, h) in gdx screen-space.
    // -------------------------------------------------------------
    private static Texture whitePixelTex;

    public static final class LibgdxDrawQueue {
        private LibgdxDrawQueue() {}

        /**
         * Filled by offer() and guarded by lock; publishFrame hands it over whole and starts a new
         * list.
         */
        private static List<LibgdxDrawCmd> writeBuf =
                new ArrayList<LibgdxDrawCmd>(256);
        /**
         * drain reads this reference without the lock; publishing replaces the list instead of
         * changing it, so a list being drained is never added to.
         */
        private static volatile List<LibgdxDrawCmd> readBuf  =
                new ArrayList<LibgdxDrawCmd>(256);
        private static final Object lock = new Object();

        /**
         * Run at the end of every drain so a scissor set by a clip command never carries into the
         * next frame's drawing.
         */
        private static final LibgdxClipResetCmd CLIP_RESET_SINGLETON = new LibgdxClipResetCmd();

        public static void offer(LibgdxDrawCmd cmd) {
            synchronized (lock) {
                writeBuf.add(cmd);
            }
        }

        /**
         * Unpublished commands are never drawn, and the published list is drawn again on each
         * frame until the next publish; the new list starts with room for last frame's count or
         * 64, whichever is larger.
         */
        public static void publishFrame() {
            synchronized (lock) {
                readBuf  = writeBuf;
                writeBuf = new ArrayList<LibgdxDrawCmd>(Math.max(64, readBuf.size()));
            }
        }

        /**
         * The list reference is read once, so a publish during the loop affects only the next
         * drain.
         */
        public static void drain(SpriteBatch batch, int viewportH) {
            List<LibgdxDrawCmd> snap = readBuf;
            int n = snap.size();
            for (int i = 0; i < n; i++) {
                snap.get(i).render(batch, viewportH);
            }
            CLIP_RESET_SINGLETON.render(batch, viewportH);
        }

        /**
         * Both the pending and the published commands are dropped.
         */
        public static void clear() {
            synchronized (lock) {
                writeBuf.clear();
                readBuf = new ArrayList<LibgdxDrawCmd>(256);
            }
        }

        public static void fillRect(int x, int y, int w, int h, int argb) {
            offer(new LibgdxColoredRectCmd(x, y, w, h, argb));
        }
    }

    /**
     * Each command renders between batch.begin() and end(), with viewportH as the logical height
     * used to flip top-down y into GL y-up.
     */
    public static abstract class LibgdxDrawCmd {
        public abstract void render(SpriteBatch batch, int viewportH);
    }

    public static final class LibgdxColoredRectCmd extends LibgdxDrawCmd {
        final int xTopDown;
        final int yTopDown;
        final int w, h;
        final int argb;

        public LibgdxColoredRectCmd(int x, int y, int w, int h, int argb) {
            this.xTopDown = x; this.yTopDown = y;
            this.w = w; this.h = h;
            this.argb = argb;
        }

        @Override
        public void render(SpriteBatch batch, int viewportH) {
            Texture tex = whitePixelTex();
            if (tex == null) return;
            // Example: 0x80FF0000 tints with r=1, g=0, b=0 and a of about 0.502.
            float a = ((argb >>> 24) & 0xFF) / 255f;
            float r = ((argb >>> 16) & 0xFF) / 255f;
            float g = ((argb >>>  8) & 0xFF) / 255f;
            float b = ( argb         & 0xFF) / 255f;
            batch.setColor(r, g, b, a);
            // y is flipped; with viewportH 503, y=10 and h=20 the quad's bottom edge lands at 473.
            batch.draw(tex, xTopDown, viewportH - yTopDown - h, w, h);
            // The batch tint is reset so later sprites are drawn untinted.
            batch.setColor(Color.WHITE);
        }
    }

    /**
     * Draws one flat rectangle whose colour is the mean of its four corner colours.
     */
    public static final class LibgdxGradientCmd extends LibgdxDrawCmd {
        final int xTopDown, yTopDown, w, h;
        final int argbBL, argbTL, argbTR, argbBR;

        public LibgdxGradientCmd(int x, int y, int w, int h,
                                 int argbBL, int argbTL, int argbTR, int argbBR) {
            this.xTopDown = x; this.yTopDown = y;
            this.w = w; this.h = h;
            this.argbBL = argbBL; this.argbTL = argbTL;
            this.argbTR = argbTR; this.argbBR = argbBR;
        }

        @Override
        public void render(SpriteBatch batch, int viewportH) {
            Texture tex = whitePixelTex();
            if (tex == null) return;
            int r = ((argbBL >>> 16) & 0xFF) + ((argbTL >>> 16) & 0xFF)
                  + ((argbTR >>> 16) & 0xFF) + ((argbBR >>> 16) & 0xFF);
            int g = ((argbBL >>>  8) & 0xFF) + ((argbTL >>>  8) & 0xFF)
                  + ((argbTR >>>  8) & 0xFF) + ((argbBR >>>  8) & 0xFF);
            int b = ( argbBL         & 0xFF) + ( argbTL         & 0xFF)
                  + ( argbTR         & 0xFF) + ( argbBR         & 0xFF);
            int a = ((argbBL >>> 24) & 0xFF) + ((argbTL >>> 24) & 0xFF)
                  + ((argbTR >>> 24) & 0xFF) + ((argbBR >>> 24) & 0xFF);
            // 1020 is four times 255, so the channel sums become averages in 0..1; corners with
            // red 0xFF, 0xFF, 0, 0 give 510, that is 0.5.
            float rF = r / 1020f, gF = g / 1020f, bF = b / 1020f, aF = a / 1020f;
            batch.setColor(rF, gF, bF, aF);
            batch.draw(tex, xTopDown, viewportH - yTopDown - h, w, h);
            batch.setColor(Color.WHITE);
        }
    }

    /**
     * glScissor works in window pixels, so logical coordinates are multiplied by Client.scaled;
     * the clip stays until another clip or the reset at the end of the drain.
     */
    public static final class LibgdxClipCmd extends LibgdxDrawCmd {
        final int xTopDown, yTopDown, w, h;

        public LibgdxClipCmd(int x, int y, int w, int h) {
            this.xTopDown = x; this.yTopDown = y;
            this.w = w; this.h = h;
        }

        @Override
        public void render(SpriteBatch batch, int viewportH) {
            // Flushing first keeps sprites already batched from being clipped by the new
            // rectangle.
            batch.flush();
            float s = (float) Client.scaled;
            int sx = Math.round(xTopDown * s);
            // Example: scaled 2, viewportH 503, x=10, y=20, w=100, h=50 gives a scissor of 20,
            // 866, 200, 100.
            int sy = Math.round((viewportH - yTopDown - h) * s);
            int sw = Math.max(0, Math.round(w * s));
            int sh = Math.max(0, Math.round(h * s));
            Gdx.gl.glEnable(GL20.GL_SCISSOR_TEST);
            Gdx.gl.glScissor(sx, sy, sw, sh);
        }
    }

    /**
     * Flushes and turns scissoring off; drain runs one shared instance after every command list.
     */
    public static final class LibgdxClipResetCmd extends LibgdxDrawCmd {
        @Override
        public void render(SpriteBatch batch, int viewportH) {
            batch.flush();
            Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);
        }
    }

    /**
     * Draws a circular region of a sprite, rotated and zoomed, as a triangle fan using its own
     * shader and mesh.
     */
    public static final class LibgdxRotatedFanDrawCmd extends LibgdxDrawCmd {

        private static final int SEGMENTS = 18;

        /**
         * One centre vertex plus SEGMENTS + 1 rim vertices, the last repeating the first to close
         * the disc.
         */
        private static final int VERTS = SEGMENTS + 2;

        private static final int FLOATS_PER_VERT = 4;

        private static final float TWO_PI = (float) (Math.PI * 2);

        /**
         * Shared by all instances and built once; the vertex array is rewritten on every render.
         */
        private static Mesh fanMesh;
        private static ShaderProgram fanShader;
        private static float[] verts;

        private final Sprite sprite;
        private final int destX, destY, destW, destH;
        private final int srcCenterX, srcCenterY, zoom, angle2048;

        public LibgdxRotatedFanDrawCmd(Sprite sprite, int destX, int destY,
                                       int destW, int destH,
                                       int srcCenterX, int srcCenterY,
                                       int zoom, int angle2048) {
            this.sprite = sprite;
            this.destX = destX; this.destY = destY;
            this.destW = destW; this.destH = destH;
            this.srcCenterX = srcCenterX; this.srcCenterY = srcCenterY;
            this.zoom = zoom; this.angle2048 = angle2048;
        }

        /**
         * A shader that fails to compile is logged and kept, so it is not rebuilt and render()
         * keeps skipping through the isCompiled check.
         */
        private static void ensureResources() {
            if (fanShader == null) {
                String vert =
                    "attribute vec2 a_position;\n" +
                    "attribute vec2 a_texCoord0;\n" +
                    "uniform mat4 u_projTrans;\n" +
                    "varying vec2 v_uv;\n" +
                    "void main() {\n" +
                    "  v_uv = a_texCoord0;\n" +
                    "  gl_Position = u_projTrans * vec4(a_position, 0.0, 1.0);\n" +
                    "}\n";
                String frag =
                    "#ifdef GL_ES\n" +
                    "precision mediump float;\n" +
                    "#endif\n" +
                    "varying vec2 v_uv;\n" +
                    "uniform sampler2D u_texture;\n" +
                    "void main() {\n" +
                    "  gl_FragColor = texture2D(u_texture, v_uv);\n" +
                    "}\n";
                fanShader = new ShaderProgram(vert, frag);
                if (!fanShader.isCompiled()) {
                    System.err.println(
                        "[LibgdxRotatedFanDrawCmd] rotated fan shader failed to compile: "
                        + fanShader.getLog());
                }
            }
            if (fanMesh == null) {
                fanMesh = new Mesh(false, VERTS, 0,
                        new VertexAttribute(VertexAttributes.Usage.Position, 2, "a_position"),
                        new VertexAttribute(VertexAttributes.Usage.TextureCoordinates, 2, "a_texCoord0"));
                verts = new float[VERTS * FLOATS_PER_VERT];
            }
        }

        @Override
        public void render(SpriteBatch batch, int viewportH) {
            if (sprite == null) return;
            Texture tex = sprite.getOrBuildLibgdxTex();
            if (tex == null) return;

            // A source size that is not positive falls back to 512 for the uv maths.
            int srcWidth  = sprite.maxWidth  > 0 ? sprite.maxWidth  : 512;
            int srcHeight = sprite.maxHeight > 0 ? sprite.maxHeight : 512;

            ensureResources();
            if (fanShader == null || !fanShader.isCompiled()) {
                return;
            }

            // The centre is computed top-down and then flipped to GL y.
            float cx = destX + destW * 0.5f;
            float cyTop = destY + destH * 0.5f;
            float cyGL = viewportH - cyTop;

            // 2048 angle units per full turn.
            float theta = angle2048 * 0.0030679617F;
            float cosT = MathUtils.cos(theta);
            float sinT = MathUtils.sin(theta);

            float halfW = destW * 0.5f;
            float halfH = destH * 0.5f;
            // The disc fits the smaller half-extent; a 100x80 destination gives a radius of 40.
            float radius = Math.min(halfW, halfH);

            // The sprite-space centre in uv units; for example 256 on a 512-wide source gives 0.5.
            float uCenter = (float) srcCenterX / (float) srcWidth;
            float vCenter = (float) srcCenterY / (float) srcHeight;
            // The texture radius scales with zoom / 256. With zoom 256, a 50 px radius and a
            // 512-wide source it is about 0.0977. The v offset uses the same scale divided by
            // srcHeight.
            float uHalfRadius = (zoom / 256f) * radius / (float) srcWidth;
            float vHalfRadius = (zoom / 256f) * radius / (float) srcHeight;

            int vi = 0;
            // Fan centre: the screen centre paired with the source centre uv.
            verts[vi++] = cx;
            verts[vi++] = cyGL;
            verts[vi++] = uCenter;
            verts[vi++] = vCenter;

            // j runs 0..SEGMENTS inclusive, giving 19 rim points, where phi 0 and 2π coincide.
            for (int j = 0; j <= SEGMENTS; j++) {
                float phi = j * (TWO_PI / SEGMENTS);
                float cPhi = MathUtils.cos(phi);
                float sPhi = MathUtils.sin(phi);

                // Only screen positions are rotated by theta while uv follows the unrotated phi,
                // so the image turns on screen; with theta 0 and j 0 the vertex sits at (cx +
                // radius, cyGL) with uv (uCenter + uHalfRadius, vCenter).
                float rx = cPhi * cosT - sPhi * sinT;
                float ry = cPhi * sinT + sPhi * cosT;

                verts[vi++] = cx  + radius    * rx;
                verts[vi++] = cyGL - radius    * ry;

                verts[vi++] = uCenter + uHalfRadius * cPhi;
                verts[vi++] = vCenter + vHalfRadius * sPhi;
            }

            // The batch is ended because the fan binds its own shader and mesh, and begun again at
            // the end so the drain loop can continue.
            batch.end();
            Gdx.gl.glEnable(GL20.GL_BLEND);
            Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);

            tex.bind(0);
            fanShader.bind();
            // Uses the batch's current projection, that is the logical camera set before the
            // drain.
            fanShader.setUniformMatrix("u_projTrans", batch.getProjectionMatrix());
            fanShader.setUniformi("u_texture", 0);
            fanMesh.setVertices(verts);
            fanMesh.render(fanShader, GL20.GL_TRIANGLE_FAN);

            Gdx.gl.glDisable(GL20.GL_BLEND);

            batch.begin();
        }
    }

    /**
     * The pixmap is needed only for the upload and is freed right after.
     */
    private static Texture whitePixelTex() {
        if (whitePixelTex == null) {
            Pixmap pm = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
            pm.setColor(1f, 1f, 1f, 1f);
            pm.fill();
            whitePixelTex = new Texture(pm);
            pm.dispose();
        }
        return whitePixelTex;
    }

}
