/*
 * The world map's text labels (CoatOption: name, tile position, font style), which the location
 * search also offers as results. The list starts empty.
 */
package app.worldmap;

import app.journal.CoatOption;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class SpriteRegistry {
   public static final List<CoatOption> sprites = new CopyOnWriteArrayList<>();
}
