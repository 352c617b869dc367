/*
 * Scenery (loc) definitions, decoded on demand from loc.dat of the config archive and kept in
 * definitionCache. loc.dat holds an unsigned-short count, then each loc's opcodes up to a 0 byte:
 *   1   unsigned-byte count, then per model an unsigned-short model id and an unsigned-byte shape
 *   2   name (text ended by byte 10)          5   unsigned-byte count of shape-10 model ids (ushort)
 *   14  sizeX, 15 sizeY (unsigned bytes)      17  does not clip (no collision)
 *   18  not solid (no projectile-blocking collision bits)
 *   19  unsigned byte, 1 when the loc has actions
 *   21  hugs the terrain                     24  animation id (unsigned short, 65535 for none)
 *   28  wall-decoration displacement (unsigned byte, 16 when absent)
 *   29  ambient, 39 contrast (signed bytes)   40  unsigned-byte count of recolour pairs (ushorts)
 *   64  casts no shadow on the floor         74  neither clips nor is solid
 *   65, 66, 67 scale x, y, z (ushorts, 128 = 100%)    70, 71, 72 offsets x, y, z (shorts, 4 per unit)
 *   77  varbit id, config id (ushorts, 65535 for none), unsigned-byte count and the child ids
 *   82  map category (unsigned short)        90  moves one plane down under bridges
 *   91  lets its animation hold frames of length 0
 *   92  starts its animation on a random frame       93  lets a ground decoration hide walls
 *   94  made by the map editor (a synthetic id)
 * getModel builds the model of one shape and orientation, bent to the four corner heights when
 * the loc hugs the terrain, and posed by an animation frame; unanimated models are cached.
 */
package com.alrevia.obmedex.client.model.definition;

import animation.AnimationCache;
import app.io.ByteReader;
import app.journal.ModelData;
import app.journal.WeightedLruCache;
import app.loader.Archive;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class LocDefinition {
    /** Shape whose models are all merged when a loc lists no shapes. */
    public static final int DEFAULT_SHAPE = 10;

    private static byte[] data;
    private static int[] offsets;
    public static WeightedLruCache definitionCache = new WeightedLruCache(64);
    public static WeightedLruCache modelCache = new WeightedLruCache(50);
    /** Base models fetched from the model cache, by model id. */
    public static WeightedLruCache loadCache = new WeightedLruCache(500);
    /** Changes whenever the definitions or the caches built from them are reset. */
    public static final AtomicLong stamp = new AtomicLong();
    /** Model ids the cache manager prefetches (CacheManager.prefetch); null lists none. */
    public static int[] preloadIds;
    /** Definitions a worker thread has looked up in its current pass. */
    public static final ThreadLocal threadDefinitions = ThreadLocal.withInitial(HashMap::new);
    /** Per-thread count of models built in the current pass. */
    public static final ThreadLocal scratchCounter = ThreadLocal.withInitial(() -> new int[1]);

    public final int id;
    public String name;
    public int[] modelIds;
    public int[] shapes;
    public int sizeX = 1;
    public int sizeY = 1;
    public boolean castsShadow = true;
    /** Whether placing the loc applies collision (despite the name: true means it clips). */
    public boolean unClippable = true;
    /** Whether its collision carries the solid (projectile-blocking) bits. */
    public boolean wallShadow = true;
    /** How far wall decorations on this wall stand out from it, 16 by default. */
    public int decorDisplacement = 16;
    public boolean obmedexRandomizeAnimationStart;
    public boolean canHideWalls;
    public boolean synthetic;
    /** How strongly the model follows the ground under it; set by the scene code, 0 for none. */
    public float terrainBlendAmount;
    public boolean hasActions;
    public boolean hugsTerrain;
    public int animationId = -1;
    public int ambient;
    public int contrast;
    public int[] recolorFrom;
    public int[] recolorTo;
    public int scaleX = 128;
    public int scaleY = 128;
    public int scaleZ = 128;
    public int offsetX;
    public int offsetY;
    public int offsetZ;
    public int varbitId = -1;
    public int configId = -1;
    public int[] childrenIDs;
    public int categoryId = -1;
    public boolean bridgeAdjusted;
    public boolean emptyFramesAllowed;

    private LocDefinition(int id) {
        this.id = id;
    }

    /** Takes loc.dat from the config archive and drops every cached definition and model. */
    public static void load(Archive archive) {
        byte[] bytes = archive.getByName("loc.dat");
        ByteReader reader = new ByteReader(bytes);
        int count = reader.readUnsignedShort();
        int[] starts = new int[count];
        for (int i = 0; i < count; i++) {
            starts[i] = reader.position;
            new LocDefinition(i).readValues(reader);
        }
        synchronized (LocDefinition.class) {
            data = bytes;
            offsets = starts;
        }
        resetCaches(true);
    }

    /** The definition of a loc, or null for an id that loc.dat does not hold. */
    public static LocDefinition forId(int id) {
        HashMap seen = (HashMap) threadDefinitions.get();
        LocDefinition definition = (LocDefinition) seen.get(id);
        if (definition != null)
            return definition;
        synchronized (definitionCache) {
            definition = (LocDefinition) definitionCache.get(id);
        }
        if (definition == null) {
            byte[] bytes;
            int[] starts;
            synchronized (LocDefinition.class) {
                bytes = data;
                starts = offsets;
            }
            if (bytes == null || id < 0 || id >= starts.length)
                return null;
            ByteReader reader = new ByteReader(bytes);
            reader.position = starts[id];
            definition = new LocDefinition(id);
            definition.readValues(reader);
            synchronized (definitionCache) {
                definitionCache.put(id, definition);
            }
        }
        seen.put(id, definition);
        return definition;
    }

    /** Starts a scene-building pass on this thread: definitions are looked up afresh. */
    public static void beginPass() {
        ((HashMap) threadDefinitions.get()).clear();
        ((int[]) scratchCounter.get())[0] = 0;
    }

    /** Drops the built models, and with definitions also the decoded definitions. */
    public static void resetCaches(boolean definitions) {
        synchronized (modelCache) {
            modelCache.clear();
        }
        synchronized (loadCache) {
            loadCache.clear();
        }
        if (definitions) {
            synchronized (definitionCache) {
                definitionCache.clear();
            }
        }
        ((HashMap) threadDefinitions.get()).clear();
        stamp.incrementAndGet();
    }

    public static boolean adjustsForBridge(int id) {
        LocDefinition definition = forId(id);
        return definition != null && definition.bridgeAdjusted;
    }

    public static boolean allowsEmptyFrames(int id) {
        LocDefinition definition = forId(id);
        return definition != null && definition.emptyFramesAllowed;
    }

    /** Whether the loc was made by the map editor rather than the game's own data. */
    public static boolean isSyntheticId(int id) {
        LocDefinition definition = forId(id);
        return definition != null && definition.synthetic;
    }

    /**
     * The placement that replaces the look of the loc at a world position, or null when it is
     * drawn as placed; this build holds no such overrides.
     */
    public static ObjectPlacement resolvePlacement(int id, int worldX, int worldY, int plane, int type, int rotation) {
        return null;
    }

    /** A ground decoration that clips and has actions blocks its tile. */
    public boolean blocksWalk() {
        return unClippable && hasActions;
    }

    public void setTerrainBlend(float amount) {
        terrainBlendAmount = amount;
    }

    /** Whether the loc has a model for an object type; types 5-8 use the shape-4 model, 11 the shape-10 one. */
    public boolean hasModelType(int type) {
        return modelIdsFor(shapeOf(type)).length > 0;
    }

    /** Whether the base models of the type are loaded; asks for those that are not. */
    public boolean isModelCached(int type, int rotation) {
        for (int modelId : modelIdsFor(shapeOf(type))) {
            if (baseModel(modelId) == null)
                return false;
        }
        return true;
    }

    private static int shapeOf(int type) {
        return type >= 5 && type <= 8 ? 4 : type == 11 ? DEFAULT_SHAPE : type;
    }

    private void readValues(ByteReader in) {
        for (;;) {
            int opcode = in.readUnsignedByte();
            if (opcode == 0)
                return;
            if (opcode == 1) {
                int count = in.readUnsignedByte();
                modelIds = new int[count];
                shapes = new int[count];
                for (int i = 0; i < count; i++) {
                    modelIds[i] = in.readUnsignedShort();
                    shapes[i] = in.readUnsignedByte();
                }
            } else if (opcode == 2) {
                name = in.readString();
            } else if (opcode == 5) {
                int count = in.readUnsignedByte();
                modelIds = new int[count];
                shapes = null;
                for (int i = 0; i < count; i++)
                    modelIds[i] = in.readUnsignedShort();
            } else if (opcode == 14) {
                sizeX = in.readUnsignedByte();
            } else if (opcode == 15) {
                sizeY = in.readUnsignedByte();
            } else if (opcode == 17) {
                unClippable = false;
            } else if (opcode == 18) {
                wallShadow = false;
            } else if (opcode == 19) {
                hasActions = in.readUnsignedByte() == 1;
            } else if (opcode == 21) {
                hugsTerrain = true;
            } else if (opcode == 24) {
                animationId = none(in.readUnsignedShort());
            } else if (opcode == 28) {
                decorDisplacement = in.readUnsignedByte();
            } else if (opcode == 29) {
                ambient = in.readByte();
            } else if (opcode == 39) {
                contrast = in.readByte();
            } else if (opcode == 40) {
                int count = in.readUnsignedByte();
                recolorFrom = new int[count];
                recolorTo = new int[count];
                for (int i = 0; i < count; i++) {
                    recolorFrom[i] = in.readUnsignedShort();
                    recolorTo[i] = in.readUnsignedShort();
                }
            } else if (opcode == 64) {
                castsShadow = false;
            } else if (opcode == 74) {
                unClippable = false;
                wallShadow = false;
            } else if (opcode == 65) {
                scaleX = in.readUnsignedShort();
            } else if (opcode == 66) {
                scaleY = in.readUnsignedShort();
            } else if (opcode == 67) {
                scaleZ = in.readUnsignedShort();
            } else if (opcode == 70) {
                offsetX = in.readShort();
            } else if (opcode == 71) {
                offsetY = in.readShort();
            } else if (opcode == 72) {
                offsetZ = in.readShort();
            } else if (opcode == 77) {
                varbitId = none(in.readUnsignedShort());
                configId = none(in.readUnsignedShort());
                int count = in.readUnsignedByte();
                childrenIDs = new int[count];
                for (int i = 0; i < count; i++)
                    childrenIDs[i] = none(in.readUnsignedShort());
            } else if (opcode == 82) {
                categoryId = in.readUnsignedShort();
            } else if (opcode == 90) {
                bridgeAdjusted = true;
            } else if (opcode == 91) {
                emptyFramesAllowed = true;
            } else if (opcode == 92) {
                obmedexRandomizeAnimationStart = true;
            } else if (opcode == 93) {
                canHideWalls = true;
            } else if (opcode == 94) {
                synthetic = true;
            } else {
                throw new IllegalArgumentException("loc " + id + ": unknown opcode " + opcode);
            }
        }
    }

    private static int none(int value) {
        return value == 65535 ? -1 : value;
    }

    /** The first child that exists, for a loc whose look changes with a config value. */
    public LocDefinition getMorph() {
        if (childrenIDs == null)
            return null;
        for (int child : childrenIDs) {
            if (child != -1) {
                LocDefinition definition = forId(child);
                if (definition != null)
                    return definition;
            }
        }
        return null;
    }

    /** Fetches the base models of the shape ahead of building, so the first draw finds them. */
    public void prepare(int shape, int orientation) {
        for (int modelId : modelIdsFor(shape))
            baseModel(modelId);
    }

    private int[] modelIdsFor(int shape) {
        if (modelIds == null)
            return new int[0];
        if (shapes == null)
            return shape == DEFAULT_SHAPE ? modelIds : new int[0];
        for (int i = 0; i < shapes.length; i++) {
            if (shapes[i] == shape)
                return new int[] { modelIds[i] };
        }
        return new int[0];
    }

    private static ModelData baseModel(int modelId) {
        ModelData model;
        synchronized (loadCache) {
            model = (ModelData) loadCache.get(modelId);
        }
        if (model == null) {
            model = ModelData.grabModel(modelId, true, true);
            if (model != null) {
                synchronized (loadCache) {
                    loadCache.put(modelId, model);
                }
            }
        }
        return model;
    }

    /**
     * The model of shape turned by orientation quarter turns, its ground corners (south-west,
     * south-east, north-east, north-west heights) applied when the loc hugs the terrain, and
     * posed by frame, blended towards nextFrame by mix of length frames when both are given.
     * x, y and time do not change the model. Null while a base model is not loaded.
     */
    public ModelData getModel(int shape, int orientation, int heightSW, int heightSE, int heightNE, int heightNW,
            int frame, int nextFrame, int mix, int length, int x, int y, long time) {
        boolean animated = frame != -1;
        long key = ((long) id << 10) + ((long) shape << 3) + (orientation & 3);
        ModelData built = null;
        if (!animated) {
            synchronized (modelCache) {
                built = (ModelData) modelCache.get(key);
            }
        }
        if (built == null) {
            built = buildModel(shape, orientation & 3);
            if (built == null)
                return null;
            if (!animated && !hugsTerrain) {
                synchronized (modelCache) {
                    modelCache.put(key, built);
                }
            }
        }
        if (!animated && !hugsTerrain)
            return built;
        ModelData model = new ModelData(true, false, AnimationCache.isNone(frame), built);
        if (animated) {
            if (nextFrame != -1 && length > 0)
                model.blendAnimation(true, frame, nextFrame, length, mix);
            else
                model.animate(frame, true);
        }
        if (hugsTerrain) {
            int average = (heightSW + heightSE + heightNE + heightNW) >> 2;
            int halfX = sizeX * 64;
            int halfY = sizeY * 64;
            for (int v = 0; v < model.vertexCount; v++) {
                float fx = (model.vertexX[v] + halfX) / (2f * halfX);
                float fz = (model.getZ(v) + halfY) / (2f * halfY);
                fx = Math.max(0f, Math.min(1f, fx));
                fz = Math.max(0f, Math.min(1f, fz));
                float south = heightSW + (heightSE - heightSW) * fx;
                float north = heightNW + (heightNE - heightNW) * fx;
                model.setY(v, model.getY(v) + south + (north - south) * fz - average);
            }
        }
        return model;
    }

    private ModelData buildModel(int shape, int orientation) {
        int[] ids = modelIdsFor(shape);
        if (ids.length == 0)
            return null;
        ModelData[] parts = new ModelData[ids.length];
        for (int i = 0; i < ids.length; i++) {
            parts[i] = baseModel(ids[i]);
            if (parts[i] == null)
                return null;
        }
        ModelData model = ModelData.copyModel(parts.length == 1 ? parts[0] : new ModelData(parts.length, parts, true));
        if (model == null)
            return null;
        if (recolorFrom != null) {
            for (int i = 0; i < recolorFrom.length; i++)
                model.replaceTexture(recolorFrom[i], recolorTo[i]);
        }
        if (scaleX != 128 || scaleY != 128 || scaleZ != 128)
            model.scaleByPercent(scaleX, scaleZ, scaleY);
        if (orientation != 0)
            model.rotateByYaw(orientation * 512);
        if (offsetX != 0 || offsetY != 0 || offsetZ != 0)
            model.nudge(offsetX, offsetY, offsetZ);
        model.computeLighting(64 + ambient, 768 + contrast * 5, -50, -10, -50, true);
        ((int[]) scratchCounter.get())[0]++;
        return model;
    }
}
