/*
 * World regions with their own area lighting. While active, the floor near a region's centre is
 * drawn with the forced texture at high detail (SceneObjectManager.buildTerrainTiles); off until
 * something turns it on.
 */
package app.world;

public final class Regions {
    public static volatile boolean active;

    public static boolean isActive() {
        return active;
    }

    /** Distance in tiles between two world tiles. */
    public static int distance(int x, int y, int otherX, int otherY) {
        int dx = x - otherX;
        int dy = y - otherY;
        return (int) Math.sqrt(dx * dx + dy * dy);
    }
}
