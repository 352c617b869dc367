/*
 * One cell of a water body: its tile position inside the body's 16x16 chunk and the height its
 * surface stands at. Cells are equal when all three agree, so a body's cell set holds each
 * position and height once, and WaterSurfaceMesh.updateTiles sees an unchanged set as equal.
 */
package com.alrevia.obmedex.client.render.terrain;

public final class TileInfo {
    public final int localX;
    public final int localY;
    public final int level;

    public TileInfo(int localX, int localY, int level) {
        this.localX = localX;
        this.localY = localY;
        this.level = level;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof TileInfo)) {
            return false;
        }
        TileInfo cell = (TileInfo) other;
        return cell.localX == localX && cell.localY == localY && cell.level == level;
    }

    @Override
    public int hashCode() {
        return (localX * 31 + localY) * 31 + level;
    }
}
