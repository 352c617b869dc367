/*
 * One actor of a maritime snapshot: a crew member on a ship (roles 0 and 3), a swimmer (role 1)
 * or a tender rower (role 4). MaritimeCodec.decodeMaritime fills the fields in byte order, and
 * later sections write the dive, provision and bilge-bucket fields onto the same object.
 */
package app.model;

public final class EntityInfo {
    public int id;
    public int shipId;
    public int role;
    public int station;
    public int slot;
    public float x;
    public float y;
    public float heading;
    public int targetId;
    public int approach;
    public int action;
    public float progress;
    public int bucketFlags;
    public int diveSite;
    public int diveStage;
    public int diveAir;
    public float diveDepth;
    public int provision;
}
