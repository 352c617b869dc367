/*
 * Holds one mesh: vertex coordinates packed as three planes in one float array, per-face index and
 * attribute arrays, per-vertex and per-face group ids, and per-instance animation and projection
 * settings. fromPrepared rebuilds a model from a versioned binary record, rejecting any record
 * whose counts, lengths or trailing bytes disagree, then passes it to
 * PreparedModelReader.finishLoad. buildVertexIndexes turns the group-id arrays into per-group
 * member lists. applyFaces splits frames between two animations, zeroing the static accumX, accumY
 * and accumZ before each pass. The rotate and mirror methods rewrite vertices in place, while
 * reset and copyFrom manage reuse of an instance.
 */
package app.journal;

import animation.AnimationCache;
import animation.Renderable;
import app.base.StringUtil;
import colour.ModelColour;
import app.loader.OnDemandFetcher;
import render.text.RenderConfig;
import app.task.CallbackQueue;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Contains vertex positions, face data, animation skeletal data, and internal caches.
 */
public class ModelData extends Renderable {

    /**
     * Holds "id:animated" keys already reported by attach; the concurrent set's add is atomic, so
     * each key is printed at most once even when several threads report it.
     */
    public static final ConcurrentHashMap.KeySetView loggedAnomalies = ConcurrentHashMap.newKeySet();

    /**
     * clearRecycled clears this list under its own monitor; LinkedList is not synchronized, so
     * other access has to hold the same lock.
     */
    public static final LinkedList freeSlots = new LinkedList();

    public static float[][] floatTables;

    // Running offsets shared by the animation passes.
    public static float accumX;
    public static float accumY;
    public static float accumZ;

    public boolean clipEnabled;

    public static OnDemandFetcher renderState;

    public int vertexCount;
    public int triangleCount;
    public int bendW;
    public int indexCount;
    public int modelId;
    public int bendZ;
    public int flags;
    public int maxY;

    public float scaleX;
    public float scaleY;
    public float scaleZ;
    public boolean hasBounds;
    public float boundsRadius;
    public boolean loaded;
    /** Vertex coordinates stored as three consecutive planes. */
    public float[] vertexX;
    /**
     * Set to the current vertex count when copyVertexPlanes reuses a vertexX array that is already
     * large enough.
     */
    public int baseVertexCount;
    public int bindPose;
    public byte[] colorBytes2;
    /**
     * Per-triangle group ids: attach treats a non-empty array as triangle skins, and
     * buildVertexIndexes inverts it into faceGroupIndex, skipping negative ids.
     */
    public int[] faceGroups;
    public int[] attrG;
    /**
     * Indexed per vertex, not per face: attach treats a non-empty array as vertex skins, and
     * buildVertexIndexes inverts it into frameOffsets, skipping negative ids.
     */
    public int[] faceColors;
    public int[] attrD;
    public int[] faceAlphas;
    public int[][] animRows;
    public byte[] faceTypes;
    /**
     * Chooses the projectX path: a negative value (reset sets -1) uses the float path, 0 adds the
     * full offset, and a positive value is the distance cutoff for the integer falloff.
     */
    public int alphaMode;
    public byte[] colorBytes;
    /**
     * Divisor in the integer path of projectX, so it must be non-zero whenever alphaMode is
     * positive.
     */
    public int lodLevel;
    public int[] boneIdsA;
    public int anchorIndex;
    public int[] indexData;
    public int[] boneWeights;
    public int[] boneLinks;
    public int bendX;
    public float[] floatData;
    public float[] vertexWeights;
    public int boundsFlags;
    public Transform2D rootNode;
    public float[][] faceTransforms;
    public volatile int[] cachedValues;
    public int faceCount;
    public int auxCount;
    public int effectCount;
    public int spanCount;
    public int[] altTypesA;
    public int[] altTypesC;
    public byte[] alphaBytes;
    public int colorCount;
    public int extraCount;
    /**
     * Row g lists, in ascending order, the vertex indices whose faceColors entry is g; built by
     * buildVertexIndexes or read by fromPrepared.
     */
    public int[][] frameOffsets;
    /**
     * Same layout as frameOffsets, but row g lists the triangle indices whose faceGroups entry is
     * g.
     */
    public int[][] faceGroupIndex;
    public ModelColour[] faceColorSets;
    public float fogStart = -1.0F;
    public int bendY;
    public int boneCount;
    public int copyCountA;
    public int defaultShade;
    public int[] faceVertexA;
    public float scaleX2;
    public float scaleY2;
    public float scaleZ2;
    public int frameCount;
    public Animation animation2;
    public int boundsA;
    public int boundsD;
    public int bindFlag;
    public int[] faceVertexC;
    public HashMap animationCache;
    /**
     * -2 matches the value reset restores, so a fresh instance and a reset one agree.
     */
    public int animationId = -2;
    public TerrainHeightmap animation;
    public int copyCountC;
    public int[] attrE;
    /**
     * -1 means no bone; reset restores this value here and in boneB, animFrame3, boneD and boneE.
     */
    public int boneA = -1;
    public int[] attrA;
    public float scale3 = 1.0F;
    public boolean visible;
    public int[] indices;
    public boolean enabled;
    public int[] altTypesB;
    public int boundsC;
    public int boneE = -1;
    public int animType;
    public int groupIndex;
    public ModelData bakedCarrier;
    public int frameIndexB;
    public boolean dirty;
    public int boneIndex;
    public int bufferLength;
    public int anchorX;

    public int[] vertexGroups;
    public int[] faceVertexB;
    public List attachments;
    public int bakedId;
    public int[] animIds;
    public int anchorZ;
    public int anchorY;
    public int[] bankE;
    public int[] bankF;
    public int[] bankG;
    public int[] bankI;
    public int copyCountB;
    public int[] attrF;
    public int animFrame3 = -1;
    public float[] baseOffsets;
    public int[] clearCache;
    public float animTime;

    public int boundsB;
    public int[] bankJ;
    public int[] bankH;
    public int[] bankD;
    public int boneD = -1;
    public int alpha;
    public int color;
    public int boneB = -1;
    public LinkedList groupList;

    /**
     * Parses one prepared model record into the runtime representation.
     */
    public static ModelData fromPrepared(byte[] data) throws IOException {
        // Records shorter than 32 bytes or longer than 8 MiB fail with "invalid prepared rest
        // length" before any parsing.
        if (data != null && data.length >= 32 && data.length <= 8 * 1024 * 1024) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // A fixed magic number followed by schema version 1 must open the record; anything
            // else is rejected.
            if (in.readInt() != 0x5852_5331 || in.readInt() != 1)
                throw new IOException("prepared rest schema");
            ModelData model = new ModelData(0);
            // Each count has its own upper limit; the later calls that pass true are followed by
            // checks that treat a negative count as an absent section.
            model.vertexCount = PreparedModelReader.readCount(in, 131_072, false);
            model.triangleCount = PreparedModelReader.readCount(in, 262_144, false);
            model.auxCount = PreparedModelReader.readCount(in, 262_144, false);
            // Each vertex needs three 4-byte floats, so 1000 vertices require 12000 unread bytes;
            // the product is widened to long before the comparison.
            if (model.vertexCount <= 0 || model.triangleCount <= 0
                    || (long) model.vertexCount * 3L * 4L > in.available())
                throw new IOException("prepared rest vertex bounds");
            model.modelId = in.readInt();
            // Discarded fields are still read, here and later, so every following field stays
            // aligned with the record layout.
            in.readInt();
            model.bindPose = in.readInt();  // bindPose
            // The vertex planes must exist before the loop writes into them.
            model.allocateVertices(model.vertexCount);

            // The record stores each vertex as an interleaved triple; the loop scatters it into
            // the first plane and through setVertexU and setVertexV.
            for (int v = 0; v < model.vertexCount; v++) {
                model.vertexX[v] = PreparedModelReader.readFloat(in);
                model.setVertexU(v, PreparedModelReader.readFloat(in));
                model.setVertexV(v, PreparedModelReader.readFloat(in));
            }

            // The arrays follow in a fixed order that the writer must share; swapping or dropping
            // one shifts every later field and usually ends in a bounds or trailing-bytes failure.
            model.faceVertexA = PreparedModelReader.readIntArray(in);
            model.faceVertexB = PreparedModelReader.readIntArray(in);
            model.faceVertexC = PreparedModelReader.readIntArray(in);
            model.attrA = PreparedModelReader.readIntArray(in);
            model.altTypesA = PreparedModelReader.readIntArray(in);
            model.altTypesB = PreparedModelReader.readIntArray(in);
            model.altTypesC = PreparedModelReader.readIntArray(in);
            model.vertexGroups = PreparedModelReader.readIntArray(in);
            model.attrD = PreparedModelReader.readIntArray(in);
            model.faceAlphas = PreparedModelReader.readIntArray(in);
            model.boneWeights = PreparedModelReader.readIntArray(in);
            model.boneLinks = PreparedModelReader.readIntArray(in);
            model.attrE = PreparedModelReader.readIntArray(in);
            model.attrF = PreparedModelReader.readIntArray(in);
            model.attrG = PreparedModelReader.readIntArray(in);
            model.bankJ = PreparedModelReader.readIntArray(in);
            model.animIds = PreparedModelReader.readIntArray(in);
            model.faceColors = PreparedModelReader.readIntArray(in);
            model.faceGroups = PreparedModelReader.readIntArray(in);
            model.boneIdsA = PreparedModelReader.readIntArray(in);
            model.indexData = PreparedModelReader.readIntArray(in);
            model.bankG = PreparedModelReader.readIntArray(in);
            model.bankH = PreparedModelReader.readIntArray(in);
            model.bankE = PreparedModelReader.readIntArray(in);
            model.bankD = PreparedModelReader.readIntArray(in);
            model.bankI = PreparedModelReader.readIntArray(in);
            model.bankF = PreparedModelReader.readIntArray(in);
            model.faceTypes = PreparedModelReader.readByteArray(in);
            model.colorBytes = PreparedModelReader.readByteArray(in);
            model.colorBytes2 = PreparedModelReader.readByteArray(in);
            model.alphaBytes = PreparedModelReader.readByteArray(in);
            model.floatData = PreparedModelReader.readFloatArray(in);
            model.vertexWeights = PreparedModelReader.readFloatArray(in);
            // At most one transform per triangle is allowed; a negative count leaves
            // faceTransforms null.
            int morphCount = PreparedModelReader.readCount(in, model.triangleCount, true);
            if (morphCount >= 0) {
                // Each entry takes at least 4 bytes, so 100 entries with fewer than 400 bytes left
                // fail before any allocation.
                if ((long) morphCount * 4L > in.available())
                    throw new IOException("prepared UV bounds");
                model.faceTransforms = new float[morphCount][];
                for (int i = 0; i < morphCount; i++)
                    model.faceTransforms[i] = PreparedModelReader.readFloatArray(in);
            }
            model.frameOffsets = PreparedModelReader.readIntMatrix(in);
            model.faceGroupIndex = PreparedModelReader.readIntMatrix(in);
            // Both rectangle arrays are read with the vertex count as their bound.
            model.parts = PreparedModelReader.readRectArray(in, model.vertexCount);
            model.faceColorSets = PreparedModelReader.readRectArray(in, model.vertexCount);
            // Fixed-order block of 32-bit scalars; the unnamed reads in between are skipped fields
            // and must stay.
            model.colorCount = in.readInt();
            model.animLength = in.readInt();
            model.anchorX = in.readInt();
            in.readInt();
            model.anchorZ = in.readInt();
            model.effectCount = in.readInt();
            model.frameCount = in.readInt();
            model.boundsFlags = in.readInt();
            model.boneCount = in.readInt();
            model.maxY = in.readInt();
            model.anchorY = in.readInt();
            model.indexCount = in.readInt();
            in.readInt();
            in.readInt();
            in.readInt();
            model.copyCountA = in.readInt();
            model.copyCountB = in.readInt();
            model.copyCountC = in.readInt();
            model.animType = in.readInt();
            model.defaultShade = in.readInt();
            in.readInt();
            in.readInt();
            in.readInt();
            // Six floats follow the integer block, then six booleans, of which only visible,
            // loaded and enabled are kept.
            model.scaleX = PreparedModelReader.readFloat(in);
            model.scaleY = PreparedModelReader.readFloat(in);
            model.scaleZ = PreparedModelReader.readFloat(in);
            model.scaleX2 = PreparedModelReader.readFloat(in);
            model.scaleY2 = PreparedModelReader.readFloat(in);
            model.scaleZ2 = PreparedModelReader.readFloat(in);
            model.visible = in.readBoolean();
            model.loaded = in.readBoolean();
            in.readBoolean();
            model.enabled = in.readBoolean();
            in.readBoolean();
            in.readBoolean();
            // Optional list of ints; a negative count sets groupList to null rather than to an
            // empty list.
            int textureCount = PreparedModelReader.readCount(in, 262_144, true);
            if (textureCount >= 0) {
                if ((long) textureCount * 4L > in.available())
                    throw new IOException("prepared texture list bounds");
                model.groupList = new LinkedList<>();
                for (int i = 0; i < textureCount; i++)
                    model.groupList.add(in.readInt());
            } else {
                model.groupList = null;
            }
            // Leftover bytes mean the layout did not match, so the record is rejected even though
            // every field parsed.
            if (in.available() != 0)
                throw new IOException("trailing prepared rest bytes");
            // Runs only after every field is populated.
            PreparedModelReader.finishLoad(model);
            return model;
        } else {
            throw new IOException("invalid prepared rest length");
        }
    }

    /**
     * Checks a model's counts and skins, stores nothing, and prints at most one diagnostic line
     * per id and animation flag to standard error. A null model, or one that passes every check,
     * returns silently. Counts above 16384, an empty mesh, or an animated model without vertex or
     * triangle skins each add a reason; an animated model with 0 vertices, 0 triangles and no skin
     * arrays logs
     * reasons=[empty-mesh,animated-but-no-vertex-skins,animated-but-no-triangle-skins].
     */
    public static void attach(int id, ModelData model, boolean hasAnimation) {
        if (model == null)
            return;
        int vCount = model.vertexCount;
        int fCount = model.triangleCount;
        // Skins count as present only when the array is non-null and non-empty.
        boolean hasFaceSkin = model.faceGroups != null && model.faceGroups.length > 0;
        boolean hasVertexSkin = model.faceColors != null && model.faceColors.length > 0;
        boolean invalidVertCount = vCount < 0 || vCount > 16384;
        boolean invalidFaceCount = fCount < 0 || fCount > 16384;
        boolean emptyModel = vCount == 0 && fCount == 0;
        boolean animatedWithoutVertexSkin = hasAnimation && !hasVertexSkin;
        boolean animatedWithoutFaceSkin = hasAnimation && !hasFaceSkin;
        if (!invalidVertCount && !invalidFaceCount && !emptyModel && !animatedWithoutVertexSkin && !animatedWithoutFaceSkin)
            return;
        StringBuilder reason = new StringBuilder();
        if (invalidVertCount) {
            // Commas go only between reasons, never before the first.
            if (reason.length() > 0) reason.append(',');
            reason.append("vertCount=").append(vCount).append("(out-of-range)");
        }
        if (invalidFaceCount) {
            if (reason.length() > 0) reason.append(',');
            reason.append("triCount=").append(fCount).append("(out-of-range)");
        }
        if (emptyModel) {
            if (reason.length() > 0) reason.append(',');
            reason.append("empty-mesh");
        }
        if (animatedWithoutVertexSkin) {
            if (reason.length() > 0) reason.append(',');
            reason.append("animated-but-no-vertex-skins");
        }
        if (animatedWithoutFaceSkin) {
            if (reason.length() > 0) reason.append(',');
            reason.append("animated-but-no-triangle-skins");
        }
        // Because the key includes the flag, the same id can be reported twice, once animated and
        // once not.
        String key = id + ":" + hasAnimation;
        // add returns false for a key already in the set, which suppresses repeats.
        if (loggedAnomalies.add(key)) {
            PrintStream err = System.err;
            StringBuilder line = new StringBuilder("[Model.anomaly] id=");
            line.append(id);
            line.append(" animated=");
            line.append(hasAnimation);
            line.append(" vertices=");
            StringUtil.appendPair(line, vCount, " triangles=", fCount, " hasVertexSkins=");
            err.println(line.append(hasVertexSkin)
                    .append(" hasTriangleSkins=").append(hasFaceSkin)
                    .append(" reasons=[").append((Object) reason).append("]").toString());
        }
    }

    /** Clears the queued free slots. */
    public static void clearRecycled() {
        synchronized (ModelData.freeSlots) {
            ModelData.freeSlots.clear();
        }
    }

    /** Projects a transformed coordinate, scaling the Y offset by a depth-dependent factor. */
    public final float projectX(float transformedZ, float transformedY) {
        // A non-negative alphaMode selects an integer path that truncates both inputs.
        if (alphaMode >= 0) {
            int yRef = (int) transformedY - bindFlag;
            if (alphaMode == 0) {
                return (int) transformedZ + yRef;
            }
            // The depth is scaled by 65536 and divided by lodLevel. With transformedZ -100 and
            // lodLevel 65536, dist is 100; with alphaMode 400 the result is (400-100)*yRef/400 -
            // 100, three quarters of the offset. At or beyond alphaMode the offset is dropped and
            // transformedZ is returned without truncation.
            int dist = (-(int) transformedZ << 16) / lodLevel;
            return dist < alphaMode ? (alphaMode - dist) * yRef / alphaMode + (int) transformedZ : transformedZ;
        }
        // Float path: the offset is multiplied by a perspective factor in the range 0 to 1.
        float yOffset = transformedY - bindFlag;
        float perspective = 1.0f;
        // A boundsRadius of 1 or more keeps the full offset; zero or below removes it.
        if (!(boundsRadius >= 1.0f)) {
            if (boundsRadius <= 0.0f) {
                perspective = 0.0f;
            } else {
                // Falls back to 200 when animLength is not positive. With transformedZ -50,
                // boundsRadius 0.5 and animLength 0, depth is 50/0.5/200 = 0.5, so half the offset
                // is kept. The clamps give a positive Z the full offset and a very deep point
                // none.
                float depth = -transformedZ / boundsRadius / (animLength > 0 ? animLength : 200.0f);
                if (depth < 0.0f) {
                    depth = 0.0f;
                }
                if (depth > 1.0f) {
                    depth = 1.0f;
                }
                perspective = 1.0f - depth;
            }
        }
        return yOffset * perspective + transformedZ;
    }

    /**
     * Returns per-instance settings to the defaults the field initialisers use, so a reused
     * instance behaves like a new one; vertex and face arrays are left untouched. Together,
     * alphaMode -1 and boundsRadius 0 make projectX take its float path and drop the offset.
     */
    public final void reset() {
        animType = 0;
        // 128/128.0f is 1.0f, the neutral scale.
        scaleX2 = scaleY2 = scaleZ2 = 128 / 128.0f;
        boneIdsA = null;
        animationId = -2;
        animLooping = false;
        hasBounds = false;
        boundsRadius = 0.0f;
        alphaMode = -1;
        anchorIndex = -1;
        rootNode = null;
        clipEnabled = false;
        animation = null;
        bendY = 0;
        bendZ = 0;
        bendX = 0;
        bendW = 0;
        clearCaches();
        bakedCarrier = null;
        boneA = -1;
        boneB = -1;
        animFrame3 = -1;
        boneD = -1;
        boneE = -1;
        animTime = 0.0f;
        indices = null;
        clearCache = null;
        bakedId = 0;
        frameIndexB = 0;
        attachments = null;
        animationCache = null;
        dirty = false;
        flags = 0;
        color = 0;
        boneIndex = -1;
        animation2 = null;
        fogStart = -1.0f;
        scale3 = 1.0f;
        faceCount = 0;
        bufferLength = 0;
        spanCount = 0;
        alpha = 0;
        resetScale();
        copyCountC = 0;
        copyCountB = 0;
        copyCountA = 0;
    }

    /**
     * Copies scale, bend, bounds, anchor and projection settings from another model and ignores
     * null. animRows, rootNode and animation are shared references, so changes to those objects
     * show through both models. Vertex and face data are not copied.
     */
    public final void copyFrom(ModelData model) {
        if (model == null) return;
        scaleX = model.scaleX;
        groupIndex = model.groupIndex;
        animRows = model.animRows;
        animType = model.animType;
        scaleX2 = model.scaleX2;
        scaleY2 = model.scaleY2;
        scaleZ2 = model.scaleZ2;
        scaleY = model.scaleY;
        scaleZ = model.scaleZ;
        copyCountA = model.copyCountA;
        copyCountB = model.copyCountB;
        copyCountC = model.copyCountC;
        boundsA = model.boundsA;
        boundsB = model.boundsB;
        boundsC = model.boundsC;
        boundsD = model.boundsD;
        bindFlag = model.bindFlag;
        bendY = model.bendY;
        bendZ = model.bendZ;
        bendX = model.bendX;
        bendW = model.bendW;
        boundsRadius = model.boundsRadius;
        alphaMode = model.alphaMode;
        lodLevel = model.lodLevel;
        anchorIndex = model.anchorIndex;
        rootNode = model.rootNode;
        clipEnabled = model.clipEnabled;
        animation = model.animation;
        hasBounds = model.hasBounds;
        modelId = model.modelId;
    }

    public final void resetScale() {
        scaleZ = 1.0F;
        scaleY = 1.0F;
        scaleX = 1.0F;
    }

    /**
     * The source holds three planes, each capacity floats long, and the first vertexCount floats
     * of each plane are packed into vertexX. With capacity 100 and 60 vertices, source ranges
     * 0-59, 100-159 and 200-259 land at 0-59, 60-119 and 120-179.
     */
    public final void copyVertexPlanes(FloatBuffer sourceBuffer, int capacity) {
        if (sourceBuffer == null || capacity < vertexCount)
            throw new IllegalArgumentException(
                    "source vertex storage is shorter than the logical model");

        // array() needs a heap buffer with an accessible backing array; a direct or read-only
        // buffer throws here.
        float[] source = sourceBuffer.array();
        if (source.length < capacity * 3)
            throw new IllegalArgumentException(
                    "source vertex planes exceed their backing array");

        int count = vertexCount;
        // The existing array is reused when it can hold three planes of the current count;
        // otherwise allocateVertices replaces it.
        if (vertexX == null || vertexX.length < count * 3)
            allocateVertices(count);
        else
            baseVertexCount = count;
        // A zero count stops after the storage step and copies nothing.
        if (count <= 0)
            return;

        System.arraycopy(source, 0, vertexX, 0, count);
        System.arraycopy(source, capacity, vertexX, count, count);
        System.arraycopy(source, capacity * 2, vertexX, count * 2, count);
    }

    public final void mirrorVertices() {
        for (int i = 0; i < vertexCount; i++) {
            // The old first-plane value has to be saved because that slot is overwritten before
            // the negated value is written through setVertexV.
            float oldX = vertexX[i];
            vertexX[i] = getVertexScale(i);
            setVertexV(i, -oldX);
        }
        if (rootNode != null)
            rootNode = Transform2D.flip(rootNode, false);
    }

    /**
     * Looks up remap in dest's map and, when a value exists, stores it under sourceId in this
     * model's map; dest is only read. Nothing happens when dest has no map or no such entry.
     */
    public final void copyMappingEntry(ModelData dest, int remap, int sourceId) {
        if (dest.animationCache == null || dest.animationCache.isEmpty())
            return;
        Integer sourceValue = (Integer) dest.animationCache.get(remap);
        if (sourceValue == null)
            return;
        // This model's map is created on first use, so a missing map is not an error.
        if (animationCache == null)
            animationCache = new HashMap(1);
        animationCache.put(sourceId, sourceValue);
    }

    /**
     * angle indexes RenderConfig's sine and cosine tables directly, so it must lie within their
     * bounds. Products are shifted right 16 bits, treating table entries as 16-bit fractions;
     * multiplying by 4 first and by 0.25 afterwards keeps quarter-unit precision. A coordinate of
     * 10 and a table value of 32768 give 40*32768 >> 16 = 20, then 5.0.
     */
    public final void rotateByYaw(int angle) {
        float sin = RenderConfig.sinTable[angle];
        float cos = RenderConfig.cosTable[angle];
        for (int i = 0; i < vertexCount; i++) {
            // Both inputs are read before either setter runs, so the rotation uses unmodified
            // values.
            float fx = getY(i) * 4f;
            float fz = getVertexScale(i) * 4f;
            setVertexU(i, ((int) (fx * cos - fz * sin) >> 16) * 0.25f);
            setVertexV(i, ((int) (fz * cos + fx * sin) >> 16) * 0.25f);
        }
    }

    /**
     * Replaces this model's map with a separate shallow copy of dest's, or with null when dest is
     * null or has nothing mapped, so an empty map is never kept.
     */
    public final void copyMappingFrom(ModelData dest) {
        if (dest == null || dest.animationCache == null || dest.animationCache.isEmpty()) {
            animationCache = null;
            return;
        }
        animationCache = new HashMap(dest.animationCache);
    }

    /**
     * Uses the same fixed-point scheme as rotateByYaw, but rewrites the first plane and the value
     * set through setVertexV.
     */
    public final void rotateByPitch(int angle) {
        float sin = RenderConfig.sinTable[angle];
        float cos = RenderConfig.cosTable[angle];
        for (int i = 0; i < vertexCount; i++) {
            // Both inputs are captured before the first plane is overwritten.
            float fx = vertexX[i] * 4f;
            float fy = getVertexScale(i) * 4f;
            vertexX[i] = ((int) (fx * sin + fy * cos) >> 16) * 0.25f;
            setVertexV(i, ((int) (fy * sin - fx * cos) >> 16) * 0.25f);
        }
    }

    /**
     * Builds the index with a two-pass counting sort: count the members of each id, allocate rows
     * of exact size, reset the counters, then fill. Ids must be below 256 because the counters are
     * a fixed 256-entry array, and negative ids are left out. faceColors {2, 0, 2, -1} gives
     * frameOffsets {{1}, {}, {0, 2}}. A null source array leaves its index unchanged.
     */
    public final void buildVertexIndexes() {
        if (faceColors != null) {
            int[] count = new int[256];
            // Starting at 0 guarantees at least one row even when every id is negative.
            int maxId = 0;
            for (int i = 0; i < vertexCount; i++) {
                int id = faceColors[i];
                if (id >= 0) {
                    count[id]++;
                    if (id > maxId)
                        maxId = id;
                }
            }
            frameOffsets = new int[maxId + 1][];
            for (int i = 0; i <= maxId; i++) {
                frameOffsets[i] = new int[count[i]];
                // The counters are reused as fill cursors, so they must be zeroed before the
                // second pass.
                count[i] = 0;
            }
            for (int i = 0; i < vertexCount; i++) {
                int id = faceColors[i];
                if (id >= 0) {
                    frameOffsets[id][count[id]++] = i;
                }
            }
        }
        // Repeats the same procedure over triangles to fill faceGroupIndex.
        if (faceGroups != null) {
            int[] count = new int[256];
            int maxId = 0;
            for (int i = 0; i < triangleCount; i++) {
                int id = faceGroups[i];
                if (id >= 0) {
                    count[id]++;
                    if (id > maxId)
                        maxId = id;
                }
            }
            faceGroupIndex = new int[maxId + 1][];
            for (int i = 0; i <= maxId; i++) {
                faceGroupIndex[i] = new int[count[i]];
                count[i] = 0;
            }
            for (int i = 0; i < triangleCount; i++) {
                int id = faceGroups[i];
                if (id >= 0) {
                    faceGroupIndex[id][count[id]++] = i;
                }
            }
        }
    }

    /**
     * Unlike yaw and pitch there is no quarter-unit scaling, so results are truncated to whole
     * units. Both new values are computed before either setter runs, because each formula needs
     * the original inputs.
     */
    public final void rotateByRoll(int angle) {
        float sin = RenderConfig.sinTable[angle];
        float cos = RenderConfig.cosTable[angle];
        for (int i = 0; i < vertexCount; i++) {
            float newY = (int) (getY(i) * cos - getVertexScale(i) * sin) >> 16;
            float newZ = (int) (getY(i) * sin + getVertexScale(i) * cos) >> 16;
            setVertexV(i, newZ);
            setVertexU(i, newY);
        }
    }

    /**
     * oldCache must be sorted ascending and end with a value at least as large as every frame
     * index, because each cursor advances until it reaches a value not below the frame index.
     * Frame indices must also ascend, since cursors never move back. Entries of definition type 0
     * are applied in both passes. With oldCache {3, 5, 99}, frame index 2 runs only in the first
     * pass and index 3 only in the second.
     */
    public final void applyFaces(int[] oldCache, int cacheType, int cacheKey) {
        // Applies the first animation's frames to entries outside the given list
        // and the second animation's frames to entries inside it.
        if (!enabled) {
            return;
        }
        // -1 means there is no first animation, so nothing is applied.
        if (cacheKey == -1) {
            return;
        }
        // Without a list or a second animation, the first animation is applied to every entry.
        if (oldCache == null || cacheType == -1) {
            animate(cacheKey, false);
            return;
        }
        AnimationCache animation = AnimationCache.getAnimationCopy(cacheKey);
        if (animation == null) {
            return;
        }
        AnimationCache animation2 = AnimationCache.getAnimationCopy(cacheType);
        // A missing second animation falls back to the whole first animation rather than half of
        // it.
        if (animation2 == null) {
            animate(cacheKey, false);
            return;
        }
        // Both passes take frame types and data from the first animation's definition.
        CallbackQueue animationDefinition = animation.modelInfo;
        // The accumulators are zeroed so that offsets from earlier work do not carry into this
        // pass.
        accumX = 0.0f;
        accumY = 0.0f;
        accumZ = 0.0f;
        int cacheValue = oldCache[0];
        int cacheIndex = 1;
        // Each pass walks the list with its own cursor starting at 1, because element 0 is
        // preloaded into cacheValue.
        int cacheIndex2 = 1;
        for (int i2 = 0; i2 < animation.frameCount; i2++) {
            int index = animation.frameIndices[i2];
            while (index > cacheValue) {
                cacheValue = oldCache[cacheIndex2];
                cacheIndex2++;
            }
            if (index != cacheValue || ((int[]) animationDefinition.buffer)[index] == 0) {
                applyAnimation(((int[]) animationDefinition.buffer)[index], ((int[][]) animationDefinition.data)[index],
                        animation.xOffsets[i2], animation.yOffsets[i2], animation.zOffsets[i2]);
            }
        }

        accumX = 0.0f;
        accumY = 0.0f;
        accumZ = 0.0f;
        // The second pass restarts from the head of the list.
        cacheValue = oldCache[0];
        for (int i2 = 0; i2 < animation2.frameCount; i2++) {
            int index2 = animation2.frameIndices[i2];
            while (index2 > cacheValue) {
                cacheValue = oldCache[cacheIndex];
                cacheIndex++;
            }
            if (index2 == cacheValue || ((int[]) animationDefinition.buffer)[index2] == 0) {
                applyAnimation(((int[]) animationDefinition.buffer)[index2], ((int[][]) animationDefinition.data)[index2],
                        animation2.xOffsets[i2], animation2.yOffsets[i2], animation2.zOffsets[i2]);
            }
        }
    }

    /**
     * Same as rotateByRoll with sine and cosine swapped in the formulas, again truncating to whole
     * units.
     */
    public final void rotateByTilt(int angle) {
        float sin = RenderConfig.sinTable[angle];
        float cos = RenderConfig.cosTable[angle];
        for (int i = 0; i < vertexCount; i++) {
            float newY = (int) (getY(i) * sin - getVertexScale(i) * cos) >> 16;
            float newZ = (int) (getY(i) * cos + getVertexScale(i) * sin) >> 16;
            setVertexV(i, newZ);
            setVertexU(i, newY);
        }
    }
}
