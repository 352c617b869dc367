/*
 * An immutable map entry with a position, type, name, icon id, two detail values and an action
 * list. The shorter constructors chain to the full one, defaulting detailA to 0, iconId and
 * detailB to -1 and actions to a shared empty array; the action-list form always uses type 69.
 * describe adds a suffix based on the icon id.
 */
package app.worldmap;

import app.base.StringUtil;

public final class MapObjectInfo {
   public static final int[] EMPTY_INTS = new int[0];
   public final int x;
   public final int y;
   public final int type;
   public final String name;
   public final int detailA;
   public final int iconId;
   public final int detailB;
   public final int[] actions;

   public MapObjectInfo(int x, int y, int type, String name) {
      this(x, y, type, 0, -1, -1, name);
   }

   public MapObjectInfo(int x, int y, int type, int detailA, int iconId, int detailB, String name) {
      this(x, y, type, name, detailA, iconId, detailB, EMPTY_INTS);
   }

   public MapObjectInfo(int x, int y, String name, int[] actions) {
      this(x, y, 69, name, 0, -1, -1, actions);
   }

   public MapObjectInfo(int x, int y, int type, String name, int detailA, int iconId, int detailB, int[] actions) {
      this.x = x;
      this.y = y;
      this.type = type;
      this.name = name;
      this.detailA = detailA;
      this.iconId = iconId;
      this.detailB = detailB;
      this.actions = actions;
   }

   public final String describe() {
      String result = this.name;
      int iconId = this.iconId;
      // A negative icon id or 1195 returns the bare name.
      if(iconId >= 0 && iconId != 1195) {
         // A known tablet name takes priority over the other suffixes. For example, icon id 41002
         // with no tablet name on a type other than 60 gets " (quest tab)", and any other
         // non-negative id falls through to " (lodestone)".
         String tabletName = LocationRegistry.getTeleportTabletName(iconId);
         if(tabletName != null) {
            return result + " (" + tabletName + ")";
         }

         if(this.type == 60) {
            return StringUtil.appendSuffix(result, " Teleport (spell)");
         }

         if(iconId >= 41001 && iconId <= 41004) {
            return StringUtil.appendSuffix(result, " (quest tab)");
         }

         result = StringUtil.appendSuffix(result, " (lodestone)");
      }

      return result;
   }
}
