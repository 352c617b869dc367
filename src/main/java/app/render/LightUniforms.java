/*
 * Holds a count and an int array. apply binds the LightGrid texture and uploads them to a shader
 * as LightCount and LightData, with LightSampler fixed to unit 19; clear sends the same but with a
 * count of 0. setLights fills the array with light slots. preloadModels reads the same fields
 * differently: the array entries are item definition ids, lightCount is the position among them
 * and modelCursor is the position in that definition's model list.
 */
package app.render;

import android.opengl.GLES20;

import app.buffer.OffsetTable;
import app.buffer.UniformIndex;
import app.cache.CacheManager;
import app.lighting.LightGrid;
import app.vertex.LightSource;

import com.alrevia.obmedex.client.model.definition.ItemDefinition;

import gfx.buffer.RenderBatch;

import channel.ChannelHandle;

import java.util.ArrayList;

public final class LightUniforms {
    public int lightCount;
    public int[] lightData;
    public int modelCursor;

    public LightUniforms() {
        this.lightData = new int[16];
        this.modelCursor = 16;
    }

    public LightUniforms(RunIndex runIndex) {
        // Uses the RunIndex's own uniqueKeys array rather than a copy; modelCursor starts at 0 for
        // preloading.
        this.lightData = runIndex.uniqueKeys;
    }

    public static void clear(RenderBatch render) {
        if (render == null) {
            return;
        }
        LightGrid.INSTANCE.bindTexture();
        UniformIndex uniforms = render.uniforms;
        if (uniforms.contains("LightSampler")) {
            render.setInt("LightSampler", 19);
        }
        if (uniforms.contains("LightCount")) {
            render.setInt("LightCount", 0);
        }
    }

    public void apply(RenderBatch render) {
        if (render == null) {
            return;
        }
        LightGrid.INSTANCE.bindTexture();
        UniformIndex uniforms = render.uniforms;
        if (uniforms.contains("LightSampler")) {
            render.setInt("LightSampler", 19);
        }
        if (uniforms.contains("LightCount")) {
            render.setInt("LightCount", this.lightCount);
        }
        if (this.lightCount <= 0 || !uniforms.contains("LightData[0]")) {
            return;
        }
        int[] data = this.lightData;
        int count = this.lightCount;
        ChannelHandle handle = OffsetTable.handle;
        // Binding first makes the program current, because glUniform calls act on the current
        // program.
        render.bind();
        int location = render.getUniformLocation("LightData[0]", RenderBatch.uniformKind);
        handle.getClass();
        GLES20.glUniform1iv(location, count, data, 0);
    }

    public void setLights(LightSource primary, ArrayList lights, int maxLights) {
        // The number of lights kept: at least 1, at most maxLights (treated as 1 when not
        // positive), and at most the number supplied. With maxLights 4, a primary and 5 more
        // lights, count is 4: the primary plus the first 3.
        int count = Math.max(1, Math.min(maxLights <= 0 ? 1 : maxLights, (primary == null ? 0 : 1) + (lights == null ? 0 : lights.size())));
        if (count > this.modelCursor) {
            this.modelCursor = count;
            this.lightData = new int[this.modelCursor];
        }
        this.lightCount = 0;
        if (primary != null) {
            this.lightCount = 1;
            this.lightData[0] = primary.slot;
        }
        if (lights != null) {
            // Loop stops at count, so at most count lights are kept, primary included.
            int limit = count;
            for (int i = 0; i < lights.size(); i++) {
                if (this.lightCount >= limit) {
                    return;
                }
                this.lightCount++;
                LightSource light = (LightSource) lights.get(i);
                this.lightData[this.lightCount - 1] = light.slot;
            }
        }
    }

    public boolean preloadModels() {
        CacheManager cache = CacheManager.instance;
        if (cache == null) {
            return false;
        }
        // At most 32 steps per call; returns true once every definition is walked.
        int budget = 32;
        // Each step either requests one model or moves to the next definition; a missing or
        // finished definition costs one step and resets modelCursor.
        while (this.lightCount < this.lightData.length && budget > 0) {
            // Returns early, without spending budget, whenever the cache cannot take more.
            if (!cache.canAdmit()) {
                return false;
            }
            ItemDefinition definition = ItemDefinition.getDefinition(this.lightData[this.lightCount]);
            if (definition == null || definition.modelIds == null || this.modelCursor >= definition.modelIds.length) {
                this.lightCount++;
                this.modelCursor = 0;
            } else {
                int cursor = this.modelCursor;
                this.modelCursor = cursor + 1;
                int modelId = definition.modelIds[cursor];
                if (modelId > 0 && modelId < cache.modelsTotal && cache.initialized && cache.canAdmit()) {
                    cache.requestLoad(1, modelId, 0, false, false, true);
                }
            }
            budget--;
        }
        return this.lightCount == this.lightData.length;
    }
}
