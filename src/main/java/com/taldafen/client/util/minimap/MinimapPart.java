/*
 * Builds a 512x512 minimap sprite for the area around one region coordinate. The constructor asks
 * the fetcher for two files per surrounding map square; dataArrival stores each buffer by ID. Once
 * the arrival count reaches the request count, render submits a background task that loads terrain
 * and objects into static ground arrays and paints the sprite. Those arrays, the object manager,
 * world controller and clippings are static, so every instance shares them and loads run under the
 * Client.instance lock. destroy drops the buffers and returns the sprite's GPU hash.
 */
package com.taldafen.client.util.minimap;

import com.taldafen.client.io.cache.OnDemandData;
import com.taldafen.client.io.cache.OnDemandFetcher;
import com.taldafen.client.model.Client;
import com.taldafen.client.model.Model;
import com.taldafen.client.model.ground.Clipping;
import com.taldafen.client.model.image.Sprite;
import com.taldafen.client.proc.ObjectManager;
import com.taldafen.client.proc.WorldController;
import com.taldafen.client.signlink;

public class MinimapPart {

	/**
	 * Static, so each constructor resets it for every instance.
	 */
	private static boolean debug;

	/**
	 * Parallel to xyArray: slot i holds buffers for map square xyArray[i], mapBytes1 fed to
	 * loadRegion and mapBytes2 to placeRegionObjects.
	 */
	private byte[][] mapBytes1;
	private byte[][] mapBytes2;
	/**
	 * Packs each map square as (x << 8) + y.
	 */
	private int[] xyArray;
	private int[] mapIndeces2;
	private int[] mapIndeces3;

	private Sprite sprite = null;
	private int zoom = 100;

	private int arrivalsNow = 0;
	private int arrivalsRequired = 0;

	// 0 = no data
	// 1 = generating
	// 2 = ready
	private int spriteStatus = 0;

	private final Client c;
	private final long hash;
	private final MinimapLoader loader;
	private final int mapRegionX;
	private final int mapRegionY;

	/**
	 * Tile origin of the loaded area, e.g. mapRegionX 400 gives (400 - 6) * 8 = 3152.
	 */
	private final int baseX;
	private final int baseY;

	public int getMapRegionX() {
		return mapRegionX;
	}

	public int getMapRegionY() {
		return mapRegionY;
	}

	private static byte[][][] byteGroundArray = new byte[4][104][104];
	/**
	 * One larger than the byte grid in each direction, so heights have an extra row and column
	 * past the 104 tiles.
	 */
	private static int[][][] pixelHeightGroundArray = new int[4][105][105];

	private static ObjectManager objectManager = new ObjectManager(byteGroundArray, pixelHeightGroundArray);
	private static WorldController worldController = new WorldController(pixelHeightGroundArray);
	private static Clipping[] clippings;
	static {
		clippings = new Clipping[4];
		for (int j = 0; j < 4; j++) {
			clippings[j] = new Clipping(j);
		}
	}

	public MinimapPart(Client c, long hash, int mapRegionX, int mapRegionY, MinimapLoader loader) {
		debug = false;
		if (debug) {
			System.out.println("[MinimapPart]: init: " + mapRegionX + "/" + mapRegionY);
		}
		this.c = c;
		this.hash = hash;

		this.loader = loader;
		this.mapRegionX = mapRegionX;
		this.mapRegionY = mapRegionY;

		baseX = (mapRegionX - 6) * 8;
		baseY = (mapRegionY - 6) * 8;

		request(c.onDemandFetcher);
	}

	/**
	 * Returns 0 when no sprite was ever built.
	 */
	public long destroy() {
		long gpuHash = 0;
		mapBytes1 = null;
		mapBytes2 = null;
		mapIndeces2 = null;
		mapIndeces3 = null;
		xyArray = null;
		if (sprite != null) {
			gpuHash = sprite.gpuHash;
			sprite.myPixels = null;
		}
		sprite = null;
		return gpuHash;
	}

	/**
	 * Zeroes bytes only within 104 but heights through 104 inclusive, then rebuilds the manager
	 * and controller over the same static arrays.
	 */
	private void clearGround() {
		for (int h = 0; h < 4; h++) {
			for (int x = 0; x <= 104; x++) {
				for (int y = 0; y <= 104; y++) {
					if (x < 104 && y < 104) {
						byteGroundArray[h][x][y] = 0;
					}
					pixelHeightGroundArray[h][x][y] = 0;
				}
			}
		}

		worldController.initToReload2();
		objectManager = new ObjectManager(byteGroundArray, pixelHeightGroundArray);
		worldController = new WorldController(pixelHeightGroundArray);
	}

	/**
	 * Calls that match no ID still increment arrivalsNow. A null buffer resets that slot's ID to
	 * -1.
	 */
	public void dataArrival(OnDemandData onDemandData, boolean isDumper) {
		if (mapBytes1 == null)
			return;
		arrivalsNow++;
		// Stops at the first slot whose either ID matches.
		for (int i = 0; i < mapBytes1.length; i++) {
			if (mapIndeces2[i] == onDemandData.ID) {
				mapBytes1[i] = onDemandData.buffer;
				if (onDemandData.buffer == null) {
					mapIndeces2[i] = -1;
				}
				break;
			}
			if (mapIndeces3[i] == onDemandData.ID) {
				mapBytes2[i] = onDemandData.buffer;
				if (onDemandData.buffer == null) {
					mapIndeces3[i] = -1;
				}
				break;
			}
		}
		// In dumper mode the load runs here as soon as the last file arrives, instead of waiting
		// for render.
		if (isDumper && arrivalsNow == arrivalsRequired) {
			Client.baseX = (mapRegionX - 6) * 8;
			Client.baseY = (mapRegionY - 6) * 8;
			clearGround();
			loadMap(isDumper);
		}
	}

	private void loadMap(boolean isDumper) {
		if (mapBytes1 == null)
			return;
		int len = mapBytes1.length;
		for (int index = 0; index < len; index++) {
			// Offset of the square inside the loaded area, e.g. square x 50 with baseX 3152 gives
			// 3200 - 3152 = 48.
			int tx = (xyArray[index] >> 8) * 64 - baseX;
			int ty = (xyArray[index] & 0xff) * 64 - baseY;
			byte abyte[] = mapBytes1[index];
			if (abyte != null) {
				objectManager.loadRegion(abyte, ty, tx, (mapRegionX - 6) * 8, (mapRegionY - 6) * 8, clippings);
			}
		}
		// Dumper mode stops after terrain and floor data, placing no objects.
		if (isDumper) {
			objectManager.prepareFloorData(clippings, worldController);
			return;
		}
		for (int j = 0; j < len; j++) {
			int tx = (xyArray[j] >> 8) * 64 - baseX;
			int ty = (xyArray[j] & 0xff) * 64 - baseY;
			byte abyte[] = mapBytes1[j];
			// Squares lacking a terrain buffer go to method174 over 64x64 tiles, only while
			// mapRegionY is below 800.
			if (abyte == null && mapRegionY < 800) {
				objectManager.method174(ty, 64, 64, tx);
			}
		}
		for (int i = 0; i < len; i++) {
			byte abyte1[] = mapBytes2[i];
			if (abyte1 != null) {
				int tx = (xyArray[i] >> 8) * 64 - baseX;
				int ty = (xyArray[i] & 0xff) * 64 - baseY;
				objectManager.placeRegionObjects(tx, clippings, ty, worldController, abyte1, Model.DEFAULT_POOL, false,
						true);
			}
		}
		objectManager.prepareMap(worldController, clippings);
		if (!isDumper) {
			objectManager.prepareFloorData(clippings, worldController);
		}
	}

	public void render(int x, int y, int zoom) {
		this.zoom = zoom;
		if (sprite != null && spriteStatus == 2) {
			// A negative UID marks a freshly built sprite: it is drawn once as built, then flipped
			// positive. Later draws size it by zoom, e.g. zoom 150 gives 768.
			if (sprite.UID < 0) {
				sprite.drawSprite(x, y, true);
				sprite.UID *= -1;
			} else {
				int size = (512 * zoom) / 100;
				sprite.maxWidth = size;
				sprite.maxHeight = size;
				sprite.myPixels = null;
				sprite.drawSprite(x, y, true);
			}
		} else if (arrivalsNow == arrivalsRequired && spriteStatus == 0) {
			spriteStatus = 1;
			signlink.soundpool.submit(new Runnable() {
				@Override
				public void run() {
					try {
						// The lock serialises use of the shared static ground state.
						synchronized (Client.instance) {
							clearGround();
							loadMap(false);
							prepareSprite();
							spriteStatus = 2;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	private long spriteHash() {
		return Client.stringToLong("minimap-" + mapRegionX + "-" + mapRegionY);
	}

	private void drawFloor(final int height1, final int[] pixels, final int size) {
		for (int y = 0; y < 104; y++) {
			// Rows are written bottom-up, so y = 0 lands in the last row block; each tile spans 4
			// pixels across.
			int idx = ((103 - y) * size * 4) + 24624;
			for (int x = 0; x < 104; x++) {
				// Draws this plane's tile unless bits 8 or 16 are set, and the plane above where
				// its bit 8 is set.
				if ((byteGroundArray[height1][x][y] & 24) == 0) {
					worldController.calcMinimapHD(pixels, idx, height1, x, y, size);
				}
				if (height1 < 3 && (byteGroundArray[height1 + 1][x][y] & 8) != 0) {
					worldController.calcMinimapHD(pixels, idx, height1 + 1, x, y, size);
				}
				idx += 4;
			}
		}
	}

	private void prepareSprite() {
		final int height = Client.plane;
		// The sprite is built once; later calls leave it unchanged.
		if (sprite == null) {
			sprite = new Sprite(512, 512);
			sprite.method343();
			sprite.UID = spriteHash();

			if (sprite.UID > 0) {
				sprite.UID *= -1;
			}
			final int[] pixels = sprite.myPixels;
			// Other planes are painted first so the current plane, drawn last, overwrites them.
			for (int height2 = 0; height2 < 4; height2++) {
				if (height2 != height) {
					drawFloor(height2, pixels, 512);
				}
			}
			drawFloor(height, pixels, 512);
			final int height3 = height;

			for (int mapObjY = 0; mapObjY < 104; mapObjY++) {
				for (int mapObjX = 0; mapObjX < 104; mapObjX++) {
					if ((byteGroundArray[height3][mapObjX][mapObjY] & 24) == 0) {
						c.drawMinimapExtras(worldController, sprite.myPixels, mapObjY,
								15658734, mapObjX, 15597568, height3, 512, false);
					}
					if (height3 < 3 && (byteGroundArray[height3 + 1][mapObjX][mapObjY] & 8) != 0) {
						c.drawMinimapExtras(worldController, sprite.myPixels, mapObjY,
								15658734, mapObjX, 15597568, height3 + 1, 512, false);
					}
				}

			}
		}
	}

	public void request(OnDemandFetcher onDemandFetcher) {
		mapBytes1 = null;
		int idx = 0;
		// Counts squares in range, e.g. mapRegionX 400 spans 394/8 = 49 to 406/8 = 50, two
		// columns.
		for (int mapX = (mapRegionX - 6) / 8; mapX <= (mapRegionX + 6) / 8; mapX++) {
			for (int mapY = (mapRegionY - 6) / 8; mapY <= (mapRegionY + 6) / 8; mapY++) {
				idx++;
			}
		}
		mapBytes1 = new byte[idx][];
		mapBytes2 = new byte[idx][];
		xyArray = new int[idx];
		mapIndeces2 = new int[idx];
		mapIndeces3 = new int[idx];
		idx = 0;
		for (int mapX = (mapRegionX - 6) / 8; mapX <= (mapRegionX + 6) / 8; mapX++) {
			for (int mapY = (mapRegionY - 6) / 8; mapY <= (mapRegionY + 6) / 8; mapY++) {
				xyArray[idx] = (mapX << 8) + mapY;
				// An ID of -1 means no file; each real ID is registered with the loader,
				// requested, and counted in arrivalsRequired.
				int l1 = onDemandFetcher.getOtherMapIndexes(0, mapY, mapX);
				mapIndeces2[idx] = l1;
				if (l1 != -1) {
					loader.addMap(l1, this);
					onDemandFetcher.addRequest(3, l1, true);
					arrivalsRequired++;
				}
				l1 = onDemandFetcher.getOtherMapIndexes(1, mapY, mapX);
				mapIndeces3[idx] = l1;
				if (l1 != -1) {
					loader.addMap(l1, this);
					onDemandFetcher.addRequest(3, l1, true);
					arrivalsRequired++;
				}
				idx++;
			}
		}
	}

	public long getHash() {
		return hash;
	}

}
