/*
 * A predicate over MapObjectInfo sites; kind 1 tells whether a site lies closer than 5 tiles
 * (squared distance below 25) to the stored site, the spacing LandingPreview keeps between the
 * sites it shows.
 */
package app.worldmap;

import java.util.function.Predicate;

public final class Box implements Predicate {
   public final int kind;
   public final MapObjectInfo site;

   public Box(int kind, MapObjectInfo site) {
      this.kind = kind;
      this.site = site;
   }

   @Override
   public final boolean test(Object other) {
      MapObjectInfo chosen = (MapObjectInfo) other;
      int dx = chosen.x - this.site.x;
      int dy = chosen.y - this.site.y;
      return dx * dx + dy * dy < 25;
   }
}
