/*
 * Builds the 3D model for a ground item from its definition by id and amount, setting its z-buffer
 * flag by whether GL rendering is on and fitting it to terrain heights when asked.
 */
package com.taldafen.client.model;

import com.taldafen.client.model.animation.Animable;
import com.taldafen.client.model.definition.ItemDef;
import com.taldafen.client.view.opengl.GraphicsDisplay;

public class Item extends Animable {

	public int ID;
	public int amount;

	public int x;
	public int y;
	public int absX;
	public int absY;

    @Override
    public Model getRotatedModel(int pool) {
        ItemDef itemDef = ItemDef.forID(ID);
        Model m = itemDef.getModelForAmount(amount, true);
        if (m != null) {
            // The flag ends false when GraphicsDisplay is enabled and true otherwise.
            m.zBuffer = false;
        }
        if (!GraphicsDisplay.enabled && m != null) {
            m.zBuffer = true;
        }
        if (m != null && adjustToTerrain) {
            if (GraphicsDisplay.enabled && GraphicsDisplay.vboRendering) {
                m.adjustToGround(hXY, hX1Y,
                                 hXY1, hX1Y1);
            } else {
                m.adjustItemsToGround(hXY, hX1Y,
                        hXY1, hX1Y1);
            }
        }
        return m;
    }

}
