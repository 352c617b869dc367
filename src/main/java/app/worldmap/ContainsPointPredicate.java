/*
 * Tests whether the stored point lies inside a MenuAction's inclusive bounds; the vertical range
 * is checked only after the horizontal one passes.
 */
package app.worldmap;

import java.util.function.Predicate;

public final class ContainsPointPredicate implements Predicate {
   public final int x;
   public final int y;

   public ContainsPointPredicate(int x, int y) {
      this.x = x;
      this.y = y;
   }

   @Override
   public final boolean test(Object value) {
      MenuAction area = (MenuAction)value;
      int low = area.minX;
      int point = this.x;
      // Both edges count as inside, so a point on left or right matches.
      if(point >= low && point <= area.maxX) {
         low = area.minY;
         point = this.y;
         return point >= low && point <= area.maxY;
      } else {
         return false;
      }
   }
}
