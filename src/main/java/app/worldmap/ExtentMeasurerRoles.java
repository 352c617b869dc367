/*
 * The other version's chunk-size kind (1) of ExtentMeasurer, moved as it stood out of ExtentMeasurer:
 * the program builds only kind 0 (LocationRegistry's largest piece), and TerrainChunk2 is the other
 * version's chunk snapshot. Left out of the build.
 */
package app.worldmap;

import com.alrevia.obmedex.client.render.terrain.TerrainChunk2;

import java.util.function.ToIntFunction;

public final class ExtentMeasurerRoles implements ToIntFunction {
   @Override
   public final int applyAsInt(Object value) {
         return ((TerrainChunk2)value).size;
   }
}
