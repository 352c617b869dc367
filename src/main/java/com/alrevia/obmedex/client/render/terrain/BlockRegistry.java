package com.alrevia.obmedex.client.render.terrain;

import buffer.IndexCollector;
import client.RenderSettings;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Matrix3;
import gfx.buffer.WidgetArchive;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.concurrent.ConcurrentHashMap;
import loop.TextureBitmaps;
import maritime.MaritimeModel;
import render.TerrainData;
import snow.ParticleRenderer;
import app.base.StringUtil;

public abstract class BlockRegistry
{
    public static final int[] lodTable = {0, 0, 0, 0, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 3};

    public static long cacheHits;

    public static int SHADOW_CASTER;
    public static volatile int currentFrame;
    public static volatile int generation;

    public static volatile int lightStamp;

    public static volatile long buildGeneration;

    public static volatile long lastFrameTime;

    public static boolean inScene;
    public static final IndexCollector bufferA = new IndexCollector();
    public static final IndexCollector tempListB = new IndexCollector();
    public static volatile int cacheVersion2;
    public static final HashSet pendingSet = new HashSet();
    public static long lastFrameTime2;
    public static long anchorKey = Long.MIN_VALUE;
    public static int anchorY = Integer.MIN_VALUE;
    public static float maxDistance = 512.0f;
    public static final IdentityHashMap identityCache = new IdentityHashMap();
    public static final int[] debugColors = {11579568, 14230016, 14352296, 16776872, 52428, 16758913, 11056127};
    public static volatile int lastFadeMode;
    public static androidx.fragment.app.H_2 fragmentHost;
    public static volatile int stateCounter;
    public static volatile int syncCounter;
    public static volatile int queueCounter;
    public static final ConcurrentHashMap.KeySetView activeKeys2 = ConcurrentHashMap.newKeySet();
    public static final WidgetArchive particlePool = new WidgetArchive();
    public static final ParticleRenderer particleRenderer = new ParticleRenderer(BlockRegistry.particlePool);
    public static final IndexCollector alphaMultSet = new IndexCollector();
    public static final Matrix4 scratchMatrix = new Matrix4();
    public static final Matrix3 scratchTransform = new Matrix3();
    public static TerrainData activeContext;

    /**
     * Maps a tile level onto the context's level table; 0 when the context has no levels.
     */
    public static int computeLevelIndex(int level, TerrainData context) {
        int levelCount = context.levels != null ? context.levels.length : 0;
        return levelCount > 0 ? StringUtil.clamp(levelCount, 1, level, 0) : 0;
    }

    public static int getRippleLayer(TerrainTile tile) {
        if (tile == null) return Integer.MIN_VALUE;
        // Integer.MIN_VALUE marks an unset field; clipRight is the last fallback and may itself be
        // unset.
        if (tile.hasBuffer() && tile.cachedKey != Integer.MIN_VALUE) return tile.cachedKey;
        if (tile.hasBuffer() && tile.clipBottom != Integer.MIN_VALUE) return tile.clipBottom;
        if (tile.originZ != Integer.MIN_VALUE) return tile.originZ;
        return tile.clipRight;
    }

    public static void applyRotation(TerrainShader shader, int angle) {
        shader.clearMaritimeRigCount();
        // The mask keeps the index within 0..2047 for any angle, negative ones included; the
        // tables hold fixed-point values scaled by 65536.
        int a = angle & 2047;
        float sin = a != 0 ? TextureBitmaps.sinTable[a] / 65536.0f : 0.0f;
        float cos = a != 0 ? TextureBitmaps.cosTable[a] / 65536.0f : 1.0f;
        Matrix3 rot = scratchTransform;
        rot.idt();
        // Only entries 0, 2, 6 and 8 change, so entry 4 stays 1 and the second axis is not
        // rotated.
        rot.val[0] = cos;
        rot.val[6] = sin;
        rot.val[2] = -sin;
        rot.val[8] = cos;
        shader.setNormalMatrix(rot);
    }

    /**
     * Merges two ascending arrays and drops repeats, including repeats within one input. When
     * either input is null or empty, the other is returned as is, not copied and not deduplicated.
     * Example: {1,3,3} and {2,3} give {1,2,3}.
     */
    public static int[] mergeSortedUnique(int[] a, int[] b) {
        if (a == null || a.length == 0) return b == null ? new int[0] : b;
        if (b == null || b.length == 0) return a;
        int[] merged = new int[a.length + b.length];
        int i = 0;
        int j = 0;
        int k = 0;
        int last = Integer.MIN_VALUE;

        while (i < a.length || j < b.length) {
            int v;
            if (j >= b.length || (i < a.length && a[i] <= b[j])) {
                v = a[i++];
            } else {
                v = b[j++];
            }

            // The k == 0 test keeps a first value of Integer.MIN_VALUE, which would otherwise
            // match the initial last.
            if (k == 0 || v != last) {
                merged[k++] = v;
                last = v;
            }
        }

        return java.util.Arrays.copyOf(merged, k);
    }

    public static boolean isWithinRange(TerrainTile tile, int x, int level, int y) {
        if (tile == null) return false;
        float dx = tile.gridX - x;
        float dLevel = tile.level - level;
        float dy = tile.gridY - y;
        // Squared distances are compared, so no square root is needed; using floats keeps large
        // grid differences from overflowing when squared.
        float maxDistanceSq = 3072.0f * 3072.0f;
        return dx * dx + dLevel * dLevel + dy * dy <= maxDistanceSq;
    }

    public static void drawTile(TerrainShader shader, TerrainTile tile) {
        applyRotation(shader, tile.lod);
        float deltaX = tile.offsetU;
        float deltaY = tile.offsetV;

        // With a nonzero offset, the rotation set above is replaced by the inverse-transpose of
        // the full tile matrix. Both paths reuse the static scratch matrices, so drawTile must not
        // run concurrently.
        if (deltaX != 0.0f || deltaY != 0.0f) {
            buildMatrix(scratchMatrix, tile);
            scratchTransform.set(scratchMatrix);
            scratchTransform.inv();
            scratchTransform.transpose();
            shader.setNormalMatrix(scratchTransform);
        }

        MaritimeModel maritime = RenderSettings.maritimeModel;
        if (maritime != null && maritime.snapshotLive()) {
            long stamp = tile.stamp;
            // The top byte tags the stamp as a ship reference; the low bits carry the ship id.
            if ((stamp & ~0xffffffffffffffL) == 7638104968020361216L) {
                // The cast keeps the low 32 bits of the stamp as the ship id.
                shader.setMaritimeRig(tile.texture, maritime, maritime.findShipById((int) stamp));
            }
        }
    }

    public static ArrayList[] createBucketLists() {
        ArrayList[] lists = new ArrayList[4];

        for (int i = 0; i < 4; i++) {
            lists[i] = new ArrayList(128);
        }

        return lists;
    }

    public static boolean needsRebuild() {
        // A lighting stamp newer than the current frame also forces a rebuild.
        return RenderSettings.isRebuildPending() || currentFrame < lightStamp;
    }
}
