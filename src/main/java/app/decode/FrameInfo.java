/*
 * Holds one frame's delay, disposal, palette, placement rectangle and flags byte. dirty starts out
 * false.
 */
package app.decode;

import app.passkey.SessionStore;
import anim.cache.Animable;

public final class FrameInfo extends SessionStore {

    public long   delay;
    public int    disposal;
    public Animable palette;

    public int    frameHeight;
    public int    frameLeft;
    public int    frameTop;
    public int    frameWidth;

    public byte   flags;
    public boolean dirty;

    public FrameInfo() {
        super(0);
        dirty = false;
    }
}
