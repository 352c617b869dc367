/*
 * Builds a detached scene for one map page and its neighbours, for use as a background Callable.
 * call() splits the page key into coordinates and checks that the session still caches the region
 * version. It loads terrain archives for the surrounding 3x3 block, and object archives only for
 * the centre page. It then validates the keys and paints the terrain into a new MapRegionLoader,
 * places the centre page's objects and completes the loader. Any failed check or missing archive
 * yields null.
 */
package app.loader;

import app.journal.GameClient;
import app.journal.ModelData;
import app.render.Entity;
import app.render2.Camera;
import app.render2.SceneObjectManager;
import app.scene.MapRegionLoader;
import app.loop.TextureRaster;
import terrain.cache.AssetStore;

import com.alrevia.obmedex.client.model.definition.LocDefinition;
import com.alrevia.obmedex.client.render.terrain.MeshSlot;

import java.util.Arrays;
import java.util.concurrent.Callable;

public final class MapPageLoader implements Callable {
	public final OnDemandFetcher cache;
	public final int pageKey;
	public final MapRegion region;
	public final AssetStore reader;

	public MapPageLoader(OnDemandFetcher cache, int pageKey, MapRegion region, AssetStore reader) {
		this.cache = cache;
		this.pageKey = pageKey;
		this.region = region;
		this.reader = reader;
	}

	@Override
	public final Object call() {
		OnDemandFetcher session = cache;
		// The page key packs x in the high byte and z in the low 8 bits, so key 0x1234 gives pcx
		// 18 and pcz 52.
		int pcx = pageKey >> 8;
		int pcz = pageKey & 255;
		MapRegion region = this.region;
		int version = region.version;
		// The same condition is checked again inside the loop and after it, so a change while
		// loading abandons the work and returns null.
		if (!session.regionQueued(pageKey, version) || OnDemandFetcher.usedMemory() < OnDemandFetcher.memoryLimit()) {
			return null;
		}
		// The cursor records which version the map cache and byte count belong to, so a new
		// version clears both before loading.
		if (session.cursor != version) {
			session.mapCache.clear();
			session.cachedBytes = 0;
			session.cursor = version;
		}
		// A 3x3 block holds at most nine pages. Fewer are filled at the grid edge because the
		// ranges are clamped to 0..255.
		int[] keys = new int[9];
		byte[][] terrain = new byte[9][];
		byte[][] objects = new byte[9][];
		int count = 0;
		boolean complete = true;
		int x = Math.max(0, pcx - 1);
		int maxX = Math.min(255, pcx + 1);
		while (x <= maxX) {
			int z = Math.max(0, pcz - 1);
			int maxZ = Math.min(255, pcz + 1);
			while (z <= maxZ) {
				if (!session.regionQueued(pageKey, version)) {
					return null;
				}
				keys[count] = x << 8 | z;
				int terrainFile = session.lookupFileIndex(0, z, x);
				byte[] tr = terrain[count] = session.loadMapArchive(terrainFile, reader);
				// The flag stays true only if each lookup either found no file (a negative index)
				// or loaded its data. An existing file that fails to load makes the whole call
				// return null.
				complete &= terrainFile < 0 || tr != null;
				// Only the centre page gets objects, so the neighbours' slots in objects stay
				// null.
				if (x == pcx && z == pcz) {
					int objFile = session.lookupFileIndex(1, z, x);
					byte[] ob = objects[count] = session.loadMapArchive(objFile, reader);
					complete &= objFile < 0 || ob != null;
				}
				count++;
				z++;
			}
			x++;
		}
		if (!complete || !session.regionQueued(pageKey, version) || OnDemandFetcher.usedMemory() < OnDemandFetcher.memoryLimit()) {
			return null;
		}
		// Trims the arrays to the entries actually filled. For example, the page at (0,0) yields
		// four.
		int[] ids = Arrays.copyOf(keys, count);
		byte[][] trc = Arrays.copyOf(terrain, count);
		byte[][] obc = Arrays.copyOf(objects, count);
		MapRegionLoader loader = null;
		if (pcx >= 0 && pcx <= 255 && pcz >= 0 && pcz <= 255 && ids != null && trc != null && obc != null && ids.length == trc.length && ids.length == obc.length && ids.length <= 9) {
			int target = pcx << 8 | pcz;
			int focusIndex = -1;
			int seen = 0;
			for (int i = 0; i < ids.length; i++) {
				int key = ids[i];
				int cx = (key >> 8) - pcx;
				int cz = (key & 255) - pcz;
				if (key < 0 || key > 65535 || Math.abs(cx) > 1 || Math.abs(cz) > 1) {
					focusIndex = -1;
					break;
				}
				// each neighbour of the 3x3 block may appear only once
				int mask = 1 << (cx + 1) * 3 + cz + 1;
				// The bit index (cx+1)*3+(cz+1) runs from 0 to 8. For example, cx=1 and cz=0 set
				// bit 7, so a repeated key finds its bit already set and cancels the build.
				if ((seen & mask) != 0) {
					focusIndex = -1;
					break;
				}
				seen |= mask;
				if (key == target) {
					focusIndex = i;
				}
			}
			// Nothing is built unless every key was valid and the centre page's terrain exists.
			if (focusIndex >= 0 && trc[focusIndex] != null) {
				// Build a detached scene for the focused page and its neighbours.
				int originX = (pcx * 64) - 16;
				int originZ = (pcz * 64) - 16;
				int[][][] heights = new int[5][105][105];
				byte[][][] flags = new byte[5][104][104];
				Camera queue = new Camera(heights, flags, originX, originZ, false, true, false);
				// The constructor must yield a scene that is neither attached nor pooled, or the
				// call fails with an exception.
				if (queue.attached || queue.pooled) {
					throw new IllegalStateException("Visual map pages require a detached normal scene");
				}
				queue.detached = true;
				queue.meshSlots = new MeshSlot();
				// The scene's context fields are filled from shared holders before anything is
				// painted into it.
				queue.locDefinitions = LocDefinition.threadDefinitions.get();
				queue.modelIds = ModelData.nextId.get();
				queue.byteDigests = GameClient.instance;
				queue.enabled = SceneObjectManager.enabled;
				queue.renderConfig = TextureRaster.colorTable;
				SceneObjectManager manager = new SceneObjectManager(flags, heights);
				Entity[] entities = new Entity[4];
				for (int i = 0; i < 4; i++) {
					entities[i] = new Entity();
				}
				loader = new MapRegionLoader(manager, queue, entities);
				// Derived from the origin in steps of 8 tiles plus 6. For example, originX 3184
				// gives 404. markMissingMaps receives only the z value.
				int cx = (originX / 8) + 6;
				int cz = (originZ / 8) + 6;
				loader.paintMaps(trc, ids, originX, originZ, cx, cz);
				loader.markMissingMaps(trc, ids, originX, originZ, cz);
				loader.refresh();
				// Terrain is painted, gaps are marked and the loader is refreshed before the scene
				// gets its water cells and objects are placed.
				queue.water.rebuildCells(queue);
				if (obc[focusIndex] != null) {
					((int[]) LocDefinition.scratchCounter.get())[0] = 0;
					manager.placeTileObjects(16, entities, 16, queue, obc[focusIndex], false);
				}
			}
		}
		if (loader != null) {
			loader.complete();
		}
		return loader;
	}
}
