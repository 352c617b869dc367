/*
 * Detail settings of the player's view. terrainDetail above 0 lets clipped models bend with the
 * ground under them (ModelData.lerp).
 */
package app.journal;

public final class ActivePlayer {
    public static int terrainDetail;

    private ActivePlayer() {
    }
}
