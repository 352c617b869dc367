/*
 * A decoration on a scene tile, such as a wall or ground decoration, by definition id.
 */
package app.world;

public final class ObjectSlot {
   public final int defId;
   /** Type and face packed as face * 64 + type. */
   public int config;
   /** The models drawn for it: a corner wall has two, the others one. */
   public Object model, secondModel;
   /** Where the scenery pass draws it: its ground height, turn (2048ths), offsets from the tile's middle and scene uid. */
   public int height, angle, offsetX, offsetY;
   public long uid;

   public ObjectSlot(int defId) {
      this.defId = defId;
   }
}
