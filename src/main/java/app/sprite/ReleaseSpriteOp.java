/*
 * A draw command that, under the atlas reset lock, evicts its sprite only when removing it from
 * evictionMeshes shows it was listed; a null sprite does nothing.
 */
package app.sprite;

import com.alrevia.obmedex.client.render.terrain.DrawCommand;
import com.alrevia.obmedex.client.render.terrain.InterfacePrimitiveRenderer;
import com.alrevia.obmedex.client.render.terrain.TerrainAtlas;

public final class ReleaseSpriteOp extends DrawCommand {
   public final WidgetSprite sprite;

   public ReleaseSpriteOp(WidgetSprite sprite) {
	   super();
      this.sprite = sprite;
   }

   @Override
   public final void execute(InterfacePrimitiveRenderer renderer, int pass) {
      WidgetSprite sprite = this.sprite;
      if (sprite == null) {
         return;
      }

      synchronized(TerrainAtlas.resetLock) {
         // Removing before evicting keeps a second command for the same sprite from evicting it
         // again unless the sprite has been listed again.
         if (TerrainAtlas.evictionMeshes.remove(sprite) != null) {
            TerrainAtlas.evictSprite(sprite);
         }

      }
   }
}
