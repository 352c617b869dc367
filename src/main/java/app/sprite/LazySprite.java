/*
 * A badge sprite whose image is loaded on demand. ensureLoaded creates a scaled source sprite and
 * waits across calls until it has loaded or failed. It then centres the image into this sprite's
 * pixels; when crownId is set, it composites over the existing badge and stamps a digit box.
 */
package app.sprite;

public final class LazySprite extends WidgetSprite {
   public final String path;
   public final int crownId;
   public final int crownOffset;
   public final float scale;
   public WidgetSprite source;
   public volatile boolean loaded2;

   public LazySprite(int level, int size, int crownId, int color, String path) {
      super(size, size);
      this.path = path;
      this.crownId = crownId;
      this.crownOffset = color;
      // With a crown the image gets 5/7 of the size, e.g. size 28 gives 20, and level 40 then
      // gives a scale just above 0.5; level 0 gives infinity, which is capped to 1.
      float iscale = (float)(crownId > 0 ? size * 5 / 7 : size);
      this.scale = Math.min(1.0F, Math.nextUp(iscale / (float)level));
   }

   @Override
   public final boolean ensureLoaded() {
      // The check is repeated on the volatile flag, so the load work runs once and later calls
      // skip the lock.
      if (!loaded2) {
         synchronized(this) {
            if (!loaded2) {
               if (source == null) {
                  source = new WidgetSprite(path, scale, scale);
               }
               boolean done = true;
               if (source.ensureLoaded()) {
                  WidgetSprite sourceSprite = source;
                  int w = sourceSprite.width;
                  int h = sourceSprite.height;
                  // An image that is empty or larger than this sprite is dropped and the pixels
                  // stay as they were, but loading still counts as done.
                  if (w > 0 && w <= width && h > 0 && h <= height) {
                     // Centring example: width 28 and w 20 give padX 4.
                     int padX = (width - w) / 2;
                     int padY = (height - h) / 2;
                     int[] pixels = crownId > 0 ? composite(w, h, padX, padY) : new int[width * height];
                     if (crownId == 0) {
                        for(int row = 0; row < h; ++row)
                           System.arraycopy(source.pixels, row * w, pixels, (padY + row) * width + padX, w);
                     }
                     hasAlpha = true;
                     this.pixels = pixels;
                     markDirty();
                  }
               } else if (!source.failed) {
                  // still loading; try again on a later call
                  done = false;
               }
               // A failed source also ends here, so a load that fails is never retried; source is
               // released once loading is finished.
               if (done) {
                  source = null;
                  loaded2 = true;
               }
            }
         }
      }
      return super.ensureLoaded();
   }

   public final int[] composite(int w, int h, int offX, int offY) {
      int[] composite = (int[])pixels.clone();
      for (int y = 0; y < h; y++) {
         int destinationY = offY + y;
         // Maps the destination row to its 14-grid row, so covered badge pixels get the same upper
         // or lower fill that BadgeFactory painted.
         int rowPitch = destinationY * 14 / height;
         int altMask = rowPitch < 6 ? -14338749 : -15129041;
         for (int x = 0; x < w; x++) {
            int rgba = source.pixels[y * w + x];
            int indexPt = destinationY * width + (offX + x);
            if (rgba >>> 24 != 0) {
               composite[indexPt] = rgba;
            } else if (composite[indexPt] != 0) {
               composite[indexPt] = altMask;
            }
         }
      }
      CrownRenderer.drawCrown(width, crownId, crownOffset, composite);
      return composite;
   }
}
