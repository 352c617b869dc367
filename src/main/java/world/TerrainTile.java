/*
 * One cell of a scene: a plane and tile position, the floor type painted on it, the water
 * parameters WaterRegistry stamps onto it and the wall and decoration objects placed on it.
 */
package world;

import app.ui.DialogLayout;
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
    /** Rgb of the floor overlay, as Camera.addTile receives it. */
    public int overlayColor;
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
    /** Paint of a plain (unshaped) floor, null where there is none; faces holds a shaped floor. */
    public DialogLayout layout;
    public FaceData faces;
    /** The wall, wall decoration and ground decoration on the tile, null where there is none. */
    public ObjectSlot wall;
    public ObjectSlot wallDecoration;
    public ObjectSlot groundDecoration;
    /** How far the wall's decorations stand out from it, when the wall gives other than 16. */
    public int wallDecorationOffset = 16;
    /** Objects standing on the tile, objectCount of them; decorCount counts the three decoration slots. */
    public PlacedObject[] objects = new PlacedObject[5];
    public int objectCount;
    public final int decorCount = 3;
    /** 1 while a ground decoration stands on a tile whose collision lies on its own plane. */
    public int occlusionFlag;
    /** Height group of the tile; computeObjectOffset lifts objects over the lowest non-zero one. */
    public int group;
    /** Set where a type-10/11 object's collision lies on another plane than its model, and on marked area tiles. */
    public boolean raised, area;
    /** The tile that lay on level 0 before a bridge merge moved this one down onto it. */
    public TerrainTile parent;
    /*
     * Floor paint details the terrain passes read (TerrainUtil's blending and splats, TerrainRenderer2's
     * ground marking, emitters and layer swap). Nothing in the tree sets them yet, so they keep these
     * plain defaults: no corner colouring, no blend exclusion, no weights, no marking, no second layer.
     */
    /** A shaped floor coloured by its FaceData corner codes rather than per-face textures. */
    public boolean useCorners;
    /** Kept out of floor blending. */
    public boolean blendExcluded;
    /** Per-corner / per-face blend weights, null for none. */
    public float[] weights;
    /** Ground marking: masked tiles mark the faces whose bits are set in mask, when level, subLevel and elevated allow. */
    public boolean masked, elevated;
    public int mask, level, subLevel;
    /** Layer index of the tile's emitter, -1 for none. */
    public int emitterIndex = -1;
    /** Set when the tile's two layers may swap (TerrainRenderer2.faceShade); secondLayer when it has a second one. */
    public boolean swapLayers, secondLayer;

    public boolean hasWeights() {
        return weights != null;
    }

    public float weightAt(int index) {
        return weights[index];
    }

    public boolean hasSecondLayer() {
        return secondLayer;
    }

    public TerrainTile(int plane, int x, int z) {
        this.plane = plane;
        this.x = x;
        this.z = z;
    }

    public ObjectSlot getDecor(int index) {
        return index == 0 ? wall : index == 1 ? wallDecoration : index == 2 ? groundDecoration : null;
    }
}
