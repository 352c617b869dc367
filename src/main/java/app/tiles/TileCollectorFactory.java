/*
 * Makes the per-thread scratch collections of the terrain code, by kind: 3 is the layer counter
 * that TerrainUtil clears and fills for each tile, the other kinds a plain reusable list.
 * AndroidLauncher also publishes one (kind 2) in SeasonHelper.handler.
 */
package app.tiles;

import java.util.ArrayList;
import java.util.function.Supplier;

import com.badlogic.gdx.utils.IntIntMap;

public final class TileCollectorFactory implements Supplier<Object> {
   public final int kind;

   public TileCollectorFactory(int kind) {
      this.kind = kind;
   }

   @Override
   public Object get() {
      if (this.kind == 3) {
         return new IntIntMap();
      }
      return new ArrayList<>();
   }
}
