/*
 * Plain holder of public mutable fields with no behaviour: ids, an entity flag, a face/type flag,
 * rotations, coordinates, highest X and Y, height, flags, display positions and one Animable.
 */
package com.taldafen.client.model.object;

import com.taldafen.client.model.animation.Animable;

public class SolidObject
{
	public long uid;

	public boolean isEntity = false;


	public int interactiveObjUID;


	public int faceAndTypeFlag;

	public int xRotation;



	public int yRotation;



	public int zRotation;



	public int coordX;

	public int coordY;


	public int highestX;


	public int highestY;

	public int height;

	public int displayCurveZ;


	public int orientationFlags;

	public int sizeFlags;

	public int displayX;


	public int displayY;

	public Animable animable;
}
