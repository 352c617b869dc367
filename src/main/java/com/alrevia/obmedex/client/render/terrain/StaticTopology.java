/*
 * Builds a detached snapshot of a TerrainLevel: the constructor copies heights, per-vertex weights
 * and biases, face arrays, attributes and both neighbor tables out of the source, and checks face
 * references against the vertex count. The height, topologyVersion and neighbor overrides then
 * answer from these copies rather than from the source. The held reservation owner ties this
 * object's lifetime to a MemoryBudget reservation.
 */
package com.alrevia.obmedex.client.render.terrain;

import world.TerrainLevel;

import java.util.concurrent.atomic.AtomicLong;

/** Immutable copy of a terrain level's topology; holds the reservation owner for as long as it lives. */
public final class StaticTopology extends TerrainLevel {
    /**
     * Keeps the owner reachable while this snapshot lives, so its SizeTrackedRef is not enqueued
     * and its bytes stay reserved.
     */
    private final Object owner;
    public final int topologyVersion;
    public final float[] heights;
    public final int[] indexA;
    public final int[] indexB;

    public StaticTopology(TerrainLevel source, Object reservationOwner) {
        super(0);
        owner = reservationOwner;
        topologyVersion = source.topologyVersion();
        vertexCount = source.vertexCount;
        faceCount = source.faceCount;
        layout = source.layout;
        resize(vertexCount);
        heights = new float[vertexCount];
        for (int i = 0; i < vertexCount; i++) {
            baseHeights[i] = source.baseHeights[i];
            setWeight(i, source.weightAt(i));
            setBias(i, source.biasAt(i));
            AtomicLong buildCounter = TerrainMeshBuilder.buildCount;
            // Heights are frozen here; when the source does not use height samples the weight is
            // stored instead, which is what height() will later return.
            heights[i] = source.useHeightSamples ? source.height(i) : source.weightAt(i);
        }
        useHeightSamples = source.useHeightSamples;
        faceA = copyArray(source.faceA); faceB = copyArray(source.faceB); faceC = copyArray(source.faceC);
        faceD = copyArray(source.faceD); faceE = copyArray(source.faceE); faceF = copyArray(source.faceF);
        faceG = copyArray(source.faceG); faceH = copyArray(source.faceH); faceI = copyArray(source.faceI);
        faceJ = copyArray(source.faceJ); spare = source.spare; faceK = copyArray(source.faceK);
        faceL = copyArray(source.faceL); faceM = copyArray(source.faceM); faceN = copyArray(source.faceN);
        faceO = copyArray(source.faceO);
        extraBytes = source.extraBytes == null ? null : source.extraBytes.clone();
        // Faces A, B, C and E must exist and cover faceCount entries, otherwise the constructor
        // throws.
        if (faceA == null || faceB == null || faceC == null || faceE == null
                || faceA.length < faceCount || faceB.length < faceCount || faceC.length < faceCount
                || faceE.length < faceCount) throw new IllegalArgumentException("incomplete static topology");
        // Each corner index in faces A to C must lie in [0, vertexCount); with 4 vertices an index
        // of 4 throws.
        for (int i = 0; i < faceCount; i++) {
            if (faceA[i] < 0 || faceA[i] >= vertexCount || faceB[i] < 0 || faceB[i] >= vertexCount
                    || faceC[i] < 0 || faceC[i] >= vertexCount) {
                throw new IllegalArgumentException("invalid static face");
            }
        }
        if (source.attributes != null) {
            attributes = new float[source.attributes.length][];
            // Copies each attribute row on its own, keeping null rows null.
            for (int i = 0; i < attributes.length; i++) attributes[i] = source.attributes[i] == null
                    ? null : source.attributes[i].clone();
        }
        indexA = new int[faceCount];
        indexB = new int[faceCount];
        for (int i = 0; i < faceCount; i++) {
            indexA[i] = source.neighbor(i, true);
            indexB[i] = source.neighbor(i, false);
        }
        lod = source.lod;
        extraA = source.extraA; extraB = source.extraB; extraC = source.extraC; extraD = source.extraD;
    }

    public static int[] copyArray(int[] source) { return source == null ? null : source.clone(); }

    @Override public final float height(int vertex) { return heights[vertex]; }
    @Override public final int topologyVersion() { return topologyVersion; }
    /**
     * Faces outside [0, faceCount) yield -1 instead of an array error; with faceCount 3, face 3
     * gives -1.
     */
    @Override public final int neighbor(int face, boolean firstEdge) {
        if (face < 0 || face >= faceCount) return -1;
        return (firstEdge ? indexA : indexB)[face];
    }
}
