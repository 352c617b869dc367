/*
 * A placed scene object as app.mesh.RenderOrderComparator (kind 1) orders it: by level, then x and
 * y, then the group of its object kind (SceneObjectManager.objectKindGroup).
 */
package app.worldmap;

public final class ChunkEntry {
    public int level;
    public int x;
    public int y;
    public int kind;
}
