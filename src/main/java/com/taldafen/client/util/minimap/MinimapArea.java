package com.taldafen.client.util.minimap;

/**
 * One world-map label of MinimapAreas: its name, world tile position and type.
 */
public class MinimapArea {

	private final String name;
	private final int x;
	private final int y;
	private final int type;

	public MinimapArea(String name, int x, int y, int type) {
		this.name = name;
		this.x = x;
		this.y = y;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getType() {
		return type;
	}
}
