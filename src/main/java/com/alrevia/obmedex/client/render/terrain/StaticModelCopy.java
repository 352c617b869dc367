/*
 * Builds a standalone copy of a ModelData that stores its derived per-vertex depths and per-face
 * resolved indices as plain arrays, so later reads never call back into the source. The
 * constructor copies counts, vertices and attribute arrays, checks that the face topology is
 * complete and in range, and throws IllegalArgumentException otherwise. The overridden getters
 * then serve only the stored values.
 */
package com.alrevia.obmedex.client.render.terrain;

import java.util.concurrent.atomic.AtomicLong;
import app.journal.ModelData;
import app.journal.Transform2D;

public final class StaticModelCopy extends ModelData
{
    public final int drawOrder;
    public final int labelId;
    public final Transform2D rootNode;
    private final Object owner;
    public final float[] vertexDepths;
    public final int[] leftIndexes;
    public final int[] rightIndexes;

    /**
     * The source's draw order and label id are read once; the root node is resolved against the
     * source only when the source has bounds.
     */
    public StaticModelCopy(ModelData source, Object owner) { super(0); this.owner = owner; this.drawOrder = source.getDrawOrder(); this.labelId = source.getLabelId();
        Transform2D root = source.getRootNode();
        Transform2D resolved = root;
        if (root != null && source.hasBounds) {
            resolved = root.resolve(source);
        }
        this.rootNode = resolved;
        this.vertexCount = source.vertexCount;
        this.triangleCount = source.triangleCount;
        this.auxCount = source.auxCount;
        // The vertex arrays are allocated from vertexCount before the loop writes into them, and
        // vertexDepths gets the same length.
        this.allocateVertices(this.vertexCount);
        this.vertexDepths = new float[this.vertexCount];
        for (int v = 0; v < this.vertexCount; ++v) {
            this.vertexX[v] = source.vertexX[v];
            this.setY(v, source.getY(v));
            this.setZ(v, source.getZ(v));
            AtomicLong writeCount = TerrainMeshBuilder.writeCount;
            // With bounds, the depth comes from the source's getVertexDepth; without bounds, the
            // source's Y value is used as the depth.
            this.vertexDepths[v] = source.hasBounds ? source.getVertexDepth(v) : source.getY(v);
        }
        this.hasBounds = source.hasBounds;
        this.faceVertexA = cloneInts(source.faceVertexA);
        this.faceVertexB = cloneInts(source.faceVertexB);
        this.faceVertexC = cloneInts(source.faceVertexC);
        this.attrA = cloneInts(source.attrA);
        this.altTypesA = cloneInts(source.altTypesA);
        this.altTypesB = cloneInts(source.altTypesB);
        this.altTypesC = cloneInts(source.altTypesC);
        this.vertexGroups = cloneInts(source.vertexGroups);
        this.faceAlphas = cloneInts(source.faceAlphas);
        this.attrD = cloneInts(source.attrD);
        this.colorCount = source.colorCount;
        this.boneLinks = cloneInts(source.boneLinks);
        this.boneWeights = cloneInts(source.boneWeights);
        this.attrE = cloneInts(source.attrE);
        this.attrF = cloneInts(source.attrF);
        this.attrG = cloneInts(source.attrG);
        this.faceTypes = source.faceTypes == null ? null : source.faceTypes.clone();
        // The three face-vertex arrays and altTypesA must each be non-null and hold at least
        // triangleCount entries; the other attribute arrays may stay null.
        if (this.faceVertexA == null || this.faceVertexB == null || this.faceVertexC == null || this.altTypesA == null || this.faceVertexA.length < this.triangleCount || this.faceVertexB.length < this.triangleCount || this.faceVertexC.length < this.triangleCount || this.altTypesA.length < this.triangleCount) {
            throw new IllegalArgumentException("incomplete static topology");
        }
        for (int face = 0; face < this.triangleCount; ++face) {
            // Every face corner must index an existing vertex. For example, with vertexCount 3, a
            // corner value of 3 or -1 rejects the whole model.
            if (this.faceVertexA[face] < 0 || this.faceVertexA[face] >= this.vertexCount || this.faceVertexB[face] < 0 || this.faceVertexB[face] >= this.vertexCount || this.faceVertexC[face] < 0 || this.faceVertexC[face] >= this.vertexCount) {
                throw new IllegalArgumentException("invalid static face");
            }
        }
        if (source.faceTransforms != null) {
            this.faceTransforms = new float[source.faceTransforms.length][];
            for (int t = 0; t < this.faceTransforms.length; ++t) {
                // Each row is cloned separately, so the copy shares no row arrays with the source;
                // null rows stay null.
                this.faceTransforms[t] = source.faceTransforms[t] == null ? null : source.faceTransforms[t].clone();
            }
        }
        this.leftIndexes = new int[this.triangleCount];
        this.rightIndexes = new int[this.triangleCount];
        for (int face = 0; face < this.triangleCount; ++face) {
            // Both sides of every face are resolved once from the source, here, after the topology
            // checks have passed.
            this.leftIndexes[face] = source.resolveFace(face, true);
            this.rightIndexes[face] = source.resolveFace(face, false);
        }
        // The bounds computeBounds derives (height below and above the origin, the radii) come along.
        this.animLength = source.animLength;
        this.anchorX = source.anchorX;
        this.anchorZ = source.anchorZ;
        this.anchorY = source.anchorY;
        this.maxY = source.maxY;
    }

    /**
     * Returns null for null input and a new array otherwise.
     */
    public static int[] cloneInts(int[] value) { return value == null ? null : value.clone(); }

    @Override
    public final float getVertexDepth(int v) {
        return this.vertexDepths[v];
    }

    @Override
    public final int getDrawOrder() {
        return this.drawOrder;
    }

    @Override
    public final int resolveFace(int face, boolean left) { return face >= 0 && face < this.triangleCount ? (left ? this.leftIndexes[face] : this.rightIndexes[face]) : -1; }

    @Override
    public final Transform2D getRootNode() {
        return this.rootNode;
    }

    @Override
    public final float getFaceDepth(Transform2D node) {
        // Returns the node's offsetX field and ignores the model's own data.
        return node.offsetX;
    }

    @Override
    public final int getLabelId() {
        return this.labelId;
    }
}
