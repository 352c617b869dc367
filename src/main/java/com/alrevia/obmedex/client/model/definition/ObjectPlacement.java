/*
 * Footprint placement with origin, rotation and plane, measuring how a variant fits inside it.
 */
package com.alrevia.obmedex.client.model.definition;

public final class ObjectPlacement {
	public final LocDefinition footprint;
	public final int originX;
	public final int rotation;
	public final int plane;

	public ObjectPlacement(LocDefinition footprint, int originX, int rotation, int plane) {
		this.footprint = footprint;
		this.originX = originX;
		this.rotation = rotation;
		this.plane = plane;
	}

	/**
	 * Odd rotation or orientation swaps the axes; subtraction binds before <<, so footprint sizeX
	 * 2 and variant sizeX 1 at even values give (2 − 1) << 6 = 64.
	 */
	public final int getOffsetX(int orientation, LocDefinition variant) {
		return ((rotation & 1) == 0 ? this.footprint.sizeX : this.footprint.sizeY) - ((orientation & 1) == 0 ? variant.sizeX : variant.sizeY) << 6;
	}

	public final int getOffsetY(int orientation, LocDefinition variant) {
		return ((rotation & 1) == 0 ? this.footprint.sizeY : this.footprint.sizeX) - ((orientation & 1) == 0 ? variant.sizeY : variant.sizeX) << 6;
	}
}
