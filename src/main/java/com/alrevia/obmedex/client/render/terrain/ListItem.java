/*
 * One registered water tile of WaterRegistry: its plane, fine position, water type id, colour,
 * ground height and whether its footprint reaches one cell further. sortKey is the registration
 * order, which sortedTiles (KeyComparator mode 4) walks in.
 */
package com.alrevia.obmedex.client.render.terrain;

public final class ListItem {
    public final int plane;
    public final int x;
    public final int z;
    public final int waterTypeId;
    public final int color;
    public final int height;
    public final boolean extended;
    public final long sortKey;

    public ListItem(int plane, int x, int z, int waterTypeId, int color, int height, boolean extended, long sortKey) {
        this.plane = plane;
        this.x = x;
        this.z = z;
        this.waterTypeId = waterTypeId;
        this.color = color;
        this.height = height;
        this.extended = extended;
        this.sortKey = sortKey;
    }
}
