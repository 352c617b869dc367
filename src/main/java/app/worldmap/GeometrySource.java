/*
 * The extra objects that WorldMapSection.renderImages places besides those of the map files.
 * featuresAt returns those inside the 104x104 tile block starting at (startX, startY), the upper
 * bounds exclusive, ordered by plane, then x, then y.
 */
package app.worldmap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class GeometrySource {
   public static final List<AvatarHolder> features = new CopyOnWriteArrayList<>();

   public static ArrayList<AvatarHolder> featuresAt(int startX, int startY) {
      ArrayList<AvatarHolder> within = new ArrayList<>();
      for (AvatarHolder feature : features) {
         if (feature.x >= startX && feature.x < startX + 104 && feature.y >= startY && feature.y < startY + 104) {
            within.add(feature);
         }
      }
      within.sort(Comparator.comparingInt((AvatarHolder f) -> f.plane).thenComparingInt(f -> f.x).thenComparingInt(f -> f.y));
      return within;
   }
}
