/*
 * Loads spot animation definitions from spotanim.dat into the static array `cache`, indexed by id,
 * and builds each one's model on demand. `unpackConfig` picks the file and the reader from the
 * `Client` flags, then overrides entry 1120 and adds recoloured copies of entries 249 and 250 at
 * ids 3000 to 3007. `getModel` fetches the model by `modelId`, then recolours, scales, lights and
 * offsets it, and stores the result by `idx` in `modelCache`. `unpackConfig` must run first: it
 * allocates `cache`, which `loadOldSpotAnims` writes into, and `modelCache`, which `getModel`
 * reads.
 */
package com.taldafen.client.model.animation;

import com.taldafen.client.io.StreamLoader;
import com.taldafen.client.io.cache.MRUNodes;
import com.taldafen.client.model.Client;
import com.taldafen.client.model.InternalCache;
import com.taldafen.client.model.Model;
import com.taldafen.client.model.definition.ItemDef;
import com.taldafen.client.net.Stream;
import com.taldafen.client.signlink;

import java.io.File;

public class SpotAnim {

    /**
     * Definitions indexed by id; sized to the file's entry count plus 100 spare slots for ids
     * added after loading, and only allocated when still null.
     */
    public static SpotAnim[] cache;
    public static MRUNodes mruNodes = new MRUNodes(30);
    /**
     * Built models keyed by `idx`; a fresh 200-entry cache replaces it on every `unpackConfig`,
     * dropping models built from earlier definitions.
     */
    private static InternalCache<Integer, Model> modelCache = null;
    public int extraValue;
    public int brightness;
    public int lightSpread;
    public Animation animFrameSequence;
    public boolean requiresFemaleAdjustment = false;
    /**
     * Id of this entry, used as the model cache key and to choose the positional offsets in
     * `getModel`.
     */
    private int idx;
    private int modelId;
    private int sizeFactor = 13;
    private int animationId = -1;
    private int[] originalModelColor = null;
    private int[] modifiedModelColor = null;
    /**
     * 128 means unscaled; `getModel` skips scaling when both axes are 128.
     */
    public int scaleXY = 128;
    public int scaleZ = 128;

    /**
     * Entries are opcode streams of varying length, so every entry must be parsed to reach the
     * next one, but only two are stored, replacing whatever those slots held.
     */
    public static void loadOldSpotAnims(StreamLoader streamLoader) {
        Stream stream = new Stream(streamLoader.getDataForName("spotanim.dat"));
        int length = stream.readWord();

        for (int j = 0; j < length; j++) {
            SpotAnim sa = new SpotAnim();
            sa.idx = j;
            sa.readValues(stream);

            if (j == 827 || j == 148) {
                cache[j] = sa;
            }
        }
    }

    public static void unpackConfig(StreamLoader streamLoader) {
        Stream stream = null;

        if (Client.loadHDCharacters) {
            try {
                stream = new Stream(StreamLoader.getBytesFromFile(new File(signlink.findrawcachedir() + "525/spotanim.dat")));
            } catch (Exception e) {
                throw new RuntimeException("Unable to read spotanim.dat", e);
            }
        } else
            stream = new Stream(streamLoader.getDataForName("spotanim.dat"));

        int length = stream.readWord();
        // When the array already exists, existing objects are reused and re-read, so fields the
        // chosen reader does not set keep their earlier values.
        if (cache == null)
            cache = new SpotAnim[length + 100];

        modelCache = new InternalCache<Integer, Model>(200);

        for (int j = 0; j < length; j++) {
            if (cache[j] == null)
                cache[j] = new SpotAnim();
            cache[j].idx = j;

            // `load667Data` takes precedence; otherwise `loadHDCharacters` selects the 525 layout
            // and the plain opcode reader is the fallback.
            if (!Client.load667Data)
                if (Client.loadHDCharacters)
                    cache[j].readValues525(stream);
                else
                    cache[j].readValues(stream);
            else
                cache[j].readValues667(stream);
        }

        // Fixed model with no animation, so `prepare` loads nothing for this id.
        cache[1120].modelId = 26298;
        cache[1120].animationId = -1;
        cache[1120].animFrameSequence = null;

        // Each element gets a copy of both 249 and 250; the odd ids copy 250 and are therefore
        // also listed in `isArrowDrawback`, so they receive the same offset.
        elementalColor(3000, 249, ItemDef.COLOR_ICE);
        elementalColor(3001, 250, ItemDef.COLOR_ICE);

        elementalColor(3002, 249, ItemDef.COLOR_FIRE);
        elementalColor(3003, 250, ItemDef.COLOR_FIRE);

        elementalColor(3004, 249, ItemDef.COLOR_NATURE);
        elementalColor(3005, 250, ItemDef.COLOR_NATURE);

        elementalColor(3006, 249, ItemDef.COLOR_THUNDER);
        elementalColor(3007, 250, ItemDef.COLOR_THUNDER);
    }

    /**
     * The copy gets its own `idx` so its recoloured model is cached apart from the base entry;
     * `getModel` turns brightness 10 and lightSpread 100 into 105 and 1100.
     */
    private static void elementalColor(int id, int from, int color) {
        cache[id] = copy(from);
        cache[id].idx = id;
        cache[id].originalModelColor = new int[] { 21190 };
        cache[id].modifiedModelColor = new int[] { color };
        cache[id].brightness = 10;
        cache[id].lightSpread = 100;
    }

    /**
     * Copies the rendering fields but not the recolour arrays; the frame sequence is looked up
     * again and only when the animation id is above 0.
     */
    private static SpotAnim copy(int id) {
        SpotAnim copy = new SpotAnim();
        SpotAnim from = cache[id];

        copy.animationId = from.animationId;
        if (copy.animationId > 0)
            copy.animFrameSequence = Animation.anims[copy.animationId];

        copy.sizeFactor = from.sizeFactor;
        copy.scaleXY = from.scaleXY;
        copy.scaleZ = from.scaleZ;
        copy.extraValue = from.extraValue;
        copy.brightness = from.brightness;
        copy.lightSpread = from.lightSpread;
        copy.modelId = from.modelId;
        return copy;
    }

    /**
     * Ids beyond the array are ignored; otherwise the frames of the entry's animation are loaded,
     * when it has a sequence.
     */
    public static void prepare(int j) {
        if (j >= cache.length)
            return;

        if (cache[j].animFrameSequence != null)
            cache[j].animFrameSequence.load(cache[j].animationId);
    }

    /**
     * Reads a spot animation definition in the 525 format.
     */
    private void readValues525(Stream stream) {
        // Fixed layout: model word, animation word, two scale bytes, a count byte, then all
        // original colours followed by all replacement colours; 65535 and -1 mean no animation.
        modelId = stream.readWord();
        animationId = stream.readWord();

        if (Animation.anims != null && animationId != 65535 && animationId != -1) {
            animFrameSequence = Animation.anims[animationId];
        }
        scaleXY = stream.readByte(); // resizeXY
        scaleZ = stream.readByte(); // resizeZ
        int j = stream.readByte();

        if (j != 0) {
            originalModelColor = new int[j];
            modifiedModelColor = new int[j];
            for (int k = 0; k < j; k++) {
                originalModelColor[k] = stream.readWord();
            }
            for (int k = 0; k < j; k++) {
                modifiedModelColor[k] = stream.readWord();
            }
        }
    }

    /**
     * Reads a spot animation definition in the 667 format.
     */
    private void readValues667(Stream stream) {
        // Opcode loop ending at 0; each opcode sets one field, and opcode 40 reads its colour
        // pairs interleaved rather than in two blocks.
        while (true) {
            int i = stream.readByte();
            if (i == 0)
                break;
            if (i == 1) {
                modelId = stream.readWord();
            } else if (i == 2) {
                animationId = stream.readWord();
                // Without loaded animations the id is kept but no sequence is linked.
                if (Animation.anims == null)
                    continue;
                animFrameSequence = Animation.anims[animationId];
            } else if (i == 4)
                scaleXY = stream.readWord(); // resizeXY
            else if (i == 5)
                scaleZ = stream.readWord(); // resizeZ
            else if (i == 6)
                extraValue = stream.readWord();
            else if (i == 7)
                brightness = stream.readByte();
            else if (i == 8)
                lightSpread = stream.readByte();
            else if (i == 40) {
                int j = stream.readByte();
                originalModelColor = new int[j];
                modifiedModelColor = new int[j];
                for (int k = 0; k < j; k++) {
                    originalModelColor[k] = stream.readWord();
                    modifiedModelColor[k] = stream.readWord();
                }
            } else
                System.out.println("Error unrecognised spotanim config code: " + i);
        }
    }

    private void readValues602(Stream stream) {
        animationId = stream.readWord();
        modelId = stream.readWord();
        if (Animation.anims != null && animationId != 65535 && animationId != -1) {
            animFrameSequence = Animation.anims[animationId];
        }
        scaleXY = stream.readByte(); // resizeXY
        scaleZ = stream.readByte(); // resizeZ
        int j = stream.readWord();

        if (j != 65535) {
            originalModelColor = new int[j];
            modifiedModelColor = new int[j];
            for (int k = 0; k < j; k++) {
                originalModelColor[k] = stream.readWord();
            }
            for (int k = 0; k < j; k++) {
                modifiedModelColor[k] = stream.readWord();
            }
        }
    }

    /**
     * Same opcode layout as `readValues667`.
     */
    private void readValues(Stream stream) {
        while (true) {
            int i = stream.readByte();
            if (i == 0)
                break;
            if (i == 1) {
                modelId = stream.readWord();
            } else if (i == 2) {
                animationId = stream.readWord();
                if (Animation.anims == null)
                    continue;
                animFrameSequence = Animation.anims[animationId];
            } else if (i == 4) {
                scaleXY = stream.readWord(); // resizeXY
            } else if (i == 5) {
                scaleZ = stream.readWord(); // resizeZ
            } else if (i == 6) {
                extraValue = stream.readWord();
            } else if (i == 7) {
                brightness = stream.readByte();
            } else if (i == 8) {
                lightSpread = stream.readByte();
            } else if (i == 40) {
                int j = stream.readByte();
                originalModelColor = new int[j];
                modifiedModelColor = new int[j];
                for (int k = 0; k < j; k++) {
                    originalModelColor[k] = stream.readWord();
                    modifiedModelColor[k] = stream.readWord();
                }
            } else
                System.out.println("Error unrecognised spotanim config code: " + i);
        }
    }

    /**
     * Ids whose model `getModel` shifts by (8, -2, -4); for example 3003, a copy of 250, is
     * included alongside 250.
     */
    public static boolean isArrowDrawback(int id) {
        return id == 3001 || id == 3003 || id == 3005 || id == 3007 || id == 250 || id == 25 || id == 26 || id == 97 || id == 95 || id == 96
                || id == 24 || (id >= 18 && id <= 22) || (id >= 1104 && id <= 1110);
    }

    /**
     * A null result from `grabModel` is not cached, so the next call retries the load.
     */
    public Model getModel() {
        Model model = modelCache.get(idx);
        if (model != null)
            return model;

        model = Model.grabModel(modelId, true, true);

        if (model == null)
            return null;

        if (originalModelColor != null) {
            // Zero source colours are skipped, so their replacement entries have no effect.
            for (int i = 0; i < originalModelColor.length; i++)
                if (originalModelColor[i] != 0)
                    model.reColor(originalModelColor[i], modifiedModelColor[i]);
        }

        // `scaleXY` drives both horizontal axes.
        if (scaleXY != 128 || scaleZ != 128)
            model.scale128(scaleXY, scaleXY, scaleZ);

        // Fixed offsets are added, so default values of 0 give 95 and 1000.
        model.applyLightening(brightness + 95, lightSpread + 1000, -30, -50, -30, true);
        model.createBones();

        // Offsets are applied once, before caching, so later cache hits already carry them.
        if (isArrowDrawback(idx)) {
            model.translate(8, -2, -4);
        } else if (idx == 1116 || idx == 1111) {
            model.translate(-2, -2, -22);
        }

        modelCache.add(idx, model);
        return model;
    }

    /**
     * Instances come only from this class's loaders and `copy`.
     */
    private SpotAnim() {
    }

}
