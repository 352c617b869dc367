/*
 * Orders render-related objects with one comparator whose kind, fixed at construction, picks the
 * rule: kind 0 compares SortEntry items by their state's atlas id, kind 1 compares ChunkEntry
 * items by level, x, y and then object-kind group, and kind 2 uses the first argument's own
 * compareTo. Any other kind orders AreaSnapshot items by distance, then by coarse position, plane,
 * LOD rank and key. Each kind assumes both arguments have the matching type, or the cast
 * throws ClassCastException.
 */
package app.mesh;

import app.render2.SceneObjectManager;
import app.worldmap.ChunkEntry;

import com.alrevia.obmedex.client.render.terrain.AreaSnapshot;

import java.util.Comparator;

public final class RenderOrderComparator implements Comparator<Object> {
	public final int kind;

	public RenderOrderComparator(int kind) {
		this.kind = kind;
	}

	// Maps a pass value to its sort rank: 1, 2 and 4 come first, everything else after.
	private static int passRank(int pass) {
		if (pass == 1) {
			return 0;
		}
		if (pass == 2) {
			return 1;
		}
		if (pass == 4) {
			return 2;
		}
		// For example, pass 0 ranks 3 and pass 3 ranks 6.
		return pass + 3;
	}

	@SuppressWarnings("unchecked")
	@Override
	public int compare(Object a, Object b) {
		int c;
		switch (kind) {
		case 0: {
			SortEntry ea = (SortEntry) a;
			SortEntry eb = (SortEntry) b;
			c = Integer.compare(ea.state.atlas.primaryTexture, eb.state.atlas.primaryTexture);
			break;
		}
		case 1: {
			ChunkEntry ea = (ChunkEntry) a;
			ChunkEntry eb = (ChunkEntry) b;
			c = Integer.compare(ea.level, eb.level);
			if (c == 0) {
				c = Integer.compare(ea.x, eb.x);
			}
			if (c == 0) {
				c = Integer.compare(ea.y, eb.y);
			}
			if (c == 0) {
				c = Integer.compare(SceneObjectManager.objectKindGroup(ea.kind), SceneObjectManager.objectKindGroup(eb.kind));
			}
			break;
		}
		case 2: {
			Comparable<Object> ca = (Comparable<Object>) a;
			c = ca.compareTo(b);
			break;
		}
		default: {
			AreaSnapshot ta = (AreaSnapshot) a;
			AreaSnapshot tb = (AreaSnapshot) b;
			// Both arguments being the same reference or both null counts as equal, and a single
			// null sorts after any snapshot.
			if (ta == tb) {
				c = 0;
				break;
			}
			if (ta == null) {
				c = 1;
				break;
			}
			if (tb == null) {
				c = -1;
				break;
			}
			c = Float.compare(ta.distance, tb.distance);
			if (c == 0) {
				// floorDiv groups coordinates into 8-wide cells and rounds toward negative
				// infinity, so x values 0 to 7 share cell 0 while -8 to -1 share cell -1.
				c = Integer.compare(Math.floorDiv(ta.originX, 8), Math.floorDiv(tb.originX, 8));
			}
			if (c == 0) {
				c = Integer.compare(Math.floorDiv(ta.originY, 8), Math.floorDiv(tb.originY, 8));
			}
			if (c == 0) {
				// Integer.MIN_VALUE means no parent plane is set; fall back to the plane.
				int la = ta.parentPlane == Integer.MIN_VALUE ? ta.plane : ta.parentPlane;
				int lb = tb.parentPlane == Integer.MIN_VALUE ? tb.plane : tb.parentPlane;
				c = Integer.compare(la, lb);
			}
			if (c == 0) {
				c = Integer.compare(passRank(ta.lod), passRank(tb.lod));
			}
			if (c == 0) {
				// The area key acts as the last tie-break, so snapshots that match on every earlier
				// key still get a fixed order.
				c = Long.compare(ta.key, tb.key);
			}
			break;
		}
		}
		return c;
	}
}
