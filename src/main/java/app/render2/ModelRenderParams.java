/*
 * Stores eleven values given at construction and replays them two ways. createInstance passes them
 * to AnimatedEntity in an order that differs from the field order. buildModel forwards only the
 * size and shade values to LocDefinition.getModel. On a non-null result it may replace the model,
 * then applies tint, material and rotation in that sequence.
 */
package app.render2;

import app.journal.ModelData;
import app.journal.TerrainHeightmap;

import animation.AnimatedEntity;

import com.alrevia.obmedex.client.model.definition.LocDefinition;

/**
 * Holds the size, shading, tint, rotation and palette parameters of a location
 * model. Provides two helpers:
 * <ul>
 *   <li>{@link #buildModel} -- loads a {@link ModelData} from a
 *       {@link LocDefinition} and applies the stored parameters.</li>
 *   <li>{@link #createInstance} -- creates an {@link AnimatedEntity} from the
 *       stored parameters.</li>
 * </ul>
 */
public final class ModelRenderParams {
   public final int width;
   public final int height;
   public final int depth;
   public final int shadeLevel;
   public final int offsetX;
   public final int offsetY;
   public final int scaleX;
   public final int scaleY;
   public final int rotation;
   public final TerrainHeightmap palette;
   public final boolean mirrored;

   public ModelRenderParams(int width, int height, int depth, int shadeLevel, int offsetX, int offsetY, int scaleX, int scaleY, int rotation, TerrainHeightmap palette, boolean mirrored) {
      this.width = width;
      this.height = height;
      this.depth = depth;
      this.shadeLevel = shadeLevel;
      this.offsetX = offsetX;
      this.offsetY = offsetY;
      this.scaleX = scaleX;
      this.scaleY = scaleY;
      this.rotation = rotation;
      this.palette = palette;
      this.mirrored = mirrored;
   }

   public final AnimatedEntity createInstance(boolean enabled, int x, int y, int z, int variant) {
      int scaleX = this.scaleX;
      TerrainHeightmap palette = this.palette;
      int height = this.height;
      int depth = this.depth;
      int width = this.width;
      int shadeLevel = this.shadeLevel;
      int rotation = this.rotation;
      int offsetX = this.offsetX;
      int offsetY = this.offsetY;
      int scaleY = this.scaleY;
      // Argument order matters: AnimatedEntity receives height, depth, width, then shade,
      // rotation, the offsets, and scaleY before scaleX.
      return new AnimatedEntity(x, y, z, height, depth, width, shadeLevel, rotation, offsetX, offsetY, scaleY, scaleX, palette, variant, enabled);
   }

   public final ModelData buildModel(int shape, int orientation, LocDefinition definition) {
      // Only width, height, depth and shadeLevel come from this object; the -1, 0 and 0L arguments
      // are fixed.
      ModelData model = definition.getModel(shape, orientation, this.width, this.height, this.depth, this.shadeLevel, -1, -1, -1, -1, 0, 0, 0L);
      if (model != null) {
         // When mirrored and the model's enabled flag is false, a new ModelData built from it with
         // false takes its place, so the calls below act on that new object.
         if (this.mirrored && !model.enabled) {
            model = new ModelData(model, false);
         }

         // setTint takes scaleY before scaleX, the same swapped order used in createInstance.
         model.setTint(this.offsetX, this.offsetY, this.scaleY, this.scaleX);
         model.setMaterial(this.palette);
         model.propagateBindFlag(this.rotation);
      }

      // A null result from getModel is returned unchanged.
      return model;
   }
}
