/*
 * An int key extractor whose meaning is set by kind: 0 gives the inclusive area of a MenuAction's
 * bounds, 2 a list sort index, and any other value a model id (kind 1 is in ExtentMeasurerRoles).
 */
package app.worldmap;

import app.loader.ListEntry;
import app.model.StoreBarrel;

import java.util.function.ToIntFunction;

public final class ExtentMeasurer implements ToIntFunction {
   public final int kind;

   public ExtentMeasurer(int id) {
      this.kind = id;
   }

   @Override
   public final int applyAsInt(Object value) {
      switch(this.kind) {
      case 0:
         MenuAction action = (MenuAction)value;
         // Bounds are inclusive, so minX 2 and maxX 5 give width 4.
         int width = action.maxX - action.minX + 1;
         int height = action.maxY - action.minY + 1;
         return width * height;
      case 2:
         return ((ListEntry)value).sortIndex;
      default:
         return ((StoreBarrel)value).modelId;
      }
   }
}
