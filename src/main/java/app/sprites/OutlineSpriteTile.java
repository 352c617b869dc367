/*
 * A render command that draws an outline one pixel wide around a sprite's non-empty pixels. Under
 * the shared render lock it first removes the sprite's ordinary cached texture. It then looks up
 * or builds an outline texture in a per-sprite cache keyed by colour and thickness. Building
 * copies the palette-resolved pixels into a padded canvas, marks empty pixels that touch sprite
 * pixels, and uploads the result. The quad is enlarged by the thickness on each side so it lines
 * up with the sprite.
 */
package app.sprites;

import com.alrevia.obmedex.client.render.terrain.CachedTexture;
import com.alrevia.obmedex.client.render.terrain.EventBus;
import com.alrevia.obmedex.client.render.terrain.InterfacePrimitiveRenderer;
import com.alrevia.obmedex.client.render.terrain.RenderCommand;

import graphics.GlyphImage;
import graphics.PixelBuffer;

import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

public final class OutlineSpriteTile extends RenderCommand {

    public final WidgetSprite sprite;
    public final int offsetX;
    public final int offsetY;
    public final int rgb;
    public final int thickness;

    /**
     * Colour is fixed to white and thickness to 1, so every tile of the same sprite uses the same
     * cache entry.
     */
    public OutlineSpriteTile(int offsetX, int offsetY, WidgetSprite sprite) {
        super();
        this.sprite = sprite;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.rgb = 0xFFFFFF;
        this.thickness = 1;
    }

    @Override
    public void execute(final InterfacePrimitiveRenderer renderer, final int frameNumber) {
        final WidgetSprite spriteRef = this.sprite;
        final int outlineRgb = this.rgb;
        final int outlineThickness = this.thickness;
        GlyphImage texture = null;
        // Sprites without raw pixels get no outline, and so does a negative thickness.
        if (spriteRef.pixels != null && outlineThickness >= 0) {
            synchronized (EventBus.lock) {
                // Each call removes the sprite's regular texture and notifies the eviction hook if
                // one was there. This happens under the same lock as the outline cache.
                if (EventBus.spriteTextures.remove(spriteRef) != null) {
                    EventBus.onSpriteEvicted(spriteRef);
                }
                final int width = spriteRef.width;
                final int height = spriteRef.height;
                // The pixel array must match width*height exactly. The long product keeps this
                // check from overflowing int.
                if (width > 0 && height > 0 && (long) width * height == spriteRef.pixels.length) {
                    final int color = outlineRgb & 0xFFFFFF;
                    // The RGB moves up a byte with 0xFF in the low byte, so white gives
                    // 0xFFFFFFFF.
                    final int outlineColor = color << 8 | 0xFF;
                    // outlines are cached per sprite, keyed by colour and thickness
                    final long cacheKey = (long) color << 32 | outlineThickness & 0xFFFFFFFFL;
                    final IdentityHashMap outlineCache = EventBus.outlineCache;
                    // The outer cache is an IdentityHashMap, so sprites are matched by reference,
                    // not by equals.
                    Map spriteOutlines = (Map) outlineCache.get(spriteRef);
                    // A new inner map means nothing is cached yet, so texture stays null and gets
                    // built.
                    if (spriteOutlines == null) {
                        spriteOutlines = new HashMap<>(4);
                        outlineCache.put(spriteRef, spriteOutlines);
                    } else {
                        texture = (GlyphImage) spriteOutlines.get(cacheKey);
                    }
                    if (texture == null) {
                        // Thickness 1 on a 10x8 sprite gives a 12x10 canvas.
                        final int padding = outlineThickness * 2;
                        final int paddedWidth = width + padding;
                        final int paddedHeight = padding + height;
                        final int pixelCount = paddedWidth * paddedHeight;
                        // copy the sprite into a canvas padded by the thickness on every side
                        final int[] canvas = new int[pixelCount];
                        for (int y = 0; y < height; y++) {
                            for (int x = 0; x < width; x++) {
                                // Pixels that resolve to 0 are treated as empty and left unset.
                                int pixel = EventBus.paletteColor(spriteRef.pixels[y * width + x], spriteRef.palette);
                                if (pixel != 0) {
                                    canvas[(y + outlineThickness) * paddedWidth + x + outlineThickness] = pixel;
                                }
                            }
                        }
                        // empty pixels next to a sprite pixel (not an outline pixel) become outline
                        final int[] source = canvas.clone();
                        // Reads from the untouched copy so outline written in this pass never
                        // spreads further; neighbours outside the canvas count as empty.
                        // One pass adds a single-pixel ring.
                        for (int y = 0; y < paddedHeight; y++) {
                            for (int x = 0; x < paddedWidth; x++) {
                                int row = y * paddedWidth;
                                int index = x + row;
                                if (source[index] == 0) {
                                    int left = x > 0 ? source[x - 1 + row] : 0;
                                    int right = x < paddedWidth - 1 ? source[x + 1 + row] : 0;
                                    int above = y > 0 ? source[(y - 1) * paddedWidth + x] : 0;
                                    int below = y < paddedHeight - 1 ? source[(y + 1) * paddedWidth + x] : 0;
                                    // A neighbour counts only if it is non-empty and not equal to
                                    // the outline colour. So a sprite pixel whose value equals the
                                    // outline colour does not produce outline.
                                    if ((left != 0 && left != outlineColor) || (right != 0 && right != outlineColor)
                                            || (above != 0 && above != outlineColor) || (below != 0 && below != outlineColor)) {
                                        canvas[index] = outlineColor;
                                    }
                                }
                            }
                        }
                        PixelBuffer pixelBuffer = new PixelBuffer(paddedWidth, paddedHeight, 7);
                        pixelBuffer.configure(1);
                        // Canvas ints are copied in row order through the buffer's int view.
                        IntBuffer buffer = pixelBuffer.byteBuffer().asIntBuffer();
                        for (int i = 0; i < pixelCount; i++) {
                            buffer.put(canvas[i]);
                        }
                        // If the upload fails, the buffer is still released and nothing is cached,
                        // so a later execute tries again.
                        CachedTexture uploaded = EventBus.createTexture(pixelBuffer, 2, false);
                        if (uploaded != null) {
                            uploaded.setSampling(1, 1);
                            pixelBuffer.release();
                            spriteOutlines.put(cacheKey, uploaded);
                            texture = uploaded;
                        } else {
                            pixelBuffer.release();
                        }
                    }
                }
            }
        }
        // Any skipped branch above leaves texture null, and then nothing is drawn.
        if (texture == null) { return; }

        // The offset and size match the padded canvas: moved up and left by the thickness and
        // enlarged by twice it.
        renderer.drawQuad(texture, offsetX - thickness, offsetY - thickness,
            spriteRef.width + 2 * thickness, spriteRef.height + 2 * thickness, 0xFFFFFFFF, false);
    }

    @Override
    public String describeType() {
        final WidgetSprite spriteRef = this.sprite;
        // The label reports the padded rectangle, with rgb printed as an unsigned number.
        return "spriteOutline(" + (offsetX - thickness) + "," + (offsetY - thickness) + "," + (spriteRef.width + 2 * thickness) + "x" + (spriteRef.height + 2 * thickness) + ",rgb=" + Integer.toUnsignedString(rgb) + ",thickness=" + thickness + ")";
    }
}
