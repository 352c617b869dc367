/*
 * Plain holder of public mutable fields with no behaviour: an amount, two ids, coordinates plus an
 * extraZ offset, three rotations and three Animable slots.
 */
package com.taldafen.client.model.object;

import com.taldafen.client.model.animation.Animable;

public class GroundItem
{
	public int amount;
	public long uid;


	public int newuid;


	public int posX;

	public int posY;

	public int posZ;


	public int extraZ = 0;

	public int xRotation;


	public int yRotation;


	public int zRotation;

	public Animable animable1;


	public Animable animable2;


	public Animable animable3;
}
