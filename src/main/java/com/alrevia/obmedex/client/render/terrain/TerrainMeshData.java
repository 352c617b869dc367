/*
 * Holds one mesh's base model, indices, vertex array, vertex count and layout. withLayout makes a
 * new instance that shares the same model and arrays with the original and differs only in layout.
 */
package com.alrevia.obmedex.client.render.terrain;

import app.journal.ModelData;

public final class TerrainMeshData {
    public final ModelEntry layout;
    public final int vertexCount;
    public final float[] vertexData;
    public final ModelData baseModel;
    public final int[] indices;

    public TerrainMeshData(ModelData baseModel, int[] indices, float[] vertices, int vertexCount, ModelEntry layout) {
        this.baseModel = baseModel;
        this.indices = indices;
        this.vertexData = vertices;
        this.vertexCount = vertexCount;
        this.layout = layout;
    }

    public static TerrainMeshData withLayout(TerrainMeshData mesh, ModelEntry layout) {
        return new TerrainMeshData(mesh.baseModel, mesh.indices, mesh.vertexData, mesh.vertexCount, layout);
    }
}
