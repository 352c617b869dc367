/*
 * Immutable record of one placed object: tile x, y, height level h, definition id, face, type and
 * clipping height. Equality and hashing cover all seven fields, so instances can serve as set or
 * map keys. isLoadedOnGPU rebuilds the object's model key the way ObjectManager.hashObj does, then
 * asks the graphics display whether a vertex buffer for that key is already cached.
 */
package com.taldafen.client.proc;

import com.taldafen.client.model.definition.ObjectDef;
import com.taldafen.client.view.opengl.GraphicsDisplay;

public class ObjectPlacement {
	private final int x;
	private final int y;
	private final int h;
	private final int id;
	private final int face;
	private final int type;
	private final int clippingHeight;
	public ObjectPlacement(int x, int y, int h, int id, int face, int type,
			int clippingHeight) {
		this.x = x;
		this.y = y;
		this.h = h;
		this.id = id;
		this.face = face;
		this.type = type;
		this.clippingHeight = clippingHeight;
	}
	public int getX() {
		return x;
	}
	public int getY() {
		return y;
	}
	/**
	 * Folds every field in with the usual multiply-by-31 scheme, matching the fields that equals
	 * compares.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + clippingHeight;
		result = prime * result + face;
		result = prime * result + h;
		result = prime * result + id;
		result = prime * result + type;
		result = prime * result + x;
		result = prime * result + y;
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ObjectPlacement other = (ObjectPlacement) obj;
		if (clippingHeight != other.clippingHeight)
			return false;
		if (face != other.face)
			return false;
		if (h != other.h)
			return false;
		if (id != other.id)
			return false;
		if (type != other.type)
			return false;
		if (x != other.x)
			return false;
		if (y != other.y)
			return false;
		return true;
	}
	public int getH() {
		return h;
	}
	public int getId() {
		return id;
	}
	public int getFace() {
		return face;
	}
	public int getType() {
		return type;
	}
	public int getClippingHeight() {
		return clippingHeight;
	}
	
	public boolean isLoadedOnGPU() {
		ObjectDef objDef = ObjectDef.forID(id);
		// An id with no definition cannot have a cached model, so the method reports false.
		if(objDef == null)
			return false;
		// Rotation only goes into the key when the definition does not follow the terrain and the
		// GL display is enabled.
		boolean rotate = !objDef.adjustToTerrain && GraphicsDisplay.enabled;
		long uid = ObjectManager.hashObj(x, y, h, id, face, type, objDef, rotate);
		boolean adjustGround = ObjectManager.adjustTerrain(uid);
		// For terrain-adjusted models the low 14 bits of the key are cleared before the lookup, so
		// only the upper bits count; a key of 0x4ABCD becomes 0x48000.
		if(adjustGround) {
			uid = (uid >> 14) << 14;
		}
		return GraphicsDisplay.getInstance().glIsModelVboCached(uid);
	}

}
