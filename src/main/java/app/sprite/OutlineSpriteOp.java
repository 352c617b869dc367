/*
 * Draws a sprite with a one-pixel white outline, using an enlarged texture in which empty cells
 * next to opaque ones take the outline colour. Under the atlas reset lock it evicts the sprite if
 * it is listed and registers it. On the first use of each colour and thickness pair it builds and
 * uploads the texture and caches it in TerrainAtlas.variantTextures. The texture is drawn
 * thickness pixels up and left, so the sprite stays in place.
 */
package app.sprite;

import app.base.DeviceKeyUtil;
import app.base.StringUtil;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.alrevia.obmedex.client.render.terrain.DrawCommand;
import com.alrevia.obmedex.client.render.terrain.InterfacePrimitiveRenderer;
import com.alrevia.obmedex.client.render.terrain.SlotAttachment;
import com.alrevia.obmedex.client.render.terrain.TerrainAtlas;

import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

public final class OutlineSpriteOp extends DrawCommand {
   public final WidgetSprite sprite;
   public final int x;
   public final int y;
   public final int rgb;
   public final int thickness;

   public OutlineSpriteOp(WidgetSprite sprite, int x, int y) {

	   this.sprite = sprite;
      this.x = x;
      this.y = y;
      // Colour and thickness are fixed here: white without an alpha byte, and 1.
      this.rgb = 16777215;
      this.thickness = 1;
   }

   @Override
   public final String describe() {
      // Reports the outlined bounds, e.g. a 16x16 sprite at 10,10 gives
      // spriteOutline(9,9,18x18,rgb=16777215,thickness=1).
      int left = this.x - this.thickness;
      int top = this.y - this.thickness;
      int outlinedWidth = this.sprite.width + this.thickness * 2;
      int outlinedHeight = this.sprite.height + this.thickness * 2;
      StringBuilder builder = (new StringBuilder()).append("spriteOutline(").append(left).append(",").append(top).append(",");
      builder = builder.append(outlinedWidth).append("x").append(outlinedHeight).append(",rgb=");
      int rgb = this.rgb;
      StringBuilder result = builder.append(Integer.toUnsignedString(rgb)).append(",thickness=").append(this.thickness).append(")");
      return result.toString();
   }

   @Override
   public final void execute(InterfacePrimitiveRenderer renderer, int pass) {
      WidgetSprite sprite = this.sprite;
      int rgb = this.rgb;
      int thickness = this.thickness;
      Texture texture = null;
      // Without pixels, or with a negative thickness, nothing is built or drawn.
      if (sprite.pixels != null && thickness >= 0) {
         synchronized(TerrainAtlas.resetLock) {
            // Same eviction step as ReleaseSpriteOp, so any pending eviction of this sprite
            // happens before the outline is built.
            if (TerrainAtlas.evictionMeshes.remove(sprite) != null) {
               TerrainAtlas.evictSprite(sprite);
            }
            TerrainAtlas.trackSpriteTexture(sprite);
            int width = sprite.width;
            int height = sprite.height;
            // The long product avoids int overflow, and a pixel array that does not match
            // width*height skips building, which keeps the indexing in bounds.
            if (width > 0 && height > 0 && (long)width * height == sprite.pixels.length) {
               int color = rgb & 16777215;
               // Packed as RGBA with full alpha in the low byte, matching the toRgba8 values it is
               // compared with below; white gives 0xFFFFFFFF.
               int outlineColor = color << 8 | 255;
               // Colour goes in the high 32 bits and thickness, masked as unsigned, in the low 32,
               // so each pair gets its own cache slot.
               long key = (long)color << 32 | thickness & 4294967295L;
               IdentityHashMap variants = TerrainAtlas.variantTextures;
               // Caches are keyed first by sprite identity and then by the long key; a new sprite
               // gets an empty map even if the upload later fails.
               Map cached = (Map)variants.get(sprite);
               if (cached == null) {
                  cached = new HashMap(4);
                  variants.put(sprite, cached);
               } else {
                  texture = (Texture)cached.get(key);
               }

               // not cached yet: build the outlined copy and upload it
               if (texture == null) {
                  int border = thickness * 2;
                  // With thickness 1, a 16x16 sprite yields an 18x18 buffer of 324 cells.
                  int outWidth = width + border;
                  int outHeight = border + height;
                  int size = outWidth * outHeight;
                  int[] outlined = new int[size];

                  for(int row = 0; row < height; ++row) {
                     for(int col = 0; col < width; ++col) {
                        int rgba = TerrainAtlas.toRgba8(sprite.pixels[row * width + col], sprite.hasAlpha);
                        if (rgba != 0) {
                           outlined[DeviceKeyUtil.mixHash(row, thickness, outWidth, col + thickness)] = rgba;
                        }
                     }
                  }

                  // Neighbour tests read this snapshot, so outline pixels written during this pass
                  // never act as neighbours.
                  int[] source = (int[])outlined.clone();

                  // an empty pixel next to a filled one becomes outline
                  for(int row = 1; row < outHeight - 1; ++row) {
                     for(int col = 1; col < outWidth - 1; ++col) {
                        int rowStart = row * outWidth;
                        int pos = col + rowStart;
                        // A cell becomes outline only if it is empty and at least one of its four
                        // neighbours is neither empty nor the outline colour; the outermost ring
                        // is never tested, which keeps the neighbour reads in bounds.
                        if (source[pos] == 0) {
                           int leftPixel = source[col - 1 + rowStart];
                           if (leftPixel == 0 || leftPixel == outlineColor) {
                              int rightPixel = source[col + 1 + rowStart];
                              if (rightPixel == 0 || rightPixel == outlineColor) {
                                 int abovePixel = source[StringUtil.offsetIndex(row, 1, outWidth, col)];
                                 if (abovePixel == 0 || abovePixel == outlineColor) {
                                    int belowPixel = source[DeviceKeyUtil.mixHash(row, 1, outWidth, col)];
                                    if (belowPixel == 0 || belowPixel == outlineColor) {
                                       continue;
                                    }
                                 }
                              }
                           }

                           outlined[pos] = outlineColor;
                        }
                     }
                  }

                  Pixmap pixmap = new Pixmap(outWidth, outHeight, Pixmap.Format.RGBA8888);
                  pixmap.setBlending(Pixmap.Blending.None);
                  IntBuffer buffer = pixmap.getPixels().asIntBuffer();

                  for(int i = 0; i < size; ++i) {
                     buffer.put(outlined[i]);
                  }

                  SlotAttachment slot = TerrainAtlas.createTextureFromPixmap(pixmap, 2, false);
                  // A failed upload leaves texture null and the key uncached, so this command
                  // draws nothing and a later execute tries again.
                  if (slot == null) {
                     pixmap.dispose();
                  } else {
                     slot.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
                     pixmap.dispose();
                     cached.put(key, slot);
                     texture = slot;
                  }
               }
            }
         }
      }

      if (texture == null) {
         return;
      }

      WidgetSprite drawn = this.sprite;
      int drawThickness = this.thickness;
      int drawBorder = 2 * drawThickness;
      int drawHeight = drawBorder + drawn.height;
      // Drawn at x and y minus thickness, with width and height grown by twice the thickness to
      // match the buffer.
      renderer.drawRect(texture, this.x - drawThickness, this.y - drawThickness, drawn.width + drawBorder, drawHeight, -1, false);
   }
}
