/*
 * Plain holder of public mutable fields with no behaviour: ids, a removable flag, three
 * coordinates, three rotations, an extra byte and an Animable.
 */
package com.taldafen.client.model.object;

import com.taldafen.client.model.animation.Animable;

public class GroundDecoration
{
	public long uid;

	public boolean removable = false;

	public int groundDecorUID;


	public int posX;

	public int posY;


	public int posZ;


	public int xRotation;


	public int yRotation;


	public int zRotation;

	public byte extraByte;

	public int xRotationPlus = 0;

	public Animable decor;
}
