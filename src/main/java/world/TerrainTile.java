/*
 * One cell of a scene: a plane and tile position, the floor type painted on it, the water
 * parameters WaterRegistry stamps onto it and the wall and decoration objects placed on it.
 */
package world;

import app.ui.FaceData;
import app.world.ObjectSlot;
import app.world.PlacedObject;

public final class TerrainTile {
    /** Level of the tile; a bridge merge moves a tile down one level. */
    public int plane;
    /** Plane the tile is drawn on (Camera.setPlane). */
    public int renderPlane;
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
    public FaceData faces;
    public Object wall;
    public Object wallDecoration;
    public Object groundDecoration;
    /** Objects standing on the tile, objectCount of them, and its decorations. */
    public PlacedObject[] objects = new PlacedObject[5];
    public int objectCount;
    public ObjectSlot[] decor = new ObjectSlot[4];
    public int decorCount;
    /** The tile that lay on level 0 before a bridge merge moved this one down onto it. */
    public TerrainTile parent;

    public TerrainTile(int plane, int x, int z) {
        this.plane = plane;
        this.x = x;
        this.z = z;
    }

    public ObjectSlot getDecor(int index) {
        return index >= 0 && index < decorCount ? decor[index] : null;
    }
}
