/*
 * A widget sprite subtype that adds nothing beyond its name-taking constructor.
 */
package app.sprites;

public final class CrownSprite extends WidgetSprite {

    public CrownSprite(final String name) {
        super(name);
    }
}
