/*
 * Draws a sprite scaled by scaleX and scaleY, then grown by the width and height factors about its
 * scaled centre. Rows are cut from the top, and the draw uses a clamped alpha and an RGB tint. The
 * mirrored flag is what isPassCommand returns. describe lists position, size, scales, factors,
 * alpha and crop, but not colour or mirrored.
 */
package app.sprite;

import app.base.StringUtil;
import com.badlogic.gdx.graphics.Texture;
import app.math.BaseHolder;
import com.alrevia.obmedex.client.render.terrain.DrawCommand;
import com.alrevia.obmedex.client.render.terrain.InterfacePrimitiveRenderer;

public final class ObmedexSpriteOp extends DrawCommand {
   public final WidgetSprite sprite;
   public final int x;
   public final int y;
   public final float scaleX;
   public final float scaleY;
   public final float width;
   public final float height;
   public final int alpha;
   public final int cropHeight;
   public final boolean mirrored;
   public final int color;

   public ObmedexSpriteOp(WidgetSprite sprite, int x, int y, float scaleX, float scaleY, float width, float height, int alpha, int cropHeight, boolean mirrored, int color) {
      this.sprite = sprite;
      this.x = x;
      this.y = y;
      this.scaleX = scaleX;
      this.scaleY = scaleY;
      this.width = width;
      this.height = height;
      this.alpha = alpha;
      this.cropHeight = cropHeight;
      this.mirrored = mirrored;
      this.color = color;
   }

   @Override
   public final String describe() {
      StringBuilder builder = (new StringBuilder()).append("spriteObmedex(").append(this.x).append(",").append(this.y).append(",");
      StringBuilder details = builder.append(this.sprite.width).append("x").append(this.sprite.height).append(",d=").append(this.scaleX).append("x").append(this.scaleY)
            .append(",w=").append(this.width).append("x").append(this.height).append(",a=").append(this.alpha).append(",crop=");
      return StringUtil.appendAndClose(this.cropHeight, ")", details);
   }

   @Override
   public final void execute(InterfacePrimitiveRenderer renderer, int pass) {
      WidgetSprite sprite = this.sprite;
      Texture texture = sprite.getTexture();
      // Nothing is drawn without a texture or for a sprite with zero width or height.
      if (texture != null && sprite.width > 0 && sprite.height > 0) {
         // Negative values are clamped to zero; a zero height scale or factor gives a zero draw
         // height, which skips the draw.
         float scaleX = Math.max(0.0F, this.scaleX);
         float scaleY = Math.max(0.0F, this.scaleY);
         float widthScale = Math.max(0.0F, this.width);
         float heightScale = Math.max(0.0F, this.height);
         // Crop is clamped to the sprite height, and cropping every row gives a zero draw height,
         // which skips the draw.
         int crop = Math.max(0, Math.min(sprite.height, this.cropHeight));
         float drawWidth = BaseHolder.scaledSize(scaleX, widthScale, sprite.width);
         BaseHolder.scaledSize(scaleY, heightScale, sprite.height);
         // keep the scaled sprite centred on its unscaled position
         float left = this.x;
         float baseWidth = (!(scaleX > 0.0F) ? 0.0F : scaleX) * Math.max(0, sprite.width);
         // Centring example: width 20, scaleX 1 and width factor 1.5 give a base of 20 grown to
         // 30, so drawX is x - 5.
         float drawX = left - ((!(widthScale > 0.0F) ? 0.0F : widthScale) * baseWidth - baseWidth) * 0.5F;
         float top = this.y;
         float baseHeight = (scaleY > 0.0F ? scaleY : 0.0F) * Math.max(0, sprite.height);
         float cropOffset = crop;
         float drawY = StringUtil.multiplyAdd(cropOffset, scaleY, heightScale, top - ((heightScale > 0.0F ? heightScale : 0.0F) * baseHeight - baseHeight) * 0.5F);
         // Only uncropped rows are drawn: height 32, crop 8, scaleY 1 and factor 2 give 48.
         float drawHeight = heightScale * ((sprite.height - crop) * scaleY);
         int alpha = Math.max(0, Math.min(255, this.alpha));
         if (!(drawWidth <= 0.0F) && !(drawHeight <= 0.0F) && alpha != 0) {
            // The last coordinate passes the cropped fraction, e.g. crop 8 of 32 gives 0.25, and
            // alpha goes into the top byte of the tint.
            renderer.drawTextRect(texture, drawX, drawY, drawWidth, drawHeight, alpha << 24 | this.color, 0.0F, 1.0F, 1.0F, cropOffset / sprite.height, false);
         }
      }
   }

   @Override
   public final boolean isPassCommand() {
      return this.mirrored;
   }
}
