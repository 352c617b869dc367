/*
 * Checks TextureRaster: loadTexture turns a loaded ArgbBitmap from TextureDefinition.all into a
 * 128 by 128 pixel array that is flipped vertically and cached by id, a depth 2 texture becomes
 * grey, a triangle with no texture is filled from colorTable, and a new brightness rebuilds that
 * table. The textures, ModelTable.entries, the cache and colorTable are all static, so clear()
 * evicts and removes each id the tests use, and tests that change colorTable put it back.
 */
package app.loop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.bitmap.ArgbBitmap;
import definitions.ModelTable;
import definitions.TextureDefinition;
import io.PacketBuffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;

public class TextureRasterTest {
    /** A decoded ARGB texture of the given side whose every pixel is argb, marked loaded at id. */
    private static ArgbBitmap texture(int id, int side, int argb) {
        ByteBuffer out = ByteBuffer.allocate(side * side * 4);
        for (int i = 0; i < side * side; i++) {
            // Pixel 86 gets a blue marker so the tests can follow where one source pixel lands.
            out.putInt(i == 86 ? 0xFF0000FF : argb);
        }
        ArgbBitmap bitmap = new ArgbBitmap(side, side, new PacketBuffer(out.array()), 0);
        bitmap.loaded = true;
        TextureDefinition.all[id] = bitmap;
        // Each call puts in a new table that holds only this id's entry, so an entry made by an
        // earlier call is gone.
        ModelTable[] entries = new ModelTable[2048];
        entries[id] = new ModelTable();
        ModelTable.entries = entries;
        return bitmap;
    }

    @After
    public void clear() {
        // Evicting under the cache lock keeps the cache consistent while entries are removed.
        synchronized (TextureRaster.cacheLock) {
            for (int id : new int[] {300, 301, 42, 302}) {
                TextureRaster.evictTexture(id, true);
                TextureDefinition.all[id] = null;
            }
        }
        ModelTable.entries = null;
    }

    @Test
    public void alphaTextureIsBuiltUpsideDownCachedAndFreesItsSprite() {
        texture(300, 128, 0xFF123456);
        int[] image = TextureRaster.loadTexture(300, true);
        // Row 0 lands on row 127; brightness 1 keeps the colour, less the low bits of red and green.
        assertEquals(0xFF103056, image[127 * 128 + 5]);
        assertTrue(TextureRaster.isTextureCached(300));
        // Building the texture releases its sprite, so the second call can only be answered from
        // the cache and returns the same array.
        assertNull(TextureDefinition.all[300]);
        assertSame(image, TextureRaster.loadTexture(300, true));
    }

    @Test
    public void sixtyFourPixelTexturesAreStretchedToDoubleSize() {
        texture(301, 64, 0xFF000000);
        int[] image = TextureRaster.loadTexture(301, true);
        // i = 300 (row 2, column 44) reads source index 86; it lands on row 125.
        assertEquals(0xFF0000FF, image[125 * 128 + 44]);
        // Column 46 reads source column 23, index 64 + 23 = 87, which is black.
        assertEquals(0xFF000000, image[125 * 128 + 46]);
    }

    @Test
    public void plainMaterialWithGradedAlphaTurnsGrey() {
        texture(42, 128, 0x28112233).depth = 2;
        int[] image = TextureRaster.loadTexture(42, true);
        // Texture 42: alpha 40 * 5 + 30 = 230, fully opaque.
        assertEquals(0xFFE6E6E6, image[0]);

        texture(302, 128, 0x28112233).depth = 2;
        ModelTable.entries[302].materialType = 0;
        // Other textures use the defaults: 40 * 1 + 180 = 220.
        assertEquals(0xFFDCDCDC, TextureRaster.loadTexture(302, true)[0]);
    }

    @Test
    public void faceWithoutTextureIsDrawnAsItsShadedTriangle() {
        int[] palette = TextureRaster.colorTable;
        int[] pixels = new int[32 * 32];
        SoftwareCanvas.targetPixels = pixels;
        SoftwareCanvas.surfaceWidth = 32;
        SoftwareCanvas.clipBottom = 32;
        TextureRaster.setViewport(32, 32);
        // Every table entry is the same colour, so any shade the triangle uses gives 0x3366CC; the
        // try/finally puts back the shared table.
        TextureRaster.colorTable = new int[65536];
        Arrays.fill(TextureRaster.colorTable, 0x3366CC);
        ModelTable.entries = new ModelTable[1];
        try {
            TextureRaster.drawTexturedTriangle(4, 4, 20, 4, 20, 4, 50f, 50f, 50f, 10, 10, 10,
                0, 0, 0, 0, 0, 0, 0, 0, 0, -1, 0xFFFF, 0);
        } finally {
            TextureRaster.colorTable = palette;
        }
        // Texture -1 means the face has no texture; the pixel at row 8, column 6 is expected
        // inside the filled triangle.
        assertEquals(0x3366CC, pixels[8 * 32 + 6]);
    }

    @Test
    public void aNewBrightnessRebuildsThePalette() {
        TextureRaster.updatePalette();
        int grey = TextureRaster.colorTable[64] & 0xFF;
        // A larger exponent draws darker.
        assertTrue(TextureRaster.setBrightness(0.9D));
        // The result of setBrightness is asserted true before the darker table is checked.
        assertTrue((TextureRaster.colorTable[64] & 0xFF) < grey);
        TextureRaster.setBrightness(0.6D);
        // Going back to 0.6 gives the first value again, which is the brightness the test expects
        // updatePalette to have used.
        assertEquals(grey, TextureRaster.colorTable[64] & 0xFF);
    }

    @Test
    public void missingOrUnloadedTexturesGiveNothing() {
        // Ids outside 0 to 2047 give null, and so does a texture that is not loaded; such a
        // texture is not cached.
        assertNull(TextureRaster.loadTexture(-1, true));
        assertNull(TextureRaster.loadTexture(2048, true));
        texture(300, 128, 0xFF123456).loaded = false;
        assertNull(TextureRaster.loadTexture(300, true));
        assertFalse(TextureRaster.isTextureCached(300));
    }
}
