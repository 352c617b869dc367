/*
 * An int sort key over MapObjectInfo entries; kind picks the key. Kind 0 is the squared tile
 * distance to the stored site, so nearer sites sort first. Kind 1 is how well the entry's label
 * matches the stored, already normalised query: 0 exact, 1 prefix, 2 start of a later word,
 * 3 anywhere, Integer.MAX_VALUE none.
 */
package app.worldmap;

import java.util.function.ToIntFunction;

public final class CancelCheck implements ToIntFunction {
   public final int kind;
   public final Object value;

   public CancelCheck(int kind, Object value) {
      this.kind = kind;
      this.value = value;
   }

   @Override
   public final int applyAsInt(Object entry) {
      MapObjectInfo info = (MapObjectInfo) entry;
      if (this.kind == 0) {
         MapObjectInfo site = (MapObjectInfo) this.value;
         int dx = info.x - site.x;
         int dy = info.y - site.y;
         return dx * dx + dy * dy;
      }
      return matchScore(LocationRegistry.normalizeSearchText(info.describe()), (String) this.value);
   }

   public static int matchScore(String candidate, String query) {
      if (candidate.equals(query)) {
         return 0;
      }
      if (candidate.startsWith(query)) {
         return 1;
      }
      // ' ' + query is string concatenation: "port sarim" scores 2 against "sarim" and 3 against "ari".
      if (candidate.contains(' ' + query)) {
         return 2;
      }
      if (candidate.contains(query)) {
         return 3;
      }
      return Integer.MAX_VALUE;
   }
}
