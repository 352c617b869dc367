/*
 * Builds a preview for one landing site. It picks up to three other sites of types 5, 0 or 56
 * within a 20 by 13 tile window, ordered by the CancelCheck key, and copies one 177x123 cell of
 * the landing sheet into its own sprite. hasContent is false when every copied pixel is zero.
 */
package app.worldmap;

import app.sprite.WidgetSprite;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class LandingPreview {
   public static final WidgetSprite landingsKey = new WidgetSprite("HomeSettings/LANDINGS");
   public static final WidgetSprite pinKey = new WidgetSprite("HomeSettings/PIN");
   public static LandingPreview instance;
   public final MapObjectInfo origin;
   public final ArrayList nearbyLandings;
   public final WidgetSprite preview;
   public final boolean hasContent;

   public LandingPreview(MapObjectInfo landing, int spriteSelector) {
      this.origin = landing;
      ArrayList nearby = new ArrayList();

      for(MapObjectInfo other : (List<MapObjectInfo>)LocationRegistry.locations) {
         int type = other.type;
         if(type == 5 || type == 0 || type == 56) {
            int dx = other.x - landing.x;
            int dy = other.y - landing.y;
            // Sites whose WorldMap.distanceSquared to the landing is below 25 are excluded, so the
            // landing itself and very close sites never appear.
            if(Math.abs(dx) <= 20 && Math.abs(dy) <= 13 && WorldMap.distanceSquared(other, landing) >= 25) {
               nearby.add(other);
            }
         }
      }

      nearby.sort(Comparator.comparingInt(new CancelCheck(0, landing)));
      ArrayList closest = new ArrayList(3);

      for(MapObjectInfo candidate : (ArrayList<MapObjectInfo>)nearby) {
         // A candidate is kept only when no site already chosen matches the Box predicate built
         // from it; the loop stops once three are chosen.
         if(closest.stream().noneMatch(new Box(1, candidate))) {
            closest.add(candidate);
            if(closest.size() == 3) {
               break;
            }
         }
      }

      this.nearbyLandings = closest;
      this.preview = new WidgetSprite(177, 123);
      boolean hasPixels = true;
      this.preview.hasAlpha = true;
      // the landing sheet is laid out in 7 columns of 177x123 cells
      int sourceX = spriteSelector % 7 * 177;
      int sourceY = spriteSelector / 7 * 123;
      int[] sheet = landingsKey.pixels;

      for(int row = 0; row < 123; ++row) {
         // Copied one row at a time because the sheet's row stride is its own width, not 177.
         System.arraycopy(sheet, (sourceY + row) * landingsKey.width + sourceX, this.preview.pixels, row * 177, 177);
      }

      int[] pixels = this.preview.pixels;
      int length = pixels.length;
      int index = 0;

      // Stops at the first non-zero pixel; reaching the end means the cell is empty.
      while(true) {
         if(index >= length) {
            hasPixels = false;
            break;
         }

         if(pixels[index] != 0) {
            break;
         }

         ++index;
      }

      this.hasContent = hasPixels;
   }
}
