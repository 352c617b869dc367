/*
 * Builds small config archives in memory through CacheServer.archive and Archive, loads them with
 * AnimationSequence.load and SpotAnimDef.load, and checks the decoded fields. The sequence table
 * from sequences() is reused: the spot-animation test adds its own entries to the same map so
 * effects can refer to the loaded sequences. Loaded definitions sit in static tables, read back
 * through AnimationSequence.sequences and SpotAnimDef.lookup. The last test sets SpotAnimDef's
 * static caches by hand to check that transformed models are kept apart per effect and returned
 * again when repeated.
 */
package animation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import app.journal.ModelData;
import app.journal.WeightedLruCache;
import app.lighting.ModelAttachment;
import app.loader.Archive;
import com.alrevia.obmedex.client.model.definition.ItemDefinition;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.FloatBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import standin.CacheServer;

/** Sequences (seq.dat) and spot animations (spotanim.dat with obmedex-lights.dat) as their loaders decode them. */
public class SequenceDecodeTest {
    /**
     * Packs the named entries into an archive image and opens it as the loaders would.
     */
    static Archive archive(Map<String, byte[]> entries) throws IOException {
        return new Archive(CacheServer.archive(entries));
    }

    static Map<String, byte[]> sequences() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The leading short is the entry count, 2; the frame ids are written as full ints, and the
        // second entry is asserted below to decode as empty.
        out.writeShort(2);
        out.write(new byte[] { 1, 2 });
        out.writeInt(70000);
        out.writeInt(70001);
        out.writeShort(0);
        out.writeShort(4);
        out.write(new byte[] { 2, 0, 1, 3, 2, 7, 9, 5, 8, 6, (byte) 255, (byte) 255, 7, 0, 12, 0 });
        out.writeByte(0);
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("seq.dat", bytes.toByteArray());
        return entries;
    }

    @Test
    public void sequencesReadFramesLoopsAndReplacements() throws IOException {
        AnimationSequence.load(archive(sequences()));
        AnimationSequence walk = AnimationSequence.sequences[0];
        assertArrayEquals(new int[] { 70000, 70001 }, walk.frame2IDS);
        assertArrayEquals(new int[] { 0, 4 }, walk.frameLengths);
        assertEquals(4, walk.length);
        // A frame stored without a length lasts one tick.
        assertEquals(1.0, walk.frameDuration(0), 0.0);
        assertEquals(4.0, walk.frameDuration(1), 0.0);
        assertEquals(1, walk.frameStep);
        assertArrayEquals(new int[] { 7, 9 }, walk.animationFlowControl);
        assertEquals(8, walk.priority);
        assertEquals(-1, walk.shieldReplacement);
        assertEquals(12, walk.weaponReplacement);
        // A sequence without frames plays one empty frame.
        AnimationSequence empty = AnimationSequence.sequences[1];
        assertEquals(1, empty.frameCount);
        assertArrayEquals(new int[] { -1 }, empty.frame2IDS);
        assertEquals(0, empty.length);
    }

    @Test(expected = IllegalArgumentException.class)
    public void anUnknownSequenceOpcodeRefusesTheTable() throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        // A one-entry table whose opcode the loader does not recognise; loading must fail with
        // IllegalArgumentException rather than skip it.
        entries.put("seq.dat", new byte[] { 0, 1, 4, 0 });
        AnimationSequence.load(archive(entries));
    }

    @Test
    public void spotAnimationsTakeOpcodesLightsAndTheLoadersOwnEntries() throws IOException {
        Map<String, byte[]> entries = sequences();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Every id from 0 to 2907 gets an entry ended by a zero byte, so the table is positional;
        // only 249 and 2737 carry fields before their terminator.
        out.writeShort(2908);
        for (int id = 0; id < 2908; id++) {
            if (id == 249) {
                out.write(new byte[] { 1, 0, 5, 2, 0, 1, 4, 0, 64, 40, 1, 0, 7, 0, 8, 3 });
                out.writeInt(70000);
            } else if (id == 2737) {
                out.write(new byte[] { 7, 20 });
            }
            out.writeByte(0);
        }
        entries.put("spotanim.dat", bytes.toByteArray());
        // The buffer is reset so the same stream now writes the light map.
        bytes.reset();
        // Light map version 2: one entry, id 2737, one local light on face 3.
        out.write(new byte[] { 2, 0, 1, 0x0A, (byte) 0xB1, 1 });
        out.writeInt(3);
        out.write(new byte[10]);
        out.write(new byte[] { 0, 4 });
        out.writeInt(0xFF8800);
        out.writeFloat(0.5F);
        out.writeFloat(2F);
        out.writeByte(-1);
        entries.put("obmedex-lights.dat", bytes.toByteArray());
        // One archive holds sequences, spot animations and lights; the sequences are loaded first,
        // and the effect's sequence is then checked against that table by identity.
        Archive config = archive(entries);
        AnimationSequence.load(config);
        SpotAnimDef.load(config);

        SpotAnimDef spot = SpotAnimDef.lookup(249);
        // Opcode 3 after opcode 1 gives the int model id.
        assertEquals(70000, spot.modelId);
        // The effect holds the loaded sequence object itself, not a copy.
        assertSame(AnimationSequence.sequences[1], spot.sequence);
        assertEquals(64, spot.scaleX);
        assertArrayEquals(new int[] { 7 }, spot.recolorFrom);
        assertArrayEquals(new int[] { 8 }, spot.recolorTo);
        // The loader forces entry 1120 and makes gold copies of 249 and 250 at 3000..3007.
        assertEquals(26298, SpotAnimDef.lookup(1120).modelId);
        SpotAnimDef gold = SpotAnimDef.lookup(3002);
        assertEquals(70000, gold.modelId);
        // Each gold copy carries its own id rather than its source's.
        assertEquals(3002, gold.spotAnimId);
        assertArrayEquals(new int[] { 21190 }, gold.recolorFrom);
        assertArrayEquals(new int[] { ItemDefinition.recolourSecondary }, gold.recolorTo);
        assertEquals(100, gold.offsetY);
        // 32765 is a larger copy of 2737 sharing its lights, the decoded one first.
        SpotAnimDef player = SpotAnimDef.lookup(32765);
        assertEquals(20, player.offsetX);
        assertEquals(132, player.scaleX);
        assertEquals(160, player.scaleY);
        // The enlarged copy shares the very light list of 2737, so its first light is the one
        // decoded from the map, with the colour written there.
        assertSame(SpotAnimDef.lookup(2737).lights, player.lights);
        ModelAttachment light = (ModelAttachment) player.lights.get(0);
        assertEquals(3, light.getDefaultId());
        assertEquals(0xFF8800, light.getLightFor(0));
    }

    @Test
    public void transformedModelsOfTwoEffectsKeepTheirOwnFrames() {
        // The caches are static, so the test installs a fresh model cache and clears the transform
        // cache before use.
        SpotAnimDef.modelCache = new WeightedLruCache(8);
        SpotAnimDef.transformCache = null;
        SpotAnimDef fire = new SpotAnimDef();
        fire.spotAnimId = 5;
        SpotAnimDef smoke = new SpotAnimDef();
        smoke.spotAnimId = 6;
        for (int id = 5; id <= 6; id++) {
            // Each effect id maps to its own model with an empty vertex buffer.
            ModelData model = new ModelData();
            model.vertexBuffer = FloatBuffer.allocate(0);
            SpotAnimDef.modelCache.put(id, model);
        }
        // Frame 31 of group 1 for effect 5, frame 0 of group 1 for effect 6.
        ModelData fireFrame = fire.getTransformedModel(0x1001F, 0);
        // The two effects must give different models, and repeating effect 5's request must return
        // the very object produced the first time.
        assertNotSame(fireFrame, smoke.getTransformedModel(0x10000, 0));
        assertSame(fireFrame, fire.getTransformedModel(0x1001F, 0));
    }
}
