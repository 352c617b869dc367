/*
 * Plain holder of public mutable fields: a uid, coordinates, three rotations, a decoration id,
 * orientation, an extra byte and one Animable.
 */
package com.taldafen.client.model.object;

import com.taldafen.client.model.animation.Animable;

public class WallObjectDecoration
{
	public long uid;

	public int posX;

	public int posY;
	public int posZ;
	public int xRotation;

	public int yRotation;

	public int zRotation;
	public int wallDecorUID;
	public int orientation;
	public byte extraByte;

	public Animable animable;
}
