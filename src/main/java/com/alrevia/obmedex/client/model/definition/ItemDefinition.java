/*
 * Item definitions, decoded from obj.dat of the config archive (load) and kept in a
 * WeightedLruCache. obj.dat holds an unsigned-short count, then each item's opcodes up to a 0 byte:
 *   1   inventory model id (unsigned short)   2   name (text ended by byte 10)
 *   23  male worn model, 25 female worn model (unsigned shorts, 65535 for none)
 *   40  unsigned-byte count of recolour pairs (unsigned shorts)
 *   97  linked item id, 98 template id (unsigned shorts): a noted item links the item it notes
 *   100 unsigned-byte count of stack variants, each an item id and the stack size it starts at
 *       (unsigned shorts)
 * The worn models double as the item's chat-head models.
 */
package com.alrevia.obmedex.client.model.definition;

import app.io.ByteReader;
import app.journal.ModelData;
import app.journal.WeightedLruCache;
import app.loader.Archive;
import app.loop.SoftwareCanvas;
import app.loop.TextureRaster;
import app.sprite.WidgetSprite;

public final class ItemDefinition {
    /** Gold tints (16-bit HSL) that custom spot animations recolour to. */
    public static final int recolourPrimary = 9168;
    public static final int recolourSecondary = 9152;
    public static final int recolourTertiary = 9136;
    public static final int recolourQuaternary = 9184;

    private static byte[] data;
    private static int[] offsets;
    public static final WeightedLruCache itemCache = new WeightedLruCache(100);

    public final int id;
    public String name;
    public int inventoryModelId = -1;
    public int maleModelId = -1;
    public int femaleModelId = -1;
    public int[] recolorFrom;
    public int[] recolorTo;
    public int linkedId = -1;
    public int templateId = -1;
    public int[] stackIds;
    public int[] stackAmounts;

    private ItemDefinition(int id) {
        this.id = id;
    }

    public static void load(Archive archive) {
        byte[] bytes = archive.getByName("obj.dat");
        ByteReader reader = new ByteReader(bytes);
        int count = reader.readUnsignedShort();
        int[] starts = new int[count];
        for (int i = 0; i < count; i++) {
            starts[i] = reader.position;
            new ItemDefinition(i).readValues(reader);
        }
        synchronized (ItemDefinition.class) {
            data = bytes;
            offsets = starts;
        }
        synchronized (itemCache) {
            itemCache.clear();
        }
    }

    /**
     * The definition of an item; with decode false only one already decoded is returned. Null for
     * an id that obj.dat does not hold.
     */
    public static ItemDefinition lookup(int id, boolean decode) {
        ItemDefinition definition;
        synchronized (itemCache) {
            definition = (ItemDefinition) itemCache.get(id);
        }
        if (definition != null || !decode)
            return definition;
        byte[] bytes;
        int[] starts;
        synchronized (ItemDefinition.class) {
            bytes = data;
            starts = offsets;
        }
        if (bytes == null || id < 0 || id >= starts.length)
            return null;
        ByteReader reader = new ByteReader(bytes);
        reader.position = starts[id];
        definition = new ItemDefinition(id);
        definition.readValues(reader);
        synchronized (itemCache) {
            itemCache.put(id, definition);
        }
        return definition;
    }

    private void readValues(ByteReader in) {
        for (;;) {
            int opcode = in.readUnsignedByte();
            if (opcode == 0)
                return;
            if (opcode == 1) {
                inventoryModelId = in.readUnsignedShort();
            } else if (opcode == 2) {
                name = in.readString();
            } else if (opcode == 23) {
                maleModelId = none(in.readUnsignedShort());
            } else if (opcode == 25) {
                femaleModelId = none(in.readUnsignedShort());
            } else if (opcode == 40) {
                int count = in.readUnsignedByte();
                recolorFrom = new int[count];
                recolorTo = new int[count];
                for (int i = 0; i < count; i++) {
                    recolorFrom[i] = in.readUnsignedShort();
                    recolorTo[i] = in.readUnsignedShort();
                }
            } else if (opcode == 97) {
                linkedId = none(in.readUnsignedShort());
            } else if (opcode == 98) {
                templateId = none(in.readUnsignedShort());
            } else if (opcode == 100) {
                int count = in.readUnsignedByte();
                stackIds = new int[count];
                stackAmounts = new int[count];
                for (int i = 0; i < count; i++) {
                    stackIds[i] = in.readUnsignedShort();
                    stackAmounts[i] = in.readUnsignedShort();
                }
            } else {
                throw new IllegalArgumentException("item " + id + ": unknown opcode " + opcode);
            }
        }
    }

    private static int none(int value) {
        return value == 65535 ? -1 : value;
    }

    /**
     * The model of a stack of amount items (a stack variant's model once amount reaches its size),
     * the worn model when worn is set, recoloured, and lit when lit is set. Null while the model
     * is not loaded.
     */
    public ModelData buildModel(int amount, boolean worn, boolean lit) {
        if (!worn && stackIds != null) {
            for (int i = stackIds.length - 1; i >= 0; i--) {
                if (amount >= stackAmounts[i] && stackAmounts[i] > 0 && stackIds[i] != id) {
                    ItemDefinition variant = lookup(stackIds[i], true);
                    if (variant != null)
                        return variant.buildModel(1, false, lit);
                }
            }
        }
        ModelData model = recoloured(worn ? maleModelId : inventoryModelId);
        if (model != null && lit)
            model.computeLighting(64, 768, -50, -10, -50, true);
        return model;
    }

    private ModelData recoloured(int modelId) {
        if (modelId < 0)
            return null;
        ModelData model = ModelData.copyModel(ModelData.grabModel(modelId, true, true));
        if (model != null && recolorFrom != null) {
            for (int i = 0; i < recolorFrom.length; i++)
                model.replaceTexture(recolorFrom[i], recolorTo[i]);
        }
        return model;
    }

    private int headModelId(int gender) {
        return gender == 1 ? femaleModelId : maleModelId;
    }

    /** Whether the head model for gender (0 male, 1 female) is loaded; asks for it otherwise. */
    public boolean chatHeadReady(int gender) {
        int modelId = headModelId(gender);
        return modelId == -1 || ModelData.isModelReady(modelId);
    }

    /** The recoloured head model for gender; world does not change it. */
    public ModelData buildChatHeadModel(int gender, int world) {
        return recoloured(headModelId(gender));
    }

    /**
     * The icon of an item: its inventory model (the stack variant for amount, lit when lit is set)
     * drawn by the software rasterizer (ModelData.projectAndSort) into a size x size sprite, seen
     * from the front and framed so its bounding radius fills half the icon; obj.dat holds no icon
     * angles or zoom. Null while the definition or its model is not loaded. outline is not drawn.
     */
    public static WidgetSprite getSprite(boolean lit, int id, int amount, int outline, int size) {
        ItemDefinition definition = lookup(id, true);
        ModelData model = definition == null ? null : definition.buildModel(Math.max(1, amount), false, lit);
        if (model == null || size <= 0 || ModelData.depthZ == null) {
            return null;
        }
        model.computeBounds();
        // A radius r projects to (r << 9) / z pixels, so z = r * 1024 / size puts it at half the icon.
        int depth = Math.max(1, model.anchorX) * 1024 / size;
        WidgetSprite sprite = new WidgetSprite(size, size);
        int[] rows = TextureRaster.rowOffsets;
        int centerX = TextureRaster.centerX;
        int centerY = TextureRaster.centerY;
        SoftwareCanvas.beginOffscreen(size, size);
        try {
            java.util.Arrays.fill(SoftwareCanvas.offscreenPixels, 0);
            TextureRaster.setViewport(size, size);
            model.projectAndSort(size / 2, size / 2, 0, 0, 0, 0, (model.animLength - model.maxY) / 2, depth);
            System.arraycopy(SoftwareCanvas.offscreenPixels, 0, sprite.pixels, 0, size * size);
        } finally {
            SoftwareCanvas.endOffscreen();
            TextureRaster.rowOffsets = rows;
            TextureRaster.centerX = centerX;
            TextureRaster.centerY = centerY;
        }
        return sprite;
    }
}
