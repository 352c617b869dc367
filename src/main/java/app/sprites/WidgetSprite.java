/*
 * Holds one interface image as a row-major array of packed ARGB pixels and draws it. When
 * rendering offscreen it writes straight into the software canvas's pixel array; otherwise it
 * submits tiles to BufferFactory, which read the pixels through toTexture. Pixels arrive by three
 * routes. The archive constructor decodes a palette-indexed sub-image at once. Named sprites go
 * through queueLoad into a shared pending set, get a worker task from isReady, and are decoded by
 * loadFromSource through decodeImage and onDecoded. fromKey placeholders ask an external loader
 * through requestLoad and receive setRaster or setRgbRaster, with onRetry backing off after a
 * failure. Every pixel change ends in markDirty so the cached texture is rebuilt.
 */
package app.sprites;

import app.keyinput.SignLink;

import common.IconSeasonResolver;
import common.SpriteSize;

import com.badlogic.gdx.graphics.g2d.Gdx2DPixmap;
import com.alrevia.obmedex.client.render.terrain.GlTexture;
import com.alrevia.obmedex.client.render.terrain.RotatedFan;
import com.alrevia.obmedex.client.render.terrain.BufferFactory;

import app.cache.contiguous.Sentinel;

import obmedex.widget.PixelSourceLoader;

import app.client.GameClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

import app.cache.CacheManager;
import app.loader.Archive;
import io.PacketBuffer;
import graphics.PixelBuffer;
import graphics.GlyphImage;
import gfx.buffer.WidgetArchive;
import app.loop.SoftwareCanvas;

/**
 * A widget sprite's ARGB raster, loaded from a cache archive, from packaged
 * resources or lazily by name.
 */
public class WidgetSprite
		extends Sentinel {
	/**
	 * Width of the sprite, in pixels.
	 */
	public int width;

	/**
	 * Height of the sprite, in pixels.
	 */
	public int height;

	/**
	 * Size of the full image this raster was cut from. flatten expands the raster to this size,
	 * and toTexture falls back to it when width times height does not match the raster length.
	 */
	public int sourceWidth;
	public int sourceHeight;

	/**
	 * Horizontal offset of this sprite within the original image.
	 */
	public int offsetX;

	/**
	 * Vertical offset of this sprite within the original image.
	 */
	public int offsetY;

	/**
	 * Cached pixel colors, laid out as ARGB.
	 */
	public volatile int[] rasterData;

	/**
	 * Horizontal scale applied when decoding the image.
	 */
	public float scaleX = 1f;

	/**
	 * Vertical scale applied when decoding the image.
	 */
	public float scaleY = 1f;

	/**
	 * Each constructor and fromKey derive this with GameClient.hashKey from a different string.
	 * The one-argument name constructor replaces the scaled form with a hash of the bare name.
	 */
	public long hashId = 0;

	/**
	 * Maps cacheKey(name, scaleX, scaleY) to a two-element array {width, height} recorded by
	 * onDecoded. A later sprite of the same name and scale can then know its size before its
	 * pixels load.
	 */
	public static final ConcurrentHashMap<String, int[]> rasterCache_map = new ConcurrentHashMap<>();
	/**
	 * Names still waiting for source bytes. queueLoad adds them; onDecoded, evict and
	 * prefetchPending remove them.
	 */
	public static final ConcurrentHashMap.KeySetView<String, Boolean> pendingLoads_set = ConcurrentHashMap
			.newKeySet();
	/**
	 * Sprites that isReady has submitted to the worker pool. The boolean result of add stops a
	 * sprite from being submitted again while it is present.
	 */
	public static final ConcurrentHashMap.KeySetView<WidgetSprite, Boolean> queuedLoads_set = ConcurrentHashMap
			.newKeySet();
	public String name;
	/**
	 * True for sprites built from a name; only these take part in queueLoad and loadFromSource,
	 * and fromKey clears it.
	 */
	public boolean lazyLoad;
	/**
	 * Color saved by replaceColor while there are no pixels yet. onDecoded applies it when
	 * hasDeferredRecolor is set.
	 */
	public int deferredRed;
	public int deferredGreen;
	public int deferredBlue;
	/**
	 * Fade target alpha; -1 means no fade is running, and stepFade puts it back to -1 when the
	 * fade ends.
	 */
	public int fadeFrom = -1;
	public double fadeRate = 1;
	public double fadeLevel = -1;
	/**
	 * Counts failed loadFromSource attempts; at 300 the sprite is marked failed, which stops
	 * queueLoad and the worker submissions in isReady.
	 */
	public int failedAttempts;
	public volatile boolean decoded;
	public volatile boolean failed;
	/**
	 * Set only by fromKey. It marks sprites whose pixels come from the external loader through
	 * requestLoad, setRaster or setRgbRaster.
	 */
	public volatile boolean ready;
	public volatile boolean scaled;
	public volatile boolean loading;
	/**
	 * requestLoad passes each new request id to this loader; onRetry ignores any id that is not
	 * the latest requestId.
	 */
	public volatile PixelSourceLoader loader;
	public long requestId;
	/**
	 * retryAt is a System.nanoTime deadline set by onRetry; once retryCount is above zero,
	 * requestLoad makes no new request before it.
	 */
	public int retryCount;
	public long retryAt;
	public boolean hasDeferredRecolor;
	/**
	 * Milliseconds of the last worker submission from isReady. It is reset to 0 when submission
	 * fails, so the next call can try again at once.
	 */
	public volatile long lastQueueTime;
	/**
	 * Passed to BufferFactory.toTexel in toTexture; setRgbRaster always sets it, and setRaster
	 * copies its transparent argument.
	 */
	public boolean keepAlpha;
	public int tag;

	/**
	 * Creates a blank sprite with the given dimensions.
	 *
	 * @param width  the sprite width in pixels
	 * @param height the sprite height in pixels
	 */
	public WidgetSprite(int width, int height) {
		// Zero offsets with equal source and raster sizes make this an untrimmed image; the raster
		// starts all zero, which the software blits skip as transparent.
		this.rasterData = new int[width * height];
		this.sourceWidth = width;
		this.width = width;
		this.sourceHeight = height;
		this.height = height;
		this.offsetY = 0;
		this.offsetX = 0;
	}

	/**
	 * Creates a sprite from a cache archive by name and index.
	 *
	 * @param cache     the cache archive containing the sprite file
	 * @param fileName  the base name of the sprite file (without extension)
	 * @param style     the sprite index (multiple sub-sprites may share
	 *                  one file)
	 */
	public WidgetSprite(Archive cache, String fileName, int style) {
		// The .dat file holds palette indices for every sub-image. Its first unsigned short is the
		// position in index.dat of this file's header.
		this.hashId = GameClient.hashKey(fileName + "_" + style);
		PacketBuffer buffer = new PacketBuffer(cache.getByName(fileName.concat(".dat")));
		PacketBuffer indexBuffer = new PacketBuffer(cache.getByName("index.dat"));

		indexBuffer.position = buffer.readUnsignedShort();
		this.sourceWidth = indexBuffer.readUnsignedShort();
		this.sourceHeight = indexBuffer.readUnsignedShort();

		int paletteSize = indexBuffer.readUByte();
		int[] palette = new int[paletteSize];

		// Palette entry 0 stays 0, so index 0 is transparent. A stored color of 0 becomes 1 so
		// black pixels still draw, since the blits skip 0.
		for (int i = 0; i < palette.length - 1; i++) {
			palette[1 + i] = indexBuffer.readMediumUnsigned();

			if (palette[1 + i] == 0) {
				palette[1 + i] = 1;
			}
		}

		// Each earlier sub-image is skipped: two header bytes for its offsets, its width times
		// height bytes of pixel data, then one byte for its pixel order. Example: style 2 skips
		// the headers and pixel bytes of sub-images 0 and 1.
		for (int k = 0; k < style; k++) {
			indexBuffer.position += 2;
			buffer.position += indexBuffer.readUnsignedShort() * indexBuffer.readUnsignedShort();
			indexBuffer.position++;
		}

		this.offsetX = indexBuffer.readUByte();
		this.offsetY = indexBuffer.readUByte();
		this.width = indexBuffer.readUnsignedShort();
		this.height = indexBuffer.readUnsignedShort();
		int pixelOrder = indexBuffer.readUByte();
		int pixelCount = width * height;

		this.rasterData = new int[pixelCount];

		// Order 0 stores pixels row by row, and order 1 column by column, which is transposed here
		// into the row-major raster. Any other value leaves the raster all transparent.
		if (pixelOrder == 0) {
			for (int pixel = 0; pixel < pixelCount; pixel++) {
				rasterData[pixel] = palette[buffer.readUByte()];
			}
		} else if (pixelOrder == 1) {
			for (int x = 0; x < width; x++) {
				for (int y = 0; y < height; y++) {
					rasterData[x + y * width] = palette[buffer.readUByte()];
				}
			}
		}
	}

	public WidgetSprite(String name, float scaleX, float scaleY) {
		this.name = normalizeName(name);
		this.scaleX = scaleX;
		this.scaleY = scaleY;
		this.lazyLoad = true;
		this.decoded = false;
		this.failed = false;
		this.hashId = GameClient.hashKey(this.name + "-" + scaleX + "-" + scaleY);
		// A size recorded by an earlier decode of the same name and scale is used at once, so
		// layout has dimensions while rasterData is still null.
		int[] cached = rasterCache_map.get(cacheKey(this.name, scaleX, scaleY));
		if (cached != null) {
			this.sourceWidth = cached[0];
			this.sourceHeight = cached[1];
			this.width = cached[0];
			this.height = cached[1];
		}
		queueLoad();
	}

	public WidgetSprite(String name) {
		this(name, 1f, 1f);
		this.hashId = GameClient.hashKey(this.name);
	}

	/**
	 * Copies a wid-by-hgt block from src to dst, skipping pixels equal to 0 or -1 (opaque white);
	 * this also hides the magenta that onDecoded turns into white. si and di advance one per
	 * pixel, and after each row dstStep and srcStep move them to the next row start. Destination
	 * indices outside dst are passed over, but source indices are not checked.
	 */
	public static void blitOpaque(int[] dst, int[] src, int si, int di, int wid, int hgt, int dstStep, int srcStep) {
		// Both loops count from a negative value up to zero, and the first handles four pixels per
		// pass. Example: wid 10 gives hasW -2 (eight pixels) and remW -2 (two more).
		int hasW = -(wid >> 2);
		int remW = -(wid & 3);

		for (int iy = -hgt; iy < 0; iy++) {
			for (int ix = hasW; ix < 0; ix++) {
				int tx = src[si++];

				// The target is written only when its index lies inside the raster.
				if (tx != 0 && tx != -1 && di >= 0 && di < dst.length)
					dst[di++] = tx;
				else
					di++;

				tx = src[si++];
				if (tx != 0 && tx != -1 && di >= 0 && di < dst.length)
					dst[di++] = tx;
				else
					di++;

				tx = src[si++];
				if (tx != 0 && tx != -1 && di >= 0 && di < dst.length)
					dst[di++] = tx;
				else
					di++;

				tx = src[si++];
				if (tx != 0 && tx != -1 && di >= 0 && di < dst.length)
					dst[di++] = tx;
				else
					di++;
			}

			for (int ix = remW; ix < 0; ix++) {
				int tx = src[si++];

				if (tx != 0 && tx != -1 && di >= 0 && di < dst.length)
					dst[di++] = tx;
				else
					di++;
			}

			di += dstStep;
			si += srcStep;
		}
	}

	/**
	 * Mixes each non-zero src pixel into dstPixels with weight blend out of 256, leaving zero
	 * pixels and out-of-range targets alone. tar and src_off advance per pixel and gain dstStep
	 * and src_step after each row.
	 */
	public static void blendPixels(
			int src_off,
			final int region_w,
			final int[] dstPixels,
			final int[] src,
			final int src_step,
			final int region_h,
			final int dstStep,
			final int blend,
			int tar) {

		int inv_blend = 256 - blend;

		for (int y = -region_h; y < 0; ++y) {
			for (int x = -region_w; x < 0; ++x) {
				int pix = src[src_off++];

				if (pix != 0) {
					if (tar >= 0 && tar < dstPixels.length) {
						int bg = dstPixels[tar];

						// Red and blue are blended together in one multiply through the 0xFF00FF
						// mask, and green separately; both sums are shifted down by 8. Example:
						// blend 128, background black and pixel 0xFF0000 give red (0xFF * 128) >>
						// 8 = 0x7F.
						dstPixels[tar] = ((0xFF00FF & bg) * inv_blend + (0xFF00FF & pix) * blend & 0xFF00FF00)
								+ (0xFF0000
										& (0xFF00 & bg) * inv_blend
												+ (0xFF00 & pix) * blend)
										>> 8;
					}
					++tar;
				} else {
					++tar;
				}
			}

			tar += dstStep;
			src_off += src_step;
		}
	}

	/**
	 * Drops a name from the pending set so prefetchPending stops waiting for it. Null or empty
	 * names do nothing. The name is normalized and stripped of a "Sprites/" prefix and ".png"
	 * suffix to match queue keys; example "Sprites/menu item.png" becomes "menu_item".
	 */
	public static void evict(String name) {
		if (name == null || name.length() == 0) {
			return;
		}

		name = normalizeName(name);
		if (name.startsWith("/Sprites/")) {
			name = name.substring(9);
		} else if (name.startsWith("Sprites/")) {
			name = name.substring(8);
		}
		if (name.endsWith(".png")) {
			name = name.substring(0, name.length() - 4);
		}
		pendingLoads_set.remove(name);
	}

	/**
	 * Returns "" for null; otherwise spaces become underscores and leading slashes are removed.
	 * Example: "//Bank/BANK 0" becomes "Bank/BANK_0", so different spellings share one key.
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
	 * Only a few names are bundled as resources; any other name returns null so callers fall back
	 * to the page store. A bundled name whose resource is missing throws IOException. substring(5)
	 * drops the "Bank/" prefix, and both summoning names map to one file.
	 */
	public static byte[] loadPackagedBytes(String name) throws IOException {
		String packagedName;
		if ("Bank/BANK_31".equals(name) || "Bank/BANK_32".equals(name) || "Bank/BANK_34".equals(name)) {
			packagedName = "/obmedex-bank-sprites/" + name.substring(5) + ".png";
		} else if ("Summoning/PROTECT_ON".equals(name) || "Summoning/PROTECT_OFF".equals(name)) {
			packagedName = "/obmedex-summoning-sprites/PROTECT_FROM_SUMMONING.png";
		} else {
			return null;
		}
		try (InputStream in = WidgetSprite.class.getResourceAsStream(packagedName)) {
			if (in == null) {
				throw new IOException("Missing packaged interface sprite: " + name);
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
	 * Builds a placeholder with no pixels and ready set. isReady then calls requestLoad, which
	 * does nothing until loader is assigned, and all sizes stay 0 until setRaster or setRgbRaster.
	 */
	public static WidgetSprite fromKey(String key) {
		WidgetSprite sprite = new WidgetSprite(1, 1);
		sprite.rasterData = null;
		sprite.width = 0;
		sprite.height = 0;
		sprite.sourceWidth = 0;
		sprite.sourceHeight = 0;
		sprite.name = key;
		sprite.lazyLoad = false;
		sprite.decoded = false;
		sprite.failed = false;
		sprite.ready = true;
		sprite.hashId = GameClient.hashKey("obmedex-game20/" + key);
		return sprite;
	}

	/**
	 * Rewrites pixels in place for a fixed set of names; other names, a null name or null pixels
	 * leave everything unchanged.
	 */
	public static void recolor(String name, int[] pixels) {
		if (name == null || pixels == null) {
			return;
		}

		name = normalizeName(name);
		if (name.equals("Summoning/PROTECT_OFF")) {
			for (int index = 0; index < pixels.length; index++) {
				int argb = pixels[index];
				if (argb == 0) {
					continue;
				}
				// The weights add up to 256, so the sum over 256 is a luminance, and times 3/1280
				// keeps three fifths of it. Example: white gives 255 * 256 * 3 / 1280 = 153, so it
				// becomes gray 0x999999 with its alpha kept.
				int luminance = (((argb >>> 16) & 0xff) * 77
						+ ((argb >>> 8) & 0xff) * 150
						+ (argb & 0xff) * 29) * 3 / 1280;
				pixels[index] = (argb & 0xff000000) | luminance << 16 | luminance << 8 | luminance;
			}
		} else if (name.equals("border")
				|| name.equals("menu_item")
				|| name.equals("menu/button")
				|| name.equals("menu/button-submit")
				|| name.equals("Bank/BANK_0")
				|| name.equals("Bank/BANK_25")
				|| name.equals("Bank/BANK_1")
				|| name.equals("Bank/BANK_2")
				|| name.equals("Bank/BANK_13")
				|| name.equals("Bank/BANK_14")
				|| name.equals("Misc/BLANK_0")
				|| name.equals("Misc/BLANK_1")
				|| name.equals("Misc/BUTTON_2")
				|| name.equals("Misc/BUTTON_3")
				|| name.equals("GE/SPRITE_1")
				|| name.equals("GE/SPRITE_3")
				|| name.equals("Equipment/close_0")
				|| name.equals("Equipment/close_1")
				|| name.equals("Orbs/modern/1177_2")) {
			for (int index = 0; index < pixels.length; index++) {
				int argb = pixels[index];
				if (argb == 0 || argb == -1 || argb == 0x00ffffff) {
					continue;
				}
				int r = (argb >>> 16) & 0xff;
				int g = (argb >>> 8) & 0xff;
				int b = argb & 0xff;
				// The brightest channel picks a point between two fixed colors for every channel:
				// value 0 gives the start color, 255 the end color, and values between interpolate
				// linearly with integer division. Alpha is kept.
				int value = Math.max(r, Math.max(g, b));
				int recolored = 0;
				for (int shift = 0; shift <= 16; shift += 8) {
					int start = (0x10071E >>> shift) & 0xff;
					int color = (0xBB87F4 >>> shift) & 0xff;
					recolored |= ((color - start) * value / 255 + start) << shift;
				}
				pixels[index] = (argb & 0xff000000) | recolored;
			}
		}
	}

	/**
	 * Waits, showing progress, for the pending names to be resolved. A first pass removes names
	 * whose bytes are already bundled or in the page store; a load error is logged and the name
	 * stays pending. It then polls every 10 ms. It stops when the set is empty, after 5 seconds
	 * with no drop in its size, or on interrupt, which restores the thread's interrupt flag.
	 */
	public static void prefetchPending() {
		String[] names = pendingLoads_set.toArray(new String[0]);
		if (names.length == 0) {
			return;
		}
		long startedAt = System.currentTimeMillis();
		long lastStartProgressChangeAt = startedAt;
		int lastPending = names.length;
		for (String name : names) {
			if (name == null) {
				continue;
			}
			try {
				byte[] packaged = loadPackagedBytes(name);
				if (packaged == null) {
					packaged = CacheManager.instance.pageStore.loadBytes(name + ".png");
				}
				// At least 8 bytes, the length of a PNG signature, counts as present, the same
				// threshold loadFromSource uses.
				if (packaged != null && packaged.length >= 8) {
					pendingLoads_set.remove(name);
				}
			} catch (IOException e) {
				System.err.println("[Sprite]: Could not prefetch packaged interface sprite "
						+ name + ": " + e.getMessage());
			}
		}
		boolean interrupted = false;
		while (true) {
			int pending = pendingLoads_set.size();
			long now = System.currentTimeMillis();
			if (pending < lastPending) {
				// Example: 40 names with 10 still pending gives 30 done and 75%. The clamps keep
				// the figure within 0 to 100 if names were added after the snapshot.
				int done = Math.max(0, names.length - pending);
				int percent = Math.max(0, Math.min(100,
						Math.round(done * 100f / names.length)));
				GameClient client = GameClient.current;
				if (client != null) {
					client.showProgress("Downloading interface sprites - " + percent + "%", 80);
				}
				lastPending = pending;
				lastStartProgressChangeAt = now;
			}
			if (pending == 0) {
				break;
			}
			if (now - lastStartProgressChangeAt > 5000) {
				break;
			}
			try {
				Thread.sleep(10L);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				interrupted = true;
				break;
			}
		}
		System.out.println("[BOOT] OBMEDEX interface sprite sources: total=" + names.length
				+ " pending=" + pendingLoads_set.size()
				+ " interrupted=" + interrupted
				+ " time="
				+ GameClient.formatMillis(System.currentTimeMillis() - startedAt));
	}

	/**
	 * Decodes image bytes through PixelBuffer, optionally resamples them to the scaled size, and
	 * returns ARGB pixels in a WidgetArchive. Any Throwable gives null, and both buffers are
	 * disposed in every case.
	 */
	public static WidgetArchive decodeImage(byte[] data, float scaleX, float scaleY) {
		PixelBuffer raw = null;
		PixelBuffer scaledBuf = null;
		try {
			raw = new PixelBuffer(data.length, data);

			Gdx2DPixmap pm = (Gdx2DPixmap) raw.pixmap;
			int dw = pm.width;
			int dh = pm.height;

			PixelBuffer source = raw;
			if (scaleX != 1.0f || scaleY != 1.0f) {
				// Sizes truncate and are at least 1 pixel; example 15 pixels at scale 0.5 gives 7.
				int outW = Math.max(1, (int) (dw * scaleX));
				int outH = Math.max(1, (int) (dh * scaleY));
				scaledBuf = new PixelBuffer(outW, outH, 7);
				((Gdx2DPixmap) scaledBuf.pixmap).u(1);
				((Gdx2DPixmap) scaledBuf.pixmap).f(
						(Gdx2DPixmap) raw.pixmap,
						dw, dh, outW, outH);
				source = scaledBuf;
				dw = outW;
				dh = outH;
			}

			// RGBA pixels from the pixmap become ARGB; fully transparent ones become 0.
			int[] pixels = new int[dw * dh];
			for (int y = 0; y < dh; y++) {
				int row = y * dw;
				for (int x = 0; x < dw; x++) {
					int rgba = ((Gdx2DPixmap) source.pixmap).getPixel(x, y);
					int a = rgba & 0xFF;
					// The low byte of the pixmap value is alpha and moves to the top; example
					// 0x11223380 becomes 0x80112233.
					pixels[row + x] = a == 0 ? 0 : ((a << 24) | (rgba >>> 8));
				}
			}
			return new WidgetArchive(pixels, dw, dh);
		} catch (Throwable ignored) {
			return null;
		} finally {
			if (raw != null) {
				raw.dispose();
			}
			if (scaledBuf != null) {
				scaledBuf.dispose();
			}
		}
	}

	/**
	 * Float bits keep the key exact for every scale; example "icon" at 1f, 1f gives
	 * "icon@1065353216x1065353216".
	 */
	public static String cacheKey(String path, float scaleX, float scaleY) {
		return path + "@" + Float.floatToIntBits(scaleX) + "x"
				+ Float.floatToIntBits(scaleY);
	}

	/**
	 * Places the trimmed raster at (offsetX, offsetY) inside a transparent canvas of the source
	 * size. Example: a 4x3 raster at (2, 5) in a 10x10 source starts its first row at index 52.
	 * The offsets plus size must fit inside the source, or arraycopy throws.
	 */
	public final void flatten() {
		int[] full = new int[sourceWidth * sourceHeight];

		for (int y = 0; y < height; y++) {
			System.arraycopy(
					rasterData, y * width,
					full, offsetX + (offsetY + y) * sourceWidth,
					width);
		}

		rasterData = full;
		width = sourceWidth;
		height = sourceHeight;
		offsetX = 0;
		offsetY = 0;
		markDirty();
	}

	/**
	 * True only while the request with this id is the latest outstanding one; onRetry uses it to
	 * ignore stale callbacks.
	 */
	public final boolean isCurrentRequest(long id) {
		return ready && !decoded && !failed && loading && id == requestId;
	}

	/**
	 * Reports whether pixels can be drawn and starts loading as a side effect. Loader sprites
	 * request and return false until decoded. Lazy sprites re-queue, submit a worker task at most
	 * every 500 ms, and return false until decoded. Failed lazy sprites fall through to the raster
	 * check.
	 */
	public final boolean isReady() {
		if (ready && !decoded) {
			requestLoad();
			return false;
		}
		if (lazyLoad && !decoded && !failed) {
			queueLoad();
			if (lazyLoad && !decoded && !failed) {
				long now = System.currentTimeMillis();
				if (now - lastQueueTime >= 500 && queuedLoads_set.add(this)) {
					lastQueueTime = now;
					ExecutorService pool = SignLink.workerPool;
					if (pool != null && !pool.isShutdown()) {
						try {
							pool.submit(new IconSeasonResolver(3, this));
						} catch (RejectedExecutionException e) {
							lastQueueTime = 0;
							queuedLoads_set.remove(this);
						}
					} else {
						lastQueueTime = 0;
						queuedLoads_set.remove(this);
					}
				}
			}
			return false;
		}
		return rasterData != null;
	}

	/**
	 * Takes RGBA pixels with alpha in the low byte, converts them to ARGB, and sends alpha 0 to 0.
	 * Example: 0xFF000080 becomes 0x80FF0000. Only ready sprites are accepted. The size check
	 * multiplies in long so a large width and height cannot overflow into a match. recolor then
	 * runs on the new pixels.
	 */
	public final synchronized void setRaster(int width, int height, int[] payload, boolean transparent) {
		if (!ready
				|| width <= 0
				|| height <= 0
				|| (long) width * height != payload.length) {
			throw new IllegalArgumentException("invalid OBMEDEX sprite raster");
		}

		int[] expanded = new int[payload.length];
		for (int index = 0; index < payload.length; index++) {
			int alpha = payload[index] & 0xff;
			expanded[index] = alpha == 0 ? 0 : (alpha << 24) | (payload[index] >>> 8);
		}

		this.sourceWidth = this.width = width;
		this.sourceHeight = this.height = height;
		this.offsetX = 0;
		this.offsetY = 0;
		this.keepAlpha = transparent;
		this.rasterData = expanded;
		recolor(this.name, this.rasterData);
		this.decoded = true;
		this.failed = false;
		markDirty();
	}

	public final void queueLoad() {
		if (lazyLoad && !decoded && !failed) {
			pendingLoads_set.add(name);
		}
	}

	/**
	 * Treats the low 24 bits as RGB and makes every pixel opaque. Unlike setRaster, it applies no
	 * recolor.
	 */
	public final synchronized void setRgbRaster(int[] payload, int width, int height) {
		if (!ready
				|| width <= 0
				|| height <= 0
				|| (long) width * height != payload.length) {
			throw new IllegalArgumentException("invalid OBMEDEX RGB raster");
		}

		int[] expanded = new int[payload.length];
		for (int index = 0; index < payload.length; index++) {
			expanded[index] = 0xff000000 | (payload[index] & 0x00ffffff);
		}

		this.sourceWidth = this.width = width;
		this.sourceHeight = this.height = height;
		this.offsetX = 0;
		this.offsetY = 0;
		this.keepAlpha = true;
		this.rasterData = expanded;
		this.decoded = true;
		this.failed = false;
		markDirty();
	}

	/**
	 * Starts one loader request unless the sprite is not ready, is decoded, has failed, is already
	 * loading, has no loader, or is inside its backoff. State changes under the lock; accept is
	 * called after the lock is released. A RuntimeException from accept goes to onRetry with the
	 * same id.
	 */
	public final void requestLoad() {
		PixelSourceLoader source;
		long id;
		synchronized (this) {
			if (!ready
					|| decoded
					|| failed
					|| loading
					|| loader == null
					|| (retryCount > 0 && System.nanoTime() - retryAt < 0)) {
				return;
			}
			loading = true;
			id = ++requestId;
			source = loader;
		}
		try {
			source.accept(id);
		} catch (RuntimeException ignored) {
			onRetry(id);
		}
	}

	/**
	 * In the software path it walks each output row from rowStartpix across rowWidthpix pixels,
	 * sampling the raster with 16.16 fixed-point coordinates around (centerX, centerY). Sampled
	 * texels are forced opaque, so a pixel of 0 draws black. Rows past the end of rowStartpix are
	 * skipped, and exceptions are printed. Otherwise it submits a RotatedFan tile.
	 */
	public final void drawRotated(
			int outputHeight,
			int angleIndex,
			int[] rowWidthpix,
			int[] rowStartpix,
			int centerY,
			int clipY,
			int clipX,
			int outputWidth,
			int centerX) {
		if (!SoftwareCanvas.isRenderingOffscreen()) {
			BufferFactory.submit(new RotatedFan(
					this, clipX, clipY, outputWidth, outputHeight,
					centerX, centerY, angleIndex));
			return;
		}
		int dst = SoftwareCanvas.surfaceWidth;
		try {
			int offX = -outputWidth / 2;
			int offY = -outputHeight / 2;

			double angle = (double) angleIndex / 326.11D;

			int sin = (int) (Math.sin(angle) * 65536.0D);
			int cos = (int) (Math.cos(angle) * 65536.0D);

			sin = sin * 256 >> 8;
			cos = cos * 256 >> 8;

			// The start coordinate is the output's top-left corner (offX, offY) rotated about the
			// center. Each pixel along a row adds (cos, -sin) and each new row adds (sin, cos).
			int startu = offY * sin + offX * cos + (centerX << 16);
			int startv = offY * cos - offX * sin + (centerY << 16);

			int offset = clipY * dst + clipX;

			for (int y = 0; y < outputHeight; y++) {
				if (y >= rowStartpix.length) {
					continue;
				}

				int nx = rowStartpix[y];
				int drawOff = offset + nx;

				int pu = startu + cos * nx;
				int pv = startv - sin * nx;

				for (int x = -rowWidthpix[y]; x < 0; x++) {
					int o = (pu >> 16) + (pv >> 16) * width;
					if (o < rasterData.length && o >= 0) {
						int c = rasterData[o] | 0xff000000;
						SoftwareCanvas.targetPixels[drawOff] = c;
					}

					pu += cos;
					pv -= sin;

					drawOff++;
				}

				startu += sin;
				startv += cos;
				offset += dst;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets to 0 every pixel whose RGB matches exactly, ignoring alpha. With no pixels yet, lazy
	 * sprites save the color for onDecoded and other sprites ignore the call.
	 */
	public final void replaceColor(int r, int g, int b) {
		if (rasterData == null) {
			if (lazyLoad) {
				hasDeferredRecolor = true;
				deferredRed = r;
				deferredGreen = g;
				deferredBlue = b;
			}
			return;
		}
		for (int i = 0; i < rasterData.length; i++) {
			if (((rasterData[i] >> 16) & 0xff) == r
					&& ((rasterData[i] >> 8) & 0xff) == g
					&& (rasterData[i] & 0xff) == b) {
				rasterData[i] = 0;
			}
		}
		markDirty();
	}

	/**
	 * The level starts at the given value, and stepFade moves it toward 255 by rate per step.
	 */
	public final void startFade(int width, double rate) {
		fadeRate = rate;
		fadeLevel = width;
		fadeFrom = 255;
	}

	/**
	 * Decodes synchronously under the sprite lock, and returns decoded at once when already
	 * decoded or not lazy. Bundled bytes are tried before the page store. Short data, a failed
	 * decode or an exception each count toward the 300-attempt limit; the last two also invalidate
	 * the stored "/Sprites/<name>.png" page.
	 */
	public final synchronized boolean loadFromSource() {
		if (decoded || !lazyLoad) {
			return decoded;
		}
		try {
			byte[] data = loadPackagedBytes(name);
			if (data == null) {
				data = CacheManager.instance.pageStore.loadBytes(name + ".png");
			}
			if (data == null || data.length < 8) {
				if (++failedAttempts >= 300) {
					failed = true;
				}
				return false;
			}
			WidgetArchive decoded = decodeImage(data, scaleX, scaleY);
			if (decoded == null) {
				CacheManager.instance.pageStore.invalidate("/Sprites/" + name + ".png");
				if (++failedAttempts >= 300) {
					failed = true;
				}
				return false;
			}
			onDecoded(name, scaleX, scaleY, decoded);
			return true;
		} catch (Exception e) {
			try {
				CacheManager.instance.pageStore.invalidate("/Sprites/" + name + ".png");
			} catch (Exception ignored) {
				// Best-effort local cache damage recovery.
			}
			if (++failedAttempts >= 300) {
				failed = true;
			}
			return false;
		}
	}

	/**
	 * -1 marks "no pixels", since the masked result is never negative.
	 */
	public final synchronized int getFirstColor() {
		if (rasterData == null || rasterData.length == 0) {
			return -1;
		}
		return rasterData[0] & 0x00ffffff;
	}

	/**
	 * Installs decoded pixels and fixes them up in order. Magenta becomes opaque white, which
	 * blitOpaque then skips. Names containing "940" get every alpha forced opaque, and "hitmarks"
	 * names turn alpha-zero white into 0. Then comes any deferred replaceColor and finally
	 * recolor. It then clears the failure count, leaves the pending set and records the size for
	 * later sprites of the same key.
	 */
	public final void onDecoded(String pic, float sx, float sy, WidgetArchive raw) {
		this.sourceWidth = this.width = raw.capacity;
		this.sourceHeight = this.height = raw.count;
		this.offsetX = 0;
		this.offsetY = 0;
		this.rasterData = (int[]) raw.slots;
		for (int p = 0; p < this.rasterData.length; p++) {
			if (this.rasterData[p] == 0xffff00ff) {
				this.rasterData[p] = 0xffffffff;
			}
		}
		if (pic.contains("940")) {
			for (int p = 0; p < rasterData.length; p++) {
				rasterData[p] = (rasterData[p] & 0x00ffffff) | 0xff000000;
			}
		} else if (pic.startsWith("hitmarks")) {
			for (int p = 0; p < rasterData.length; p++) {
				if (rasterData[p] == 0x00ffffff) {
					rasterData[p] = 0x00000000;
				}
			}
		}
		if (hasDeferredRecolor) {
			replaceColor(deferredRed, deferredGreen, deferredBlue);
			hasDeferredRecolor = false;
		}
		recolor(pic, rasterData);
		this.decoded = true;
		this.failed = false;
		this.failedAttempts = 0;
		pendingLoads_set.remove(pic);
		rasterCache_map.put(cacheKey(pic, sx, sy), new int[] { width, height });
		markDirty();
	}

	/**
	 * Returns this frame's alpha while a fade runs. The GameClient.fadeTimeScale speed becomes 1
	 * when non-finite or not positive, then is clamped to 0.01..5. Example: startFade(0, 20) at
	 * speed 1 gives 20, 40 and so on up to 240. The next level, 260, is not below 255, so the fade
	 * ends and current is returned.
	 */
	public final int stepFade(int current) {
		if (fadeFrom == -1) {
			return current;
		}
		double speed = GameClient.fadeTimeScale;
		if (!Double.isFinite(speed) || speed <= 0) {
			speed = 1;
		}
		speed = speed < 0.01D ? 0.01D : Math.min(speed, 5D);
		double next = fadeLevel + speed * fadeRate * (fadeFrom > fadeLevel ? 1 : -1);
		fadeLevel = next;
		int alpha = (int) fadeLevel;
		if (alpha != fadeFrom && alpha < current) {
			return alpha;
		}
		fadeFrom = -1;
		fadeLevel = -1;
		return current;
	}

	/**
	 * Copies the top 5 rows of source's first count columns into a new count-by-5 sprite, leaving
	 * 0 where source has no pixels. Returns null when this sprite is not ready or count is not
	 * positive.
	 */
	public final WidgetSprite extractStrip(WidgetSprite source, int count) {
		if (!isReady()) {
			return null;
		}
		if (count > 0) {
			try {
				WidgetSprite sprite = new WidgetSprite(count, 5);
				int[] pixels = new int[count * 5];
				for (int x = 0; x < count; x++) {
					for (int y = 0; y < 5; y++) {
						if (y * count + x <= pixels.length
								&& x + y * source.width < source.rasterData.length) {
							pixels[y * count + x] = source.rasterData[x + y * source.width];
						}
					}
				}
				sprite.height = 5;
				sprite.width = count;
				sprite.rasterData = pixels;
				return sprite;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Clamps left and top so the region ends at the right or bottom edge or starts at 0; example
	 * width 20, left 15, region 10 gives left 10. xx walks columns and yy rows, while y counts
	 * destination columns and x destination rows, so writes land at row * width + column.
	 */
	public final WidgetSprite subImage(int left, int top, int width, int height) {
		if (left + width > this.width) {
			left = this.width - width;
		} else if (left < 0)
			left = 0;

		if (top + height > this.height) {
			top = this.height - height;
		} else if (top < 0)
			top = 0;

		WidgetSprite subImage = new WidgetSprite(width, height);
		int y = 0;

		for (int xx = 0; xx < width + left; xx++) {
			if (xx < left || xx >= this.width) {
				continue;
			}

			int x = 0;

			for (int yy = 0; yy < height + top; yy++) {
				if (yy >= top && yy < this.height) {
					subImage.rasterData[x * width + y] = rasterData[yy * this.width + xx];
					++x;
				}
			}

			++y;
		}
		return subImage;
	}

	/**
	 * Scales uniformly by the smaller fit ratio and centers the result. Example: a 100x50 box and
	 * a 20x20 sprite give ratio 2.5, a 50x50 image at x + 25, y. The first call sets scaled and
	 * marks the sprite dirty, so toTexture rebuilds it with smoothing.
	 */
	public final void drawFit(float w, float h, int x, int y, int strength) {
		if (!isReady() || width <= 0 || height <= 0 || w <= 0 || h <= 0)
			return;

		if (!scaled) {
			scaled = true;
			markDirty();
		}

		float ratio = Math.min(w / width, h / height);
		drawTransformed(Math.round((w - width * ratio) * 0.5f) + x, Math.round((h - height * ratio) * 0.5f) + y,
				ratio, ratio, 1.0f, 1.0f, strength, 0, false);
	}

	public final void drawFitAt(int x, int y, float w, float h) {
		drawFit(w, h, x, y, 255);
	}

	/**
	 * The software path builds a buffer one pixel larger on each side and fills it with
	 * 0x00FFFFFF; blitOpaque writes that value, since it is neither 0 nor -1. The sprite is copied
	 * inside with its transparent pixels kept at 0, and the buffer is drawn one pixel up and left.
	 * Only the top and left edges are clipped here.
	 */
	public final void drawShadow(int x, int y) {
		if (!isReady()) {
			return;
		}
		if (!SoftwareCanvas.isRenderingOffscreen()) {
			if (rasterData != null && width > 0 && height > 0) {
				BufferFactory.submit(new OutlineSpriteTile(x + offsetX, y + offsetY, this));
			}
			return;
		}
		int stepX = 2 + width;
		int stepY = 2 + height;

		int area = stepX * stepY;

		int[] pixOut = new int[area];

		for (int i = 0; i < area; i++) {
			pixOut[i] = 16777215;
		}

		// Copy the raster one pixel in from each edge of the padded buffer.
		for (int ix = 0; ix < width; ix++) {
			for (int iy = 0; iy < height; iy++) {

				if (rasterData[ix + iy * width] == 0) {
					pixOut[(iy + 1) * stepX + ix + 1] = 0;
					continue;
				}
				pixOut[(iy + 1) * stepX + ix + 1] = rasterData[ix + iy * width];
			}
		}
		int offset = offsetX + (x - 1);
		int tarOffset = offsetY + (y - 1);

		int stride = SoftwareCanvas.surfaceWidth;
		int offFrom = stride * tarOffset + offset;
		int step = stride - stepX;
		int start = 0;
		int srcStep = 0;
		if (tarOffset < 0) {
			int cut = -tarOffset;
			stepY -= cut;
			start += cut * stepX;
			offFrom += cut * stride;
		}
		if (offset < 0) {
			int cut = -offset;
			stepX -= cut;
			start += cut;
			offFrom += cut;
			step += cut;
			srcStep += cut;
		}
		if (stepX <= 0 || stepY <= 0) {
			return;
		}
		blitOpaque(SoftwareCanvas.targetPixels, pixOut, start, offFrom, stepX, stepY, step, srcStep);
	}

	public final void draw(int x, int y) {
		drawOpaque(x, y, false);
	}

	/**
	 * A running fade sends the draw to drawTranslucent instead. Clipping then trims rows and
	 * columns from the source start and the destination offset. Example: clipTop 10 and
	 * drawOffsetY 4 skip 6 rows, adding 6 * width to start and 6 * stride to offFrom. Passing
	 * alpha as true turns clipping off.
	 */
	public final void drawOpaque(int tx, int ty, boolean alpha) {
		if (!isReady()) {
			return;
		}
		int transparency = stepFade(255);
		if (transparency < 255) {
			drawTranslucent(tx, ty, transparency, alpha);
			return;
		}
		if (!SoftwareCanvas.isRenderingOffscreen()) {
			if (rasterData == null || width <= 0 || height <= 0) {
				return;
			}
			int drawOffsetX = tx + offsetX;
			int drawOffsetY = ty + offsetY;
			BufferFactory.submit(new SpriteTile(drawOffsetX, drawOffsetY, this));
			return;
		}

		int drawOffsetX = tx + offsetX;
		int drawOffsetY = ty + offsetY;

		int stride = SoftwareCanvas.surfaceWidth;
		int offFrom = stride * drawOffsetY + drawOffsetX;
		int snipYf = height;
		int snipXf = width;

		int step = stride - snipXf;

		// Top/Bottom offsets
		int start = 0;
		int srcStep = 0;

		int clipTop = SoftwareCanvas.clipTop;
		if (drawOffsetY < clipTop && !alpha) {
			int y = clipTop - drawOffsetY;
			snipYf -= y;
			start += y * snipXf;
			offFrom += y * stride;
			drawOffsetY = clipTop;
		}

		int clipBottom = SoftwareCanvas.clipBottom;
		if (drawOffsetY + snipYf > clipBottom && !alpha) {
			int y = (drawOffsetY + snipYf) - clipBottom;
			snipYf -= y;
		}

		// Left/Right offsets
		int clipLeft = SoftwareCanvas.clipLeft;
		if (drawOffsetX < clipLeft && !alpha) {
			int x = clipLeft - drawOffsetX;
			snipXf -= x;
			start += x;
			offFrom += x;
			step += x;
			srcStep += x;
			drawOffsetX = clipLeft;
		}

		int clipRight = SoftwareCanvas.clipRight;
		if (drawOffsetX + snipXf > clipRight && !alpha) {
			int x = (drawOffsetX + snipXf) - clipRight;
			snipXf -= x;
			srcStep += x;
			step += x;
		}

		// With clipping off, the full size is drawn and only blitOpaque's destination bounds check
		// keeps writes inside the array.
		if (snipXf > 0 && snipYf > 0 || alpha) {
			blitOpaque(SoftwareCanvas.targetPixels, rasterData, start, offFrom, snipXf, snipYf, step, srcStep);
		}
	}

	public final void drawFaded(int x, int y, int alphaTransp) {
		if (!isReady()) {
			return;
		}
		drawTranslucent(x, y, stepFade(alphaTransp), false);
	}

	/**
	 * Uses the same clipping as drawOpaque, but blends through blendPixels with alpha as the
	 * weight out of 256. An alpha of 0 or less draws nothing.
	 */
	public final void drawTranslucent(int tx, int ty, int alpha, boolean ignoreClip) {
		if (alpha <= 0) {
			return;
		}
		if (!SoftwareCanvas.isRenderingOffscreen()) {
			if (rasterData == null || width <= 0 || height <= 0)
				return;
			int drawOffsetX = tx + offsetX;
			int drawOffsetY = ty + offsetY;
			BufferFactory.submit(new AlphaSpriteTile(this, drawOffsetX, drawOffsetY, alpha));
			return;
		}

		int drawOffsetX = tx + offsetX;
		int drawOffsetY = ty + offsetY;

		int stride = SoftwareCanvas.surfaceWidth;
		int offFrom = stride * drawOffsetY + drawOffsetX;
		int snipYf = height;
		int snipXf = width;

		int step = stride - snipXf;

		// Top/Bottom offsets
		int start = 0;
		int srcStep = 0;

		int clipTop = SoftwareCanvas.clipTop;
		if (drawOffsetY < clipTop && !ignoreClip) {
			int y = clipTop - drawOffsetY;
			snipYf -= y;
			start += y * snipXf;
			offFrom += y * stride;
			drawOffsetY = clipTop;
		}

		int clipBottom = SoftwareCanvas.clipBottom;
		if (drawOffsetY + snipYf > clipBottom && !ignoreClip) {
			int y = (drawOffsetY + snipYf) - clipBottom;
			snipYf -= y;
		}

		// Left/Right offsets
		int clipLeft = SoftwareCanvas.clipLeft;
		if (drawOffsetX < clipLeft && !ignoreClip) {
			int x = clipLeft - drawOffsetX;
			snipXf -= x;
			start += x;
			offFrom += x;
			step += x;
			srcStep += x;
			drawOffsetX = clipLeft;
		}

		int clipRight = SoftwareCanvas.clipRight;
		if (drawOffsetX + snipXf > clipRight && !ignoreClip) {
			int x = (drawOffsetX + snipXf) - clipRight;
			snipXf -= x;
			srcStep += x;
			step += x;
		}

		if (snipXf > 0 && snipYf > 0 || ignoreClip) {
			blendPixels(start, snipXf, SoftwareCanvas.targetPixels, rasterData, srcStep, snipYf, step, alpha,
					offFrom);
		}
	}

	/**
	 * Enables blending for this draw and restores the previous setting even if drawing throws.
	 */
	public final void drawSelected(int x, int y) {
		boolean blending = BufferFactory.setBlendEnabled(true);
		try {
			drawTransformed(x, y, 1f, 1f, 1.0f, 1.0f, 130, 0, true);
		} finally {
			BufferFactory.setBlendEnabled(blending);
		}
	}

	public final void drawScaled(float scale, float opacity, int x, int y, int alpha) {
		drawTransformed(x, y, 1f, 1f, scale, opacity, alpha, 0, false);
	}

	/**
	 * The tile path carries the anchor, scale, alpha, clamp mode and blend flag. The software path
	 * uses only alpha: 255 or more draws opaque, values between 0 and 255 draw faded, and 0 or
	 * less draws nothing.
	 */
	public final void drawTransformed(
			int x, int y, float anchorX, float anchorY,
			float scaleX, float scaleY, int alpha, int clampMode, boolean blend) {
		if (!isReady()) {
			return;
		}
		if (!SoftwareCanvas.isRenderingOffscreen()) {
			if (rasterData == null || width <= 0 || height <= 0) {
				return;
			}
			BufferFactory.submit(new ObmedexSpriteTile(
					this, x + offsetX, y + offsetY,
					anchorX, anchorY, scaleX, scaleY,
					alpha, clampMode, blend));
			return;
		}
		if (alpha >= 255) {
			drawOpaque(x, y, false);
		} else if (alpha > 0) {
			drawFaded(x, y, alpha);
		}
	}

	/**
	 * Ends the current request and schedules the next one. retryCount stops growing at 7, so the
	 * delay is 500 ms times 2^(count - 1), capped at 30 s. That gives 500, 1000, 2000 and so on up
	 * to 16000 ms, then 30000 ms from the seventh retry.
	 */
	public final synchronized void onRetry(long id) {
		if (!isCurrentRequest(id)) {
			return;
		}
		loading = false;
		if (retryCount <= 6) {
			retryCount++;
		}
		long delay = Math.min(30_000L, 500L << (retryCount - 1));
		retryAt = System.nanoTime() + delay * 1_000_000L;
		if (retryCount == 1) {
			System.out.println("[WidgetSprite] retry name=" + name);
		}
	}

	/**
	 * Fills every pixel with the opaque form of rgb; it only acts on ready sprites that already
	 * have pixels.
	 */
	public final synchronized void fill(int rgb) {
		if (!ready || rasterData == null) {
			return;
		}

		Arrays.fill(rasterData, 0xff000000 | (rgb & 0x00ffffff));
		markDirty();
	}

	/**
	 * Returns the decoded raster as a cached texture, or null when there is
	 * no raster or it cannot be uploaded.
	 */
	public final GlyphImage toTexture() {
		// Locks are taken in the order factoryLock, then cacheLock.
		synchronized (BufferFactory.factoryLock) {
			if (rasterData == null) {
				return null;
			}

			synchronized (BufferFactory.cacheLock) {
				// A pending markDirty is consumed here, and flushSprite runs before the cache
				// lookup so a changed raster is not served from the old texture.
				if (BufferFactory.dirtyMap.remove(this) != null) {
					BufferFactory.flushSprite(this);
				}
				GlyphImage cached = (GlyphImage) BufferFactory.textureCache.get(this);
				if (cached != null) {
					return cached;
				}
				// Picks width by height when it matches the raster length, otherwise the source
				// size, otherwise 0 by 0, which is reported as a failure below.
				SpriteSize size = width > 0
						&& height > 0
						&& (long) width * height == rasterData.length
								? new SpriteSize(width, height)
								: sourceWidth > 0
										&& sourceHeight > 0
										&& (long) sourceWidth * sourceHeight == rasterData.length
												? new SpriteSize(sourceWidth, sourceHeight)
												: new SpriteSize(0, 0);
				int count = rasterData.length;
				int atlasWidth = size.width;
				int atlasHeight = size.height;
				long pixelCount = (long) atlasWidth * atlasHeight;
				long atlasBytes = pixelCount * 4L;
				if (atlasWidth <= 0 || atlasHeight <= 0
						|| pixelCount <= 0
						|| pixelCount != count
						|| atlasBytes > Integer.MAX_VALUE) {
					BufferFactory.reportFailure(this, atlasWidth, atlasHeight,
							pixelCount, atlasBytes, null);
					return null;
				}
				PixelBuffer dat = null;
				try {
					dat = new PixelBuffer(atlasWidth, atlasHeight, 7);
					dat.setBlendMode(1);

					IntBuffer base = dat.getBuffer().asIntBuffer();

					for (int i = 0; i < count; i++) {
						base.put(BufferFactory.toTexel(rasterData[i], keepAlpha));
					}

					// scaled, set by drawFit, selects the smoothed texture and its wrap settings.
					boolean smooth = scaled;
					GlTexture tex = BufferFactory.createTexture(
							dat,
							2,
							smooth);

					if (tex == null) {
						return null;
					}
					tex.setWrap(smooth ? 7 : 1, smooth ? 2 : 1);
					BufferFactory.textureCache.put(this, tex);
					return tex;
				} catch (RuntimeException failure) {
					BufferFactory.reportFailure(this, size.width, size.height,
							pixelCount, atlasBytes, failure);
					return null;
				} finally {
					if (dat != null)
						dat.dispose();
				}
			}
		}
	}

	/**
	 * Records the sprite in dirtyMap for toTexture and submits an eviction tile for the sprite.
	 */
	public final void markDirty() {
		synchronized (BufferFactory.cacheLock) {
			BufferFactory.dirtyMap.put(this, Boolean.TRUE);
		}
		BufferFactory.submit(new SpriteEvictTile(this));
	}

	public final boolean hasPixels() {
		return decoded || rasterData != null;
	}

	/**
	 * Raises each channel of non-zero pixels to at least 1 and drops alpha. Example: opaque black
	 * 0xFF000000 becomes 0x010101, so it is no longer 0 and is not skipped by the blits.
	 */
	public final void clampChannels() {
		for (int i = 0; i < rasterData.length; i++) {
			int color = rasterData[i];
			if (color == 0) {
				continue;
			}
			int r = (color >> 16) & 0xFF;
			r = r < 1 ? 1 : (r > 255 ? 255 : r);
			int g = (color >> 8) & 0xFF;
			g = g < 1 ? 1 : (g > 255 ? 255 : g);
			int b = color & 0xFF;
			b = b < 1 ? 1 : (b > 255 ? 255 : b);
			rasterData[i] = (r << 16) + (g << 8) + b;
		}
		markDirty();
	}
}
