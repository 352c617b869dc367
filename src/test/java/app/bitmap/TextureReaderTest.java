package app.bitmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.loader.OnDemandFetcher;
import app.loop.TextureRaster;
import app.scene.World;
import com.alrevia.obmedex.client.render.terrain.FaceFlags;
import com.alrevia.obmedex.client.render.terrain.TerrainAtlas;
import definitions.TextureDefinition;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.CacheServer;

@RunWith(RobolectricTestRunner.class)
public class TextureReaderTest {
    /** The textures region 50,50 asks for: the water floor's and two of the green ground's tile codes. */
    private static final int[] REGION_TEXTURES = {31, 495, 512};

    @After
    public void clear() {
        for (int id = 1; id <= 5; id++) {
            TextureDefinition.all[id] = null;
        }
    }

    @Test
    public void theRegionsTexturesAreDecodedOnceAndTakenByTheFloorAtlas() throws Exception {
        // A new process holds no texture yet: an earlier world of this JVM left its copies.
        synchronized (TextureRaster.cacheLock) {
            for (int id : REGION_TEXTURES) {
                TextureRaster.evictTexture(id, true);
                TextureDefinition.all[id] = null;
            }
        }
        try (World world = new World().enter()) {
            world.frames(() -> Arrays.stream(REGION_TEXTURES).allMatch(TextureRaster::isTextureCached));
            world.frames(60);
            OnDemandFetcher fetcher = TextureDefinition.fetcher;
            for (int id : REGION_TEXTURES) {
                // The floor atlas gave it a layer and built its pixels from the decoded texture
                // (TextureRaster builds them only from a loaded one), which took its slot.
                assertTrue(TerrainAtlas.floorAtlases[3].residentEntries.containsKey(id));
                assertTrue(TextureRaster.isTextureCached(id));
                assertNull(TextureDefinition.all[id]);
            }
            // No texture is asked for again, and none failed.
            synchronized (fetcher.requestsByKey) {
                assertTrue(fetcher.requestsByKey.keySet().stream().noneMatch(key -> key >> 32 == 4));
            }
            synchronized (fetcher) {
                assertFalse(fetcher.recentFailures.stream().anyMatch(line -> line.startsWith("4-")));
            }
            // The water's ARGB alpha reached the atlas's pixels.
            assertEquals(0xC0, TextureRaster.loadTexture(31, true)[0] >>> 24);
        }
    }

    @Test
    public void eachKindDecodesToItsBitmapAndAFileCutShortIsRefused() throws Exception {
        // Indexed, 64 px: every pixel palette entry 1, opaque.
        assertTrue(TextureReader.load(1, CacheServer.texture(0, 64, 0xFF112233)));
        IndexedBitmap indexed = (IndexedBitmap) TextureDefinition.all[1];
        assertEquals(64, indexed.size);
        assertTrue(indexed.loaded);
        assertEquals(0xFF112233, indexed.pixelAt(4095));
        assertEquals(0, indexed.depth);
        assertTrue(FaceFlags.isOpaque(1));
        assertFalse(FaceFlags.isTranslucent(1));

        // Indexed with a mask, 128 px: graded alpha from the mask.
        assertTrue(TextureReader.load(2, CacheServer.texture(2, 128, 0x80445566)));
        IndexedMaskBitmap mask = (IndexedMaskBitmap) TextureDefinition.all[2];
        assertEquals(0x80445566, mask.pixelAt(16383));
        assertEquals(2, mask.depth);
        assertFalse(FaceFlags.isOpaque(2));
        assertTrue(FaceFlags.isTranslucent(2));

        // ARGB: a pixel of alpha 0 is a cut-out.
        assertTrue(TextureReader.load(3, CacheServer.texture(3, 64, 0x00FFFFFF)));
        ArgbBitmap argb = (ArgbBitmap) TextureDefinition.all[3];
        assertEquals(0, argb.format);
        assertEquals(0, argb.pixelAt(0));
        assertEquals(1, argb.depth);

        // 24-bit RGB: three bytes a pixel, 0 transparent.
        byte[] rgb = new byte[2 + 64 * 64 * 3];
        rgb[0] = 1;
        rgb[1] = 64;
        rgb[2 + 3 * 5 + 2] = 7;
        assertTrue(TextureReader.load(4, rgb));
        ArgbBitmap opaqueRgb = (ArgbBitmap) TextureDefinition.all[4];
        assertEquals(1, opaqueRgb.format);
        assertEquals(0xFF000007, opaqueRgb.pixelAt(5));
        assertFalse(opaqueRgb.opaque);

        // A file cut short, an unknown side or kind, and the missing sentinel store nothing.
        byte[] full = CacheServer.texture(3, 64, 0xFF000000);
        assertFalse(TextureReader.load(5, Arrays.copyOf(full, full.length - 1)));
        byte[] wrongSide = CacheServer.texture(3, 64, 0xFF000000);
        wrongSide[1] = 32;
        assertFalse(TextureReader.load(5, wrongSide));
        byte[] wrongKind = CacheServer.texture(3, 64, 0xFF000000);
        wrongKind[0] = 4;
        assertFalse(TextureReader.load(5, wrongKind));
        assertFalse(TextureReader.load(5, new byte[] {0, 1, 2, 3, 4}));
        assertNull(TextureDefinition.all[5]);
        // A decoded id is not decoded again.
        assertFalse(TextureReader.load(1, CacheServer.texture(3, 64, 0xFF000000)));
        assertSame(indexed, TextureDefinition.all[1]);
        // An undecoded id stays opaque and not translucent.
        assertTrue(FaceFlags.isOpaque(5));
        assertFalse(FaceFlags.isTranslucent(5));
    }
}
