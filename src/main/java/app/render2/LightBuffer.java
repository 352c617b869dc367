/*
 * Holds a list of light slots or definition ids in an int array. It either uploads them to a
 * shader or walks them to request models. setLights fills the array from a primary LightSource and
 * a list. applyLights binds the LightGrid texture and writes the LightSampler, LightCount and
 * LightData uniforms. fillModelLights uses lightCount and capacity as a cursor that resumes across
 * calls. After the Frustum constructor, data is not an int[], and the int[] methods cannot be used
 * on it.
 */
package app.render2;

import app.base.Frustum;
import app.lighting.LightGrid;
import app.vertex.LightSource;

import android.opengl.GLES20;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;

import com.alrevia.obmedex.client.model.definition.LocDefinition;

import java.util.ArrayList;

import terrain.cache.AssetStore;

public final class LightBuffer {
   /**
    * Number of used entries for uploads; in fillModelLights, the index of the next definition id.
    */
   public int lightCount;
   /**
    * Array size for setLights; in fillModelLights, the index of the next model id within the
    * current definition.
    */
   public int capacity;
   public Object data;

   public LightBuffer(PackedIndex index) {
      // Shares the index's group ids without a copy, with lightCount and capacity at 0, which is
      // the start position fillModelLights expects.
      this.data = index.groupIds;
   }

   public LightBuffer() {
      this.data = new int[16];
      this.capacity = 16;
   }

   public LightBuffer(Frustum frustum, int lightCount, int capacity) {
      this.data = frustum;
      this.lightCount = lightCount;
      this.capacity = capacity;
   }

   /**
    * Same bindings as applyLights, but LightCount is 0 so the shader sees no lights; uniforms the
    * program lacks are skipped.
    */
   public static void resetLightUniforms(ShaderProgram program) {
      if (program != null) {
         LightGrid.INSTANCE.bindTexture();
         if (program.hasUniform("LightSampler")) {
            // Both methods point LightSampler at unit 19, so the two must be changed together.
            program.setUniformi("LightSampler", 19);
         }

         if (program.hasUniform("LightCount")) {
            program.setUniformi("LightCount", 0);
         }
      }
   }

   public void applyLights(ShaderProgram program) {
      if (program != null) {
         LightGrid.INSTANCE.bindTexture();
         if (program.hasUniform("LightSampler")) {
            program.setUniformi("LightSampler", 19);
         }

         if (program.hasUniform("LightCount")) {
            program.setUniformi("LightCount", this.lightCount);
         }

         if (this.lightCount > 0 && program.hasUniform("LightData[0]")) {
            int count = this.lightCount;
            int[] lights = this.getData();
            GL20 gl = Gdx.gl;
            // The program is bound first because glUniform1iv writes to the program currently in
            // use.
            program.bind();
            int location = program.fetchUniformLocation("LightData[0]", ShaderProgram.pedantic);
            gl.getClass();
            // Uploads the first count entries as the LightData int array, starting at element 0.
            GLES20.glUniform1iv(location, count, lights, 0);
         }

      }
   }

   public int getLightCount() {
      return this.lightCount;
   }

   public int[] getData() {
      return (int[])this.data;
   }

   public void setLights(LightSource primary, ArrayList others, int limit) {
      if (limit <= 0) {
         limit = 1;
      }

      // Example: limit 8 with a primary and 3 others gives 4; with neither a primary nor others,
      // 1. The array only grows, so capacity can stay larger than limit.
      limit = Math.max(1, Math.min(limit, (primary == null ? 0 : 1) + (others == null ? 0 : others.size())));
      if (limit > this.capacity) {
         this.capacity = limit;
         this.data = new int[this.capacity];
      }

      // Resetting lightCount overwrites earlier contents from index 0.
      this.lightCount = 0;
      if (primary != null) {
         this.lightCount = 1;
         this.getData()[0] = primary.slot;
      }

      if (others != null) {
         // Others are added in list order while lightCount stays below limit, counting the
         // primary.
         limit = Math.min(limit, this.capacity);

         for(int index = 0; index < others.size() && this.lightCount < limit; ++index) {
            int[] lights = this.getData();
            int slot = this.lightCount++;
            LightSource light = (LightSource)others.get(index);
            lights[slot] = light.slot;
         }
      }

   }

   // Requests the models of the stored definition ids, at most 32 steps per call;
   // returns true once every id has been handled.
   public boolean fillModelLights() {
      AssetStore store = AssetStore.instance;
      if (store == null) {
         return false;
      } else {
         int budget = 32;
         // Each pass uses one of the 32 steps, whether it moves to the next id or requests one
         // model, so the next call resumes from lightCount and capacity.
         while (this.lightCount < this.getData().length && budget > 0) {
            // Returns without advancing, so the next call retries the same position.
            if (!store.isReady()) {
               return false;
            }

            LocDefinition definition = LocDefinition.forId(this.getData()[this.lightCount]);
            int[] modelIds;
            // A missing definition, no model ids, or all model ids handled moves on to the next id
            // and resets the model cursor to 0.
            if (definition == null || (modelIds = definition.modelIds) == null || this.capacity >= modelIds.length) {
               ++this.lightCount;
               this.capacity = 0;
            } else {
               int next = this.capacity++;
               int modelId = modelIds[next];
               // Only ids in 1..modelCount-1 are requested, and only while loading is enabled and
               // the store is ready; skipped ids still use a step.
               if (modelId > 0 && modelId < store.modelCount && store.loadingEnabled && store.isReady()) {
                  store.requestArchive(1, modelId, 0, false, false, true);
               }
            }

            --budget;
         }

         // With a store present, an empty array returns true at once.
         return this.lightCount == this.getData().length;
      }
   }
}
