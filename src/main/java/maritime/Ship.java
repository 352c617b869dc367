package maritime;

/**
 * One ship of a maritime snapshot: its id, hull kind (an index into MaritimeModel.decks) and
 * state, and the values the renderer and the sound player blend between two snapshots: position,
 * heading, speed, health, rig state and wake.
 */
public final class Ship {
	public int id;
	public int kind;
	public int state;
	public int layoutId;
	public int shipClass;
	public int team;
	public int rigBacked;
	public float x;
	public float y;
	public float dx;
	public float dy;
	public float heading;
	public float speed;
	public float health;
	public float drift;
	public float wake;
	public float surface;
	public float rudder;
	public float sailLoad;
	public float rigStateX;
	public float rigStateY;
	public float rigStateZ;
	public float rigStateW;
	public float velX;
	public float velY;
	public float velocityX;
	public float velocityZ;
}
