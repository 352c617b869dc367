package com.taldafen.client.model;

/**
 * An immutable pair; both fields are final and set once in the constructor.
 */
public class ObjectChange {
	
	/**
	 * Original color which needs to be changed to another color.
	 */
	public final int fromColor;
	
	/**
	 * The color which will become active.
	 */
	public final int toColor;
	
	public ObjectChange(int from, int to) {
		fromColor = from;
		toColor = to;
	}
	
}
