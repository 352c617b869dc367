/*
 * A sprite built from a path, which also stores an IconType.
 */
package com.taldafen.client.model.image;

public class Icon extends Sprite
{
    private IconType type;

    public Icon(IconType type, String path)
    {
        super(path);
        this.type = type;
    }
}
