/*
 * Holds the placement and per-instance render state of one drawable in the world. The geometry
 * comes from one of three sources, picked by the constructor: a Model, a StaticAreaMesh, or a
 * local vertex array with a count. Every constructor ends in init, which sets world position,
 * heading and the starting fade alpha. Tile, area-parent tile, scale and baked animation are
 * filled in afterwards through their setters.
 */
package com.taldafen.client.render.terrain;

import com.taldafen.client.model.Model;

public final class WorldTransform {
    public Model model;
    public StaticAreaMesh staticAreaMesh;
    public float[] localVertices;
    public int localVertexCount;
    public Model bakedAnimModel;
    public int worldX;
    public int worldHeight;
    public int worldZ;
    public int heading;
    /**
     * Tile and area-parent coordinates start at Integer.MIN_VALUE and keep it until setTile or
     * setAreaParentTile assigns them.
     */
    public int tileX = Integer.MIN_VALUE;
    public int tileY = Integer.MIN_VALUE;
    public int tilePlane = Integer.MIN_VALUE;
    public int areaParentTileX = Integer.MIN_VALUE;
    public int areaParentTileY = Integer.MIN_VALUE;
    public int areaParentPlane = Integer.MIN_VALUE;
    public float scaleX = 1.0f;
    public float scaleY = 1.0f;
    public float scaleZ = 1.0f;
    public int objectId = -1;
    public long alphaKey;
    public int alphaOwnerType;
    public int alphaOwnerKey;
    public float alphaTarget = 1.0f;
    /**
     * This default is replaced in init, so it only shows what a keyed fade starts from.
     */
    public float alphaCurrent = 0.25f;
    public float alphaCurrentOverride = -1.0f;
    public boolean waterPriorityCandidate;
    public float waterPriorityRadiusTiles;
    public float waterPriorityDistanceTiles = Float.MAX_VALUE;
    public float shadowRadiusTiles;
    public float shadowDistanceTiles = Float.MAX_VALUE;
    public int shadowCascadeMask;
    public boolean dynamicFrame;
    public long sceneUid;
    public boolean localPlayer;
    /**
     * Baked frame indices start at -1, so wantsBakedAnimation is false until setBakedAnimation
     * gives a non-negative first frame.
     */
    public int bakedFrame1 = -1;
    public int bakedFrame2 = -1;
    public int bakedFrame1Secondary = -1;
    public int bakedFrame2Secondary = -1;
    public float bakedProgress = 0.0f;
    public int bakedModelId = -1;
    public int[] bakedFlowControl;
    public int[] bakedPrewarmFrames;

    public WorldTransform(Model model, int worldX, int worldHeight, int worldZ, int heading) {
        // Defaults to alphaKey 0 and target 1.0, so init makes alphaCurrent fully opaque with no
        // fade-in.
        this(model, worldX, worldHeight, worldZ, heading, 0L, 1.0f);
    }

    public WorldTransform(Model model, int worldX, int worldHeight, int worldZ, int heading, long alphaKey, float alphaTarget) {
        this.model = model;
        init(worldX, worldHeight, worldZ, heading, alphaKey, alphaTarget);
    }

    public WorldTransform(StaticAreaMesh staticAreaMesh, int worldX, int worldHeight, int worldZ, long alphaKey) {
        this(staticAreaMesh, worldX, worldHeight, worldZ, alphaKey, 1.0f);
    }

    public WorldTransform(StaticAreaMesh staticAreaMesh, int worldX, int worldHeight, int worldZ, long alphaKey, float alphaTarget) {
        this.staticAreaMesh = staticAreaMesh;
        // Static area meshes get no heading and are always placed with heading 0.
        init(worldX, worldHeight, worldZ, 0, alphaKey, alphaTarget);
    }

    public WorldTransform(float[] localVertices, int localVertexCount, int worldX, int worldHeight, int worldZ, int heading) {
        this(localVertices, localVertexCount, worldX, worldHeight, worldZ, heading, 0L, 1.0f);
    }

    public WorldTransform(float[] localVertices, int localVertexCount, int worldX, int worldHeight, int worldZ, int heading, long alphaKey, float alphaTarget) {
        this.localVertices = localVertices;
        this.localVertexCount = localVertexCount;
        init(worldX, worldHeight, worldZ, heading, alphaKey, alphaTarget);
    }

    public boolean isTransientMesh() {
        // Needs both a non-null array and a positive count, so an array passed with count 0 is not
        // treated as transient.
        return this.localVertices != null && this.localVertexCount > 0;
    }

    public boolean isStaticAreaMesh() {
        return this.staticAreaMesh != null;
    }

    public boolean wantsBakedAnimation() {
        // Needs both a baked model and a first frame of at least 0; frame2 and progress are not
        // checked.
        return this.bakedAnimModel != null && this.bakedFrame1 >= 0;
    }

    public void setBakedAnimation(Model model, int modelId, int frame1, int frame2, float progress) {
        this.setBakedAnimation(model, modelId, frame1, frame2, progress, null);
    }

    public void setBakedAnimation(Model model, int modelId, int frame1, int frame2, float progress, int[] prewarmFrames) {
        // Leaves the flow-control array null and both secondary frames at -1.
        this.setBakedAnimation(model, modelId, frame1, frame2, progress, prewarmFrames, null, -1, -1);
    }

    public void setBakedAnimation(Model model, int modelId, int frame1, int frame2, float progress, int[] prewarmFrames, int[] flowControl,
                           int frame1Secondary, int frame2Secondary) {
        this.bakedAnimModel = model;
        this.bakedModelId = modelId;
        this.bakedFrame1 = frame1;
        this.bakedFrame2 = frame2;
        this.bakedFrame1Secondary = frame1Secondary;
        this.bakedFrame2Secondary = frame2Secondary;
        this.bakedProgress = progress;
        this.bakedFlowControl = flowControl;
        this.bakedPrewarmFrames = prewarmFrames;
    }

    public void setTile(int tileX, int tileY, int tilePlane) {
        this.tileX = tileX;
        this.tileY = tileY;
        this.tilePlane = tilePlane;
    }

    public void setAreaParentTile(int tileX, int tileY, int tilePlane) {
        this.areaParentTileX = tileX;
        this.areaParentTileY = tileY;
        this.areaParentPlane = tilePlane;
    }

    public void setScale(float scaleX, float scaleY, float scaleZ) {
        // Each axis is checked on its own, so one bad axis does not reset the other two.
        this.scaleX = sanitizeScale(scaleX);
        this.scaleY = sanitizeScale(scaleY);
        this.scaleZ = sanitizeScale(scaleZ);
    }

    private static float sanitizeScale(float value) {
        // NaN, either infinity or exactly 0 becomes 1.0, while a negative value such as -2.0 is
        // kept as given.
        return Float.isFinite(value) && value != 0.0f ? value : 1.0f;
    }

    private void init(int worldX, int worldHeight, int worldZ, int heading, long alphaKey, float alphaTarget) {
        this.worldX = worldX;
        this.worldHeight = worldHeight;
        this.worldZ = worldZ;
        this.heading = heading;
        this.alphaKey = alphaKey;
        // The target is clamped before the next line reads it, so alphaCurrent never takes an
        // out-of-range value.
        this.alphaTarget = clampAlpha(alphaTarget);
        // With key 0 and target 1.5, both target and current end up 1.0. With key 7 and target
        // 0.6, the target is 0.6 and current starts at 0.25.
        this.alphaCurrent = alphaKey == 0L ? this.alphaTarget : 0.25f;
    }

    private static float clampAlpha(float value) {
        // Clamps to the range 0 to 1; NaN fails both comparisons and is returned unchanged.
        if (value < 0.0f) {
            return 0.0f;
        }
        if (value > 1.0f) {
            return 1.0f;
        }
        return value;
    }
}
