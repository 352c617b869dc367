/*
 * Holds one model's vertex coordinates in a single float array split into three equal blocks,
 * along with per-face index, colour and attribute arrays and the state used for blending and
 * animation. The transform methods walk vertexCount entries. They read and write the first block
 * directly and the other two through getY/getVertexScale and setVertexU/setVertexV, so
 * allocateVertices must run first and vertexCount must not exceed baseVertexCount.
 * setParentAndBlend and setFrameData record a carrier model and blend parameters, and setMaterial,
 * setTint, setClipMode and propagateBindFlag then pass their values down the bakedCarrier chain.
 * resolveFace and getFaceType decode per-face material ids, getTopVertex caches its search result,
 * and blendAnimation interpolates between two cached frames before handing each transform to
 * applyAnimation.
 */
package app.journal;

import animation.AnimationCache;
import animation.Renderable;
import app.loader.OnDemandFetcher;
import app.task.CallbackQueue;
import app.ui.Rect;
import com.alrevia.obmedex.client.render.terrain.FaceFlags;
import definitions.ModelTable;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import pool.BufferPool;
import render.text.RenderConfig;

public class ModelData extends Renderable {

    public static OnDemandFetcher renderState;
    public static int nextId;
    public static final BufferPool bufferPool;
    public static float[][] scratchTables;
    /**
     * blendAnimation resets these three shared statics to zero before applying a frame's
     * transforms, so their values only describe the most recent call on any instance.
     */
    public static float accumX;
    public static float accumY;
    public static float accumZ;
    public int vertexCount;
    public int triangleCount;
    public int faceCount;
    public int maxY;
    /**
     * Length of each of the three coordinate blocks in vertexX, set by allocateVertices. The
     * second block starts at this offset and the third at twice it.
     */
    public int baseVertexCount;
    public float[] vertexX;
    /**
     * Wraps vertexX, so writes through either one are seen by the other. estimateMemoryBytes
     * relies on this to avoid counting the same array twice.
     */
    public FloatBuffer vertexBuffer;
    public int[] faceVertexA;
    public int[] faceVertexB;
    public int[] faceVertexC;
    public int[] faceColors;
    public int[] faceAlphas;
    public int[] faceGroups;
    public byte[] faceTypes;
    public byte[] colorData;
    public int[] attrA;
    public int[] attrD;
    public int[] attrE;
    public int[] attrF;
    public int[] attrG;
    public byte[] colorBytes;
    public byte[] colorBytes2;
    public byte[] alphaBytes;
    public int[] vertexGroups;
    public int[] clearCache;
    public int[] faceGroupIndex[];
    public int[] frameOffsets[];
    public int[] altTypesA;
    public int[] altTypesB;
    public int[] altTypesC;
    public float[] bakedScales;
    public byte[] bakedLowBytes;
    public byte[] bakedHighBytes;
    public int bakedId;
    /**
     * Set by setParentAndBlend and setFrameData. The forwarding setters only skip a carrier that
     * is this same object, so a longer cycle in the chain would recurse without end.
     */
    public ModelData bakedCarrier;
    public float vertexWeights[];
    public float baseOffsets[];
    public float depthScales[];
    public int modelId;
    public float scaleX;
    public float scaleY;
    public float scaleZ;
    public int flags;
    public float floatData[];
    public int colorCount;
    public int anchorIndex;
    public float scaleZ2;
    public boolean enabled;
    public float[][] faceTransforms;
    public int defaultShade;
    public int boundsA, boundsB;
    public boolean dirty;
    public int bindFlag;
    public boolean hasBounds;
    public boolean clipEnabled;
    public int frameIndexB;
    /**
     * A value of -1 means no key. setMaterial and setTint only mix their inputs into the key when
     * it is not -1.
     */
    public int colorIndex = -1;
    public float animTime;
    public int alpha;
    public int boneB = -1;
    public int animFrame3 = -1;
    public int boneD = -1;
    public int boneE = -1;
    /**
     * A value of -2 means getTopVertex has not searched yet. After a search it holds the chosen
     * vertex index, or -1 when none qualified.
     */
    public int animationId = -2;
    public float fogStart = -1.0F;
    public float scale3 = 1.0F;
    public int[] bankD;
    public int[] bankE;
    public int[] bankF;
    public int[] bankG;
    public int[] bankH;
    public int[] bankI;
    public int[] bankJ;
    public int[] boneIdsA;
    public int[] boneWeights;
    public int[] boneLinks;
    public int[] indices;
    public Transform2D rootNode;
    public byte cacheState;
    /**
     * Cleared together with cachedSkinGroups by clearCaches. estimateMemoryBytes sizes the two of
     * them as a pair.
     */
    public volatile int[] cachedIndexMap;
    public volatile int[] cachedSkinGroups;
    public int cachedBestSlot = -1;
    public long createdStamp = currentStamp();
    public int bendX;
    public int bendY;
    public int bendZ;
    public int bendW;
    /**
     * Per-face rows of (id, replacement) pairs that resolveFace consults after decoding a face.
     */
    public int[][] animRows;
    public int[] animIds;
    public TerrainHeightmap animation;
    public boolean hasBakedData;
    public Rect[] faceColorSets;
    public int[] indexData;
    public LinkedList groupList;
    /**
     * setOverlays stores null here instead of an empty list.
     */
    public List attachments;
    /**
     * buildAttachmentMap fills this map, and it is null when that map would be empty.
     */
    public HashMap animationCache;

    /**
     * Rotates each vertex in the plane of the first and second coordinate blocks, always using
     * table entry 1024. Table values are treated as fixed point: each product is truncated to int
     * and shifted right by 16 before being stored back as a float.
     */
    public final void rotateAroundZ() {
        float sin = RenderConfig.cosTable[1024];
        float cos = RenderConfig.sinTable[1024];
        int index = 0;
        while (index < vertexCount) {
            // Both new values are computed before either store, so the second formula still sees
            // the original first-block coordinate.
            float x = (int) (getY(index) * sin - vertexX[index] * cos) >> 16;
            float y = (int) (getY(index) * cos + vertexX[index] * sin) >> 16;
            vertexX[index] = y;
            setVertexU(index, x);
            index++;
        }
    }

    // Rough estimate of the heap bytes held by this model and its buffers.
    public final long estimateMemoryBytes() {
        long total = 0L;
        total += floatSize(vertexX);
        // A fixed allowance of 36 * 8 * 4 = 1152 bytes is always added, whatever arrays are
        // present.
        total += 36L * 8L * 4L;

        if (vertexBuffer != null) {
            total += 128L;
            // When the buffer wraps vertexX, its array was already counted above and adds nothing.
            // A buffer without an accessible array is costed at four bytes per float of capacity.
            total += vertexBuffer.hasArray()
                ? (vertexBuffer.array() == vertexX ? 0L : floatSize(vertexBuffer.array()))
                : vertexBuffer.capacity() * 4L;
        }

        total += intSize(faceVertexA);
        total += intSize(faceVertexB);
        total += intSize(faceVertexC);
        total += intSize(attrA);
        total += intSize(altTypesA);
        total += intSize(altTypesB);
        total += intSize(altTypesC);
        total += intSize(vertexGroups);
        total += intSize(attrD);
        total += intSize(faceAlphas);
        total += intSize(boneWeights);
        total += intSize(boneLinks);
        total += intSize(bankJ);
        total += intSize(animIds);
        total += intSize(attrE);
        total += intSize(attrF);
        total += intSize(attrG);
        total += intSize(faceColors);
        total += intSize(faceGroups);
        total += intSize(indexData);
        total += intSize(bankG);
        total += intSize(bankH);
        total += intSize(bankE);
        total += intSize(bankD);
        total += intSize(bankI);
        total += intSize(bankF);
        total += intSize(indices);
        total += intSize(clearCache);
        total += intSize(boneIdsA);
        total += byteSize(faceTypes);
        total += byteSize(colorBytes);
        total += byteSize(colorBytes2);
        total += byteSize(alphaBytes);
        total += floatSize(floatData);
        total += floatSize(vertexWeights);

        long transformBytes = 0L;
        if (faceTransforms != null) {
            // Outer array header plus one 8-byte reference per row. Each row's floats are added in
            // the loop below.
            transformBytes += 24L + faceTransforms.length * 8L;
        }
        if (faceTransforms != null) {
            for (float[] transform : faceTransforms) {
                transformBytes += floatSize(transform);
            }
        }
        // The transform cost never goes below 24 + 56 bytes per face. For example, 100 faces with
        // no transforms still count 5624 bytes.
        total += Math.max(transformBytes, 24L + faceCount * 56L);

        total += estimateCost(frameOffsets, faceColors, vertexCount);
        total += estimateCost(faceGroupIndex, faceGroups, faceCount);

        if (faceColorSets != null) {
            total += 24L + faceColorSets.length * 56L;
        }
        if (faceRects != null) {
            total += 24L + faceRects.length * 56L;
        }

        // The two caches are floored at 8 bytes per face plus 48, so 100 faces count at least 848
        // bytes even when both are null.
        total += Math.max(intSize(cachedIndexMap) + intSize(cachedSkinGroups), faceCount * 8L + 48L);

        if (groupList != null) {
            // The collection costs are flat per-entry allowances, not measured sizes.
            total += 64L + groupList.size() * 64L;
        }
        if (attachments != null) {
            total += 64L + attachments.size() * 160L;
        }
        if (animationCache != null) {
            total += 64L + animationCache.size() * 128L;
        }
        if (animation != null) {
            total += 64L;
            total += hashFaces(TerrainHeightmap.getHeights(animation));
            total += hashFaces(TerrainHeightmap.getMoisture(animation));
        }

        return total;
    }

    /**
     * Same rotation as rotateAroundZ, but it pairs the first block with the third and takes its
     * table index from the argument. The argument must be a valid index into both tables.
     */
    public final void rotateAroundY(int scale) {
        float sin = RenderConfig.cosTable[scale];
        float cos = RenderConfig.sinTable[scale];
        int index = 0;
        while (index < vertexCount) {
            float x = (int) (getVertexScale(index) * sin - vertexX[index] * cos) >> 16;
            float y = (int) (getVertexScale(index) * cos + vertexX[index] * sin) >> 16;
            vertexX[index] = y;
            setVertexV(index, x);
            index++;
        }
    }

    /**
     * Doubles every coordinate in all three blocks for the first vertexCount vertices.
     */
    public final void clearLayers() {
        int index = 0;
        while (index < vertexCount) {
            vertexX[index] *= 2;
            setVertexU(index, getY(index) * 2);
            setVertexV(index, getVertexScale(index) * 2);
            index++;
        }
    }

    public float getVertexDepth(int index) {
        // Combines the vertex's three block values through lerp. The argument is a vertex index,
        // not a face index.
        return lerp(vertexX[index], getY(index), getVertexScale(index));
    }

    /**
     * Each product is truncated toward zero. For example, 7 * 0.5 stores 3.0, and -7 * 0.5 stores
     * -3.0.
     */
    public final void scaleUniform(float factor) {
        int index = 0;
        while (index < vertexCount) {
            vertexX[index] = (int) (vertexX[index] * factor);
            setVertexU(index, (int) (getY(index) * factor));
            setVertexV(index, (int) (getVertexScale(index) * factor));
            index++;
        }
    }

    public int getDrawOrder() {
        return triangleCount;
    }

    /**
     * Per-block version of scaleUniform with the same truncation toward zero. x scales the first
     * block, y the second and z the third.
     */
    public final void scaleXYZ(float x, float y, float z) {
        int index = 0;
        while (index < vertexCount) {
            vertexX[index] = (int) (vertexX[index] * x);
            setVertexU(index, (int) (getY(index) * y));
            setVertexV(index, (int) (getVertexScale(index) * z));
            index++;
        }
    }

    // Resolves the material id of a face; translucent faces come back negated.
    public int resolveFace(int face, boolean forClip) {
        // Any face outside attrA, or outside boneWeights or boneLinks when those arrays exist,
        // resolves to -1.
        if (face < 0 || attrA == null || face >= attrA.length || boneWeights != null && face >= boneWeights.length || boneLinks != null && face >= boneLinks.length) {
            return -1;
        }

        int faceType = vertexGroups != null && face < vertexGroups.length ? (vertexGroups[face] & 0xFF) : 0;
        // Integer.MIN_VALUE marks a face with no link. Otherwise only the low 16 bits are used as
        // the link id.
        boolean boneLinkMissing = boneLinks == null || boneLinks[face] == Integer.MIN_VALUE;
        int boneLink = boneLinkMissing ? -1 : boneLinks[face] & 0xFFFF;
        int faceId = attrA[face];
        boolean translucent;

        if (faceId > 50 && (boneWeights == null || face >= boneWeights.length || boneWeights[face] == -1) || boneLink != 0 || faceId > 50 || !boneLinkMissing) {
            translucent = false;
        } else {
            boneLink = faceId;
            translucent = true;
        }

        // Face types 0 and 1 always take the link id. With no boneLinks array, a type-0 face
        // therefore gets -1 here and the method returns -1.
        if (boneLink > 0 || faceId > 50 || faceType == 1 || faceType == 0) {
            faceId = boneLink;
        }
        // 65535 is the all-ones 16-bit link value and is treated as "no material".
        if (faceId == 65535) {
            return -1;
        }
        ModelTable[] entries = ModelTable.entries;
        // Ids beyond the loaded table are rejected. While ModelTable.entries is null, this range
        // check is skipped.
        if (entries != null && faceId >= entries.length) {
            return -1;
        }

        boolean opaque = faceId >= 0 && FaceFlags.isOpaque(faceId);
        if (faceId > 0 && FaceFlags.isTranslucent(faceId)) {
            translucent = true;
        }
        // Non-opaque ids are dropped to -1 unless the caller asked for clip resolution.
        // getFaceType always asks for it.
        if (faceId >= 0 && !opaque && !forClip) {
            faceId = -1;
            translucent = false;
        }
        // Translucency is carried in the sign, so id 0 can never be reported as translucent.
        if (translucent && faceId > 0) {
            faceId = -faceId;
        }
        if (faceId != -1 && animRows != null && face < animRows.length && animRows[face] != null) {
            int[] row = animRows[face];
            // Rows hold pairs: even slots are ids matched against the absolute id, odd slots are
            // replacements that keep the sign. For example, row {12, 40} turns -12 into -40.
            for (int i = 0; i < row.length; i += 2) {
                if (row[i] == Math.abs(faceId)) {
                    return faceId < 0 ? -row[i + 1] : row[i + 1];
                }
            }
        }
        return faceId;
    }

    /**
     * 128 means 100 percent, and the all-128 case returns without touching anything. Note that y
     * scales the third block and z scales the second. For example, x = 64 turns a first-block
     * value of 10 into 10 * 64 / 128 = 5.
     */
    public final void scaleByPercent(int x, int y, int z) {
        if (x == 128 && y == 128 && z == 128) {
            return;
        }
        int index = 0;
        while (index < vertexCount) {
            vertexX[index] = vertexX[index] * x / 128.0F;
            setVertexU(index, getY(index) * z / 128.0F);
            setVertexV(index, getVertexScale(index) * y / 128.0F);
            index++;
        }
    }

    public final float getY(int index) {
        // Reads the second coordinate block, so index must be below baseVertexCount.
        return vertexX[baseVertexCount + index];
    }

    public final void applyScaleFactors(int x, int y, int z) {
        // Only the stored scale fields change and the vertices are left alone. 128 keeps a scale,
        // 256 doubles it.
        scaleX = x / 128.0F * scaleX;
        scaleY = y / 128.0F * scaleY;
        scaleZ = z / 128.0F * scaleZ;
    }

    public final float getVertexScale(int index) {
        // Reads the third coordinate block, with the same index range as getY.
        return vertexX[2 * baseVertexCount + index];
    }

    /**
     * Snaps each scaled coordinate toward zero to a multiple of 0.25. For example, 1.3 * 4 = 5.2
     * truncates to 5, giving 1.25.
     */
    public final void quantizeScale(float x, float y, float z) {
        int index = 0;
        while (index < vertexCount) {
            vertexX[index] = (int) (vertexX[index] * 4.0F * x) / 4.0F;
            setVertexU(index, (int) (getY(index) * 4.0F * y) / 4.0F);
            setVertexV(index, (int) (getVertexScale(index) * 4.0F * z) / 4.0F);
            index++;
        }
    }

    /**
     * Unlike scaleUniform, the products are stored without truncation.
     */
    public final void multiplyAll(float factor) {
        int index = 0;
        while (index < vertexCount) {
            vertexX[index] *= factor;
            setVertexU(index, getY(index) * factor);
            setVertexV(index, getVertexScale(index) * factor);
            index++;
        }
    }

    public Transform2D getRootNode() {
        return rootNode;
    }

    public float getFaceDepth(Transform2D transform) {
        // Without bounds the transform's scale is returned directly. With bounds its three values
        // are combined through lerp.
        return hasBounds ? lerp(transform.cosAngle, transform.scale, transform.sinAngle) : transform.scale;
    }

    public final boolean hasFaceInfo() {
        // getFaceType and getTopVertex both return their empty result while boneIdsA is null.
        return boneIdsA != null;
    }

    /**
     * Blending needs GameClient.alphaBlend, two distinct frames that are not -1, and a positive
     * weight. The factor is blendTotal / blendWeight clamped to 0..1, so 3 / 4 gives 0.75 and 6 /
     * 4 gives 1.0. The factor and target frame are only kept when lodLevel is above 1; otherwise
     * the target becomes -1 and animTime stays 0. The frame-specific fields boneD, boneE and
     * indices are cleared.
     */
    public final void setParentAndBlend(ModelData parent, int baseColorIndex, int blendStart, int blendTarget, int blendWeight, int blendTotal, int[] overlays) {
        boolean alphaBlend = GameClient.alphaBlend
            && blendStart != -1 && blendTarget != -1 && blendTarget != blendStart && blendWeight > 0;
        float animTimeParam = 0.0F;
        float blendFactor;
        if (alphaBlend) {
            blendFactor = (float) blendTotal / (float) blendWeight;
            if (blendFactor < 0.0F) {
                blendFactor = 0.0F;
            } else if (blendFactor > 1.0F) {
                blendFactor = 1.0F;
            }
        } else {
            blendTarget = -1;
            blendFactor = 0.0F;
        }
        if (GameClient.lodLevel > 1) {
            animTimeParam = blendFactor;
        } else {
            blendTarget = -1;
        }

        bakedCarrier = parent;
        colorIndex = baseColorIndex;
        boneB = blendStart;
        animFrame3 = blendTarget;
        boneD = -1;
        boneE = -1;
        animTime = animTimeParam;
        indices = null;
        clearCache = overlays;
    }

    public final boolean hasOverlays() {
        return attachments != null && !attachments.isEmpty();
    }

    public final void setFrameData(ModelData parent, int baseColorIndex, int blendStart, int blendTarget, int[] boneIds, int frameIndex, int indexStart, int indexCount, int blendTotal, int[] boneWeightsData) {
        // Without a frame index or bone ids, this falls back to the plain blend, passing
        // indexCount as the blend weight.
        if (frameIndex < 0 || boneIds == null) {
            setParentAndBlend(parent, baseColorIndex, blendStart, blendTarget, indexCount, blendTotal, boneWeightsData);
            return;
        }

        // Unlike setParentAndBlend, equal start and target frames are allowed here, but indexStart
        // must be set.
        boolean alphaBlend = GameClient.alphaBlend
            && blendStart != -1 && blendTarget != -1 && indexStart != -1 && indexCount > 0;
        float animTimeParam = 0.0F;
        float blendFactor;
        if (alphaBlend) {
            blendFactor = (float) blendTotal / (float) indexCount;
            if (blendFactor < 0.0F) {
                blendFactor = 0.0F;
            } else if (blendFactor > 1.0F) {
                blendFactor = 1.0F;
            }
        } else {
            blendFactor = 0.0F;
            blendTarget = -1;
            // indexStart is dropped along with the target whenever blending is off, so boneE is -1
            // in that case.
            indexStart = -1;
        }
        if (GameClient.lodLevel > 1) {
            animTimeParam = blendFactor;
        } else {
            blendTarget = -1;
            indexStart = -1;
        }

        bakedCarrier = parent;
        colorIndex = baseColorIndex;
        boneB = blendStart;
        animFrame3 = blendTarget;
        boneD = frameIndex;
        boneE = indexStart;
        animTime = animTimeParam;
        indices = boneIds;
        clearCache = boneWeightsData;
    }

    public final boolean hasAttachments() {
        return animationCache != null && !animationCache.isEmpty();
    }

    /**
     * Stores the flag only on models that have bounds, but always forwards it down the carrier
     * chain.
     */
    public final void propagateBindFlag(int bindFlag) {
        if (hasBounds) {
            this.bindFlag = bindFlag;
        }
        if (bakedCarrier != null && bakedCarrier != this) {
            bakedCarrier.propagateBindFlag(bindFlag);
        }
    }

    // Vertex coordinates are stored as three consecutive blocks of z floats each.
    public final void allocateVertices(int z) {
        // Any previous coordinates are discarded, and vertexBuffer is rebuilt over the new array.
        vertexX = new float[z * 3];
        vertexBuffer = FloatBuffer.wrap(vertexX);
        baseVertexCount = z;
    }

    public final void applyTransform(int frame, int modulo, int shift, int delta) {
        // Argument order maps to parentFrame, childFrame, frameCount and frameIndex, with the
        // unused flag set to false.
        blendAnimation(false, frame, modulo, shift, delta);
    }

    public final void setMaterial(TerrainHeightmap terrain) {
        // The key changes only when the heightmap really changes by equals, including when null
        // replaces a non-null one.
        boolean nonZero = terrain == null
            ? animation != null
            : !terrain.equals(animation);

        animation = terrain;
        if (nonZero && terrain != null && bakedCarrier != null && colorIndex != -1) {
            // Mixes the new heightmap's hash into an existing key. For example, key 2 and hash 5
            // give 5 + 2 * 31 = 67.
            colorIndex = terrain.hashCode() + colorIndex * 31;
        }

        if (bakedCarrier != null && bakedCarrier != this) {
            bakedCarrier.setMaterial(terrain);
        }
    }

    /**
     * Blends two cached frames by weight frameIndex / frameCount and applies each resulting
     * transform. frameCount must be non-zero: the type-2 path uses integer division and would
     * throw. Disabled models are left untouched.
     */
    public final void blendAnimation(boolean ignored, int parentFrame, int childFrame, int frameCount, int frameIndex) {
        if (!enabled) {
            return;
        }
        // Equal or missing frames, or blending switched off, apply the parent frame alone through
        // animate.
        if (parentFrame == childFrame || parentFrame == -1 || childFrame == -1 || !GameClient.alphaBlend) {
            animate(parentFrame, false);
            return;
        }
        if (frameOffsets == null || parentFrame == -1) {
            return;
        }

        AnimationCache parentEntry = AnimationCache.getAnimationCopy(parentFrame);
        if (parentEntry == null) {
            return;
        }
        CallbackQueue parentInfo = parentEntry.modelInfo;
        if (parentInfo == null) {
            return;
        }

        accumX = 0.0F;
        accumY = 0.0F;
        accumZ = 0.0F;

        AnimationCache childEntry = null;
        CallbackQueue childInfo = null;
        if (childFrame != -1) {
            childEntry = AnimationCache.getAnimationCopy(childFrame);
            if (childEntry == null) {
                return;
            }
            childInfo = childEntry.modelInfo;
        }

        int[][] parentGroups = (int[][]) parentInfo.data;
        int[] parentTypes = (int[]) parentInfo.buffer;

        // If the child frame has no model info, the parent's transforms are applied without
        // blending.
        if (childEntry == null || childInfo == null) {
            int j = 0;
            while (j < parentEntry.frameCount) {
                int slot = parentEntry.frameIndices[j];
                applyAnimation(parentTypes[slot], parentGroups[slot], parentEntry.xOffsets[j], parentEntry.yOffsets[j], parentEntry.zOffsets[j]);
                j++;
            }
            return;
        }

        int[][] childGroups = (int[][]) childInfo.data;
        int[] childTypes = (int[]) childInfo.buffer;

        int parentIdx = 0;
        while (parentIdx < parentEntry.frameCount) {
            int slot = parentEntry.frameIndices[parentIdx];
            int group = parentTypes[slot];
            int[] groupData = parentGroups[slot];
            float x = parentEntry.xOffsets[parentIdx];
            float y = parentEntry.yOffsets[parentIdx];
            float z = parentEntry.zOffsets[parentIdx];

            int childIdx = 0;
            // For types 240 and 241 on a shared info object with the same slot at the same
            // position, the search starts at that position instead of at zero.
            if ((group == 240 || group == 241) && parentInfo == childInfo && parentIdx < childEntry.frameCount && slot == childEntry.frameIndices[parentIdx]) {
                childIdx = parentIdx;
            }

            while (childIdx < childEntry.frameCount) {
                int childSlot = childEntry.frameIndices[childIdx];
                // A child transform matches only on the same type and the very same group array,
                // compared by reference.
                if (group != childTypes[childSlot] || groupData != childGroups[childSlot]) {
                    childIdx++;
                    continue;
                }

                if (group == 2) {
                    // Angles wrap at 2048 units; blend along the shorter way round.
                    int modX = (int) x;
                    int modY = (int) y;
                    int modZ = (int) z;
                    int dx = (int) childEntry.xOffsets[childIdx] - modX & 2047;
                    int dy = (int) childEntry.yOffsets[childIdx] - modY & 2047;
                    int dz = (int) childEntry.zOffsets[childIdx] - modZ & 2047;

                    // For example, going from 2000 to 10, the difference (10 - 2000) & 2047 = 58
                    // stays positive, so halfway gives 2029 instead of sweeping back through 1005.
                    if (dx >= 1024) {
                        dx -= 2048;
                    }
                    if (dy >= 1024) {
                        dy -= 2048;
                    }
                    if (dz >= 1024) {
                        dz -= 2048;
                    }

                    x = modX + dx * frameIndex / frameCount & 2047;
                    y = modY + dy * frameIndex / frameCount & 2047;
                    z = modZ + dz * frameIndex / frameCount & 2047;
                } else {
                    // Linear step toward the child value. For example, 10 toward 30 with
                    // frameIndex 1 and frameCount 4 gives 15.
                    x += (childEntry.xOffsets[childIdx] - x) * frameIndex / frameCount;
                    y += (childEntry.yOffsets[childIdx] - y) * frameIndex / frameCount;
                    z += (childEntry.zOffsets[childIdx] - z) * frameIndex / frameCount;
                }
                // Only the first matching child transform is used. A parent transform with no
                // match is applied unchanged.
                break;
            }

            applyAnimation(group, groupData, x, y, z);
            parentIdx++;
        }
    }

    /**
     * Both values are copied down the whole carrier chain.
     */
    public final void setClipMode(int clipMode, boolean clipEnabled) {
        frameIndexB = clipMode;
        this.clipEnabled = clipEnabled;
        if (bakedCarrier != null && bakedCarrier != this) {
            bakedCarrier.setClipMode(clipMode, clipEnabled);
        }
    }

    public final void clearCaches() {
        // Resets state so that the next use rebuilds the index map and skin groups.
        cachedIndexMap = null;
        cachedSkinGroups = null;
        cacheState = 0;
    }

    public final void setVertexU(int index, float u) {
        // Writes the second block, the counterpart of getY.
        vertexX[baseVertexCount + index] = u;
    }

    public final void setVertexV(int index, float v) {
        // Writes the third block, the counterpart of getVertexScale.
        vertexX[2 * baseVertexCount + index] = v;
    }

    public final void setTint(int r, int g, int b, int a) {
        bendX = r;
        bendY = g;
        bendZ = b;
        bendW = a;

        // An all-zero tint leaves the key unchanged. Otherwise the channels are folded in with
        // multiplier 31: key 1 with r = 1 and the others 0 gives 953312. Large keys wrap silently
        // on int overflow.
        if (bakedCarrier != null && colorIndex != -1 && GameClient.shadingMode > 0 && (r != 0 || g != 0 || b != 0 || a != 0)) {
            colorIndex = ((((((colorIndex * 31 + r) * 31 + g) * 31 + b) * 31) + a));
        }

        if (bakedCarrier != null && bakedCarrier != this) {
            bakedCarrier.setTint(r, g, b, a);
        }
    }

    public final int getTopVertex() {
        // A cached result is rechecked but not searched again. If its face is no longer type 2, or
        // has become nearly opaque in faceAlphas, this returns -1 while animationId keeps its
        // value.
        if (animationId != -2) {
            return cachedBestSlot >= 0 && getFaceType(cachedBestSlot) == 2 && (faceAlphas == null || faceAlphas[cachedBestSlot] < 254)
                ? animationId
                : -1;
        }

        animationId = -1;
        hasBakedData = false;

        if (boneIdsA == null || faceVertexA == null) {
            return -1;
        }

        // Starts below every finite float, so any qualifying vertex replaces it.
        float bestDepth = -3.4028235E38F;
        for (int i = 0; i < faceCount; i++) {
            if (getFaceType(i) == 1) {
                hasBakedData = true;
            }
            // Only type-2 faces with alpha below 254 compete. The loop still visits every face so
            // that hasBakedData sees any type-1 face.
            if (getFaceType(i) != 2 || faceAlphas != null && faceAlphas[i] >= 254) {
                continue;
            }

            int[] verts = new int[]{faceVertexA[i], faceVertexB[i], faceVertexC[i]};
            for (int v = 0; v < 3; v++) {
                int idx = verts[v];
                // The strict comparison keeps the first vertex found when two share the largest
                // second-block value.
                if (getY(idx) > bestDepth) {
                    bestDepth = getY(idx);
                    animationId = idx;
                    cachedBestSlot = i;
                }
            }
        }

        return animationId;
    }

    public final void setOverlays(List overlays) {
        // The list is stored by reference, and an empty list is kept as null.
        attachments = overlays == null || overlays.isEmpty() ? null : overlays;
    }

    public final int getFaceType(int index) {
        // boneIdsA packs a face type in its low three bits and an id plus two above them.
        if (boneIdsA == null || index < 0 || index >= boneIdsA.length) {
            return 0;
        }

        int packed = boneIdsA[index];
        if (packed == 0) {
            return 0;
        }

        int resolved = resolveFace(index, true);
        int mask = resolved < -1 ? -resolved : resolved;
        // The type counts only when the stored id matches the resolved one ignoring sign. For
        // example, packed 114 gives (114 >>> 3) - 2 = 12, so a face resolving to 12 or -12 returns
        // type 2.
        return mask == (packed >>> 3) - 2 ? packed & 7 : 0;
    }

    public final void buildAttachmentMap(short[][] attachments) {
        if (attachments == null || attachments.length == 0) {
            animationCache = null;
            return;
        }

        HashMap map = new HashMap(attachments.length);

        for (int k = 0; k < attachments.length; k++) {
            short[] entry = attachments[k];
            if (entry == null || entry.length < 2) {
                continue;
            }

            short kind = entry[0];
            // The value is read as unsigned 16 bits, so a stored -1 becomes 65535.
            int value = entry[1] & 0xFFFF;

            // Non-negative kinds map directly to the value. Kinds -1 to -3 fill lookups from one
            // face vertex array, and -4 fills from all three. Other negative kinds are ignored,
            // and a later entry overwrites an earlier one with the same key.
            if (kind >= 0) {
                map.put((int) kind, value);
            } else if (kind == -1) {
                fillLookup(map, faceVertexA, value);
            } else if (kind == -2) {
                fillLookup(map, faceVertexB, value);
            } else if (kind == -3) {
                fillLookup(map, faceVertexC, value);
            } else if (kind == -4) {
                fillLookup(map, faceVertexA, value);
                fillLookup(map, faceVertexB, value);
                fillLookup(map, faceVertexC, value);
            }
        }

        animationCache = map.isEmpty() ? null : map;
    }

    @Override
    public final void renderModel(int frameA, int frameB, int sx, int sy, int sz, int rx, int ry, int rz, int baseX, int baseY, int baseZ, int attachField, long parentState) {
        drawModel(frameA, frameB, sx, sy, sz, rx, ry, rz, baseX, baseY, baseZ, parentState, attachField, false);
    }
}
