/*
 * Holds a model's per-vertex and per-face arrays along with its render settings, and builds new
 * models from existing ones. One constructor merges an array of models into one. Its first pass
 * sizes every optional array from the inputs, a second pass fills faces and vertices, and a third
 * places texture data. Two other constructors copy a single model, choosing per array whether to
 * share the source's reference or take a fresh copy. During merging, counters such as vertexCount
 * and triangleCount double as write cursors. initStatics releases each cached definition's raw
 * data and then empties the shared cache.
 */
package app.journal;

import animation.Renderable;
import app.lighting.ModelAttachment;
import app.ui.Rect;
import com.alrevia.obmedex.client.model.definition.CachedModel;
import com.alrevia.obmedex.client.render.terrain.MeshContext;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Most fields are public arrays indexed either by vertex (up to vertexCount) or by face (up to
 * triangleCount), and many stay null when a model has no such data.
 */
public class ModelData extends Renderable {
    /** Shared definition cache; its values are released by {@link #initStatics()}. */
    public static HashMap definitionCache;
    public static float[][] colorTable;
    public ModelData linkedModel;
    public int[] indexCache;
    public int cacheKey;
    public int cacheStamp;
    public int boundsState;
    public int renderStamp;
    public byte[] faceDrawFlags;
    /**
     * Starts at -2, and both copying constructors set it back to -2, so a copy never carries over
     * the source's light state.
     */
    public int lightState = -2;
    public int animationFrame = -1;
    public int nextAnimationFrame = -1;
    public float alphaScale = 1.0F;
    public int renderFlags;
    public int renderPriority;
    public int detailLevel;
    public int sceneId;
    public int overrideModelId;
    public float tintRed;
    public float tintGreen;
    public float tintBlue;
    public boolean visible;
    public boolean lit;
    public int orientation;
    public int colorOverride;
    public ModelState modelState;
    public boolean transformed;
    public float[][] faceUvs;
    /**
     * Part ids as Integers; the merging constructor adds each id once, in the order first seen.
     */
    public LinkedList parts;
    public int originX;
    public int originY;
    public int originZ;
    public int rotationX;
    public int rotationY;
    public float heightOffset;
    public boolean shared;
    public boolean dirty;
    public byte[] textureTypes;
    public int[] faceTextureCoords;
    public int[] faceAlphas;
    public int modelId;
    public int definitionFlags;
    public float scaleX;
    public float scaleZ;
    public float scaleY;
    public int offsetX;
    public int offsetZ;
    public int offsetY;
    public int boundsIndex;
    public int packedVertexCount;
    public FloatBuffer packedVertices;
    /**
     * X coordinate per vertex; Y and Z are only reached through getY/setY and getZ/setZ.
     */
    public float[] vertexX;
    public boolean buffersBuilt;
    /**
     * Number of texture slots; the merging constructor first sums it over the inputs, then
     * recounts it as a cursor while copying texture data.
     */
    public int texturedFaceCount;
    /**
     * Single priority for every face, used when facePriorities is null.
     */
    public int modelPriority;
    public int lightMode;
    public int vertexCount;
    public int triangleCount;
    /**
     * Per-vertex label, where -1 marks a vertex without one in both the merging and copying
     * constructors.
     */
    public int[] vertexLabels;
    /**
     * Entry i of faceVertexA, faceVertexB and faceVertexC together give the three vertex indices
     * of face i.
     */
    public int[] faceVertexA;
    public int[] faceVertexB;
    public int[] faceVertexC;
    public int[] faceTextureIds;
    public int[] faceColors;
    public int[] faceFlags;
    public int[] faceRenderTypes;
    public int[] facePriorities;
    public int[] texTriangleA;
    public int[] texTriangleB;
    public int[] texTriangleC;
    public int[] faceInfo;
    public int[][] faceExtraData;
    public int[] altTypesA;
    public int[] altTypesB;
    public int[] altTypesC;
    public int[] textureScaleX;
    public int[] textureScaleY;
    public int[] textureScaleZ;
    public int[] textureRotation;
    public int[] textureDirection;
    public int[] textureSpeed;
    public int[] textureTransU;
    public int[] textureTransV;
    public List attachments;
    /**
     * Integer keys are shifted by the same base as vertex indices when models are merged.
     */
    public HashMap animationCache;
    public Rect[] faceColorSets;
    public int boundMinX;
    public int boundMaxX;
    public int boundMinY;
    public int boundMaxY;
    public int boundMinZ;
    public int boundMaxZ;
    public int boundRadius;
    public int[][] vertexLabelGroups;
    public int[][] faceLabelGroups;

    /**
     * Sets defaults: unit scale and tint, -1 for the override id, scene id and colour override,
     * lightMode 12, zero counts and an empty parts list.
     */
    public ModelData() {
        renderFlags = 0;
        renderPriority = -1;
        detailLevel = 1;
        sceneId = -1;
        overrideModelId = -1;
        tintRed = 1.0F;
        tintGreen = 1.0F;
        tintBlue = 1.0F;
        visible = true;
        lit = true;
        orientation = 0;
        colorOverride = -1;
        modelState = null;
        transformed = false;
        faceUvs = null;
        parts = new LinkedList<>();
        originX = 0;
        originY = 0;
        originZ = 0;
        rotationX = 0;
        rotationY = 0;
        heightOffset = 0.0F;
        renderPriority = -1;
        sceneId = -1;
        shared = false;
        dirty = false;
        textureTypes = null;
        faceTextureCoords = null;
        faceAlphas = null;
        modelId = 0;
        definitionFlags = 0;
        scaleX = 1.0F;
        scaleZ = 1.0F;
        scaleY = 1.0F;
        offsetX = 0;
        offsetZ = 0;
        offsetY = 0;
        boundsIndex = -1;
        packedVertexCount = 0;
        packedVertices = null;
        vertexX = null;
        buffersBuilt = false;
        texturedFaceCount = 0;
        modelPriority = 0;
        lightMode = 12;
        vertexCount = 0;
        triangleCount = 0;
    }

    /**
     * Same defaults as the no-argument constructor, except that lightMode is 0 and the counts,
     * texturedFaceCount and modelPriority are left at Java's zero default.
     */
    public ModelData(int i) {
        renderFlags = 0;
        renderPriority = -1;
        detailLevel = 1;
        sceneId = -1;
        overrideModelId = -1;
        tintRed = 1.0F;
        tintGreen = 1.0F;
        tintBlue = 1.0F;
        visible = true;
        lit = true;
        orientation = 0;
        colorOverride = -1;
        modelState = null;
        transformed = false;
        faceUvs = null;
        parts = new LinkedList<>();
        originX = 0;
        originY = 0;
        originZ = 0;
        rotationX = 0;
        rotationY = 0;
        heightOffset = 0.0F;
        renderPriority = -1;
        sceneId = -1;
        shared = false;
        dirty = false;
        textureTypes = null;
        faceTextureCoords = null;
        faceAlphas = null;
        modelId = 0;
        definitionFlags = 0;
        scaleX = 1.0F;
        scaleZ = 1.0F;
        scaleY = 1.0F;
        offsetX = 0;
        offsetZ = 0;
        offsetY = 0;
        boundsIndex = -1;
        packedVertexCount = 0;
        packedVertices = null;
        vertexX = null;
        lightMode = 0;
        buffersBuilt = false;
    }

    /**
     * Merges the first {@code count} models into one. When {@code keepVertices} is set,
     * every vertex is copied with its model's scale and offset applied.
     */
    public ModelData(int count, ModelData[] models, boolean keepVertices) {
        this();
        // A null array yields an empty model with only the defaults, including modelPriority 0.
        if (models == null) {
            return;
        }
        // -1 means no shared priority has been seen yet; the first input without per-face
        // priorities supplies it.
        this.modelPriority = -1;
        boolean hasFaceInfo = false;
        boolean hasLargeId = false;
        boolean hasExtraData = false;
        boolean hasRenderTypes = false;
        boolean hasTextureIds = false;
        boolean hasTextureCoords = false;
        boolean hasAlphas = false;
        boolean hasFaceFlags = false;
        boolean hasPriorities = false;
        // First pass: sums the counts and records which optional arrays any input has, so each
        // output array is allocated once at full size. Null entries are skipped in every pass, and
        // count must not exceed models.length.
        for (int index = 0; index != count; index++) {
            ModelData model = models[index];
            if (model != null) {
                // A non-negative override id takes precedence over the model's own id when
                // deciding hasLargeId for the MeshContext.
                int defLookup = model.overrideModelId;
                if (defLookup < 0) {
                    defLookup = model.modelId;
                }
                hasLargeId |= isLargeId(defLookup);
                hasFaceInfo |= model.hasFaceInfo();
                hasExtraData |= model.faceExtraData != null;
                triangleCount += model.triangleCount;
                this.texturedFaceCount += model.texturedFaceCount;
                vertexCount += model.vertexCount;
                hasRenderTypes |= model.faceRenderTypes != null;
                hasFaceFlags |= model.faceFlags != null;
                // Per-face priorities are needed if any input has them or if two inputs' single
                // priorities differ. For example, 5 and 5 stay shared as modelPriority 5, while 5
                // and 7 force facePriorities.
                if (model.facePriorities == null) {
                    if (this.modelPriority == -1) {
                        this.modelPriority = model.modelPriority;
                    }
                    if (model.modelPriority != this.modelPriority) {
                        hasPriorities = true;
                    }
                } else {
                    hasPriorities = true;
                }
                hasTextureCoords |= model.faceTextureCoords != null;
                hasTextureIds |= model.faceTextureIds != null;
                hasAlphas |= model.faceAlphas != null;
            }
        }
        // Colours, corner indices, labels, alt types and faceUvs are always allocated; the other
        // face arrays exist only when at least one input supplies them.
        faceColors = new int[triangleCount];
        faceInfo = hasFaceInfo ? new int[triangleCount] : null;
        this.faceExtraData = hasExtraData ? new int[triangleCount][] : null;
        allocateVertices(vertexCount);
        faceVertexA = new int[triangleCount];
        faceVertexB = new int[triangleCount];
        faceVertexC = new int[triangleCount];
        this.vertexLabels = new int[vertexCount];
        if (hasRenderTypes) {
            faceRenderTypes = new int[triangleCount];
        }
        if (hasTextureIds) {
            this.faceTextureIds = new int[triangleCount];
        }
        this.altTypesA = new int[triangleCount];
        this.altTypesB = new int[triangleCount];
        altTypesC = new int[triangleCount];
        // Six floats per face, zero-filled below for inputs that have no UVs.
        faceUvs = new float[triangleCount][6];
        int textureCount = this.texturedFaceCount;
        // With no textured faces the texture arrays stay null, and because textureTypes is then
        // null the third pass is skipped.
        if (textureCount > 0) {
            this.texTriangleA = new int[textureCount];
            texTriangleB = new int[textureCount];
            texTriangleC = new int[textureCount];
            textureTypes = new byte[textureCount];
            textureScaleX = new int[textureCount];
            textureScaleY = new int[textureCount];
            textureScaleZ = new int[textureCount];
            textureRotation = new int[textureCount];
            textureDirection = new int[textureCount];
            textureSpeed = new int[textureCount];
            textureTransU = new int[textureCount];
            textureTransV = new int[textureCount];
        }
        if (hasTextureCoords) {
            this.faceTextureCoords = new int[triangleCount];
        }
        if (hasAlphas) {
            this.faceAlphas = new int[triangleCount];
        }
        if (hasFaceFlags) {
            this.faceFlags = new int[triangleCount];
        }
        if (hasPriorities) {
            this.facePriorities = new int[triangleCount];
        }
        // The totals are reset so they act as write cursors; the second pass brings triangleCount
        // back up to the summed face count.
        triangleCount = 0;
        vertexCount = 0;
        // Built after the cursors are reset and shared by every copyOrFindVertex call below.
        MeshContext meshContext = new MeshContext(this, hasLargeId);
        parts.clear();
        int[] vertexBases;
        // Records where each input's vertices start in the output; it exists only when
        // keepVertices is set.
        if (keepVertices) {
            vertexBases = new int[count];
        } else {
            vertexBases = null;
        }
        for (int index = 0; index != count; index++) {
            ModelData model = models[index];
            if (model != null) {
                List modelParts = model.parts;
                if (modelParts != null) {
                    for (int part : (List<Integer>) modelParts) {
                        // The indexOf check keeps each part id once, in the order first seen.
                        if (parts.indexOf(part) == -1) {
                            parts.add(part);
                        }
                    }
                }
                // Start positions of this input in the output. For example, after inputs with 10
                // and 4 vertices, the third input's vertices start at 14.
                int baseVertex = vertexCount;
                int baseFace = triangleCount;
                if (vertexBases != null) {
                    vertexBases[index] = baseVertex;
                    // Each vertex gets its model's transform applied per axis; for example, x 3
                    // with scaleX 2 and offsetX 5 becomes 11.
                    for (int vertex = 0; vertex != model.vertexCount; vertex++) {
                        int off = vertexCount;
                        vertexX[off] = model.vertexX[vertex] * model.scaleX + model.offsetX;
                        setY(off, model.getY(vertex) * model.scaleY + model.offsetY);
                        setZ(off, model.getZ(vertex) * model.scaleZ + model.offsetZ);
                        int target = vertexCount;
                        this.vertexLabels[target] = model.vertexLabels != null ? model.vertexLabels[vertex] : -1;
                        vertexCount = target + 1;
                    }
                }
                for (int face = 0; face != model.triangleCount; face++) {
                    // Extra data is shared per face by reference, not copied.
                    if (this.faceExtraData != null && model.faceExtraData != null) {
                        this.faceExtraData[triangleCount] = model.faceExtraData[face];
                    }
                    if (faceUvs != null) {
                        float[] target = faceUvs[triangleCount];
                        if (model.faceUvs == null) {
                            target[0] = 0.0F;
                            target[1] = 0.0F;
                            target[2] = 0.0F;
                            target[3] = 0.0F;
                            target[4] = 0.0F;
                            target[5] = 0.0F;
                        } else {
                            float[] source = model.faceUvs[face];
                            target[0] = source[0];
                            target[1] = source[1];
                            target[2] = source[2];
                            target[3] = source[3];
                            target[4] = source[4];
                            target[5] = source[5];
                        }
                    }
                    if (hasRenderTypes && model.faceRenderTypes != null) {
                        faceRenderTypes[triangleCount] = model.faceRenderTypes[face];
                    }
                    if (hasPriorities) {
                        if (model.facePriorities != null) {
                            this.facePriorities[triangleCount] = model.facePriorities[face];
                        } else {
                            // When per-face priorities are in use, an input without them fills its
                            // faces with its single modelPriority.
                            this.facePriorities[triangleCount] = model.modelPriority;
                        }
                    }
                    if (hasFaceFlags && model.faceFlags != null) {
                        this.faceFlags[triangleCount] = model.faceFlags[face];
                    }
                    if (hasAlphas) {
                        if (model.faceAlphas == null) {
                            // Inputs without alphas contribute 0 for each of their faces.
                            this.faceAlphas[triangleCount] = 0;
                        } else {
                            this.faceAlphas[triangleCount] = model.faceAlphas[face];
                        }
                    }
                    if (hasTextureIds) {
                        if (model.faceTextureIds == null) {
                            // An input without texture ids fills its faces with -1 or 0, depending
                            // on isLargeId of its modelId.
                            this.faceTextureIds[triangleCount] = isLargeId(model.modelId) ? -1 : 0;
                        } else {
                            this.faceTextureIds[triangleCount] = model.faceTextureIds[face];
                        }
                    }
                    // When vertices were copied in order and the id is large, corners are simply
                    // shifted by baseVertex. Otherwise each corner goes through copyOrFindVertex
                    // with the shared MeshContext.
                    if (vertexBases != null && isLargeId(model.modelId)) {
                        int off = triangleCount;
                        faceVertexA[off] = model.faceVertexA[face] + baseVertex;
                        faceVertexB[off] = model.faceVertexB[face] + baseVertex;
                        faceVertexC[off] = model.faceVertexC[face] + baseVertex;
                    } else {
                        faceVertexA[triangleCount] = copyOrFindVertex(model, meshContext, model.faceVertexA[face]);
                        faceVertexB[triangleCount] = copyOrFindVertex(model, meshContext, model.faceVertexB[face]);
                        faceVertexC[triangleCount] = copyOrFindVertex(model, meshContext, model.faceVertexC[face]);
                    }
                    faceColors[triangleCount] = model.faceColors[face];
                    // faceInfo is copied only for faces whose getFaceType is nonzero; the other
                    // entries stay 0.
                    if (faceInfo != null && model.getFaceType(face) != 0) {
                        faceInfo[triangleCount] = model.faceInfo[face];
                    }
                    // An input without alt types leaves its faces at 0 in all three arrays.
                    if (model.altTypesA != null) {
                        int off = triangleCount;
                        this.altTypesA[off] = model.altTypesA[face];
                        this.altTypesB[off] = model.altTypesB[face];
                        altTypesC[off] = model.altTypesC[face];
                    }
                    triangleCount++;
                }
                // Attachments are rebased with withFaceOffset(baseFace) so they point at the
                // merged face indices; null entries are dropped.
                List modelAttachments = model.attachments;
                if (modelAttachments != null && !modelAttachments.isEmpty()) {
                    if (attachments == null) {
                        attachments = new ArrayList<>(model.attachments.size());
                    }
                    for (int i = 0; i < model.attachments.size(); i++) {
                        ModelAttachment attachment = (ModelAttachment) model.attachments.get(i);
                        if (attachment != null) {
                            attachments.add(attachment.withFaceOffset(baseFace));
                        }
                    }
                }
                // Cache entries are taken only when vertices were copied by index, because their
                // keys are shifted by baseVertex to match the new positions.
                if (vertexBases != null) {
                    Map modelCache = model.animationCache;
                    if (modelCache != null && !modelCache.isEmpty()) {
                        if (animationCache == null) {
                            animationCache = new HashMap<>(model.animationCache.size());
                        }
                        for (Map.Entry entry : (Set<Map.Entry>) model.animationCache.entrySet()) {
                            animationCache.put(((Integer) entry.getKey()).intValue() + baseVertex, (Integer) entry.getValue());
                        }
                    }
                }
            }
        }
        // Third pass: builds faceTextureCoords and copies per-texture data, reusing
        // texturedFaceCount as the running texture base for each input.
        if (textureTypes != null) {
            this.texturedFaceCount = 0;
            int coordIndex = 0;
            for (int index = 0; index != count; index++) {
                ModelData model = models[index];
                if (model != null) {
                    if (hasTextureCoords || hasRenderTypes) {
                        for (int face = 0; face < model.triangleCount; face++) {
                            if (hasTextureCoords) {
                                // The entry is the earlier inputs' texture total plus the local
                                // index. For example, 6 earlier textures and local index 2 give 8;
                                // a missing array or a -1 gives a local index of 0.
                                int base = this.texturedFaceCount;
                                int local = 0;
                                if (model.faceTextureCoords != null && model.faceTextureCoords[face] != -1) {
                                    local = model.faceTextureCoords[face];
                                }
                                if (hasRenderTypes && model.faceRenderTypes != null) {
                                    int type = model.faceRenderTypes[face];
                                    // Render types above 3 add bits 2 to 7 to the local index; for
                                    // example, type 9 adds 2.
                                    if (type > 3) {
                                        local += (type & 0xff) >> 2;
                                    }
                                }
                                this.faceTextureCoords[coordIndex] = base + local;
                                coordIndex++;
                            }
                        }
                    }
                    // Texture slots follow the previous inputs' slots. texTriangleA is read
                    // without a null check, so every input with textured faces must have it.
                    for (int texture = 0; texture != model.texturedFaceCount; texture++) {
                        if (model.textureTypes != null) {
                            textureTypes[this.texturedFaceCount] = model.textureTypes[texture];
                        }
                        if (this.texTriangleA != null && model.texTriangleA.length > 0) {
                            int off = this.texturedFaceCount;
                            this.texTriangleA[off] = model.texTriangleA[texture];
                            texTriangleB[off] = model.texTriangleB[texture];
                            texTriangleC[off] = model.texTriangleC[texture];
                        }
                        this.texturedFaceCount++;
                    }
                }
            }
        }
        // A merged model always ends with these per-texture transform arrays null.
        textureScaleX = null;
        textureScaleY = null;
        textureScaleZ = null;
        textureRotation = null;
        textureDirection = null;
        textureSpeed = null;
        textureTransU = null;
        textureTransV = null;
    }

    public ModelData(boolean sharedColors, boolean sharedAlphas, boolean sharedFlags, ModelData model) {
        renderFlags = 0;
        renderPriority = -1;
        detailLevel = 1;
        sceneId = -1;
        overrideModelId = -1;
        tintRed = 1.0F;
        tintGreen = 1.0F;
        tintBlue = 1.0F;
        visible = true;
        lit = true;
        orientation = 0;
        colorOverride = -1;
        modelState = null;
        transformed = false;
        faceUvs = null;
        parts = new LinkedList<>();
        originX = 0;
        originY = 0;
        originZ = 0;
        rotationX = 0;
        rotationY = 0;
        heightOffset = 0.0F;
        renderPriority = -1;
        sceneId = -1;
        shared = false;
        dirty = false;
        textureTypes = null;
        faceTextureCoords = null;
        faceAlphas = null;
        modelId = 0;
        definitionFlags = 0;
        scaleX = 1.0F;
        scaleZ = 1.0F;
        scaleY = 1.0F;
        offsetX = 0;
        offsetZ = 0;
        offsetY = 0;
        boundsIndex = -1;
        packedVertexCount = 0;
        packedVertices = null;
        vertexX = null;
        lightMode = 0;
        // The source is copied only when checkVisible(-1L, 0, 0, 1) returns true; otherwise this
        // object keeps just the defaults above.
        if (checkVisible(-1L, 0, 0, 1)) {
            buffersBuilt = false;
            // vertexCount is taken from packedVertexCount, matching the number of entries copied
            // from packedVertices.
            int packedCount = vertexCount = model.packedVertexCount;
            triangleCount = model.triangleCount;
            texturedFaceCount = model.texturedFaceCount;
            copyVertexPlanes(model.packedVertices, packedCount);
            copyFrom(model);
            faceInfo = model.faceInfo;
            lightState = -2;
            // Alphas are copied only when not shared and present; a null source array stays null
            // in either case.
            if (!sharedAlphas && model.faceAlphas != null) {
                int length = triangleCount;
                int[] alphas = faceAlphas = new int[length];
                System.arraycopy(model.faceAlphas, 0, alphas, 0, length);
            } else {
                faceAlphas = model.faceAlphas;
            }
            // Unshared colours are always copied, while alt types are copied only when the source
            // has them.
            if (sharedColors) {
                faceColors = model.faceColors;
                this.altTypesA = model.altTypesA;
                altTypesB = model.altTypesB;
                altTypesC = model.altTypesC;
            } else {
                int length = triangleCount;
                faceColors = new int[length];
                if (model.altTypesA != null) {
                    this.altTypesA = new int[length];
                    altTypesB = new int[length];
                    altTypesC = new int[length];
                }
                for (int face = 0; face < triangleCount; face++) {
                    faceColors[face] = model.faceColors[face];
                    if (model.altTypesA != null) {
                        this.altTypesA[face] = model.altTypesA[face];
                        altTypesB[face] = model.altTypesB[face];
                        altTypesC[face] = model.altTypesC[face];
                    }
                }
            }
            // Unshared flags are always allocated; a source without flags gives all-zero flags.
            if (sharedFlags) {
                this.faceFlags = model.faceFlags;
            } else {
                int length = triangleCount;
                int[] flags = this.faceFlags = new int[length];
                if (model.faceFlags == null) {
                    for (int face = 0; face < triangleCount; face++) {
                        this.faceFlags[face] = 0;
                    }
                } else {
                    System.arraycopy(model.faceFlags, 0, flags, 0, length);
                }
            }
            // Every remaining array, including corner indices and texture data, is shared with the
            // source, so writing to it changes both models.
            faceUvs = model.faceUvs;
            vertexLabels = model.vertexLabels;
            faceTextureIds = model.faceTextureIds;
            vertexLabelGroups = model.vertexLabelGroups;
            this.faceLabelGroups = model.faceLabelGroups;
            faceRenderTypes = model.faceRenderTypes;
            faceVertexA = model.faceVertexA;
            faceVertexB = model.faceVertexB;
            faceVertexC = model.faceVertexC;
            facePriorities = model.facePriorities;
            faceTextureCoords = model.faceTextureCoords;
            textureTypes = model.textureTypes;
            this.modelPriority = model.modelPriority;
            texTriangleA = model.texTriangleA;
            texTriangleB = model.texTriangleB;
            texTriangleC = model.texTriangleC;
            textureTransU = model.textureTransU;
            textureTransV = model.textureTransV;
            textureScaleX = model.textureScaleX;
            textureScaleZ = model.textureScaleZ;
            textureSpeed = model.textureSpeed;
            textureRotation = model.textureRotation;
            textureDirection = model.textureDirection;
            textureScaleY = model.textureScaleY;
            attachments = model.attachments;
            copyMappingFrom(model);
        }
    }

    /**
     * Copies model, sharing most arrays; deepCopy also gives the copy its own alt types, render
     * types and normals.
     */
    public ModelData(ModelData model, boolean deepCopy) {
        this();
        buffersBuilt = false;
        vertexCount = model.vertexCount;
        triangleCount = model.triangleCount;
        texturedFaceCount = model.texturedFaceCount;
        parts.addAll(model.parts);
        int[] labels;
        // Labels are copied to vertexCount length, or filled with -1 when the source has none.
        if (model.vertexLabels == null) {
            labels = new int[vertexCount];
        } else {
            labels = Arrays.copyOf(model.vertexLabels, vertexCount);
        }
        this.vertexLabels = labels;
        if (model.vertexLabels == null) {
            Arrays.fill(labels, -1);
        }
        // Texture ids are cloned rather than shared, so writing to them does not affect the
        // source.
        this.faceTextureIds = model.faceTextureIds == null ? null : (int[]) model.faceTextureIds.clone();
        float[][] uvs = model.faceUvs;
        // UVs are shared when present; otherwise a zeroed six-float row is created for each face.
        if (uvs == null) {
            uvs = new float[triangleCount][6];
        }
        faceUvs = uvs;
        copyVertexPlanes(model.packedVertices, model.packedVertexCount);
        copyFrom(model);
        faceInfo = model.faceInfo;
        lightState = -2;
        faceAlphas = model.faceAlphas;
        // A deep copy reads the source's alt types and normals without null checks, so they must
        // exist; a source without render types yields all zeros.
        if (deepCopy) {
            int length = triangleCount;
            altTypesA = new int[length];
            altTypesB = new int[length];
            altTypesC = new int[length];
            for (int face = 0; face < triangleCount; face++) {
                altTypesA[face] = model.altTypesA[face];
                altTypesB[face] = model.altTypesB[face];
                altTypesC[face] = model.altTypesC[face];
            }
            int[] renderTypes = faceRenderTypes = new int[triangleCount];
            if (model.faceRenderTypes == null) {
                for (int face = 0; face < triangleCount; face++) {
                    faceRenderTypes[face] = 0;
                }
            } else {
                System.arraycopy(model.faceRenderTypes, 0, renderTypes, 0, triangleCount);
            }
            // Each normal is a new Rect with its four fields copied, so edits do not reach the
            // source's normals.
            this.vertexNormals = new Rect[vertexCount];
            for (int vertex = 0; vertex < vertexCount; vertex++) {
                Rect normal = new Rect();
                this.vertexNormals[vertex] = normal;
                Rect source = model.vertexNormals[vertex];
                normal.a = source.a;
                normal.b = source.b;
                normal.c = source.c;
                normal.d = source.d;
            }
            faceColorSets = model.faceColorSets;
        } else {
            altTypesA = model.altTypesA;
            altTypesB = model.altTypesB;
            altTypesC = model.altTypesC;
            faceRenderTypes = model.faceRenderTypes;
        }
        // Colours, flags, corner indices and texture data are shared in both modes, while bounds
        // are copied as values.
        faceColors = model.faceColors;
        faceFlags = model.faceFlags;
        facePriorities = model.facePriorities;
        faceTextureCoords = model.faceTextureCoords;
        textureTypes = model.textureTypes;
        this.modelPriority = model.modelPriority;
        faceVertexA = model.faceVertexA;
        faceVertexB = model.faceVertexB;
        faceVertexC = model.faceVertexC;
        texTriangleA = model.texTriangleA;
        texTriangleB = model.texTriangleB;
        texTriangleC = model.texTriangleC;
        lightingData = model.lightingData;
        boundMinX = model.boundMinX;
        boundMaxX = model.boundMaxX;
        boundMinY = model.boundMinY;
        boundMaxY = model.boundMaxY;
        boundMinZ = model.boundMinZ;
        boundMaxZ = model.boundMaxZ;
        boundRadius = model.boundRadius;
        textureTransU = model.textureTransU;
        textureTransV = model.textureTransV;
        textureScaleZ = model.textureScaleZ;
        textureSpeed = model.textureSpeed;
        textureScaleX = model.textureScaleX;
        textureRotation = model.textureRotation;
        textureScaleY = model.textureScaleY;
        textureDirection = model.textureDirection;
        attachments = model.attachments;
        copyMappingFrom(model);
    }

    /**
     * Runs under the cache's own lock, so code that synchronizes on the same map never sees it
     * half cleared. A null cache is left untouched.
     */
    public static void initStatics() {
        HashMap cache = ModelData.definitionCache;
        if (cache == null) {
            return;
        }
        synchronized (cache) {
            for (CachedModel cached : (Collection<CachedModel>) ModelData.definitionCache.values()) {
                cached.clearRawData();
            }
            ModelData.definitionCache.clear();
        }
    }
}
