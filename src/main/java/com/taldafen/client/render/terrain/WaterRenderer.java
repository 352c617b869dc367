package com.taldafen.client.render.terrain;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.math.Matrix3;
import com.badlogic.gdx.math.Matrix4;
import com.taldafen.client.model.Client;
import com.taldafen.client.proc.WorldController;

import java.util.Locale;

/**
 * Shared water surface orchestrator.
 *
 * <p><b>Modes:</b></p>
 * <pre>
 *   off       quality 0: nothing is drawn
 *   surface   quality 1: single surface draw pass, neutral samplers
 *   fbo       quality 2+: reflection, refraction and depth FBOs are
 *             rendered first on the same frame, then their colour
 *             textures are bound while drawing the water surface.
 * </pre>
 */
public final class WaterRenderer {

    private static final WaterAreaRegistry registry = new WaterAreaRegistry();
    private static WaterShader shader;
    private static WaterFbo fbo;
    // Pre-allocated matrices to avoid GC pressure.
    private static final Matrix4 view = new Matrix4();
    private static final Matrix4 proj = new Matrix4();
    private static final Matrix4 model = new Matrix4();
    private static final Matrix3 identNormal = new Matrix3();
    private static final Matrix4 reflectVp = new Matrix4();
    /** Track rebuild state to avoid re-logging every frame. */
    private static long lastLoggedBase = -1L;
    private static int  lastProbeState = -1;       // cells<<3 | hasShaderBit<<2 | wq
    /** Log reflection pass state once per region. */
    private static long lastReflectLoggedBase = -1L;
    /** Current water surface Y position (from the nearest surface's area average). */
    private static float currentWaterSurfaceY = 0f;
    private static long lastSlowWaterProfileMs;
    /**
     * Both fields are written by requestSceneClear and consumed at the start of render. Being
     * volatile makes those writes visible across threads.
     */
    private static volatile boolean sceneClearRequested;
    private static volatile String sceneClearReason;

    private WaterRenderer() {}

    public static WaterAreaRegistry registry() {
        return registry;
    }

    /**
     * Clears the scene water flags immediately and schedules the surface meshes
     * to be disposed at the start of the next render call.
     */
    public static void requestSceneClear(String reason) {
        String cleanReason = (reason == null || reason.isEmpty()) ? "unknown" : reason;
        // Flags are cleared at once. Mesh disposal is deferred to drainSceneClearRequest inside
        // render.
        registry.clearSceneFlags();
        sceneClearReason = cleanReason;
        // The flag is set after the reason, so a reader that sees true also sees the reason.
        sceneClearRequested = true;
    }

    private static void drainSceneClearRequest() {
        if (!sceneClearRequested) {
            return;
        }
        String reason = sceneClearReason;
        sceneClearRequested = false;
        sceneClearReason = null;
        int disposedSurfaces = registry.clearSurfaceMeshes();
        // Resetting the keys to -1 makes the next render treat the region as changed, so it
        // rebuilds the surfaces and logs again.
        lastLoggedBase = -1L;
        lastProbeState = -1;
        lastReflectLoggedBase = -1L;
        System.out.println("[WaterProbe] clear source=" + reason +
            " disposedSurfaces=" + disposedSurfaces +
            " flaggedWaterCellsNow=" + registry.flaggedCellCount());
    }

    /**
     * Per-frame water render entry point.
     *
     * <p>The mode is selected here, every frame, based on the
     * live {@code Client.waterReflectionQuality} setting. Flipping the
     * setting takes effect on the next frame with no restart.</p>
     */
    public static void render(Client client) {
        // The clear is drained before the null check, so a pending clear still runs when client is
        // null.
        drainSceneClearRequest();
        long profileStart = System.nanoTime();
        long profileProbeRebuild = 0L;
        long profileSurfaceRebuild = 0L;
        long profileShader = 0L;
        long profileFboEnsure = 0L;
        long profileView = 0L;
        long profileNearest = 0L;
        long profileFboPasses = 0L;
        long profileSurfaceSetup = 0L;
        long profileSurfaceBuild = 0L;
        long profileSurfaceDraw = 0L;
        int profileBuiltSurfaces = 0;
        int profileDrawnSurfaces = 0;
        if (client == null) return;

        // ── Debug probe: when the region or the water probe state changes,
        // rebuild the surfaces and print a one-line summary.
        long baseKey = ((long) Client.baseX << 20) | (long) (Client.baseY & 0xFFFFF);
        int flagged = registry.flaggedCellCount();
        boolean hasShader = Client.waterReflectionQuality > 0;
        // Example: 10 flagged cells at quality 2 give (10 << 3) | 4 | 2 = 86. Only the low two
        // bits of quality take part.
        int probeState = (flagged << 3) | (hasShader ? 4 : 0) | (Client.waterReflectionQuality & 0x3);
        if (baseKey != lastLoggedBase || probeState != lastProbeState) {
            lastLoggedBase = baseKey;
            lastProbeState = probeState;
            long profileStep = System.nanoTime();
            registry.rebuildSurfaces(Client.baseX, Client.baseY);
            profileProbeRebuild += System.nanoTime() - profileStep;
            System.out.println("[WaterProbe] region base=(" + Client.baseX + "," + Client.baseY + ") "
                    + "flaggedWaterCells=" + registry.flaggedCellCount() + " "
                    + "surfaces=" + registry.surfaces().size() + " "
                    + "hasVisibleWater=" + registry.hasVisibleWater() + " "
                    + "waterEnabled=" + hasShader + " "
                    + "waterQuality=" + Client.waterReflectionQuality
                    + " | " + WaterAreaRegistry.scanDiag());
        }

        // 1. Fast-path: nothing to render at all.
        int quality = Client.waterReflectionQuality;
        // A quality of 0 or below draws nothing, but the probe above has already run for this
        // frame.
        if (quality <= 0) return;
        WorldController wc = Client.worldController;
        if (wc == null) return;
        long profileStep = System.nanoTime();
        // This rebuild runs every frame that gets this far, and the surfaces below are drawn from
        // its result.
        registry.rebuildSurfaces(Client.baseX, Client.baseY);
        profileSurfaceRebuild += System.nanoTime() - profileStep;
        if (!registry.hasVisibleWater()) return;

        // 2. Lazy shader compile.
        if (shader == null) shader = new WaterShader();
        long profileStep1 = System.nanoTime();
        // A compile failure returns before any GL state is changed.
        if (!shader.ensureCompiled()) return;
        profileShader += System.nanoTime() - profileStep1;

        // 3. Pick surface-only or FBO mode from quality and FBO
        //    availability. If quality > 1 but FBO init failed, drop
        //    to surface-only to keep water visible.
        boolean fboActive = false;
        if (quality > 1) {
            if (fbo == null) fbo = new WaterFbo();
            long profileStep2 = System.nanoTime();
            if (fbo.ensure(quality)) {
                fboActive = true;
            } else {
                // The global setting itself is lowered, so later frames skip the FBO branch.
                // Because WaterFbo keeps its failed state, raising quality again just drops back
                // here.
                Client.waterReflectionQuality = 1;
                quality = 1;
            }
            profileFboEnsure += System.nanoTime() - profileStep2;
        }

        // 4a. Rebuild view/projection matrices.
        long profileStep2 = System.nanoTime();
        if (!TerrainRenderer.buildViewProjection(view, proj)) return;
        profileView += System.nanoTime() - profileStep2;

        // 4b. Find the nearest water surface with a valid registered height.
        WaterSurface nearest = null;
        float nearestAreaAverage = 0f;
        float nearestDist = Float.MAX_VALUE;
        float playerTileX = WorldController.getCenterX();
        float playerTileY = WorldController.getCenterY();
        profileStep2 = System.nanoTime();
        // Surfaces whose average is NaN are skipped. The strict < keeps the first surface found on
        // a distance tie.
        for (WaterSurface s : registry.surfaces()) {
            float areaAverage = s.averageRegisteredHeight(wc);
            if (Float.isNaN(areaAverage)) continue;
            float dist = s.distanceSqToTile(playerTileX, playerTileY);
            if (dist < nearestDist) {
                nearestDist = dist;
                nearest = s;
                nearestAreaAverage = areaAverage;
            }
        }
        profileNearest += System.nanoTime() - profileStep2;
        if (nearest == null) return;

        // 4c. Water plane Y: the nearest surface's area average, inverted
        // into scene Y and raised slightly.
        currentWaterSurfaceY = -nearestAreaAverage + 4f;
        // Built like baseKey but tracked separately, so this line logs once per region even when
        // the probe state changes.
        long reflectKey = ((long) Client.baseX << 20) | (long) (Client.baseY & 0xFFFFF);
        if (reflectKey != lastReflectLoggedBase) {
            lastReflectLoggedBase = reflectKey;
            System.out.println("[WaterReflect] waterSurfaceY=" + currentWaterSurfaceY
                + " empsAreaAvg=" + nearestAreaAverage
                + " camHeight=" + WorldController.camCurveZ
                + " quality=" + quality
                + " waterTex=" + nearest.overlayTextureId
                + " waterLayer=" + TerrainRenderer.worldAtlasLayerFor(nearest.overlayTextureId)
                + " waterAreaColor=#" + String.format("%06x", nearest.areaColor & 0xFFFFFF)
                + " rippleLayer=" + TerrainRenderer.worldAtlasLayerFor(826)
                + " rippleDecoded=" + TerrainRenderer.worldAtlasLayerDecoded(826)
                + " clipVar2=" + (currentWaterSurfaceY + 16f)
                + (fboActive ? " (reflection+refraction+depth passes active)" : " (surface-only quality 1)"));
        }

        // 4d. Reflection, refraction and depth FBO passes (quality 2+),
        // rendered before the water surfaces are drawn.
        if (fboActive) {
            long profileStep3 = System.nanoTime();
            // begin() saves the viewport before any FBO bind, and end() restores it after all
            // three passes. The three pairs run one after another, never nested.
            fbo.begin();
            fbo.beginReflection();
            renderSceneForWater(true);  // reflection pass
            fbo.endReflection();
            fbo.beginRefraction();
            renderSceneForWater(false); // refraction pass
            fbo.endRefraction();
            fbo.beginDepth();
            renderSceneForWaterDepth(); // depth pass
            fbo.endDepth();
            fbo.end();
            // Restore the scene scale target after the nested FBO passes.
            SceneScaleFbo.reactivateAfterNestedFbo();
            profileFboPasses += System.nanoTime() - profileStep3;
        }

        // 5. Surface pass — alpha blend with depth test against the
        //    main scene, no depth writes, back faces culled.
        long profileStep3 = System.nanoTime();
        shader.bind();
        float dt = Gdx.graphics.getDeltaTime();
        // Axes are remapped: camCurveZ feeds the shader's Y (height) and camY feeds its Z.
        float camX = WorldController.camX;
        float camY = WorldController.camCurveZ;
        float camZ = WorldController.camY;
        shader.activate(dt, quality, camX, camY, camZ);
        if (Client.myPlayer != null) {
            shader.setPlayer(Client.myPlayer.x, Client.myPlayer.planeHeight,
                             Client.myPlayer.y);
        } else {
            // Without a player, the centre tile is scaled by 128 per tile to match the units of
            // Client.myPlayer.x/y.
            shader.setPlayer(WorldController.getCenterX() * 128f, 0f, WorldController.getCenterY() * 128f);
        }
        shader.setRippleTextureLayer(TerrainRenderer.worldAtlasLayerFor(
            826));

        // Bind FBO colour textures on the water sampler units
        // (6, 7, 8), or neutral samplers without FBOs, and the
        // terrain atlas on unit 0.
        if (fboActive) {
            // fboActive means ensure() succeeded, so all three FBOs exist and every unit gets
            // bound.
            fbo.bindSamplers();
        } else {
            shader.bindNeutralWaterSamplers();
        }
        TerrainRenderer.bindWorldAtlas(0);
        profileSurfaceSetup += System.nanoTime() - profileStep3;

        Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
        Gdx.gl.glDepthFunc(GL20.GL_LEQUAL);
        // Water is depth tested against the scene but writes no depth, so blended water never
        // hides what is drawn after it.
        Gdx.gl.glDepthMask(false);
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        TerrainRenderer.enableEmpsBackFaceCull();

        for (WaterSurface surface : registry.surfaces()) {
            long profileStep4 = System.nanoTime();
            boolean alreadyBuilt = surface.isBuilt();
            // A surface that fails to build is skipped for this frame only; later frames try
            // again.
            if (!surface.build(wc)) {
                profileSurfaceBuild += System.nanoTime() - profileStep4;
                continue;
            }
            if (!alreadyBuilt && surface.isBuilt()) profileBuiltSurfaces++;
            profileSurfaceBuild += System.nanoTime() - profileStep4;
            profileStep4 = System.nanoTime();
            WaterAreaRegistry.WaterProfile p = surface.profile;
            shader.setWaveParams(p.linearWaveClock, p.waveStrength,
                p.waveSpeed, p.fresnelWeight, p.waveMovementType, p.waveU, p.waveV,
                p.foamDepth);
            shader.setReflectionDither(p.reflectionDither);
            float waterBrightness = p.waterBrightness;
            // Example: a brightness of 0.3 becomes 0.75 at light quality 0 or 1.
            if (Client.lightQuality < 2 && waterBrightness <= 0.3f && p.lowLightBoost) {
                // Low light quality boosts dark water for profiles that allow it.
                waterBrightness *= 2.5f;
            }
            shader.setWaterBrightness(waterBrightness);
            // The model matrix only translates, which is why the normal matrix below stays
            // identity.
            model.idt().translate(surface.modelX(), surface.modelY(),
                                  surface.modelZ());
            shader.setTileOffset(surface.modelX(), surface.modelZ());
            shader.setMvp(model, view, proj);
            shader.setNormalMatrix(identNormal);
            surface.render(shader.raw());
            profileSurfaceDraw += System.nanoTime() - profileStep4;
            profileDrawnSurfaces++;
        }

        // Depth mask, blending and depth test are reset unconditionally. Back-face culling is not
        // touched here.
        Gdx.gl.glDepthMask(true);
        Gdx.gl.glDisable(GL20.GL_BLEND);
        Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
        long profileTotal = System.nanoTime() - profileStart;
        // A frame is considered slow when it takes 20 ms in total, or 10 ms in the FBO passes or
        // in surface builds.
        if (profileTotal >= 20_000_000L || profileFboPasses >= 10_000_000L || profileSurfaceBuild >= 10_000_000L) {
            long nowMs = System.currentTimeMillis();
            // Rate-limit the slow-frame log unless the frame was very slow.
            if (profileTotal >= 80_000_000L || nowMs - lastSlowWaterProfileMs >= 750L) {
                lastSlowWaterProfileMs = nowMs;
                System.out.println(String.format(Locale.US,
                    "[WaterSlow] total=%.1fms q=%d fbo=%s surfaces=%d built=%d drawn=%d priority=%d prioritySrc=%d priorityCand=%d | "
                        + "probeRebuild=%.1f surfaceRebuild=%.1f shader=%.1f fboEnsure=%.1f view=%.1f nearest=%.1f fboPasses=%.1f surfaceSetup=%.1f surfaceBuild=%.1f surfaceDraw=%.1f",
                    profileTotal / 1_000_000d,
                    quality,
                    fboActive,
                    registry.surfaces().size(),
                    profileBuiltSurfaces,
                    profileDrawnSurfaces,
                    EmpsWorldRenderer.waterPriorityCount(),
                    EmpsWorldRenderer.waterPrioritySourceCount(),
                    EmpsWorldRenderer.waterPriorityCandidateCount(),
                    profileProbeRebuild / 1_000_000d,
                    profileSurfaceRebuild / 1_000_000d,
                    profileShader / 1_000_000d,
                    profileFboEnsure / 1_000_000d,
                    profileView / 1_000_000d,
                    profileNearest / 1_000_000d,
                    profileFboPasses / 1_000_000d,
                    profileSurfaceSetup / 1_000_000d,
                    profileSurfaceBuild / 1_000_000d,
                    profileSurfaceDraw / 1_000_000d));
            }
        }
    }

    /**
     * Renders the scene for the reflection or refraction FBO, clipped
     * against a plane 16 units from the water surface.
     */
    private static void renderSceneForWater(boolean reflection) {
        // The clip plane sits 16 units above the water plane Y in both passes.
        float planeOffset = currentWaterSurfaceY + 16f;

        if (reflection) {
            // Reflection pass: camera height mirrored through the water
            // plane and yaw negated; the clip plane faces downward.
            float reflectedCamY = -WorldController.camCurveZ - currentWaterSurfaceY * 2f;
            // Camera height h is mirrored about water Y w as -h - 2w; h = 600 and w = -100 give
            // -400. Yaw is negated and wrapped to 0..2047; for example, 512 gives -512 & 0x7FF =
            // 1536.
            int reflectYaw = (-WorldController.camCurveX) & 0x7FF;
            if (!TerrainRenderer.buildProjectionForCamera(reflectVp,
                    WorldController.camX, reflectedCamY, WorldController.camY,
                    reflectYaw, WorldController.camCurveY)) return;
            // The reflection plane is the refraction plane with both normal and offset negated, so
            // the two passes keep opposite sides.
            EmpsWorldRenderer.renderForWaterPass(reflectVp, 0f, -1f, 0f, -planeOffset, 0);
        } else {
            // Refraction pass: render scene below water.
            EmpsWorldRenderer.renderForWaterPass(proj, 0f, 1f, 0f, planeOffset, 0);
        }
    }

    /**
     * Depth-mode variant of {@link #renderSceneForWater} used for the depth
     * FBO pass.
     */
    private static void renderSceneForWaterDepth() {
        float planeOffset = currentWaterSurfaceY + 16f;
        // Uses the same plane and projection as the refraction pass; only the final mode argument
        // differs (1 here, 0 there).
        EmpsWorldRenderer.renderForWaterPass(proj, 0f, 1f, 0f, planeOffset, 1);
    }

    /** Release all GL resources. */
    public static void dispose() {
        // Nulling both fields makes the next render recreate them lazily.
        if (shader != null) { shader.dispose(); shader = null; }
        if (fbo != null) { fbo.dispose(); fbo = null; }
        registry.clear();
    }
}
