/*
 * Builds the images for one world-map section on a worker context. The full path renders the scene
 * and reduces the resulting image to a 128x128 thumbnail. The fast path colours tiles directly
 * from the section's landscape data. The result is handed to the section only if the map is still
 * active and still holds this section; otherwise the images are released. A failure releases the
 * images and schedules a retry.
 */
package app.worldmap;

import app.base.StringUtil;
import app.journal.GameClient;
import app.render2.Camera;
import app.render2.SceneObjectManager;
import app.sprite.WidgetSprite;

import java.util.Collections;
import java.util.List;

public final class ChunkBuildTask implements ContextConsumer {
   public final WorldMapSection region;
   public final int generation;
   public final boolean fastPath;
   public final int mode;

   public ChunkBuildTask(WorldMapSection region, int generation, boolean fastPath, int mode) {
      this.region = region;
      this.generation = generation;
      this.fastPath = fastPath;
      this.mode = mode;
   }

   @Override
   public final void accept(ThreadContext ctx) {
      WorldMapSection region = this.region;
      int generation = this.generation;
      boolean fastPath = this.fastPath;
      int mode = this.mode;
      WidgetSprite mapImage = null;
      WidgetSprite thumbnail = null;
      List features = Collections.emptyList();

      try {
         // A stale section is skipped early, and the check is repeated after renderImages because
         // rendering takes long enough for the section to go out of date.
         if(!region.cache.isChunkCurrent(region)) {
            return;
         }

         // Both flags are read once, so the whole build uses the same values.
         boolean upFlag = GameClient.upFlag;
         boolean tpFlag = GameClient.tpFlag;
         if(!fastPath) {
            ctx.reset();
            ctx.camera = new Camera(ctx.surface);
            region.renderImages(ctx, false);
            if(!region.cache.isChunkCurrent(region)) {
               return;
            }

            mapImage = region.buildMapImage(ctx, mode, upFlag, tpFlag);
            features = region.collectFeatures(ctx, mode);
            WidgetSprite scaled = new WidgetSprite(128, 128);
            scaled.hasAlpha = mapImage.hasAlpha;

            // sample every fourth pixel of the full-size image
            for(int row = 0; row < 128; ++row) {
               // Assumes a 512-pixel-wide map image and takes row 2 of each block of four rows;
               // thumbnail row 1 reads source row 6, starting at offset 3072.
               int sourceRow = (row * 4 + 2) * 512;

               for(int col = 0; col < 128; ++col) {
                  scaled.pixels[row * 128 + col] = mapImage.pixels[StringUtil.packIndex(col, 4, sourceRow, 2)];
               }
            }

            thumbnail = scaled;
         } else {
            ctx.reset();
            byte[][] landscape;
            int[] regionIds;
            // Both arrays are read under the section's lock so they come from the same update.
            synchronized(region) {
               landscape = region.landscapeData;
               regionIds = region.regionIds;
            }

            if(landscape == null || regionIds == null) {
               return;
            }

            region.applyLandscape(ctx, landscape, regionIds);
            WidgetSprite tiles = new WidgetSprite(128, 128);
            tiles.hasAlpha = true;

            for(int y = 1; y < 103; ++y) {
               // Rows are flipped: tile y 1 lands on row 114 and y 102 on row 13; with the +12
               // column offset, the tiles fill columns 13 to 114.
               int rowStart = (115 - y) * 128;

               for(int x = 1; x < 103; ++x) {
                  SceneObjectManager scene = ctx.objects;
                  int color = scene.getTileColor(x, y, mode);

                  // fall back to the other planes when the current one is empty
                  for(int plane = 3; color == 0 && plane >= 0; --plane) {
                     if(plane != mode) {
                        color = scene.getTileColor(x, y, plane);
                     }
                  }

                  if(color != 0 && tpFlag && ShadedTiles.containsTile(region.offsetX + x, region.offsetY + y, mode)) {
                     color = WorldMapSection.shadeColor(color);
                  }

                  tiles.pixels[rowStart + 12 + x] = color;
               }
            }

            mapImage = tiles;
         }

         WorldMap map = region.cache;
         // Holding the chunks lock keeps the registration check and the hand-off together; if
         // loadComplete returns false, the images fall through to be released.
         synchronized(map.chunks) {
            if(map.active && map.chunks.get(region.hashKey) == region && region.onLoadComplete(mapImage, thumbnail, generation, features)) {
               map.chunksDirty = true;
               return;
            }
         }

         WorldMapSection.releaseImage(mapImage);
         WorldMapSection.releaseImage(thumbnail);
         return;
      } catch (Exception failure) {
         WorldMapSection.releaseImage(mapImage);
         WorldMapSection.releaseImage(thumbnail);
         WorldMap map = region.cache;
         synchronized(map.chunks) {
            if(map.active && map.chunks.get(region.hashKey) == region) {
               synchronized(region) {
                  if(!region.disposed) {
                     region.loadInProgress = false;
                     // The generation check keeps a failure from an older build from counting
                     // against a newer one; the next attempt is held off for 3000 ms.
                     if(generation == region.generation) {
                        region.failureCount++;
                        region.retryTime = System.currentTimeMillis() + 3000L;
                     }
                  }
               }
            }
         }

         System.err.println("[WorldMap] chunk build failed region=" + region.baseX + "/" + region.baseY + ": " + failure);
         failure.printStackTrace();
      }
   }
}
