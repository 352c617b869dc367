/*
 * Badge types, each holding five 5-bit row masks that drawPattern paints highest bit leftmost;
 * VETERAN's masks are all empty.
 */
package app.sprite;

public enum PlayerRank {
   STAFF(6, 14, 21, 21, 31),
   IRON(14, 17, 31, 21, 14),
   SUPPORTER(4, 14, 31, 14, 4),
   PVP(17, 10, 4, 10, 17),
   VETERAN(0, 0, 0, 0, 0),
   SKILL(4, 21, 14, 21, 4),
   QUEST(27, 21, 21, 21, 14),
   SLAYER(14, 31, 21, 31, 10),
   FLAME(4, 6, 13, 27, 14),
   ACHIEVEMENT(14, 17, 21, 14, 21);

   public final int[] rows;

   private PlayerRank(int... rows) {
	   this.rows = rows;
   }
}
