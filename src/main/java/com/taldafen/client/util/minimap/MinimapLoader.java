/*
 * Shows a scrollable, zoomable world map built from MinimapPart tiles held in a hash-keyed map.
 * process() creates parts for grid cells in view. renderMap() draws the parts that are still in
 * view and destroys the rest, passing their sprite ids to GraphicsDisplay to be cleared.
 * dataArrival() hands loaded cache data to parts registered through addMap. The offsets dx/dy and
 * the zoom percentage, changed by mouseMove and setZoom, drive every world-to-screen conversion,
 * and both part collections are accessed under the lock on maps. A dumper instance instead queues
 * a fixed grid up front, skips rendering and processing, and counts data arrivals to report
 * completion.
 */
package com.taldafen.client.util.minimap;

import com.taldafen.client.io.cache.OnDemandData;
import com.taldafen.client.model.Client;
import com.taldafen.client.model.boxes.DecoratedHoverBox;
import com.taldafen.client.view.opengl.GraphicsDisplay;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class MinimapLoader {

	/**
	 * Keyed by hash(px, py) of each part's grid position. Its monitor also guards idToMap.
	 */
	private Map<Long, MinimapPart> maps = new HashMap<>();
	/**
	 * Parts waiting for cache data, keyed by request id. An id's list is removed after its first
	 * arrival, so later data for that id reaches no part unless it is registered again.
	 */
	private Map<Integer, List<MinimapPart>> idToMap = new HashMap<>();
	private List<MinimapPart> toRemove = new LinkedList<>();
	private List<Long> toDelete = new LinkedList<>();
	private boolean loaded = false;

	/**
	 * Percentage scale where 100 is unscaled; setZoom keeps it between 50 and 200.
	 */
	private int zoom = 100;
	private int totalDumpingRequests = 0;
	private boolean active = true;
	private int w, h, x, y;
	private final Client c;
	private final boolean isDumper;
	private int mapRegionX, mapRegionY, dx, dy;
	private int currentDumpingRequests;

	/**
	 * Packs x into the upper bits and y into the low 16 bits, using int arithmetic before widening
	 * to long. For example, x=2, y=3 gives 2*65536+3 = 131075.
	 */
	private long hash(int x, int y) {
		return (((x) << 16) + ((y) << 0));
	}

	/**
	 * Several parts may register for the same id; all of them receive the same data when it
	 * arrives.
	 */
	public void addMap(int id, MinimapPart map) {
		synchronized (maps) {
			List<MinimapPart> list = idToMap.get(id);
			if (list == null) {
				list = new LinkedList<>();
				idToMap.put(id, list);
			}
			list.add(map);
		}
	}

	public void setRaster(int x, int y, int w, int h) {
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
	}

	/**
	 * Divides the drag by zoom so the map follows the pointer at any scale. At zoom 200, a
	 * 10-pixel move adds 5 to the offset.
	 */
	public void mouseMove(int x, int y) {
		this.dx += zoomed2(x);
		this.dy += zoomed2(y);
	}

	/**
	 * Converts the player position (shifted right by 7 and added to base) to a world tile, then to
	 * a grid unit with the same >>3 and -6 used by w2mX. It then backs off 12 and 22 units so the
	 * player lands inside the screen. For example, world x 3200 gives 394, then 382, then dx =
	 * 382*32 = 12224.
	 */
	public MinimapLoader(Client c) {
		this.c = c;
		this.isDumper = false;
		int x = Client.baseX + ((Client.myPlayer.x - 6) >> 7);
		int y = Client.baseY + ((Client.myPlayer.y - 6) >> 7);
		this.mapRegionX = (x >> 3) - 6;
		this.mapRegionY = (y >> 3) - 6;
		this.mapRegionX -= 12;
		this.mapRegionY -= 22;
		this.dx = this.mapRegionX * 32;
		this.dy = this.mapRegionY * 32;
		setRaster(0, 0, Client.clientWidth, Client.clientHeight);
	}

	public int getTotalDumpingRequests() {
		return totalDumpingRequests;
	}

	public int getCurrentDumpingRequests() {
		return currentDumpingRequests;
	}

	/**
	 * Requests one part per 96 world units over x 0..6000 and y 0..14000, which is every 12th grid
	 * unit. That gives 63 x values and 146 y values, so totalDumpingRequests ends at 9198.
	 */
	public MinimapLoader(Client c, boolean isDumper) {
		this.c = c;
		this.isDumper = isDumper;
		this.mapRegionX = 0;
		this.mapRegionY = 0;
		this.dy = this.dx = 0;
		totalDumpingRequests = 0;
		for (int x = 0; x <= 3000 * 2; x += 96) {
			for (int y = 0; y <= 7000 * 2; y += 96) {
				synchronized (maps) {
					int px = (x >> 3) - 6, py = (y >> 3) - 6;
					long hash = hash(px, py);
					if (this.maps.get(hash) == null) {
						this.maps.put(hash, new MinimapPart(c, hash, px, py, this));
						totalDumpingRequests++;
					}
				}
			}
		}
	}

	/**
	 * Only clears the active flag. destroy() refuses to release anything until this has been
	 * called.
	 */
	public void close() {
		this.active = false;
	}

	/**
	 * Returns false while active. Otherwise it snapshots all parts and empties maps, destroys each
	 * part, and collects every nonzero sprite id returned. Those sprites are then cleared in a
	 * single GraphicsDisplay call.
	 */
	public boolean destroy() {
		if (this.active) {
			return false;
		}
		synchronized (maps) {
			for (Map.Entry<Long, MinimapPart> e : this.maps.entrySet()) {
				toRemove.add(e.getValue());
			}
			maps.clear();
			for (MinimapPart map : toRemove) {
				long uid = map.destroy();
				if (uid != 0) {
					toDelete.add(uid);
				}
				maps.remove(map.getHash());
			}
			toRemove.clear();

			if (toDelete.size() > 0) {
				GraphicsDisplay.getInstance().glClearSprites(this.toDelete);
				toDelete.clear();
			}
		}
		return true;
	}

	/**
	 * In dumper mode each delivered id counts once. The dump is announced and finished only when
	 * the count reaches exactly 4456.
	 */
	public void dataArrival(OnDemandData data) {
		synchronized (maps) {
			List<MinimapPart> mapParts = idToMap.get(data.ID);
			if (mapParts != null) {
				for (MinimapPart mapPart : mapParts) {
					mapPart.dataArrival(data, isDumper);
				}
				if (isDumper) {
					currentDumpingRequests++;
					if (currentDumpingRequests == 4456) {
						c.pushMessage("[MapDumper]: finished.");
						Client.finishObjectDump();
					}
				}
				idToMap.remove(data.ID);
			}
		}
	}

	/**
	 * Accepts points within size pixels outside the w×h area. A negative size shrinks the area
	 * instead, so -300 treats the marker as visible only when it is at least 300 pixels inside
	 * every edge.
	 */
	private boolean visible(int x, int y, int size) {
		return x >= -size && y >= -size && x - size <= w && y - size <= h;
	}

	/**
	 * Scales the point by zoom, then allows half a part (512 at zoom 100) beyond the top-left
	 * edge. When not adding, a further deadzone of 1024 (scaled) applies on every side. For the
	 * same input, anything that passes the adding test also passes the wider one, which leaves a
	 * margin before parts are dropped.
	 */
	private boolean visible(int x, int y, boolean adding) {
		x = (zoom * x) / 100;
		y = (zoom * y) / 100;
		int deadzone = adding ? 0 : (zoom * 1024) / 100;
		return x >= -(zoom * 512) / 100 - deadzone && y >= -(zoom * 512) / 100 - deadzone && x - deadzone <= w
				&& y - deadzone <= h;
	}

	private int convX(int x) {
		return (x * 32) - this.dx;
	}

	/**
	 * Flips the axis so that larger world y appears higher on screen, measured down from 1080. For
	 * example, y*32 - dy = 100 gives screen y 980.
	 */
	private int convY(int y) {
		return 1080- ((y * 32) - this.dy);
	}

	/**
	 * For x=3200: rx=394, and the in-region offset is 3200-(345<<3) = 440, so the result is 12608
	 * - dx + 440 at zoom 100.
	 */
	public int w2mX(int x) {
		int rx = (x >> 3) - 6;
		return convX(rx) + (x - ((rx - 49) << 3));
	}

	/**
	 * For y=3200: ry=394, and the offset is 3200-(395<<3) = 40, so the result is 1080 - (12608 -
	 * dy) + 40 at zoom 100.
	 */
	public int w2mY(int y) {
		int ry = (y >> 3) - 6;
		return convY(ry) + (y - ((ry+1) << 3));
	}

	/**
	 * Maps a screen point back to world coordinates for the teleport entry, using a quarter of the
	 * offset plus the zoom-corrected pointer and a fixed correction.
	 */
	public int m2wX(int x) {
		return (this.dx / 4) + zoomed2(x/4) - 62;
	}

	public int m2wY(int y) {
		return (this.dy / 4) - zoomed2(y / 4)+336;
	}

	/**
	 * Type 2 adds a teleport menu entry carrying action 515 and the world coordinates, but only
	 * while developer info is shown. Any type other than 2 has no effect.
	 */
	public void click(int x, int y, int type) {
		if (type == 0) {
			return;
		}
		if (type == 2) {
			if (!Client.showDeveloperInfos) {
				return;
			}
			// teleport here option
			int px = m2wX(x), py = m2wY(y);
			c.addToRightclickMenu("Teleport to @lre@" + px + "@whi@/@lre@" + py,
					515, px, py);
		}
	}

	/**
	 * The order matters: map parts are drawn first and the drawing area is reset, then the marker,
	 * labels and help text are drawn on top. The GL scene is flushed last when VBO rendering is
	 * on.
	 */
	public void render() {
		if (isDumper) {
			return;
		}
		renderMap();
		c.gameScreenProducer.initDrawingArea();
		renderMyMarker();
		renderAreaNames();
		renderDescription();
		if (GraphicsDisplay.enabled && GraphicsDisplay.vboRendering) {
			GraphicsDisplay.getInstance().renderScene();
		}
	}

	private void renderDescription() {
		int myx = Client.clientWidth / 2;
		c.hoverBoxesAdd.add(new DecoratedHoverBox(myx, 4,
				"World Map\nUse the arrow keys or drag the middle mouse button to navigate.\nZoom with the mouse wheel or page up/down buttons.\n",
				true, true));
	}

	/**
	 * For example, zoom 150 and v=100 give 150. Integer division truncates.
	 */
	private int zoomed(int v) {
		return (zoom * v) / 100;
	}

	/**
	 * This is the inverse of zoomed: v=150 at zoom 150 gives 100.
	 */
	private int zoomed2(int v) {
		return (v * 100) / zoom;
	}

	/**
	 * Out-of-view parts are collected during the loop and removed afterwards. Removing entries
	 * while iterating the entry set would throw ConcurrentModificationException.
	 */
	private void renderMap() {
		synchronized (maps) {
			for (Map.Entry<Long, MinimapPart> e : this.maps.entrySet()) {
				MinimapPart map = e.getValue();
				int x = (convX(map.getMapRegionX()) * zoom) / 100;
				int y = (convY(map.getMapRegionY()) * zoom) / 100;
				if (visible(x, y, false)) {
					map.render(x, y, zoom);
					continue;
				}
				toRemove.add(map);
			}
			for (MinimapPart map : toRemove) {
				long uid = map.destroy();
				if (uid != 0) {
					toDelete.add(uid);
				}
				maps.remove(map.getHash());
			}
			toRemove.clear();

			if (toDelete.size() > 0) {
				GraphicsDisplay.getInstance().glClearSprites(this.toDelete);
				toDelete.clear();
			}
		}
	}

	private void renderAreaNames() {
		for (MinimapArea area : MinimapAreas.areas) {
			if (area.getType() == 2)
				continue;
			int x = zoomed(w2mX(area.getX()));
			int y = zoomed(w2mY(area.getY()));
			// A size of 0 means the label's anchor must lie within the w×h area itself.
			if (!visible(x, y, 0)) {
				continue;
			}
			String[] split = area.getName().split("/");
			for (String part : split) {
				c.b12Text.drawTextShadowCenter(part, x, 16777215, y);
				y += 14;
			}
		}
	}

	/**
	 * The marker blinks, drawn during 15 of every 30 loop cycles.
	 */
	private void renderMyMarker() {
		int myx = zoomed(w2mX((Client.baseX + ((Client.myPlayer.x - 6) >> 7))));
		int myy = zoomed(w2mY((Client.baseY + ((Client.myPlayer.y - 6) >> 7))));
		if (visible(myx, myy, -300)) {
			if (Client.loopCycle % 30 < 15) {
				c.headIconsHint[0].setRotation(0);
				c.headIconsHint[0].drawSprite(myx, myy);
			}
		} else {
			// off screen: clamp the marker to the edge and rotate it towards the player
			int offsetX = Client.clientWidth / 2 - myx;
			int offsetY = Client.clientHeight / 2 - myy;

			int maxx = Client.clientWidth - 300;
			int maxy = Client.clientHeight - 195;
			int clampedX = myx;
			int clampedY = myy;
			if (myx < 32) {
				clampedX = 32;
			} else if (myx > maxx) {
				clampedX = maxx;
			}
			if (myy < 32) {
				clampedY = 32;
			} else if (myy > maxy) {
				clampedY = maxy;
			}
			// This is how far the player lies beyond the clamp. atan2(dx, dy) turns it into the
			// arrow's rotation; for example, a player straight below (dx 0, dy > 0) gives 0
			// degrees.
			int dx = myx - clampedX;
			int dy = myy - clampedY;

			myx = clampedX;
			myy = clampedY;
			if (Client.loopCycle % 30 < 15) {
				float angle = (float) Math.toDegrees(Math.atan2(dx, dy));
				c.headIconsHint[0].setRotation(angle);
				c.headIconsHint[0].drawSprite(myx, myy);
			}
		}
		// Placed at the clamped position, so the label stays beside the arrow when the player is
		// off screen.
		c.hoverBoxesAdd.add(new DecoratedHoverBox(myx + 4, myy - 34, "You are here", false, true));
	}

	/**
	 * A positive tick zooms out by 10 and a negative tick zooms in by 10. The clamp keeps zoom
	 * between 50 and 200, so zooming in at 200 ends at 200 with a shift of 0. From 100 to 110,
	 * shift is 90, so dx grows by 90 and dy drops by 90.
	 */
	public void setZoom(int tick) {
		if (tick == 0)
			return;
		int delta;
		if (tick > 0) {
			delta = -10;
		} else {
			delta = 10;
		}
		if (this.zoom <= 50 && delta < 0) {
			return;
		}
		if (this.zoom >= 300 && delta > 0) {
			return;
		}
		int zoom = this.zoom;
		this.zoom += delta;
		if (this.zoom < 50) {
			this.zoom = 50;
		} else if (this.zoom > 200) {
			this.zoom = 200;
		}
		int shift = (200 - this.zoom) * 1;
		if (delta > 0) {
			this.dx += shift;
			this.dy -= shift;
		} else {
			this.dx -= shift;
			this.dy += shift;
		}
	}

	/**
	 * Scans cells 12 grid units apart around the view centre (dx/32 + 36). Any visible cell not
	 * yet in maps gets a new part. Snapping to multiples of 12 keeps keys on one grid, so a cell
	 * is created only once until renderMap drops it; for example, 412 snaps to 408.
	 */
	public void process() {
		if (isDumper) {
			return;
		}
		int mx = (this.dx / 32) + 36;
		int my = (this.dy / 32) + 36;
		// The grid size comes from screen pixels divided by 104, scaled by zoom. For a width of
		// 1040 at zoom 100, ax is 11, so x runs from -12 to 11.
		int ax = (((Client.clientWidth / 104) + 1)*100)/zoom;
		int ay = (((Client.clientHeight / 104) + 1)*100)/zoom;

		int distance = 1200 / zoom;
		int step = 12;
		
		for (int y = ay - 1; y >= -ay; y--) {
			for (int x = -ax-1; x <= ax; x++) {
				int px = (x * step) + mx, py = (y * step) + my;
				if (!visible(convX(px), convY(py), true))
					continue;
				px /= step;
				px *= step;
				py /= step;
				py *= step;
				synchronized (maps) {
					long hash = hash(px, py);
					if (this.maps.get(hash) == null) {
						this.maps.put(hash, new MinimapPart(c, hash, px, py, this));
					}
				}
			}
		}
	}

}
