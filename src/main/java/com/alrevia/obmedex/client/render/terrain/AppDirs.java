/*
 * One queued interface model draw: the model (or its baked pose), its screen placement, rotation
 * and scales, the clip rectangle, and the depth range TerrainAtlas gives it from the 4096 slots it
 * reserves at baseOffset. An optional vertex snapshot is drawn when the model carries no pose.
 */
package com.alrevia.obmedex.client.render.terrain;

import app.journal.ModelData;

public final class AppDirs {
    public ModelData model;
    public ModelEntry modelEntry;
    public int screenX;
    public int screenY;
    public int width;
    public int height;
    public int rotationX;
    public int rotationY;
    public float scale;
    public float scaleX;
    public float scaleY;
    public float scaleZ;
    public float zoom;
    public float maximumZoom;
    public float originX;
    public float originY;
    public float originZ;
    public float centerX;
    public float centerY;
    public float centerZ;
    public float portraitLight;
    public boolean clipped;
    public int clipX;
    public int clipY;
    public int clipWidth;
    public int clipHeight;
    public int baseOffset;
    public boolean ownsClip;
    public float depthNear;
    public float depthFar;
    public boolean transientUpload;
    public float[] transientVertices;
    public int transientVertexCount;

    public AppDirs() {
    }

    public AppDirs(int baseOffset) {
        this.baseOffset = baseOffset;
    }
}
