/*
 * Keeps one interface sprite as a packed ARGB int array and either blits it into the shared
 * SoftwareCanvas raster or, when that raster is not ready, queues draw commands on TerrainAtlas, which
 * turns the pixels into a cached texture through getTexture. A name-based sprite starts empty: it
 * registers its name in the static pendingNames set, ensureLoaded submits a FlushTask, and
 * loadFromSource decodes the PNG through decodeScaled and onDecoded. A placeholder sprite instead
 * asks its updater through notifyUpdater, is answered with setRgbaRaster or setRgbRaster, and
 * backs off through scheduleRetry when the request fails. Every pixel change ends in markDirty,
 * which makes the next getTexture rebuild the texture. The volatile flags are read across threads,
 * and the raster setters, loadFromSource and scheduleRetry lock on the sprite.
 */
package app.sprite;

import app.loader.Archive;
import app.base.DeviceKeyUtil;
import app.base.StringUtil;
import app.input.SystemInfo;
import app.io.ByteReader;
import app.journal.GameClient;
import app.launcher.FlushTask;
import app.launcher.SizeHolder;
import app.loader.SpriteBase;
import gfx.buffer.WidgetArchive;
import app.responsive.WidgetPixelLoader;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.alrevia.obmedex.client.render.terrain.RotatedFanCommand;
import com.alrevia.obmedex.client.render.terrain.SlotAttachment;
import com.alrevia.obmedex.client.render.terrain.TerrainAtlas;

import app.loop.SoftwareCanvas;

import terrain.cache.AssetStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

/**
 * Widget sprite. Pixels come from an archive frame, from a normalized asset name
 * (packaged resources or the asset store) or from a raster pushed by an updater.
 */
public class WidgetSprite extends SpriteBase {

    /**
     * Size of the stored pixel block; every draw path indexes pixels as x + y * width.
     */
    public int width;
    public int height;
    /**
     * Full canvas size; repackPixels places the width by height block at offsetX, offsetY inside a
     * canvas of this size.
     */
    public int rawWidth;
    public int rawHeight;
    /**
     * Added to the draw position by every draw path; decoded and raster-set sprites reset them to
     * zero.
     */
    public int offsetX;
    public int offsetY;
    /**
     * Applied when loadFromSource decodes the PNG, and part of the dimensionCache key.
     */
    public float scaleX = 1f;
    public float scaleY = 1f;
    /**
     * Normalized name used for packaged resources, asset store lookups, named tints and the
     * pendingNames entry.
     */
    public String spriteName;
    /**
     * Selects the updater path: the raster setters, fill and notifyUpdater require it, and in this
     * class only createPlaceholder sets it.
     */
    public volatile boolean loaded;
    /**
     * True for name-based sprites whose pixels still have to be fetched; queuePendingLoad and
     * loadFromSource do nothing without it.
     */
    public boolean needsLoad;
    public volatile boolean decoded;
    /**
     * Set once failureCount reaches 300, after which no further loads are queued or requested.
     */
    public volatile boolean failed;
    public boolean hasAlpha;
    /**
     * Chooses smooth texture filters in getTexture; drawFit sets it once and marks the sprite
     * dirty so the texture is rebuilt with them.
     */
    public volatile boolean filtered;
    /**
     * -1 means no fade is running; setFade sets it to 255 and stepFade puts it back to -1 when the
     * fade ends.
     */
    public int fadeTarget = -1;
    public double fadeSpeed = 1.0;
    public double fadeCurrent = -1.0;
    public int failureCount;
    /**
     * Time of the last FlushTask submission; ensureLoaded waits at least 500 ms between
     * submissions.
     */
    public volatile long lastRequestMillis;
    public long hashKey = 0L;

    /**
     * A clearColor request made before pixels existed; onDecoded applies it and clears the flag.
     */
    public boolean hasPendingTint;
    public int pendingRed;
    public int pendingGreen;
    public int pendingBlue;
    public int reservedCount;
    public long unusedStamp;
    public WidgetSprite linkedSprite;
    /**
     * Maps cacheKey(name, scaleX, scaleY) to {width, height} recorded by onDecoded, so later
     * sprites of the same name and scale know their size before decoding.
     */
    public static final ConcurrentHashMap dimensionCache = new ConcurrentHashMap<>();
    /**
     * Names still waiting for data; the set is also the monitor that prefetchPending waits on and
     * that completePending notifies when the set becomes empty.
     */
    public static final ConcurrentHashMap.KeySetView pendingNames = ConcurrentHashMap.newKeySet();
    /**
     * Sprites with a FlushTask already submitted by ensureLoaded; add returning false prevents a
     * second submission, and ensureLoaded removes an entry only when submission fails.
     */
    public static final ConcurrentHashMap.KeySetView pendingLoads = ConcurrentHashMap.newKeySet();
    /**
     * Row-major ARGB, replaced as a whole array by the raster setters and onDecoded, and mutated
     * in place by the tint and colour helpers.
     */
    public volatile int[] pixels;
    /**
     * Callback that notifyUpdater asks for pixels, passing it the request version.
     */
    public volatile WidgetPixelLoader updater;
    /**
     * True while an updater request is outstanding; notifyUpdater sends no new request until
     * scheduleRetry clears it.
     */
    public volatile boolean fetching;
    /**
     * Count of failed updater requests, capped at 7, which selects the back-off delay.
     */
    public int retryLevel;
    /**
     * System.nanoTime value before which notifyUpdater sends no new request while retryLevel is
     * above 0.
     */
    public long retryDeadlineNanos;
    /**
     * Incremented for each updater request; isPendingRequest matches a failure against it, so
     * scheduleRetry ignores an older version.
     */
    public long requestVersion;

    /**
     * Decodes one frame of a palette-indexed sprite from an archive: name.dat holds the colour
     * indices and index.dat holds the palette and the per-frame headers.
     */
    public WidgetSprite(Archive archive, String name, int frame) {
        long indexHash = GameClient.computeKey(name + "_" + frame);
        this.hashKey = indexHash;
        ByteReader data = new ByteReader(archive.getByName(name.concat(".dat")));
        ByteReader index = new ByteReader(archive.getByName("index.dat"));

        // The first unsigned short of name.dat is the position of this sprite's header inside
        // index.dat.
        index.position = data.readUnsignedShort();
        rawWidth = index.readUnsignedShort();
        rawHeight = index.readUnsignedShort();

        // Entry 0 stays 0, which the blitters treat as transparent; the loop fills entries from 1
        // on and turns a stored colour of 0 into 1, so a stored black never becomes transparent.
        int paletteCount = index.readUnsignedByte();
        int[] palette = new int[paletteCount];
        for (int color = 0; color < paletteCount - 1; color++) {
            if ((palette[color + 1] = index.readShort()) == 0) {
                palette[color + 1] = 1;
            }
        }

        // Skips the earlier frames. Each frame header holds two offset bytes, width and height
        // shorts, and a layout byte, so the two position steps pass over the offsets and the
        // layout byte, while width*height moves data past that frame's indices; for example, a
        // 10x4 frame moves data forward by 40 bytes.
        for (int skip = 0; skip < frame; skip++) {
            index.position += 2;
            data.position += index.readUnsignedShort() * index.readUnsignedShort();
            index.position++;
        }

        offsetX = index.readUnsignedByte();
        offsetY = index.readUnsignedByte();
        width = index.readUnsignedShort();
        height = index.readUnsignedShort();
        // Layout 0 stores indices row by row and layout 1 column by column, which the nested loop
        // writes back into row-major order; any other value leaves every pixel 0.
        int layout = index.readUnsignedByte();

        int count = width * height;
        pixels = new int[count];
        int pixel;
        if (layout == 0) {
            for (pixel = 0; pixel < count; pixel++) {
                pixels[pixel] = palette[data.readUnsignedByte()];
            }
        } else if (layout == 1) {
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    pixels[x + y * width] = palette[data.readUnsignedByte()];
                }
            }
        }
    }

    /**
     * Creates a lazily loaded sprite with no pixels yet. When dimensionCache already knows this
     * name and scale, width and height are filled in so layout can use them before the image
     * arrives, and the name is then added to pendingNames.
     */
    public WidgetSprite(String spriteName, float scaleX, float scaleY) {
        this.spriteName = normalizeName(spriteName);
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.needsLoad = true;
        this.decoded = false;
        this.failed = false;
        // Both scales go into the hash, so the same name at different scales gets a different key.
        long spriteHash = GameClient.computeKey(this.spriteName + "-" + scaleX + "-" + scaleY);
        this.hashKey = spriteHash;
        int[] cachedSize = (int[]) dimensionCache.get(cacheKey(this.spriteName, scaleX, scaleY));
        if (cachedSize != null) {
            width = cachedSize[0];
            height = cachedSize[1];
            rawWidth = width;
            rawHeight = height;
        }
        queuePendingLoad();
    }

    /**
     * Blank canvas whose pixels are all 0, which the blitters treat as transparent.
     */
    public WidgetSprite(int width, int height) {
        pixels = new int[width * height];
        rawWidth = width;

        this.width = width;
        rawHeight = height;
        this.height = height;
        offsetY = 0;
        offsetX = 0;
    }

    /**
     * The same lazy sprite at scale 1, but hashKey is hashed again from the name alone, replacing
     * the scale-based key.
     */
    public WidgetSprite(String spriteName) {
        this(spriteName, 1f, 1f);
        hashKey = GameClient.computeKey(this.spriteName);
    }

    /**
     * Copies a width by height block and skips source pixels equal to 0 or -1 (opaque white in
     * ARGB), so both act as transparent. The counters run from negative values up to zero: the
     * main loop copies four pixels per step and the remainder loop handles the rest, so a width of
     * 10 gives two steps of four and two leftover pixels. After each row, targetSkip and
     * sourceSkip move both offsets to the next row start.
     */
    public static void blitMasked(int[] target, int[] source, int sourceOffset, int targetOffset, int width, int height, int targetSkip, int sourceSkip) {
        int unrolled = -(width >> 2);
        int remainder = -(width & 3);

        for (int row = -height; row < 0; row++) {
            for (int col = unrolled; col < 0; col++) {
                int pixel = source[sourceOffset++];
                // The target is written only when its offset lies inside the raster.
                if (pixel != 0 && pixel != -1 && targetOffset >= 0 && targetOffset < target.length) {
                    target[targetOffset++] = pixel;
                } else {
                    targetOffset++;
                }

                pixel = source[sourceOffset++];
                if (pixel != 0 && pixel != -1 && targetOffset >= 0 && targetOffset < target.length) {
                    target[targetOffset++] = pixel;
                } else {
                    targetOffset++;
                }

                pixel = source[sourceOffset++];
                if (pixel != 0 && pixel != -1 && targetOffset >= 0 && targetOffset < target.length) {
                    target[targetOffset++] = pixel;
                } else {
                    targetOffset++;
                }

                pixel = source[sourceOffset++];
                if (pixel != 0 && pixel != -1 && targetOffset >= 0 && targetOffset < target.length) {
                    target[targetOffset++] = pixel;
                } else {
                    targetOffset++;
                }
            }

            for (int remaining = remainder; remaining < 0; remaining++) {
                int pixel = source[sourceOffset++];
                if (pixel != 0 && pixel != -1 && targetOffset >= 0 && targetOffset < target.length) {
                    target[targetOffset++] = pixel;
                } else {
                    targetOffset++;
                }
            }

            targetOffset += targetSkip;
            sourceOffset += sourceSkip;
        }
    }

    /**
     * Blends each non-zero source pixel over the target with weight alpha out of 256. Red and blue
     * share one multiply, because the 8-bit gap between them keeps the products apart, while green
     * is done separately. For example, alpha 128 blending 0xFF0000 over black gives red
     * (0xFF*128)>>8 = 0x7F. The target is written only when its offset lies inside the raster.
     */
    public static void blitAlpha(int sourceOffset, int width, int[] target, int[] source, int sourceSkip, int height, int targetSkip, int alpha, int targetOffset) {
        int inverse = 256 - alpha;

        for (int row = -height; row < 0; row++) {
            for (int column = -width; column < 0; column++) {
                int pixel = source[sourceOffset++];
                if (pixel != 0) {
                    if (targetOffset >= 0 && targetOffset < target.length) {
                        int existing = target[targetOffset];
                        int redBlue = ((existing & 0xff00ff) * inverse + (pixel & 0xff00ff) * alpha) & 0xff00ff00;
                        int green = ((existing & 0xff00) * inverse + (pixel & 0xff00) * alpha) & 0xff0000;
                        target[targetOffset] = (redBlue + green) >> 8;
                    }
                    targetOffset++;
                } else {
                    targetOffset++;
                }
            }
            targetOffset += targetSkip;
            sourceOffset += sourceSkip;
        }
    }

    /**
     * Maps an asset path back to its pending name and completes it. For example,
     * "/Sprites/Bank/BANK_0.png" loses its leading slash in normalizeName, then the Sprites/
     * prefix and the .png suffix, leaving "Bank/BANK_0".
     */
    public static void completePendingByPath(String path) {
        if (path == null || path.length() == 0) {
            return;
        }

        String name = normalizeName(path);
        if (name.startsWith("/Sprites/")) {
            name = name.substring("/Sprites/".length());
        } else if (name.startsWith("Sprites/")) {
            name = name.substring("Sprites/".length());
        }
        if (name.endsWith(".png")) {
            name = name.substring(0, name.length() - 4);
        }
        completePending(name);
    }

    /**
     * Replaces spaces with underscores and drops leading slashes; null gives an empty string. For
     * example, "//Misc/BLANK 0" becomes "Misc/BLANK_0".
     */
    public static String normalizeName(String name) {
        if (name == null) {
            return "";
        }
        String normalized = name.replace(' ', '_');
        int start = 0;
        while (start < normalized.length() && normalized.charAt(start) == '/') {
            start++;
        }
        return normalized.substring(start);
    }

    /**
     * Reads a sprite bundled as a class-path resource; returns null for names
     * that are not packaged with the client.
     */
    public static byte[] readPackagedSprite(String spriteName) throws IOException {
        // Only these names map to bundled resources, and both summoning names share one image; any
        // other name returns null, so callers fall back to the asset store.
        String resource;
        if ("Bank/BANK_31".equals(spriteName) || "Bank/BANK_32".equals(spriteName)
            || "Bank/BANK_34".equals(spriteName)) {
            resource = "/obmedex-bank-sprites/" + spriteName.substring("Bank/".length()) + ".png";
        } else if ("Summoning/PROTECT_ON".equals(spriteName) || "Summoning/PROTECT_OFF".equals(spriteName)) {
            resource = "/obmedex-summoning-sprites/PROTECT_FROM_SUMMONING.png";
        } else if (spriteName.startsWith("HomeSettings/")) {
            resource = "/obmedex-home-sprites/"
                + spriteName.substring("HomeSettings/".length()) + ".png";
        } else {
            return null;
        }

        // A matching name whose resource is absent raises an IOException rather than returning
        // null; otherwise the stream is read to the end in 1 KB chunks.
        try (InputStream in = WidgetSprite.class.getResourceAsStream(resource)) {
            if (in == null) {
                throw new IOException("Missing packaged interface sprite: " + spriteName);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }

    /**
     * Removing a name that is absent does nothing; only the removal that empties the set wakes the
     * waiters in prefetchPending.
     */
    public static void completePending(String spriteName) {
        if (pendingNames.remove(spriteName) && pendingNames.isEmpty()) {
            synchronized (pendingNames) {
                pendingNames.notifyAll();
            }
        }
    }

    /**
     * Builds an empty sprite with zero size and no pixels that is marked loaded and needs no load,
     * so ensureLoaded keeps calling notifyUpdater until a raster is set. Its hashKey comes from a
     * fixed prefix plus the name.
     */
    public static WidgetSprite createPlaceholder(String spriteName) {
        WidgetSprite placeholder = new WidgetSprite(1, 1);
        placeholder.pixels = null;
        placeholder.width = 0;
        placeholder.height = 0;
        placeholder.rawWidth = 0;
        placeholder.rawHeight = 0;
        placeholder.spriteName = spriteName;
        placeholder.needsLoad = false;
        placeholder.decoded = false;
        placeholder.failed = false;
        placeholder.loaded = true;
        placeholder.hashKey = GameClient.computeKey("obmedex-game20/" + spriteName);
        return placeholder;
    }

    /**
     * Recolours pixels in place for a fixed set of names only; null inputs and unlisted names are
     * left untouched.
     */
    public static void applyNamedTint(String spriteName, int[] pixels) {
        if (spriteName == null || pixels == null) {
            return;
        }

        String name = normalizeName(spriteName);
        // This icon is turned grey. The luma weights 77, 150 and 29 sum to 256, and *3/1280 then
        // yields 3/5 of the /256 value, so pure white gives 255*256*3/1280 = 153. Alpha is kept,
        // and pixels equal to 0 are skipped.
        if (name.equals("Summoning/PROTECT_OFF")) {
            for (int p = 0; p < pixels.length; p++) {
                int pixel = pixels[p];
                if (pixel == 0) {
                    continue;
                }
                int red = (pixel >>> 16) & 0xFF;
                int green = (pixel >>> 8) & 0xFF;
                int blue = pixel & 0xFF;
                int luma = (red * 77 + green * 150 + blue * 29) * 3 / 1280;
                pixels[p] = (pixel & 0xFF000000) | (luma << 16) | (luma << 8) | luma;
            }
            return;
        }

        if (!name.equals("border")
            && !name.equals("menu_item")
            && !name.equals("menu/button")
            && !name.equals("menu/button-submit")
            && !name.equals("Bank/BANK_0")
            && !name.equals("Bank/BANK_25")
            && !name.equals("Bank/BANK_1")
            && !name.equals("Bank/BANK_2")
            && !name.equals("Bank/BANK_13")
            && !name.equals("Bank/BANK_14")
            && !name.equals("Misc/BLANK_0")
            && !name.equals("Misc/BLANK_1")
            && !name.equals("Misc/BUTTON_2")
            && !name.equals("Misc/BUTTON_3")
            && !name.equals("GE/SPRITE_1")
            && !name.equals("GE/SPRITE_3")
            && !name.equals("Equipment/close_0")
            && !name.equals("Equipment/close_1")
            && !name.equals("Orbs/modern/1177_2")) {
            return;
        }

        // Each pixel other than 0 or white (with or without alpha) is mapped by its brightest
        // channel onto a gradient between two fixed colours, keeping its alpha.
        for (int p = 0; p < pixels.length; p++) {
            int pixel = pixels[p];
            if (pixel == 0 || pixel == 0xFFFFFFFF || pixel == 0x00FFFFFF) {
                continue;
            }
            int red = (pixel >>> 16) & 0xFF;
            int green = (pixel >>> 8) & 0xFF;
            int blue = pixel & 0xFF;
            int intensity = Math.max(red, Math.max(green, blue));
            int tinted = 0;
            // channel takes 0, 8 and 16, picking the blue, green and red byte of both constants;
            // intensity 0 gives the first constant's byte and 255 gives the second's.
            for (int channel = 0; channel <= 16; channel += 8) {
                int darkness = (0x0010071E >>> channel) & 0xFF;
                int highlight = (0x00BB87F4 >>> channel) & 0xFF;
                int value = darkness + (highlight - darkness) * intensity / 255;
                tinted |= value << channel;
            }
            pixels[p] = (pixel & 0xFF000000) | tinted;
        }
    }

    /**
     * Blocks until the pending names resolve. A first pass tries each name in a snapshot from
     * packaged resources, then from the asset store, and completes it when at least 8 bytes come
     * back. A wait loop then reports progress and returns after the set empties, after 5 seconds
     * with no change, or on interrupt, logging a summary; a cancelled client returns at once
     * without the log.
     */
    public static void prefetchPending(GameClient client) {
        // Names added after this snapshot are not fetched in the first pass, but the wait loop
        // still counts them.
        String[] names = (String[]) pendingNames.toArray(new String[0]);
        if (names.length == 0) {
            return;
        }
        long startedAt = System.currentTimeMillis();
        int previousCount = names.length;
        long progressAt = startedAt;
        boolean interrupted = false;
        for (String sprite : names) {
            if (client != null && !client.workerRunning) {
                return;
            }
            if (sprite == null) {
                continue;
            }
            try {
                byte[] data = readPackagedSprite(sprite);
                if (data == null) {
                    data = AssetStore.instance.packLoader.load(sprite + ".png");
                }
                if (data != null && data.length >= 8) {
                    completePending(sprite);
                }
            } catch (IOException e) {
                System.err.println("[Sprite]: Could not prefetch packaged interface sprite " + sprite + ": " + e.getMessage());
            }
        }

        while (client == null || client.workerRunning) {
            int currentCount = pendingNames.size();
            long now = System.currentTimeMillis();

            if (currentCount < previousCount) {
                // For example, 40 names with 10 still pending report round(30*100/40) = 75%.
                int remaining = Math.max(0, names.length - currentCount);
                int progress = Math.max(0, Math.min(100, Math.round(remaining * 100f / names.length)));
                if (client != null) {
                    client.showProgress("Downloading interface sprites - " + progress + "%", 80);
                }
                previousCount = currentCount;
                progressAt = now;
            }

            // Keep waiting while sprites are pending and progress was made within the last 5 seconds.
            if (currentCount != 0 && now - progressAt <= 5000) {
                try {
                    // The size is checked again under the monitor, so a completion between the
                    // read and the wait is not missed. Because completePending notifies only when
                    // the set becomes empty, each wait is capped at 100 ms and never runs past the
                    // 5 second stall limit.
                    synchronized (pendingNames) {
                        if (pendingNames.size() == currentCount) {
                            pendingNames.wait(Math.min(100, 5001 - (now - progressAt)));
                        }
                    }
                    continue;
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and falls through to the summary log and return.
                    Thread.currentThread().interrupt();
                    interrupted = true;
                }
            }

            long elapsed = System.currentTimeMillis() - startedAt;
            System.out.println("[BOOT] OBMEDEX interface sprite sources: total=" + names.length
                + " pending=" + pendingNames.size() + " interrupted=" + interrupted
                + " time=" + GameClient.formatDuration(elapsed));
            return;
        }
    }

    /**
     * Decodes PNG bytes through a Pixmap into ARGB pixels with their size, or returns null
     * after any Throwable. When either scale differs from 1, a second pixmap of max(1,
     * (int)(size*scale)) is drawn from the first, so 37 px at 0.5 gives 18 px. Both pixmaps are
     * disposed in finally.
     */
    public static WidgetArchive decodeScaled(byte[] png, float scaleX, float scaleY) {
        Pixmap base = null;
        Pixmap resized = null;

        try {
            base = new Pixmap(png, 0, png.length);

            int srcW = base.getWidth();
            int srcH = base.getHeight();
            int finalW = srcW;
            int finalH = srcH;
            Pixmap source = base;

            if (scaleX != 1f || scaleY != 1f) {
                finalW = Math.max(1, (int) (srcW * scaleX));
                finalH = Math.max(1, (int) (srcH * scaleY));
                resized = new Pixmap(finalW, finalH, Pixmap.Format.RGBA8888);
                resized.setFilter(Pixmap.Filter.BiLinear);
                resized.drawPixmap(
                    base,
                    0, 0, srcW, srcH, 0, 0, finalW, finalH
                );
                source = resized;
            }

            int[] argb = new int[finalW * finalH];
            for (int y = 0; y < finalH; y++) {
                int row = y * finalW;
                for (int x = 0; x < finalW; x++) {
                    int rgba = source.getPixel(x, y);
                    // The value from getPixel is treated as RGBA with alpha in the low byte and rotated
                    // to ARGB, so 0x11223380 becomes 0x80112233; fully transparent pixels become
                    // exactly 0, which the blitters skip.
                    int alpha = rgba & 0xFF;
                    argb[row + x] = alpha == 0 ? 0 : (rgba >>> 8) | (alpha << 24);
                }
            }
            return new WidgetArchive(argb, finalW, finalH);
        } catch (Throwable e) {
            return null;
        } finally {
            if (base != null) {
                base.dispose();
            }
            if (resized != null) {
                resized.dispose();
            }
        }
    }

    /**
     * Uses the float bit patterns so keys match exactly; scale 1.0 appears as 1065353216.
     */
    public static String cacheKey(String spriteName, float scaleX, float scaleY) {
        return spriteName + "@" + Float.floatToIntBits(scaleX) + "x" + Float.floatToIntBits(scaleY);
    }

    /**
     * True once decoded, or whenever an array exists, as for archive and blank sprites.
     */
    public final boolean hasPixels() {
        return decoded || pixels != null;
    }

    /**
     * Returns whether the sprite can be drawn now and starts a load if it cannot. A sprite that is
     * not loaded and still needs data registers in pendingNames again, submits a FlushTask at most
     * every 500 ms and never twice while listed in pendingLoads, and returns false. A loaded but
     * undecoded sprite asks its updater and returns false. Otherwise the result is whether pixels
     * exist.
     */
    public boolean ensureLoaded() {
        if (!loaded || decoded) {
            if (needsLoad && !decoded && !failed) {
                queuePendingLoad();
                if (needsLoad && !decoded && !failed) {
                    long now = System.currentTimeMillis();
                    if (now - lastRequestMillis >= 500 && pendingLoads.add(this)) {
                        lastRequestMillis = now;
                        ExecutorService executor = SystemInfo.gameExecutor;
                        if (executor != null && !executor.isShutdown()) {
                            try {
                                executor.submit(new FlushTask(3, this));
                            } catch (RejectedExecutionException ignored) {
                                // Submission failed, so the timestamp and the pendingLoads entry
                                // are undone and the next call can try again at once.
                                lastRequestMillis = 0;
                                pendingLoads.remove(this);
                            }
                        } else {
                            lastRequestMillis = 0;
                            pendingLoads.remove(this);
                        }
                    }
                }
                return false;
            } else {
                return pixels != null;
            }
        } else {
            notifyUpdater();
            return false;
        }
    }

    /**
     * True only for the newest outstanding updater request of a loaded sprite that is neither
     * decoded nor failed.
     */
    public final boolean isPendingRequest(long version) {
        return loaded && !decoded && !failed && fetching && version == requestVersion;
    }

    /**
     * Installs a raster from the updater, allowed only on loaded sprites. The length check uses
     * long arithmetic so a large width*height cannot wrap. Pixels are converted from RGBA to ARGB
     * as in decodeScaled, offsets are reset, the named tint is applied, and the sprite is marked
     * decoded and dirty.
     */
    public final synchronized void setRgbaRaster(int width, int height, boolean hasAlpha, int[] rgba) {
        if (!loaded || width <= 0 || height <= 0 || (long) width * height != rgba.length) {
            throw new IllegalArgumentException("invalid OBMEDEX sprite raster");
        }
        int[] argb = new int[rgba.length];
        for (int p = 0; p < rgba.length; p++) {
            int pixel = rgba[p];
            int alpha = pixel & 0xFF;
            argb[p] = alpha == 0 ? 0 : (pixel >>> 8) | (alpha << 24);
        }
        this.width = width;
        this.height = height;
        rawWidth = width;
        rawHeight = height;
        offsetX = 0;
        offsetY = 0;
        this.hasAlpha = hasAlpha;
        pixels = argb;
        applyNamedTint(spriteName, pixels);
        decoded = true;
        failed = false;
        markDirty();
    }

    /**
     * The set ignores duplicates, so repeated calls from ensureLoaded add nothing more.
     */
    public final void queuePendingLoad() {
        if (needsLoad && !decoded && !failed) {
            pendingNames.add(spriteName);
        }
    }

    /**
     * Same checks as setRgbaRaster, but every pixel is made fully opaque, so none is 0, and no
     * named tint is applied.
     */
    public final synchronized void setRgbRaster(int[] rgb, int width, int height) {
        if (!loaded || width <= 0 || height <= 0 || (long) width * height != rgb.length) {
            throw new IllegalArgumentException("invalid OBMEDEX RGB raster");
        }
        int[] opaque = new int[rgb.length];
        for (int p = 0; p < rgb.length; p++) {
            opaque[p] = rgb[p] & 0xFFFFFF | 0xFF000000;
        }
        this.width = width;
        this.height = height;
        rawWidth = width;
        rawHeight = height;
        offsetX = 0;
        offsetY = 0;
        hasAlpha = true;
        pixels = opaque;
        decoded = true;
        failed = false;
        markDirty();
    }

    /**
     * Sends at most one updater request at a time. Under the lock it gives up when the sprite is
     * not loaded, is decoded or failed, already has a request in flight, has no updater, or is
     * still before its back-off deadline; otherwise it sets fetching and takes a new version. The
     * callback runs outside the lock, and a RuntimeException from it schedules a retry for that
     * version.
     */
    public final void notifyUpdater() {
        long version;
        WidgetPixelLoader loader;
        synchronized (this) {
            if (!loaded || decoded || failed || fetching || updater == null
                || retryLevel > 0 && System.nanoTime() - retryDeadlineNanos < 0L) {
                return;
            }
            fetching = true;
            version = requestVersion + 1L;
            requestVersion = version;
            loader = updater;
        }
        try {
            loader.accept(version);
        } catch (RuntimeException e) {
            scheduleRetry(version);
        }
    }

    /**
     * Loads the named PNG from packaged resources first, then from the asset store. Every failed
     * attempt (missing data, fewer than 8 bytes, a decode failure or an exception) adds to
     * failureCount, and at 300 the sprite is marked failed. Decode failures and exceptions also
     * call evict on the store for the /Sprites/ path. When the sprite is already decoded or needs
     * no load, it returns decoded.
     */
    public final synchronized boolean loadFromSource() {
        if (!decoded && needsLoad) {
            try {
                byte[] data = readPackagedSprite(spriteName);
                if (data == null) {
                    data = AssetStore.instance.packLoader.load(spriteName + ".png");
                }
                if (data != null && data.length >= 8) {
                    WidgetArchive image = decodeScaled(data, scaleX, scaleY);
                    if (image == null) {
                        AssetStore.instance.packLoader.evict("/Sprites/" + spriteName + ".png");
                        failureCount++;
                        if (failureCount >= 300) {
                            failed = true;
                        }
                        return false;
                    }
                    onDecoded(spriteName, scaleX, scaleY, image);
                    return true;
                }
                failureCount++;
                if (failureCount >= 300) {
                    failed = true;
                }
                return false;
            } catch (Exception e) {
                try {
                    AssetStore.instance.packLoader.evict("/Sprites/" + spriteName + ".png");
                } catch (Exception ignored) {
                }
                failureCount++;
                if (failureCount >= 300) {
                    failed = true;
                }
                return false;
            }
        }
        return decoded;
    }

    /**
     * Installs decoded pixels and then applies fix-ups in order: opaque magenta 0xFFFF00FF becomes
     * opaque white, names containing 940 are forced fully opaque, and for hitmarks names
     * transparent white becomes 0. It then records success, removes the name from pendingNames,
     * caches the size for later constructors and marks the texture dirty.
     */
    public final void onDecoded(String sprName, float sx, float sy, WidgetArchive header) {
        width = header.capacity;
        height = header.count;
        rawWidth = width;
        rawHeight = height;
        offsetX = 0;
        offsetY = 0;
        pixels = (int[]) header.slots;

        for (int p = 0; p < pixels.length; p++) {
            if (pixels[p] == 0xFFFF00FF) {
                pixels[p] = 0xFFFFFFFF;
            }
        }
        if (sprName.contains("940")) {
            for (int p = 0; p < pixels.length; p++) {
                pixels[p] = (pixels[p] & 0x00FFFFFF) | 0xFF000000;
            }
        } else if (sprName.startsWith("hitmarks")) {
            for (int p = 0; p < pixels.length; p++) {
                if (pixels[p] == 0x00FFFFFF) {
                    pixels[p] = 0;
                }
            }
        }

        // The deferred colour is cleared before the named tint, so it is matched against the
        // decoded colours rather than the tinted ones.
        if (hasPendingTint) {
            clearColor(pendingRed, pendingGreen, pendingBlue);
            hasPendingTint = false;
        }

        applyNamedTint(sprName, pixels);
        decoded = true;
        failed = false;
        failureCount = 0;
        completePending(sprName);
        dimensionCache.put(cacheKey(sprName, sx, sy), new int[]{width, height});
        markDirty();
    }

    /**
     * Sets every pixel whose RGB exactly matches to 0, whatever its alpha. Before pixels exist, a
     * sprite that still needs a load keeps the colour for onDecoded, where a later call replaces
     * an earlier one; any other sprite without pixels ignores the call.
     */
    public final void clearColor(int red, int green, int blue) {
        if (pixels == null) {
            if (needsLoad) {
                hasPendingTint = true;
                pendingRed = red;
                pendingGreen = green;
                pendingBlue = blue;
            }
            return;
        }

        for (int p = 0; p < pixels.length; p++) {
            if (((pixels[p] >> 16) & 0xFF) == red
                && ((pixels[p] >> 8) & 0xFF) == green
                && (pixels[p] & 0xFF) == blue) {
                pixels[p] = 0;
            }
        }
        markDirty();
    }

    /**
     * Raises every channel of each non-zero pixel to at least 1 and drops the alpha byte, so
     * 0xFF000000 becomes 0x010101.
     */
    public final void clampChannels() {
        for (int p = 0; p < pixels.length; p++) {
            if (pixels[p] == 0) {
                continue;
            }
            int red = (pixels[p] >> 16) & 0xFF;
            int green = (pixels[p] >> 8) & 0xFF;
            int blue = pixels[p] & 0xFF;
            red = red < 1 ? 1 : red > 255 ? 255 : red;
            green = green < 1 ? 1 : green > 255 ? 255 : green;
            blue = blue < 1 ? 1 : blue > 255 ? 255 : blue;
            pixels[p] = (red << 16) + (green << 8) + blue;
        }
        markDirty();
    }

    /**
     * Copies the width by height block into a rawWidth by rawHeight canvas at offsetX, offsetY,
     * leaving the border 0, then makes the canvas the whole sprite. For example, a 2x2 block at
     * offset (1,1) on a 4x4 canvas lands in rows 1-2 and columns 1-2; the block must fit inside
     * the canvas.
     */
    public final void repackPixels() {
        int[] packed = new int[rawWidth * rawHeight];
        for (int row = 0; row < height; row++) {
            System.arraycopy(pixels, row * width, packed, (row + offsetY) * rawWidth + offsetX, width);
        }
        pixels = packed;
        offsetY = 0;
        offsetX = 0;
        width = rawWidth;
        height = rawHeight;
        markDirty();
    }

    /**
     * Starts a fade from startColor toward 255 that stepFade advances.
     */
    public final void setFade(int startColor, double speed) {
        fadeSpeed = speed;
        fadeCurrent = startColor;
        fadeTarget = 255;
    }

    /**
     * Advances a running fade by fadeSpeed times GameClient.frameScale, with the scale taken as 1
     * when it is not finite or not positive and clamped to 0.01..5. The fade ends, returning the
     * given alpha, once the value reaches the target or is no longer below alpha. With start 0,
     * speed 20 and scale 1, calls return 20, 40, ... 240, and then 255 ends the fade.
     */
    public final int stepFade(int alpha) {
        if (fadeTarget != -1) {
            double elapsed = GameClient.frameScale;
            if (!Double.isFinite(elapsed) || elapsed <= 0) {
                elapsed = 1.0;
            }
            if (elapsed < 0.01) {
                elapsed = 0.01;
            }
            if (elapsed > 5.0) {
                elapsed = 5.0;
            }
            fadeCurrent += fadeSpeed * elapsed * (fadeTarget > fadeCurrent ? 1.0 : -1.0);
            int current = (int) fadeCurrent;
            if (current != fadeTarget && fadeCurrent < alpha) {
                return current;
            }
            fadeTarget = -1;
            fadeCurrent = -1.0;
        }
        return alpha;
    }

    public final void draw(int x, int y) {
        draw(x, y, false);
    }

    /**
     * Draws at full alpha through blitMasked, clipped unless ignoreClip is set. A running fade
     * diverts to drawAlpha, and when the software raster is not ready a SpriteOp is queued at the
     * offset position instead.
     */
    public final void draw(int x, int y, boolean ignoreClip) {
        if (!ensureLoaded()) {
            return;
        }
        int alpha = stepFade(255);
        if (alpha < 255) {
            drawAlpha(x, y, alpha, ignoreClip);
            return;
        }
        if (!SoftwareCanvas.isRenderingOffscreen()) {
            if (pixels != null && width > 0 && height > 0) {
                int dx = x + offsetX;
                int dy = y + offsetY;
                TerrainAtlas.enqueueCommand(new SpriteOp(this, dx, dy));
            }
            return;
        }

        // Clipping trims the edges: srcY becomes the start index in pixels, srcX the extra source
        // skip after each row, and dstSkip the gap in the target after each row. A sprite 3 rows
        // above clipTop starts 3*width pixels in and 3 strides down.
        int x1 = x + offsetX;
        int y1 = y + offsetY;
        int dst = x1 + y1 * SoftwareCanvas.surfaceWidth;
        int h = height;
        int w = width;
        int dstSkip = SoftwareCanvas.surfaceWidth - w;
        int srcX = 0;
        int srcY = 0;

        if (y1 < SoftwareCanvas.clipTop && !ignoreClip) {
            int yn = SoftwareCanvas.clipTop - y1;
            h -= yn;
            y1 = SoftwareCanvas.clipTop;
            srcY += yn * w;
            dst += yn * SoftwareCanvas.surfaceWidth;
        }

        if (y1 + h > SoftwareCanvas.clipBottom && !ignoreClip) {
            h -= y1 + h - SoftwareCanvas.clipBottom;
        }

        if (x1 < SoftwareCanvas.clipLeft && !ignoreClip) {
            int xn = SoftwareCanvas.clipLeft - x1;
            w -= xn;
            x1 = SoftwareCanvas.clipLeft;
            srcY += xn;
            dst += xn;
            dstSkip += xn;
            srcX += xn;
        }

        if (x1 + w > SoftwareCanvas.clipRight && !ignoreClip) {
            int xn = x1 + w - SoftwareCanvas.clipRight;
            w -= xn;
            srcX += xn;
            dstSkip += xn;
        }

        if (w <= 0 || h <= 0) {
            if (!ignoreClip) {
                return;
            }
        }

        blitMasked(SoftwareCanvas.targetPixels, pixels, srcY, dst, w, h, dstSkip, srcX);
    }

    /**
     * Draws the sprite inside a one-pixel frame without clipping. The mask is two pixels larger
     * each way and pre-filled with 0x00FFFFFF; sprite pixels that are 0 stay 0 and are skipped,
     * while the others are copied to the position from DeviceKeyUtil.gridIndex. The mask is then blitted one pixel up
     * and to the left, and when the raster is not ready an OutlineSpriteOp is queued instead.
     */
    public final void drawShadow(int x, int y) {
        if (!ensureLoaded()) return;

        if (!SoftwareCanvas.isRenderingOffscreen()) {
            if (pixels != null && width > 0 && height > 0) {
                TerrainAtlas.enqueueCommand(new OutlineSpriteOp(this, x + offsetX, y + offsetY));
            }
            return;
        }

        int paddedWidth = width + 2;
        int paddedHeight = height + 2;
        int[] mask = new int[paddedWidth * paddedHeight];

        for (int pixel = 0; pixel < mask.length; pixel++) {
            mask[pixel] = 0x00ffffff;
        }

        for (int px = 0; px < width; px++) {
            for (int py = 0; py < height; py++) {
                if (pixels[px + py * width] == 0) {
                    mask[DeviceKeyUtil.mixHash(py, 1, paddedWidth, px + 1)] = 0;
                    continue;
                }
                mask[DeviceKeyUtil.mixHash(py, 1, paddedWidth, px + 1)] = pixels[px + py * width];
            }
        }

        int x1 = x - 1 + offsetX;
        int y1 = y - 1 + offsetY;
        int dst = x1 + y1 * SoftwareCanvas.surfaceWidth;
        int stride = SoftwareCanvas.surfaceWidth - paddedWidth;
        if (paddedWidth > 0 && paddedHeight > 0) {
            blitMasked(SoftwareCanvas.targetPixels, mask, 0, dst, paddedWidth, paddedHeight, stride, 0);
        }
    }

    /**
     * Scales uniformly to fit the box and centres the result in it, turning on texture filtering
     * the first time. For example, 40x20 in a 100x100 box gives scale 2.5 and margins of 0 and 25.
     */
    public final void drawFit(float maxWidth, float maxHeight, int x, int y, int alpha) {
        if (!ensureLoaded() || width <= 0 || height <= 0 || maxWidth <= 0 || maxHeight <= 0) {
            return;
        }
        if (!filtered) {
            filtered = true;
            markDirty();
        }

        float scale = Math.min(maxWidth / width, maxHeight / height);
        int marginX = Math.round((maxWidth - width * scale) * 0.5f);
        int marginY = Math.round((maxHeight - height * scale) * 0.5f);
        drawTransformed(marginX + x, marginY + y,
            scale, scale, 1f, 1f, alpha, 0, false, 0xFFFFFF);
    }

    /**
     * Draws directly when the size already matches; otherwise the stretch is target over source,
     * so 64 wide from a 32-wide sprite gives 2.
     */
    public final void draw(int x, int y, int width, int height) {
        if (!ensureLoaded() || this.width <= 0 || this.height <= 0) {
            return;
        }
        if (width == this.width && height == this.height) {
            draw(x, y);
            return;
        }

        float stretchX = width / (float) this.width;
        float stretchY = height / (float) this.height;
        drawTransformed(x, y, stretchX, stretchY, 1f, 1f, stepFade(255), 0, false, 0xFFFFFF);
    }

    /**
     * Uses the given alpha, or the lower value of a running fade.
     */
    public final void drawFaded(int x, int y, int alpha) {
        if (!ensureLoaded()) {
            return;
        }
        drawAlpha(x, y, stepFade(alpha), false);
    }

    /**
     * Uses the same clipping as draw and then blends with blitAlpha; alpha 0 or less draws
     * nothing, and when the raster is not ready an AlphaSpriteOp is queued instead.
     */
    public final void drawAlpha(int x, int y, int alpha, boolean ignoreClip) {
        if (alpha <= 0) {
            return;
        }
        if (!SoftwareCanvas.isRenderingOffscreen()) {
            if (pixels != null && width > 0 && height > 0) {
                int dx = x + offsetX;
                int dy = y + offsetY;
                TerrainAtlas.enqueueCommand(new AlphaSpriteOp(this, dx, dy, alpha));
            }
            return;
        }
        int x1 = x + offsetX;
        int y1 = y + offsetY;
        int dst = x1 + y1 * SoftwareCanvas.surfaceWidth;
        int h = height;
        int w = width;
        int dstSkip = SoftwareCanvas.surfaceWidth - w;
        int srcX = 0;
        int srcY = 0;

        if (y1 < SoftwareCanvas.clipTop && !ignoreClip) {
            int yn = SoftwareCanvas.clipTop - y1;
            h -= yn;
            y1 = SoftwareCanvas.clipTop;
            srcY += yn * w;
            dst += yn * SoftwareCanvas.surfaceWidth;
        }

        if (y1 + h > SoftwareCanvas.clipBottom && !ignoreClip) {
            h -= y1 + h - SoftwareCanvas.clipBottom;
        }

        if (x1 < SoftwareCanvas.clipLeft && !ignoreClip) {
            int xn = SoftwareCanvas.clipLeft - x1;
            w -= xn;
            x1 = SoftwareCanvas.clipLeft;
            srcY += xn;
            dst += xn;
            dstSkip += xn;
            srcX += xn;
        }

        if (x1 + w > SoftwareCanvas.clipRight && !ignoreClip) {
            int xn = x1 + w - SoftwareCanvas.clipRight;
            w -= xn;
            srcX += xn;
            dstSkip += xn;
        }

        if (w <= 0 || h <= 0) {
            if (!ignoreClip) {
                return;
            }
        }

        blitAlpha(srcY, w, SoftwareCanvas.targetPixels, pixels, srcX, h, dstSkip, alpha, dst);
    }

    /**
     * Draws at alpha 130 with TerrainAtlas's frame flag on, so the queued commands own their clip, and
     * restores the earlier value in finally even if drawing throws.
     */
    public final void drawDimmed(int x, int y) {
        boolean savedSkipGlDelete = TerrainAtlas.exchangeFrameFlag(true);
        try {
            drawTransformed(x, y, 1f, 1f, 1f, 1f, 130, 0, true, 0xFFFFFF);
        } finally {
            TerrainAtlas.exchangeFrameFlag(savedSkipGlDelete);
        }
    }

    /**
     * The arguments become stretch factors while the scale stays 1.
     */
    public final void drawStretched(float scaleX, float scaleY, int x, int y, int alpha) {
        drawTransformed(x, y, 1f, 1f, scaleX, scaleY, alpha, 0, false, 0xFFFFFF);
    }

    /**
     * Scale, stretch, colour, dimmed and tint reach only the queued ObmedexSpriteOp; when the
     * software raster is ready, only alpha is used.
     */
    public final void drawTransformed(int x, int y, float scaleX, float scaleY,
                                      float stretchX, float stretchY, int alpha, int color,
                                      boolean dimmed, int tint) {
        if (!ensureLoaded()) {
            return;
        }
        if (!SoftwareCanvas.isRenderingOffscreen()) {
            if (pixels != null && width > 0 && height > 0) {
                int dx = x + offsetX;
                int dy = y + offsetY;
                TerrainAtlas.enqueueCommand(new ObmedexSpriteOp(this, dx, dy,
                    scaleX, scaleY, stretchX, stretchY, alpha, color, dimmed, tint));
            }
            return;
        }
        // Full alpha draws plainly, partial alpha goes through drawFaded, and alpha 0 or less
        // draws nothing.
        if (alpha >= 255) {
            draw(x, y);
            return;
        }
        if (alpha > 0) {
            drawFaded(x, y, alpha);
        }
    }

    /**
     * Handles a failed updater request only if its version is still the outstanding one: it clears
     * fetching, raises retryLevel up to 7 and sets the deadline that notifyUpdater checks.
     * Successive delays are 0.5, 1, 2, 4, 8 and 16 s, then 30 s, and only the first retry is
     * logged.
     */
    public final synchronized void scheduleRetry(long version) {
        if (!isPendingRequest(version)) {
            return;
        }
        fetching = false;
        int level = retryLevel;
        if (level <= 6) {
            retryLevel = level + 1;
        }
        // Exponential back-off starting at 500 ms, capped at 30 s.
        retryDeadlineNanos = Math.min(30000L, 500L << retryLevel - 1) * 1000000L + System.nanoTime();
        if (retryLevel == 1) {
            System.out.println("[WidgetSprite] retry name=" + spriteName);
        }
    }

    /**
     * Draws the sprite rotated into SoftwareCanvas as one horizontal run per target row, where
     * rowStarts and rowLengths give each run's start column and length. The sample position u, v
     * is in 16.16 fixed point: it steps by cos and -sin along a run, and each row's start steps by
     * sin and cos. Rows past rowStarts are skipped, samples outside pixels are not written,
     * written pixels are forced opaque, and exceptions are printed rather than thrown.
     */
    public final void drawRotated(int height, int rotation, int[] rowLengths, int[] rowStarts,
                                  int centerY, int y, int x, int width, int centerX) {
        if (!SoftwareCanvas.isRenderingOffscreen()) {
            // The queued command carries no rowStarts or rowLengths.
            TerrainAtlas.enqueueCommand(new RotatedFanCommand(this, x, y, width, height,
                centerX, centerY, rotation));
            return;
        }
        try {
            int stride = SoftwareCanvas.surfaceWidth;
            int left = -width / 2;
            int top = -height / 2;

            int sinFixed = (int) (65536d * Math.sin(rotation / 326.11d)) * 256 >> 8;
            int cosFixed = (int) (65536d * Math.cos(rotation / 326.11d)) * 256 >> 8;

            // The start sample maps the top-left corner of the width by height box, relative to
            // its centre, back into the sprite around centerX, centerY in 16.16: u comes from
            // StringUtil.scaleOffset, and v is worked out inline.
            int startU = StringUtil.scaleOffset(left, cosFixed, top * sinFixed, centerX << 16);
            int startV = top * cosFixed - left * sinFixed + (centerY << 16);

            int dstBase = x + y * stride;

            for (int row = 0; row < height; row++) {
                if (row >= rowStarts.length) {
                    continue;
                }

                int runStart = rowStarts[row];
                int runCount = -rowLengths[row];
                int dst = dstBase + runStart;
                int u = startU + cosFixed * runStart;
                int v = startV - sinFixed * runStart;

                // The sample position advances for every pixel of the run; samples outside the
                // sprite are not written.
                for (int i = runCount; i < 0; i++) {
                    int srcU = u >> 16;
                    int srcV = v >> 16;
                    int src = srcU + srcV * this.width;
                    if (src < pixels.length && src >= 0) {
                        SoftwareCanvas.targetPixels[dst] = pixels[src] | 0xFF000000;
                    }
                    u += cosFixed;
                    v -= sinFixed;
                    dst++;
                }

                startU += sinFixed;
                startV += cosFixed;
                dstBase += stride;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the texture for the current pixels, building it and caching it in
     * TerrainAtlas.uidTextures when none is cached; it returns null when there are no pixels or
     * the build fails. The texture size is width by height, or else rawWidth by rawHeight,
     * whichever matches the array length; when neither matches, the sprite is logged as invalid.
     */
    public final Texture getTexture() {
        if (pixels == null) {
            return null;
        }
        synchronized (TerrainAtlas.resetLock) {
            // A sprite flagged by markDirty has its old texture evicted under resetLock, so the
            // lookup below misses and a new texture is built from the current pixels.
            if (TerrainAtlas.evictionMeshes.remove(this) != null) {
                TerrainAtlas.evictSprite(this);
            }
            TerrainAtlas.trackSpriteTexture(this);
            Texture cached = (Texture) TerrainAtlas.uidTextures.get(this);
            if (cached != null) {
                return cached;
            }

            SizeHolder size;
            int activeWidth = width;
            int activeHeight = height;
            int tileWidth = rawWidth;
            int tileHeight = rawHeight;
            int sourcePixels = pixels.length;
            if (activeWidth > 0 && activeHeight > 0 && (long) activeWidth * activeHeight == sourcePixels) {
                size = new SizeHolder(activeWidth, activeHeight);
            } else if (tileWidth > 0 && tileHeight > 0 && (long) tileWidth * tileHeight == sourcePixels) {
                size = new SizeHolder(tileWidth, tileHeight);
            } else {
                size = new SizeHolder(0, 0);
            }

            int count = pixels.length;
            int drawWidth = size.width;
            int drawHeight = size.height;
            // Area and byte count are computed in long, and at 4 bytes per pixel the buffer must
            // fit within Integer.MAX_VALUE.
            long area = (long) drawWidth * drawHeight;
            long bytes = 4L * area;
            if (drawWidth > 0 && drawHeight > 0 && area > 0L && area == count && bytes <= Integer.MAX_VALUE) {
                Pixmap pixmap = null;
                try {
                    pixmap = new Pixmap(drawWidth, drawHeight, Pixmap.Format.RGBA8888);
                    pixmap.setBlending(Pixmap.Blending.None);
                    IntBuffer out = pixmap.getPixels().asIntBuffer();
                    for (int p = 0; p < count; p++) {
                        // Each ARGB pixel is converted to RGBA for the pixmap by
                        // TerrainAtlas.toRgba8, which is also passed hasAlpha.
                        out.put(TerrainAtlas.toRgba8(pixels[p], hasAlpha));
                    }
                    boolean smooth = filtered;
                    SlotAttachment texture = TerrainAtlas.createTextureFromPixmap(pixmap, 2, smooth);
                    if (texture == null) {
                        return null;
                    }
                    texture.setFilter(smooth ? Texture.TextureFilter.MipMapLinearLinear : Texture.TextureFilter.Nearest,
                            smooth ? Texture.TextureFilter.Linear : Texture.TextureFilter.Nearest);
                    TerrainAtlas.uidTextures.put(this, texture);
                    return texture;
                } catch (RuntimeException e) {
                    TerrainAtlas.logInvalidSprite(this, size.width, size.height, area, bytes, e);
                } finally {
                    // The pixmap is disposed on every path, including after the texture was
                    // created from it.
                    if (pixmap != null) {
                        pixmap.dispose();
                    }
                }
            } else {
                TerrainAtlas.logInvalidSprite(this, drawWidth, drawHeight, area, bytes, null);
            }
        }
        return null;
    }

    /**
     * Copies a region into a new sprite. A region running past the right or bottom edge is shifted
     * back inside, and a negative start is moved to 0, so x 90 with width 20 on a 100-wide sprite
     * starts at 80. Source rows and columns outside the sprite are skipped, leaving those target
     * pixels 0.
     */
    public final WidgetSprite subImage(int x, int y, int width, int height) {
        if (x + width > this.width) {
            x = this.width - width;
        } else if (x < 0) {
            x = 0;
        }
        if (y + height > this.height) {
            y = this.height - height;
        } else if (y < 0) {
            y = 0;
        }
        WidgetSprite subImage = new WidgetSprite(width, height);
        int x3 = 0;
        for (int x2 = 0; x2 < width + x; x2++) {
            if (x2 < x || x2 >= this.width) {
                continue;
            }
            int y3 = 0;
            for (int y2 = 0; y2 < height + y; y2++) {
                if (y2 < y || y2 >= this.height) {
                    continue;
                }
                subImage.pixels[x3 + y3 * width] = this.pixels[x2 + y2 * this.width];
                y3++;
            }
            x3++;
        }
        return subImage;
    }

    /**
     * Copies the first width columns of the argument's top five rows into a new width by 5 sprite,
     * leaving 0 where the source array ends. ensureLoaded is checked on this sprite, not on the
     * argument, and the result is null when width is not positive or copying throws.
     */
    public final WidgetSprite extractColumns(WidgetSprite sprite, int width) {
        if (!ensureLoaded()) {
            return null;
        }
        if (width > 0) {
            try {
                WidgetSprite extracted = new WidgetSprite(width, 5);
                int[] extractedPixels = new int[width * 5];
                for (int x = 0; x < width; x++) {
                    for (int y = 0; y < 5; y++) {
                        if (x + y * width <= extractedPixels.length && x + sprite.width * y < sprite.pixels.length) {
                            extractedPixels[x + y * width] = sprite.pixels[x + sprite.width * y];
                        }
                    }
                }
                extracted.height = 5;
                extracted.width = width;
                extracted.pixels = extractedPixels;
                return extracted;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Sets every pixel to the given RGB, fully opaque; loaded sprites only.
     */
    public final synchronized void fill(int color) {
        if (!loaded || pixels == null) return;
        Arrays.fill(pixels, 0xFF000000 | (color & 0x00FFFFFF));
        markDirty();
    }

    /**
     * Masking to 24 bits keeps every real colour non-negative, so -1 cannot be mistaken for a
     * pixel.
     */
    public final synchronized int firstColor() {
        if (pixels == null || pixels.length == 0) return -1;
        return pixels[0] & 0xFFFFFF;
    }

    /**
     * Flags the sprite in evictionMeshes under resetLock, so the next getTexture drops the stale
     * texture, and queues a ReleaseSpriteOp; every pixel change in this class calls it.
     */
    public final void markDirty() {
        synchronized (TerrainAtlas.resetLock) {
            TerrainAtlas.evictionMeshes.put(this, Boolean.TRUE);
        }
        TerrainAtlas.enqueueCommand(new ReleaseSpriteOp(this));
    }

    /**
     * Full alpha, with the arguments reordered for drawFit.
     */
    public final void drawFitCentered(int x, int y, float maxWidth, float maxHeight) {
        drawFit(maxWidth, maxHeight, x, y, 255);
    }

}
