/*
 * Emits attachment geometry into a mesh for one tile, using a fixed texture id.
 */
package com.alrevia.obmedex.client.render.terrain;

import app.journal.ModelData;

public final class TileQuadEmitter {
   public final int textureId;

   public TileQuadEmitter(int textureId) {
      this.textureId = textureId;
   }

   public final void emitQuad(long tileSeed, ModelData mesh, int x, int y, int z, int size, long emission, int rotSin, int rotCos) {
      // An emission value of zero means the tile's own seed is used.
      long seed = emission == 0L ? tileSeed : emission;
      mesh.renderAttachmentsScaled(x, y, z, size, seed, rotSin, this.textureId, rotCos);
   }
}
