/*
 * Bundles several small services behind two untyped fields, primary and secondary, whose contents
 * depend on which constructor built the instance. The roles are a circular node list with a walk
 * cursor, a matrix and overlay for the startup loading screen, app storage paths, a sound pool
 * with music tracks, an HTTP request dispatcher, or a stream with text. Each instance method casts
 * the fields to the types of one role, so it only works on an instance built for that role. The
 * loading screen runs drawLoadingScreen, then drawStartupStats, which lays out the panel with
 * wrapText, fillBeveledRect and drawProgressBar. The list methods share the instance lock, and
 * takeNode must start a walk before takeFreeNode continues it.
 */
package app.launcher;

import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.opengl.GLES20;

import com.badlogic.gdx.Files.FileType;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.AudioDevice;
import com.badlogic.gdx.audio.AudioRecorder;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.backends.android.AndroidAudio;
import com.badlogic.gdx.backends.android.AndroidMusic;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.g2d.BitmapFont.BitmapFontData;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.IntArray;
import com.badlogic.gdx.utils.ObjectMap;

import http.HttpRequest;
import com.alrevia.obmedex.client.android.AndroidLauncher;
import com.alrevia.obmedex.client.render.terrain.InterfacePrimitiveRenderer;

import app.base.Utils;
import app.input.LoadingStatus;
import app.input.TextOverlay;
import app.journal.GameClient;
import app.client.WorldCatalogLoader;
import app.loader.ListHead;
import animation.Renderable;
import ui.menu.DeferredTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * A method from another role fails at its cast; for example newSound on an instance built with
 * kind 5 casts a ListHead to SoundPool and throws ClassCastException.
 */
public final class AppServices implements Disposable, AndroidAudio {
   // Depending on the constructor: list head, matrix, sound pool, launcher, external path or output stream.
   public final Object primary;
   // Depending on the constructor: iteration cursor, overlay, track list, request dispatcher, internal path or text.
   public Object secondary;

   /**
    * Kind 5 makes an empty node list and leaves secondary null, meaning no walk is in progress;
    * every other kind prepares the loading screen with a fresh matrix and overlay.
    */
   public AppServices(int kind) {
      switch (kind) {
         case 5: {
            ListHead head = new ListHead();
            this.primary = head;
            // An empty list is the head linked to itself on both sides, which takeNode and
            // clearNodes detect with first == head.
            head.next = head;
            head.prev = head;
            return;
         }
         default:
            this.primary = new Matrix4();
            this.secondary = new TextOverlay();
            return;
      }
   }

   public AppServices(AndroidLauncher launcher) {
      String internalPath = launcher.getFilesDir().getAbsolutePath();
      // Adds a trailing slash when it is missing, so file names can be appended directly; a path
      // that already ends in a slash is kept unchanged.
      this.secondary = !internalPath.endsWith("/") ? internalPath.concat("/") : internalPath;
      String externalPath = null;
      // getExternalFilesDir returns null when shared storage is not available, and primary then
      // stays null, so users of the external path must check it.
      File externalDir = launcher.getExternalFilesDir(null);
      if (externalDir != null) {
         String absolutePath = externalDir.getAbsolutePath();
         externalPath = !absolutePath.endsWith("/") ? absolutePath.concat("/") : absolutePath;
      }

      this.primary = externalPath;
   }

   /**
    * Kind 1 builds the audio service: an empty music track list in secondary and a SoundPool in
    * primary that plays at most 16 streams at once. Any other kind builds the HTTP service from
    * the launcher and a new dispatcher.
    */
   public AppServices(AndroidLauncher launcher, AndroidApplicationConfiguration config, int kind) {
      switch (kind) {
         case 1: {
            this.secondary = new ArrayList<>();
            AudioAttributes attributes = new AudioAttributes.Builder().setUsage(14).setContentType(4).build();
            this.primary = new SoundPool.Builder().setAudioAttributes(attributes).setMaxStreams(16).build();
            AudioManager audioManager = (AudioManager) launcher.getSystemService("audio");
            launcher.setVolumeControlStream(3);
            return;
         }
         default:
            this.primary = launcher;
            this.secondary = new RequestDispatcher(1);
            return;
      }
   }

   public AppServices(OutputStream stream, String text) {
      this.primary = stream;
      this.secondary = text;
   }

   // Splits text into at most maxLines lines that fit maxWidth, ending the last one with an ellipsis.
   public static ArrayList<String> wrapText(TextOverlay overlay, String text, int size, int maxWidth, int maxLines) {
      ArrayList<String> lines = new ArrayList<>(maxLines);
      int cut;
      // Each pass trims the remaining text, so spaces left by a word break never start a line; the
      // loop ends when nothing is left or maxLines lines are collected.
      for (String rest = text.trim(); !rest.isEmpty() && lines.size() < maxLines; rest = rest.substring(cut).trim()) {
         float restWidth = overlay.measureText(rest, size);
         float limit = maxWidth;
         // When the whole remainder fits, it becomes the final line as is, with no ellipsis.
         if (restWidth <= limit) {
            lines.add(rest);
            break;
         }

         // Only the last allowed line gets the ellipsis, and its width is counted while searching
         // for the cut, so that line plus the ellipsis still fits.
         boolean lastLine = lines.size() + 1 == maxLines;
         String suffix = lastLine ? "\u2026" : "";
         int next;
         // Grows the prefix one character at a time and measures it again on each step; cut ends
         // as the number of leading characters that fit.
         for (cut = 0; cut < rest.length(); cut = next) {
            next = cut + 1;
            if (!(overlay.measureText(rest.substring(0, next) + suffix, size) <= limit)) {
               break;
            }
         }

         // When not even one character fits, the lines gathered so far are returned and the rest
         // is dropped; a maxWidth narrower than one glyph yields an empty list.
         if (cut == 0) {
            return lines;
         }

         // Searching back from cut also finds a space at the first character that did not fit. For
         // rest "alpha beta" with cut 7, lastSpace is 5, the line is "alpha" and the next pass
         // starts at "beta". The last line is cut mid-word instead, just before the ellipsis.
         int lastSpace = rest.lastIndexOf(' ', cut);
         if (!lastLine && lastSpace > 0) {
            cut = lastSpace;
         }

         lines.add(rest.substring(0, cut).trim() + suffix);
      }

      return lines;
   }

   /**
    * Paints the background. When the area is at least 140 by 84, it adds a centered panel with the
    * stage, label, percentage, detail text, a progress bar and an overall bar, and puts a logo
    * above the panel when there is room. LoadingStatus.parse turns the inputs into those parts.
    */
   public static void drawStartupStats(TextOverlay overlay, int width, int height, int progress, String message, boolean flag) {
      Texture background = (Texture) overlay.layerKey;
      // Without a background image, a four-color gradient fills the area; it is skipped when
      // either side is zero or less.
      if (background == null) {
         if (width > 0 && height > 0) {
            ((InterfacePrimitiveRenderer) overlay.renderer).drawGradientQuad(0, 0, width, height, -16185584, -14675154, -14675154, -16185584);
         }
      } else {
         float imageAspect = (float) background.getWidth() / ((Texture) overlay.layerKey).getHeight();
         float screenWidth = width;
         float screenHeight = height;
         float screenAspect = screenWidth / screenHeight;
         // The crops trim texture coordinates so the image covers the area without stretching, and
         // at most one of them is nonzero. For an image twice as wide as tall on a square area,
         // cropX is (1 - 0.5) / 2 = 0.25 and cropY is 0, so the middle half of the image width is
         // shown.
         float cropX = (1.0F - Math.min(1.0F, screenAspect / imageAspect)) / 2.0F;
         float cropY = (1.0F - Math.min(1.0F, imageAspect / screenAspect)) / 2.0F;
         ((InterfacePrimitiveRenderer) overlay.renderer).drawTextRect((Texture) overlay.layerKey, 0.0F, 0.0F, screenWidth, screenHeight, -1, cropX, 1.0F - cropY, 1.0F - cropX, cropY, false);
      }

      if (width >= 140 && height >= 84) {
         LoadingStatus status = LoadingStatus.parse(progress, message, flag);
         // Under 160 high the layout is compact and under 360 wide it is narrow; these pick the
         // padding, margins, font sizes and line counts below.
         boolean compact = height < 160;
         boolean narrow = width < 360;
         int margin = (narrow ? 12 : 24) * 2;
         // The panel is at most 520 wide and keeps a side gap of 24, or 12 when narrow. At width
         // 800 it is 520 wide at x 140; at width 300 it is 276 wide at x 12.
         int panelWidth = Math.min(520, width - margin);
         int panelX = (width - panelWidth) / 2;
         int padding;
         if (compact) {
            padding = 10;
         } else {
            padding = narrow ? 16 : 24;
         }

         int textLeft = panelX + padding;
         int textRight = panelX + panelWidth - padding;
         int textWidth = textRight - textLeft;
         int logoGap = 8;
         int stageSize = compact ? 8 : 9;
         int labelSize;
         if (compact) {
            labelSize = 13;
         } else if (narrow) {
            labelSize = 15;
         } else {
            labelSize = 19;
         }

         int detailSize = compact ? 8 : 11;
         int labelLineHeight = labelSize + 7;
         int detailLineHeight = detailSize + 5;
         int percent = status.percent;
         // A negative percent yields an empty string, which hides both the percentage text and the
         // progress bar below.
         String percentText = percent < 0 ? "" : percent + "%";
         int percentWidth = (int) Math.ceil(overlay.measureText(percentText, labelSize));
         // The label wraps in the width left beside the percentage and a 16 pixel gap.
         int labelWidth = textWidth - (percentText.isEmpty() ? 0 : percentWidth + 16);
         int labelLines = compact ? 1 : 2;
         ArrayList<String> labelRows = wrapText(overlay, status.label, labelSize, labelWidth, labelLines);
         int detailLines = compact ? 1 : 2;
         ArrayList<String> detailRows = wrapText(overlay, status.detail, detailSize, textWidth, detailLines);
         int headerHeight = stageSize + (compact ? 6 : 10);
         int detailGap = compact ? 3 : 5;
         int barGap = compact ? 5 : 10;
         int barHeight = compact ? 4 : 6;
         int overallHeight = compact ? 20 : 32;
         int overall = status.maxPercent;
         int overallBlock = overall < 0 ? 0 : overallHeight;
         int chrome = padding * 2 + headerHeight;
         // Sums the label rows, padding and header, the 4 pixel pullback, the detail block, the
         // bar block and the overall block. The drawing code below advances y by the same amounts,
         // so a change to one must be mirrored in the other.
         int panelHeight = labelRows.size() * labelLineHeight + chrome - 4
               + (detailRows.isEmpty() ? 0 : detailRows.size() * detailLineHeight + detailGap)
               + (percentText.isEmpty() ? 0 : barGap + barHeight) + overallBlock;
         if (height >= 320) {
            logoGap = 14;
         }

         int minimalHeight = chrome + labelLineHeight - 4 + barGap + barHeight;
         // fullHeight covers one label line, the bar, and the taller of two detail lines or the
         // overall row. Outside compact mode the layout reserves at least this much, so the logo
         // and panel top stay put while detail rows or the overall row come and go. The panel
         // itself is still drawn at panelHeight.
         int fullHeight = Math.max(overallHeight, detailLineHeight * 2 + detailGap) + minimalHeight;
         int boxHeight = compact ? panelHeight : Math.max(panelHeight, fullHeight);
         // The logo takes the height left above the box, converted to width at the 512 by 432
         // ratio and capped at 232 and at the panel width. With height 600, boxHeight 150, gap 14
         // and margin 48, 388 * 512 / 432 is 459, so the width is 232 and the height 232 * 432 /
         // 512 = 195.
         int logoWidth = Math.min(232, Math.min(panelWidth, (height - boxHeight - logoGap - margin) * 512 / 432));
         // Logos narrower than 74 are dropped and take no space.
         int logoHeight = logoWidth >= 74 ? logoWidth * 432 / 512 : 0;
         int totalHeight = boxHeight + (logoHeight == 0 ? 0 : logoHeight + logoGap);
         // The logo and box are centered as one block, with the box at its bottom, below the logo
         // and gap.
         int top = (height - totalHeight) / 2;
         int panelY = top + totalHeight - boxHeight;
         if (logoHeight > 0) {
            int logoX = (width - logoWidth) / 2;
            Texture brand = (Texture) overlay.display;
            // When the brand image is missing, a text title is centered in the logo's area, sized
            // at most 29 and at most half the logo height.
            if (brand != null) {
               ((InterfacePrimitiveRenderer) overlay.renderer).drawRect(brand, logoX, top, logoWidth, logoHeight, -1, false);
            } else {
               int titleSize = Math.min(29, logoHeight / 2);
               overlay.drawText((logoWidth - Math.round(overlay.measureText("OBMEDEX", titleSize))) / 2 + logoX,
                     Utils.centerInBox(logoHeight, titleSize, 2, top), titleSize, -865157, "OBMEDEX");
            }
         }

         // Shadow, border and body of the panel.
         fillBeveledRect(overlay, panelX, Math.min(5, height - panelY - panelHeight) + panelY, panelWidth, panelHeight, 1694498816);
         // The body is drawn one pixel inside this border rectangle, leaving a one pixel outline.
         // The shadow drawn just before it is shifted down by up to 5 pixels, less when the panel
         // is near the bottom edge.
         fillBeveledRect(overlay, panelX, panelY, panelWidth, panelHeight, -10467023);
         fillBeveledRect(overlay, panelX + 1, panelY + 1, panelWidth - 2, panelHeight - 2, -15396832);
         // A 44 pixel accent line is centered on the panel's top edge.
         overlay.drawSprite(panelWidth / 2 + panelX - 22, panelY, 44, 1, -3826886);
         int stageY = panelY + padding;
         overlay.drawText(textLeft, stageY, stageSize, -865157, status.stage);
         // The first label line and the right-aligned percentage share this row.
         int y = stageY + headerHeight;
         if (!percentText.isEmpty()) {
            overlay.drawText(textRight - percentWidth, y, labelSize, -2506241, percentText);
         }

         for (String line : labelRows) {
            overlay.drawText(textLeft, y, labelSize, -922886, line);
            y += labelLineHeight;
         }

         // Removes 4 pixels of the last label line's spacing, matching the - 4 in panelHeight and
         // minimalHeight.
         y -= 4;
         if (!detailRows.isEmpty()) {
            y += detailGap;
            for (String line : detailRows) {
               overlay.drawText(textLeft, y, detailSize, -3753514, line);
               y += detailLineHeight;
            }
         }

         if (!percentText.isEmpty()) {
            int barY = y + barGap;
            int barPercent = status.percent;
            drawProgressBar(overlay, textLeft, barY, textWidth, barHeight, barPercent, true);
            y = barY + barHeight;
         }

         if (overall >= 0) {
            String overallText = overall + "%";
            int overallX = textRight - (int) Math.ceil(overlay.measureText(overallText, stageSize));
            // Falls back to the shorter caption when the long one plus an 8 pixel gap would reach
            // the overall percentage.
            String caption = !(overlay.measureText("Overall startup", stageSize) + 8.0F <= overallX - textLeft) ? "Startup" : "Overall startup";
            int rowY = y + (compact ? 5 : 10);
            overlay.drawText(textLeft, rowY, stageSize, -3753514, caption);
            overlay.drawText(overallX, rowY, stageSize, -3753514, overallText);
            // The overall bar is a flat 3 pixel bar just below the caption row, filled from
            // maxPercent.
            drawProgressBar(overlay, textLeft, rowY + stageSize + 4, textWidth, 3, status.maxPercent, false);
         }
      }
   }

   // Fills a rectangle whose corners are cut off by 7 pixels.
   public static void fillBeveledRect(TextOverlay overlay, int x, int y, int width, int height, int color) {
      // The middle fill leaves 7 rows at the top and bottom. Each loop pass fills one row at each
      // end, inset by 7 - row, so row 0 is inset 7 and row 6 is inset 1, which cuts each corner
      // diagonally. The shape needs a width and height of at least 14.
      overlay.drawSprite(x, y + 7, width, height - 14, color);
      for (int row = 0; row < 7; row++) {
         int inset = 7 - row;
         int rowX = x + inset;
         int rowWidth = width - inset * 2;
         overlay.drawSprite(rowX, y + row, rowWidth, 1, color);
         overlay.drawSprite(rowX, y + height - 1 - row, rowWidth, 1, color);
      }
   }

   /**
    * Fills the whole track first, then the part for percent on top. filled is percent / 100 of the
    * width, rounded, so 37 percent of 200 gives 74.
    */
   public static void drawProgressBar(TextOverlay overlay, int x, int y, int width, int height, int percent, boolean gradient) {
      overlay.drawSprite(x, y, width, height, -13621954);
      int filled = Math.round(percent / 100.0F * width);
      if (gradient) {
         // The gradient is skipped for an empty fill, while the flat path passes filled straight
         // to fillRect.
         if (filled > 0 && height > 0) {
            ((InterfacePrimitiveRenderer) overlay.renderer).drawGradientQuad(x, y, filled, height, -8040226, -5210625, -5210625, -8040226);
         }
      } else {
         overlay.drawSprite(x, y, filled, height, -6457272);
      }
   }

   /**
    * Continues a walk begun by takeNode: returns the node under the cursor and moves the cursor to
    * its successor. When the cursor is the head or null, the walk is over, the cursor is cleared
    * and null is returned.
    */
   public synchronized ListHead takeFreeNode() {
      ListHead cursor = (ListHead) this.secondary;
      if (cursor == (ListHead) this.primary) {
         this.secondary = null;
         return null;
      }

      if (cursor != null) {
         this.secondary = cursor.next;
         return cursor;
      }

      this.secondary = null;
      return null;
   }

   /**
    * Opens an HttpURLConnection for the request and records it and the listener in the dispatcher.
    * It then submits a DeferredTask to the dispatcher's executor and stores the future under the
    * same request key.
    */
   public void executeHttpRequest(HttpRequest request, WorldCatalogLoader listener) {
      RequestDispatcher dispatcher = (RequestDispatcher) this.secondary;
      // A request without a URL is reported to the listener as failed and never connects.
      if (request.getUrl() == null) {
         new GdxRuntimeException("can't process a HTTP request without URL set");
         listener.failLoad();
      } else {
         try {
            String method = request.getMethod();
            // HEAD reads no response body, and only POST, PUT and PATCH write a request body.
            boolean isHead = method.equalsIgnoreCase("HEAD");
            boolean doOutput = true;
            boolean doInput = !isHead;
            if (!method.equalsIgnoreCase("POST") && !method.equalsIgnoreCase("PUT") && !method.equalsIgnoreCase("PATCH")) {
               doOutput = false;
            }

            HttpURLConnection connection = (HttpURLConnection) (!method.equalsIgnoreCase("GET")
                  && !method.equalsIgnoreCase("HEAD") ? new URL(request.getUrl()) : new URL("" + request.getUrl())).openConnection();
            connection.setDoOutput(doOutput);
            connection.setDoInput(doInput);
            connection.setRequestMethod(method);
            // setFollowRedirects is a static setting, so it changes redirect handling for every
            // HttpURLConnection in the process, not just this one.
            HttpURLConnection.setFollowRedirects(request.isEnabled());
            connection.setInstanceFollowRedirects(request.isEnabled());
            // The connection and listener are added under the dispatcher's lock, keyed by the
            // request.
            synchronized (dispatcher) {
               ((ObjectMap) dispatcher.connections).put(request, connection);
               ((ObjectMap) dispatcher.listeners).put(request, listener);
            }

            for (Map.Entry entry : (Set<Map.Entry>) request.getHeaders().entrySet()) {
               connection.addRequestProperty((String) entry.getKey(), (String) entry.getValue());
            }

            connection.setConnectTimeout(request.getTimeout());
            connection.setReadTimeout(request.getTimeout());
            ((ObjectMap) dispatcher.futures).put(request,
                  ((ThreadPoolExecutor) dispatcher.executor).submit(new DeferredTask(dispatcher, doOutput, request, connection, listener)));
         } catch (Exception e) {
            // Any failure while setting up, such as a malformed URL or a method HttpURLConnection
            // rejects, notifies the listener. The finally block removes the request from the
            // dispatcher even if failLoad throws.
            try {
               listener.failLoad();
            } finally {
               dispatcher.removeRequest(request);
            }
         }
      }
   }

   // Appends the node at the end of the circular list.
   public synchronized void addNode(Renderable node) {
      // A node that is still linked is unlinked first, so adding it again moves it to the end
      // instead of linking it twice.
      if (node.prev != null) {
         node.unlink();
      }

      ListHead head = (ListHead) this.primary;
      // Splices the node between the old last node and the head, so head.prev ends up pointing at
      // it.
      ListHead last = node.prev = head.prev;
      node.next = head;
      last.next = node;
      node.next.prev = node;
   }

   /**
    * Loads a MediaPlayer for the source and registers the resulting track in the list that dispose
    * and resume walk.
    */
   @Override
   public MusicTrack newMusic(FileHandle source) {
      FileHandle file = source;
      MediaPlayer player = new MediaPlayer();
      player.setAudioAttributes(new AudioAttributes.Builder().setContentType(2).setUsage(14).build());
      // Internal sources are never opened; they end in a GdxRuntimeException whose message
      // points to the assets directory.
      if (file.type() != FileType.Internal) {
         try {
            player.setDataSource(file.file().getPath());
            // prepare blocks until the file is ready; any failure here is wrapped with the source
            // in the message.
            player.prepare();
            MusicTrack track = new MusicTrack(this, player);
            // The track list is guarded by its own monitor, as in unregister, dispose and
            // resume.
            synchronized ((ArrayList) this.secondary) {
               ((ArrayList) this.secondary).add(track);
               return track;
            }
         } catch (Exception e) {
            player.release();
            throw new GdxRuntimeException("Error loading audio file: " + source, e);
         }
      }

      try {
         throw null;
      } catch (Exception e) {
         player.release();
         throw new GdxRuntimeException("Error loading audio file: " + source
               + "\nNote: Internal audio files must be placed in the assets directory.", e);
      }
   }

   @Override
   public PooledSound newSound(FileHandle source) {
      FileHandle file = source;
      FileType type = file.type();
      SoundPool pool = (SoundPool) this.primary;
      if (type != FileType.Internal) {
         try {
            // SoundPool.load returns an id at once and decodes in the background at priority 1;
            // the pool and id are wrapped together, and failures carry the source in the message.
            return new PooledSound(pool, pool.load(file.file().getPath(), 1));
         } catch (Exception e) {
            throw new GdxRuntimeException("Error loading audio file: " + source, e);
         }
      }

      try {
         if (false) {
            throw (IOException) null;
         }

         pool.load((AssetFileDescriptor) null, 1);
         new IntArray(8);
      } catch (IOException e) {
         throw new GdxRuntimeException("Error loading audio file: " + source
               + "\nNote: Internal audio files must be placed in the assets directory.", e);
      }

      throw null;
   }

   public void unregister() {
      synchronized ((ArrayList) this.secondary) {
         ((ArrayList) this.secondary).remove(this);
      }
   }

   @Override
   public void dispose() {
      // Disposes every registered track while holding the list lock, then releases the pool, after
      // which no sound from it can play.
      synchronized ((ArrayList) this.secondary) {
         // Iterates a copy, so the loop is unaffected if a track's dispose changes the list.
         for (Iterator iterator = new ArrayList<>((ArrayList) this.secondary).iterator(); iterator.hasNext();) {
            MusicTrack track = (MusicTrack) iterator.next();
            track.dispose();
         }
      }

      ((SoundPool) this.primary).release();
   }

   /**
    * Unlinks nodes from the front until the head points back to itself; each pass reads head.next
    * again after the unlink.
    */
   public synchronized void clearNodes() {
      ListHead head = (ListHead) this.primary;
      if (head.next == head) {
         return;
      }

      while (true) {
         ListHead current = (ListHead) this.primary;
         ListHead first = current.next;
         if (first == current) {
            return;
         }

         first.unlink();
      }
   }

   public void drawLoadingScreen(InterfacePrimitiveRenderer renderer, int width, int height) {
      if (renderer != null && width > 0 && height > 0) {
         // The layout works in units scaled by display density, never below 1 and never beyond the
         // factor that still leaves a 360 by 240 area. A 1080 by 720 screen at density 3 gives
         // scale 3 and a 360 by 240 layout; a non-finite density keeps scale 1.
         float density = Gdx.graphics.getDensity();
         float screenWidth = width;
         float screenHeight = height;
         float fitScale = Math.min(screenWidth / 360.0F, screenHeight / 240.0F);
         boolean finite = Float.isFinite(density);
         float scale = 1.0F;
         if (finite) {
            scale = Math.max(1.0F, Math.min(density, fitScale));
         }

         int scaledWidth = Math.round(screenWidth / scale);
         int scaledHeight = Math.round(screenHeight / scale);
         TextOverlay overlay = (TextOverlay) this.secondary;
         overlay.renderer = renderer;
         // Textures and the font load on the first frame only. The flag is set beforehand, so a
         // load that throws is not retried on later frames.
         if (!overlay.loaded) {
            overlay.loaded = true;
            overlay.layerKey = TextOverlay.loadTextureSafe("assets/boot/ambiance.jpg");
            overlay.display = TextOverlay.loadTextureSafe("assets/boot/brand.png");
            // If the bundled font fails with a RuntimeException, the error is logged and the
            // default library font is used instead.
            try {
               FileHandle fontFile = Gdx.files.classpath("assets/boot/font.fnt");
               BitmapFontData fontData = new BitmapFontData(fontFile, false);
               overlay.texture = TextOverlay.loadTexture(fontData.getImagePath(0));
               overlay.host = fontData;
            } catch (RuntimeException e) {
               Gdx.app.error("LoadingScreen", "Could not load bundled startup font", e);
               FileHandle fontFile = Gdx.files.classpath("com/badlogic/gdx/utils/lsans-15.fnt");
               BitmapFontData fontData = new BitmapFontData(fontFile, false);
               overlay.texture = TextOverlay.loadTexture(fontData.getImagePath(0));
               overlay.host = fontData;
            }
         }

         // Turns off depth, scissor and culling so the 2D quads draw whatever GL state earlier
         // rendering left.
         GLES20.glDisable(GLES20.GL_DEPTH_TEST);
         GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
         GLES20.glDisable(GLES20.GL_CULL_FACE);
         ((Matrix4) this.primary).setToOrtho(0.0F, 0.0F + scaledWidth, 0.0F, 0.0F + scaledHeight, 0.0F, 1.0F);
         renderer.begin((Matrix4) this.primary, scaledWidth, scaledHeight);

         // end runs in finally so the renderer is closed even when drawing throws.
         try {
            // Progress, message and failure flag come from GameClient's static boot fields.
            drawStartupStats((TextOverlay) this.secondary, scaledWidth, scaledHeight, GameClient.loadingPercent, GameClient.loadingText, GameClient.loggedIn);
         } finally {
            renderer.end();
         }
      }
   }

   /**
    * Restarts the tracks marked as playing before the pause, then lets the pool resume its own
    * paused streams.
    */
   /**
    * Pauses the playing tracks, marking them to be started again by resume, and lets the pool
    * pause its own streams.
    */
   @Override
   public void pause() {
      synchronized ((ArrayList) this.secondary) {
         for (Object item : (ArrayList) this.secondary) {
            MusicTrack track = (MusicTrack) item;
            boolean playing = track.isPlaying();
            track.pause();
            track.wasPlaying = playing;
         }
      }

      ((SoundPool) this.primary).autoPause();
   }

   @Override
   public void notifyMusicDisposed(AndroidMusic music) {
      synchronized ((ArrayList) this.secondary) {
         ((ArrayList) this.secondary).remove(music);
      }
   }

   /** The game plays no raw PCM and records nothing, so the service has no audio devices. */
   @Override
   public AudioDevice newAudioDevice(int samplingRate, boolean isMono) {
      throw new GdxRuntimeException("No audio device in this audio service");
   }

   @Override
   public AudioRecorder newAudioRecorder(int samplingRate, boolean isMono) {
      throw new GdxRuntimeException("No audio recorder in this audio service");
   }

   @Override
   public boolean switchOutputDevice(String deviceIdentifier) {
      return true;
   }

   @Override
   public String[] getAvailableOutputDevices() {
      return new String[0];
   }

   @Override
   public void resume() {
      synchronized ((ArrayList) this.secondary) {
         for (int i = 0; i < ((ArrayList) this.secondary).size(); i++) {
            if (((MusicTrack) ((ArrayList) this.secondary).get(i)).wasPlaying) {
               ((MusicTrack) ((ArrayList) this.secondary).get(i)).play();
            }
         }
      }

      ((SoundPool) this.primary).autoResume();
   }

   /**
    * Starts a walk over the list: returns the first node and leaves its successor in secondary as
    * the cursor for takeFreeNode. An empty list returns null and clears the cursor.
    */
   public synchronized ListHead takeNode() {
      ListHead head = (ListHead) this.primary;
      ListHead first = head.next;
      if (first == head) {
         this.secondary = null;
         return null;
      }

      this.secondary = first.next;
      return first;
   }
}
