/*
 * One cell of a scene: a plane and tile position, the floor type painted on it, the water
 * parameters WaterRegistry stamps onto it and the wall and decoration objects placed on it.
 */
package world;

import app.ui.FaceData;

public final class TerrainTile {
    public final int plane;
    public final int x;
    public final int z;
    /** Floor (overlay) type painted on the tile, 0 for none. */
    public int typeId;
    /** Colour group of the floor and its blended colour. */
    public int type;
    public int groupId;
    public int groupColor;
    /** Water type stamped by WaterRegistry.rebuildCells, 0 for dry land, with its strength, falloff and radius. */
    public int waterTypeId;
    public float strength;
    public float falloff;
    public int radius;
    public boolean blocked;
    public boolean nearWater;
    /** Face layout of a shaped floor, null for a flat one. */
    public Object layout;
    public FaceData faceData;
    public Object wall;
    public Object wallDecoration;
    public Object groundDecoration;

    public TerrainTile(int plane, int x, int z) {
        this.plane = plane;
        this.x = x;
        this.z = z;
    }
}
