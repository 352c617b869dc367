/*
 * Checks whether the scene node at a tile on a given level counts as smooth, and stores the answer
 * in the shared ProbeState. probe() adds the mesh base to the tile coordinates, then tries three
 * plane offsets under the StaticAreaMesh lock.
 */
package app.render2;

import com.alrevia.obmedex.client.render.terrain.SceneNode;
import com.alrevia.obmedex.client.render.terrain.StaticAreaMesh;
import com.alrevia.obmedex.client.render.terrain.TerrainRenderState;

import app.journal.GameClient;

public final class TileProbe {
   public final int tileX;
   public final int tileY;
   public final ProbeState state;

   public TileProbe(int tileX, int tileY, ProbeState state) {
      this.tileX = tileX;
      this.tileY = tileY;
      this.state = state;
   }

   public final void probe(int level) {
      int tileX = this.tileX;
      int tileY = this.tileY;
      ProbeState state = this.state;
      // Null means no node was found, so hasCached keeps its previous value.
      Boolean smooth = null;
      // Negative coordinates or level, or blocked input, skip the lookup entirely.
      if (tileX >= 0 && tileY >= 0 && level >= 0 && !GameClient.isInputBlocked()) {
         long baseX = StaticAreaMesh.effectiveBaseX() + (long)tileX;
         long baseY = StaticAreaMesh.effectiveBaseY() + (long)tileY;
         synchronized (StaticAreaMesh.lock) {
            int[] planeOffsets = StaticAreaMesh.planeOffsets;
            // Every plane that has a node overwrites the result, so the last plane found decides.
            for(int index = 0; index < 3; ++index) {
               int plane = planeOffsets[index];
               SceneNode node = (SceneNode)StaticAreaMesh.areaMap.get(StaticAreaMesh.packKey(baseX, baseY, level, plane));
               if (node != null) {
                  TerrainRenderState renderState = node.fadeEntry;
                  smooth = renderState != null && renderState.smoothness >= 0.75F;
               }
            }
         }
      }

      if (smooth != null) {
         state.hasCached = smooth;
      }
   }
}
