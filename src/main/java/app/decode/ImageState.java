/*
 * Holds an image's palette, transparent value, flags, delay, disposal, size and x/y position, all
 * at Java defaults after construction.
 */
package app.decode;

import app.passkey.SessionStore;
import anim.cache.Animable;

public final class ImageState extends SessionStore {

    public Animable  palette;
    public int transparent;
    public byte flags;
    public long delay;
    public int disposal;
    public int imageWidth;
    public int imageHeight;
    public int x;
    public int y;

    public ImageState() {
        super(0);
    }
}
