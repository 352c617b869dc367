/*
 * Draws a sprite's texture at the sprite's own size with a uniform transparency, and describes
 * itself as text such as spriteA(10,20,32x32,a128,name).
 */
package app.sprite;

import app.base.StringUtil;
import com.badlogic.gdx.graphics.Texture;
import com.alrevia.obmedex.client.render.terrain.DrawCommand;
import com.alrevia.obmedex.client.render.terrain.InterfacePrimitiveRenderer;

public final class AlphaSpriteOp extends DrawCommand {
   public final WidgetSprite sprite;
   public final int x;
   public final int y;
   public final int alpha;

   public AlphaSpriteOp(WidgetSprite sprite, int x, int y, int alpha) {

	   this.sprite = sprite;
      this.x = x;
      this.y = y;
      this.alpha = alpha;
   }

   @Override
   public final String describe() {
      StringBuilder builder = (new StringBuilder()).append("spriteA(").append(this.x).append(",").append(this.y).append(",");
      builder.append(this.sprite.width).append("x").append(this.sprite.height);
      builder.append(",a").append(this.alpha);
      // The name part is left out when spriteName is null.
      String name = this.sprite.spriteName != null ? "," + this.sprite.spriteName : "";
      return StringUtil.concat(builder, name, ")");
   }

   @Override
   public final void execute(InterfacePrimitiveRenderer renderer, int pass) {
      WidgetSprite sprite = this.sprite;
      Texture texture = sprite.getTexture();
      // When there is no texture yet, nothing is drawn for this command.
      if (texture == null) {
         return;
      }

      // Alpha is clamped to 0-255 and placed in the top byte over white, e.g. 300 gives 0xFFFFFFFF
      // and 128 gives 0x80FFFFFF.
      int alphaBits = Math.max(0, Math.min(255, this.alpha)) << 24;
      renderer.drawRect(texture, this.x, this.y, sprite.width, sprite.height, alphaBits | 16777215, false);
   }
}
