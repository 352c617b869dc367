/*
 * A DiveSite built from a sprite path, adding no behaviour.
 */
package app.sprite;

public final class ImageSprite extends DiveSite {
	public ImageSprite(String spritePath) {
		super(spritePath);
	}
}
