package com.alrevia.obmedex.client.render.terrain;

import android.opengl.GLES20;

import com.badlogic.gdx.math.Matrix4;
import config.RenderSettings;
import engine.GlShader;
import gfx.buffer.WidgetArchive;
import app.entity.Mobile;
import gfx.IndexCollector;
import gfx.IndexIterator;
import app.buffer.OffsetTable;
import gfx.VertexWriter;
import math.Vector3;
import mesh.VertexAttribute;
import maritime.MaritimeModel;
import maritime.Ship;
import snow.Particle;
import snow.ParticleEmitter;
import particles.ParticleRenderer;
import snow.SnowRenderer;
import post.RenderLock;
import scene.SceneState;
import util.Job;
import util.MathUtil;
import util.Timing;
import world.TerrainData;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Terrain render pass state and the per-frame batch draw.
 */
public abstract class TerrainRenderer {
    public static Job scheduler;
    public static int collisionCount;
    public static int particleCount;
    public static int buildCount;
    public static long lastBuildTime;
    public static volatile int transformCount;
    public static TerrainStats lastStats;
    public static int fadeCount;
    public static TerrainShader activeShader;
    public static int bakeLimit;
    public static int bakeMode;
    public static int cachedSize;
    public static int lastPlayerId;
    public static int drawBuffer;
    public static int batchAnchorX;
    public static int batchAnchorZ;
    public static volatile int currentFrame;
    public static volatile int cullCount2;
    public static long lastFrameTime;
    public static volatile long lastCameraStamp;
    public static volatile int flushCount;
    public static volatile long completedStamp;
    public static volatile int drawnCount;
    public static int nodeId;
    public static volatile int batchedCount;
    public static volatile long lastDrawStamp;
    public static volatile long lastLightKey;
    public static volatile int pruneCount;
    public static volatile long cacheBudgetStamp;
    public static volatile int cachedUnbindCount;
    public static TerrainData activeContext;
    public static int pendingNodeCount;
    public static long lastTrimTime;
    public static long lastFrameTime2;
    public static volatile int minTileX;
    public static volatile int denseCount;
    public static volatile int cacheMode;
    public static long lastFlushTime;
    public static androidx.fragment.app.H_2 fragmentHost;
    public static boolean building;
    public static volatile int batchedCount2;
    public static TerrainData terrainData;
    public static int trimTimer;
    public static volatile int minLayer;
    public static volatile int bakeLimit2;
    public static boolean active;
    public static final int[] lodTable = {0, 0, 0, 0, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 3};
    public static final int[] PALETTE_A = {13408512, 16772659, 65535, 16754785};
    public static final int[] debugColors = {11579568, 14230016, 14352296, 16776872, 52428, 16758913, 11056127};
    public static volatile int activeVersion2 = StaticAreaMesh.generation;
    public static volatile int minLayer2 = Integer.MIN_VALUE;
    public static volatile TerrainEmpty emptyBatch = new TerrainEmpty(0L, null, null, new ArrayList<>(0), new int[0]);
    public static final ArrayList batchList = new ArrayList<>(2048);
    public static final HashSet matchBA = new HashSet<>();
    public static final HashMap bufferMap = new HashMap<>();
    public static final IndexCollector bufferA = new IndexCollector();
    public static final IndexCollector tempListB = new IndexCollector();
    public static final HashSet matchAB = new HashSet<>();
    public static final HashSet matchBB = new HashSet<>();
    public static boolean enabled = true;
    public static boolean fadeInEnabled = true;
    public static long lastBuildKey = Long.MIN_VALUE;
    public static int anchorX = Integer.MIN_VALUE;
    public static int anchorY = Integer.MIN_VALUE;
    public static int anchorZ = Integer.MIN_VALUE;
    public static float maxDistance = 512.0F;
    public static final Matrix4 cameraMatrix = new Matrix4();
    public static final Matrix4 cullMatrix = new Matrix4();
    public static final VertexWriter particleBuffer = new VertexWriter(5760);
    public static final Matrix4 identityMatrix = new Matrix4();
    public static final IdentityHashMap cullKeys = new IdentityHashMap<>();
    public static final WidgetArchive particlePool = new WidgetArchive();
    public static final ParticleRenderer particleRenderer = new ParticleRenderer(TerrainRenderer.particlePool);
    public static final Vector3 particlePos = new Vector3();
    public static final Vector3 playerPosVec = new Vector3();
    public static final ArrayList scratchList = new ArrayList<>(8);
    public static final IndexCollector alphaBlendSet = new IndexCollector();
    public static final IndexCollector alphaMultSet = new IndexCollector();
    public static final IndexCollector drawBufferSet = new IndexCollector();
    public static volatile float lastBuildDelta = 1.0F;
    public static volatile int lastRowIndex = Integer.MIN_VALUE;
    public static volatile float fadeSpeed = 1.0F;
    public static int cacheVersion2 = Integer.MIN_VALUE;
    public static final Set seenEffects = Collections.newSetFromMap(new IdentityHashMap<>());
    public static int lastSelectedIdValue = -1;

    /**
     * Drains the staged frame batch and issues GL draws for terrain, particles and overlay tiles.
     *
     * @param settings active render settings; may be null
     */
    public static void renderBatch(RenderSettings settings) {
        // Stats are consumed exactly once. Clearing the field means a second call without a newly
        // staged frame returns immediately.
        TerrainStats stats = lastStats;
        lastStats = null;
        if (stats == null) {
            return;
        }
        // Stats from an older frame, a null settings object or an unready shader skip only the lit
        // terrain and emitter pass. Particles and overlays below still run.
        boolean backgroundAlive = settings != null && stats.frame == currentFrame
                && activeShader != null && activeShader.isReady();
        boolean drawTranslucentList = backgroundAlive && stats.alphaTested
                && stats.cutoutTiles != null && !stats.cutoutTiles.isEmpty();
        boolean drawEmitters = backgroundAlive && particleBuffer.count > 0;
        if (drawTranslucentList || drawEmitters) {
            long setupStart = System.nanoTime();
            activeShader.bind();
            TerrainShader shader = activeShader;
            TerrainAtlas surfaceCache = stats.atlas;
            boolean lightingEnabled = SunLighting.isEnabled();
            Matrix4 projectionMatrix = cullMatrix;
            SunLighting.apply(shader, surfaceCache, lightingEnabled, projectionMatrix);
            stats.setupTime = Timing.accumulate(setupStart, stats.setupTime);
            GLES20.glEnable(2929);
            GLES20.glDepthFunc(513);
            SunLighting.prepare();
            GLES20.glEnable(3042);
            GLES20.glBlendFunc(770, 771);
            GLES20.glDepthMask(true);
            if (drawTranslucentList) {
                activeShader.setUniform(-0.8375F, "AlphaCutOff");
                long drawStart = System.nanoTime();
                IndexCollector opaqueSet = TerrainRenderer.alphaBlendSet;
                opaqueSet.clear();
                stats.drawCalls += drawSorted(stats.cutoutTiles, activeShader, cameraMatrix, projectionMatrix,
                        opaqueSet, true, true, false, 0.0F, 0.0F, false, false);
                stats.drawTime = Timing.accumulate(drawStart, stats.drawTime);
            }
            if (drawEmitters) {
                long drawStart = System.nanoTime();
                stats.drawCalls += drawBufferPart(particleBuffer, activeShader, cameraMatrix, projectionMatrix,
                        false, stats.alphaTested ? -0.8375F : 0.01F);
                stats.drawTime = Timing.accumulate(drawStart, stats.drawTime);
            }
            // Restores the default alpha multiplier and cutoff and disables blending and depth
            // testing, so later passes start from that state.
            activeShader.setUniform(1.0F, "AlphaMult");
            activeShader.setUniform(0.01F, "AlphaCutOff");
            GLES20.glDepthMask(true);
            GLES20.glDisable(3042);
            GLES20.glDisable(2929);
        }
        long emitterCpuStart = System.nanoTime();
        if (stats.particlesEnabled) {
            if (RenderSettings.particlesEnabled && SceneState.isActive()) {
                TerrainData gameState = RenderSettings.terrain;
                if (gameState != null) {
                    int frame = currentFrame;
                    // Snow is updated at most once per frame value, even if this method runs
                    // several times in one frame.
                    if (lastSelectedIdValue != frame) {
                        lastSelectedIdValue = frame;
                        SnowRenderer.update(gameState, TerrainData.baseX, TerrainData.baseZ, fadeSpeed);
                    }
                }
            }
            TerrainChunkAsyncRef activeAsync = BufferFactory.asyncRef;
            TerrainData particleData;
            // The async chunk reference is used only while it is active for the current frame;
            // otherwise the settings terrain is used. The origin reads below follow the same rule,
            // so spawn positions match the chosen source.
            if (activeAsync.isActive(currentFrame)) {
                particleData = activeAsync.data;
            } else {
                particleData = RenderSettings.terrain;
            }
            // A different terrain source invalidates the spawned particles.
            if (TerrainRenderer.activeContext != particleData) {
                TerrainRenderer.activeContext = particleData;
                seenEffects.clear();
                TerrainRenderer.particlePool.setLimit(0);
            }
            // The cap depends on effect quality: 1 or less gives 0, 2 gives 32, 3 gives 64, and
            // anything higher gives 128. It is also 0 whenever particles are disabled.
            int particleCap;
            if (RenderSettings.particlesEnabled) {
                int mode = RenderSettings.effectQuality;
                HashSet trackedKeys = WaveRenderer.trackedKeys;
                if (mode > 1) {
                    if (mode == 2) {
                        particleCap = 32;
                    } else if (mode == 3) {
                        particleCap = 64;
                    } else {
                        particleCap = 128;
                    }
                } else {
                    particleCap = 0;
                }
            } else {
                particleCap = 0;
            }
            if (particleData != null && particleCap != 0) {
                WaveRenderer waterRenderer = particleData.waves;
                int renderResidency = currentFrame;
                TimedBatch sweep = waterRenderer.sweep(System.nanoTime() / 1000000L, renderResidency);
                // Drops remembered samples that are no longer in this sweep, so seenEffects only
                // tracks current ones and does not grow without bound.
                seenEffects.retainAll(Arrays.asList(sweep.samples));
                WidgetArchive pool = TerrainRenderer.particlePool;
                pool.setLimit(particleCap);
                int liveSpray = 0;
                // Counts spray already alive, so the cap covers both ship wakes and sample bursts.
                for (int ai = 0; ai < pool.size; ai++) {
                    if (((Particle[]) pool.items)[ai].type == ParticleEmitter.SPRAY) {
                        liveSpray++;
                    }
                }
                TerrainChunkAsyncRef reads = BufferFactory.asyncRef;
                int gridMinX;
                if (reads.isActive(currentFrame)) {
                    gridMinX = reads.originX;
                } else {
                    gridMinX = RenderSettings.originX;
                }
                int gridMinZ;
                if (reads.isActive(currentFrame)) {
                    gridMinZ = reads.originZ;
                } else {
                    gridMinZ = RenderSettings.originZ;
                }
                // Spray behind moving ships, throttled to once every 80 ms.
                MaritimeModel maritimeModel = RenderSettings.fleet;
                // 80000000 ns is 80 ms. The timestamp is refreshed only when the throttle passes.
                if (maritimeModel != null && maritimeModel.isActive()
                        && System.nanoTime() - TerrainRenderer.lastFrameTime2 > 80000000L) {
                    TerrainRenderer.lastFrameTime2 = System.nanoTime();
                    for (Ship boat : maritimeModel.getShips()) {
                        // Only ships with a speed of at least 0.35 and state 0 leave a wake.
                        if (!(boat.speed < 0.35F) && boat.state == 0) {
                            float heading = maritimeModel.heading(boat);
                            float beam = MaritimeModel.beamFor(boat.kind);
                            // The wake starts behind the ship at 3.2 beams for kind 0 and 2.5
                            // beams otherwise. A beam of 2 gives 6.4, which is then projected
                            // along the heading with sin and cos.
                            float wakeStart = (boat.kind == 0 ? 3.2F : 2.5F) * beam;
                            float shipX = maritimeModel.posX(boat);
                            double headingRad = heading;
                            float sternX = (float) Math.sin(headingRad) * wakeStart + shipX;
                            float shipZ = maritimeModel.posZ(boat);
                            float sternZ = (float) Math.cos(headingRad) * wakeStart + shipZ;
                            Mobile cameraEntity = RenderSettings.player;
                            if (cameraEntity != null) {
                                // Converts to local units by subtracting the grid origin and
                                // scaling by 128. For example, sternX 105.5 with gridMinX 100
                                // gives 704. Wakes more than 2048 units from the player on either
                                // axis are skipped.
                                float localX = (sternX - gridMinX) * 128.0F;
                                if (!(Math.abs(localX - cameraEntity.x) > 2048.0F)) {
                                    float localZ = (sternZ - gridMinZ) * 128.0F;
                                    if (!(Math.abs(localZ - RenderSettings.player.z) > 2048.0F)) {
                                        float groundY = particleData.waves.heightAt(localX, localZ, 0, gridMinX, gridMinZ);
                                        // Skips positions where the wave height lookup returns NaN
                                        // or infinity.
                                        if (Float.isFinite(groundY)) {
                                            // Two spray bursts, side -1 and side +1, are placed on
                                            // either side of the stern, offset perpendicular to
                                            // the heading by beam * 32. The loop stops early once
                                            // the cap is reached.
                                            for (int side = -1; side <= 1 && liveSpray < particleCap; side += 2) {
                                                WidgetArchive sprayPool = TerrainRenderer.particlePool;
                                                // Keeps 256 free slots below pool capacity, which
                                                // wake spray never fills.
                                                if (sprayPool.size >= sprayPool.capacity - 256) {
                                                    break;
                                                }
                                                Vector3 spawnPos = TerrainRenderer.particlePos;
                                                float sideSign = side;
                                                float spawnX = (float) Math.cos(headingRad) * sideSign * beam * 32.0F + localX;
                                                // The spawn height is the ground height minus the
                                                // wave height at the stern (scaled by 128), then 6
                                                // units lower.
                                                spawnPos.set(spawnX,
                                                        groundY - maritimeModel.waves().height(maritimeModel.time(), sternX, sternZ) * 128.0F - 6.0F,
                                                        localZ - sideSign * (float) Math.sin(headingRad) * beam * 32.0F);
                                                // Only a non-negative spawn result is counted toward
                                                // the live spray total.
                                                if (sprayPool.spawn(ParticleEmitter.SPRAY, spawnPos, 0.5F, 0) >= 0) {
                                                    liveSpray++;
                                                    collisionCount++;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                for (TerrainSample identity : sweep.samples) {
                    // Each sample spawns at most once. It must be active, on the default layer and
                    // no more than 250 ms older than the sweep time, and seenEffects.add returns
                    // false for a sample already handled.
                    if (identity.active && identity.layer == defaultLayer() && sweep.time - identity.timestamp <= 250L
                            && seenEffects.add(identity)) {
                        Vector3 spawnPos = TerrainRenderer.particlePos;
                        // Sample coordinates are shifted by the grid origin times 128 into the
                        // same local frame as the player. Samples beyond 1536 units on either axis
                        // are ignored.
                        spawnPos.set(identity.x - gridMinX * 128.0F, identity.y - 2.0F, identity.z - gridMinZ * 128.0F);
                        Mobile cameraEntity = RenderSettings.player;
                        if (cameraEntity != null && !(Math.abs(spawnPos.x - cameraEntity.x) > 1536.0F)
                                && !(Math.abs(spawnPos.z - RenderSettings.player.z) > 1536.0F)) {
                            // Burst size is strength / 24, clamped to 1..6. For example, strength
                            // 100 gives 4 particles, 0 gives 1, and 200 gives 8, which is capped
                            // to 6.
                            int denseEnd = Math.min(6, Math.max(1, (int) (identity.strength / 24.0F)));
                            int di = 0;
                            for (; di < denseEnd && liveSpray < particleCap; liveSpray++, di++) {
                                WidgetArchive snowPool = TerrainRenderer.particlePool;
                                if (snowPool.size >= snowPool.capacity - 256
                                        || snowPool.spawn(ParticleEmitter.SPRAY, TerrainRenderer.particlePos, 0.45F, 0) < 0) {
                                    break;
                                }
                            }
                        }
                    }
                }
            } else {
                TerrainRenderer.particlePool.setLimit(0);
                seenEffects.clear();
            }
            if (TerrainRenderer.particlePool.size <= 0) {
                particleCount = 0;
            } else {
                ParticleRenderer renderer = particleRenderer;
                drawn: {
                    failed: {
                        if (renderer.initialized) {
                            if (renderer.shader == null) {
                                break failed;
                            }
                        } else {
                            // Lazy one-time shader and mesh setup.
                            renderer.initialized = true;
                            if (!ParticleEmitter.loaded) {
                                ParticleEmitter.loadAll();
                            }
                            String vertexSource = ParticleRenderer.preprocess(
                                    ParticleRenderer.readResource("/assets/shaders/particle_render.vert"), false);
                            String fragmentSource = ParticleRenderer.preprocess(
                                    ParticleRenderer.readResource("/assets/shaders/particle_render.frag"), true);
                            if (vertexSource == null || fragmentSource == null) {
                                renderer.log = "particle shader source missing on classpath";
                                break failed;
                            }
                            // Pedantic mode is switched off only while the particle shader is
                            // built. The finally block restores it even if the constructor throws.
                            boolean wasPedantic = GlShader.pedantic;
                            GlShader.pedantic = false;
                            GlShader program;
                            try {
                                program = renderer.shader = new GlShader(vertexSource, fragmentSource);
                            } finally {
                                GlShader.pedantic = wasPedantic;
                            }
                            renderer.log = program.getLog();
                            GlShader compiledShader = renderer.shader;
                            if (!compiledShader.compiled) {
                                compiledShader.dispose();
                                renderer.shader = null;
                                break failed;
                            }
                            int capacity = renderer.pool.capacity;
                            renderer.mesh = BufferFactory.createMesh(false, capacity, 0,
                                    new VertexAttribute("a_pos", 32, 3), new VertexAttribute("a_color", 32, 4),
                                    new VertexAttribute("a_tex", 32, 4));
                            // The vertex array holds 11 floats per pool slot, matching the
                            // per-particle layout written below. It is sized from pool capacity,
                            // not current size.
                            renderer.vertices = new float[capacity * 11];
                            ByteBuffer buffer = ByteBuffer.allocateDirect(8);
                            buffer.order(ByteOrder.nativeOrder());
                            FloatBuffer pointSizeRange = buffer.asFloatBuffer();
                            // Reads the GL aliased point size range as two floats, which is why
                            // the buffer is 8 bytes. Index 1 is the maximum, which is clamped to
                            // 1..96.
                            GLES20.glGetFloatv(33901, pointSizeRange);
                            renderer.maxPointSize = Math.min(96.0F, Math.max(1.0F, pointSizeRange.get(1)));
                        }
                        TerrainChunkAsyncRef chunks = BufferFactory.asyncRef;
                        boolean chunksActive = chunks.isActive(currentFrame);
                        int cameraX = chunksActive ? chunks.cameraX : TerrainData.baseX;
                        int cameraZ = chunksActive ? chunks.cameraZ : TerrainData.baseZ;
                        Vector3 playerPos = TerrainRenderer.playerPosVec;
                        playerPos.set(cameraX * 128.0F, 0.0F, cameraZ * 128.0F);
                        Matrix4 viewMatrix = identityMatrix;
                        Matrix4 dstMatrix = cullMatrix;
                        double dtSeconds = fadeSpeed;
                        float lightPhase = SunLighting.time;
                        if (renderer.shader != null && renderer.mesh != null) {
                            // Age the particles and compact the live ones to the front of the pool.
                            int index = 0;
                            int alive = 0;
                            WidgetArchive livePool;
                            while (true) {
                                livePool = renderer.pool;
                                if (index >= livePool.size) {
                                    break;
                                }
                                Particle[] items = (Particle[]) livePool.items;
                                Particle particle = items[index];
                                ParticleEmitter type = particle.type;
                                if (type != null && !((particle.age += dtSeconds) >= type.lifetime)) {
                                    if (type == ParticleEmitter.SPRAY) {
                                        Vector3 velocity = particle.velocity;
                                        // Spray gains 0.18 * dt of upward velocity each step
                                        // before position is advanced.
                                        velocity.y = (float) dtSeconds * 0.18F + velocity.y;
                                    }
                                    particle.position.mulAdd(particle.velocity, (float) dtSeconds);
                                    double age = particle.age;
                                    ParticleEmitter current = particle.type;
                                    // Progress runs from 0 at spawn to just under 1 at death. Size
                                    // is interpolated linearly from startSize to endSize, and only
                                    // when they differ.
                                    double progress = age / current.lifetime;
                                    float endSize = current.endSize;
                                    float startSize = current.startSize;
                                    double sizeRange = endSize - startSize;
                                    if (sizeRange != 0.0) {
                                        particle.size = sizeRange * progress + startSize;
                                    }
                                    float alphaRange = current.endAlpha - current.startAlpha;
                                    if (Math.abs(alphaRange) > 0.01F) {
                                        particle.alpha = (progress * alphaRange + particle.type.startAlpha) * particle.alphaScale;
                                    } else if (progress > 0.800000011920929) {
                                        particle.alpha = (1.0 - progress) * particle.type.startAlpha * 5.0;
                                    } else {
                                        particle.alpha = particle.type.startAlpha;
                                    }
                                    if (particle.type.rotation != null) {
                                        double phase = particle.phase;
                                        double radius = particle.radius * 2.0 + 1.0;
                                        double angle = (float) (phase * 3.141592653589793 * 2.0);
                                        float offsetX = (float) (Math.cos(angle) * radius);
                                        float offsetY = (float) (Math.sin(angle) * radius);
                                        Vector3 offset = new Vector3(offsetX, offsetY, 0.0F);
                                        // The offset's Y is passed as the Z argument, so the
                                        // circle of radius `radius * 2 + 1` lies in the X-Z plane.
                                        particle.position.add(offset.x, offset.z, offset.y);
                                    }
                                    if (alive != index) {
                                        Particle displaced = items[alive];
                                        items[alive] = particle;
                                        items[index] = displaced;
                                    }
                                    alive++;
                                }
                                index++;
                            }
                            livePool.size = alive;
                            if (alive > 0) {
                                IndexCollector textureIds = renderer.textureIds;
                                textureIds.clear();
                                for (int ti = 0; ti < alive; ti++) {
                                    Particle particle = ((Particle[]) livePool.items)[ti];
                                    if (particle != null) {
                                        int textureId = particle.textureId;
                                        if (textureId >= 0) {
                                            textureIds.add(textureId);
                                        }
                                    }
                                }
                                int idCount = textureIds.size;
                                if (idCount > 0) {
                                    if (renderer.textureIdArray.length != idCount) {
                                        renderer.textureIdArray = new int[idCount];
                                    }
                                    IndexIterator iterator = textureIds.iterator();
                                    int slot = 0;
                                    while (iterator.hasNext) {
                                        renderer.textureIdArray[slot] = iterator.next();
                                        slot++;
                                    }
                                    int[] ids = renderer.textureIdArray;
                                    TerrainAtlas atlas = BufferFactory.atlas;
                                    if (atlas != null && ids != null) {
                                        atlas.prepare(ids);
                                    }
                                }
                                // 11 floats per particle: position, color, alpha, size, frame, atlas layer, emissive.
                                int written = 0;
                                int offset = 0;
                                for (int pi = 0; pi < alive; pi++) {
                                    Particle particle = ((Particle[]) livePool.items)[pi];
                                    ParticleEmitter type = particle.type;
                                    if (type != null) {
                                        double age = particle.age;
                                        float lifetime = type.lifetime;
                                        double progress = age / lifetime;
                                        float baseAlpha = (float) (particle.alpha * particle.alphaScale);
                                        // Fades in over the first 0.5 age units (age * 2) and out
                                        // over the last 2 (half the remaining life). At age 0.25
                                        // the fade-in factor is 0.5.
                                        float fadeIn = (float) (age * 2.0);
                                        if (fadeIn < 0.0F) {
                                            fadeIn = 0.0F;
                                        } else if (fadeIn > 1.0F) {
                                            fadeIn = 1.0F;
                                        }
                                        float fadedAlpha = baseAlpha * fadeIn;
                                        if (fadedAlpha < 0.0F) {
                                            fadedAlpha = 0.0F;
                                        } else if (fadedAlpha > 1.0F) {
                                            fadedAlpha = 1.0F;
                                        }
                                        float fadeOut = (float) ((lifetime - age) * 0.5);
                                        if (fadeOut < 0.0F) {
                                            fadeOut = 0.0F;
                                        } else if (fadeOut > 1.0F) {
                                            fadeOut = 1.0F;
                                        }
                                        float finalAlpha = fadeOut * fadedAlpha;
                                        // Nearly invisible particles are not written, so `written`
                                        // can be smaller than `alive`.
                                        if (!(finalAlpha < 0.0001F)) {
                                            float size = (float) particle.size;
                                            if (size < 0.001F) {
                                                size = 0.001F;
                                            } else if (size > 1000.0F) {
                                                size = 1000.0F;
                                            }
                                            if (!(size <= 0.0F)) {
                                                float[] vertices = renderer.vertices;
                                                Vector3 position = particle.position;
                                                vertices[offset] = position.x;
                                                vertices[offset + 1] = position.y;
                                                vertices[offset + 2] = position.z;
                                                int startColor = type.startColor;
                                                int endColor = type.endColor;
                                                float red;
                                                float blue;
                                                float green;
                                                // A negative start color draws white. Otherwise
                                                // colors are read as 0xRRGGBB, and they blend toward
                                                // the end color only when that is non-negative.
                                                if (startColor < 0) {
                                                    red = 1.0F;
                                                    blue = 1.0F;
                                                    green = 1.0F;
                                                } else {
                                                    red = (startColor >> 16 & 0xff) / 255.0F;
                                                    green = (startColor >> 8 & 0xff) / 255.0F;
                                                    blue = (startColor & 0xff) / 255.0F;
                                                    if (endColor >= 0) {
                                                        float t = (float) progress;
                                                        red = MathUtil.blend((endColor >> 16 & 0xff) / 255.0F, red, t, red);
                                                        green = MathUtil.blend((endColor >> 8 & 0xff) / 255.0F, green, t, green);
                                                        blue = MathUtil.blend((endColor & 0xff) / 255.0F, blue, t, blue);
                                                    }
                                                }
                                                vertices[offset + 3] = red;
                                                vertices[offset + 4] = green;
                                                vertices[offset + 5] = blue;
                                                vertices[offset + 6] = finalAlpha;
                                                vertices[offset + 7] = size;
                                                vertices[offset + 8] = type.frame;
                                                vertices[offset + 9] = BufferFactory.atlas.layerOf(particle.textureId);
                                                vertices[offset + 10] = type.emissive;
                                                offset += 11;
                                                written++;
                                            }
                                        }
                                    }
                                }
                                if (written > 0) {
                                    // Uploads and draws only the written particles, not the whole
                                    // pool.
                                    renderer.mesh.setVertices(renderer.vertices, written * 11);
                                    TerrainAtlas atlas = BufferFactory.atlas;
                                    if (atlas.isReady()) {
                                        atlas.bind();
                                    } else {
                                        // Falls back to a default texture while the atlas is not
                                        // ready.
                                        TextureBinder.bind(OffsetTable.fallback);
                                    }
                                    renderer.shader.bind();
                                    renderer.shader.setMatrix("Model", renderer.model);
                                    renderer.shader.setMatrix("View", viewMatrix);
                                    renderer.shader.setMatrix("Projection", dstMatrix);
                                    renderer.shader.setFloat(renderer.sizeMult, "SizeMult");
                                    IntBuffer viewport = renderer.viewport;
                                    ((Buffer) viewport).clear();
                                    GlQueries.getViewport(viewport);
                                    // Point sprite scale: half the viewport width times the length of the projected X axis.
                                    Matrix4 projView = renderer.projView;
                                    float[] values = projView.val;
                                    int length = values.length;
                                    // Copies the projection into the scratch matrix and multiplies
                                    // by the view. Elements 0, 4 and 8 are the first row of the
                                    // column-major result. For example, a 1080-pixel-wide viewport
                                    // with a row length of 1.5 gives 540 * 1.5 = 810.
                                    System.arraycopy(dstMatrix.val, 0, values, 0, length);
                                    Matrix4.b(values, viewMatrix.val);
                                    float halfWidth = viewport.get(2) * 0.5F;
                                    float axisX = values[0];
                                    float axisY = values[4];
                                    float axisZ = values[8];
                                    float worldSize = halfWidth * (float) Math.sqrt(axisZ * axisZ + (axisY * axisY + axisX * axisX));
                                    renderer.shader.setFloat(worldSize, "WorldSizeProjection");
                                    renderer.shader.setFloat(renderer.maxPointSize, "MaxPointSize");
                                    renderer.shader.setFloat(renderer.brightness, "Brightness");
                                    renderer.shader.setFloat(renderer.alphaCutOff, "AlphaCutOff");
                                    // Optional uniforms are set only when the compiled shader
                                    // declares them.
                                    if (renderer.shader.uniforms.has("Time")) {
                                        renderer.shader.setFloat(lightPhase, "Time");
                                    }
                                    renderer.shader.setVec4("ClippingPlane", 0.0F, 0.0F, 0.0F, 0.0F);
                                    renderer.shader.setVec3("Player", playerPos.x, playerPos.y, playerPos.z);
                                    renderer.shader.setInt("TexSampler", 0);
                                    if (renderer.shader.uniforms.has("BackgroundSampler")) {
                                        RenderLock.background.bind();
                                        renderer.shader.setInt("BackgroundSampler", 19);
                                    }
                                    if (renderer.shader.uniforms.has("BackgroundSampling[0]")) {
                                        renderer.shader.setFloat(0.0F, "BackgroundSampling[0]");
                                    }
                                    if (renderer.shader.uniforms.has("RenderLimit")) {
                                        renderer.shader.setFloat(0.0F, "RenderLimit");
                                    }
                                    if (renderer.shader.uniforms.has("FogData[0]")) {
                                        renderer.shader.setFloat(0.0F, "FogData[0]");
                                    }
                                    GLES20.glEnable(3042);
                                    GLES20.glBlendFunc(770, 771);
                                    GLES20.glEnable(2929);
                                    // Depth testing stays on so terrain hides particles, but depth
                                    // writes are off so particles do not hide each other. Writes
                                    // are re-enabled right after the draw.
                                    GLES20.glDepthMask(false);
                                    renderer.mesh.render(renderer.shader, 0, written);
                                    GLES20.glDepthMask(true);
                                    GLES20.glDisable(3042);
                                }
                            }
                        }
                        break drawn;
                    }
                    // Reached only through `break failed`. The log is printed only when it has
                    // text.
                    String string = renderer.log;
                    if (string != null && !string.isEmpty()) {
                        System.out.println("[ParticleRenderer] compile failed: " + renderer.log);
                    }
                }
                // Reports the pool size after compaction, or the unchanged size if shader setup
                // failed.
                particleCount = TerrainRenderer.particlePool.size;
            }
        } else {
            // When particles are disabled for this frame, the pool is emptied directly.
            TerrainRenderer.particlePool.size = 0;
            particleCount = 0;
        }
        stats.particleTime = Timing.accumulate(emitterCpuStart, stats.particleTime);
        long overlayStart = System.nanoTime();
        // Keeps the terrain and emitter draw count so that overlay draws can be added on top.
        int combinedBaseDraws = stats.drawCalls;
        ArrayList filteredTransparent = stats.overlayTiles;
        int fadeDraws;
        if (filteredTransparent != null) {
            TerrainRenderer.scratchList.clear();
            // The filter mode comes from the high 32 bits of overlayMode. Only modes 1 and 2 draw
            // overlay tiles.
            int filterMode = (int) (RenderSettings.overlayMode >> 32);
            int kept;
            if (filterMode != 1 && filterMode != 2) {
                kept = 0;
            } else {
                for (int si = 0; si < filteredTransparent.size(); si++) {
                    TerrainTile snapshot = (TerrainTile) filteredTransparent.get(si);
                    // Null tiles and tiles hidden by the settings are left out.
                    if (snapshot != null && RenderSettings.isVisible(snapshot.key, snapshot.group)) {
                        TerrainRenderer.scratchList.add(snapshot);
                    }
                }
                kept = TerrainRenderer.scratchList.size();
            }
            if (kept != 0) {
                activeShader.bind();
                TerrainShader shader = activeShader;
                TerrainAtlas surfaceCache = stats.atlas;
                boolean lightingEnabled = SunLighting.isEnabled();
                Matrix4 overlayProjection = cullMatrix;
                SunLighting.apply(shader, surfaceCache, lightingEnabled, overlayProjection);
                // Overlays are drawn with depth testing and depth writes off, so they appear over
                // the terrain. They use a 0.25 alpha cutoff.
                activeShader.setUniform(0.25F, "AlphaCutOff");
                GLES20.glDisable(2929);
                GLES20.glDepthMask(false);
                SunLighting.prepare();
                GLES20.glEnable(3042);
                GLES20.glBlendFunc(770, 771);
                IndexCollector planeSet = TerrainRenderer.alphaMultSet;
                planeSet.clear();
                fadeDraws = drawSorted(TerrainRenderer.scratchList, activeShader, cameraMatrix, overlayProjection,
                        planeSet, false, true, false, 0.0F, 0.0F, false, false);
                activeShader.setUniform(1.0F, "AlphaMult");
                activeShader.unbind();
                GLES20.glDepthMask(true);
                GLES20.glDisable(3042);
                GLES20.glDisable(2929);
            } else {
                fadeDraws = 0;
            }
        } else {
            fadeDraws = 0;
        }
        stats.drawCalls = combinedBaseDraws + fadeDraws;
        // Overlay time, including tile filtering, is added to the frame draw time.
        stats.drawTime = Timing.accumulate(overlayStart, stats.drawTime);
        logFrameStats(stats);
    }
}
