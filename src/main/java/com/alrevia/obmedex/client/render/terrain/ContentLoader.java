/*
 * One water body that WaterRegistry.updateSurfaces gathers before it builds the body's
 * WaterSurfaceMesh: its key, plane, the origin of its 16x16 chunk, the water type id, colour and
 * preset that name it, and its cells in the order they joined.
 */
package com.alrevia.obmedex.client.render.terrain;

import java.util.LinkedHashSet;

public final class ContentLoader {
    public final long key;
    public final int plane;
    public final int originX;
    public final int originZ;
    public final int typeId;
    public final int color;
    public final ChunkMeta waterType;
    public final LinkedHashSet cells = new LinkedHashSet();

    public ContentLoader(long key, int plane, int originX, int originZ, int typeId, int color, ChunkMeta waterType) {
        this.key = key;
        this.plane = plane;
        this.originX = originX;
        this.originZ = originZ;
        this.typeId = typeId;
        this.color = color;
        this.waterType = waterType;
    }
}
