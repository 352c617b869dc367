/*
 * Holds per-id item text and stats and turns them into colored tooltip strings. Descriptions are
 * stored by id, end in punctuation, and can be copied between ids. getBonusText reads an item's
 * stats entry, may subtract a second item's, and renders grouped lines through the two append
 * helpers, whose color tags mark gains and losses. getVariants finds profiles either directly by
 * id or, for an exact position, through a sorted array of packed keys that map to ids through a
 * parallel array. The static helpers read the tables that ItemTables loads.
 */
package app.game;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

public final class ItemDescriptionHandler {
   public HashMap descriptions = null;
   public final HashMap variantsById = new HashMap();
   public final HashMap descriptionsById = new HashMap();
   public final HashMap extrasById = new HashMap();
   /**
    * sortedKeys must stay ascending for the binary search, and keyIds[i] is the id for
    * sortedKeys[i]. While both are empty, every exact lookup returns null.
    */
   public long[] sortedKeys = new long[0];
   public int[] keyIds = new int[0];
   public boolean initialized = false;
   public boolean modified;
   public HashMap statsById;

   public ItemDescriptionHandler() {
      this.descriptions = new HashMap();
      this.statsById = new HashMap();
   }

   public static void appendDoubleStat(StringBuilder builder, String label, double value, String suffix) {
      if (!(Math.abs(value) < 1E-6D)) {
         // whole values print without decimals, others with trailing zeros (and a bare point) trimmed
         builder.append(label).append(": ").append(value > 0.0D ? "@gre@+" : "@wre@").append(value == Math.rint(value) ? Long.toString(Math.round(value)) : String
            .format(Locale.ROOT, "%.2f", value)
            .replaceAll("\\.?0+$", "")).append(suffix).append('\n');
      }
   }

   public static void appendIntStat(int value, String label, StringBuilder builder) {
      if (value != 0) {
         builder.append(label).append(": ");
         if (value > 0) {
            builder.append("@gre@+");
         } else {
            builder.append("@wre@");
         }

         builder.append(value).append('\n');
      }

   }

   public static boolean isKnownItem(int id) {
      // Ids outside the table give false instead of throwing.
      return id < 0 || id >= ItemTables.knownIds.length ? false : ItemTables.knownIds[id];
   }

   public static int getTreeMenu(int id) {
      // Out-of-range ids and ids without a T line both give 0, and any other id gives 1 to 5.
      if (id < 0 || id >= ItemTables.treeMenus.length) {
         return 0;
      }

      return ItemTables.treeMenus[id];
   }

   public final void copyDescription(int targetId, int sourceId) {
      String description;
      // A missing source leaves the target untouched and only logs to standard error.
      if ((description = (String)this.descriptions.get(sourceId)) == null) {
         System.err.println("[ItemDescriptionHandler]: error copying " + targetId + " from " + sourceId);
      } else {
         this.descriptions.put(targetId, description);
      }

   }

   public final void setDescription(String description, int id) {
      // A null description throws here. Text already ending in . ! ? or ^ is kept, and anything
      // else gets a period.
      if (!description.endsWith(".") && !description.endsWith("!") && !description.endsWith("?") && !description.endsWith("^")) {
         description = description + ".";
      }

      this.descriptions.put(id, description);
   }

   public final String getBonusText(int itemId, int compareId, boolean compare) {
      int[] intBonuses;
      double[] doubleBonuses;
      Distribution stats;
      if ((stats = (Distribution)this.statsById.get(itemId)) == null) {
         return null;
      } else {
         Distribution compareStats;
         // An item compared with itself is shown without comparison, because every difference
         // would be zero and the result null.
         if (compare && compareId != itemId) {
            compare = true;
            compareStats = (Distribution)this.statsById.get(compareId);
         } else {
            compare = false;
            compareStats = null;
         }

         // The arrays are cloned so the subtraction never changes the stored stats. The reads
         // below need at least 10 ints and 7 doubles.
         intBonuses = (int[])stats.values.clone();
         doubleBonuses = (double[])stats.weights.clone();
         int i;
         // If the compared item has no stats, absolute values are shown. The loops assume its
         // arrays are at least as long as this item's.
         if (compare && compareStats != null) {
            // show the difference against the compared item
            for(i = 0; i < intBonuses.length; ++i) {
               intBonuses[i] -= compareStats.values[i];
            }

            for(i = 0; i < doubleBonuses.length; ++i) {
               doubleBonuses[i] -= compareStats.weights[i];
            }
         }

         StringBuilder builder = new StringBuilder();
         // Double slots 4-6 form the special attack group. Int slots 6-8 are strength, 0-2
         // offensive, and 3-5 plus 9 defensive. Double slots 0, 2 and 3 join offensive, and slot 1
         // joins defensive.
         if (doubleBonuses[4] != 0.0D || doubleBonuses[5] != 0.0D || doubleBonuses[6] != 0.0D) {
            builder.append("<br>@lre@Special Attack\n");
            appendDoubleStat(builder, "Cost", doubleBonuses[4], "%");
            appendDoubleStat(builder, "Accuracy", doubleBonuses[5], "%");
            appendDoubleStat(builder, "Damage", doubleBonuses[6], "%");
         }

         boolean hasStrength = intBonuses[6] != 0 || intBonuses[7] != 0 || intBonuses[8] != 0;
         boolean hasOffensive = intBonuses[0] != 0 || intBonuses[1] != 0 || intBonuses[2] != 0 || doubleBonuses[0] != 0.0D || doubleBonuses[2] != 0.0D || doubleBonuses[3] != 0.0D;
         boolean hasDefensive = intBonuses[3] != 0 || intBonuses[4] != 0 || intBonuses[5] != 0 || intBonuses[9] != 0 || doubleBonuses[1] != 0.0D;
         if (hasStrength) {
            builder.append("<br>");
            builder.append("@lre@Strength Bonus\n");
            appendIntStat(intBonuses[6], "Melee", builder);
            appendIntStat(intBonuses[7], "Ranged", builder);
            appendIntStat(intBonuses[8], "Magic", builder);
         }

         if (hasOffensive) {
            builder.append("<br>");
            builder.append("@lre@Offensive Bonus\n");
            appendIntStat(intBonuses[0], "Melee", builder);
            appendIntStat(intBonuses[1], "Ranged", builder);
            appendIntStat(intBonuses[2], "Magic", builder);
            appendDoubleStat(builder, "PvP", doubleBonuses[2], "%");
            // Lifesteal is stored as a fraction: 0.05 times 100 prints "Lifesteal: @gre@+5%".
            // Speed is halved, so -1 prints "Speed: @wre@-0.5s".
            appendDoubleStat(builder, "Lifesteal", doubleBonuses[3] * 100.0D, "%");
            appendDoubleStat(builder, "Speed", doubleBonuses[0] * 0.5D, "s");
         }

         if (hasDefensive) {
            builder.append("<br>");
            builder.append("@lre@Defensive Bonus\n");
            appendIntStat(intBonuses[3], "Melee", builder);
            appendIntStat(intBonuses[4], "Ranged", builder);
            appendIntStat(intBonuses[5], "Magic", builder);
            appendIntStat(intBonuses[9], "Prayer", builder);
            appendDoubleStat(builder, "Block", doubleBonuses[1], "");
         }

         String text;
         // An empty result becomes null, the same as for an item without stats.
         return (text = builder.toString()).isEmpty() ? null : text;
      }
   }

   public final HarvestProfile[] getVariants(boolean exact, int id, int x, int y, int plane) {
      // x and y must fit in 14 bits each so their fields don't overlap in the packed key. Invalid
      // input gives null instead of throwing.
      if (x >= 0 && x <= 16383 && y >= 0 && y <= 16383 && plane >= 0 && id >= 0) {
         if (!exact) {
            return (HarvestProfile[])this.variantsById.get(id);
         } else {
            // key packs id, x, y and the low two bits of plane into one long
            int index = Arrays.binarySearch(this.sortedKeys, (long)id << 30 | (long)x << 16 | (long)y << 2 | (long)(plane & 3));
            // Example: id 5, x 100, y 200, plane 1 pack to 5368709120 + 6553600 + 800 + 1 =
            // 5375263521. A hit reads the id at the same index of keyIds and returns that id's
            // profiles, and a miss returns null.
            return index >= 0 ? (HarvestProfile[])this.variantsById.get(this.keyIds[index]) : null;
         }
      } else {
         return null;
      }
   }
}
