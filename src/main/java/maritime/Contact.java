package maritime;

/**
 * One radar contact of a maritime snapshot: a crew member or marker bound to a ship (shipId),
 * with its kind, state and phase, its target and its position and heading on that ship.
 */
public final class Contact {
	public int id;
	public int shipId;
	public int kind;
	public int type;
	public int category;
	public int state;
	public int phase;
	public int mode;
	public int subMode;
	public int slot;
	public int targetId;
	public float x;
	public float y;
	public float heading;
	public float alpha;
}
