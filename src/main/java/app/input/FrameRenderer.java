/*
 * Drives one GL frame at a time for the game and owns the GL resources that outlive a frame.
 * renderFrame first detects a recreated GL context and rebuilds the caches that depended on it. It
 * then syncs key bindings and the on-screen keyboard, and chooses between a black clear, the
 * loading screen and the world scene. The scene (terrain, entities, water, translucents, outlines)
 * is drawn into an optional post-process target and composited, followed by sprite,
 * interface-model and text passes in an orthographic view, then floor and wall atlas uploads.
 * Timings from each stage feed the stats overlay, rolling averages, the deep-trace log and an
 * optional DeviceStatusMonitor. fullShutdown tears all of this shared static state down once, and
 * screenshots are requested through a volatile flag and taken at the end of a frame.
 */
package app.input;

import android.opengl.GLES20;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.GLVersion;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.alrevia.obmedex.client.render.terrain.AreaCell;
import com.alrevia.obmedex.client.render.terrain.AreaSnapshot;
import com.alrevia.obmedex.client.render.terrain.CachedTerrainMesh;
import com.alrevia.obmedex.client.render.terrain.ChunkSlot;
import com.alrevia.obmedex.client.render.terrain.FaceFlags;
import com.alrevia.obmedex.client.render.terrain.Generation;
import com.alrevia.obmedex.client.render.terrain.GlFrameBuffer;
import com.alrevia.obmedex.client.render.terrain.GlStateCache;
import com.alrevia.obmedex.client.render.terrain.GridMath;
import com.alrevia.obmedex.client.render.terrain.InterfacePrimitiveRenderer;
import com.alrevia.obmedex.client.render.terrain.ListEntry;
import com.alrevia.obmedex.client.render.terrain.SceneNode;
import com.alrevia.obmedex.client.render.terrain.StaticAreaMesh;
import com.alrevia.obmedex.client.render.terrain.RenderStats;
import com.alrevia.obmedex.client.render.terrain.SceneScaler;
import com.alrevia.obmedex.client.render.terrain.ShadowMap;
import com.alrevia.obmedex.client.render.terrain.TerrainAtlas;
import com.alrevia.obmedex.client.render.terrain.TerrainRenderer;
import com.alrevia.obmedex.client.render.terrain.TerrainRenderer2;
import com.alrevia.obmedex.client.render.terrain.WaterRenderer;

import app.android.DeviceStatusMonitor;
import app.base.StringUtil;
import app.journal.GameClient;
import app.journal.VertexBatch;
import app.keybindings.KeyBindings;
import app.launcher.AppServices;
import app.lighting.LightGrid;
import app.mesh.BakedAnimationCache;
import app.particle.ParticleRenderer;
import app.render2.Camera;
import app.runtime2.SeasonHelper;
import com.taldafen.client.view.UiScale;

import java.io.File;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Holds per-renderer state: frame counters, the overlay camera, the sprite batch, the post-process
 * target and the loading delegate. Most scene state lives in static fields of the terrain classes,
 * which this class drives and resets. The static fields declared here are shared by every
 * instance.
 */
public final class FrameRenderer extends SystemInfo
{
    /**
     * Input processor read by renderFrame each frame for key bindings and keyboard handling.
     * renderFrame touches it only when it is non-null.
     */
    public static ObmedexInputProcessor session;
    /**
     * May be set from any thread. It is read and cleared by takeRequestedScreenshot on the render
     * thread, which is why it is volatile.
     */
    public static volatile boolean screenshotRequested;
    /**
     * Published renderer; fullShutdown sets it back to null.
     */
    public static volatile FrameRenderer instance;
    /**
     * Nanosecond sums over post-processing-path frames. renderFrame averages them and zeroes them
     * every 128 frames.
     */
    public static long sumTerrainNanos, sumEntityNanos, sumTranslucentNanos, sumInterfaceNanos, sumHudNanos, sumFrameNanos;
    /**
     * Frames added to the sums since the last reset. Reaching 128 prints the averages (when
     * enabled) and resets everything.
     */
    public static int profiledFrameCount;
    /**
     * Fixed at class load. It gates the render heartbeat and the 128-frame average log, but not
     * deepTraceReason, which rereads its own settings on every call.
     */
    public static final boolean deepFrameTraceEnabled;

    /**
     * renderFrame clears this once more than 250 ms have passed since lastKeyboardToggleMs, and
     * restamps that time.
     */
    public boolean            keyboardPending  = false;
    public int                frameCounter     = 0;
    public int                retryCount       = 0;
    public long               lastKeyboardToggleMs = 0L;
    /**
     * Makes fullShutdown run at most once.
     */
    public boolean            shutdownDone     = false;
    /**
     * Null until a game is attached. While it is null, renderFrame only clears the screen black
     * and returns.
     */
    public GameClient         game;
    // Viewport built once at create; every resize sizes it to the surface.
    public ScreenViewport     viewport;
    // GL version of the context the current GL resources were created on.
    public GLVersion          glCaps;
    public boolean            imeFocusLast     = false;
    // Loading-screen delegate, created on first use in renderLoadingScreen.
    public AppServices        loadingRenderer;
    /**
     * System.nanoTime taken at the end of the last limitFrameRate call. A value of 0 means there
     * is no previous frame, so no sleep is taken.
     */
    public long               lastFrameNanos;
    /**
     * deepTraceReason stores its nowMs argument here, so this holds the currentTimeMillis value of
     * the last deep-trace decision.
     */
    public long               lastDebugLogNanos;
    /**
     * Count of frames already logged under the "first" reason.
     */
    public int                deepTraceFrames;
    /**
     * Orthographic camera for the overlay passes; it is rebuilt only when the logical screen size
     * changes.
     */
    public final OrthographicCamera camera = new OrthographicCamera();
    /**
     * Shared by the overlay passes and the loading screen. Each use in renderFrame is bracketed by
     * a begin/end pair.
     */
    public final InterfacePrimitiveRenderer spriteBatch = new InterfacePrimitiveRenderer();
    /**
     * Starts at -1 so the first frame's size differs from it and the camera gets built.
     */
    public int lastWidth = -1;
    public int       lastHeight  = -1;
    /**
     * Post-process target holding the scene, resolve and outline buffers plus the composite and
     * blur shaders. It is prepared on frames that request it and emptied on frames that do not.
     */
    public final SceneScaler postProcess = new SceneScaler();
    public final VertexBatch shipMarkers = new VertexBatch();
    /**
     * Incremented once per frame that passes the readiness checks. It is also copied into
     * Generation.uploadBudgetTick.
     */
    public long frameIndex = 0L;
    /**
     * Integer.MIN_VALUE means nothing has been logged yet, so the first frame always prints the
     * policy line.
     */
    public int     lastForegroundFps = Integer.MIN_VALUE;
    /**
     * Ensures the panel prepareModels calls happen only once, on the first frame where
     * inventoryPanel exists.
     */
    public boolean modelsPrepared = false;
    // Frames drawn through the loading screen.
    public long    loadingFrames     = 0L;
    /**
     * Passed to GameClient.onRendererShutdown at the end of fullShutdown; starts at -1.
     */
    public int     shutdownCode      = -1;
    /**
     * Launch arguments, kept as the constructor received them.
     */
    public final String[] args;
    /**
     * Window size in pixels that resize asks for when the virtual canvas would fall below the
     * minimum layout; never set on Android.
     */
    public int requestedWidth, requestedHeight;
    public boolean resizeRequested;

    static
    {
        // Reading the field runs GlStateCache's static initializer first.
        List deviceProfiles = GlStateCache.capsSummary;
        // Evaluated once. Deep tracing is on whenever SeasonHelper is not ready, or when the
        // obmedex.deepFrameTrace system property is true.
        deepFrameTraceEnabled = !SeasonHelper.isReady() || Boolean.getBoolean("obmedex.deepFrameTrace");
    }

    public FrameRenderer(String[] args)
    {
        this.args = args;
    }

    /**
     * Reads the renderer, vendor and version strings of the current context into GameClient. A
     * null result keeps the previously cached value, so a failed query never blanks a string. Any
     * failure, including one from resolveDeviceProfile, is printed and swallowed so the render
     * path carries on.
     */
    public static void cacheGlStrings() {
        try {
            // Cached and logged; the GL-info option shows the renderer and version.
            String renderer = GLES20.glGetString(GLES20.GL_RENDERER);
            String vendor   = GLES20.glGetString(GLES20.GL_VENDOR);
            String version  = GLES20.glGetString(GLES20.GL_VERSION);
            if (renderer != null) {
                GameClient.glRenderer = renderer;
            }
            if (vendor != null) {
                GameClient.glVendor = vendor;
            }
            if (version != null) {
                GameClient.glVersion = version;
            }
            System.out.println("[ObmedexGdxBridge] GL cached — renderer='" + GameClient.glRenderer
                + "' vendor='" + GameClient.glVendor + "' version='" + GameClient.glVersion + "'");
            // Runs only after the three GameClient strings have been refreshed.
            GlStateCache.resolveDeviceProfile();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * The lines the interface text pass draws over the frame: while the stats overlay is open and
     * has gathered scene frames, their averages (frames per second over the summed deltas, frame,
     * work and upload milliseconds, draw, text and shadow draws a frame); while the GL-info option
     * is on, the cached GL renderer and version strings.
     */
    public static ArrayList<String> overlayLines(GameClient game) {
        ArrayList<String> lines = new ArrayList<>();
        int frames = game.statsFrames;
        if (game.isStatsOverlayOpen() && frames > 0) {
            double ms = frames * 1e6;
            lines.add(String.format(Locale.US, "FPS %.1f  frame %.2f ms  work %.2f ms  upload %.2f ms", frames / game.statsDeltaSum,
                game.statsFrameNanos / ms, game.statsWorkNanos / ms, game.statsUploadNanos / ms));
            lines.add(String.format(Locale.US, "draws %.1f  text %.1f  shadow %.1f", game.statsDrawCalls / (double) frames,
                game.statsTextDrawCalls / (double) frames, game.statsShadowDraws / (double) frames));
        }
        if (GameClient.sessionToggle) {
            lines.add("GL renderer " + GameClient.glRenderer);
            lines.add("GL version " + GameClient.glVersion);
        }
        return lines;
    }

    /**
     * Clears the statics an earlier renderer leaves behind: the published instance, the input
     * session, a pending screenshot request, the profile sums and the client loop's run flag that
     * fullShutdown cleared, so a new game starts as in a fresh process.
     */
    public static void resetStatics() {
        GameClient.running = true;
        instance = null;
        session = null;
        screenshotRequested = false;
        sumTerrainNanos = sumEntityNanos = sumTranslucentNanos = sumInterfaceNanos = sumHudNanos = sumFrameNanos = 0L;
        profiledFrameCount = 0;
    }

    public static ObmedexInputProcessor getSession() {
        return session;
    }

    // Hard floor: fail loudly on anything below OpenGL 3.0 / OpenGL ES 3.0.
    public static void requireGlEs3() {
        Graphics graphics = Gdx.graphics;
        GLVersion glCaps = graphics.getGLVersion();
        // All four checks must pass: glCaps non-null with a of at least 3, and non-null graphics.f
        // and Gdx.gl30. Any failure aborts with the renderer string, or with "unknown" when glCaps
        // is null.
        if (glCaps == null || glCaps.getMajorVersion() < 3 || graphics.getGL30() == null || Gdx.gl30 == null) {
            String found = glCaps == null ? "unknown" : glCaps.getRendererString();
            throw new IllegalStateException(StringUtil.concat("Obmedex requires OpenGL 3.0 or OpenGL ES 3.0; found ", found));
        }
        // On success, logs the render API text derived from the GL type.
        System.out.println("[ObmedexGdxBridge] graphics floor accepted: " + glCaps.getType() + " " + glCaps.getRendererString());
    }

    /**
     * Releases every GL object and cached state held by the renderer and the terrain classes,
     * leaving them as on a fresh start; shutdownDone makes repeat calls return at once. Game
     * resources go first, then atlas queues and commands under their locks, then batches, buffers,
     * render targets, the loading delegate and the post-process target. The shutdown is reported
     * with shutdownCode last.
     */
    public final void fullShutdown()
    {
        if (shutdownDone)
        {
            return;
        }
        shutdownDone = true;
        // The client loop is stopped before anything is freed.
        GameClient.running = false;
        if (game != null)
        {
            game.releaseRenderResources();
        }

        // Reset all cached terrain atlas state.
        TerrainAtlas.evictionPending = true;
        TerrainAtlas.evictionReason = "full-shutdown";
        TerrainRenderer.invalidateCache();
        // Queues are emptied under textureLock, the same lock renderFrame takes to clear them
        // after the scene, so the two operations never interleave.
        synchronized (TerrainAtlas.textureLock) {
            TerrainAtlas.clearQueues();
            TerrainAtlas.emptyIds = new int[0];
        }
        // Command lists are replaced with fresh empty lists (initial capacities 256 and 8) and the
        // cursor is rewound to 0, all under commandLock.
        synchronized (TerrainAtlas.commandLock) {
            TerrainAtlas.pendingCommands.clear();
            TerrainAtlas.activeCommands = new ArrayList<>(256);
            TerrainAtlas.pendingModelCommands.clear();
            TerrainAtlas.activeModelCommands = new ArrayList<>(8);
            TerrainAtlas.commandCursor = 0;
            TerrainAtlas.frameFlag = false;
        }
        TerrainAtlas.disposeAllCaches();
        // Both texture ids are deleted before being zeroed, so a later reset sees 0 rather than a
        // stale id.
        TerrainAtlas.deleteTexture(0, TerrainAtlas.blankTextureId);
        TerrainAtlas.deleteTexture(5, TerrainAtlas.pendingCount);
        TerrainAtlas.blankTextureId = 0;
        TerrainAtlas.pendingCount = 0;
        if (TerrainAtlas.pendingTexture != null) {
            TerrainAtlas.pendingTexture.dispose();
            TerrainAtlas.pendingTexture = null;
        }
        TerrainAtlas.pendingTextureBound = false;
        TerrainAtlas.disposeSizedPools();

        // Reset TerrainRenderer static state.
        ParticleRenderer particleBatch = TerrainRenderer.particleRenderer;
        // Empties the particle batch: the batch and shader are released and initAttempted is set
        // to false, so the next initialize builds them again.
        if (particleBatch.mesh != null)
        {
            TerrainAtlas.releaseBatch(particleBatch.mesh);
            particleBatch.mesh = null;
        }
        if (particleBatch.shader != null)
        {
            particleBatch.shader.dispose();
            particleBatch.shader = null;
        }
        particleBatch.indices = new int[0];
        particleBatch.initAttempted = false;
        TerrainRenderer.chunkQueue.clear();
        TerrainRenderer.chunkIndices.clear();
        TerrainRenderer.chunkVertexCount = 0;
        TerrainRenderer.chunkIndexCount = 0;
        TerrainRenderer.chunkDrawCount = 0;
        TerrainRenderer.slotsByKey.clear();
        // Each chunk slot's vertex buffer is returned before the list is cleared; clearing first
        // would lose those buffers.
        for ( ChunkSlot slot : (ArrayList<ChunkSlot>) TerrainRenderer.chunkSlots)
        {
            TerrainAtlas.releaseVertexBuffer(slot.state);
        }
        TerrainRenderer.chunkSlots.clear();
        TerrainRenderer.usedSlotCount = 0;
        // Keys are reset to Integer.MIN_VALUE, so the next comparison against any other key finds
        // a difference.
        TerrainRenderer.lastSlotKey = Integer.MIN_VALUE;
        if (TerrainRenderer.sharedBuffer != null)
        {
            TerrainAtlas.releaseVertexBuffer(TerrainRenderer.sharedBuffer);
        }
        TerrainRenderer.sharedBuffer = null;
        TerrainRenderer.sharedBufferSize = 0;
        TerrainAtlas.releaseVertexBuffer(TerrainRenderer.overlayBuffer);
        TerrainRenderer.overlayBuffer = null;
        TerrainRenderer.overlayKeyX = Integer.MIN_VALUE;
        TerrainRenderer.overlayKeyY = Integer.MIN_VALUE;
        TerrainRenderer.overlayVertices = null;
        TerrainRenderer.overlayIndices = null;
        TerrainRenderer.overlayEntries.clear();
        TerrainRenderer.overlayTexture = null;
        // outlineData and outlineKey change together under outlineLock.
        synchronized (TerrainRenderer.outlineLock) {
            TerrainRenderer.outlineData = null;
            TerrainRenderer.outlineKey = Integer.MIN_VALUE;
        }
        // Resets every floor atlas and both wall atlases, which is the same set renderFrame
        // uploads each frame.
        for (Generation floorAtlas : TerrainAtlas.floorAtlases)
        {
            floorAtlas.resetAtlas();
        }
        TerrainAtlas.wallFirstAtlas.resetAtlas();
        TerrainAtlas.wallSecondAtlas.resetAtlas();

        // Reset static cached GL objects in the other renderer classes.
        FaceFlags.reset();
        TerrainRenderer2.releaseRainRenderer();
        TerrainRenderer2.releaseSunResources();
        LightGrid.INSTANCE.reset();
        TerrainAtlas.terrainPools.clearChunks("full-shutdown");
        CachedTerrainMesh.requestClear("full-shutdown");
        CachedTerrainMesh.maintain();
        StaticAreaMesh.maintain();
        ShadowMap.reset();
        // Render targets are disposed only when present and still valid; all target flags are then
        // cleared either way.
        if ( GridMath.primaryTarget != null && GridMath.primaryTarget.isValid())
        {
            GridMath.primaryTarget.dispose();
        }
        if ( GridMath.secondaryTarget != null && GridMath.secondaryTarget.isValid())
        {
            GridMath.secondaryTarget.dispose();
        }
        GridMath.primaryTarget = null;
        GridMath.secondaryTarget = null;
        GridMath.primaryTargetReady = false;
        GridMath.keepPrimaryTarget = false;
        GridMath.targetsBound = false;
        // Drops every pending reset, clear and eviction request, including the eviction flagged at
        // the start of this method.
        TerrainAtlas.fullResetPending = false;
        TerrainAtlas.fullResetReason = null;
        TerrainAtlas.modelResetPending = false;
        TerrainAtlas.modelResetReason = null;
        TerrainAtlas.evictionPending = false;
        TerrainAtlas.evictionReason = null;
        GridMath.resetState();
        // Loading-screen delegate: dispose its textures, then drop it; it is re-created on demand.
        if (loadingRenderer != null)
        {
            TextOverlay textures = (TextOverlay) loadingRenderer.secondary;
            Texture overlayTexture = (Texture) textures.texture;
            if (overlayTexture != null)
            {
                overlayTexture.dispose();
            }
            Texture primaryTexture = (Texture) textures.layerKey;
            if (primaryTexture != null)
            {
                primaryTexture.dispose();
            }
            Texture secondaryTexture = (Texture) textures.display;
            if (secondaryTexture != null)
            {
                secondaryTexture.dispose();
            }
            // Dropping the delegate makes renderLoadingScreen build a new one on its next call.
            loadingRenderer = null;
        }
        spriteBatch.dispose();
        // Buffers and textures are freed only if either buffer exists. Sizes and the bound target
        // are reset regardless, matching what renderFrame does when post-processing is not
        // requested.
        if (postProcess.sceneBuffer != null || postProcess.resolveBuffer != null)
        {
            postProcess.disposeBuffers();
            postProcess.disposeTextures();
        }
        postProcess.width = 0;
        postProcess.height = 0;
        postProcess.scaledWidth = 0;
        postProcess.scaledHeight = 0;
        postProcess.boundTarget = -1;
        if (postProcess.quadBatch != null)
        {
            TerrainAtlas.releaseBatch(postProcess.quadBatch);
            postProcess.quadBatch = null;
        }
        if (postProcess.compositeShader.program != null)
        {
            postProcess.compositeShader.program.dispose();
            postProcess.compositeShader.program = null;
        }
        if (postProcess.blurShader.program != null)
        {
            postProcess.blurShader.program.dispose();
            postProcess.blurShader.program = null;
        }
        // Both flags are cleared, so renderFrame's one-time scene bind can run again once the
        // buffers are ready.
        postProcess.buffersReady = false;
        postProcess.sceneBound = false;
        // Unpublishes this renderer before the provider is stopped and the shutdown is reported.
        instance = null;
        DeviceStatusMonitor provider = SeasonHelper.provider;
        if (provider != null) {
            provider.stopSampling();
        }
        // Reported last, after every resource above has been released.
        GameClient.onRendererShutdown(shutdownCode);
    }

    /**
     * Consumes one screenshot request per call. The flag is cleared before capturing, so a failing
     * capture is not retried every frame. A failure is printed and, when a game is attached, shown
     * as a message instead of escaping the frame.
     */
    public final void takeRequestedScreenshot()
    {
        if (screenshotRequested)
        {
            screenshotRequested = false;
            try
            {
                captureScreenshot();
            }
            catch (Throwable throwable)
            {
                System.err.println("[ObmedexGdxBridge] taking screenshot failed:");
                throwable.printStackTrace();
                if (game != null)
                {
                    game.showMessage("Unable to take screenshot.");
                }
            }
        }
    }

    /**
     * Prints one deep-trace line containing frame timings, area and model cache counts, camera
     * state and per-subsystem summaries. Nanosecond values are divided by 1,000,000 to print
     * milliseconds, so 24,500,000 ns prints as 24.5. Apart from holding StaticAreaMesh.lock while
     * walking the area nodes, it only reads shared state.
     */
    public final void logFrameProfile(String reason, long totalNanos, boolean nativePath, boolean fboPath, boolean loadingPath, int skyColor, long clearNanos, long bridgeNanos, long fboBeginNanos, long terrainNanos, long obmedexNanos, long waterNanos, long terrainDrainNanos, long outlineNanos, long compositeNanos, long hudNanos, long ifaceNanos)
    {
        int activeAreas = StaticAreaMesh.areaCount();
        int readyAreas;
        // Under StaticAreaMesh.lock, readyAreas counts nodes that have cells, resolve to an area
        // (directly or through compiledAreas by key), and have projected bounds that are non-empty
        // and visible to that area. Nodes whose area cannot be found are skipped.
        synchronized (StaticAreaMesh.lock)
        {
            Iterator nodes = StaticAreaMesh.areaMap.values();
            readyAreas = 0;
            while (nodes.hasNext())
            {
                SceneNode node = (SceneNode) nodes.next();
                if (node != null && !node.sources.isEmpty())
                {
                    StaticAreaMesh area = node.resolve((StaticAreaMesh) StaticAreaMesh.compiledAreas.get(node.key));
                    if (area == null)
                    {
                        continue;
                    }
                    // Build the projection bounds from every cached cell of the node.
                    AreaSnapshot bounds = new AreaSnapshot(node, false);
                    // When the constructor leaves the bounds incomplete, every non-null cell is
                    // folded in one at a time.
                    if (!bounds.prefilled)
                    {
                        for (int i = 0; i < node.sources.size(); i++)
                        {
                            AreaCell cell = (AreaCell) node.sources.get(i);
                            if (cell != null)
                            {
                                bounds.addSource(cell);
                            }
                        }
                    }
                    if (bounds.count != 0 && area.matchesSnapshot(bounds))
                    {
                        readyAreas++;
                    }
                }
            }
        }
        int pendingAreas = StaticAreaMesh.pendingCount();
        int cachedAreas = StaticAreaMesh.cacheCount();
        int modelCacheSize = CachedTerrainMesh.cachedCount();
        int modelCacheMisses = CachedTerrainMesh.pendingKeys.size;
        // Terrain section: GridMath stage timings in milliseconds, plus counts, plane and window
        // ranges, and flags.
        String terrainSummary = String.format(
            Locale.US,
            "total=%.1f rebuild=%s reason=%s shader=%.1f collectTex=%.1f atlas=%.1f floorBlend=%.1f buildFloor=%.1f meshUpload=%.1f dynUpload=%.1f projection=%.1f shadow=%.1f shadowDraws=%d draw=%.1f verts=%d staticBlocked=%d texIds=%d planes=%d..%d window=%d..%d,%d..%d androidFast=%s a2c=%s shadowsReady=%s",
            GridMath.totalNanos / 1000000.0D,
            GridMath.rebuilt,
            GridMath.rebuildReason,
            GridMath.shaderNanos / 1000000.0D,
            GridMath.collectTexNanos / 1000000.0D,
            GridMath.atlasNanos / 1000000.0D,
            GridMath.floorBlendNanos / 1000000.0D,
            GridMath.buildFloorNanos / 1000000.0D,
            GridMath.meshUploadNanos / 1000000.0D,
            GridMath.dynUploadNanos / 1000000.0D,
            GridMath.projectionNanos / 1000000.0D,
            GridMath.shadowNanos / 1000000.0D,
            GridMath.shadowDraws,
            GridMath.drawNanos / 1000000.0D,
            TerrainAtlas.terrainPools.visibleVertices,
            0,
            GridMath.textureIdCount,
            GridMath.minPlane,
            GridMath.maxPlane,
            GridMath.windowMinX,
            GridMath.windowMaxX,
            GridMath.windowMinY,
            GridMath.windowMaxY,
            GridMath.androidFast,
            Boolean.FALSE,
            ShadowMap.isActive()
        );
        String obmedexSummary = TerrainRenderer.describeFrame();
        String waterSummary = WaterRenderer.describeFrame();

        // The sky value is masked to its low 24 bits so %06x prints exactly six hex digits. Yaw
        // and pitch are masked with 2047, so they print in the range 0..2047.
        System.out.println(String.format(
            Locale.US,
            "[FRAMEPROF-GL-DEEP] reason=%s frame=%d fps=%d total=%.1fms native=%s fbo=%s loading=%s sceneScale=%s/%.2f sky=#%06x base=(%d,%d) plane=%d cam=(%d,%d,%d) yaw=%d pitch=%d loadStage=%d processMap=%s | clear=%.1f bridge=%.1f fboBegin=%.1f terrain=%.1f obmedex=%.1f translucent=%.1f water=%.1f terrainDrain=%.1f outline=%.1f composite=%.1f hud=%.1f iface=%.1f | static cache=%d active=%d ready=%d pending=%d modelCache=%d modelMiss=%d | presentation{%s} | terrain{%s} | obmedex{%s} | water{%s}",
            reason,
            frameIndex,
            Gdx.graphics.getFramesPerSecond(),
            totalNanos / 1000000.0D,
            nativePath,
            fboPath,
            loadingPath,
            GlStateCache.batchDraws,
            GlStateCache.defaultAlpha,
            skyColor & 0x00FFFFFF,
            GameClient.baseX,
            GameClient.baseY,
            GameClient.plane,
            Camera.cameraX,
            Camera.cameraY,
            Camera.cameraZ,
            Camera.yaw & 2047,
            Camera.pitch & 2047,
            GameClient.loadStage,
            GameClient.processingMap,
            clearNanos / 1000000.0D,
            bridgeNanos / 1000000.0D,
            fboBeginNanos / 1000000.0D,
            terrainNanos / 1000000.0D,
            obmedexNanos / 1000000.0D,
            0.0D,
            waterNanos / 1000000.0D,
            terrainDrainNanos / 1000000.0D,
            outlineNanos / 1000000.0D,
            compositeNanos / 1000000.0D,
            hudNanos / 1000000.0D,
            ifaceNanos / 1000000.0D,
            cachedAreas,
            activeAreas,
            readyAreas,
            pendingAreas,
            modelCacheSize,
            modelCacheMisses,
            GameClient.presentationSummary,
            terrainSummary,
            obmedexSummary,
            waterSummary
        ));
    }

    /**
     * Decides whether this frame gets a deep-trace line and why, returning null when it does not.
     * Only frames with fboActive qualify (renderFrame passes postProcessingPath), and only when
     * SeasonHelper is ready and the obmedex.deepFrameTrace property is true. Thresholds are read
     * from system properties on every call.
     */
    public final String deepTraceReason(long totalNanos, long nowMs, boolean fboActive)
    {
        if (fboActive)
        {
            List deviceProfiles = GlStateCache.capsSummary;
            if (SeasonHelper.isReady() && Boolean.parseBoolean(System.getProperty("obmedex.deepFrameTrace", "false")))
            {
                // With the defaults, the first 180 frames are always logged. After that, a frame
                // is "slow" at 24 ms or more, but only once per 350 ms unless it reaches 80 ms.
                // Negative settings are clamped to 0, and the slow threshold to at least 1 ms.
                int firstFrames = Math.max(0, Integer.getInteger("obmedex.deepFrameTraceFirstFrames", 180).intValue());
                long slowNanos = Math.max(1L, Long.getLong("obmedex.deepFrameTraceSlowMs", 24L).longValue()) * 1000000L;
                long extremeNanos = 80000000L;
                long minIntervalMs = Math.max(0L, Long.getLong("obmedex.deepFrameTraceIntervalMs", 350L).longValue());
                // During the first-frames phase, deepTraceFrames counts up and the last-log time
                // is still refreshed.
                if (this.deepTraceFrames < firstFrames)
                {
                    this.deepTraceFrames = this.deepTraceFrames + 1;
                    lastDebugLogNanos = nowMs;
                    return "first";
                }
                // Example with the defaults: a 30 ms frame arriving 400 ms after the last line is
                // "slow". The same frame 100 ms after is not. A 90 ms frame is "slow" regardless
                // of the interval.
                if (totalNanos >= slowNanos && (totalNanos >= extremeNanos || nowMs - lastDebugLogNanos >= minIntervalMs))
                {
                    lastDebugLogNanos = nowMs;
                    return "slow";
                }
                // A heartbeat of 0 or less disables periodic lines. With the 2500 ms default, an
                // ordinary frame logs once 2.5 s have passed since any trace line.
                long heartbeatMs = Long.getLong("obmedex.deepFrameTracePeriodicMs", 2500L).longValue();
                if (heartbeatMs > 0L && nowMs - lastDebugLogNanos >= heartbeatMs)
                {
                    lastDebugLogNanos = nowMs;
                    return "periodic";
                }
            }
        }
        return null;
    }

    /**
     * Sleeps so consecutive calls are at least one frame budget apart, for the configured
     * foreground rate. When Gdx.app is null, the timer is reset and nothing sleeps, so the next
     * call starts a fresh measurement.
     */
    public final void limitFrameRate()
    {
        if (Gdx.app == null)
        {
            lastFrameNanos = 0L;
            return;
        }
        int configuredLimit = GlStateCache.capFrameRate(GameClient.fpsSetting, GameClient.loggedIn);
        long now = System.nanoTime();
        if (lastFrameNanos != 0L)
        {
            // Expects foregroundFps to return a positive rate. At 60 fps the budget is 16,666,666
            // ns; if 10,000,000 ns have elapsed, the sleep is 6,666,666 ns, passed as 6 ms plus
            // 666,666 ns.
            long frameBudget = 1000000000L / (long) configuredLimit;
            long sleep = frameBudget - (now - lastFrameNanos);
            if (sleep > 0L)
            {
                try
                {
                    Thread.sleep(sleep / 1000000L, (int) (sleep % 1000000L));
                }
                catch (InterruptedException interruptedException)
                {
                    // Restores the interrupt flag so callers further up the stack can still see
                    // it.
                    Thread.currentThread().interrupt();
                }
            }
        }
        // Stamped after the sleep, so the next budget is measured from when this frame was
        // released.
        lastFrameNanos = System.nanoTime();
    }

    /**
     * Renders one frame. When master is non-null, it receives the stage timings of fully drawn
     * logged-in scene frames. The steps run in a fixed order: context-loss recovery, input and
     * keyboard sync, early exits for a missing or unready game and for the loading fallback, scene
     * preparation, scene drawing with composite, overlay passes, atlas uploads, statistics, and
     * finally the screenshot.
     */
    public final void renderFrame(DeviceStatusMonitor master)
    {
        long profileFrameStart = System.nanoTime();

        // GL context loss recovery: the context was recreated, so every GL object of the old one is gone.
        GLVersion previousCaps = glCaps;
        // Recovery runs only when a previous caps object exists and the current one is a different
        // object. While glCaps is still null, nothing is torn down.
        if (previousCaps != null && previousCaps != Gdx.graphics.getGLVersion())
        {
            requireGlEs3();
            Object textureLock = TerrainAtlas.textureLock;
            // The primary target reference is dropped unless keepPrimaryTarget asks to keep it;
            // either way, the target is marked not ready.
            if (!GridMath.keepPrimaryTarget)
            {
                GridMath.primaryTarget = null;
            }
            GridMath.primaryTargetReady = false;
            TerrainAtlas.requestFullReset("android-context-recreated");
            // The old context is dead, so the teardown below must not issue GL deletes.
            TerrainAtlas.skipGlDelete = true;
            try
            {
                TerrainAtlas.disposeAllCaches();
                TerrainAtlas.processPendingResets();
                TerrainAtlas.terrainPools.clearChunks("android-context-recreated");
                // Under the BakedAnimationCache class lock, the cache is reset, the sized pools
                // are disposed, and its flags return to their starting values, with maxDim set to
                // 4096.
                synchronized (BakedAnimationCache.class)
                {
                    BakedAnimationCache.reset();
                    TerrainAtlas.disposeSizedPools();
                    BakedAnimationCache.initialized = false;
                    BakedAnimationCache.gpuDisabled = false;
                    BakedAnimationCache.cpuFallback = false;
                    BakedAnimationCache.maxDim = 4096;
                }
                FaceFlags.reset();
                TerrainRenderer2.releaseRainRenderer();
                TerrainRenderer2.releaseSunResources();
                LightGrid.INSTANCE.reset();
                TerrainAtlas.deleteTexture(0, TerrainAtlas.blankTextureId);
                TerrainAtlas.deleteTexture(5, TerrainAtlas.pendingCount);
                TerrainAtlas.blankTextureId = 0;
                TerrainAtlas.pendingCount = 0;
                if (TerrainAtlas.pendingTexture != null)
                {
                    TerrainAtlas.pendingTexture.dispose();
                    TerrainAtlas.pendingTexture = null;
                }
                TerrainAtlas.pendingTextureBound = false;
            }
            finally
            {
                // Restored in finally, so a throwing teardown cannot leave GL deletes switched off
                // for the new context.
                TerrainAtlas.skipGlDelete = false;
            }
            GridMath.onContextRecreated();
            // The new caps object is stored only after teardown, so the next frame sees matching
            // caps and skips recovery.
            glCaps = Gdx.graphics.getGLVersion();
            cacheGlStrings();
            if (game != null)
            {
                // Overlay statistics are zeroed so no averages mix timings from before and after
                // the context change.
                game.statsStartMs = 0L;
                game.statsSamples.clear();
                game.statsFrames = 0;
                game.statsUploadNanos = 0L;
                game.statsWorkNanos = 0L;
                game.statsFrameNanos = 0L;
                game.statsDeltaSum = 0.0D;
                game.statsShadowDraws = 0;
                game.statsTextDrawCalls = 0;
                game.statsDrawCalls = 0;
            }
        }

        // Reset the frame statistics when the stats overlay closes.
        boolean overlayOpen = game != null && game.isStatsOverlayOpen();
        // imeFocusLast holds the previous frame's overlayOpen, so this reset fires on the frame
        // the overlay goes from open to closed.
        if (imeFocusLast && !overlayOpen)
        {
            GameClient stats = game;
            stats.statsStartMs = 0L;
            stats.statsSamples.clear();
            stats.statsFrames = 0;
            stats.statsUploadNanos = 0L;
            stats.statsWorkNanos = 0L;
            stats.statsFrameNanos = 0L;
            stats.statsDeltaSum = 0.0D;
            stats.statsShadowDraws = 0;
            stats.statsTextDrawCalls = 0;
            stats.statsDrawCalls = 0;
        }
        imeFocusLast = overlayOpen;
        // Draw calls are counted only while the overlay is open, starting from 0 each frame.
        TerrainAtlas.countDrawCalls = overlayOpen;
        TerrainAtlas.drawCallCount = 0;

        Graphics graphics = Gdx.graphics;
        // The viewport is set to the full backbuffer size before any drawing.
        GlStateCache.setViewport(0, 0, graphics.getBackBufferWidth(), graphics.getBackBufferHeight());
        int foregroundFpsLimit = GlStateCache.capFrameRate(GameClient.fpsSetting, GameClient.loggedIn);
        // The policy line prints only when the rate changes.
        if (foregroundFpsLimit != lastForegroundFps && Gdx.graphics != null)
        {
            lastForegroundFps = foregroundFpsLimit;
            System.out.println(StringUtil.builderOf(foregroundFpsLimit, "[ObmedexGraphicsPolicy] foregroundFps=", " configured=").append(GameClient.fpsSetting)
                .append(" loggedIn=").append(GameClient.loggedIn).toString());
        }
        GameClient.frameTick++;
        // The time scale is the value later read as deltaTime, multiplied by 50 and clamped to
        // 0.01..5. For example, 0.02 gives 1.0, while 0.2 would give 10 and is clamped to 5.
        GameClient.frameScale = TerrainRenderer.clamp(Gdx.graphics.getDeltaTime() * 50.0F, 0.01F, 5.0F);
        if (keyboardPending && System.currentTimeMillis() - lastKeyboardToggleMs > 250L)
        {
            keyboardPending = false;
            lastKeyboardToggleMs = System.currentTimeMillis();
        }
        ObmedexInputProcessor input = session;
        if (input != null)
        {
            // Runs the GL work the input processor's image cache queued (e.g. releases after a pause).
            input.flush();
            GameClient g = input.game;
            if (g != null)
            {
                // With focus, each changed binding whose action key is 34 to 37 presses a number
                // button (34→3, 35→4, 36→1, 37→2), but only when SeasonHelper is ready. The
                // default arm cannot be reached inside that range.
                if (g.hasFocus)
                {
                    KeyBindings.loadBindings();
                    int i = 0;
                    while (i < KeyBindings.actionCount)
                    {
                        if (KeyBindings.pendingChanged[i])
                        {
                            int code = KeyBindings.actionKeys[i];
                            if (code >= 34 && code <= 37)
                            {
                                List deviceProfiles = GlStateCache.capsSummary;
                                if (SeasonHelper.isReady())
                                {
                                    int numButton = switch (code)
                                    {
                                        case 34 -> 3;
                                        case 35 -> 4;
                                        case 36 -> 1;
                                        case 37 -> 2;
                                        default -> 0;
                                    };
                                    if (numButton > 0)
                                    {
                                        g.pressButton(numButton);
                                    }
                                }
                            }
                        }
                        i++;
                    }
                    // Outside the bank and NPC dialog, touch mode binds four direction keys.
                    // Inside either dialog, buttons 1 to 4 and keys 37 to 40 are released so
                    // nothing stays held while it is open.
                    if (!g.isBankOpen() && !g.isNpcDialogOpen())
                    {
                        if (input.androidPlatform)
                        {
                            input.bindDirection(21, 1);
                            input.bindDirection(22, 2);
                            input.bindDirection(19, 3);
                            input.bindDirection(20, 4);
                        }
                    }
                    else
                    {
                        int button = 1;
                        while (button <= 4)
                        {
                            g.releaseButton(button);
                            button++;
                        }
                        g.releaseKey(37);
                        g.releaseKey(39);
                        g.releaseKey(38);
                        g.releaseKey(40);
                    }
                }
                else
                {
                    // Losing focus unbinds everything and releases buttons 1 to 4, so no input
                    // stays pressed while unfocused.
                    KeyBindings.unbindAll(g);
                    int button = 1;
                    while (button <= 4)
                    {
                        g.releaseButton(button);
                        button++;
                    }
                }
            }
            // Keyboard handling applies only in touch mode and reads the session again.
            input = session;
            if (input.androidPlatform)
            {
                GameClient client = input.game;
                if (client != null)
                {
                    boolean loginFocus;
                    // Login focus counts only before login, when loginScreen is not 1 and a login
                    // form exists. The input field's focus takes precedence when it is active.
                    if (!GameClient.loggedIn && client.loginScreen != 1 && client.loginForm != null)
                    {
                        // The active input field is the two-step code entry of a login verification.
                        if (client.isVerificationActive())
                        {
                            loginFocus = client.verification.acceptsCode();
                        }
                        else
                        {
                            loginFocus = client.loginForm.hasFocus();
                        }
                    }
                    else
                    {
                        loginFocus = false;
                    }
                    GameClient current = input.game;
                    boolean promptOpen = current.inputDialogOpen;
                    // Any prompt, input dialog, confirmation, NPC dialog or open bank counts as a
                    // text context that needs the keyboard.
                    boolean textInputFocus = promptOpen || current.promptVisible || current.inputDialogId != 0
                        || current.isConfirmOpen() || input.game.isNpcDialogOpen() || input.game.isBankOpen();
                    boolean chatFocused = input.game.isChatFocused();
                    boolean passwordContext = input.game.isPasswordInput();
                    // While imeDebug is on, a heartbeat prints on every 50th pass.
                    if (ObmedexInputProcessor.imeDebug && ++input.imeHeartbeat % 50 == 0)
                    {
                        System.out.println("[ObmedexIME] heartbeat loginFocus=" + loginFocus + " prompt=" + input.game.promptVisible + " inputDialog=" + input.game.inputDialogId + " chat=" + chatFocused + " visible=" + ObmedexRuntime.postPending);
                    }
                    if (textInputFocus)
                    {
                        GameClient prompted = input.game;
                        prompted.keyboardDismissed = false;
                        input.promptOpen = promptOpen;
                        // The keyboard is shown once per context, and again only when the dialog
                        // id or password mode changes, never on every frame. When the keyboard is
                        // suppressed, the show is skipped but the context is still recorded.
                        if (!input.promptKeyboardShown || input.promptDialogId != prompted.inputDialogId || input.promptPassword != passwordContext)
                        {
                            input.promptKeyboardShown = true;
                            input.promptDialogId = prompted.inputDialogId;
                            input.promptPassword = passwordContext;
                            if (!prompted.isKeyboardSuppressed())
                            {
                                System.out.println("[ObmedexIME] prompt open -> show keyboard");
                                if (passwordContext)
                                {
                                    ObmedexRuntime.postMessage(input.game.currentInputText(), true);
                                }
                                else
                                {
                                    ObmedexRuntime.postMessage(input.game.currentInputText(), false);
                                }
                            }
                        }
                    }
                    else
                    {
                        // Leaving the context resets the recorded prompt state, so the next prompt
                        // shows the keyboard again.
                        if (input.promptKeyboardShown)
                        {
                            input.promptKeyboardShown = false;
                            input.promptDialogId = -1;
                            input.promptPassword = false;
                            input.promptOpen = false;
                        }
                        // Login and chat fields keep their own keyboard, so it is hidden only when
                        // neither has focus.
                        if (!loginFocus && !chatFocused && ObmedexRuntime.postPending)
                        {
                            System.out.println("[ObmedexIME] left focused text context -> hide keyboard");
                            ObmedexRuntime.notifyUiThread();
                        }
                    }
                }
            }
        }
        // Without a game, only a black clear is drawn; 16384 | 256 | 1024 are the GLES20 colour,
        // depth and stencil buffer bits.
        if (game == null)
        {
            GLES20.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_STENCIL_BUFFER_BIT);
            return;
        }
        WaterRenderer.beginFrame();
        // An unready game gets the loading screen, and a pending screenshot is still taken.
        if (!game.ready)
        {
            GLES20.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_STENCIL_BUFFER_BIT);
            renderLoadingScreen();
            takeRequestedScreenshot();
            return;
        }
        long t0Prepare = System.nanoTime();
        // The span is released in finally, even if prepareFrame throws.
        DeviceStatusMonitor prepareSpan = SeasonHelper.providerFor("Obmedex.prepareFrame");
        try {
            game.prepareFrame();
        } finally {
            SeasonHelper.release(prepareSpan);
        }
        long prepareNanos = System.nanoTime() - t0Prepare;
        // postProcessingPath marks a logged-in, visible scene. scenePath also includes the loading
        // screen, and it decides whether the world is prepared and drawn.
        boolean postProcessingPath = GameClient.loggedIn && GameClient.isSceneVisible();
        boolean loadingPath = GameClient.isLoadingScreenVisible();
        boolean scenePath = postProcessingPath || loadingPath;
        int clearColor;
        // Loading scenes clear to a fixed colour; otherwise the sky colour is updated first and
        // then used.
        if (loadingPath)
        {
            clearColor = 8900331;
        }
        else
        {
            GridMath.updateSkyColor();
            clearColor = GridMath.skyColor;
        }
        long clearStart = System.nanoTime();
        if (scenePath)
        {
            // Channels are unpacked from 0xRRGGBB; for example, 0x336699 gives 0.2, 0.4 and 0.6.
            GLES20.glClearColor((float) (clearColor >> 16 & 255) / 255.0F, (float) (clearColor >> 8 & 255) / 255.0F, (float) (clearColor & 255) / 255.0F, 1.0F);
        }
        else
        {
            GLES20.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
        }
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_STENCIL_BUFFER_BIT);
        long clearEnd = System.nanoTime();
        long clearNanos = clearEnd - clearStart;
        frameIndex++;
        // Generation's per-frame upload budget are reset once for each new frameIndex, recording
        // the current frame tick.
        if (frameIndex != Generation.uploadBudgetTick)
        {
            Generation.uploadBudgetTick = frameIndex;
            Generation.uploadBudgetFrame = GameClient.frameTick;
            Generation.uploadBudgetUsed = 0;
        }
        // The heartbeat prints on frames 1, 501, 1001 and so on.
        if (deepFrameTraceEnabled && (frameIndex % 500L) == 1L)
        {
            System.out.println("[ObmedexGdxBridge] heartbeat render#" + frameIndex);
        }
        // Only the presence of OBMEDEX_LOADGL_FORCE matters, not its value.
        int forceLoadGl = System.getenv("OBMEDEX_LOADGL_FORCE") != null ? 1 : 0;
        boolean loadGlFallbackPath;
        // With loadGlFallback on, the loading screen replaces the frame when forced or before
        // login, map load and world readiness. After any of those, it applies only to a logged-in
        // frame without a visible scene.
        if (GlStateCache.loadGlFallback)
        {
            if (game != null)
            {
                if (forceLoadGl == 0 && (GameClient.loggedIn || GameClient.mapLoaded || GameClient.worldReady))
                {
                    loadGlFallbackPath = GameClient.loggedIn && !scenePath;
                }
                else
                {
                    loadGlFallbackPath = true;
                }
            }
            else
            {
                loadGlFallbackPath = false;
            }
        }
        else
        {
            loadGlFallbackPath = false;
        }
        if (loadGlFallbackPath)
        {
            renderLoadingScreen();
            takeRequestedScreenshot();
            return;
        }
        // Panel models are prepared once, on the first frame that has an inventory panel;
        // overlayPanel is optional.
        if (!modelsPrepared && game.inventoryPanel != null)
        {
            modelsPrepared = true;
            game.mainPanel.prepareModels();
            game.sidePanel.prepareModels();
            game.inventoryPanel.prepareModels();
            if (game.overlayPanel != null)
            {
                game.overlayPanel.prepareModels();
            }
        }
        // profileScene only decides whether scene-preparation timestamps are taken.
        boolean profileScene = master != null && postProcessingPath;
        long sceneFlushEnd;
        long shadowNanos;
        long sceneTargetsEnd;
        if (scenePath) {
            DeviceStatusMonitor sSpan = SeasonHelper.providerFor("Obmedex.sceneTargets");
            try {
                int frameTick = GameClient.frameTick;
                // Preparation order matters: pending resets, pool frame start, pending mesh flush,
                // area refresh and registry flush all come before TerrainRenderer.beginFrame.
                // GridMath then prepares the scene, with draws flushed even if it throws, followed
                // by TerrainRenderer and the water targets.
                TerrainAtlas.processPendingResets();
                RenderStats registry = TerrainAtlas.sceneRegistry;
                TerrainAtlas.terrainPools.update(frameTick);
                CachedTerrainMesh.maintain();
                StaticAreaMesh.maintain();
                registry.sweepTimeouts();
                TerrainRenderer.beginFrame();
                sceneFlushEnd = profileScene ? System.nanoTime() : 0L;
                try {
                    GridMath.prepareScene(game);
                } finally {
                    TerrainAtlas.flushDraws();
                }
                TerrainRenderer.prepare(game);
                if (profileScene)
                {
                    // Shadow time counts only if GridMath stamped it with this frame's tick; a
                    // value left from an earlier frame reads as 0.
                    shadowNanos = GridMath.frameStamp == GameClient.frameTick ? GridMath.shadowNanos : 0L;
                    sceneTargetsEnd = System.nanoTime();
                }
                else
                {
                    shadowNanos = 0L;
                    sceneTargetsEnd = 0L;
                }
                // Nested spans are opened only when the enclosing span exists.
                DeviceStatusMonitor mSpan = sSpan == null
                    ? null
                    : SeasonHelper.providerFor("Obmedex.waterTargets");
                try {
                    WaterRenderer.prepareTargets(game);
                } finally {
                    SeasonHelper.release(mSpan);
                }
            } finally {
                SeasonHelper.release(sSpan);
            }
        } else {
            // Without a scene, the interface queued by prepareFrame is published here.
            TerrainAtlas.flushDraws();
            sceneFlushEnd = 0L;
            shadowNanos = 0L;
            sceneTargetsEnd = 0L;
        }
        long postStart = System.nanoTime();
        // sceneScale is used only when enabled. It counts as scaled only below 0.999, which leaves
        // room for float rounding near 1.0.
        float sceneScale = GlStateCache.batchDraws ? GlStateCache.defaultAlpha : 1.0F;
        // Post-processing is requested only for scenes that are scaled, zoomed above 1, or have
        // ShadowMap entries, a screen fade or active effects. prepare may still refuse, which
        // leaves postProcessActive false.
        boolean requestPostProcess = scenePath && (sceneScale < 0.999F || GameClient.zoomLevel > 1 || ShadowMap.getCascadeCount() > 0 || GameClient.screenFade > 0 || GameClient.activeEffectCount() > 0);
        boolean postProcessActive = requestPostProcess && postProcess.prepare(clearColor, sceneScale);
        // When post-processing is not requested, buffers are freed and sizes zeroed on every such
        // frame, so an unused target holds no buffers.
        if (!requestPostProcess)
        {
            if (postProcess.sceneBuffer != null || postProcess.resolveBuffer != null)
            {
                postProcess.disposeBuffers();
                postProcess.disposeTextures();
            }
            postProcess.width = 0;
            postProcess.height = 0;
            postProcess.scaledWidth = 0;
            postProcess.scaledHeight = 0;
            postProcess.boundTarget = -1;
        }
        long postEnd = System.nanoTime();
        long postPrepareNanos = postEnd - postStart;
        // Published for the draw calls below and always reset to false in the outer finally.
        GameClient.postProcessActive = postProcessActive;
        DeviceStatusMonitor cSpan = scenePath ? SeasonHelper.providerFor("Obmedex.drawWorld") : null;
        boolean sceneDrawn;
        long terrainNanos;
        long obmedexNanos;
        long waterNanos;
        long terrainDrainNanos;
        long outlineNanos;
        long compositeNanos;
        try
        {
            if (scenePath) {
                try {
                    long terrainStart = System.nanoTime();
                    // Timestamps split the draw into terrain, opaque entities, water surface,
                    // translucents, registry flush and outlines.
                    GridMath.drawTerrain(game);
                    long terrainEnd = System.nanoTime();
                    TerrainRenderer.drawOpaque(game);
                    long opaqueEnd = System.nanoTime();
                    DeviceStatusMonitor eSpan = cSpan == null
                        ? null
                        : SeasonHelper.providerFor("Obmedex.waterSurface");
                    try {
                        WaterRenderer.drawSurface(game);
                    } finally {
                        SeasonHelper.release(eSpan);
                    }
                    long translucentStart = System.nanoTime();
                    TerrainRenderer.drawTranslucent(game);
                    // The sea scene's weather, then its ship markers (shots and bursts), over the translucent pass.
                    TerrainRenderer2.renderSquallAtmosphere(GridMath.projection, GameClient.activeScene);
                    int markers = shipMarkers.update(GameClient.shipWorld, GameClient.activeScene);
                    ParticleRenderer particles = TerrainRenderer.particleRenderer;
                    if (markers > 0 && particles.initialize()) {
                        shipMarkers.copyVertices(particles.vertexData);
                        particles.render(GridMath.view, GridMath.perspective, null, GridMath.textureProperties, markers);
                    }
                    long translucentEnd = System.nanoTime();
                    TerrainAtlas.sceneRegistry.sweepTimeouts();
                    long outlineStart = System.nanoTime();
                    if (postProcessActive)
                    {
                        // end() on the scene buffer is called once while buffersReady is true and
                        // sceneBound is not yet set; setting sceneBound stops repeats in later
                        // frames.
                        if (postProcess.buffersReady && !postProcess.sceneBound)
                        {
                            GlFrameBuffer sceneBuffer = postProcess.sceneBuffer;
                            if (sceneBuffer != null)
                            {
                                sceneBuffer.end();
                                postProcess.sceneBound = true;
                            }
                        }
                    }
                    // The outline pass needs an active post-process, outline targets and a
                    // successfully started pass.
                    if (postProcessActive && TerrainRenderer.hasOutlineTargets() && postProcess.beginOutlinePass())
                    {
                        boolean outlinesDrawn = false;
                        try
                        {
                            outlinesDrawn = TerrainRenderer.drawOutlines();
                        }
                        finally
                        {
                            // Leave the outline target whether or not the outline pass succeeded.
                            SceneScaler target = postProcess;
                            GlFrameBuffer outlineBuffer = target.outlineBuffer;
                            // If drawOutlines throws, outlinesDrawn is still false when recorded,
                            // and the throwable then reaches the draw-failure catch.
                            if (outlineBuffer == null)
                            {
                                target.outlinesDrawn = false;
                            }
                            else
                            {
                                outlineBuffer.end();
                                target.outlinesDrawn = outlinesDrawn;
                            }
                        }
                    }
                    long outlineEnd = System.nanoTime();
                    terrainNanos = terrainEnd - terrainStart;
                    // Example relative to a terrain start of 0: terrain ends at 4 ms, opaque at 7
                    // ms, and translucents run from 8 to 10 ms. That gives terrain 4, obmedex 3 + 2
                    // = 5, and water 1.
                    obmedexNanos = translucentEnd - translucentStart + (opaqueEnd - terrainEnd);
                    waterNanos = translucentStart - opaqueEnd;
                    // terrainDrain is the registry flush; outline covers the scene bind and the
                    // outline pass.
                    terrainDrainNanos = outlineStart - translucentEnd;
                    outlineNanos = outlineEnd - outlineStart;
                    if (postProcessingPath)
                    {
                        sumTerrainNanos += terrainNanos;
                        sumEntityNanos += obmedexNanos;
                        // The translucent sum takes everything after the opaque draw: water,
                        // translucents, flush and outlines.
                        sumTranslucentNanos = outlineEnd - opaqueEnd + sumTranslucentNanos;
                    }
                    sceneDrawn = true;
                }
                catch (Throwable drawFailure)
                {
                    // A failing scene draw is printed and its timings zeroed; the frame still
                    // composites and draws the overlay.
                    drawFailure.printStackTrace();
                    terrainNanos = 0L;
                    sceneDrawn = false;
                    terrainDrainNanos = 0L;
                    waterNanos = 0L;
                    outlineNanos = 0L;
                    obmedexNanos = 0L;
                }
            }
            else
            {
                sceneDrawn = false;
                terrainNanos = 0L;
                waterNanos = 0L;
                terrainDrainNanos = 0L;
                outlineNanos = 0L;
                obmedexNanos = 0L;
            }
            if (postProcessActive)
            {
                long compositeStart = System.nanoTime();
                DeviceStatusMonitor dSpan = cSpan == null
                    ? null
                    : SeasonHelper.providerFor("Obmedex.sceneComposite");
                try {
                    postProcess.composite();
                } finally {
                    SeasonHelper.release(dSpan);
                }
                compositeNanos = System.nanoTime() - compositeStart;
            } else {
                compositeNanos = 0L;
            }
        }
        finally
        {
            // Cleared even if composite throws.
            GameClient.postProcessActive = false;
            SeasonHelper.release(cSpan);
        }
        if (scenePath) {
            long atlasGeneration;
            // Queues are cleared and the atlas generation read under textureLock, which is
            // released before StaticAreaMesh.lock is taken, so the two locks are never held together
            // here.
            synchronized (TerrainAtlas.textureLock) {
                TerrainAtlas.clearQueues();
                atlasGeneration = TerrainAtlas.atlasGeneration;
            }
            synchronized (StaticAreaMesh.lock) {
                // Taking the max keeps retireThreshold from moving backwards.
                StaticAreaMesh.retireThreshold = Math.max(StaticAreaMesh.retireThreshold, atlasGeneration);
                // Under the area lock, the ready list is replaced, every node commits, and then
                // releaseRetired runs.
                StaticAreaMesh.lastDeferredList = new ArrayList<>(0);
                Iterator it = StaticAreaMesh.areaMap.values();
                while (it.hasNext()) {
                    SceneNode node = (SceneNode) it.next();
                    if (node != null) {
                        node.commit();
                    }
                }
                StaticAreaMesh.releaseRetired();
            }
        }
        int frameWidth = UiScale.toLogical(Gdx.graphics.getBackBufferWidth());
        int frameHeight = UiScale.toLogical(Gdx.graphics.getBackBufferHeight());
        // The camera is rebuilt only when the logical size changes. For 1280×720 with the zoom
        // read from ortho.m at 1, the position becomes (640, 360, 0) with width 1280 and height
        // 720.
        if (lastWidth != frameWidth || lastHeight != frameHeight)
        {
            // Orthographic projection over the whole logical screen, y pointing up.
            OrthographicCamera ortho = camera;
            float width = frameWidth;
            float height = frameHeight;
            Vector3 direction = ortho.direction;
            ortho.up.set(0.0F, 1.0F, 0.0F);
            direction.set(0.0F, 0.0F, -1.0F);
            float zoom = ortho.zoom;
            ortho.position.set(zoom * width / 2.0F, zoom * height / 2.0F, 0.0F);
            ortho.viewportWidth = width;
            ortho.viewportHeight = height;
            ortho.update();
            lastWidth = frameWidth;
            lastHeight = frameHeight;
        }
        long spritesStart = System.nanoTime();
        // drawCallsBefore is taken before the sprite pass, so textDrawCalls covers sprites,
        // interface models and text together.
        int drawCallsBefore = overlayOpen ? TerrainAtlas.drawCallCount : 0;
        // Depth is cleared so overlay sprites are not hidden by world depth; culling and scissor
        // are off for both passes.
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
        GLES20.glDepthMask(true);
        GLES20.glDepthRangef(0.0F, 1.0F);
        GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT);
        // Each drawQueued pass sits between begin and end, and end runs in finally even if drawing
        // throws.
        spriteBatch.begin(camera.combined, frameWidth, frameHeight);
        DeviceStatusMonitor hSpan = SeasonHelper.providerFor("Obmedex.drawSprites");
        try {
            TerrainAtlas.drawQueued(spriteBatch, frameHeight, false);
        } finally {
            SeasonHelper.release(hSpan);
            spriteBatch.end();
        }
        long spritesEnd = System.nanoTime();
        long ifaceStart = System.nanoTime();
        DeviceStatusMonitor iSpan = SeasonHelper.providerFor("Obmedex.drawInterfaceModels");
        try {
            // Model failures are printed and swallowed so the text pass and uploads still run.
            ListEntry.drawQueuedModels();
        } catch (Throwable modelFailure) {
            modelFailure.printStackTrace();
        } finally {
            SeasonHelper.release(iSpan);
        }
        boolean profileOverlay = master != null && postProcessingPath && sceneDrawn;
        long modelsEnd;
        if (profileOverlay) {
            modelsEnd = System.nanoTime();
        } else {
            modelsEnd = 0L;
        }
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        // The text pass runs with depth testing off, after the models.
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        spriteBatch.begin(camera.combined, frameWidth, frameHeight);
        DeviceStatusMonitor tSpan = SeasonHelper.providerFor("Obmedex.drawText");
        try {
            TerrainAtlas.drawQueued(spriteBatch, frameHeight, true);
        } finally {
            SeasonHelper.release(tSpan);
            spriteBatch.end();
        }
        long textEnd = System.nanoTime();
        int textDrawCalls = overlayOpen ? TerrainAtlas.drawCallCount - drawCallsBefore : 0;
        DeviceStatusMonitor uSpan = SeasonHelper.providerFor("Obmedex.uploadTextures");
        try {
            // Floor and wall atlases are uploaded after all drawing, and this time is reported as
            // upload time.
            for (Generation floorAtlas : TerrainAtlas.floorAtlases)
            {
                floorAtlas.processPending();
            }
            TerrainAtlas.wallFirstAtlas.processPending();
            TerrainAtlas.wallSecondAtlas.processPending();
        } finally {
            SeasonHelper.release(uSpan);
        }
        // hud is the sprite pass; iface spans the models and the text.
        long hudNanos = spritesEnd - spritesStart;
        long ifaceNanos = textEnd - ifaceStart;
        long frameEnd = System.nanoTime();

        // Frame statistics shown by the stats overlay.
        if (overlayOpen && postProcessingPath && sceneDrawn)
        {
            GameClient gm = game;
            long frameNanos = frameEnd - profileFrameStart;
            float deltaTime = Gdx.graphics.getDeltaTime();
            long workNanos = hudNanos + ifaceNanos;
            long uploadNanos = frameEnd - textEnd;
            int drawCalls = TerrainAtlas.drawCallCount;
            // Shadow draws count only when stamped with this frame's tick.
            int shadowDraws = GridMath.frameStamp == GameClient.frameTick ? GridMath.shadowDraws : 0;
            gm.statsFrames++;
            gm.statsFrameNanos += frameNanos;
            // Only finite, positive deltas are summed, so a zero or NaN delta does not skew the
            // average.
            if (Float.isFinite(deltaTime) && deltaTime > 0.0F)
            {
                gm.statsDeltaSum += (double) deltaTime;
            }
            gm.statsWorkNanos += workNanos;
            gm.statsUploadNanos += uploadNanos;
            gm.statsDrawCalls += drawCalls;
            gm.statsTextDrawCalls += textDrawCalls;
            gm.statsShadowDraws += shadowDraws;
        }

        if (postProcessingPath)
        {
            // Logged-in scene frames finish GridMath's frame and feed the rolling sums.
            GridMath.finishFrame();
            sumHudNanos += hudNanos;
            sumInterfaceNanos += ifaceNanos;
            long deepTotalNanos = frameEnd - profileFrameStart;
            sumFrameNanos += deepTotalNanos;
            // Deep tracing is decided with wall-clock milliseconds, with postProcessingPath passed
            // as the fboActive flag.
            String deepTraceReason = deepTraceReason(deepTotalNanos, System.currentTimeMillis(), postProcessingPath);
            if (deepTraceReason != null)
            {
                logFrameProfile(deepTraceReason, deepTotalNanos, scenePath, postProcessActive, loadGlFallbackPath, clearColor, clearNanos, prepareNanos, postPrepareNanos, terrainNanos, obmedexNanos, waterNanos, terrainDrainNanos, outlineNanos, compositeNanos, hudNanos, ifaceNanos);
            }
            profiledFrameCount++;
            if (profiledFrameCount >= 128)
            {
                if (deepFrameTraceEnabled)
                {
                    // The divisor n × 1e6 turns summed nanoseconds into mean milliseconds; 128
                    // frames summing 2,048,000,000 ns print 16.0.
                    double divisor = profiledFrameCount * 1e6;
                    System.out.println(String.format(Locale.US, "[FRAMEPROF] n=%d fps=%d render-total=%.1fms | terrain=%.1f entities=%.1f transl=%.1f iface=%.1f hud=%.1f (avg ms/frame)",
                        profiledFrameCount,
                        Gdx.graphics.getFramesPerSecond(),
                        sumFrameNanos / divisor,
                        sumTerrainNanos / divisor,
                        sumEntityNanos / divisor,
                        sumTranslucentNanos / divisor,
                        sumInterfaceNanos / divisor,
                        sumHudNanos / divisor));
                }
                // The sums reset every 128 frames, whether or not the averages were printed.
                sumFrameNanos = 0;
                sumHudNanos = 0;
                sumInterfaceNanos = 0;
                sumTranslucentNanos = 0;
                sumEntityNanos = 0;
                sumTerrainNanos = 0;
                profiledFrameCount = 0;
            }
        }
        // Taken after all drawing and uploads, so the capture holds the finished frame.
        takeRequestedScreenshot();
        if (profileOverlay)
        {
            // recordFrame gets prepare, post setup since the clear, scene draw without water,
            // water, composite, overlay and upload. recordSceneTargets gets scene preparation
            // split with shadow time removed. recordOverlay gets sprites, models and text.
            master.recordFrame(prepareNanos, postEnd - clearEnd, terrainNanos + obmedexNanos + terrainDrainNanos + outlineNanos, waterNanos, compositeNanos, hudNanos + ifaceNanos, frameEnd - textEnd);
            master.recordSceneTargets(sceneFlushEnd - clearEnd, sceneTargetsEnd - sceneFlushEnd - shadowNanos, shadowNanos, postStart - sceneTargetsEnd, postPrepareNanos);
            master.recordOverlay(hudNanos, modelsEnd - ifaceStart, textEnd - modelsEnd);
        }
    }

    /**
     * Draws the loading screen through a delegate created lazily with argument 3, kept until
     * fullShutdown drops it. Failures are printed and swallowed, so a broken loading screen never
     * ends the frame. The first drawn frame is logged with the window size and loading progress.
     */
    public final void renderLoadingScreen()
    {
        if (loadingRenderer == null)
        {
            loadingRenderer = new AppServices(3);
        }
        try
        {
            Graphics graphics = Gdx.graphics;
            loadingRenderer.drawLoadingScreen(spriteBatch, graphics.getBackBufferWidth(), graphics.getBackBufferHeight());
            // loadingFrames counts successful draws; only the first is logged.
            if (++loadingFrames == 1L) {
                System.out.println("[ObmedexGdxBridge] GL LOADING SCREEN active win=" + Gdx.graphics.getBackBufferWidth() + "x" + Gdx.graphics.getBackBufferHeight() + " perc=" + GameClient.loadingPercent + " text='" + GameClient.loadingText + "'");
            }
        }
        catch (Throwable throwable)
        {
            System.out.println("[ObmedexGdxBridge] GL LOADING SCREEN render FAILED:");
            throwable.printStackTrace();
        }

    }

    /**
     * Reads the backbuffer into a pixmap, flips it vertically and writes a PNG named by the
     * current time into the screenshots folder under the storage directory, creating the folder if
     * it is missing. It throws on a non-positive size, and on any later failure it releases what
     * it created and rethrows, leaving reporting to takeRequestedScreenshot.
     */
    public final void captureScreenshot()
    {
        Graphics graphics = Gdx.graphics;
        int w = graphics.getBackBufferWidth();
        int h = graphics.getBackBufferHeight();
        if (w <= 0 || h <= 0) throw new IllegalStateException(StringUtil.format(w, h, "Invalid backbuffer size ", "x"));
        String fileName = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date()) + ".png";
        String directory = new File(SystemInfo.getObmedexDirPath(), "screenshots").getAbsolutePath();
        FileHandle dirHandle = Gdx.files.absolute(directory);
        if (!dirHandle.exists())
        {
            dirHandle.mkdirs();
        }
        FileHandle file = dirHandle.child(fileName);
        Pixmap captured = null;
        Pixmap flipped = null;
        Pixmap pm;
        try
        {
            // A pack alignment of 1 makes glReadPixels write rows with no padding, whatever the
            // width.
            GLES20.glPixelStorei(GLES20.GL_PACK_ALIGNMENT, 1);
            pm = new Pixmap(w, h, Pixmap.Format.RGBA8888);
            ByteBuffer buf = pm.getPixels();
            GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf);
            captured = pm;
            // GL captures bottom-up; flip rows so the saved PNG is right-side-up.
            flipped = new Pixmap(w, h, pm.getFormat());
            // Row y is written to row h - 1 - y; with h = 720, row 0 lands on row 719 and row 719
            // on row 0.
            for (int y = 0; y < h; y++)
            {
                for (int x = 0; x < w; x++)
                {
                    int px = pm.getPixel(x, y);
                    flipped.drawPixel(x, h - 1 - y, px);
                }
            }
            PixmapIO.writePNG(file, flipped);
        }
        catch (Throwable throwable)
        {
            // Releases whichever pixmaps exist before rethrowing.
            if (captured != null) captured.dispose();
            if (flipped != null) flipped.dispose();
            throw throwable;
        }
        // Both pixmaps are released once the file has been written.
        pm.dispose();
        flipped.dispose();
        if (game != null)
        {
            game.showMessage("Screenshot taken: " + file.path());
        }
        System.out.println("[ObmedexGdxBridge] screenshot taken: " + file.path());
    }
}
