/*
 * Holds one shared static list with an initial capacity of eight.
 */
package render.text;

import java.util.ArrayList;

public abstract class ScratchLists {
	public static final ArrayList pool = new ArrayList(8);
}
