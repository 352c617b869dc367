/*
 * Mutable record pairing a source definition with the terrain layer it targets, plus ready,
 * cancelled and attempt-count state.
 */
package app.journal;

public final class TerrainTask {

    public final ComponentDef source;

    public final TerrainLayer target;

    public boolean ready;

    public int attempts;

    public boolean cancelled;

    public TerrainTask(ComponentDef componentDef, TerrainLayer terrainLayer) {
        source = componentDef;
        target = terrainLayer;
    }
}
