/*
 * The result of one area build: the snapshot's metadata, the built vertices (48-byte records
 * from TerrainAtlas.packInterleavedVertices) or a mesh whose geometry can be kept, and what installResult checks before it installs them.
 */
package com.alrevia.obmedex.client.render.terrain;

public final class WidgetSlot {
    public final long key;
    public final long signature;
    public final byte[] vertexData;
    public final int vertexCount;
    public final StaticMeshTextureBinding layerInfo;
    public final int originX;
    public final int originY;
    /** The origin in fine units. */
    public final int sizeX;
    public final int sizeY;
    public final int plane;
    public final int levelKey;
    public final int planeKey;
    public final int sourceCount;
    public final int builtSourceCount;
    public final AreaCell[] sources;
    /** serializeGeometry of the input; equal bytes mean equal geometry. */
    public final byte[] keyBytes;
    public final boolean highDetail;
    /** True when every material layer the build used was still resident as captured. */
    public final boolean retained;
    public final long atlasGeneration;
    public final MeshSlot readiness;
    /** Sum of materialSignature over the cells, taken when the build ran. */
    public final long materialSignature;
    public final long buildNanos;
    public StaticAreaMesh reusedMesh;

    public WidgetSlot(BuildSnapshot in, byte[] vertexData, int vertexCount, int builtSourceCount, StaticMeshTextureBinding layerInfo,
            long atlasGeneration, long materialSignature, byte[] keyBytes, long buildNanos) {
        key = in.key;
        signature = in.signature;
        this.vertexData = vertexData;
        this.vertexCount = vertexCount;
        this.layerInfo = layerInfo;
        originX = in.originX;
        originY = in.originY;
        sizeX = in.pixelX;
        sizeY = in.pixelY;
        plane = in.plane;
        levelKey = in.lod;
        planeKey = in.parentPlane;
        sourceCount = in.sources.length;
        this.builtSourceCount = builtSourceCount;
        sources = in.sources;
        this.keyBytes = keyBytes;
        highDetail = in.highDetail;
        retained = layerInfo != null && layerInfo.isCurrent();
        this.atlasGeneration = atlasGeneration;
        readiness = in.readiness;
        this.materialSignature = materialSignature;
        this.buildNanos = buildNanos;
    }
}
