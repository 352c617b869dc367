/*
 * Holds fixed placement values (base position, size, texture offsets, rotation, scale, depth and a
 * TerrainGrid material) used to build either an animated sprite or an item model.
 */
package app.render;

import anim.cache.AnimatedModel;

import app.client.Model;
import app.client.TerrainGrid;

import com.alrevia.obmedex.client.model.definition.ItemDefinition;

public final class SpriteParams {
    public final int baseX;
    public final int baseY;
    public final int depth;
    public final int height;
    public final TerrainGrid material;
    public final int offsetU;
    public final int offsetV;
    public final int rotation;
    public final int scale;
    public final int width;

    public SpriteParams(int baseX, int baseY, int width, int height, int offsetU, int offsetV, int rotation, int scale, int depth, TerrainGrid material) {
        this.baseX = baseX;
        this.baseY = baseY;
        this.width = width;
        this.height = height;
        this.offsetU = offsetU;
        this.offsetV = offsetV;
        this.rotation = rotation;
        this.scale = scale;
        this.depth = depth;
        this.material = material;
    }

    /**
     * Builds an AnimatedModel at x, y, z from the stored values. The constructor takes them in its
     * own order, baseY before baseX and scale before rotation, so reordering this call would swap
     * values.
     */
    public final AnimatedModel createSprite(boolean flag, int x, int y, int z, int id) {
        Object scene = AnimatedModel.scene;
        int rotation = this.rotation;
        TerrainGrid material = this.material;
        int baseY = this.baseY;
        int width = this.width;
        int baseX = this.baseX;
        int height = this.height;
        int depth = this.depth;
        int offsetU = this.offsetU;
        int offsetV = this.offsetV;
        int scale = this.scale;
        return new AnimatedModel(x, y, z, baseY, width, baseX, height, depth, offsetU, offsetV, scale, rotation, material, id, flag);
    }

    /**
     * Asks the item definition for a model sized by the base position and size, then applies the
     * offsets, scale, rotation, material and depth. A null model is returned as is, without these
     * settings.
     */
    public final Model createModelSprite(ItemDefinition itemInfo, int x, int y) {
        Model model = itemInfo.createModel(x, y, this.baseX, this.baseY, this.width, this.height, -1, -1, -1, -1, 0, 0, 0L);
        if (model != null) {
            model.setTransform(this.offsetU, this.offsetV, this.scale, this.rotation);
            model.setMaterial(this.material);
            model.setDepth(this.depth);
        }
        return model;
    }
}
