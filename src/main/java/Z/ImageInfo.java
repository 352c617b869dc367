/*
 * The header of one decoded game-20 sprite image, as obmedex.widget.SpriteLoader.decodeImage reads
 * it: the encoding (1, 2 or 3, one per image format the loader accepts) and the pixel size. The
 * fourth constructor argument is always 1 there and nothing reads it.
 */
package Z;

public final class ImageInfo {
    public final int format;
    public final int width;
    public final int height;

    public ImageInfo(int format, int width, int height, int frames) {
        this.format = format;
        this.width = width;
        this.height = height;
    }
}
