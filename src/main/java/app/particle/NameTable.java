/*
 * Maps particle effect names to their ids: an effect's id is its position in NAMES. lookup returns
 * the id of a listed name, or the given fallback for a name that is not listed.
 */
package app.particle;

public final class NameTable {
	private static final String[] NAMES = {"bonfire_ember"};

	private NameTable() {
	}

	public static short lookup(String name, int fallback) {
		for (int id = 0; id < NAMES.length; id++) {
			if (NAMES[id].equals(name))
				return (short) id;
		}
		return (short) fallback;
	}
}
