/*
 * Loads identity kits into the static kits table, either from opcode-driven records in an archive
 * entry or from a fixed-order packed byte stream. Each kit holds a body part slot, model ids, up
 * to five chathead model ids and recolor data. Once the kits are loaded, buildModel and
 * buildChatheadModel fetch models through ModelData, merge them and apply recolors. isModelReady
 * and isChatheadReady let a caller check that every referenced model is available before building.
 * Only loadFromBytes gives a kit its own recolor index/value pairs; otherwise the static
 * recolorFrom/recolorTo table, shared by all kits, is applied.
 */
package com.alrevia.obmedex.client.model.definition;

import app.journal.ModelData;
import app.loader.Archive;
import io.PacketBuffer;
import obmedex.widget.PackedReader;

public final class IdentityKit {

    /**
     * Indexed by kit id; either loader replaces the whole table, so previously loaded kits are
     * dropped.
     */
    public static IdentityKit[] kits;
    /**
     * Number of kits last loaded; equals kits.length after either loader.
     */
    public static int count;
    /** Body part slots run below this: seven per gender, 0 to 6 male and 7 to 13 female. */
    public static final int SLOT_LIMIT = 14;

    /**
     * Stays -1 until a kit record sets it; getSlot reports it as the kit's slot.
     */
    public int bodyPart;
    public int[] modelIds;
    public static int[] recolorFrom;
    public static int[] recolorTo;
    /**
     * Paired with recolorValues by position; only loadFromBytes fills either, and both must be
     * non-null for a build to use them instead of the shared table.
     */
    public int[] recolorIndices;
    public int[] recolorValues;
    /**
     * Five slots where -1 means empty; the builders and getChatheadModelIds skip empty slots, so
     * the set ids need not be contiguous.
     */
    public final int[] chatheadModelIds;
    public boolean hidden;

    public IdentityKit() {
        chatheadModelIds = new int[]{
                -1, -1, -1, -1, -1
        };
        bodyPart = -1;
        recolorFrom = new int[6];
        recolorTo = new int[6];
        hidden = false;
    }

    /**
     * Reads a two-byte kit count from idk.dat, then a stream of one-byte opcodes per kit. Opcode 1
     * sets the body part, 2 reads a length-prefixed list of two-byte model ids and 3 marks the kit
     * hidden. Opcodes 40, 50 and 60 onward write recolor sources, recolor targets and chathead ids
     * at the opcode minus its base, and 0 ends the kit.
     */
    public static void loadFromArchive(Archive archive) {
        PacketBuffer buf = new PacketBuffer(archive.getByName("idk.dat"));

        count = buf.readUnsignedShort();
        kits = new IdentityKit[count];
        for (int k = 0; k < count; k++) {
            if (kits[k] == null) {
                kits[k] = new IdentityKit();
            }
            IdentityKit kit = kits[k];

            // Read config opcodes until the terminating 0
            int configId;
            do {
                configId = buf.readUByte();
                // Ending each kit also writes a fixed first entry into the shared recolor table,
                // overwriting whatever opcode 40 or 50 stored there.
                if (configId == 0) {
                    recolorFrom[0] = 55232;
                    recolorTo[0] = 6798;
                    break;
                }
                if (configId == 1) {
                    kit.bodyPart = buf.readUByte();
                    continue;
                }
                if (configId == 2) {
                    int modelCount = buf.readUByte();
                    kit.modelIds = new int[modelCount];
                    for (int i = 0; i < modelCount; i++) {
                        kit.modelIds[i] = buf.readUnsignedShort();
                    }
                    continue;
                }
                if (configId == 3) {
                    kit.hidden = true;
                    continue;
                }
                if (configId >= 40 && configId < 50) {
                    recolorFrom[configId - 40] = buf.readUnsignedShort();
                    continue;
                }
                if (configId >= 50 && configId < 60) {
                    recolorTo[configId - 50] = buf.readUnsignedShort();
                    continue;
                }
                if (configId >= 60 && configId < 70) {
                    kit.chatheadModelIds[configId - 60] = buf.readUnsignedShort();
                    continue;
                }
                // An unknown opcode is only reported; any payload it has is not skipped, so its
                // next byte is read as another opcode.
                System.out.println("Error unrecognized config code: " + configId);
            } while (true);
        }
    }

    /**
     * Reads a two-byte count, then per kit in fixed order: body part byte, hidden flag, chathead
     * int array, recolor values, recolor indices and model ids. Any array may be null, which
     * leaves that field at its default.
     */
    public static void loadFromBytes(byte[] data) {
        PackedReader in = new PackedReader(data);
        int n = in.readShort();
        // A negative count throws before count or kits are assigned, so the previously loaded kits
        // stay in place.
        if (n < 0) {
            throw new IllegalStateException("archive 38: bad count " + n);
        }
        count = n;
        kits = new IdentityKit[n];

        for (int i = 0; i < n; i++) {
            IdentityKit kit = new IdentityKit();
            kit.bodyPart = in.readUnsignedByte();
            kit.hidden = in.readBoolean();

            int[] heads = in.readIntArray();
            if (heads != null) {
                // Chathead ids beyond five are dropped, and a shorter array leaves the trailing
                // slots at -1.
                int len = Math.min(heads.length, kit.chatheadModelIds.length);
                for (int j = 0; j < len; j++) {
                    kit.chatheadModelIds[j] = heads[j];
                }
            }

            short[] vals = in.readShortArray();
            if (vals != null) {
                kit.recolorValues = new int[vals.length];
                for (int j = 0; j < vals.length; j++) {
                    // Masking reads each short as unsigned, so a stored -1 becomes 65535.
                    kit.recolorValues[j] = vals[j] & 0xFFFF;
                }
            }

            short[] idxs = in.readShortArray();
            if (idxs != null) {
                kit.recolorIndices = new int[idxs.length];
                for (int j = 0; j < idxs.length; j++) {
                    kit.recolorIndices[j] = idxs[j] & 0xFFFF;
                }
            }

            kit.modelIds = in.readIntArray();

            kits[i] = kit;
        }
    }

    /**
     * Returns null when the kit has no model ids; a single model is used as is, while several are
     * merged into one new ModelData before recoloring.
     */
    public final ModelData buildModel() {
        if (modelIds == null) {
            return null;
        }

        ModelData[] models = new ModelData[this.modelIds.length];

        for (int i = 0; i < this.modelIds.length; i++) {
            models[i] = ModelData.grabModel(modelIds[i], true, this.modelIds.length <= 1);
        }

        ModelData model;
        if (models.length == 1) {
            model = models[0];
        } else {
            model = new ModelData(models.length, models, false);
        }

        // Per-kit recolors take precedence over the shared recolor table
        boolean literalMode = (recolorIndices != null) && (recolorValues != null) && (model != null);
        if (literalMode) {
            int len = Math.min(recolorIndices.length, recolorValues.length);
            for (int i = 0; i < len; i++) {
                int ix = recolorIndices[i];
                // Entries with index 0 are skipped, so a zero can pad the pairs without recoloring
                // anything.
                if (ix != 0) {
                    model.replaceTexture(ix, recolorValues[i]);
                }
            }
            return model;
        }

        // Each nonzero source among the six shared entries is applied, even when it follows a zero
        // entry.
        for (int i = 0; i < 6; i++) {
            if (recolorFrom[i] != 0 && model != null) {
                model.replaceTexture(recolorFrom[i], recolorTo[i]);
            }
        }

        return model;
    }

    /**
     * Always builds a merged ModelData from the non-empty chathead slots, even when only one or
     * none is set, then recolors it the way buildModel does.
     */
    public final ModelData buildChatheadModel() {
        ModelData[] models = new ModelData[5];
        int modelCount = 0;

        for (int i = 0; i < 5; i++) {
            if (chatheadModelIds[i] != -1) {
                models[modelCount++] = ModelData.grabModel(chatheadModelIds[i], true, false);
            }
        }

        ModelData model = new ModelData(modelCount, models, false);

        boolean literalMode = (recolorIndices != null) && (recolorValues != null);
        if (literalMode) {
            int len = Math.min(recolorIndices.length, recolorValues.length);
            for (int i = 0; i < len; i++) {
                int ix = recolorIndices[i];
                if (ix != 0) {
                    model.replaceTexture(ix, recolorValues[i]);
                }
            }
            return model;
        }

        for (int i = 0; i < 6; i++) {
            // Unlike buildModel, this reads the shared table only up to the first zero source and
            // ignores the entries after it.
            if (recolorFrom[i] == 0) {
                break;
            }
            model.replaceTexture(recolorFrom[i], recolorTo[i]);
        }

        return model;
    }

    /**
     * Goes on through all five slots instead of stopping at the first model that is not ready.
     */
    public final boolean isChatheadReady() {
        boolean ready = true;

        for (int i = 0; i < 5; i++) {
            if ((chatheadModelIds[i] != -1) && !ModelData.isModelReady(chatheadModelIds[i])) {
                ready = false;
            }
        }
        return ready;
    }

    public final boolean isModelReady() {
        // A kit without model ids counts as ready, matching buildModel returning null for it.
        if (modelIds == null) {
            return true;
        }

        boolean ready = true;

        for (int i = 0; i < this.modelIds.length; i++) {
            if (!ModelData.isModelReady(this.modelIds[i])) {
                ready = false;
            }
        }
        return ready;
    }

    /**
     * Keeps the non-empty slots in order; for example {12, -1, 30, -1, -1} gives {12, 30}.
     */
    public final int[] getChatheadModelIds() {
        int[] ids = new int[5];
        int count = 0;
        for (int i = 0; i < 5; i++) {
            if (chatheadModelIds[i] != -1) {
                ids[count++] = chatheadModelIds[i];
            }
        }
        int[] arr = new int[count];
        System.arraycopy(ids, 0, arr, 0, count);
        return arr;
    }

    /** Allocates a kit table of the given size; ArrayFactory's KIT kind uses it. */
    /** The body part slot of kit id, or SLOT_LIMIT when no such kit is loaded. */
    public static int getSlot(int id) {
        // For example, getSlot(-1), or any id at or past kits.length, returns 14.
        return kits != null && id >= 0 && id < kits.length && kits[id] != null ? kits[id].bodyPart : SLOT_LIMIT;
    }

    public static IdentityKit[] newArray(int size) {
        return new IdentityKit[size];
    }

}
