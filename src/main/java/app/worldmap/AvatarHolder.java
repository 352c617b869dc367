/*
 * One extra object placed on the world map outside the map files: world tile x and y, plane,
 * the object id in kind (negative for none), its placement type in variant and its rotation in
 * flags.
 */
package app.worldmap;

public final class AvatarHolder {
   public final int x;
   public final int y;
   public final int plane;
   public final int kind;
   public final int variant;
   public final int flags;

   public AvatarHolder(int x, int y, int plane, int kind, int variant, int flags) {
      this.x = x;
      this.y = y;
      this.plane = plane;
      this.kind = kind;
      this.variant = variant;
      this.flags = flags;
   }
}
