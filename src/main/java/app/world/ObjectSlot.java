/*
 * A decoration on a scene tile, such as a wall or ground decoration, by definition id.
 */
package app.world;

public final class ObjectSlot {
   public final int defId;

   public ObjectSlot(int defId) {
      this.defId = defId;
   }
}
