/*
 * A WidgetSprite built from a sprite path, adding no behaviour.
 */
package app.sprite;

public final class ImageSprite extends WidgetSprite {
	public ImageSprite(String spritePath) {
		super(spritePath);
	}
}
