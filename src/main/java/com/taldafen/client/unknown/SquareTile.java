/*
 * Plain holder for one scene square's corner colours, ground and overlay texture ids, visibility
 * flag and a single colour value.
 */
package com.taldafen.client.unknown;

/**
 * Describes a scene graph square.
 */
public class SquareTile {

    public int colorBL;
    public int colorBR;
    public int colorTR;
    public int colorTL;
    public int groundTexture;
    public int overlayTexture;
    public boolean visible = true;
    public int color;

    /**
     * Corner arguments are stored in reverse order: the first goes to colorBL, the second to
     * colorBR, the third to colorTR and the fourth to colorTL.
     */
    public SquareTile(int colorTL, int colorTR, int colorBR, int colorBL, int textureId, int overlay, boolean visable, int color) {
        this.colorBL = colorTL;
        this.colorBR = colorTR;
        this.colorTR = colorBR;
        this.colorTL = colorBL;
        groundTexture = textureId;
        overlayTexture = overlay;
        visible = visable;
        this.color = color;
    }

}
