/*
 * Makes the per-thread scratch collections of the terrain code, by kind: 3 is the layer counter
 * that TerrainUtil clears and fills for each tile, 5 the four weight accumulators of a floor-blend
 * sample row (TerrainUtil.ENTRY_SCRATCH, FloorBuildTask), the other kinds a plain reusable list.
 * AndroidLauncher also publishes one (kind 2) in SeasonHelper.handler.
 */
package app.tiles;

import java.util.ArrayList;
import java.util.function.Supplier;

import com.badlogic.gdx.utils.IntIntMap;
import com.alrevia.obmedex.client.render.terrain.WeightAccumulator;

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
      if (this.kind == 5) {
         return new WeightAccumulator[] { new WeightAccumulator(), new WeightAccumulator(), new WeightAccumulator(), new WeightAccumulator() };
      }
      return new ArrayList<>();
   }
}
