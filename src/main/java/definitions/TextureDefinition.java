/*
 * One texture's pixels, by texture id in all. The bitmap formats (app.bitmap IndexedBitmap,
 * IndexedMaskBitmap, ArgbBitmap) extend it and answer pixelAt; a texture is square, 64 or 128
 * pixels a side. A slot that is empty or not loaded yet is requested from fetcher (archive 4),
 * and app.bitmap.TextureReader fills it when the file arrives.
 */
package definitions;

import app.loader.OnDemandFetcher;

public abstract class TextureDefinition {
    public static TextureDefinition[] all = new TextureDefinition[2048];
    public static OnDemandFetcher fetcher;

    public final int size;
    /** Set once all the pixels are decoded. */
    public boolean loaded;
    /** Alpha levels: 0 opaque, 1 a cut-out mask, 2 graded alpha. */
    public int depth;
    public boolean opaque = true;
    public boolean hasAlpha;

    public TextureDefinition(int width, int height) {
        this.size = width;
    }

    /** The ARGB pixel at index (row * size + column). */
    public abstract int pixelAt(int index);

    /**
     * True when the texture's definition is decoded, so its pixels can be built now rather than
     * read from a store (the texture atlases' test, next to TextureRaster.isTextureCached).
     */
    public static boolean isDynamic(int id) {
        TextureDefinition[] definitions = all;
        return definitions != null && id >= 0 && id < definitions.length && definitions[id] != null
                && definitions[id].loaded;
    }
}
