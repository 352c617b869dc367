/*
 * Builds four flag tables indexed by key, each sized to Catalog.count, once in the static
 * initializer from fixed key ranges.
 */
package com.alrevia.obmedex.client.render.terrain;

import assets.Catalog;

public abstract class KeyClassTables {
	public static final boolean[] ranged;
	public static final boolean[] visible;
	public static final boolean[] modifier;
	public static final boolean[] specials;

	static {
		int count = Catalog.count;
		ranged = new boolean[count];
		visible = new boolean[count];
		modifier = new boolean[count];
		specials = new boolean[count];
		specials[40] = true;
		specials[1423] = true;
		specials[34] = true;
		for (int key = 0; key < ranged.length; ++key) {
			if (key >= 1321 && key <= 1326 || key >= 937 && key <= 945 || key == 50 || key == 45) {
				ranged[key] = true;
			}

			boolean isVisible;
			boolean isModifier;
			// Keys up to 50 and keys in the listed ranges are visible and not modifiers. Beyond
			// those, only 1321–1326 are both and 922 is only visible, so 1323 is visible and a
			// modifier while 100 is neither.
			if (key > 50
				&& (key < 962 || key > 964)
				&& (key < 937 || key > 945)
				&& (key < 933 || key > 935)
				&& (key < 1348 || key > 1351)
				&& (key < 1314 || key > 1316)) {
				if (key >= 1321 && key <= 1326) {
					isVisible = true;
					isModifier = true;
				} else if (key == 922) {
					isVisible = true;
					isModifier = false;
				} else {
					isVisible = false;
					isModifier = false;
				}
			} else {
				isVisible = true;
				isModifier = false;
			}

			visible[key] = isVisible;
			modifier[key] = isModifier;
		}
	}
}
