/*
 * Draw command for one straight line. The constructor reduces the two endpoints to a midpoint,
 * length and angle, and execute emits a single quad on the white texture. The renderer places the
 * four vertices using those values, so no endpoint coordinates are kept.
 */
package app.worldmap;


import com.alrevia.obmedex.client.render.terrain.DrawCommand;
import com.alrevia.obmedex.client.render.terrain.InterfacePrimitiveRenderer;
import com.alrevia.obmedex.client.render.terrain.TerrainAtlas;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.MathUtils;

public final class LineSegment extends DrawCommand {
   public final float midX;
   public final float midY;
   public final float length;
   public final float angle;
   public final int style;

   public LineSegment(int x1, int y1, int x2, int y2, int style) {
      this.midX = (float)(x1 + x2) * 0.5F;
      this.midY = (float)(y1 + y2) * 0.5F;
      this.length = (float)Math.hypot((double)(x2 - x1), (double)(y2 - y1));
      // The y difference is negated so the angle is measured with y pointing up: (0,0)-(10,0)
      // gives 0, while (0,10)-(0,0) gives atan2(10, 0) = pi/2.
      this.angle = (float)Math.atan2((double)(y1 - y2), (double)(x2 - x1));
      this.style = style;
   }

   @Override
   public final void execute(InterfacePrimitiveRenderer renderer, int pass) {
      Texture texture = TerrainAtlas.whiteTexture();
      if(renderer.isReady(texture)) {
         if(this.length > 0.0F) {
            // Converts the midpoint y into the renderer's flipped coordinate space by measuring it
            // from viewHeight.
            float worldY = renderer.viewHeight - this.midY;
            float halfLen = this.length * 0.5F;
            float cosR = MathUtils.cos(this.angle);
            float sinR = MathUtils.sin(this.angle);
            float styleF = InterfacePrimitiveRenderer.colorToFloat(this.style);
            float[] buf = renderer.quadVerts;
            float startX = this.midX;
            float endX = this.midX;
            int v = 0;
            // one quad centred on the midpoint, rotated by the segment angle
            v = renderer.putRotatedVertex(buf, v, startX, worldY, -halfLen, -1.0F, cosR, sinR, styleF, 0.0F, 1.0F);
            // The buffer is re-read after each putRotatedVertex because the renderer may replace
            // quadVerts while adding.
            buf = renderer.quadVerts;
            v = renderer.putRotatedVertex(buf, v, endX, worldY, -halfLen, 1.0F, cosR, sinR, styleF, 0.0F, 0.0F);
            buf = renderer.quadVerts;
            v = renderer.putRotatedVertex(buf, v, endX, worldY, halfLen, 1.0F, cosR, sinR, styleF, 1.0F, 0.0F);
            buf = renderer.quadVerts;
            v = renderer.putRotatedVertex(buf, v, endX, worldY, halfLen, -1.0F, cosR, sinR, styleF, 1.0F, 1.0F);
            renderer.flushQuad(texture, false);
         }

      }
   }
}
