/*
 * Draws a sprite's texture at the sprite's own size, untinted, and describes itself as
 * sprite(x,y,WxH), with ",name" appended when the sprite has a name.
 */
package app.sprite;

import app.base.StringUtil;
import com.badlogic.gdx.graphics.Texture;
import com.alrevia.obmedex.client.render.terrain.DrawCommand;
import com.alrevia.obmedex.client.render.terrain.InterfacePrimitiveRenderer;

public final class SpriteOp extends DrawCommand {
   public final WidgetSprite sprite;
   public final int x;
   public final int y;

   public SpriteOp(WidgetSprite sprite, int x, int y) {

	   this.sprite = sprite;
      this.x = x;
      this.y = y;
   }

   @Override
   public final String describe() {
      // Width and height are read from the sprite when describe runs, not stored in this command.
      StringBuilder builder = (new StringBuilder()).append("sprite(").append(this.x).append(",").append(this.y).append(",");
      builder.append(this.sprite.width).append("x").append(this.sprite.height);
      String name = this.sprite.spriteName != null ? "," + this.sprite.spriteName : "";
      return StringUtil.concat(builder, name, ")");
   }

   @Override
   public final void execute(InterfacePrimitiveRenderer renderer, int pass) {
      WidgetSprite sprite = this.sprite;
      Texture texture = sprite.getTexture();
      if (texture == null) {
         return;
      }

      // -1 sets every channel bit, the opaque white tint also used by the other plain draws.
      renderer.drawRect(texture, this.x, this.y, sprite.width, sprite.height, -1, false);
   }
}
