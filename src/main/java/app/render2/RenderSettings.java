/*
 * Captures camera and render configuration values once, when it is constructed. Its fields are
 * final copies taken from statics at that moment, so later changes to those statics don't reach an
 * existing instance.
 */
package app.render2;

import app.journal.GameClient;

import render.text.RenderConfig;

public final class RenderSettings {
   public final int texWidth = Camera.texWidth;
   public final int texHeight = Camera.texHeight;
   public final int texDepth = Camera.texDepth;
   public final int regionWidth = RenderConfig.regionWidth;
   public final int regionHeight = RenderConfig.regionHeight;
   /**
    * chunkShift is a power-of-two exponent; a shift of 3 gives 8.
    */
   public final int chunkSize = 1 << GameClient.chunkShift;
   /**
    * The raw values are divided by 65536 as 16.16 fixed point, so 131072 becomes 2.0.
    */
   public final double scaleX = (double)Camera.scaleXRaw / 65536.0;
   public final double scaleY = (double)Camera.scaleYRaw / 65536.0;
   public final double scaleZ = (double)Camera.scaleZRaw / 65536.0;
   public final double scaleW = (double)Camera.scaleWRaw / 65536.0;
   public final int originX = Camera.originXRaw;
   public final int originY = Camera.originYRaw;
   public final int halfWidth = Camera.viewSpan / 2;
   public final int camX;
   public final int camY;
   public final int level;

   public RenderSettings(int level) {
      // Reads the offsets that CameraPath.applyOffsets adjusts.
      this.camX = Camera.yaw;
      this.camY = Camera.pitch;
      this.level = level;
   }
}
