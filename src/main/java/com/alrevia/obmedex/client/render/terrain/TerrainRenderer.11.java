package com.alrevia.obmedex.client.render.terrain;

import buffer.IndexCollector;
import com.badlogic.gdx.math.Matrix4;
import java.util.ArrayList;
import query.ActivityResultArgs;
import settings.RenderSettings;
import world.LandImporter;

public abstract class TerrainRenderer {
    public static volatile int queuedRebuilds;
    public static volatile int mergedCount;
    public static long lastRebuildNanos;
    public static volatile int flagCount;
    public static volatile int dirtyFlagsB;
    public static volatile int passCount;
    public static volatile int copyCount;
    public static volatile long lastUploadNanos;
    public static long rebuildStartNanos;
    public static int viewWidth;
    public static int viewHeight;
    public static volatile long dirtyGeneration;
    public static volatile long builtGeneration;
    public static LandImporter lastImporter;
    public static long importerStamp;
    public static volatile int uploadedCount;
    public static int frameIndex;
    public static volatile int visibleCount;
    public static volatile boolean rebuildPending;
    public static volatile int builtFrame = Integer.MIN_VALUE;
    public static boolean enabled = true;
    public static long lastRequestGeneration = Long.MIN_VALUE;
    public static final Matrix4 cameraMatrix = new Matrix4();
    public static final Matrix4 cullMatrix = new Matrix4();

    // ============================================================
    // Rebuild visible static CPU meshes
    // ============================================================

    /**
     * Collects, culls and merges the visible terrain nodes and publishes them under the shared lock.
     * When the generation or the importer changed meanwhile, the build is retried up to two more times.
     */
    public static boolean rebuildVisible(int frame, int attempt) {
        // The importer is captured once. Publishing requires this same instance by identity, so
        // swapping it during the build forces a retry.
        LandImporter terrainData = RenderSettings.landImporter;
        Object lock = EventBus.lock;
        long generation;
        // The generation is read under the shared lock so that the publish step can tell whether
        // it changed while the lists were being built.
        synchronized (lock) {
            generation = dirtyGeneration;
        }
        // With no importer or no mesh, nothing is published and builtFrame keeps its previous
        // value.
        if (terrainData == null || StaticAreaMesh.meshCount() == 0) {
            return false;
        }

        int w = RenderSettings.maxChunkX - RenderSettings.minChunkX;
        int h = RenderSettings.maxChunkY - RenderSettings.minChunkY;
        IndexCollector indexQueue = new IndexCollector();
        ActivityResultArgs o = new ActivityResultArgs(3);
        ArrayList collected = StaticAreaMesh.collectPublishable(new ArrayList<>(0), null, indexQueue, o, w, h, true);

        boolean hasVerticalNonce = SunLighting.updateMatrices(cameraMatrix, cullMatrix);
        ArrayList passNodes;
        if (hasVerticalNonce) {
            passNodes = cullNodes(collected, cullMatrix, true);
        } else {
            passNodes = collected;
        }
        ArrayList retained = StaticAreaMesh.retainedNodes;
        ArrayList previousPassNodes;
        if (hasVerticalNonce) {
            previousPassNodes = cullNodes(retained, cullMatrix, false);
        } else {
            previousPassNodes = retained;
        }

        updateNodes(passNodes);
        boolean mergePasses = RenderSettings.detailLevel > 1;
        boolean hasShadowWork = ShadowSettings.cascadeCount() > 0;
        // Only merging or shadow layering uses the previous pass nodes, so their update is skipped
        // otherwise.
        if (mergePasses || hasShadowWork) {
            updateNodes(previousPassNodes);
        }

        ArrayList previousVisible;
        if (mergePasses) {
            updateNodes(collected);
            updateNodes(retained);
            previousVisible = combineVisible(collected, retained);
        } else {
            // Without merging, the merged list stays empty and the counters are zeroed so earlier
            // values do not carry over.
            previousVisible = new ArrayList<>(0);
            flagCount = 0;
            dirtyFlagsB = 0;
            passCount = 0;
            copyCount = 0;
        }

        ArrayList[] generationLayers;
        if (hasShadowWork) {
            generationLayers = splitLayers(passNodes, previousPassNodes);
        } else {
            generationLayers = emptyLayers();
            EventBus.layerOffsets = new int[4];
            EventBus.layerExtents = new int[4];
        }

        int[] triadList = collectDirtyIndices(indexQueue, true);
        if (triadList.length > 0) {
            invalidateRegions(EventBus.regionCache, triadList);
        }

        boolean stale;
        synchronized (lock) {
            // Publish only if nothing changed while the lists were being built.
            if (generation == dirtyGeneration && terrainData == RenderSettings.landImporter) {
                EventBus.dirtyRegions = triadList;
                ArrayList published = EventBus.visibleNodes;
                // The shared lists are cleared and refilled in place rather than replaced, so
                // holders of these references see the new contents.
                published.clear();
                if (!passNodes.isEmpty()) {
                    published.addAll(passNodes);
                }
                recordVisible(passNodes);
                ArrayList publishedMerged = EventBus.mergedNodes;
                publishedMerged.clear();
                if (!previousVisible.isEmpty()) {
                    publishedMerged.addAll(previousVisible);
                }
                EventBus.setLayers(generationLayers);
                // The version advances only on a successful publish.
                EventBus.publishedVersion += 1L;
                builtGeneration = generation;
                builtFrame = frame;
                stale = false;
            } else {
                // Resetting to the initial Integer.MIN_VALUE means no frame counts as built after
                // a stale attempt.
                builtFrame = Integer.MIN_VALUE;
                stale = true;
            }
        }
        if (stale) {
            // Retries run after the lock is released. Since attempt starts at 0, at most three
            // builds run, and false is returned if the last one is still stale.
            return attempt < 2 && rebuildVisible(frame, attempt + 1);
        }

        // Counts are taken outside the lock. At most four layers are counted, and a null layer
        // counts as zero.
        int[] layerCounts = new int[4];
        for (int i = 0; i < 4 && i < generationLayers.length; i++) {
            ArrayList layer = generationLayers[i];
            layerCounts[i] = layer == null ? 0 : layer.size();
        }
        EventBus.layerCounts = layerCounts;
        mergedCount = previousVisible.size();
        visibleCount = passNodes.size();
        return true;
    }
}
