/*
 * An object standing on scene tiles: its definition id, the tile it is anchored on (an object
 * covering several tiles is listed on each of them but anchored on one) and the count of levels
 * it is referenced from, which drops when a bridge merge moves its tile down.
 */
package app.world;

public final class PlacedObject {
   public final int defId;
   public final int x;
   public final int y;
   public int refCount;
   /** Type and face packed as face * 64 + type, and the model drawn for it. */
   public int config;
   public Object model;
   /** Where the scenery pass draws it: its ground height, turn (2048ths), footprint, offsets and scene uid. */
   public int height, orientation, width, length, offsetX, offsetY;
   public long uid;

   public PlacedObject(int defId, int x, int y, int refCount) {
      this.defId = defId;
      this.x = x;
      this.y = y;
      this.refCount = refCount;
   }
}
