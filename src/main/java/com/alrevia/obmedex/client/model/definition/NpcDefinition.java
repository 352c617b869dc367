/*
 * NPC definitions, decoded on demand from npc.dat of the config archive. npc.dat holds an
 * unsigned-short count, then each NPC's opcodes up to a 0 byte:
 *   1   unsigned-byte count of model ids (unsigned shorts)   2   name (text ended by byte 10)
 *   12  size in tiles (unsigned byte)                        40  recolour pairs as for items
 *   77  varbit id, config id (unsigned shorts, 65535 for none), unsigned-byte count and the
 *       variant ids
 *   107 not cacheable
 * An NPC with variants shows as one of them (resolveBase).
 */
package com.alrevia.obmedex.client.model.definition;

import animation.AnimationCache;
import app.io.ByteReader;
import app.journal.ModelData;
import app.journal.WeightedLruCache;
import app.loader.Archive;
import client.entity.Mob;

public final class NpcDefinition {
    private static byte[] data;
    private static int[] offsets;
    public static final WeightedLruCache npcCache = new WeightedLruCache(64);

    public final int id;
    public String name;
    public int[] modelIds;
    /** The chat-head models (opcode 60), or null when the NPC has none. */
    public int[] headModelIds;
    public int size = 1;
    public int[] recolorFrom;
    public int[] recolorTo;
    public int varbitId = -1;
    public int configId = -1;
    public int[] variants;
    public boolean cacheable = true;
    /** The body without frames, kept once built while the NPC is cacheable. */
    private ModelData standingModel;

    private NpcDefinition(int id) {
        this.id = id;
    }

    public static void load(Archive archive) {
        byte[] bytes = archive.getByName("npc.dat");
        ByteReader reader = new ByteReader(bytes);
        int count = reader.readUnsignedShort();
        int[] starts = new int[count];
        for (int i = 0; i < count; i++) {
            starts[i] = reader.position;
            new NpcDefinition(i).readValues(reader);
        }
        synchronized (NpcDefinition.class) {
            data = bytes;
            offsets = starts;
        }
        synchronized (npcCache) {
            npcCache.clear();
        }
    }

    /** The definition of an NPC, or null for an id that npc.dat does not hold. */
    public static NpcDefinition forId(int id) {
        NpcDefinition definition;
        synchronized (npcCache) {
            definition = (NpcDefinition) npcCache.get(id);
        }
        if (definition != null)
            return definition;
        byte[] bytes;
        int[] starts;
        synchronized (NpcDefinition.class) {
            bytes = data;
            starts = offsets;
        }
        if (bytes == null || id < 0 || id >= starts.length)
            return null;
        ByteReader reader = new ByteReader(bytes);
        reader.position = starts[id];
        definition = new NpcDefinition(id);
        definition.readValues(reader);
        synchronized (npcCache) {
            npcCache.put(id, definition);
        }
        return definition;
    }

    private void readValues(ByteReader in) {
        for (;;) {
            int opcode = in.readUnsignedByte();
            if (opcode == 0)
                return;
            if (opcode == 1) {
                int count = in.readUnsignedByte();
                modelIds = new int[count];
                for (int i = 0; i < count; i++)
                    modelIds[i] = in.readUnsignedShort();
            } else if (opcode == 2) {
                name = in.readString();
            } else if (opcode == 60) {
                int count = in.readUnsignedByte();
                headModelIds = new int[count];
                for (int i = 0; i < count; i++)
                    headModelIds[i] = in.readUnsignedShort();
            } else if (opcode == 12) {
                size = in.readUnsignedByte();
            } else if (opcode == 40) {
                int count = in.readUnsignedByte();
                recolorFrom = new int[count];
                recolorTo = new int[count];
                for (int i = 0; i < count; i++) {
                    recolorFrom[i] = in.readUnsignedShort();
                    recolorTo[i] = in.readUnsignedShort();
                }
            } else if (opcode == 77) {
                varbitId = none(in.readUnsignedShort());
                configId = none(in.readUnsignedShort());
                int count = in.readUnsignedByte();
                variants = new int[count];
                for (int i = 0; i < count; i++)
                    variants[i] = none(in.readUnsignedShort());
            } else if (opcode == 107) {
                cacheable = false;
            } else {
                throw new IllegalArgumentException("npc " + id + ": unknown opcode " + opcode);
            }
        }
    }

    private static int none(int value) {
        return value == 65535 ? -1 : value;
    }

    /** The first variant that exists, or null for an NPC without variants. */
    public NpcDefinition resolveBase() {
        if (variants == null)
            return null;
        for (int variant : variants) {
            if (variant != -1) {
                NpcDefinition definition = forId(variant);
                if (definition != null)
                    return definition;
            }
        }
        return null;
    }

    /** The NPC's models merged and recoloured, or null while one is not loaded. */
    public ModelData getBaseModel() {
        return merged(modelIds);
    }

    /**
     * The NPC's body posed for frame and then overlayFrame (-1 for none), tweened from frame toward
     * nextFrame over frameLength, with bounds; null while the base model is not loaded.
     */
    public ModelData buildModel(int overlayFrame, int frame, int[] flowControl, int nextFrame, int frameLength,
            int frameTicks, int slot, Mob owner, int[] frameIds, int overlayNextFrame) {
        // Without frames a cacheable NPC shows its kept body, so the renderer gets the same model
        // (and builds its mesh once) frame after frame.
        if (frame == -1 && overlayFrame == -1 && cacheable && standingModel != null)
            return standingModel;
        ModelData base = getBaseModel();
        if (base == null)
            return null;
        if (frame == -1 && overlayFrame == -1 && cacheable) {
            base.computeBounds();
            return standingModel = base;
        }
        ModelData model = new ModelData(true, AnimationCache.isNone(frame) && AnimationCache.isNone(overlayFrame), false, base);
        if (frame != -1)
            model.animate(frame, true);
        if (overlayFrame != -1)
            model.animate(overlayFrame, true);
        if (frame != -1)
            model.setParentAndBlend(base, System.identityHashCode(base), frame, nextFrame, frameLength, frameTicks, frameIds);
        model.computeBounds();
        return model;
    }

    /** The NPC's chat-head models merged and recoloured, or null without any or while one is not loaded. */
    public ModelData getHeadModel() {
        return merged(headModelIds);
    }

    private ModelData merged(int[] ids) {
        if (ids == null || ids.length == 0)
            return null;
        ModelData[] parts = new ModelData[ids.length];
        for (int i = 0; i < ids.length; i++) {
            parts[i] = ModelData.grabModel(ids[i], true, true);
            if (parts[i] == null)
                return null;
        }
        ModelData model = ModelData.copyModel(parts.length == 1 ? parts[0] : new ModelData(parts.length, parts, true));
        if (model != null && recolorFrom != null) {
            for (int i = 0; i < recolorFrom.length; i++)
                model.replaceTexture(recolorFrom[i], recolorTo[i]);
        }
        return model;
    }
}
