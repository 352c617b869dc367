/*
 * Orders four kinds of objects, selected by kind: 0 orders CacheRequests by short-texture id, 1
 * orders MapObjects by plane, x, y and then ObjectManager rank, and 2 uses natural ordering. Any
 * other kind orders TerrainChunkBuilders with nulls last, then by sort distance, 8-unit x cell,
 * 8-unit z cell, effective layer, pass rank and order.
 */
package app.animation.baked;

import com.alrevia.obmedex.client.render.terrain.TerrainChunkBuilder;
import world.map.MapObject;
import app.render.ObjectManager;

import java.util.Comparator;

public final class KeyComparator implements Comparator{

	public final int kind;

	public KeyComparator(int kind){
		this.kind = kind;
	}

	@Override
	public final int compare(Object o1, Object o2) {
		switch(kind){
		case 0: {
			CacheRequest r1 = (CacheRequest)o1;
			CacheRequest r2 = (CacheRequest)o2;
			return Integer.compare(r1.entry.pool.shortTextureId, r2.entry.pool.shortTextureId);
		}
		case 1: {
			MapObject b1 = (MapObject)o1;
			MapObject b2 = (MapObject)o2;
			int k1 = Integer.compare(b1.plane, b2.plane);
			if(k1 == 0){
				k1 = Integer.compare(b1.x, b2.x);
			}
			if(k1 == 0){
				k1 = Integer.compare(b1.y, b2.y);
			}
			if(k1 == 0){
				k1 = Integer.compare(ObjectManager.rankOf(b1.id), ObjectManager.rankOf(b2.id));
			}
			return k1;
		}
		case 2: {
			Comparable<Object> k1 = (Comparable<Object>)o1;
			Comparable<Object> k2 = (Comparable<Object>)o2;
			return k1.compareTo(k2);
		}
		default: {
			TerrainChunkBuilder q1 = (TerrainChunkBuilder)o1;
			TerrainChunkBuilder q2 = (TerrainChunkBuilder)o2;
			if(q1 == q2) {
				return 0;
			} else if(q1 == null) {
				return 1;
			} else if(q2 == null) {
				return -1;
			}
			int iv = Float.compare(q1.sortDistance, q2.sortDistance);
			if(iv == 0) {
				// floorDiv keeps negative coordinates in their own cells, so -1 maps to cell -1
				// rather than 0.
				iv = Integer.compare(Math.floorDiv(q1.x, 8), Math.floorDiv(q2.x, 8));
				if(iv == 0) {
					iv = Integer.compare(Math.floorDiv(q1.z, 8), Math.floorDiv(q2.z, 8));
					if(iv == 0) {
						// A layerOverride other than Integer.MIN_VALUE replaces the layer.
						iv = Integer.compare(q1.layerOverride != Integer.MIN_VALUE ? q1.layerOverride : q1.layer, q2.layerOverride != Integer.MIN_VALUE ? q2.layerOverride : q2.layer);
						if(iv == 0) {
							// Passes 1, 2 and 4 rank first, all others follow in order.
							int val1 = q1.pass == 1 ? 0 : q1.pass == 2 ? 1 : q1.pass == 4 ? 2 : 3 + q1.pass;
							int val2 = q2.pass == 1 ? 0 : q2.pass == 2 ? 1 : q2.pass == 4 ? 2 : 3 + q2.pass;
							iv = Integer.compare(val1, val2);
							if(iv != 0) {
								return iv;
							}
							iv = Long.compare(q1.order, q2.order);
						} else
							return iv;
					} else 
						return iv;
				} else
					return iv;
			} else
				return iv;
			return iv;
		}
		}
	}

}
