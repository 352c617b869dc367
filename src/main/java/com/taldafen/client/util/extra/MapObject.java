/*
 * Plain public holder for one map object: short x, y and id, and byte h, type and face, all filled
 * by the constructor.
 */
package com.taldafen.client.util.extra;

public class MapObject {
    public short x, y;
    public short id;
    public byte h;
    public byte type;
    public byte face;

    public MapObject(short x, short y, byte h, short id, byte face, byte type) {
        super();
        this.x = x;
        this.y = y;
        this.h = h;
        this.id = id;
        this.face = face;
        this.type = type;
    }
}
