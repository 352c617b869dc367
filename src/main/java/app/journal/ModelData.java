/*
 * Decodes one model's vertex, face, texture and animation arrays into an instance, next to a large
 * set of static caches, sets and scratch tables that every instance shares. When the class loads,
 * it reads two bundled CSV face tables into maps and seeds the buffer pool. The constructor then
 * chooses a decoder for the definition's raw bytes, applies placement corrections picked by model
 * id, and ends with the same four post-processing calls on every path that has raw bytes. Some
 * static collections are concurrent key sets or a ThreadLocal, while the plain HashMaps and
 * LinkedLists have no locking of their own.
 */
package app.journal;

import animation.Renderable;
import app.loader.OnDemandFetcher;
import app.ui.Rect;
import com.alrevia.obmedex.client.model.definition.CachedModel;
import com.alrevia.obmedex.client.render.terrain.FaceFlags;
import com.badlogic.gdx.utils.IntMap;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import app.lighting.ModelAttachment;
import com.alrevia.obmedex.client.render.terrain.MeshContext;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;
import app.input.SystemInfo;
import app.io.ByteReader;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import animation.AnimationCache;
import app.base.StringUtil;
import app.loop.TextureRaster;
import app.task.CallbackQueue;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.PrintStream;
import app.loop.SoftwareCanvas;
import definitions.ModelTable;
import java.util.Iterator;
import geometry.RotationMath;
import app.lighting.LightGrid;
import app.vertex.LightSource;
import app.mesh.BakedFrame;
import app.mesh.FaceSample;
import app.render2.Camera;
import model.MobFrame;
import app.render2.SceneObjectManager;
import com.alrevia.obmedex.client.render.terrain.TerrainRenderer;

/**
 * Every field is public and mutable, so any caller may replace a model's arrays directly; nothing
 * here keeps the face arrays the same length as triangleCount after construction.
 */
public class ModelData extends Renderable {
    public static int centerX;
    public static ModelData lastLoaded;
    public static boolean hidden;
    public static HashMap definitionCache;
    public static OnDemandFetcher renderState;
    public static int centerY;
    public static final AtomicLong nextId = new AtomicLong();
    public static final HashMap modelCache = new HashMap<>();
    /**
     * Filled only by the water table loader, mapping model id to the third comma field of each
     * line's header; entries added here stay even when a later line fails and the water map is
     * cleared.
     */
    public static final HashMap expectedDigests = new HashMap<>();
    /**
     * Maps model id to an int array whose size is the header's face count; listed faces hold a
     * packed value and the rest stay 0.
     */
    public static final Map waterMaterials;
    /**
     * Maps model id to an ExpiredJob built from the face count, a 64-character lowercase hex
     * digest and per-face values; faces not listed keep Integer.MIN_VALUE.
     */
    public static final Map itemMetalMaterials;
    public static final AtomicLong serialCounter = new AtomicLong(1L);
    /**
     * Concurrent key sets like this one let several threads add and test ids without external
     * locking.
     */
    public static final java.util.concurrent.ConcurrentHashMap.KeySetView reportedBounds = ConcurrentHashMap.newKeySet();
    public static final IntMap bufferPool = new IntMap(6);
    public static final java.util.concurrent.ConcurrentHashMap.KeySetView errorIds = ConcurrentHashMap.newKeySet();
    public static final java.util.concurrent.ConcurrentHashMap.KeySetView missingIds = ConcurrentHashMap.newKeySet();
    public static final java.util.concurrent.ConcurrentHashMap.KeySetView loggedAnomalies = ConcurrentHashMap.newKeySet();
    public static final HashMap pinnedIds = new HashMap<>();
    public static final ConcurrentHashMap recentIds = new ConcurrentHashMap<>();
    /**
     * Each thread sees its own value, which starts as null until that thread sets it.
     */
    public static final ThreadLocal suppressRemove = new ThreadLocal<>();
    public static final boolean debugEnabled = true;
    public static final int maxVertexBufferSize = 66528;
    /**
     * Stamped once, when the class is initialized.
     */
    public static long lastSweepTime = System.currentTimeMillis();
    public static final LinkedList pendingRemoval = new LinkedList<>();
    public static HashMap markedIds = null;
    public static ModelData[] scratchPool = null;
    public static boolean deferred = false;
    public static final HashMap textureLookup = new HashMap<>();
    public static int bucketCapacity = 9216;
    public static int faceCapacity = 4096;
    public static float[][] colorTable;
    public static float[][] normalTable;
    public static float[][] depthZ;
    public static float[][] depthW;
    public static int[][] textureV;
    public static int[][] faceTable;
    public static int[][] depthBucketCounts;
    public static int[][] sortedFaces;
    public static int[][][] boneTable;
    public static int[] boneCounts;
    public static int[][] bucketFaces;
    public static int[] boneIndices;
    public static int[] animationIndices;
    public static int[] animationOffsets;
    public static float sceneOffsetX;
    public static float sceneOffsetY;
    public static float sceneOffsetZ;
    public static final LinkedList releaseQueue = new LinkedList<>();

    // Loads the per-model face tables bundled as CSV resources. A missing resource leaves the
    // table empty and mutable; a malformed one leaves it empty.
    static {
        // WATER_FACE_TABLE starts out as the builder itself, so if the resource is missing the
        // published map is the mutable, empty builder.
        HashMap WATER_FACE_TABLE_BUILDER = new HashMap<>();
        Map WATER_FACE_TABLE = WATER_FACE_TABLE_BUILDER;

        // getResourceAsStream returns null for an absent resource instead of throwing, so that
        // case is printed and the loop is skipped; try-with-resources closes the stream either
        // way.
        try (InputStream in0 = ModelData.class.getResourceAsStream("/assets/water-model-faces.csv")) {
            if (in0 == null) {
                System.out.println("[WaterMaterials] inventory resource missing");
            } else {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(in0, StandardCharsets.UTF_8))) {
                    String line;

                    while((line = reader.readLine()) != null) {
                        // Blank lines and lines starting with # are skipped.
                        if (!line.isEmpty() && !line.startsWith("#")) {
                            // Each line is header;faces. The header's comma fields are model id,
                            // face count and digest, and the face list holds comma-separated
                            // id:value:flag triples. A missing section or field throws
                            // ArrayIndexOutOfBoundsException, which the RuntimeException catch
                            // below handles.
                            String[] t = line.split(";");
                            String[] s = t[0].split(",");
                            int nf = Integer.parseInt(s[1]);
                            int[] ft = new int[nf];
                            String[] ttl = t[1].split(",");
                            int ta = 0;

                            for(int tl = ttl.length; ta < tl; ++ta) {
                                String[] s1 = ttl[ta].split(":");
                                // Packs each face as (value + 2) shifted left three bits, OR'd
                                // with the flag, so a flag from 0 to 7 sits in the low three bits.
                                // For the entry 4:1:5, face 4 gets (3 << 3) | 5 = 29. A face index
                                // outside 0 to nf-1 throws.
                                ft[Integer.parseInt(s1[0])] = ((Integer.parseInt(s1[1]) + 2) << 3) | Integer.parseInt(s1[2]);
                            }

                            // A repeated model id replaces the earlier line's array.
                            WATER_FACE_TABLE_BUILDER.put(Integer.parseInt(s[0]), ft);
                            expectedDigests.put(Integer.parseInt(s[0]), s[2]);
                        }
                    }
                }
                // The map is wrapped read-only only after every line has parsed.
                WATER_FACE_TABLE = Collections.unmodifiableMap(WATER_FACE_TABLE_BUILDER);
            }
        } catch (IOException | RuntimeException ex) {
            // Clearing the builder means a partly read table is never published. Only the
            // exception's class name is printed.
            WATER_FACE_TABLE_BUILDER.clear();
            System.out.println("[WaterMaterials] inventory unavailable: " + ex.getClass().getSimpleName());
            WATER_FACE_TABLE = Collections.unmodifiableMap(WATER_FACE_TABLE_BUILDER);
        }

        waterMaterials = WATER_FACE_TABLE;

        // Same pattern as the water table: items is published as-is when the resource is missing,
        // and wrapped read-only otherwise.
        HashMap items = new HashMap<>();
        Map x = items;

        try (InputStream in = ModelData.class.getResourceAsStream("/assets/item-metal-faces.csv")) {
            if (in == null) {
                System.out.println("[ItemMetalMaterials] inventory resource missing");
            } else {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                    String line;

                    while ((line = reader.readLine()) != null) {
                        if (line.isEmpty() || line.startsWith("#")) {
                            continue;
                        }

                        // Splits at the first semicolon only, and any line without one rejects the
                        // whole file.
                        String[] sections = line.split(";", 2);
                        if (sections.length != 2) {
                            throw new IllegalArgumentException("missing face list");
                        }

                        // The -1 limit keeps trailing empty fields, so "1,2,," still counts four
                        // fields. It then fails in parseInt instead of the length check. The
                        // fourth field must parse to exactly 75.
                        String[] header = sections[0].split(",", -1);
                        if (header.length != 4 || Integer.parseInt(header[3]) != 75) {
                            throw new IllegalArgumentException("invalid item material header");
                        }

                        int modelId = Integer.parseInt(header[0]);
                        int faces = Integer.parseInt(header[1]);
                        String digest = header[2];
                        // Face count must be positive and the digest exactly 64 lowercase hex
                        // characters. A model id seen before aborts the whole table, whereas the
                        // water loader just overwrites.
                        if (faces <= 0 || !digest.matches("[0-9a-f]{64}")
                                || items.containsKey(modelId)) {
                            throw new IllegalArgumentException("invalid item material identity");
                        }

                        int[] metadata = new int[faces];
                        // Integer.MIN_VALUE marks a face as unassigned. Accepted values are -1 or
                        // more, so the sentinel can never clash with real data and duplicates can
                        // be detected.
                        Arrays.fill(metadata, Integer.MIN_VALUE);
                        // An empty face list splits into one empty entry, which has a single field
                        // and is rejected.
                        for (String entry : sections[1].split(",")) {
                            String[] fields = entry.split(":", -1);
                            if (fields.length != 2) {
                                throw new IllegalArgumentException("invalid item material face");
                            }

                            int face = Integer.parseInt(fields[0]);
                            int value = Integer.parseInt(fields[1]);
                            // With faces = 3, the entries "3:0" (index past the end), "1:-2"
                            // (value below -1) and a second "1:5" after "1:4" are each rejected.
                            if (face < 0 || face >= metadata.length || value < -1 || metadata[face] != Integer.MIN_VALUE) {
                                throw new IllegalArgumentException("invalid or duplicate item material face");
                            }

                            metadata[face] = value;
                        }
                        items.put(modelId, new ExpiredJob(faces, digest, metadata));
                    }
                }
                x = Collections.unmodifiableMap(items);
            }
        } catch (IOException | RuntimeException ex) {
            // A failure on any line, even the last, discards every entry already parsed.
            items.clear();
            System.out.println("[ItemMetalMaterials] inventory unavailable: " + ex.getClass().getSimpleName());
            x = Collections.unmodifiableMap(items);
        }
        itemMetalMaterials = x;
    }

    static {
        // Six fixed two-int entries are registered by id before any instance exists.
        bufferPool.put(2531, new int[]{48, -1});
        bufferPool.put(12774, new int[]{128, 312});
        bufferPool.put(3583, new int[]{64, 512});
        bufferPool.put(44339, new int[]{512, 256});
        bufferPool.put(43587, new int[]{192, -1});
        bufferPool.put(43532, new int[]{192, 1});
        // Builds and discards one instance through the single-int constructor while the class
        // initializes; an exception thrown there surfaces as an ExceptionInInitializerError.
        new ModelData(0);
    }

    public float[] vertexZ;
    public int maxY;
    public ModelData bakedCarrier;
    public float animTime;
    public int[] indexData;
    public int[] indices;
    public int frameCount;
    public byte[] bakedHighBytes;
    /**
     * Volatile, so a new array written by one thread is visible to others without locking.
     */
    public volatile int[] cachedSkinGroups;
    public int effectCount;
    public byte[] bakedLowBytes;
    public volatile int[] cachedIndexMap;
    public byte[] colorData;
    public byte cacheState;
    public float[] normals;
    public int baseVertexCount;
    public float[] bakedScales;
    public int alpha;
    public float[] baseOffsets;
    public boolean hasBakedData;
    public int defaultShade;
    public int boundsFlags;
    public int cullMinX;
    public int cullMaxX;
    public int cullMinZ;
    public int cullMaxZ;
    public Transform2D rootNode;
    public TerrainHeightmap animation;
    public boolean dirty;
    public int bindPose;
    public int[] animIds;
    public int faceCount;
    public byte[] colorBytes;
    public byte[] colorBytes2;
    public byte[] alphaBytes;
    public float[] vertexY;
    public int animationId = -2;
    public int bakedId = -1;
    /**
     * Set from currentTime() when the instance is created, before the constructor body runs.
     */
    public long createdStamp = currentTime();
    public int boneA = -1;
    public int boneB = -1;
    public int animFrame3 = -1;
    public int boneE = -1;
    public int cachedBestSlot = -1;
    public float fogStart = -1.0f;
    public float scale3 = 1.0f;
    public int auxCount;
    public int alphaMode;
    public int lodLevel;
    public int anchorIndex;
    public int groupIndex;
    public float scaleX2;
    public float scaleY2;
    public float scaleZ2;
    public boolean visible;
    public boolean enabled;
    public int colorIndex;
    public int boneIndex;
    public MobFrame animation2;
    // Set by Mob.renderModel on each attached spot-animation model it draws.
    public boolean fullyVisible;
    public int overlayTransparency;
    // The owner's slot in its list and its kind (1 player, 2 NPC), stamped on a built mob model.
    public int cacheSlot;
    public int sceneIndex;
    // False when an NPC's interaction snapshot stands on a -1 frame.
    public boolean hasAnimationFrame;
    public boolean forceDraw;
    /** Set on a model whose geometry changes while it is shown; StaticAreaMesh does not serialize such a model for reuse. */
    public boolean dynamicGeometry;
    /*
     * A sailing model's native rig, attached by AircraftModels.loadRig and read by the maritime
     * shader (GameRenderShader.setMaritimeRig): one topology byte and one livery mask byte per
     * face, 4 pivot floats a rig part, the parts' shape block, the part groups, and the twelve
     * mast-hinge floats of the damage state. Null on every other model.
     */
    public byte[] rigTopology;
    public float[] rigPivots;
    public float[] rigShapes;
    public byte[] rigGroups;
    public float[] damageMasts;
    public byte[] rigMask;
    public float[][] faceTransforms;
    public LinkedList groupList;
    public int boundsA;
    public int boundsB;
    public int boundsC;
    public int boundsD;
    public int bindFlag;
    public float boundsRadius;
    public boolean clipEnabled;
    public boolean hasBounds;
    public byte[] faceTypes;
    public int[] boneWeights;
    public int[] boneLinks;
    public int modelId;
    public int animType;
    public float scaleX;
    public float scaleY;
    public float scaleZ;
    public int anchorX;
    public int anchorY;
    public int anchorZ;
    public int frameIndexB;
    public int bufferLength;
    public FloatBuffer vertexBuffer;
    public float[] vertexX;
    public boolean loaded;
    public int texturedFaceCount;
    public int colorCount;
    public int formatVersion;
    public int vertexCount;
    public int triangleCount;
    public int[] vertexGroups;
    public int[] faceVertexA;
    public int[] faceVertexB;
    public int[] faceVertexC;
    public int[] attrA;
    public int[] attrD;
    public int[] faceAlphas;
    public int[] faceColors;
    public int[] faceGroups;
    public int[] attrE;
    public int[] attrF;
    public int[] attrG;
    public int[] boneIds;
    public int[][] faceGroupIndex;
    public int[] altTypesA;
    public int[] altTypesB;
    public int[] altTypesC;
    public int[] bankD;
    public int[] bankE;
    public int[] bankF;
    public int[] bankG;
    public int[] bankH;
    public int[] bankI;
    public int[] bankJ;
    public int[] boneIdsA;
    public List attachments;
    public HashMap animationCache;
    public Rect[] faceColorSets;
    public int copyCountA;
    public int copyCountB;
    public int copyCountC;
    public int bendX;
    public int bendY;
    public int bendZ;
    public int bendW;
    public int[][] animRows;
    public int[][] frameOffsets;
    public int color;
    public int[] clearCache;

    /**
     * Fills this instance from definition, which must be non-null. Both decode paths finish with
     * applyLightmap, applyRecolor, readFaceBytes and applyDefinition, in that order.
     * applyDefinition receives the requested id rather than the alias.
     */
    public ModelData(int id, boolean flag, CachedModel definition) {
        // Defaults are set before any decoding, so the early return on missing raw data leaves
        // them in place with vertexCount and triangleCount at 0. alphaMode and anchorIndex are
        // assigned twice with the same value.
        this.auxCount = 0;
        this.alphaMode = -1;
        this.lodLevel = 1;
        this.anchorIndex = -1;
        this.groupIndex = -1;
        this.scaleX2 = 1.0f;
        this.scaleY2 = 1.0f;
        this.scaleZ2 = 1.0f;
        // a non-negative alias id on the definition replaces the requested id
        int modelId = definition.modelId;
        // For example, aliasId 4 with id 10 gives modelId 4, while aliasId -1 keeps 10.
        if (modelId < 0) {
            modelId = id;
        }
        this.visible = true;
        this.enabled = true;
        this.colorIndex = 0;
        this.boneIndex = -1;
        this.animation2 = null;
        this.forceDraw = false;
        this.faceTransforms = null;
        this.groupList = new LinkedList();
        this.boundsA = 0;
        this.boundsB = 0;
        this.boundsC = 0;
        this.boundsD = 0;
        this.bindFlag = 0;
        this.boundsRadius = 0.0f;
        this.alphaMode = -1;
        this.anchorIndex = -1;
        this.clipEnabled = false;
        this.hasBounds = false;
        this.faceTypes = null;
        this.boneWeights = null;
        this.boneLinks = null;
        this.modelId = modelId;
        this.animType = 0;
        this.scaleX = 1.0f;
        this.scaleY = 1.0f;
        this.scaleZ = 1.0f;
        this.anchorX = 0;
        this.anchorY = 0;
        this.anchorZ = 0;
        this.frameIndexB = -1;
        this.bufferLength = 0;
        this.vertexBuffer = null;
        this.vertexX = null;
        this.formatVersion = 0;
        // The raw loader runs first for ids up to 65517 or ids that isLargeId accepts. So 65518
        // tries the definition loader first unless isLargeId returns true for it.
        boolean loadRawFirst = modelId <= 65517 || isLargeId(modelId);
        HashMap definitionModels = ModelRegistry.definitionModels;
        // An entry in ModelRegistry.definitionModels forces the definition loader first, whatever
        // the id.
        if (definitionModels.size() >= 0 && definitionModels.containsKey(modelId)) {
            loadRawFirst = false;
        }
        byte[] rawModelData = definition.rawModelData;
        // Without raw bytes the constructor returns before any loader, texture remap or finishing
        // call runs.
        if (rawModelData == null) {
            return;
        }
        // The compact format bypasses loadRawFirst and both fallback loaders entirely.
        if (CompactModelCodec.isCompact(rawModelData)) {
            DecodedModel decoded = CompactModelCodec.decode(modelId, rawModelData);
            this.modelId = modelId;
            this.formatVersion = decoded.formatVersion;
            int vertexCount = this.vertexCount = decoded.vertexCount;
            this.triangleCount = decoded.triangleCount;
            this.texturedFaceCount = 0;
            allocateVertices(vertexCount);
            // decoded.vertices is a flat x,y,z sequence. Vertex 2, for example, reads indices 6, 7
            // and 8; the first goes straight into vertexX and the other two go through setY
            // and setZ.
            for (int vertex = 0; vertex < this.vertexCount; vertex++) {
                int offset = vertex * 3;
                float[] vertices = decoded.vertices;
                this.vertexX[vertex] = vertices[offset];
                setY(vertex, vertices[offset + 1]);
                setZ(vertex, vertices[offset + 2]);
            }
            // These arrays are assigned, not copied, so the instance and the decoded object share
            // them.
            this.vertexGroups = decoded.faceRenderTypes;
            this.faceVertexA = decoded.faceVertexA;
            this.faceVertexB = decoded.faceVertexB;
            this.faceVertexC = decoded.faceVertexC;
            this.attrA = decoded.faceColors;
            this.attrD = decoded.facePriorities;
            this.boneWeights = decoded.textureCoordinates;
            this.boneLinks = decoded.faceTextures;
            this.faceAlphas = decoded.faceAlphas;
            this.faceColors = null;
            this.faceGroups = null;
            this.colorCount = 0;
            this.faceTypes = null;
            this.attrE = null;
            this.attrF = null;
            this.attrG = null;
            // Counts and faceMaterials are written back onto the definition, so it matches what
            // was decoded.
            definition.sizeX = this.vertexCount;
            definition.sizeY = this.triangleCount;
            definition.offsetX = 0;
            definition.transforms = decoded.faceMaterials;
            // per-model placement adjustments
            if (this.formatVersion >= 1) {
                if (modelId == 9500) {
                    nudge(1.0f, 0.0f, 0.0f);
                }
            } else if (modelId == 36844) {
                // Multiplies vertexX by 9 and writes nine times getZ's value back
                // through setZ.
                for (int vertex = 0; vertex < this.vertexCount; vertex++) {
                    this.vertexX[vertex] *= 9.0f;
                    setZ(vertex, getZ(vertex) * 9.0f);
                }
            } else if (modelId == 65606) {
                nudge(-7.0f, 20.0f, 7.0f);
            } else if (modelId == 65607) {
                quantizeScale(0.9f, 1.0f, 1.0f);
                nudge(-12.0f, 44.0f, -23.0f);
            } else if (modelId == 36132) {
                quantizeScale(1.5f, 1.5f, 1.5f);
            } else if (modelId == 65555 || modelId == 65556) {
                quantizeScale(3.0f, 3.0f, 3.0f);
                setShift(20, 0, 0);
            } else if (modelId >= 65592 && modelId <= 65595) {
                quantizeScale(1.0f, 1.0f, 1.1f);
                if (modelId == 65592 || modelId == 65594) {
                    setShift(-4, 11, -10);
                }
            } else if (modelId == 65598) {
                setShift(0, -22, -20);
            } else if (modelId >= 65676 && modelId <= 65679) {
                multiplyAll(2.0f);
            } else if (modelId == 65701) {
                multiplyAll(0.6f);
            } else if (modelId == 44569) {
                multiplyAll(2.5f);
            } else if (modelId == 65687) {
                multiplyAll(2.0f);
            } else if (modelId == 65715) {
                quantizeScale(1.0f, 1.0f, 1.35f);
                rotateByYaw(2021);
                setShift(0, -2, -6);
            } else if (modelId == 20147) {
                setShift(0, 0, -3);
            } else if (modelId == 65741 || modelId == 65743) {
                quantizeScale(1.0f, 1.2f, 1.2f);
                rotateByYaw(2044);
                setShift(0, 18, 0);
            } else if (modelId == 65753) {
                rotateByYaw(22);
                rotateByPitch(532);
                setShift(-1, 1, 8);
            } else if (modelId == 65747) {
                rotateByYaw(2028);
                setShift(0, 12, 1);
            } else if (modelId == 65558 || modelId == 65560) {
                rotateByYaw(1958);
                rotateByPitch(584);
                setShift(1, -4, -19);
            } else if (modelId == 65745) {
                rotateByYaw(32);
                setShift(0, 5, 30);
            } else if (modelId == 65752) {
                multiplyAll(1.65f);
            } else if (modelId == 1837) {
                rotateByYaw(80);
                setShift(-1, -4, 22);
                multiplyAll(1.025f);
            } else if (modelId == 1898) {
                rotateByYaw(80);
                setShift(-3, 8, 20);
                multiplyAll(1.025f);
            } else if (modelId == 65767) {
                nudge(0.0f, 0.0f, -18.0f);
            } else if (modelId == 52493) {
                quantizeScale(1.0f, 1.0f, 1.45f);
                nudge(0.0f, 2.0f, 40.0f);
            } else if (modelId == 52491) {
                quantizeScale(1.0f, 1.0f, 1.8f);
                nudge(0.0f, -4.0f, 40.0f);
            } else if (modelId == 8719) {
                nudge(-6.0f, 0.0f, 0.0f);
            } else if (modelId == 65535 || modelId == 65532) {
                rotateByYaw(2016);
                // Both ids get the same yaw, but 65532 is moved by -10 on the second axis and
                // 65535 by -6.
                nudge(0.0f, modelId == 65532 ? -10.0f : -6.0f, -38.0f);
            } else if (modelId == 65544) {
                rotateByYaw(1984);
                nudge(0.0f, -4.0f, -80.0f);
            } else if (modelId == 65545 || modelId == 65533 || modelId == 65536) {
                rotateByYaw(1994);
                nudge(0.0f, -6.0f, -62.0f);
            } else if (modelId == 14051) {
                quantizeScale(1.0f, 1.0f, 1.1f);
            }
            // The compact path ends with the finishing calls directly, so it skips hiding high ids
            // and the FaceFlags texture remap done for the other loaders.
            applyLightmap(rawModelData);
            applyRecolor(modelId, definition);
            readFaceBytes(rawModelData);
            applyDefinition(id, definition);
            return;
        }
        // each loader falls back to the other when it fails
        if (loadRawFirst) {
            try {
                load(rawModelData, modelId, definition);
            } catch (Exception e) {
                loadFromDefinition(definition);
                e.printStackTrace();
            }
        } else {
            try {
                loadFromDefinition(definition);
            } catch (Exception e) {
                e.printStackTrace();
                load(rawModelData, modelId, definition);
            }
        }
        // These corrections run whichever loader succeeded, and for the same ids they differ from
        // the compact ones: scaleXYZ, scaleUniform and clearLayers replace quantizeScale and
        // multiplyAll, and 65558/65560 only get a shift.
        if (modelId == 36844) {
            for (int vertex = 0; vertex < this.vertexCount; vertex++) {
                this.vertexX[vertex] *= 9.0f;
                setZ(vertex, getZ(vertex) * 9.0f);
            }
        } else if (modelId == 36132) {
            scaleXYZ(1.5f, 1.5f, 1.5f);
        } else if (modelId == 65555 || modelId == 65556) {
            scaleXYZ(3.0f, 3.0f, 3.0f);
            setShift(20, 0, 0);
        } else if (modelId >= 65592 && modelId <= 65595) {
            scaleXYZ(1.0f, 1.0f, 1.1f);
            if (modelId == 65592 || modelId == 65594) {
                setShift(-4, 11, -10);
            }
        } else if (modelId == 65598) {
            setShift(0, -22, -20);
        } else if (modelId == 65558 || modelId == 65560) {
            setShift(-1, -1, -2);
        } else if (modelId >= 65676 && modelId <= 65679) {
            clearLayers();
        } else if (modelId == 65701) {
            scaleUniform(0.6f);
        } else if (modelId == 44569) {
            scaleUniform(2.5f);
        } else if (modelId == 65687) {
            clearLayers();
        } else if (modelId == 65715) {
            setShift(0, -2, 1);
            scaleXYZ(1.0f, 1.0f, 1.35f);
        } else if (modelId == 20147) {
            setShift(0, 0, -3);
        }
        // Ids 65518 and up that isLargeId rejects lose their face groups and are marked not
        // visible, whichever loader filled them.
        if (modelId >= 65518 && !isLargeId(modelId)) {
            this.colorCount = 0;
            this.faceGroups = null;
            this.visible = false;
        }
        int[] faceTextures = this.boneLinks;
        if (faceTextures != null) {
            // Negative texture entries are left as they are. Each non-negative one is replaced in
            // place by FaceFlags.remap with the resolved modelId.
            for (int face = 0; face < faceTextures.length; face++) {
                int texture = faceTextures[face];
                if (texture >= 0) {
                    faceTextures[face] = FaceFlags.remap(texture, modelId);
                }
            }
        }
        // Same finishing sequence as the compact path, run after the remap, so those steps see the
        // remapped texture ids.
        applyLightmap(rawModelData);
        applyRecolor(modelId, definition);
        readFaceBytes(rawModelData);
        applyDefinition(id, definition);
    }


    /**
     * Sets defaults: unit scale and tint, -1 for the override id, scene id and colour override,
     * lightMode 12, zero counts and an empty parts list.
     */
    public ModelData() {
        auxCount = 0;
        alphaMode = -1;
        lodLevel = 1;
        anchorIndex = -1;
        groupIndex = -1;
        scaleX2 = 1.0F;
        scaleY2 = 1.0F;
        scaleZ2 = 1.0F;
        visible = true;
        enabled = true;
        colorIndex = 0;
        boneIndex = -1;
        animation2 = null;
        forceDraw = false;
        faceTransforms = null;
        groupList = new LinkedList<>();
        boundsA = 0;
        boundsB = 0;
        boundsC = 0;
        boundsD = 0;
        bindFlag = 0;
        boundsRadius = 0.0F;
        alphaMode = -1;
        anchorIndex = -1;
        hasBounds = false;
        dirty = false;
        faceTypes = null;
        boneWeights = null;
        faceAlphas = null;
        modelId = 0;
        animType = 0;
        scaleX = 1.0F;
        scaleZ = 1.0F;
        scaleY = 1.0F;
        anchorX = 0;
        anchorY = 0;
        anchorZ = 0;
        frameIndexB = -1;
        bufferLength = 0;
        vertexBuffer = null;
        vertexX = null;
        loaded = false;
        texturedFaceCount = 0;
        colorCount = 0;
        formatVersion = 12;
        vertexCount = 0;
        triangleCount = 0;
    }

    /**
     * Same defaults as the no-argument constructor, except that lightMode is 0 and the counts,
     * texturedFaceCount and modelPriority are left at Java's zero default.
     */
    public ModelData(int i) {
        auxCount = 0;
        alphaMode = -1;
        lodLevel = 1;
        anchorIndex = -1;
        groupIndex = -1;
        scaleX2 = 1.0F;
        scaleY2 = 1.0F;
        scaleZ2 = 1.0F;
        visible = true;
        enabled = true;
        colorIndex = 0;
        boneIndex = -1;
        animation2 = null;
        forceDraw = false;
        faceTransforms = null;
        groupList = new LinkedList<>();
        boundsA = 0;
        boundsB = 0;
        boundsC = 0;
        boundsD = 0;
        bindFlag = 0;
        boundsRadius = 0.0F;
        alphaMode = -1;
        anchorIndex = -1;
        hasBounds = false;
        dirty = false;
        faceTypes = null;
        boneWeights = null;
        faceAlphas = null;
        modelId = 0;
        animType = 0;
        scaleX = 1.0F;
        scaleZ = 1.0F;
        scaleY = 1.0F;
        anchorX = 0;
        anchorY = 0;
        anchorZ = 0;
        frameIndexB = -1;
        bufferLength = 0;
        vertexBuffer = null;
        vertexX = null;
        formatVersion = 0;
        loaded = false;
    }

    /**
     * Merges the first {@code count} models into one. When {@code keepVertices} is set,
     * every vertex is copied with its model's scale and offset applied.
     */
    public ModelData(int count, ModelData[] models, boolean keepVertices) {
        this();
        // A null array yields an empty model with only the defaults, including modelPriority 0.
        if (models == null) {
            return;
        }
        // -1 means no shared priority has been seen yet; the first input without per-face
        // priorities supplies it.
        this.colorCount = -1;
        boolean hasFaceInfo = false;
        boolean hasLargeId = false;
        boolean hasExtraData = false;
        boolean hasRenderTypes = false;
        boolean hasTextureIds = false;
        boolean hasTextureCoords = false;
        boolean hasAlphas = false;
        boolean hasFaceFlags = false;
        boolean hasPriorities = false;
        // First pass: sums the counts and records which optional arrays any input has, so each
        // output array is allocated once at full size. Null entries are skipped in every pass, and
        // count must not exceed models.length.
        for (int index = 0; index != count; index++) {
            ModelData model = models[index];
            if (model != null) {
                // A non-negative override id takes precedence over the model's own id when
                // deciding hasLargeId for the MeshContext.
                int defLookup = model.groupIndex;
                if (defLookup < 0) {
                    defLookup = model.modelId;
                }
                hasLargeId |= isLargeId(defLookup);
                hasFaceInfo |= model.hasFaceInfo();
                hasExtraData |= model.faceGroupIndex != null;
                triangleCount += model.triangleCount;
                this.texturedFaceCount += model.texturedFaceCount;
                vertexCount += model.vertexCount;
                hasRenderTypes |= model.vertexGroups != null;
                hasFaceFlags |= model.boneIds != null;
                // Per-face priorities are needed if any input has them or if two inputs' single
                // priorities differ. For example, 5 and 5 stay shared as modelPriority 5, while 5
                // and 7 force facePriorities.
                if (model.attrD == null) {
                    if (this.colorCount == -1) {
                        this.colorCount = model.colorCount;
                    }
                    if (model.colorCount != this.colorCount) {
                        hasPriorities = true;
                    }
                } else {
                    hasPriorities = true;
                }
                hasTextureCoords |= model.boneWeights != null;
                hasTextureIds |= model.faceGroups != null;
                hasAlphas |= model.faceAlphas != null;
            }
        }
        // Colours, corner indices, labels, alt types and faceUvs are always allocated; the other
        // face arrays exist only when at least one input supplies them.
        attrA = new int[triangleCount];
        boneLinks = hasFaceInfo ? new int[triangleCount] : null;
        this.faceGroupIndex = hasExtraData ? new int[triangleCount][] : null;
        allocateVertices(vertexCount);
        faceVertexA = new int[triangleCount];
        faceVertexB = new int[triangleCount];
        faceVertexC = new int[triangleCount];
        this.faceColors = new int[vertexCount];
        if (hasRenderTypes) {
            vertexGroups = new int[triangleCount];
        }
        if (hasTextureIds) {
            this.faceGroups = new int[triangleCount];
        }
        this.altTypesA = new int[triangleCount];
        this.altTypesB = new int[triangleCount];
        altTypesC = new int[triangleCount];
        // Six floats per face, zero-filled below for inputs that have no UVs.
        faceTransforms = new float[triangleCount][6];
        int textureCount = this.texturedFaceCount;
        // With no textured faces the texture arrays stay null, and because textureTypes is then
        // null the third pass is skipped.
        if (textureCount > 0) {
            this.attrE = new int[textureCount];
            attrF = new int[textureCount];
            attrG = new int[textureCount];
            faceTypes = new byte[textureCount];
            bankD = new int[textureCount];
            bankE = new int[textureCount];
            bankF = new int[textureCount];
            bankG = new int[textureCount];
            bankH = new int[textureCount];
            bankI = new int[textureCount];
            bankJ = new int[textureCount];
            boneIdsA = new int[textureCount];
        }
        if (hasTextureCoords) {
            this.boneWeights = new int[triangleCount];
        }
        if (hasAlphas) {
            this.faceAlphas = new int[triangleCount];
        }
        if (hasFaceFlags) {
            this.boneIds = new int[triangleCount];
        }
        if (hasPriorities) {
            this.attrD = new int[triangleCount];
        }
        // The totals are reset so they act as write cursors; the second pass brings triangleCount
        // back up to the summed face count.
        triangleCount = 0;
        vertexCount = 0;
        // Built after the cursors are reset and shared by every copyOrFindVertex call below.
        MeshContext meshContext = new MeshContext(this, hasLargeId);
        groupList.clear();
        int[] vertexBases;
        // Records where each input's vertices start in the output; it exists only when
        // keepVertices is set.
        if (keepVertices) {
            vertexBases = new int[count];
        } else {
            vertexBases = null;
        }
        for (int index = 0; index != count; index++) {
            ModelData model = models[index];
            if (model != null) {
                List modelParts = model.groupList;
                if (modelParts != null) {
                    for (int part : (List<Integer>) modelParts) {
                        // The indexOf check keeps each part id once, in the order first seen.
                        if (groupList.indexOf(part) == -1) {
                            groupList.add(part);
                        }
                    }
                }
                // Start positions of this input in the output. For example, after inputs with 10
                // and 4 vertices, the third input's vertices start at 14.
                int baseVertex = vertexCount;
                int baseFace = triangleCount;
                if (vertexBases != null) {
                    vertexBases[index] = baseVertex;
                    // Each vertex gets its model's transform applied per axis; for example, x 3
                    // with scaleX 2 and offsetX 5 becomes 11.
                    for (int vertex = 0; vertex != model.vertexCount; vertex++) {
                        int off = vertexCount;
                        vertexX[off] = model.vertexX[vertex] * model.scaleX + model.copyCountA;
                        setY(off, model.getY(vertex) * model.scaleZ + model.copyCountC);
                        setZ(off, model.getZ(vertex) * model.scaleY + model.copyCountB);
                        int target = vertexCount;
                        this.faceColors[target] = model.faceColors != null ? model.faceColors[vertex] : -1;
                        vertexCount = target + 1;
                    }
                }
                for (int face = 0; face != model.triangleCount; face++) {
                    // Extra data is shared per face by reference, not copied.
                    if (this.faceGroupIndex != null && model.faceGroupIndex != null) {
                        this.faceGroupIndex[triangleCount] = model.faceGroupIndex[face];
                    }
                    if (faceTransforms != null) {
                        float[] target = faceTransforms[triangleCount];
                        if (model.faceTransforms == null) {
                            target[0] = 0.0F;
                            target[1] = 0.0F;
                            target[2] = 0.0F;
                            target[3] = 0.0F;
                            target[4] = 0.0F;
                            target[5] = 0.0F;
                        } else {
                            float[] source = model.faceTransforms[face];
                            target[0] = source[0];
                            target[1] = source[1];
                            target[2] = source[2];
                            target[3] = source[3];
                            target[4] = source[4];
                            target[5] = source[5];
                        }
                    }
                    if (hasRenderTypes && model.vertexGroups != null) {
                        vertexGroups[triangleCount] = model.vertexGroups[face];
                    }
                    if (hasPriorities) {
                        if (model.attrD != null) {
                            this.attrD[triangleCount] = model.attrD[face];
                        } else {
                            // When per-face priorities are in use, an input without them fills its
                            // faces with its single modelPriority.
                            this.attrD[triangleCount] = model.colorCount;
                        }
                    }
                    if (hasFaceFlags && model.boneIds != null) {
                        this.boneIds[triangleCount] = model.boneIds[face];
                    }
                    if (hasAlphas) {
                        if (model.faceAlphas == null) {
                            // Inputs without alphas contribute 0 for each of their faces.
                            this.faceAlphas[triangleCount] = 0;
                        } else {
                            this.faceAlphas[triangleCount] = model.faceAlphas[face];
                        }
                    }
                    if (hasTextureIds) {
                        if (model.faceGroups == null) {
                            // An input without texture ids fills its faces with -1 or 0, depending
                            // on isLargeId of its modelId.
                            this.faceGroups[triangleCount] = isLargeId(model.modelId) ? -1 : 0;
                        } else {
                            this.faceGroups[triangleCount] = model.faceGroups[face];
                        }
                    }
                    // When vertices were copied in order and the id is large, corners are simply
                    // shifted by baseVertex. Otherwise each corner goes through copyOrFindVertex
                    // with the shared MeshContext.
                    if (vertexBases != null && isLargeId(model.modelId)) {
                        int off = triangleCount;
                        faceVertexA[off] = model.faceVertexA[face] + baseVertex;
                        faceVertexB[off] = model.faceVertexB[face] + baseVertex;
                        faceVertexC[off] = model.faceVertexC[face] + baseVertex;
                    } else {
                        faceVertexA[triangleCount] = copyOrFindVertex(model, meshContext, model.faceVertexA[face]);
                        faceVertexB[triangleCount] = copyOrFindVertex(model, meshContext, model.faceVertexB[face]);
                        faceVertexC[triangleCount] = copyOrFindVertex(model, meshContext, model.faceVertexC[face]);
                    }
                    attrA[triangleCount] = model.attrA[face];
                    // faceInfo is copied only for faces whose getFaceType is nonzero; the other
                    // entries stay 0.
                    if (boneLinks != null && model.getFaceType(face) != 0) {
                        boneLinks[triangleCount] = model.boneLinks[face];
                    }
                    // An input without alt types leaves its faces at 0 in all three arrays.
                    if (model.altTypesA != null) {
                        int off = triangleCount;
                        this.altTypesA[off] = model.altTypesA[face];
                        this.altTypesB[off] = model.altTypesB[face];
                        altTypesC[off] = model.altTypesC[face];
                    }
                    triangleCount++;
                }
                // Attachments are rebased with withFaceOffset(baseFace) so they point at the
                // merged face indices; null entries are dropped.
                List modelAttachments = model.attachments;
                if (modelAttachments != null && !modelAttachments.isEmpty()) {
                    if (attachments == null) {
                        attachments = new ArrayList<>(model.attachments.size());
                    }
                    for (int i = 0; i < model.attachments.size(); i++) {
                        ModelAttachment attachment = (ModelAttachment) model.attachments.get(i);
                        if (attachment != null) {
                            attachments.add(attachment.withFaceOffset(baseFace));
                        }
                    }
                }
                // Cache entries are taken only when vertices were copied by index, because their
                // keys are shifted by baseVertex to match the new positions.
                if (vertexBases != null) {
                    Map modelCache = model.animationCache;
                    if (modelCache != null && !modelCache.isEmpty()) {
                        if (animationCache == null) {
                            animationCache = new HashMap<>(model.animationCache.size());
                        }
                        for (Map.Entry entry : (Set<Map.Entry>) model.animationCache.entrySet()) {
                            animationCache.put(((Integer) entry.getKey()).intValue() + baseVertex, (Integer) entry.getValue());
                        }
                    }
                }
            }
        }
        // Third pass: builds faceTextureCoords and copies per-texture data, reusing
        // texturedFaceCount as the running texture base for each input.
        if (faceTypes != null) {
            this.texturedFaceCount = 0;
            int coordIndex = 0;
            for (int index = 0; index != count; index++) {
                ModelData model = models[index];
                if (model != null) {
                    if (hasTextureCoords || hasRenderTypes) {
                        for (int face = 0; face < model.triangleCount; face++) {
                            if (hasTextureCoords) {
                                // The entry is the earlier inputs' texture total plus the local
                                // index. For example, 6 earlier textures and local index 2 give 8;
                                // a missing array or a -1 gives a local index of 0.
                                int base = this.texturedFaceCount;
                                int local = 0;
                                if (model.boneWeights != null && model.boneWeights[face] != -1) {
                                    local = model.boneWeights[face];
                                }
                                if (hasRenderTypes && model.vertexGroups != null) {
                                    int type = model.vertexGroups[face];
                                    // Render types above 3 add bits 2 to 7 to the local index; for
                                    // example, type 9 adds 2.
                                    if (type > 3) {
                                        local += (type & 0xff) >> 2;
                                    }
                                }
                                this.boneWeights[coordIndex] = base + local;
                                coordIndex++;
                            }
                        }
                    }
                    // Texture slots follow the previous inputs' slots. texTriangleA is read
                    // without a null check, so every input with textured faces must have it.
                    for (int texture = 0; texture != model.texturedFaceCount; texture++) {
                        if (model.faceTypes != null) {
                            faceTypes[this.texturedFaceCount] = model.faceTypes[texture];
                        }
                        if (this.attrE != null && model.attrE.length > 0) {
                            int off = this.texturedFaceCount;
                            this.attrE[off] = model.attrE[texture];
                            attrF[off] = model.attrF[texture];
                            attrG[off] = model.attrG[texture];
                        }
                        this.texturedFaceCount++;
                    }
                }
            }
        }
        // A merged model always ends with these per-texture transform arrays null.
        bankD = null;
        bankE = null;
        bankF = null;
        bankG = null;
        bankH = null;
        bankI = null;
        bankJ = null;
        boneIdsA = null;
    }

    public ModelData(boolean sharedColors, boolean sharedAlphas, boolean sharedFlags, ModelData model) {
        auxCount = 0;
        alphaMode = -1;
        lodLevel = 1;
        anchorIndex = -1;
        groupIndex = -1;
        scaleX2 = 1.0F;
        scaleY2 = 1.0F;
        scaleZ2 = 1.0F;
        visible = true;
        enabled = true;
        colorIndex = 0;
        boneIndex = -1;
        animation2 = null;
        forceDraw = false;
        faceTransforms = null;
        groupList = new LinkedList<>();
        boundsA = 0;
        boundsB = 0;
        boundsC = 0;
        boundsD = 0;
        bindFlag = 0;
        boundsRadius = 0.0F;
        alphaMode = -1;
        anchorIndex = -1;
        hasBounds = false;
        dirty = false;
        faceTypes = null;
        boneWeights = null;
        faceAlphas = null;
        modelId = 0;
        animType = 0;
        scaleX = 1.0F;
        scaleZ = 1.0F;
        scaleY = 1.0F;
        anchorX = 0;
        anchorY = 0;
        anchorZ = 0;
        frameIndexB = -1;
        bufferLength = 0;
        vertexBuffer = null;
        vertexX = null;
        formatVersion = 0;
        // The source is copied only when checkVisible(-1L, 0, 0, 1) returns true; otherwise this
        // object keeps just the defaults above.
        if (checkVisible(-1L, 0, 0, 1)) {
            loaded = false;
            // vertexCount is taken from the packed vertices' capacity, baseVertexCount, matching the
            // number of entries copied from packedVertices.
            int packedCount = vertexCount = model.baseVertexCount;
            triangleCount = model.triangleCount;
            texturedFaceCount = model.texturedFaceCount;
            copyVertexPlanes(model.vertexBuffer, packedCount);
            copyFrom(model);
            boneLinks = model.boneLinks;
            animationId = -2;
            // Alphas are copied only when not shared and present; a null source array stays null
            // in either case.
            if (!sharedAlphas && model.faceAlphas != null) {
                int length = triangleCount;
                int[] alphas = faceAlphas = new int[length];
                System.arraycopy(model.faceAlphas, 0, alphas, 0, length);
            } else {
                faceAlphas = model.faceAlphas;
            }
            // Unshared colours are always copied, while alt types are copied only when the source
            // has them.
            if (sharedColors) {
                attrA = model.attrA;
                this.altTypesA = model.altTypesA;
                altTypesB = model.altTypesB;
                altTypesC = model.altTypesC;
            } else {
                int length = triangleCount;
                attrA = new int[length];
                if (model.altTypesA != null) {
                    this.altTypesA = new int[length];
                    altTypesB = new int[length];
                    altTypesC = new int[length];
                }
                for (int face = 0; face < triangleCount; face++) {
                    attrA[face] = model.attrA[face];
                    if (model.altTypesA != null) {
                        this.altTypesA[face] = model.altTypesA[face];
                        altTypesB[face] = model.altTypesB[face];
                        altTypesC[face] = model.altTypesC[face];
                    }
                }
            }
            // Unshared flags are always allocated; a source without flags gives all-zero flags.
            if (sharedFlags) {
                this.boneIds = model.boneIds;
            } else {
                int length = triangleCount;
                int[] flags = this.boneIds = new int[length];
                if (model.boneIds == null) {
                    for (int face = 0; face < triangleCount; face++) {
                        this.boneIds[face] = 0;
                    }
                } else {
                    System.arraycopy(model.boneIds, 0, flags, 0, length);
                }
            }
            // Every remaining array, including corner indices and texture data, is shared with the
            // source, so writing to it changes both models.
            faceTransforms = model.faceTransforms;
            faceColors = model.faceColors;
            faceGroups = model.faceGroups;
            animRows = model.animRows;
            this.frameOffsets = model.frameOffsets;
            vertexGroups = model.vertexGroups;
            faceVertexA = model.faceVertexA;
            faceVertexB = model.faceVertexB;
            faceVertexC = model.faceVertexC;
            attrD = model.attrD;
            boneWeights = model.boneWeights;
            faceTypes = model.faceTypes;
            this.colorCount = model.colorCount;
            attrE = model.attrE;
            attrF = model.attrF;
            attrG = model.attrG;
            bankJ = model.bankJ;
            boneIdsA = model.boneIdsA;
            bankD = model.bankD;
            bankF = model.bankF;
            bankI = model.bankI;
            bankG = model.bankG;
            bankH = model.bankH;
            bankE = model.bankE;
            attachments = model.attachments;
            copyMappingFrom(model);
        }
    }

    /**
     * Copies model, sharing most arrays; deepCopy also gives the copy its own alt types, render
     * types and normals.
     */
    public ModelData(ModelData model, boolean deepCopy) {
        this();
        loaded = false;
        vertexCount = model.vertexCount;
        triangleCount = model.triangleCount;
        texturedFaceCount = model.texturedFaceCount;
        groupList.addAll(model.groupList);
        int[] labels;
        // Labels are copied to vertexCount length, or filled with -1 when the source has none.
        if (model.faceColors == null) {
            labels = new int[vertexCount];
        } else {
            labels = Arrays.copyOf(model.faceColors, vertexCount);
        }
        this.faceColors = labels;
        if (model.faceColors == null) {
            Arrays.fill(labels, -1);
        }
        // Texture ids are cloned rather than shared, so writing to them does not affect the
        // source.
        this.faceGroups = model.faceGroups == null ? null : (int[]) model.faceGroups.clone();
        float[][] uvs = model.faceTransforms;
        // UVs are shared when present; otherwise a zeroed six-float row is created for each face.
        if (uvs == null) {
            uvs = new float[triangleCount][6];
        }
        faceTransforms = uvs;
        copyVertexPlanes(model.vertexBuffer, model.baseVertexCount);
        copyFrom(model);
        boneLinks = model.boneLinks;
        animationId = -2;
        faceAlphas = model.faceAlphas;
        // A deep copy reads the source's alt types and normals without null checks, so they must
        // exist; a source without render types yields all zeros.
        if (deepCopy) {
            int length = triangleCount;
            altTypesA = new int[length];
            altTypesB = new int[length];
            altTypesC = new int[length];
            for (int face = 0; face < triangleCount; face++) {
                altTypesA[face] = model.altTypesA[face];
                altTypesB[face] = model.altTypesB[face];
                altTypesC[face] = model.altTypesC[face];
            }
            int[] renderTypes = vertexGroups = new int[triangleCount];
            if (model.vertexGroups == null) {
                for (int face = 0; face < triangleCount; face++) {
                    vertexGroups[face] = 0;
                }
            } else {
                System.arraycopy(model.vertexGroups, 0, renderTypes, 0, triangleCount);
            }
            // Each normal is a new Rect with its four fields copied, so edits do not reach the
            // source's normals.
            this.parts = new Rect[vertexCount];
            for (int vertex = 0; vertex < vertexCount; vertex++) {
                Rect normal = new Rect();
                this.parts[vertex] = normal;
                Rect source = model.parts[vertex];
                normal.sumX = source.sumX;
                normal.sumY = source.sumY;
                normal.sumZ = source.sumZ;
                normal.count = source.count;
            }
            faceColorSets = model.faceColorSets;
        } else {
            altTypesA = model.altTypesA;
            altTypesB = model.altTypesB;
            altTypesC = model.altTypesC;
            vertexGroups = model.vertexGroups;
        }
        // Colours, flags, corner indices and texture data are shared in both modes, while bounds
        // are copied as values.
        attrA = model.attrA;
        boneIds = model.boneIds;
        attrD = model.attrD;
        boneWeights = model.boneWeights;
        faceTypes = model.faceTypes;
        this.colorCount = model.colorCount;
        faceVertexA = model.faceVertexA;
        faceVertexB = model.faceVertexB;
        faceVertexC = model.faceVertexC;
        attrE = model.attrE;
        attrF = model.attrF;
        attrG = model.attrG;
        animIds = model.animIds;
        copyCountA = model.copyCountA;
        copyCountB = model.copyCountB;
        copyCountC = model.copyCountC;
        bendX = model.bendX;
        bendY = model.bendY;
        bendZ = model.bendZ;
        bendW = model.bendW;
        bankJ = model.bankJ;
        boneIdsA = model.boneIdsA;
        bankF = model.bankF;
        bankI = model.bankI;
        bankD = model.bankD;
        bankG = model.bankG;
        bankE = model.bankE;
        bankH = model.bankH;
        attachments = model.attachments;
        copyMappingFrom(model);
    }

    /**
     * Runs under the cache's own lock, so code that synchronizes on the same map never sees it
     * half cleared. A null cache is left untouched.
     */
    public static void initStatics() {
        HashMap cache = ModelData.definitionCache;
        if (cache == null) {
            return;
        }
        synchronized (cache) {
            for (CachedModel cached : (Collection<CachedModel>) ModelData.definitionCache.values()) {
                cached.clearRawData();
            }
            ModelData.definitionCache.clear();
        }
    }

    /**
     * This is not a clock: it takes the next counter value, keeps its low 55 bits and ORs in a
     * fixed high-bit tag, so each call gives a distinct serial.
     */
    public static long currentTime() {
        return serialCounter.getAndIncrement() & 0x7fffffffffffffL | 0x4900000000000000L;
    }

    /**
     * Records the fingerprint and returns true only when a different fingerprint replaced an
     * earlier one; a first store or an identical re-store returns false. Adding a new id to a full
     * map first wipes the map, so an id stored before the wipe reports false on its next change.
     */
    public static boolean storeHash(int id, byte[] js5Origin) {
        HashMap cache = modelCache;
        synchronized (cache) {
            if (!cache.containsKey(id) && cache.size() >= 131072) {
                cache.clear();
                nextId.incrementAndGet();
            }
            byte[] old = (byte[]) cache.put(id, js5Origin);
            return old != null && !Arrays.equals(old, js5Origin);
        }
    }

    public static boolean isLargeId(int i) {
        return i >= 67000 && i < 131070;
    }

    /**
     * Each value is masked to its low 16 bits before use, so -1 becomes key 65535; duplicates just
     * rewrite the same marker.
     */
    public static void fillLookup(HashMap map, int[] values, int marker) {
        if (values == null) {
            return;
        }
        for (int i = 0; i < values.length; i++) {
            map.put(values[i] & 0xFFFF, marker);
        }
    }

    /**
     * Always returns the same shared instance, overwritten on every call, so an earlier result
     * changes under its holder; empty sources give null.
     */
    public static ModelData cloneShared(ModelData src) {
        if (src.vertexCount <= 0 || src.triangleCount <= 0) {
            return null;
        }
        ModelData dst = lastLoaded;
        if (dst == null) {
            dst = new ModelData();
            lastLoaded = dst;
        }
        copyFields(dst, src);
        return dst;
    }

    /**
     * Returns the previous flag so a caller can restore it; passing false removes the thread-local
     * value instead of storing FALSE.
     */
    public static boolean setSuppressRemove(boolean b) {
        boolean r = Boolean.TRUE.equals(suppressRemove.get());
        if (b) suppressRemove.set(Boolean.TRUE); else suppressRemove.remove();
        return r;
    }

    /**
     * tex selects a pool slot and must be 0 to 3, otherwise the array access throws. The returned
     * instance is reset and reused by the next call with the same tex. Vertex indexes are built on
     * src lazily, when its frameOffsets is still null.
     */
    public static ModelData acquireScratch(ModelData src, int dx, int dy, long b, int tex) {
        if (scratchPool == null) {
            scratchPool = new ModelData[4];
            for (int i = 0; i < scratchPool.length; i++) scratchPool[i] = new ModelData();
        }
        ModelData m = scratchPool[tex];
        m.reset();
        if (src.frameOffsets == null) src.buildVertexIndexes();
        m.copyFrom(src, dx, dy, b, tex);
        return m;
    }

    /**
     * Returns a byte-size estimate rather than a hash: 24 for the outer array, 8 per row reference
     * and intSize per row. Two rows of length 3 give 24 + 16 + 2·36 = 112.
     */
    public static long hashFaces(int[][] faceIds) {
        if (faceIds == null) return 0L;
        long sum = 24L + 8L * faceIds.length;
        for (int i = 0; i < faceIds.length; i++) sum += intSize(faceIds[i]);
        return sum;
    }

    public static void storeModelData(int origin, byte[] js5Origin) {
        if (js5Origin == null) {
            replaceEntry(origin, null);
            if (renderState != null) renderState.request(0, origin, true, false);
            return;
        }

        byte[] rawData;
        boolean overridden;
        if (GameClient.sourceOverrides.size() < 0) {
            rawData = js5Origin;
            overridden = false;
        } else {
            // An override registered for origin replaces the delivered bytes and sets overridden,
            // which later forces a fresh cache entry.
            byte[] warp = (byte[]) GameClient.sourceOverrides.get(origin);
            if (warp != null) {
                rawData = warp;
                overridden = true;
            } else {
                rawData = js5Origin;
                overridden = false;
            }
        }
        byte[] fp;
        try {
            // The fingerprint covers the bytes actually used, taken before any unwrapping.
            fp = MessageDigest.getInstance("SHA-256").digest(rawData);
        } catch (NoSuchAlgorithmException e) { throw new AssertionError(e); }
        CachedModel entry;
        byte[] inner;
        int nat;
        int[] tex;
        // Wrapped copy: schema, target id, sorted texture pairs, then the inner model data
        if (rawData.length >= 4 && ByteBuffer.wrap(rawData).getInt() == 1481788721) {
            // After the 4-byte marker: a short schema that must be 1, an int target id in [0,
            // 131070), a ushort pair count n of at most 2048, n ushort pairs, then an int length
            // that must equal the bytes left.
            ByteBuffer h = ByteBuffer.wrap(rawData); h.getInt();
            if (h.remaining() < 10 || h.getShort() != 1) {
                throw new IllegalArgumentException("Native mesh copy schema");
            }
            nat = h.getInt();
            int n = h.getShort() & 0xFFFF;
            // 4·n + 4 guarantees room for all pairs plus the trailing length int, so n = 3 needs
            // at least 16 remaining bytes.
            if (nat < 0 || nat >= 131070 || n > 2048 || h.remaining() < 4 * n + 4) {
                throw new IllegalArgumentException("Native mesh copy mapping");
            }
            tex = new int[2 * n];
            // ant holds the previous first value, so first values must strictly increase: (5,9)
            // then (5,2) is rejected as a duplicate, and any value of 2048 or more is rejected.
            int ant = -1;
            for (int i = 0; i < n; i++) {
                int a = h.getShort() & 0xFFFF, b = h.getShort() & 0xFFFF;
                if (a <= ant || a >= 2048 || b >= 2048) {
                    throw new IllegalArgumentException("Native mesh copy texture");
                }
                tex[2 * i] = a; tex[2 * i + 1] = b;
                ant = a;
            }
            int z = h.getInt();
            // The lower bound of 18 matches the 18-byte header that the non-compact path reads
            // from inner.length - 18, so that offset can never be negative.
            if (z < 18 || z > 33554432 || z != h.remaining()) {
                throw new IllegalArgumentException("Native mesh copy length");
            }
            inner = new byte[z]; h.get(inner);
            // Only one level of wrapping is accepted.
            if (ByteBuffer.wrap(inner).getInt() == 1481788721) {
                throw new IllegalArgumentException("Nested native mesh copy");
            }
        } else {
            // Unwrapped data carries no mapping, signalled by nat = -1 and tex = null.
            inner = rawData; nat = -1; tex = null;
        }
        boolean rotated;
        // storeHash takes the modelCache lock while this definitionCache lock is held, so the
        // locks nest in that order here.
        synchronized (definitionCache) {
            rotated = storeHash(origin, fp);
            CachedModel existing = (CachedModel) definitionCache.get(origin);
            // The cached entry is reused only when the bytes are neither overridden nor changed in
            // fingerprint; otherwise its raw data is cleared and a new CachedModel is linked with
            // reason 3.
            if (existing != null && (overridden | rotated)) {
                existing.clearRawData();
                existing = null;
            }
            if (existing == null) {
                existing = new CachedModel();
                linkEntry(existing, origin, 3);
            }
            if (rotated) nextId.incrementAndGet();
            entry = existing;
        }
        // These fields are written after the lock is released, onto whichever entry ended up
        // mapped.
        entry.modelId = nat;
        entry.vertexIds = tex;
        entry.rawModelData = inner;
        if (CompactModelCodec.isCompact(inner)) {
            entry.sizeX = CompactModelCodec.decode(origin, inner).vertexCount;
            entry.sizeY = 0;
            entry.offsetX = 0;
        } else {
            // buf.position is set to inner.length - 18, and the reads below consume exactly 18 bytes:
            // two ushorts, six bytes and four ushorts.
            ByteReader buf = new ByteReader(inner);
            buf.position = inner.length - 18;
            entry.sizeX = buf.readUnsignedShort();
            entry.sizeY = buf.readUnsignedShort();
            entry.offsetX = buf.readUnsignedByte();
            int hasTextures = buf.readUnsignedByte();
            int hasBones = buf.readUnsignedByte();
            int hasVertexColors = buf.readUnsignedByte();
            int hasTriangleTypes = buf.readUnsignedByte();
            int hasSecVertexLabels = buf.readUnsignedByte();
            int priority = buf.readUnsignedShort();
            int texMapCount = buf.readUnsignedShort();
            buf.readUnsignedShort();
            int recolorCount = buf.readUnsignedShort();
            // Offsets are cumulative: each present optional section advances cursor and each
            // absent one gets a negative marker. With sizeX=100, sizeY=50, hasBones=255 and the
            // other flags 0, translateX is 150, cursor becomes 200, the other optional offsets are
            // -1 and scaleZ is 200; with recolorCount 0, ambient is 300.
            entry.rotationX = entry.sizeX;
            int cursor = entry.sizeX + entry.sizeY;
            entry.translateX = cursor;
            // When hasBones is not 255, its value is stored as -hasBones - 1 (0 gives -1, 3 gives
            // -4), which keeps it negative and so never equal to a real offset.
            if (hasBones == 255) cursor += entry.sizeY; else entry.translateX = -hasBones - 1;
            entry.translateZ = cursor;
            if (hasTriangleTypes == 1) cursor += entry.sizeY; else entry.translateZ = -1;
            entry.rotationZ = cursor;
            if (hasTextures == 1) cursor += entry.sizeY; else entry.rotationZ = -1;
            entry.scaleY = cursor;
            if (hasSecVertexLabels == 1) cursor += entry.sizeX; else entry.scaleY = -1;
            entry.translateY = cursor;
            if (hasVertexColors == 1) cursor += entry.sizeY; else entry.translateY = -1;
            entry.scaleZ = cursor;
            entry.rotationY = cursor + recolorCount;
            // Two fixed blocks follow: 2·sizeY bytes, then 6·offsetX bytes.
            entry.ambient = entry.sizeY * 2 + entry.rotationY;
            entry.offsetY = entry.offsetX * 6 + entry.ambient;
            entry.offsetZ = entry.offsetY + priority;
            entry.scaleX = entry.offsetZ + texMapCount;
            buf.payload = null;
        }
        // In debug mode the entry loads asynchronously through ModelLoadTask; otherwise it is
        // pinned on this thread.
        if (debugEnabled) SystemInfo.gameExecutor.submit(new ModelLoadTask(origin, entry)); else entry.pin();
    }

    /**
     * The target is reset before copying; boneIdsA is copied as a reference, so both models share
     * the array, and enabled is forced to true.
     */
    public static void copyFields(ModelData target, ModelData source) {
        target.reset();
        target.vertexCount = source.vertexCount;
        target.triangleCount = source.triangleCount;
        target.boneIdsA = source.boneIdsA;
        target.enabled = true;
        target.loaded = source.loaded;
        target.cullMaxX = source.cullMaxX;
        target.alpha = source.alpha;
        target.animLength = source.animLength;
        target.anchorX = source.anchorX;
    }

    /**
     * Does nothing until initTables has created markedIds.
     */
    public static void markPooled(int i) {
        if (markedIds == null) return;
        markedIds.put(i, Boolean.TRUE);
    }

    /**
     * Returns the larger of the face estimate and a bucket estimate of nBuckets·4 + (min(255,
     * maxCls) + 1)·32 + 24. For ten buckets with a highest class of 3: 40 + 128 + 24 = 192.
     */
    public static long estimateCost(int[][] faceIds, int[] classMap, int nBuckets) {
        long bytes = hashFaces(faceIds);
        if (classMap == null) return bytes;
        int maxCls = 0;
        for (int i = 0, stop = Math.min(nBuckets, classMap.length); i < stop; i++) maxCls = Math.max(maxCls, classMap[i]);
        return Math.max(bytes, nBuckets * 4L + ((Math.min(0xFF, maxCls) + 1) * 32L + 24L));
    }

    /**
     * vertexCount is restored from src after copyFrom; any copy left disabled or empty gives null.
     */
    public static ModelData copyModel(ModelData src) {
        if (src == null || src.vertexBuffer == null || src.vertexCount <= 0 || src.triangleCount <= 0) return null;
        ModelData dst = new ModelData();
        dst.reset();
        dst.copyFrom(src, 1, 1, -1L, 0);
        if (!dst.enabled || dst.vertexCount <= 0 || dst.triangleCount <= 0) return null;
        dst.vertexCount = src.vertexCount;
        return dst;
    }

    /**
     * Flow: an absent id is requested with the refetch flag false, and a still-loading entry is
     * re-requested at most once per 15000 ms. Outside debug mode the model is built lazily and
     * cached on the entry; in debug mode only an existing group or model is returned, and anything
     * else goes to reportMissing. A RuntimeException resets the entry and triggers a refetch.
     */
    public static synchronized ModelData grabModel(int positionX, boolean loadAssets, boolean upPrioritySet) {
        // A lookup removes the id from recentIds unless this thread has suppressed that.
        if (!Boolean.TRUE.equals(suppressRemove.get())) recentIds.remove(positionX);
        HashMap cadenceHist = definitionCache;
        if (cadenceHist == null) return null;
        CachedModel entry;
        synchronized (cadenceHist) {
            entry = (CachedModel) definitionCache.get(positionX);
        }
        if (entry == null) {
            if (debugEnabled) {
                CachedModel missing = new CachedModel();
                missing.pinned = loadAssets;
                // The placeholder records the requested loadAssets as pinned, which isModelReady
                // later passes to reportMissing.
                linkEntry(missing, positionX, 10);
            }
            renderState.request(0, positionX, false, false);
            return null;
        }
        // Example: an entry whose load time is 20 s old is requested again and its time reset,
        // while one 10 s old just returns null.
        if (entry.isEvictable()) {
            long sinceLast = System.currentTimeMillis() - entry.getLoadTime();
            if (sinceLast > 15000L) {
                renderState.request(0, positionX, true, false);
                entry.setLoadTime(System.currentTimeMillis());
            }
            return null;
        }
        try {
            if (!debugEnabled) {
                ModelData model = entry.touchModel();
                // Refreshing lastUsed keeps the entry alive through sweepCache's age check.
                entry.lastUsed = System.currentTimeMillis();
                if (model == null) {
                    model = new ModelData(positionX, loadAssets, entry);
                    entry.setModel(model);
                }
                if (upPrioritySet) {
                    ModelData p = entry.getModelGroup();
                    attach(positionX, p, loadAssets);
                    return p;
                } else {
                    attach(positionX, model, loadAssets);
                    return model;
                }
            } else if (upPrioritySet) {
                ModelData dip = entry.getModelGroup();
                if (dip != null) {
                    attach(positionX, dip, loadAssets);
                    return dip;
                } else {
                    reportMissing(positionX, loadAssets, entry);
                    return null;
                }
            } else {
                ModelData pcLength = entry.touchModel();
                if (pcLength != null) {
                    attach(positionX, pcLength, loadAssets);
                    return pcLength;
                }
            }
            reportMissing(positionX, loadAssets, entry);
            return null;
        } catch (RuntimeException ex) {
            // add returns false for an id already present, so only the first failure per id is
            // logged.
            if (errorIds.add(positionX)) {
                String first = "?";
                int len = -1;
                try {
                    // The raw bytes are read reflectively for the log; any failure leaves "?" and
                    // -1 in place.
                    Field f = CachedModel.class.getDeclaredField("rawModelData");
                    f.setAccessible(true);
                    Object o = f.get(entry);
                    if (o instanceof byte[]) {
                        byte[] b = (byte[]) o;
                        len = b.length;
                        first = GameClient.previewBytes(b);
                    }
                } catch (Throwable ignored) {
                }
                System.err.println("[Model.grabModel] retryable construction failure id=" + positionX + " animated=" + loadAssets + " sourceLen=" + (len < 0 ? "?" : Integer.toString(len)) + " sourceFirstBytes=" + first + " ex=" + ex.getClass().getSimpleName() + ": " + ex.getMessage());
            }
            // A null entry makes replaceEntry install the fresh placeholder whatever is currently
            // mapped.
            replaceEntry(positionX, null);
            OnDemandFetcher cz = renderState;
            if (cz != null) {
                cz.request(0, positionX, true, false);
            }
            return null;
        }
    }

    /**
     * Logs once per id, then replaces the entry only if it is still the mapped one, so a newer
     * entry stored in between survives; after that it requests a refetch.
     */
    public static void reportMissing(int alphaSearchRadius, boolean verbatim, CachedModel entry) {
        if (missingIds.add(alphaSearchRadius)) System.err.println("[Model.grabModel] retryable missing pooled origin id=" + alphaSearchRadius + " animated=" + verbatim + " loading=" + entry.isEvictable() + " sourceLen=" + (entry.rawModelData == null ? "null" : Integer.toString(entry.rawModelData.length)) + " sourceFirstBytes=" + GameClient.previewBytes(entry.rawModelData));
        replaceEntry(alphaSearchRadius, entry);
        OnDemandFetcher a = renderState;
        if (a != null) a.request(0, alphaSearchRadius, true, false);
    }

    /**
     * Mirrors grabModel's checks without building anything: true only for a present, not-evictable
     * entry that, in debug mode, also has a model.
     */
    public static boolean isModelReady(int p) {
        if (!Boolean.TRUE.equals(suppressRemove.get())) recentIds.remove(p);
        HashMap path = definitionCache;
        if (path == null) return false;
        CachedModel lightDir;
        synchronized (path) {
            lightDir = (CachedModel) definitionCache.get(p);
        }
        if (lightDir == null) {
            if (debugEnabled) linkEntry(new CachedModel(), p, 11);
            renderState.request(0, p, false, false);
            return false;
        }
        if (lightDir.isEvictable()) {
            long b = System.currentTimeMillis() - lightDir.getLoadTime();
            if (b > 15000L) {
                renderState.request(0, p, true, false);
                lightDir.setLoadTime(System.currentTimeMillis());
            }
            return false;
        }
        if (debugEnabled && !lightDir.hasModel()) {
            reportMissing(p, lightDir.pinned, lightDir);
            return false;
        }
        return true;
    }

    /**
     * With a non-null entry this acts as compare-and-replace: nothing happens unless that exact
     * entry is mapped, and an absent mapping also means nothing happens. The pinned flag is
     * carried over, and the new load time restarts the 15000 ms refetch throttle.
     */
    public static void replaceEntry(int posX, CachedModel entry) {
        HashMap anim = definitionCache;
        if (anim == null) return;
        synchronized (anim) {
            CachedModel old = (CachedModel) definitionCache.get(posX);
            if (entry != null && old != entry) return;
            boolean alphaScale = old != null && old.pinned;
            if (old != null) old.clearRawData();
            CachedModel fresh = new CachedModel();
            fresh.pinned = alphaScale;
            fresh.setLoadTime(System.currentTimeMillis());
            definitionCache.put(posX, fresh);
        }
    }

    /**
     * Installs cm unconditionally, clearing the old entry's raw data and printing the reason code.
     */
    public static void linkEntry(CachedModel cm, int key, int reason) {
        synchronized (definitionCache) {
            CachedModel old = (CachedModel) definitionCache.get(key);
            if (old != null) {
                System.out.println("unlinked[" + reason + "]: " + key);
                old.clearRawData();
            }
            definitionCache.put(key, cm);
        }
    }

    /**
     * Recent ids older than 5000 ms that are not in pinnedIds are dropped. Every other id adds 1
     * MiB when it is missing or still loading, and its estimateSize otherwise; a loaded 300-byte
     * entry plus an absent one totals 300 + 1048576.
     */
    public static long trimCache(long now) {
        long total = 0L;
        for (Map.Entry e : (Set<Map.Entry>) recentIds.entrySet()) {
            CachedModel cm = (CachedModel) definitionCache.get(e.getKey());
            if (now - (Long) e.getValue() > 5000L && !pinnedIds.containsKey(e.getKey())) {
                // The two-argument removes succeed only while the timestamp and the mapped entry
                // are unchanged, so an id refreshed in the meantime is kept.
                if (recentIds.remove(e.getKey(), e.getValue())) if (cm != null) definitionCache.remove(e.getKey(), cm);
                continue;
            }
            total += (cm == null || cm.isEvictable()) ? 1048576L : cm.estimateSize();
        }
        return total;
    }

    public static void sweepCache(boolean clear) {
        if (definitionCache == null) return;
        // Runs at most once every 2500 ms unless clear forces it.
        if (System.currentTimeMillis() - lastSweepTime > 2500L || clear) {
            long now = lastSweepTime = System.currentTimeMillis();
            synchronized (definitionCache) {
                LinkedList removed = new LinkedList<>();
                for (Map.Entry e : (Set<Map.Entry>) definitionCache.entrySet()) {
                    // Entries still loading survive 20000 ms after lastUsed; loaded ones survive
                    // 5000 ms.
                    int maxAge = ((CachedModel) e.getValue()).isEvictable() ? 20000 : 5000;
                    boolean expired = now - ((CachedModel) e.getValue()).lastUsed > maxAge;
                    if (expired || clear) {
                        ((CachedModel) e.getValue()).clearRawData();
                        removed.add((Integer) e.getKey());
                    }
                }
                for (Integer removeBlocks : (LinkedList<Integer>) removed) definitionCache.remove(removeBlocks);
            }
        }
    }

    /**
     * Byte estimates assume a 24-byte array header, so int[10] counts as 24 + 40 = 64.
     */
    public static long byteSize(byte[] b) {
        return b == null ? 0L : 24L + b.length;
    }

    public static long intSize(int[] a) {
        return a == null ? 0L : 24L + 4L * a.length;
    }

    public static long floatSize(float[] a) {
        return a == null ? 0L : 24L + 4L * a.length;
    }

    /**
     * Type 0 gives 0. Otherwise the magnitude difference is capped at min(200, 2·blocksPerTile),
     * and type 2 halves it. For -150, 20 and 50, |150 - 20| = 130 is capped to 100, or 50 for type
     * 2.
     */
    public static float edgeBlend(float currentX, float blocks, float blocksPerTile, int type) {
        if (type == 0) return 0.0F;
        float blend = Math.min(Math.abs(Math.abs(currentX) - Math.abs(blocks)), Math.min(200.0F, 2.0F * blocksPerTile));
        return type == 2 ? blend * 0.5F : blend;
    }

    /**
     * 65535 maps to 0. Otherwise the low 7 bits are scaled by v/128 and clamped to 2..126 while
     * the upper bits are kept: 0x1234 with v=64 has low bits 52, which become 26, giving 4634.
     */
    public static int scaleColor(int rgb, int v) {
        if (rgb == 65535) return 0;
        int a = Math.max(2, Math.min(126, v * (rgb & 127) >> 7));
        return (rgb & 65408) + a;
    }

    /**
     * Wipes the fingerprints and advances nextId. It then replaces definitionCache and markedIds
     * with new maps, dropping the old entries without clearing their raw data, and sizes the
     * tables from 4096 and 1024.
     */
    public static void initTables(OnDemandFetcher renderState) {
        HashMap modelCache2 = modelCache;
        synchronized (modelCache2) {
            modelCache2.clear();
            nextId.incrementAndGet();
        }
        initStatics();
        definitionCache = new HashMap();
        markedIds = new HashMap();
        ModelData.renderState = renderState;
        centerY = 4096;
        faceCapacity = 1024;
        colorTable = new float[1][4096];
        normalTable = new float[1][centerY];
        depthZ = new float[1][centerY];
        depthW = new float[1][centerY];
        faceTable = new int[1][centerY];
        textureV = new int[1][centerY];
        sortedFaces = new int[1][centerY];
        depthBucketCounts = new int[1][faceCapacity];
        boneTable = new int[1][faceCapacity][512];
        boneCounts = new int[12];
        bucketFaces = new int[12][faceCapacity];
        boneIndices = new int[faceCapacity];
        animationIndices = new int[faceCapacity];
        animationOffsets = new int[12];
    }

    /**
     * Parses one prepared model record into the runtime representation.
     */
    public static ModelData fromPrepared(byte[] data) throws IOException {
        // Records shorter than 32 bytes or longer than 8 MiB fail with "invalid prepared rest
        // length" before any parsing.
        if (data != null && data.length >= 32 && data.length <= 8 * 1024 * 1024) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // A fixed magic number followed by schema version 1 must open the record; anything
            // else is rejected.
            if (in.readInt() != 0x5852_5331 || in.readInt() != 1)
                throw new IOException("prepared rest schema");
            ModelData model = new ModelData(0);
            // Each count has its own upper limit; the later calls that pass true are followed by
            // checks that treat a negative count as an absent section.
            model.vertexCount = PreparedModelReader.readCount(in, 131_072, false);
            model.triangleCount = PreparedModelReader.readCount(in, 262_144, false);
            model.auxCount = PreparedModelReader.readCount(in, 262_144, false);
            // Each vertex needs three 4-byte floats, so 1000 vertices require 12000 unread bytes;
            // the product is widened to long before the comparison.
            if (model.vertexCount <= 0 || model.triangleCount <= 0
                    || (long) model.vertexCount * 3L * 4L > in.available())
                throw new IOException("prepared rest vertex bounds");
            model.modelId = in.readInt();
            // Discarded fields are still read, here and later, so every following field stays
            // aligned with the record layout.
            in.readInt();
            model.bindPose = in.readInt();  // bindPose
            // The vertex planes must exist before the loop writes into them.
            model.allocateVertices(model.vertexCount);

            // The record stores each vertex as an interleaved triple; the loop scatters it into
            // the first plane and through setY and setZ.
            for (int v = 0; v < model.vertexCount; v++) {
                model.vertexX[v] = PreparedModelReader.readFloat(in);
                model.setY(v, PreparedModelReader.readFloat(in));
                model.setZ(v, PreparedModelReader.readFloat(in));
            }

            // The arrays follow in a fixed order that the writer must share; swapping or dropping
            // one shifts every later field and usually ends in a bounds or trailing-bytes failure.
            model.faceVertexA = PreparedModelReader.readIntArray(in);
            model.faceVertexB = PreparedModelReader.readIntArray(in);
            model.faceVertexC = PreparedModelReader.readIntArray(in);
            model.attrA = PreparedModelReader.readIntArray(in);
            model.altTypesA = PreparedModelReader.readIntArray(in);
            model.altTypesB = PreparedModelReader.readIntArray(in);
            model.altTypesC = PreparedModelReader.readIntArray(in);
            model.vertexGroups = PreparedModelReader.readIntArray(in);
            model.attrD = PreparedModelReader.readIntArray(in);
            model.faceAlphas = PreparedModelReader.readIntArray(in);
            model.boneWeights = PreparedModelReader.readIntArray(in);
            model.boneLinks = PreparedModelReader.readIntArray(in);
            model.attrE = PreparedModelReader.readIntArray(in);
            model.attrF = PreparedModelReader.readIntArray(in);
            model.attrG = PreparedModelReader.readIntArray(in);
            model.bankJ = PreparedModelReader.readIntArray(in);
            model.animIds = PreparedModelReader.readIntArray(in);
            model.faceColors = PreparedModelReader.readIntArray(in);
            model.faceGroups = PreparedModelReader.readIntArray(in);
            model.boneIdsA = PreparedModelReader.readIntArray(in);
            model.indexData = PreparedModelReader.readIntArray(in);
            model.bankG = PreparedModelReader.readIntArray(in);
            model.bankH = PreparedModelReader.readIntArray(in);
            model.bankE = PreparedModelReader.readIntArray(in);
            model.bankD = PreparedModelReader.readIntArray(in);
            model.bankI = PreparedModelReader.readIntArray(in);
            model.bankF = PreparedModelReader.readIntArray(in);
            model.faceTypes = PreparedModelReader.readByteArray(in);
            model.colorBytes = PreparedModelReader.readByteArray(in);
            model.colorBytes2 = PreparedModelReader.readByteArray(in);
            model.alphaBytes = PreparedModelReader.readByteArray(in);
            model.normals = PreparedModelReader.readFloatArray(in);
            model.bakedScales = PreparedModelReader.readFloatArray(in);
            // At most one transform per triangle is allowed; a negative count leaves
            // faceTransforms null.
            int morphCount = PreparedModelReader.readCount(in, model.triangleCount, true);
            if (morphCount >= 0) {
                // Each entry takes at least 4 bytes, so 100 entries with fewer than 400 bytes left
                // fail before any allocation.
                if ((long) morphCount * 4L > in.available())
                    throw new IOException("prepared UV bounds");
                model.faceTransforms = new float[morphCount][];
                for (int i = 0; i < morphCount; i++)
                    model.faceTransforms[i] = PreparedModelReader.readFloatArray(in);
            }
            model.frameOffsets = PreparedModelReader.readIntMatrix(in);
            model.faceGroupIndex = PreparedModelReader.readIntMatrix(in);
            // Both rectangle arrays are read with the vertex count as their bound.
            model.parts = PreparedModelReader.readRectArray(in, model.vertexCount);
            model.faceColorSets = PreparedModelReader.readRectArray(in, model.vertexCount);
            // Fixed-order block of 32-bit scalars; the unnamed reads in between are skipped fields
            // and must stay.
            model.cullMinZ = in.readInt();
            model.animLength = in.readInt();
            model.anchorX = in.readInt();
            in.readInt();
            model.anchorZ = in.readInt();
            model.effectCount = in.readInt();
            model.frameCount = in.readInt();
            model.boundsFlags = in.readInt();
            model.formatVersion = in.readInt();
            model.maxY = in.readInt();
            model.anchorY = in.readInt();
            model.cullMaxZ = in.readInt();
            in.readInt();
            in.readInt();
            in.readInt();
            model.copyCountA = in.readInt();
            model.copyCountB = in.readInt();
            model.copyCountC = in.readInt();
            model.animType = in.readInt();
            model.defaultShade = in.readInt();
            in.readInt();
            in.readInt();
            in.readInt();
            // Six floats follow the integer block, then six booleans, of which only visible,
            // loaded and enabled are kept.
            model.scaleX = PreparedModelReader.readFloat(in);
            model.scaleY = PreparedModelReader.readFloat(in);
            model.scaleZ = PreparedModelReader.readFloat(in);
            model.scaleX2 = PreparedModelReader.readFloat(in);
            model.scaleY2 = PreparedModelReader.readFloat(in);
            model.scaleZ2 = PreparedModelReader.readFloat(in);
            model.visible = in.readBoolean();
            model.loaded = in.readBoolean();
            in.readBoolean();
            model.enabled = in.readBoolean();
            in.readBoolean();
            in.readBoolean();
            // Optional list of ints; a negative count sets groupList to null rather than to an
            // empty list.
            int textureCount = PreparedModelReader.readCount(in, 262_144, true);
            if (textureCount >= 0) {
                if ((long) textureCount * 4L > in.available())
                    throw new IOException("prepared texture list bounds");
                model.groupList = new LinkedList<>();
                for (int i = 0; i < textureCount; i++)
                    model.groupList.add(in.readInt());
            } else {
                model.groupList = null;
            }
            // Leftover bytes mean the layout did not match, so the record is rejected even though
            // every field parsed.
            if (in.available() != 0)
                throw new IOException("trailing prepared rest bytes");
            // Runs only after every field is populated.
            PreparedModelReader.finishLoad(model);
            return model;
        } else {
            throw new IOException("invalid prepared rest length");
        }
    }

    /**
     * Checks a model's counts and skins, stores nothing, and prints at most one diagnostic line
     * per id and animation flag to standard error. A null model, or one that passes every check,
     * returns silently. Counts above 16384, an empty mesh, or an animated model without vertex or
     * triangle skins each add a reason; an animated model with 0 vertices, 0 triangles and no skin
     * arrays logs
     * reasons=[empty-mesh,animated-but-no-vertex-skins,animated-but-no-triangle-skins].
     */
    public static void attach(int id, ModelData model, boolean hasAnimation) {
        if (model == null)
            return;
        int vCount = model.vertexCount;
        int fCount = model.triangleCount;
        // Skins count as present only when the array is non-null and non-empty.
        boolean hasFaceSkin = model.faceGroups != null && model.faceGroups.length > 0;
        boolean hasVertexSkin = model.faceColors != null && model.faceColors.length > 0;
        boolean invalidVertCount = vCount < 0 || vCount > 16384;
        boolean invalidFaceCount = fCount < 0 || fCount > 16384;
        boolean emptyModel = vCount == 0 && fCount == 0;
        boolean animatedWithoutVertexSkin = hasAnimation && !hasVertexSkin;
        boolean animatedWithoutFaceSkin = hasAnimation && !hasFaceSkin;
        if (!invalidVertCount && !invalidFaceCount && !emptyModel && !animatedWithoutVertexSkin && !animatedWithoutFaceSkin)
            return;
        StringBuilder reason = new StringBuilder();
        if (invalidVertCount) {
            // Commas go only between reasons, never before the first.
            if (reason.length() > 0) reason.append(',');
            reason.append("vertCount=").append(vCount).append("(out-of-range)");
        }
        if (invalidFaceCount) {
            if (reason.length() > 0) reason.append(',');
            reason.append("triCount=").append(fCount).append("(out-of-range)");
        }
        if (emptyModel) {
            if (reason.length() > 0) reason.append(',');
            reason.append("empty-mesh");
        }
        if (animatedWithoutVertexSkin) {
            if (reason.length() > 0) reason.append(',');
            reason.append("animated-but-no-vertex-skins");
        }
        if (animatedWithoutFaceSkin) {
            if (reason.length() > 0) reason.append(',');
            reason.append("animated-but-no-triangle-skins");
        }
        // Because the key includes the flag, the same id can be reported twice, once animated and
        // once not.
        String key = id + ":" + hasAnimation;
        // add returns false for a key already in the set, which suppresses repeats.
        if (loggedAnomalies.add(key)) {
            PrintStream err = System.err;
            StringBuilder line = new StringBuilder("[Model.anomaly] id=");
            line.append(id);
            line.append(" animated=");
            line.append(hasAnimation);
            line.append(" vertices=");
            StringUtil.appendPair(line, vCount, " triangles=", fCount, " hasVertexSkins=");
            err.println(line.append(hasVertexSkin)
                    .append(" hasTriangleSkins=").append(hasFaceSkin)
                    .append(" reasons=[").append((Object) reason).append("]").toString());
        }
    }

    /** Clears the queued free slots. */
    public static void clearRecycled() {
        synchronized (ModelData.pendingRemoval) {
            ModelData.pendingRemoval.clear();
        }
    }

    /** Projects a transformed coordinate, scaling the Y offset by a depth-dependent factor. */
    public final float projectX(float transformedZ, float transformedY) {
        // A non-negative alphaMode selects an integer path that truncates both inputs.
        if (alphaMode >= 0) {
            int yRef = (int) transformedY - bindFlag;
            if (alphaMode == 0) {
                return (int) transformedZ + yRef;
            }
            // The depth is scaled by 65536 and divided by lodLevel. With transformedZ -100 and
            // lodLevel 65536, dist is 100; with alphaMode 400 the result is (400-100)*yRef/400 -
            // 100, three quarters of the offset. At or beyond alphaMode the offset is dropped and
            // transformedZ is returned without truncation.
            int dist = (-(int) transformedZ << 16) / lodLevel;
            return dist < alphaMode ? (alphaMode - dist) * yRef / alphaMode + (int) transformedZ : transformedZ;
        }
        // Float path: the offset is multiplied by a perspective factor in the range 0 to 1.
        float yOffset = transformedY - bindFlag;
        float perspective = 1.0f;
        // A boundsRadius of 1 or more keeps the full offset; zero or below removes it.
        if (!(boundsRadius >= 1.0f)) {
            if (boundsRadius <= 0.0f) {
                perspective = 0.0f;
            } else {
                // Falls back to 200 when animLength is not positive. With transformedZ -50,
                // boundsRadius 0.5 and animLength 0, depth is 50/0.5/200 = 0.5, so half the offset
                // is kept. The clamps give a positive Z the full offset and a very deep point
                // none.
                float depth = -transformedZ / boundsRadius / (animLength > 0 ? animLength : 200.0f);
                if (depth < 0.0f) {
                    depth = 0.0f;
                }
                if (depth > 1.0f) {
                    depth = 1.0f;
                }
                perspective = 1.0f - depth;
            }
        }
        return yOffset * perspective + transformedZ;
    }

    /**
     * Returns per-instance settings to the defaults the field initialisers use, so a reused
     * instance behaves like a new one; vertex and face arrays are left untouched. Together,
     * alphaMode -1 and boundsRadius 0 make projectX take its float path and drop the offset.
     */
    public final void reset() {
        animType = 0;
        // 128/128.0f is 1.0f, the neutral scale.
        scaleX2 = scaleY2 = scaleZ2 = 128 / 128.0f;
        boneIdsA = null;
        animationId = -2;
        animLooping = false;
        hasBounds = false;
        boundsRadius = 0.0f;
        alphaMode = -1;
        anchorIndex = -1;
        rootNode = null;
        clipEnabled = false;
        animation = null;
        bendY = 0;
        bendZ = 0;
        bendX = 0;
        bendW = 0;
        clearCaches();
        bakedCarrier = null;
        boneA = -1;
        boneB = -1;
        animFrame3 = -1;
        cachedBestSlot = -1;
        boneE = -1;
        animTime = 0.0f;
        indices = null;
        boneIds = null;
        bakedId = 0;
        frameIndexB = 0;
        attachments = null;
        animationCache = null;
        dirty = false;
        colorIndex = 0;
        color = 0;
        boneIndex = -1;
        animation2 = null;
        fogStart = -1.0f;
        scale3 = 1.0f;
        faceCount = 0;
        bufferLength = 0;
        texturedFaceCount = 0;
        alpha = 0;
        resetScale();
        copyCountC = 0;
        copyCountB = 0;
        copyCountA = 0;
    }

    /**
     * Copies scale, bend, bounds, anchor and projection settings from another model and ignores
     * null. animRows, rootNode and animation are shared references, so changes to those objects
     * show through both models. Vertex and face data are not copied.
     */
    public final void copyFrom(ModelData model) {
        if (model == null) return;
        scaleX = model.scaleX;
        groupIndex = model.groupIndex;
        animRows = model.animRows;
        animType = model.animType;
        scaleX2 = model.scaleX2;
        scaleY2 = model.scaleY2;
        scaleZ2 = model.scaleZ2;
        scaleY = model.scaleY;
        scaleZ = model.scaleZ;
        copyCountA = model.copyCountA;
        copyCountB = model.copyCountB;
        copyCountC = model.copyCountC;
        boundsA = model.boundsA;
        boundsB = model.boundsB;
        boundsC = model.boundsC;
        boundsD = model.boundsD;
        bindFlag = model.bindFlag;
        bendY = model.bendY;
        bendZ = model.bendZ;
        bendX = model.bendX;
        bendW = model.bendW;
        boundsRadius = model.boundsRadius;
        alphaMode = model.alphaMode;
        lodLevel = model.lodLevel;
        anchorIndex = model.anchorIndex;
        rootNode = model.rootNode;
        clipEnabled = model.clipEnabled;
        animation = model.animation;
        hasBounds = model.hasBounds;
        modelId = model.modelId;
    }

    public final void resetScale() {
        scaleZ = 1.0F;
        scaleY = 1.0F;
        scaleX = 1.0F;
    }

    /**
     * The source holds three planes, each capacity floats long, and the first vertexCount floats
     * of each plane are packed into vertexX. With capacity 100 and 60 vertices, source ranges
     * 0-59, 100-159 and 200-259 land at 0-59, 60-119 and 120-179.
     */
    public final void copyVertexPlanes(FloatBuffer sourceBuffer, int capacity) {
        if (sourceBuffer == null || capacity < vertexCount)
            throw new IllegalArgumentException(
                    "source vertex storage is shorter than the logical model");

        // array() needs a heap buffer with an accessible backing array; a direct or read-only
        // buffer throws here.
        float[] source = sourceBuffer.array();
        if (source.length < capacity * 3)
            throw new IllegalArgumentException(
                    "source vertex planes exceed their backing array");

        int count = vertexCount;
        // The existing array is reused when it can hold three planes of the current count;
        // otherwise allocateVertices replaces it.
        if (vertexX == null || vertexX.length < count * 3)
            allocateVertices(count);
        else
            baseVertexCount = count;
        // A zero count stops after the storage step and copies nothing.
        if (count <= 0)
            return;

        System.arraycopy(source, 0, vertexX, 0, count);
        System.arraycopy(source, capacity, vertexX, count, count);
        System.arraycopy(source, capacity * 2, vertexX, count * 2, count);
    }

    public final void mirrorVertices() {
        for (int i = 0; i < vertexCount; i++) {
            // The old first-plane value has to be saved because that slot is overwritten before
            // the negated value is written through setZ.
            float oldX = vertexX[i];
            vertexX[i] = getZ(i);
            setZ(i, -oldX);
        }
        if (rootNode != null)
            rootNode = Transform2D.flip(rootNode, false);
    }

    /**
     * Looks up remap in dest's map and, when a value exists, stores it under sourceId in this
     * model's map; dest is only read. Nothing happens when dest has no map or no such entry.
     */
    public final void copyMappingEntry(ModelData dest, int remap, int sourceId) {
        if (dest.animationCache == null || dest.animationCache.isEmpty())
            return;
        Integer sourceValue = (Integer) dest.animationCache.get(remap);
        if (sourceValue == null)
            return;
        // This model's map is created on first use, so a missing map is not an error.
        if (animationCache == null)
            animationCache = new HashMap(1);
        animationCache.put(sourceId, sourceValue);
    }

    /**
     * angle indexes TextureRaster's sine and cosine tables directly, so it must lie within their
     * bounds. Products are shifted right 16 bits, treating table entries as 16-bit fractions;
     * multiplying by 4 first and by 0.25 afterwards keeps quarter-unit precision. A coordinate of
     * 10 and a table value of 32768 give 40*32768 >> 16 = 20, then 5.0.
     */
    public final void rotateByYaw(int angle) {
        float sin = TextureRaster.sinTable[angle];
        float cos = TextureRaster.cosTable[angle];
        for (int i = 0; i < vertexCount; i++) {
            // Both inputs are read before either setter runs, so the rotation uses unmodified
            // values.
            float fx = getY(i) * 4f;
            float fz = getZ(i) * 4f;
            setY(i, ((int) (fx * cos - fz * sin) >> 16) * 0.25f);
            setZ(i, ((int) (fz * cos + fx * sin) >> 16) * 0.25f);
        }
    }

    /**
     * Replaces this model's map with a separate shallow copy of dest's, or with null when dest is
     * null or has nothing mapped, so an empty map is never kept.
     */
    public final void copyMappingFrom(ModelData dest) {
        if (dest == null || dest.animationCache == null || dest.animationCache.isEmpty()) {
            animationCache = null;
            return;
        }
        animationCache = new HashMap(dest.animationCache);
    }

    /**
     * Uses the same fixed-point scheme as rotateByYaw, but rewrites the first plane and the value
     * set through setZ.
     */
    public final void rotateByPitch(int angle) {
        float sin = TextureRaster.sinTable[angle];
        float cos = TextureRaster.cosTable[angle];
        for (int i = 0; i < vertexCount; i++) {
            // Both inputs are captured before the first plane is overwritten.
            float fx = vertexX[i] * 4f;
            float fy = getZ(i) * 4f;
            vertexX[i] = ((int) (fx * sin + fy * cos) >> 16) * 0.25f;
            setZ(i, ((int) (fy * sin - fx * cos) >> 16) * 0.25f);
        }
    }

    /**
     * Builds the index with a two-pass counting sort: count the members of each id, allocate rows
     * of exact size, reset the counters, then fill. Ids must be below 256 because the counters are
     * a fixed 256-entry array, and negative ids are left out. faceColors {2, 0, 2, -1} gives
     * frameOffsets {{1}, {}, {0, 2}}. A null source array leaves its index unchanged.
     */
    public final void buildVertexIndexes() {
        if (faceColors != null) {
            int[] count = new int[256];
            // Starting at 0 guarantees at least one row even when every id is negative.
            int maxId = 0;
            for (int i = 0; i < vertexCount; i++) {
                int id = faceColors[i];
                if (id >= 0) {
                    count[id]++;
                    if (id > maxId)
                        maxId = id;
                }
            }
            frameOffsets = new int[maxId + 1][];
            for (int i = 0; i <= maxId; i++) {
                frameOffsets[i] = new int[count[i]];
                // The counters are reused as fill cursors, so they must be zeroed before the
                // second pass.
                count[i] = 0;
            }
            for (int i = 0; i < vertexCount; i++) {
                int id = faceColors[i];
                if (id >= 0) {
                    frameOffsets[id][count[id]++] = i;
                }
            }
        }
        // Repeats the same procedure over triangles to fill faceGroupIndex.
        if (faceGroups != null) {
            int[] count = new int[256];
            int maxId = 0;
            for (int i = 0; i < triangleCount; i++) {
                int id = faceGroups[i];
                if (id >= 0) {
                    count[id]++;
                    if (id > maxId)
                        maxId = id;
                }
            }
            faceGroupIndex = new int[maxId + 1][];
            for (int i = 0; i <= maxId; i++) {
                faceGroupIndex[i] = new int[count[i]];
                count[i] = 0;
            }
            for (int i = 0; i < triangleCount; i++) {
                int id = faceGroups[i];
                if (id >= 0) {
                    faceGroupIndex[id][count[id]++] = i;
                }
            }
        }
    }

    /**
     * Unlike yaw and pitch there is no quarter-unit scaling, so results are truncated to whole
     * units. Both new values are computed before either setter runs, because each formula needs
     * the original inputs.
     */
    public final void rotateByRoll(int angle) {
        float sin = TextureRaster.sinTable[angle];
        float cos = TextureRaster.cosTable[angle];
        for (int i = 0; i < vertexCount; i++) {
            float newY = (int) (getY(i) * cos - getZ(i) * sin) >> 16;
            float newZ = (int) (getY(i) * sin + getZ(i) * cos) >> 16;
            setZ(i, newZ);
            setY(i, newY);
        }
    }

    /**
     * oldCache must be sorted ascending and end with a value at least as large as every frame
     * index, because each cursor advances until it reaches a value not below the frame index.
     * Frame indices must also ascend, since cursors never move back. Entries of definition type 0
     * are applied in both passes. With oldCache {3, 5, 99}, frame index 2 runs only in the first
     * pass and index 3 only in the second.
     */
    public final void applyFaces(int[] oldCache, int cacheType, int cacheKey) {
        // Applies the first animation's frames to entries outside the given list
        // and the second animation's frames to entries inside it.
        if (!enabled) {
            return;
        }
        // -1 means there is no first animation, so nothing is applied.
        if (cacheKey == -1) {
            return;
        }
        // Without a list or a second animation, the first animation is applied to every entry.
        if (oldCache == null || cacheType == -1) {
            animate(cacheKey, false);
            return;
        }
        AnimationCache animation = AnimationCache.getAnimationCopy(cacheKey);
        if (animation == null) {
            return;
        }
        AnimationCache animation2 = AnimationCache.getAnimationCopy(cacheType);
        // A missing second animation falls back to the whole first animation rather than half of
        // it.
        if (animation2 == null) {
            animate(cacheKey, false);
            return;
        }
        // Both passes take frame types and data from the first animation's definition.
        CallbackQueue animationDefinition = animation.modelInfo;
        // The accumulators are zeroed so that offsets from earlier work do not carry into this
        // pass.
        sceneOffsetX = 0.0f;
        sceneOffsetY = 0.0f;
        sceneOffsetZ = 0.0f;
        int cacheValue = oldCache[0];
        int cacheIndex = 1;
        // Each pass walks the list with its own cursor starting at 1, because element 0 is
        // preloaded into cacheValue.
        int cacheIndex2 = 1;
        for (int i2 = 0; i2 < animation.frameCount; i2++) {
            int index = animation.frameIndices[i2];
            while (index > cacheValue) {
                cacheValue = oldCache[cacheIndex2];
                cacheIndex2++;
            }
            if (index != cacheValue || ((int[]) animationDefinition.buffer)[index] == 0) {
                applyAnimation(((int[]) animationDefinition.buffer)[index], ((int[][]) animationDefinition.data)[index],
                        animation.xOffsets[i2], animation.yOffsets[i2], animation.zOffsets[i2]);
            }
        }

        sceneOffsetX = 0.0f;
        sceneOffsetY = 0.0f;
        sceneOffsetZ = 0.0f;
        // The second pass restarts from the head of the list.
        cacheValue = oldCache[0];
        for (int i2 = 0; i2 < animation2.frameCount; i2++) {
            int index2 = animation2.frameIndices[i2];
            while (index2 > cacheValue) {
                cacheValue = oldCache[cacheIndex];
                cacheIndex++;
            }
            if (index2 == cacheValue || ((int[]) animationDefinition.buffer)[index2] == 0) {
                applyAnimation(((int[]) animationDefinition.buffer)[index2], ((int[][]) animationDefinition.data)[index2],
                        animation2.xOffsets[i2], animation2.yOffsets[i2], animation2.zOffsets[i2]);
            }
        }
    }

    /**
     * Same as rotateByRoll with sine and cosine swapped in the formulas, again truncating to whole
     * units.
     */
    public final void rotateByTilt(int angle) {
        float sin = TextureRaster.sinTable[angle];
        float cos = TextureRaster.cosTable[angle];
        for (int i = 0; i < vertexCount; i++) {
            float newY = (int) (getY(i) * sin - getZ(i) * cos) >> 16;
            float newZ = (int) (getY(i) * cos + getZ(i) * sin) >> 16;
            setZ(i, newZ);
            setY(i, newY);
        }
    }

    /**
     * Draws face number face using row texIndex of the static tables, and returns after at most
     * one draw call. The textured branch is tried first; a face with no usable texture, or one
     * whose mode byte matches no case, falls through to the untextured draws chosen by face type.
     * Only attrA is bounds-checked, so every other per-face array must be at least as long as the
     * face index.
     */
    public final void rasterizeFace(int face, int texIndex) {
        // A face index past attrA returns quietly, before any other array is read with it.
        if (face >= attrA.length)
            return;

        // Rewrites the face's texture id in place: a face whose attrA is 40 and whose skin is 0
        // gets skin 40, and later calls see that value.
        if (attrA[face] == 40 && boneLinks != null && boneLinks[face] == 0) {
            attrA[face] = 40;
            boneLinks[face] = 40;
        }

        int a = faceVertexA[face];
        int b = faceVertexB[face];
        int c = faceVertexC[face];
        // Kept in a local because the textured and flat draws pass it as the per-face value.
        int depth = attrA[face];

        if (depth == 65536)
            return;

        // Null faceAlphas gives every face an alpha of 0.
        int alpha = faceAlphas == null ? 0 : faceAlphas[face];
        // With defaultShade 12 every face gets shade 12; with -1 and faceAlphas[face] equal to 7
        // this face gets shade 7.
        int shade = this.defaultShade;
        if (shade == -1)
            shade = alpha;

        // Masking with 3 keeps only the face type, so 0x0D gives type 1 and 0x0E gives type 2;
        // null vertexGroups makes every face type 0.
        int faceType = vertexGroups == null ? 0 : vertexGroups[face] & 3;
        boolean flag = faceType == -1;
        int textureId = -1;
        // The range check below makes the textureUsed write safe to index: 5 with a textureCount
        // of 10 is kept, while 10 or -2 becomes -1.
        if (boneLinks != null && boneLinks[face] >= 0) {
            textureId = boneLinks[face];
        }
        if (textureId < 0 || textureId >= TextureRaster.textureCount)
            textureId = -1;

        if (flag == false && textureId >= 0) {
            // Faces with texture id 922 are never drawn and are not marked as used, because the
            // return comes first.
            if (textureId == 922)
                return;
            // Records that the texture is needed for this frame before any draw, including the
            // cases that later fall through without drawing.
            TextureRaster.keepAlive[textureId] = true;
            // Types 0, 2 and 3 draw with the three per-face colours; type 1 goes to the
            // single-colour branch below.
            if (faceType != 1) {
                if (boneWeights != null && boneWeights[face] != -1) {
                    int boneIndex = boneWeights[face] & 0xff;
                    // A missing faceTypes array or a slot past its end reads as mode 0, the remap
                    // mode.
                    byte draw16 = faceTypes != null && boneIndex < faceTypes.length
                            ? faceTypes[boneIndex]
                            : 0;

                    // Without a remap triple for the slot, the mode is forced to 16 so the face
                    // draws with its own corners instead of reading attrE out of range.
                    if (attrE == null || boneIndex >= attrE.length) {
                        draw16 = 16;
                    }

                    // Modes 15 and above ignore the remap and draw with the face's own corners.
                    if (draw16 >= 15) {
                        float bcsPitch = normalTable[texIndex][a];
                        float bcsRoll = normalTable[texIndex][b];
                        float bcsYaw = normalTable[texIndex][c];
                        float x = colorTable[texIndex][a];
                        float y = colorTable[texIndex][b];
                        float z = colorTable[texIndex][c];
                        float texCoordX = depthW[texIndex][a];
                        float texCoordY = depthW[texIndex][b];
                        float texCoordZ = depthW[texIndex][c];
                        int texCoordU = altTypesA[face];
                        int texCoordV = altTypesB[face];
                        int texCoordW = altTypesC[face];
                        TextureRaster.drawTexturedTriangle(bcsPitch, bcsRoll, bcsYaw, x, y, z, texCoordX, texCoordY,
                                texCoordZ, texCoordU, texCoordV, texCoordW, faceTable[texIndex][a],
                                faceTable[texIndex][b], faceTable[texIndex][c], textureV[texIndex][a],
                                textureV[texIndex][b], textureV[texIndex][c], sortedFaces[texIndex][a],
                                sortedFaces[texIndex][b], sortedFaces[texIndex][c], textureId, attrA[face],
                                shade);
                        return;
                    }

                    // Modes 1 to 14 and negative modes match neither test, so control leaves the
                    // textured branch and the face is drawn by the untextured code further down.
                    if (draw16 == 0) {
                        int vI = attrE[boneIndex];
                        int vJ = attrF[boneIndex];
                        int vK = attrG[boneIndex];

                        // Remapped corners at or past vertexCount fall back one by one: with
                        // vertexCount 100, an attrE entry of 120 becomes corner a while the other
                        // two keep their remapped values.
                        if (vI >= this.vertexCount)
                            vI = a;

                        if (vJ >= this.vertexCount)
                            vJ = b;

                        if (vK >= this.vertexCount)
                            vK = c;

                        float bcsPitch = normalTable[texIndex][a];
                        float bcsRoll = normalTable[texIndex][b];
                        float bcsYaw = normalTable[texIndex][c];
                        float x = colorTable[texIndex][a];
                        float y = colorTable[texIndex][b];
                        float z = colorTable[texIndex][c];
                        float texCoordX = depthW[texIndex][a];
                        float texCoordY = depthW[texIndex][b];
                        float texCoordZ = depthW[texIndex][c];
                        int texCoordU = altTypesA[face];
                        int texCoordV = altTypesB[face];
                        int texCoordW = altTypesC[face];
                        // Position and depth still come from the face's own corners; only
                        // faceTable, textureV and edgeTable are read at the remapped corners.
                        TextureRaster.drawTexturedTriangle(bcsPitch, bcsRoll, bcsYaw, x, y, z, texCoordX, texCoordY,
                                texCoordZ, texCoordU, texCoordV, texCoordW, faceTable[texIndex][vI],
                                faceTable[texIndex][vJ], faceTable[texIndex][vK],
                                textureV[texIndex][vI], textureV[texIndex][vJ], textureV[texIndex][vK],
                                sortedFaces[texIndex][vI], sortedFaces[texIndex][vJ],
                                sortedFaces[texIndex][vK], textureId, attrA[face], shade);
                        return;
                    }
                } else {
                    // A face with no remap entry draws with its own corners and the depth read at
                    // the start.
                    float bcsPitch = normalTable[texIndex][a];
                    float bcsRoll = normalTable[texIndex][b];
                    float bcsYaw = normalTable[texIndex][c];
                    float x = colorTable[texIndex][a];
                    float y = colorTable[texIndex][b];
                    float z = colorTable[texIndex][c];
                    float texCoordX = depthW[texIndex][a];
                    float texCoordY = depthW[texIndex][b];
                    float texCoordZ = depthW[texIndex][c];
                    int texCoordU = altTypesA[face];
                    int texCoordV = altTypesB[face];
                    int texCoordW = altTypesC[face];
                    TextureRaster.drawTexturedTriangle(bcsPitch, bcsRoll, bcsYaw, x, y, z, texCoordX, texCoordY, texCoordZ,
                            texCoordU, texCoordV, texCoordW, faceTable[texIndex][a], faceTable[texIndex][b],
                            faceTable[texIndex][c], textureV[texIndex][a], textureV[texIndex][b],
                            textureV[texIndex][c], sortedFaces[texIndex][a], sortedFaces[texIndex][b],
                            sortedFaces[texIndex][c], textureId, depth, shade);
                    return;
                }
            } else {
                // Flat-coloured textured face: one colour for all three corners
                if (boneWeights != null && boneWeights[face] != -1) {
                    int boneIndex = boneWeights[face] & 0xff;
                    // Mode lookup as in the branch above: a missing faceTypes array or a slot past
                    // its end reads as 0, and a missing remap triple forces 16.
                    byte draw16 = faceTypes != null && boneIndex < faceTypes.length
                            ? faceTypes[boneIndex]
                            : 0;

                    if (attrE == null || boneIndex >= attrE.length) {
                        draw16 = 16;
                    }

                    if (draw16 == 0) {
                        // Here the remapped corners are used as read and also select the depth
                        // values, while screen positions stay at corners a, b and c.
                        int vI = attrE[boneIndex];
                        int vJ = attrF[boneIndex];
                        int vK = attrG[boneIndex];
                        float bcsPitch = normalTable[texIndex][a];
                        float bcsRoll = normalTable[texIndex][b];
                        float bcsYaw = normalTable[texIndex][c];
                        float x = colorTable[texIndex][a];
                        float y = colorTable[texIndex][b];
                        float z = colorTable[texIndex][c];
                        float texCoordX = depthW[texIndex][vI];
                        float texCoordY = depthW[texIndex][vJ];
                        float texCoordZ = depthW[texIndex][vK];
                        // One colour from altTypesA is passed for all three corners, so the face
                        // draws in a single colour.
                        int flatColor = altTypesA[face];
                        TextureRaster.drawTexturedTriangle(bcsPitch, bcsRoll, bcsYaw, x, y, z, texCoordX, texCoordY,
                                texCoordZ, flatColor, flatColor, flatColor, faceTable[texIndex][vI],
                                faceTable[texIndex][vJ], faceTable[texIndex][vK],
                                textureV[texIndex][vI], textureV[texIndex][vJ], textureV[texIndex][vK],
                                sortedFaces[texIndex][vI], sortedFaces[texIndex][vJ],
                                sortedFaces[texIndex][vK], textureId, attrA[face], shade);
                        return;
                    }

                    // Modes 15 and above draw with the face's own corners and the single colour;
                    // other modes fall through to the untextured code.
                    if (draw16 >= 15) {
                        float bcsPitch = normalTable[texIndex][a];
                        float bcsRoll = normalTable[texIndex][b];
                        float bcsYaw = normalTable[texIndex][c];
                        float x = colorTable[texIndex][a];
                        float y = colorTable[texIndex][b];
                        float z = colorTable[texIndex][c];
                        float texCoordX = depthW[texIndex][a];
                        float texCoordY = depthW[texIndex][b];
                        float texCoordZ = depthW[texIndex][c];
                        int flatColor = altTypesA[face];
                        TextureRaster.drawTexturedTriangle(bcsPitch, bcsRoll, bcsYaw, x, y, z, texCoordX, texCoordY,
                                texCoordZ, flatColor, flatColor, flatColor, faceTable[texIndex][a],
                                faceTable[texIndex][b], faceTable[texIndex][c], textureV[texIndex][a],
                                textureV[texIndex][b], textureV[texIndex][c], sortedFaces[texIndex][a],
                                sortedFaces[texIndex][b], sortedFaces[texIndex][c], textureId, depth,
                                shade);
                        return;
                    }
                } else {
                    // A face with no remap entry draws with its own corners and the single colour.
                    float bcsPitch = normalTable[texIndex][a];
                    float bcsRoll = normalTable[texIndex][b];
                    float bcsYaw = normalTable[texIndex][c];
                    float x = colorTable[texIndex][a];
                    float y = colorTable[texIndex][b];
                    float z = colorTable[texIndex][c];
                    float texCoordX = depthW[texIndex][a];
                    float texCoordY = depthW[texIndex][b];
                    float texCoordZ = depthW[texIndex][c];
                    int flatColor = altTypesA[face];
                    TextureRaster.drawTexturedTriangle(bcsPitch, bcsRoll, bcsYaw, x, y, z, texCoordX, texCoordY, texCoordZ,
                            flatColor, flatColor, flatColor, faceTable[texIndex][a], faceTable[texIndex][b],
                            faceTable[texIndex][c], textureV[texIndex][a], textureV[texIndex][b],
                            textureV[texIndex][c], sortedFaces[texIndex][a], sortedFaces[texIndex][b],
                            sortedFaces[texIndex][c], textureId, depth, shade);
                    return;
                }
            }
        }

        // Reached when the face has no usable texture or its texture mode did not draw it
        if (flag == false) {
            // Type 0 goes to drawShadedTriangle with positions truncated to int, colours cut to 16
            // bits and the shade cut to 8 bits; a colour of 0x12345 passes as 0x2345 and a shade
            // of 300 passes as 44.
            if (faceType == 0) {
                float bcsPitch = normalTable[texIndex][a];
                float bcsRoll = normalTable[texIndex][b];
                float bcsYaw = normalTable[texIndex][c];
                float x = colorTable[texIndex][a];
                float y = colorTable[texIndex][b];
                float z = colorTable[texIndex][c];
                float texCoordX = depthW[texIndex][a];
                float texCoordY = depthW[texIndex][b];
                float texCoordZ = depthW[texIndex][c];
                int texCoordU = altTypesA[face];
                int texCoordV = altTypesB[face];
                int texCoordW = altTypesC[face];
                Object context = TextureRaster.context;

                if (!(texCoordX < 100000.0F) || !(texCoordY < 100000.0F)
                        || !(texCoordZ < 100000.0F)) {
                    TextureRaster.drawTriangle((int) bcsPitch, (int) bcsRoll, (int) bcsYaw, (int) x, (int) y,
                            (int) z, (int) texCoordX, (int) texCoordY, (int) texCoordZ,
                            texCoordU & 0xffff, texCoordV & 0xffff, texCoordW & 0xffff,
                            shade & 0xff);
                }
                return;
            }
            // Type 1 is filled here with one RGB colour; masking altTypesA to 16 bits keeps the
            // hslToRgb index within 0 to 65535.
            if (faceType == 1) {
                float bcsPitch = normalTable[texIndex][a];
                float bcsRoll = normalTable[texIndex][b];
                float bcsYaw = normalTable[texIndex][c];
                float x = colorTable[texIndex][a];
                float y = colorTable[texIndex][b];
                float z = colorTable[texIndex][c];
                float texCoordX = depthW[texIndex][a];
                float texCoordY = depthW[texIndex][b];
                float texCoordZ = depthW[texIndex][c];
                int color = TextureRaster.colorTable[altTypesA[face] & 0xffff];

                if (!(texCoordX < 100000.0F) || !(texCoordY < 100000.0F) || !(texCoordZ < 100000.0F)) {
                    // Flat-shaded triangle, scan-converted row by row with 16.16 fixed-point edges
                    int dX0 = (int) bcsPitch;
                    // The dX values are the rows of the corners and the dY values their columns;
                    // below, the edges are 0 to 1, 1 to 2 and 2 to 0.
                    int dX1 = (int) bcsRoll;
                    int dX2 = (int) bcsYaw;
                    int dY0 = (int) x;
                    int dY1 = (int) y;
                    int dY2 = (int) z;
                    // The shade reaches drawScanline cut to 8 bits.
                    int cA = shade & 0xff;
                    int deltaX = dX1 - dX0;
                    int deltaY = dY1 - dY0;
                    int deltaXD = dX2 - dX1;
                    int deltaYD = dY2 - dY1;
                    int deltaXD2 = dX0 - dX2;
                    int deltaYD2 = dY0 - dY2;

                    // Each slope is the change in column per row in 16.16 fixed point: corners at
                    // row 5 column 10 and row 15 column 30 give (20 << 16) / 10 = 131072, which is
                    // 2.0 pixels per row.
                    int slope01;
                    if (deltaX != 0) {
                        slope01 = (deltaY << 16) / deltaX;
                    } else {
                        // An edge with no row span gets slope 0 instead of dividing by zero; such
                        // an edge covers no rows, so the value is never stepped through.
                        slope01 = 0;
                    }

                    int slope12;
                    if (deltaXD != 0) {
                        slope12 = (deltaYD << 16) / deltaXD;
                    } else {
                        slope12 = 0;
                    }

                    int slope20;
                    if (deltaXD2 != 0) {
                        slope20 = (deltaYD2 << 16) / deltaXD2;
                    } else {
                        slope20 = 0;
                    }

                    // Three cases by topmost corner: corner 0 here, corner 1 in the next branch,
                    // and corner 2 in the last, which is reached only when corner 2 is strictly
                    // highest.
                    if (dX0 <= dX1 && dX0 <= dX2) {
                        // A triangle whose top row is at or below clipBottom is skipped; otherwise
                        // the lower corners are clamped to clipBottom so the row loops stop there.
                        if (dX0 < SoftwareCanvas.clipBottom) {
                            if (dX1 > SoftwareCanvas.clipBottom) {
                                dX1 = SoftwareCanvas.clipBottom;
                            }
                            if (dX2 > SoftwareCanvas.clipBottom) {
                                dX2 = SoftwareCanvas.clipBottom;
                            }
                            // Corner 1 is reached first, so the triangle splits at row dX1: rows
                            // above it lie between edges 0 to 1 and 2 to 0, and rows below it
                            // between edges 1 to 2 and 2 to 0.
                            if (dX1 < dX2) {
                                // Both upper edges start at corner 0's column in 16.16; when the
                                // top lies above row 0 they are advanced by the hidden rows so
                                // drawing starts at row 0, e.g. dX0 = -3 with slope01 of 2.0 moves
                                // edgeA right by 6 columns.
                                int edgeA = dY0 << 16;
                                int edgeB;
                                if (dX0 < 0) {
                                    edgeB = edgeA - slope20 * dX0;
                                    edgeA -= dX0 * slope01;
                                    dX0 = 0;
                                } else {
                                    edgeB = edgeA;
                                }
                                // The edge from corner 1 starts at its column and is advanced the
                                // same way when corner 1 lies above row 0.
                                int edgeC = dY1 << 16;
                                if (dX1 < 0) {
                                    edgeC -= dX1 * slope12;
                                    dX1 = 0;
                                }
                                // Picks which edge is on the left, since drawScanline takes the
                                // left column first: with distinct top rows the smaller slope of
                                // edges 2 to 0 and 0 to 1 is left, and with a flat top, where
                                // edgeA is unused, edge 2 to 0 is compared with edge 1 to 2.
                                if (dX0 != dX1 && slope20 < slope01 || dX0 == dX1 && slope20 > slope12) {
                                    int rowsSecond = dX2 - dX1;
                                    int rowsFirst = dX1 - dX0;
                                    // The row start comes from lineOffsets and moves down by
                                    // SoftwareCanvas.surfaceWidth each row; the row loops run exactly as many
                                    // times as their count, and a count of zero draws nothing.
                                    int offset = TextureRaster.rowOffsets[dX0];
                                    while (--rowsFirst >= 0) {
                                        // Shifting right by 16 turns the 16.16 accumulators back
                                        // into whole pixel columns.
                                        TextureRaster.fillSpan(SoftwareCanvas.targetPixels, offset, color, edgeB >> 16,
                                                edgeA >> 16, cA);
                                        edgeB += slope20;
                                        edgeA += slope01;
                                        offset += SoftwareCanvas.surfaceWidth;
                                    }
                                    // The lower part keeps edge 2 to 0 on one side and continues
                                    // from corner 1 along edge 1 to 2 on the other.
                                    while (--rowsSecond >= 0) {
                                        TextureRaster.fillSpan(SoftwareCanvas.targetPixels, offset, color, edgeB >> 16,
                                                edgeC >> 16, cA);
                                        edgeB += slope20;
                                        edgeC += slope12;
                                        offset += SoftwareCanvas.surfaceWidth;
                                    }
                                } else {
                                    int rowsSecond = dX2 - dX1;
                                    int rowsFirst = dX1 - dX0;
                                    int offset = TextureRaster.rowOffsets[dX0];
                                    while (--rowsFirst >= 0) {
                                        TextureRaster.fillSpan(SoftwareCanvas.targetPixels, offset, color, edgeA >> 16,
                                                edgeB >> 16, cA);
                                        edgeB += slope20;
                                        edgeA += slope01;
                                        offset += SoftwareCanvas.surfaceWidth;
                                    }
                                    while (--rowsSecond >= 0) {
                                        TextureRaster.fillSpan(SoftwareCanvas.targetPixels, offset, color, edgeC >> 16,
                                                edgeB >> 16, cA);
                                        edgeB += slope20;
                                        edgeC += slope12;
                                        offset += SoftwareCanvas.surfaceWidth;
                                    }
                                }
                            } else {
                                // Corner 2 is reached no later than corner 1, so the split is at
                                // row dX2 and the lower part runs between edge 2 to 1 and edge 0
                                // to 1.
                                int edgeA = dY0 << 16;
                                int edgeB;
                                if (dX0 < 0) {
                                    edgeB = edgeA - slope20 * dX0;
                                    edgeA -= dX0 * slope01;
                                    dX0 = 0;
                                } else {
                                    edgeB = edgeA;
                                }
                                // This accumulator starts at corner 2 and follows edge 1 to 2
                                // toward corner 1 in the lower part.
                                int edgeC = dY2 << 16;
                                if (dX2 < 0) {
                                    edgeC -= dX2 * slope12;
                                    dX2 = 0;
                                }
                                // Left or right choice as above, with the flat-top case comparing
                                // edge 1 to 2 against edge 0 to 1.
                                if (dX0 != dX2 && slope20 < slope01 || dX0 == dX2 && slope12 > slope01) {
                                    int rowsSecond = dX1 - dX2;
                                    int rowsFirst = dX2 - dX0;
                                    int offset = TextureRaster.rowOffsets[dX0];
                                    while (--rowsFirst >= 0) {
                                        TextureRaster.fillSpan(SoftwareCanvas.targetPixels, offset, color, edgeB >> 16,
                                                edgeA >> 16, cA);
                                        edgeB += slope20;
                                        edgeA += slope01;
                                        offset += SoftwareCanvas.surfaceWidth;
                                    }
                                    // Edge 0 to 1 continues across the split while the other side
                                    // switches from edge 2 to 0 to edge 1 to 2.
                                    while (--rowsSecond >= 0) {
                                        TextureRaster.fillSpan(SoftwareCanvas.targetPixels, offset, color, edgeC >> 16,
                                                edgeA >> 16, cA);
                                        edgeC += slope12;
                                        edgeA += slope01;
                                        offset += SoftwareCanvas.surfaceWidth;
                                    }
                                } else {
                                    int rowsSecond = dX1 - dX2;
                                    int rowsFirst = dX2 - dX0;
                                    int offset = TextureRaster.rowOffsets[dX0];
                                    while (--rowsFirst >= 0) {
                                        TextureRaster.fillSpan(SoftwareCanvas.targetPixels, offset, color, edgeA >> 16,
                                                edgeB >> 16, cA);
                                        edgeB += slope20;
                                        edgeA += slope01;
                                        offset += SoftwareCanvas.surfaceWidth;
                                    }
                                    while (--rowsSecond >= 0) {
                                        TextureRaster.fillSpan(SoftwareCanvas.targetPixels, offset, color, edgeA >> 16,
                                                edgeC >> 16, cA);
                                        edgeC += slope12;
                                        edgeA += slope01;
                                        offset += SoftwareCanvas.surfaceWidth;
                                    }
                                }
                            }
                        }
                    } else if (dX1 <= dX2) {
                        // Corner 1 is topmost here; the same clamping and splitting are applied
                        // with the corners rotated, so corners 1 and 2 take the places of corners
                        // 0 and 1.
                        if (dX1 < SoftwareCanvas.clipBottom) {
                            if (dX2 > SoftwareCanvas.clipBottom) {
                                dX2 = SoftwareCanvas.clipBottom;
                            }
                            if (dX0 > SoftwareCanvas.clipBottom) {
                                dX0 = SoftwareCanvas.clipBottom;
                            }
                            if (dX2 < dX0) {
                                // Corner 2 comes before corner 0: edgeA follows edge 0 to 1 and
                                // edgeB edge 1 to 2 down to the split, then edgeC runs from corner
                                // 2 along edge 2 to 0.
                                int edgeA = dY1 << 16;
                                int edgeB;
                                if (dX1 < 0) {
                                    edgeB = edgeA - dX1 * slope12;
                                    edgeA -= slope01 * dX1;
                                    dX1 = 0;
                                } else {
                                    edgeB = edgeA;
                                }
                                int edgeC = dY2 << 16;
                                if (dX2 < 0) {
                                    edgeC -= dX2 * slope20;
                                    dX2 = 0;
                                }
                                // Left or right choice, with a flat top between corners 1 and 2
                                // decided by comparing edges 0 to 1 and 2 to 0.
                                if (dX1 != dX2 && slope01 < slope12 || dX1 == dX2 && slope01 > slope20) {
                                    int rowsSecond = dX0 - dX2;
                                    int rowsFirst = dX2 - dX1;
                                    int offset = TextureRaster.rowOffsets[dX1];
                                    while (--rowsFirst >= 0) {
                                        TextureRaster.fillSpan(SoftwareCanvas.targetPixels, offset, color, edgeA >> 16,
                                                edgeB >> 16, cA);
                                        edgeA += slope01;
                                        edgeB += slope12;
                                        offset += SoftwareCanvas.surfaceWidth;
                                    }
                                    while (--rowsSecond >= 0) {
                                        TextureRaster.fillSpan(SoftwareCanvas.targetPixels, offset, color, edgeA >> 16,
                                                edgeC >> 16, cA);
                                        edgeA += slope01;
                                        edgeC += slope20;
                                        offset += SoftwareCanvas.surfaceWidth;
                                    }
                                } else {
                                    int rowsSecond = dX0 - dX2;
                                    int rowsFirst = dX2 - dX1;
                                    int offset = TextureRaster.rowOffsets[dX1];
                                    while (--rowsFirst >= 0) {
                                        TextureRaster.fillSpan(SoftwareCanvas.targetPixels, offset, color, edgeB >> 16,
                                                edgeA >> 16, cA);
                                        edgeA += slope01;
                                        edgeB += slope12;
                                        offset += SoftwareCanvas.surfaceWidth;
                                    }
                                    while (--rowsSecond >= 0) {
                                        TextureRaster.fillSpan(SoftwareCanvas.targetPixels, offset, color, edgeC >> 16,
                                                edgeA >> 16, cA);
                                        edgeA += slope01;
                                        edgeC += slope20;
                                        offset += SoftwareCanvas.surfaceWidth;
                                    }
                                }
                            } else {
                                // Corner 0 comes before corner 2: here edgeA follows edge 1 to 2
                                // and edgeB edge 0 to 1, and edgeC starts at corner 0 and follows
                                // edge 2 to 0 below the split.
                                int edgeA = dY1 << 16;
                                int edgeB;
                                if (dX1 < 0) {
                                    edgeB = edgeA - slope01 * dX1;
                                    edgeA -= dX1 * slope12;
                                    dX1 = 0;
                                } else {
                                    edgeB = edgeA;
                                }
                                int edgeC = dY0 << 16;
                                if (dX0 < 0) {
                                    edgeC -= dX0 * slope20;
                                    dX0 = 0;
                                }
                                // The left edge is chosen by comparing the slopes of the two edges
                                // leaving corner 1.
                                if (slope01 < slope12) {
                                    int rowsSecond = dX2 - dX0;
                                    int rowsFirst = dX0 - dX1;
                                    int offset = TextureRaster.rowOffsets[dX1];
                                    while (--rowsFirst >= 0) {
                                        TextureRaster.fillSpan(SoftwareCanvas.targetPixels, offset, color, edgeB >> 16,
                                                edgeA >> 16, cA);
                                        edgeB += slope01;
                                        edgeA += slope12;
                                        offset += SoftwareCanvas.surfaceWidth;
                                    }
                                    while (--rowsSecond >= 0) {
                                        TextureRaster.fillSpan(SoftwareCanvas.targetPixels, offset, color, edgeC >> 16,
                                                edgeA >> 16, cA);
                                        edgeC += slope20;
                                        edgeA += slope12;
                                        offset += SoftwareCanvas.surfaceWidth;
                                    }
                                } else {
                                    int rowsSecond = dX2 - dX0;
                                    int rowsFirst = dX0 - dX1;
                                    int offset = TextureRaster.rowOffsets[dX1];
                                    while (--rowsFirst >= 0) {
                                        TextureRaster.fillSpan(SoftwareCanvas.targetPixels, offset, color, edgeA >> 16,
                                                edgeB >> 16, cA);
                                        edgeB += slope01;
                                        edgeA += slope12;
                                        offset += SoftwareCanvas.surfaceWidth;
                                    }
                                    while (--rowsSecond >= 0) {
                                        TextureRaster.fillSpan(SoftwareCanvas.targetPixels, offset, color, edgeA >> 16,
                                                edgeC >> 16, cA);
                                        edgeC += slope20;
                                        edgeA += slope12;
                                        offset += SoftwareCanvas.surfaceWidth;
                                    }
                                }
                            }
                        }
                    } else if (dX2 < SoftwareCanvas.clipBottom) {
                        // Corner 2 is topmost; corners 0 and 1 are clamped to clipBottom before
                        // the split row is chosen.
                        if (dX0 > SoftwareCanvas.clipBottom) {
                            dX0 = SoftwareCanvas.clipBottom;
                        }
                        if (dX1 > SoftwareCanvas.clipBottom) {
                            dX1 = SoftwareCanvas.clipBottom;
                        }
                        // Corner 0 comes before corner 1: edgeA follows edge 1 to 2 and edgeB edge
                        // 2 to 0, then edgeC runs from corner 0 along edge 0 to 1.
                        if (dX0 < dX1) {
                            int edgeA = dY2 << 16;
                            int edgeB;
                            if (dX2 < 0) {
                                edgeB = edgeA - dX2 * slope20;
                                edgeA -= slope12 * dX2;
                                dX2 = 0;
                            } else {
                                edgeB = edgeA;
                            }
                            int edgeC = dY0 << 16;
                            if (dX0 < 0) {
                                edgeC -= dX0 * slope01;
                                dX0 = 0;
                            }
                            // The left edge is chosen by comparing the slopes of the two edges
                            // leaving corner 2.
                            if (slope12 < slope20) {
                                int rowsSecond = dX1 - dX0;
                                int rowsFirst = dX0 - dX2;
                                int offset = TextureRaster.rowOffsets[dX2];
                                while (--rowsFirst >= 0) {
                                    TextureRaster.fillSpan(SoftwareCanvas.targetPixels, offset, color, edgeA >> 16,
                                            edgeB >> 16, cA);
                                    edgeA += slope12;
                                    edgeB += slope20;
                                    offset += SoftwareCanvas.surfaceWidth;
                                }
                                while (--rowsSecond >= 0) {
                                    TextureRaster.fillSpan(SoftwareCanvas.targetPixels, offset, color, edgeA >> 16,
                                            edgeC >> 16, cA);
                                    edgeA += slope12;
                                    edgeC += slope01;
                                    offset += SoftwareCanvas.surfaceWidth;
                                }
                            } else {
                                int rowsSecond = dX1 - dX0;
                                int rowsFirst = dX0 - dX2;
                                int offset = TextureRaster.rowOffsets[dX2];
                                while (--rowsFirst >= 0) {
                                    TextureRaster.fillSpan(SoftwareCanvas.targetPixels, offset, color, edgeB >> 16,
                                            edgeA >> 16, cA);
                                    edgeA += slope12;
                                    edgeB += slope20;
                                    offset += SoftwareCanvas.surfaceWidth;
                                }
                                while (--rowsSecond >= 0) {
                                    TextureRaster.fillSpan(SoftwareCanvas.targetPixels, offset, color, edgeC >> 16,
                                            edgeA >> 16, cA);
                                    edgeA += slope12;
                                    edgeC += slope01;
                                    offset += SoftwareCanvas.surfaceWidth;
                                }
                            }
                        } else {
                            // Corner 1 comes no later than corner 0: edgeC starts at corner 1 and
                            // follows edge 0 to 1 in the lower part, while edgeB keeps following
                            // edge 2 to 0.
                            int edgeA = dY2 << 16;
                            int edgeB;
                            if (dX2 < 0) {
                                edgeB = edgeA - dX2 * slope20;
                                edgeA -= slope12 * dX2;
                                dX2 = 0;
                            } else {
                                edgeB = edgeA;
                            }
                            int edgeC = dY1 << 16;
                            if (dX1 < 0) {
                                edgeC -= dX1 * slope01;
                                dX1 = 0;
                            }
                            if (slope12 < slope20) {
                                int rowsSecond = dX0 - dX1;
                                int rowsFirst = dX1 - dX2;
                                int offset = TextureRaster.rowOffsets[dX2];
                                while (--rowsFirst >= 0) {
                                    TextureRaster.fillSpan(SoftwareCanvas.targetPixels, offset, color, edgeA >> 16,
                                            edgeB >> 16, cA);
                                    edgeA += slope12;
                                    edgeB += slope20;
                                    offset += SoftwareCanvas.surfaceWidth;
                                }
                                while (--rowsSecond >= 0) {
                                    TextureRaster.fillSpan(SoftwareCanvas.targetPixels, offset, color, edgeC >> 16,
                                            edgeB >> 16, cA);
                                    edgeC += slope01;
                                    edgeB += slope20;
                                    offset += SoftwareCanvas.surfaceWidth;
                                }
                            } else {
                                int rowsSecond = dX0 - dX1;
                                int rowsFirst = dX1 - dX2;
                                int offset = TextureRaster.rowOffsets[dX2];
                                while (--rowsFirst >= 0) {
                                    TextureRaster.fillSpan(SoftwareCanvas.targetPixels, offset, color, edgeB >> 16,
                                            edgeA >> 16, cA);
                                    edgeA += slope12;
                                    edgeB += slope20;
                                    offset += SoftwareCanvas.surfaceWidth;
                                }
                                while (--rowsSecond >= 0) {
                                    TextureRaster.fillSpan(SoftwareCanvas.targetPixels, offset, color, edgeB >> 16,
                                            edgeC >> 16, cA);
                                    edgeC += slope01;
                                    edgeB += slope20;
                                    offset += SoftwareCanvas.surfaceWidth;
                                }
                            }
                        }
                    }
                }
                // Type 1 faces return here whether or not any row was drawn.
                return;
            }
            // Type 2 takes its remap slot from bits 2 to 7 of vertexGroups, so 0x0E gives slot 3,
            // and it reads attrE..G with no null or range check.
            if (faceType == 2) {
                int slot = (vertexGroups[face] & 0xff) >> 2;
                int texA = attrE[slot];
                int texB = attrF[slot];
                int texC = attrG[slot];
                // Writes back into the model: a face whose attrA is 50 and whose altTypesA is
                // above 50 gets all three colours set to 50 for this and every later call.
                if (attrA[face] == 50 && (altTypesA[face] > 50)) {
                    altTypesA[face] = 50;
                    altTypesB[face] = 50;
                    altTypesC[face] = 50;
                }
                float bcsPitch = normalTable[texIndex][a];
                float bcsRoll = normalTable[texIndex][b];
                float bcsYaw = normalTable[texIndex][c];
                float x = colorTable[texIndex][a];
                float y = colorTable[texIndex][b];
                float z = colorTable[texIndex][c];
                float texCoordX = depthW[texIndex][a];
                float texCoordY = depthW[texIndex][b];
                float texCoordZ = depthW[texIndex][c];
                // altTypesB alone is passed for all three corners.
                int texCoordU = altTypesB[face];
                int texCoordV = altTypesB[face];
                int texCoordW = altTypesB[face];

                TextureRaster.drawTexturedTriangle(bcsPitch, bcsRoll, bcsYaw, x, y, z, texCoordX, texCoordY, texCoordZ,
                        texCoordU, texCoordV, texCoordW, faceTable[texIndex][texA], faceTable[texIndex][texB],
                        faceTable[texIndex][texC], textureV[texIndex][texA], textureV[texIndex][texB],
                        textureV[texIndex][texC], sortedFaces[texIndex][texA], sortedFaces[texIndex][texB],
                        sortedFaces[texIndex][texC], attrA[face], -1, shade);
                return;
            }
            // Type 3 draws like type 2, with the slot from bits 2 to 7 of vertexGroups and
            // altTypesB for all three corners, but without the colour write-back.
            if (faceType == 3) {
                int slot = (vertexGroups[face] & 0xff) >> 2;
                int texA = attrE[slot];
                int texB = attrF[slot];
                int texC = attrG[slot];
                float bcsPitch = normalTable[texIndex][a];
                float bcsRoll = normalTable[texIndex][b];
                float bcsYaw = normalTable[texIndex][c];
                float x = colorTable[texIndex][a];
                float y = colorTable[texIndex][b];
                float z = colorTable[texIndex][c];
                float texCoordX = depthW[texIndex][a];
                float texCoordY = depthW[texIndex][b];
                float texCoordZ = depthW[texIndex][c];
                int texCoordU = altTypesB[face];
                int texCoordV = altTypesB[face];
                int texCoordW = altTypesB[face];

                TextureRaster.drawTexturedTriangle(bcsPitch, bcsRoll, bcsYaw, x, y, z, texCoordX, texCoordY, texCoordZ,
                        texCoordU, texCoordV, texCoordW, faceTable[texIndex][texA], faceTable[texIndex][texB],
                        faceTable[texIndex][texC], textureV[texIndex][texA], textureV[texIndex][texB],
                        textureV[texIndex][texC], sortedFaces[texIndex][texA], sortedFaces[texIndex][texB],
                        sortedFaces[texIndex][texC], attrA[face], -1, shade);
                return;
            }
        }
    }

    /**
     * Rotates each vertex in the plane of the first and second coordinate blocks, always using
     * table entry 1024. Table values are treated as fixed point: each product is truncated to int
     * and shifted right by 16 before being stored back as a float.
     */
    public final void rotateAroundZ() {
        float sin = TextureRaster.cosTable[1024];
        float cos = TextureRaster.sinTable[1024];
        int index = 0;
        while (index < vertexCount) {
            // Both new values are computed before either store, so the second formula still sees
            // the original first-block coordinate.
            float x = (int) (getY(index) * sin - vertexX[index] * cos) >> 16;
            float y = (int) (getY(index) * cos + vertexX[index] * sin) >> 16;
            vertexX[index] = y;
            setY(index, x);
            index++;
        }
    }

    // Rough estimate of the heap bytes held by this model and its buffers.
    public final long estimateMemoryBytes() {
        long total = 0L;
        total += floatSize(vertexX);
        // A fixed allowance of 36 * 8 * 4 = 1152 bytes is always added, whatever arrays are
        // present.
        total += 36L * 8L * 4L;

        if (vertexBuffer != null) {
            total += 128L;
            // When the buffer wraps vertexX, its array was already counted above and adds nothing.
            // A buffer without an accessible array is costed at four bytes per float of capacity.
            total += vertexBuffer.hasArray()
                ? (vertexBuffer.array() == vertexX ? 0L : floatSize(vertexBuffer.array()))
                : vertexBuffer.capacity() * 4L;
        }

        total += intSize(faceVertexA);
        total += intSize(faceVertexB);
        total += intSize(faceVertexC);
        total += intSize(attrA);
        total += intSize(altTypesA);
        total += intSize(altTypesB);
        total += intSize(altTypesC);
        total += intSize(vertexGroups);
        total += intSize(attrD);
        total += intSize(faceAlphas);
        total += intSize(boneWeights);
        total += intSize(boneLinks);
        total += intSize(bankJ);
        total += intSize(animIds);
        total += intSize(attrE);
        total += intSize(attrF);
        total += intSize(attrG);
        total += intSize(faceColors);
        total += intSize(faceGroups);
        total += intSize(indexData);
        total += intSize(bankG);
        total += intSize(bankH);
        total += intSize(bankE);
        total += intSize(bankD);
        total += intSize(bankI);
        total += intSize(bankF);
        total += intSize(indices);
        total += intSize(clearCache);
        total += intSize(boneIdsA);
        total += byteSize(faceTypes);
        total += byteSize(colorBytes);
        total += byteSize(colorBytes2);
        total += byteSize(alphaBytes);
        total += floatSize(normals);
        total += floatSize(vertexZ);

        long transformBytes = 0L;
        if (faceTransforms != null) {
            // Outer array header plus one 8-byte reference per row. Each row's floats are added in
            // the loop below.
            transformBytes += 24L + faceTransforms.length * 8L;
        }
        if (faceTransforms != null) {
            for (float[] transform : faceTransforms) {
                transformBytes += floatSize(transform);
            }
        }
        // The transform cost never goes below 24 + 56 bytes per face. For example, 100 faces with
        // no transforms still count 5624 bytes.
        total += Math.max(transformBytes, 24L + triangleCount * 56L);

        total += estimateCost(frameOffsets, faceColors, vertexCount);
        total += estimateCost(faceGroupIndex, faceGroups, triangleCount);

        if (faceColorSets != null) {
            total += 24L + faceColorSets.length * 56L;
        }
        if (parts != null) {
            total += 24L + parts.length * 56L;
        }

        // The two caches are floored at 8 bytes per face plus 48, so 100 faces count at least 848
        // bytes even when both are null.
        total += Math.max(intSize(cachedIndexMap) + intSize(cachedSkinGroups), triangleCount * 8L + 48L);

        if (groupList != null) {
            // The collection costs are flat per-entry allowances, not measured sizes.
            total += 64L + groupList.size() * 64L;
        }
        if (attachments != null) {
            total += 64L + attachments.size() * 160L;
        }
        if (animationCache != null) {
            total += 64L + animationCache.size() * 128L;
        }
        if (animation != null) {
            total += 64L;
            total += hashFaces(TerrainHeightmap.getHeights(animation));
            total += hashFaces(TerrainHeightmap.getMoisture(animation));
        }

        return total;
    }

    /**
     * rotateAroundZ by any table index: the first and second blocks turn as rotateAroundY turns
     * the first and third, so rotateAroundZ(1024) equals rotateAroundZ().
     */
    public final void rotateAroundZ(int angle) {
        float sin = TextureRaster.cosTable[angle];
        float cos = TextureRaster.sinTable[angle];
        for (int index = 0; index < vertexCount; index++) {
            float x = (int) (getY(index) * sin - vertexX[index] * cos) >> 16;
            float y = (int) (getY(index) * cos + vertexX[index] * sin) >> 16;
            vertexX[index] = y;
            setY(index, x);
        }
    }

    /**
     * Same rotation as rotateAroundZ, but it pairs the first block with the third and takes its
     * table index from the argument. The argument must be a valid index into both tables.
     */
    public final void rotateAroundY(int scale) {
        float sin = TextureRaster.cosTable[scale];
        float cos = TextureRaster.sinTable[scale];
        int index = 0;
        while (index < vertexCount) {
            float x = (int) (getZ(index) * sin - vertexX[index] * cos) >> 16;
            float y = (int) (getZ(index) * cos + vertexX[index] * sin) >> 16;
            vertexX[index] = y;
            setZ(index, x);
            index++;
        }
    }

    /**
     * Doubles every coordinate in all three blocks for the first vertexCount vertices.
     */
    public final void clearLayers() {
        int index = 0;
        while (index < vertexCount) {
            vertexX[index] *= 2;
            setY(index, getY(index) * 2);
            setZ(index, getZ(index) * 2);
            index++;
        }
    }

    public float getVertexDepth(int index) {
        // Combines the vertex's three block values through lerp. The argument is a vertex index,
        // not a face index.
        return lerp(vertexX[index], getY(index), getZ(index));
    }

    /**
     * Each product is truncated toward zero. For example, 7 * 0.5 stores 3.0, and -7 * 0.5 stores
     * -3.0.
     */
    public final void scaleUniform(float factor) {
        int index = 0;
        while (index < vertexCount) {
            vertexX[index] = (int) (vertexX[index] * factor);
            setY(index, (int) (getY(index) * factor));
            setZ(index, (int) (getZ(index) * factor));
            index++;
        }
    }

    public int getDrawOrder() {
        return triangleCount;
    }

    /**
     * Per-block version of scaleUniform with the same truncation toward zero. x scales the first
     * block, y the second and z the third.
     */
    public final void scaleXYZ(float x, float y, float z) {
        int index = 0;
        while (index < vertexCount) {
            vertexX[index] = (int) (vertexX[index] * x);
            setY(index, (int) (getY(index) * y));
            setZ(index, (int) (getZ(index) * z));
            index++;
        }
    }

    // Resolves the material id of a face; translucent faces come back negated.
    public int resolveFace(int face, boolean forClip) {
        // Any face outside attrA, or outside boneWeights or boneLinks when those arrays exist,
        // resolves to -1.
        if (face < 0 || attrA == null || face >= attrA.length || boneWeights != null && face >= boneWeights.length || boneLinks != null && face >= boneLinks.length) {
            return -1;
        }

        int faceType = vertexGroups != null && face < vertexGroups.length ? (vertexGroups[face] & 0xFF) : 0;
        // Integer.MIN_VALUE marks a face with no link. Otherwise only the low 16 bits are used as
        // the link id.
        boolean boneLinkMissing = boneLinks == null || boneLinks[face] == Integer.MIN_VALUE;
        int boneLink = boneLinkMissing ? -1 : boneLinks[face] & 0xFFFF;
        int faceId = attrA[face];
        boolean translucent;

        if (faceId > 50 && (boneWeights == null || face >= boneWeights.length || boneWeights[face] == -1) || boneLink != 0 || faceId > 50 || !boneLinkMissing) {
            translucent = false;
        } else {
            boneLink = faceId;
            translucent = true;
        }

        // Face types 0 and 1 always take the link id. With no boneLinks array, a type-0 face
        // therefore gets -1 here and the method returns -1.
        if (boneLink > 0 || faceId > 50 || faceType == 1 || faceType == 0) {
            faceId = boneLink;
        }
        // 65535 is the all-ones 16-bit link value and is treated as "no material".
        if (faceId == 65535) {
            return -1;
        }
        ModelTable[] entries = ModelTable.entries;
        // Ids beyond the loaded table are rejected. While ModelTable.entries is null, this range
        // check is skipped.
        if (entries != null && faceId >= entries.length) {
            return -1;
        }

        boolean opaque = faceId >= 0 && FaceFlags.isOpaque(faceId);
        if (faceId > 0 && FaceFlags.isTranslucent(faceId)) {
            translucent = true;
        }
        // Non-opaque ids are dropped to -1 unless the caller asked for clip resolution.
        // getFaceType always asks for it.
        if (faceId >= 0 && !opaque && !forClip) {
            faceId = -1;
            translucent = false;
        }
        // Translucency is carried in the sign, so id 0 can never be reported as translucent.
        if (translucent && faceId > 0) {
            faceId = -faceId;
        }
        if (faceId != -1 && animRows != null && face < animRows.length && animRows[face] != null) {
            int[] row = animRows[face];
            // Rows hold pairs: even slots are ids matched against the absolute id, odd slots are
            // replacements that keep the sign. For example, row {12, 40} turns -12 into -40.
            for (int i = 0; i < row.length; i += 2) {
                if (row[i] == Math.abs(faceId)) {
                    return faceId < 0 ? -row[i + 1] : row[i + 1];
                }
            }
        }
        return faceId;
    }

    /**
     * 128 means 100 percent, and the all-128 case returns without touching anything. Note that y
     * scales the third block and z scales the second. For example, x = 64 turns a first-block
     * value of 10 into 10 * 64 / 128 = 5.
     */
    public final void scaleByPercent(int x, int y, int z) {
        if (x == 128 && y == 128 && z == 128) {
            return;
        }
        int index = 0;
        while (index < vertexCount) {
            vertexX[index] = vertexX[index] * x / 128.0F;
            setY(index, getY(index) * z / 128.0F);
            setZ(index, getZ(index) * y / 128.0F);
            index++;
        }
    }

    public final float getY(int index) {
        // Reads the second coordinate block, so index must be below baseVertexCount.
        return vertexX[baseVertexCount + index];
    }

    public final void applyScaleFactors(int x, int y, int z) {
        // Only the stored scale fields change and the vertices are left alone. 128 keeps a scale,
        // 256 doubles it.
        scaleX = x / 128.0F * scaleX;
        scaleY = y / 128.0F * scaleY;
        scaleZ = z / 128.0F * scaleZ;
    }

    public final float getZ(int index) {
        // Reads the third coordinate block, with the same index range as getY.
        return vertexX[2 * baseVertexCount + index];
    }

    /**
     * Snaps each scaled coordinate toward zero to a multiple of 0.25. For example, 1.3 * 4 = 5.2
     * truncates to 5, giving 1.25.
     */
    public final void quantizeScale(float x, float y, float z) {
        int index = 0;
        while (index < vertexCount) {
            vertexX[index] = (int) (vertexX[index] * 4.0F * x) / 4.0F;
            setY(index, (int) (getY(index) * 4.0F * y) / 4.0F);
            setZ(index, (int) (getZ(index) * 4.0F * z) / 4.0F);
            index++;
        }
    }

    /**
     * Unlike scaleUniform, the products are stored without truncation.
     */
    public final void multiplyAll(float factor) {
        int index = 0;
        while (index < vertexCount) {
            vertexX[index] *= factor;
            setY(index, getY(index) * factor);
            setZ(index, getZ(index) * factor);
            index++;
        }
    }

    public Transform2D getRootNode() {
        return rootNode;
    }

    public float getFaceDepth(Transform2D transform) {
        // Without bounds the transform's scale is returned directly. With bounds its three values
        // are combined through lerp.
        return hasBounds ? lerp(transform.cosAngle, transform.scale, transform.sinAngle) : transform.scale;
    }

    public final boolean hasFaceInfo() {
        // getFaceType and getTopVertex both return their empty result while boneIdsA is null.
        return boneIdsA != null;
    }

    /** Whether the faces carry priorities of their own (attrD holds the decoded face priorities). */
    public final boolean hasPriorities() {
        return attrD != null;
    }

    /** Whether faces map their textures through texture coordinates (boneWeights holds them). */
    public final boolean hasTextureMapping() {
        return boneWeights != null;
    }

    /** Whether any face is drawn with an alpha (a non-zero faceAlphas entry). */
    public final boolean hasTransparency() {
        if (faceAlphas != null) {
            for (int face = 0; face < triangleCount && face < faceAlphas.length; face++) {
                if (faceAlphas[face] != 0) return true;
            }
        }
        return false;
    }

    /**
     * Blending needs GameClient.alphaBlend, two distinct frames that are not -1, and a positive
     * weight. The factor is blendTotal / blendWeight clamped to 0..1, so 3 / 4 gives 0.75 and 6 /
     * 4 gives 1.0. The factor and target frame are only kept when lodLevel is above 1; otherwise
     * the target becomes -1 and animTime stays 0. The frame-specific fields boneD, boneE and
     * indices are cleared.
     */
    public final void setParentAndBlend(ModelData parent, int baseColorIndex, int blendStart, int blendTarget, int blendWeight, int blendTotal, int[] overlays) {
        boolean alphaBlend = GameClient.alphaBlend
            && blendStart != -1 && blendTarget != -1 && blendTarget != blendStart && blendWeight > 0;
        float animTimeParam = 0.0F;
        float blendFactor;
        if (alphaBlend) {
            blendFactor = (float) blendTotal / (float) blendWeight;
            if (blendFactor < 0.0F) {
                blendFactor = 0.0F;
            } else if (blendFactor > 1.0F) {
                blendFactor = 1.0F;
            }
        } else {
            blendTarget = -1;
            blendFactor = 0.0F;
        }
        if (GameClient.lodLevel > 1) {
            animTimeParam = blendFactor;
        } else {
            blendTarget = -1;
        }

        bakedCarrier = parent;
        colorIndex = baseColorIndex;
        boneB = blendStart;
        animFrame3 = blendTarget;
        boneA = -1;
        boneE = -1;
        animTime = animTimeParam;
        indices = null;
        clearCache = overlays;
    }

    public final boolean hasOverlays() {
        return attachments != null && !attachments.isEmpty();
    }

    public final void setFrameData(ModelData parent, int baseColorIndex, int blendStart, int blendTarget, int[] boneIds, int frameIndex, int indexStart, int indexCount, int blendTotal, int[] boneWeightsData) {
        // Without a frame index or bone ids, this falls back to the plain blend, passing
        // indexCount as the blend weight.
        if (frameIndex < 0 || boneIds == null) {
            setParentAndBlend(parent, baseColorIndex, blendStart, blendTarget, indexCount, blendTotal, boneWeightsData);
            return;
        }

        // Unlike setParentAndBlend, equal start and target frames are allowed here, but indexStart
        // must be set.
        boolean alphaBlend = GameClient.alphaBlend
            && blendStart != -1 && blendTarget != -1 && indexStart != -1 && indexCount > 0;
        float animTimeParam = 0.0F;
        float blendFactor;
        if (alphaBlend) {
            blendFactor = (float) blendTotal / (float) indexCount;
            if (blendFactor < 0.0F) {
                blendFactor = 0.0F;
            } else if (blendFactor > 1.0F) {
                blendFactor = 1.0F;
            }
        } else {
            blendFactor = 0.0F;
            blendTarget = -1;
            // indexStart is dropped along with the target whenever blending is off, so boneE is -1
            // in that case.
            indexStart = -1;
        }
        if (GameClient.lodLevel > 1) {
            animTimeParam = blendFactor;
        } else {
            blendTarget = -1;
            indexStart = -1;
        }

        bakedCarrier = parent;
        colorIndex = baseColorIndex;
        boneB = blendStart;
        animFrame3 = blendTarget;
        boneA = frameIndex;
        boneE = indexStart;
        animTime = animTimeParam;
        indices = boneIds;
        clearCache = boneWeightsData;
    }

    public final boolean hasAttachments() {
        return animationCache != null && !animationCache.isEmpty();
    }

    /**
     * Stores the flag only on models that have bounds, but always forwards it down the carrier
     * chain.
     */
    public final void propagateBindFlag(int bindFlag) {
        if (hasBounds) {
            this.bindFlag = bindFlag;
        }
        if (bakedCarrier != null && bakedCarrier != this) {
            bakedCarrier.propagateBindFlag(bindFlag);
        }
    }

    // Vertex coordinates are stored as three consecutive blocks of z floats each.
    public final void allocateVertices(int z) {
        // Any previous coordinates are discarded, and vertexBuffer is rebuilt over the new array.
        vertexX = new float[z * 3];
        vertexBuffer = FloatBuffer.wrap(vertexX);
        baseVertexCount = z;
    }

    public final void applyTransform(int frame, int modulo, int shift, int delta) {
        // Argument order maps to parentFrame, childFrame, frameCount and frameIndex, with the
        // unused flag set to false.
        blendAnimation(false, frame, modulo, shift, delta);
    }

    public final void setMaterial(TerrainHeightmap terrain) {
        // The key changes only when the heightmap really changes by equals, including when null
        // replaces a non-null one.
        boolean nonZero = terrain == null
            ? animation != null
            : !terrain.equals(animation);

        animation = terrain;
        if (nonZero && terrain != null && bakedCarrier != null && colorIndex != -1) {
            // Mixes the new heightmap's hash into an existing key. For example, key 2 and hash 5
            // give 5 + 2 * 31 = 67.
            colorIndex = terrain.hashCode() + colorIndex * 31;
        }

        if (bakedCarrier != null && bakedCarrier != this) {
            bakedCarrier.setMaterial(terrain);
        }
    }

    /**
     * Blends two cached frames by weight frameIndex / frameCount and applies each resulting
     * transform. frameCount must be non-zero: the type-2 path uses integer division and would
     * throw. Disabled models are left untouched.
     */
    public final void blendAnimation(boolean ignored, int parentFrame, int childFrame, int frameCount, int frameIndex) {
        if (!enabled) {
            return;
        }
        // Equal or missing frames, or blending switched off, apply the parent frame alone through
        // animate.
        if (parentFrame == childFrame || parentFrame == -1 || childFrame == -1 || !GameClient.alphaBlend) {
            animate(parentFrame, false);
            return;
        }
        if (frameOffsets == null || parentFrame == -1) {
            return;
        }

        AnimationCache parentEntry = AnimationCache.getAnimationCopy(parentFrame);
        if (parentEntry == null) {
            return;
        }
        CallbackQueue parentInfo = parentEntry.modelInfo;
        if (parentInfo == null) {
            return;
        }

        sceneOffsetX = 0.0F;
        sceneOffsetY = 0.0F;
        sceneOffsetZ = 0.0F;

        AnimationCache childEntry = null;
        CallbackQueue childInfo = null;
        if (childFrame != -1) {
            childEntry = AnimationCache.getAnimationCopy(childFrame);
            if (childEntry == null) {
                return;
            }
            childInfo = childEntry.modelInfo;
        }

        int[][] parentGroups = (int[][]) parentInfo.data;
        int[] parentTypes = (int[]) parentInfo.buffer;

        // If the child frame has no model info, the parent's transforms are applied without
        // blending.
        if (childEntry == null || childInfo == null) {
            int j = 0;
            while (j < parentEntry.frameCount) {
                int slot = parentEntry.frameIndices[j];
                applyAnimation(parentTypes[slot], parentGroups[slot], parentEntry.xOffsets[j], parentEntry.yOffsets[j], parentEntry.zOffsets[j]);
                j++;
            }
            return;
        }

        int[][] childGroups = (int[][]) childInfo.data;
        int[] childTypes = (int[]) childInfo.buffer;

        int parentIdx = 0;
        while (parentIdx < parentEntry.frameCount) {
            int slot = parentEntry.frameIndices[parentIdx];
            int group = parentTypes[slot];
            int[] groupData = parentGroups[slot];
            float x = parentEntry.xOffsets[parentIdx];
            float y = parentEntry.yOffsets[parentIdx];
            float z = parentEntry.zOffsets[parentIdx];

            int childIdx = 0;
            // For types 240 and 241 on a shared info object with the same slot at the same
            // position, the search starts at that position instead of at zero.
            if ((group == 240 || group == 241) && parentInfo == childInfo && parentIdx < childEntry.frameCount && slot == childEntry.frameIndices[parentIdx]) {
                childIdx = parentIdx;
            }

            while (childIdx < childEntry.frameCount) {
                int childSlot = childEntry.frameIndices[childIdx];
                // A child transform matches only on the same type and the very same group array,
                // compared by reference.
                if (group != childTypes[childSlot] || groupData != childGroups[childSlot]) {
                    childIdx++;
                    continue;
                }

                if (group == 2) {
                    // Angles wrap at 2048 units; blend along the shorter way round.
                    int modX = (int) x;
                    int modY = (int) y;
                    int modZ = (int) z;
                    int dx = (int) childEntry.xOffsets[childIdx] - modX & 2047;
                    int dy = (int) childEntry.yOffsets[childIdx] - modY & 2047;
                    int dz = (int) childEntry.zOffsets[childIdx] - modZ & 2047;

                    // For example, going from 2000 to 10, the difference (10 - 2000) & 2047 = 58
                    // stays positive, so halfway gives 2029 instead of sweeping back through 1005.
                    if (dx >= 1024) {
                        dx -= 2048;
                    }
                    if (dy >= 1024) {
                        dy -= 2048;
                    }
                    if (dz >= 1024) {
                        dz -= 2048;
                    }

                    x = modX + dx * frameIndex / frameCount & 2047;
                    y = modY + dy * frameIndex / frameCount & 2047;
                    z = modZ + dz * frameIndex / frameCount & 2047;
                } else {
                    // Linear step toward the child value. For example, 10 toward 30 with
                    // frameIndex 1 and frameCount 4 gives 15.
                    x += (childEntry.xOffsets[childIdx] - x) * frameIndex / frameCount;
                    y += (childEntry.yOffsets[childIdx] - y) * frameIndex / frameCount;
                    z += (childEntry.zOffsets[childIdx] - z) * frameIndex / frameCount;
                }
                // Only the first matching child transform is used. A parent transform with no
                // match is applied unchanged.
                break;
            }

            applyAnimation(group, groupData, x, y, z);
            parentIdx++;
        }
    }

    /**
     * Both values are copied down the whole carrier chain.
     */
    public final void setClipMode(int clipMode, boolean clipEnabled) {
        frameIndexB = clipMode;
        this.clipEnabled = clipEnabled;
        if (bakedCarrier != null && bakedCarrier != this) {
            bakedCarrier.setClipMode(clipMode, clipEnabled);
        }
    }

    public final void clearCaches() {
        // Resets state so that the next use rebuilds the index map and skin groups.
        cachedIndexMap = null;
        cachedSkinGroups = null;
        cacheState = 0;
    }

    public final void setY(int index, float y) {
        // Writes the second block, the counterpart of getY.
        vertexX[baseVertexCount + index] = y;
    }

    public final void setZ(int index, float z) {
        // Writes the third block, the counterpart of getZ.
        vertexX[2 * baseVertexCount + index] = z;
    }

    public final void setTint(int r, int g, int b, int a) {
        bendX = r;
        bendY = g;
        bendZ = b;
        bendW = a;

        // An all-zero tint leaves the key unchanged. Otherwise the channels are folded in with
        // multiplier 31: key 1 with r = 1 and the others 0 gives 953312. Large keys wrap silently
        // on int overflow.
        if (bakedCarrier != null && colorIndex != -1 && GameClient.shadingMode > 0 && (r != 0 || g != 0 || b != 0 || a != 0)) {
            colorIndex = ((((((colorIndex * 31 + r) * 31 + g) * 31 + b) * 31) + a));
        }

        if (bakedCarrier != null && bakedCarrier != this) {
            bakedCarrier.setTint(r, g, b, a);
        }
    }

    public final int getTopVertex() {
        // A cached result is rechecked but not searched again. If its face is no longer type 2, or
        // has become nearly opaque in faceAlphas, this returns -1 while animationId keeps its
        // value.
        if (animationId != -2) {
            return cachedBestSlot >= 0 && getFaceType(cachedBestSlot) == 2 && (faceAlphas == null || faceAlphas[cachedBestSlot] < 254)
                ? animationId
                : -1;
        }

        animationId = -1;
        hasBakedData = false;

        if (boneIdsA == null || faceVertexA == null) {
            return -1;
        }

        // Starts below every finite float, so any qualifying vertex replaces it.
        float bestDepth = -Float.MAX_VALUE;
        for (int i = 0; i < triangleCount; i++) {
            if (getFaceType(i) == 1) {
                hasBakedData = true;
            }
            // Only type-2 faces with alpha below 254 compete. The loop still visits every face so
            // that hasBakedData sees any type-1 face.
            if (getFaceType(i) != 2 || faceAlphas != null && faceAlphas[i] >= 254) {
                continue;
            }

            int[] verts = new int[]{faceVertexA[i], faceVertexB[i], faceVertexC[i]};
            for (int v = 0; v < 3; v++) {
                int idx = verts[v];
                // The strict comparison keeps the first vertex found when two share the largest
                // second-block value.
                if (getY(idx) > bestDepth) {
                    bestDepth = getY(idx);
                    animationId = idx;
                    cachedBestSlot = i;
                }
            }
        }

        return animationId;
    }

    public final void setOverlays(List overlays) {
        // The list is stored by reference, and an empty list is kept as null.
        attachments = overlays == null || overlays.isEmpty() ? null : overlays;
    }

    public final int getFaceType(int index) {
        // boneIdsA packs a face type in its low three bits and an id plus two above them.
        if (boneIdsA == null || index < 0 || index >= boneIdsA.length) {
            return 0;
        }

        int packed = boneIdsA[index];
        if (packed == 0) {
            return 0;
        }

        int resolved = resolveFace(index, true);
        int mask = resolved < -1 ? -resolved : resolved;
        // The type counts only when the stored id matches the resolved one ignoring sign. For
        // example, packed 114 gives (114 >>> 3) - 2 = 12, so a face resolving to 12 or -12 returns
        // type 2.
        return mask == (packed >>> 3) - 2 ? packed & 7 : 0;
    }

    public final void buildAttachmentMap(short[][] attachments) {
        if (attachments == null || attachments.length == 0) {
            animationCache = null;
            return;
        }

        HashMap map = new HashMap(attachments.length);

        for (int k = 0; k < attachments.length; k++) {
            short[] entry = attachments[k];
            if (entry == null || entry.length < 2) {
                continue;
            }

            short kind = entry[0];
            // The value is read as unsigned 16 bits, so a stored -1 becomes 65535.
            int value = entry[1] & 0xFFFF;

            // Non-negative kinds map directly to the value. Kinds -1 to -3 fill lookups from one
            // face vertex array, and -4 fills from all three. Other negative kinds are ignored,
            // and a later entry overwrites an earlier one with the same key.
            if (kind >= 0) {
                map.put((int) kind, value);
            } else if (kind == -1) {
                fillLookup(map, faceVertexA, value);
            } else if (kind == -2) {
                fillLookup(map, faceVertexB, value);
            } else if (kind == -3) {
                fillLookup(map, faceVertexC, value);
            } else if (kind == -4) {
                fillLookup(map, faceVertexA, value);
                fillLookup(map, faceVertexB, value);
                fillLookup(map, faceVertexC, value);
            }
        }

        animationCache = map.isEmpty() ? null : map;
    }

    @Override
    public final void renderModel(int frameA, int frameB, int sx, int sy, int sz, int rx, int ry, int rz, int baseX, int baseY, int baseZ, int attachField, long parentState) {
        renderModel(frameA, frameB, sx, sy, sz, rx, ry, rz, baseX, baseY, baseZ, parentState, attachField, false);
    }

	/**
	 * Places the source's vertex, after its scale and offsets, into this model and returns its
	 * index. The cache is asked for a match on position, colour and size class, and a hit reuses
	 * that index. Nothing grows the arrays, so the caller must size vertexX, faceColors and the
	 * U/V storage for the worst case.
	 */
	public final int copyOrFindVertex(final ModelData source, final MeshContext cache, final int vertexIndex) {
		final float x = source.vertexX[vertexIndex] * source.scaleX + source.copyCountA;

		final float y = source.getY(vertexIndex) * source.scaleZ + source.copyCountC;

		final float z = source.getZ(vertexIndex) * source.scaleY +
				source.copyCountB;

		final int color = (source.faceColors != null) ? source.faceColors[vertexIndex]
				: -1;

		// The size class comes from groupIndex once applyDefinition has set it, and otherwise from
		// modelId.
		final boolean isLarge = ModelData.isLargeId(source.groupIndex < 0 ? source.modelId
				: source.groupIndex);

		final int existingIndex = cache.find(x, y, z, color, isLarge);

		// copyMappingEntry runs in both branches so the source vertex always maps to whichever
		// index ends up holding it.
		if (existingIndex >= 0) {
			this.copyMappingEntry(source, vertexIndex, existingIndex);
			return existingIndex;
		}
		else {
			final int newIndex = this.vertexCount;
			this.vertexX[newIndex] = x;
			this.setY(newIndex, y);
			this.setZ(this.vertexCount, z);
			this.faceColors[this.vertexCount] = (source.faceColors != null) ? source.faceColors[vertexIndex]
					: -1;
			this.copyMappingEntry(source, vertexIndex, this.vertexCount);
			// Post-increment returns the slot just written and reserves the next; with vertexCount
			// 10 it returns 10 and leaves 11.
			return this.vertexCount++;
		}
	}

	/**
	 * Reflects the model by negating the third coordinate. Swapping each face's first and third
	 * vertex keeps the winding order consistent after the reflection, so faces don't turn inside
	 * out.
	 */
	public final void mirror() {
		if (this.rootNode != null) {
			this.rootNode = Transform2D.flip(this.rootNode, true);
		}

		for (int i = 0; i < this.vertexCount; i++) {
			this.setZ(i, -this.getZ(i));
		}

		if (this.faceTransforms != null) {
			// The outer array is cloned because copyFrom shares faceTransforms by reference, and
			// rows replaced below must not change another model's array.
			this.faceTransforms = this.faceTransforms.clone();
		}


		for (int i = 0; i < this.triangleCount; i++) {
			final int a = this.faceVertexA[i];
			final int c = this.faceVertexC[i];
			this.faceVertexA[i] = c;
			this.faceVertexC[i] = a;

			if (this.faceTransforms != null && i < this.faceTransforms.length) {
				final float[] transform = this.faceTransforms[i];
				if (transform != null && transform.length >= 6) {
					// Six floats are read as three pairs, one per corner, and pairs 0 and 2 swap
					// to follow the vertex swap.
					this.faceTransforms[i] = new float[] { transform[4], transform[5], transform[2], transform[3], transform[0], transform[1] };
				}
			}
		}

	}

	public final void setShift(final int shiftX, final int shiftY, final int shiftZ) {
		for (int i = 0; i < this.vertexCount; i++) {
			this.vertexX[i] += shiftX;
			this.setY(i, this.getY(i) + shiftY);
			this.setZ(i, this.getZ(i) + shiftZ);
		}
	}

	public final void nudge(final float deltaX, final float deltaY, final float deltaZ) {
		for (int i = 0; i < this.vertexCount; i++) {
			// Only a quarter of each delta is applied, so a deltaX of 8 moves x by 2.
			this.vertexX[i] += deltaX * 0.25f;
			this.setY(i, this.getY(i) + deltaY * 0.25f);
			this.setZ(i, this.getZ(i) + deltaZ * 0.25f);
		}
	}

	public final void setClipBounds(float radius, final int a, final int b, final int c, final int d) {
		// alphaMode is set to -1 even when the radius is rejected, so lerp always takes its float
		// path afterwards.
		this.alphaMode = -1;

		// The negated test also turns NaN into 0, so NaN, zero and negative radii all return
		// before any bounds are stored.
		if (!(radius > 0f)) {
			radius = 0f;
		}

		if (radius <= 0f) {
			return;
		}

		this.hasBounds = true;
		this.boundsRadius = radius;
		this.boundsA = a;
		this.boundsB = b;
		this.boundsC = c;
		this.boundsD = d;
		this.bindFlag = (a + b + d + c) / 4;
	}

	// Tagged stamps are packed into a compact key; any other stamp is folded to 32 bits.
	public final int getCacheKey() {

		final long lbits = this.createdStamp;
		if ((lbits & 0xFF80000000000000L) == 0x4C00000000000000L) {
			final long j = lbits & 0x7FFFFFFFFFFFFFL;
			final int seq = (int) (lbits & 0x1FFFFL);
			final int acc = (int) (j >>> 33 & 7L);
			final int gc = (int) (j >>> 36 & 63L);
			// Bit 16 of seq moves to bit 25. Together with gc at bits 19 to 24, acc at 16 to 18,
			// the low 16 seq bits and bit 30, the fields never overlap.
			final int refl = (seq & 65536) << 9;

			return refl | gc << 19 | acc << 16 | seq & 0xFFFF | 0x40000000;
		}

		// Untagged stamps XOR their high and low halves, so 0x0000000100000002 gives 3.
		return (int) (lbits ^ lbits >>> 32);
	}

	/**
	 * frac and scale act as weights across -64..64: (frac + 64) / 128 runs from 0 to 1, so frac
	 * -64 yields w1 and 64 yields w2. With w1 0, w2 128 and frac 0, t is 64. The result always
	 * goes through projectX with timeVal.
	 */
	public final float lerp(float frac, float timeVal, float scale) {
		boolean animate = false;
		// Decides whether the bend offsets are added to the corner heights

		if (ActivePlayer.terrainDetail > 0) {
			// Clipped models bend only in their lower half and above a per-model threshold

			if (this.clipEnabled) {
				float boundsRadius = this.boundsRadius;
				if (!(boundsRadius > 0f)) {
					boundsRadius = 0f;
				}

				int denom = this.animLength;
				// A non-positive animLength falls back to 200.
				if (denom <= 0) {
					denom = 200;
				}

				float threshold = 0f;
				float ratio = 1f;

				if (boundsRadius > 0f) {
					// With radius 2, denominator 200 and timeVal -10, the ratio is 0.0125. That is
					// under 0.5, and -10 is at or above the default -20, so the model bends. With
					// timeVal -100 the threshold test fails.
					ratio = -timeVal / boundsRadius / denom;

					if (ratio < 0f) {
						ratio = 0f;
					} else if (ratio > 1f) {
						ratio = 1f;
					}
				}

				// The id ranges 36626-36628 and 5604-5606, and the case group that only breaks,
				// keep the threshold at 0. With no valid radius the ratio stays 1, so clipped
				// models never bend.
				final int id = this.anchorIndex;
				if (id >= 58036 && id <= 58075) {
					threshold = -5f;
				} else if ((id < 36626 || id > 36628) && (id < 5604 || id > 5606)) {
					if (id >= 26346 && id <= 26354) {
						threshold = -500f;
					} else if (id == 34772) {
						threshold = -3f;
					} else {
						switch (id) {
							case 1711:
							case 36266:
								threshold = -80f;
								break;
							case 4411:
							case 5948:
							case 5949:
							case 9315:
							case 31214:
							case 31215:
							case 31216:
							case 31218:
							case 31220:
								break;
							case 4505:
							case 4527:
							case 30003:
							case 34093:
							case 34266:
							case 34267:
							case 37141:
							case 37142:
							case 41513:
								threshold = 20f;
								break;
							case 5558:
							case 30002:
							case 30009:
							case 30762:
							case 31749:
							case 32921:
							case 34070:
							case 34073:
							case 35112:
							case 37097:
							case 37139:
							case 37140:
							case 37705:
							case 40014:
							case 40015:
							case 56842:
								threshold = 100f;
								break;
							case 5917:
							case 34264:
							case 34265:
								threshold = 25f;
								break;
							case 9390:
								threshold = -50f;
								break;
							case 25367:
								threshold = 200f;
								break;
							case 30252:
								threshold = 80f;
								break;
							case 35773:
							case 35776:
								threshold = 500f;
								break;
							default:
								threshold = -20f;
								break;
						}
					}
				}

				if (ratio < 0.5f && timeVal >= threshold) {
					animate = true;
				}
			} else {
				animate = true;
			}
		}

		// When a heightmap layer is present it replaces the corner interpolation, and the same
		// mode choice picks nearest or bilinear sampling.
		TerrainHeightmap layer = this.animation;

		if (layer != null) {
			final float sampled;
			if (this.alphaMode >= 0) {
				sampled = TerrainHeightmap.sampleNearest(layer, frac, scale, animate);
			} else {
				sampled = TerrainHeightmap.sampleBilinear(layer, frac, scale, animate);
			}

			return this.projectX(timeVal, sampled);
		}

		final float w1 = this.boundsA + (animate ? this.bendX : 0);
		final float w2 = this.boundsB + (animate ? this.bendY : 0);
		final float w3 = this.boundsC + (animate ? this.bendZ : 0);
		final float w4 = this.boundsD + (animate ? this.bendW : 0);
		final float t = (frac + 64.0f) * (w2 - w1) / 128.0f + w1;
		final float u = (frac + 64.0f) * (w4 - w3) / 128.0f + w3;
		final float va = (scale + 64.0f) * (u - t) / 128.0f + t;

		// The integer path truncates each stage and divides by 128 with >> 7. With frac 0, left
		// and right are both 64, and corners 0 and 128 give (0 + 8192) >> 7 = 64.
		if (this.alphaMode >= 0) {
			final int left = (int) frac + 64;
			final int right = 128 - left;

			final int topLeft = (int) w1 * right + (int) w2 * left >> 7;
			final int bottomLeft = (int) w3 * right + (int) w4 * left >> 7;

			final int y = (int) scale + 64;
			return this.projectX(timeVal, topLeft * (128 - y) + bottomLeft * y >> 7);
		}

		return this.projectX(timeVal, va);
	}

	/**
	 * Reads the face's 16-bit value from attrA, with an out-of-range index falling back to entry
	 * 0. It keeps the bits above the low ten and replaces those ten with 960 when bits 7 to 9 are
	 * nonzero, or 64 when they are zero. For 1152 that is 1024 + 960 = 1984, which then indexes
	 * the palette.
	 */
	public final int getFaceColor(final int index) {
		final int[] attrA = this.attrA;
		if (attrA == null || attrA.length <= 0) {
			return 0xFFEFD5;
		}

		// The short cast makes values of 0x8000 and up negative; the later & 0xFFFF turns the sum
		// back into a non-negative index.
		final short item = (short) (attrA[index < 0 || index >= attrA.length ? 0 : index] & 0xFFFF);

		final int hsl = item / 1024 * 1024 + ((item >> 7 & 7) > 0 ? 960 : 64) & 0xFFFF;

		if (TextureRaster.colorTable != null && hsl < TextureRaster.colorTable.length) {
			return TextureRaster.colorTable[hsl] & 0xFFFFFF;
		}

		return 0xFFFFFF;
	}



	/**
	 * Stores the ids and remaps group ids through the definition's (from, to) pairs. The first
	 * matching pair wins, ids with no match pass through unchanged, and duplicates are dropped.
	 * groupList must be non-null whenever vertexIds is non-empty.
	 */
	public final void applyDefinition(final int id, final CachedModel definition) {
		this.modelId = id;

		this.groupIndex = definition.modelId;
		if (definition.vertexIds != null && definition.vertexIds.length > 0) {
			this.animRows = new int[this.triangleCount][];
			// Every row holds the same array reference, not a copy.
			Arrays.fill(this.animRows, definition.vertexIds);

			// Each group id is remapped through the definition's id pairs, keeping its sign
			LinkedList allowed = new LinkedList();
			for (Iterator it = this.groupList.iterator(); it.hasNext(); ) {
				int current = (Integer) it.next();
				for (int j = 0; j < definition.vertexIds.length; j += 2) {
					// With the pair (5, 9), group -5 becomes -9 and group 5 becomes 9.
					if (definition.vertexIds[j] == Math.abs(current)) {
						if (current < 0) {
							current = -definition.vertexIds[j + 1];
						} else {
							current = definition.vertexIds[j + 1];
						}
						break;
					}
				}

				if (!allowed.contains(current)) {
					allowed.add(current);
				}
			}

			this.groupList = allowed;
		}
	}

	/**
	 * Makes this model a view of the source. Counts and vertex planes are copied, but most face,
	 * bone and group arrays are shared by reference, so in-place edits to them, such as mirror's
	 * index swap, reach both models. A failed checkVisible leaves everything untouched.
	 */
	public final void copyFrom(final ModelData source, final int x, final int y, final long z, final int faceType) {
		if (!this.checkVisible(z, x, y, faceType)) {
			return;
		}

		// Any face type except 2, with x and y both zero, disables the model instead of copying.
		if (faceType != 2 && x == 0 && y == 0) {
			this.enabled = false;
			return;
		}

		this.vertexCount = source.baseVertexCount;
		this.triangleCount = source.triangleCount;
		this.auxCount = source.auxCount;

		this.copyVertexPlanes(source.vertexBuffer, this.vertexCount);

		this.copyFrom(source);
		this.boneIdsA = source.boneIdsA;


		this.animationId = -2;

		// faceAlphas stays owned by this model, reused when it is large enough, so the alpha
		// animation steps never write into the source's array.
		if (this.faceAlphas == null || this.faceAlphas.length < this.triangleCount) {
			this.faceAlphas = new int[this.triangleCount];
		}

		if (faceType == 3) {
			this.attrA = new int[this.triangleCount];
			System.arraycopy(source.attrA, 0, this.attrA, 0, source.attrA.length);
		} else {
			this.altTypesA = source.altTypesA;
			this.altTypesB = source.altTypesB;
			this.altTypesC = source.altTypesC;
		}

		if (source.faceAlphas != null) {
			System.arraycopy(source.faceAlphas, 0, this.faceAlphas, 0, this.triangleCount);
		}

		this.anchorY = source.anchorY;
		this.anchorZ = source.anchorZ;

		this.animLength = source.animLength;
		this.modelId = source.modelId;
		this.anchorX = source.anchorX;
		this.loaded = source.loaded;
		this.bindPose = source.bindPose;
		this.alpha = source.alpha;

		this.faceTransforms = source.faceTransforms;
		this.vertexGroups = source.vertexGroups;
		if (faceType != 3) {
			this.attrA = source.attrA;
		}
		this.attrD = source.attrD;
		this.boneLinks = source.boneLinks;
		this.boneWeights = source.boneWeights;
		this.faceTypes = source.faceTypes;

		this.colorIndex = source.colorIndex;
		this.faceGroupIndex = source.faceGroupIndex;
		this.faceGroups = source.faceGroups;
		this.frameOffsets = source.frameOffsets;
		this.faceColors = source.faceColors;

		this.faceVertexA = source.faceVertexA;
		this.faceVertexB = source.faceVertexB;
		this.faceVertexC = source.faceVertexC;

		this.attrE = source.attrE;
		this.attrF = source.attrF;
		this.attrG = source.attrG;
		this.bankJ = source.bankJ;

		this.animIds = source.animIds;
		this.bankF = source.bankF;
		this.bankI = source.bankI;
		this.bankD = source.bankD;
		this.bankG = source.bankG;
		this.bankE = source.bankE;
		this.bankH = source.bankH;
		this.attachments = source.attachments;
		this.copyMappingFrom(source);
	}

	/**
	 * A nonzero key is just offset by a, so key 100 with a 3 gives 103. Otherwise d, b, e (11 bits
	 * at bit 20, overlapping b through XOR), modelId and c are XORed under a fixed constant and a
	 * + 1 is added.
	 */
	public final long computeKey(final long key, final int a, final int b, final int c, final int d, final int e) {
		if (key != 0L) {
			return key + a;
		}

		long l = 0x6D70734C00000000L;
		long l2 = a + 1L + ((modelId & 0xFFFFL) << 32 ^ l ^ (c & 0xFFFFL) << 48 ^ (b & 0xFFFFL) << 16 ^ d & 0xFFFFL ^ (e & 0x7FFL) << 20);

		// Zero is never returned, so the next call always treats the key as already set.
		return l2 != 0L ? l2 : 1L;
	}

	// The bone table is only trusted when the data's SHA-256 matches the expected digest
	public final void readFaceBytes(final byte[] bytes) {
		final int[] expected = (int[]) waterMaterials.get(this.modelId);
		// Clearing first ensures a failed length or digest check never leaves an earlier table in
		// place.
		this.boneIdsA = null;

		if (expected == null || expected.length != this.triangleCount) {
			return;
		}

		try {
			final MessageDigest digest = MessageDigest.getInstance("SHA-256");
			final byte[] hash = digest.digest(bytes);
			final StringBuilder actual = new StringBuilder(hash.length * 2);

			for (final byte h : hash) {
				// Character.forDigit with radix 16 yields lowercase digits, so stored digests must
				// be lowercase hex.
				actual.append(Character.forDigit(h >>> 4 & 0xF, 16));
				actual.append(Character.forDigit(h & 0xF, 16));
			}

			// A missing digest gives null, which never equals the computed string. If SHA-256 is
			// unavailable, boneIdsA stays null.
			final String expectedHash = (String) expectedDigests.get(this.modelId);

			if (actual.toString().equals(expectedHash)) {
				this.boneIdsA = expected;
			}
		} catch (final NoSuchAlgorithmException exception) {
		}
	}

	/**
	 * Applies one animation step chosen by bodyPart: 240 moves single vertices, 241 adjusts single
	 * faces' alpha, 0 sets the pivot, 1 translates, 2 rotates, 3 scales, and 5 adjusts group face
	 * alpha. Other values do nothing. Types 240 and 241 throw on indices outside the model.
	 */
	public final void applyAnimation(final int bodyPart, final int[] matrix, final float x, final float y, final float z) {
		if (!this.enabled || matrix == null) {
			return;
		}

		if (bodyPart == 240) {
			for (final int v : matrix) {
				if (v < 0 || v >= this.vertexCount) {
					throw new IllegalArgumentException("Sampled pose vertex outside model");
				}


				// animType 1 maps the offset (x, z) to (z, -x), 2 to (-x, -z), and 3 to (-z, x)
				// before scaling.
				this.vertexX[v] += (this.animType == 1 ? z
						: this.animType == 2 ? -x
						: this.animType == 3 ? -z
						: x) * this.scaleX2;

				this.setY(v, this.getY(v) + y *
						this.scaleY2);

				this.setZ(v, this.getZ(v) +
						(this.animType == 1 ? -x
						: this.animType == 2 ? -z
						: this.animType == 3 ? x
						: z ) * this.scaleZ2);
			}

			return;
		}

		if (bodyPart == 241) {
			if (this.faceAlphas == null) {
				this.faceAlphas = new int[this.triangleCount];
			}

			for (final int group : matrix) {
				if (group < 0 || group >= this.triangleCount) {
					throw new IllegalArgumentException("Sampled pose face outside model");
				}

				// x is added to the low byte of the current value, rounded, and clamped, so 250
				// plus 10.4 becomes 255.
				this.faceAlphas[group] = Math.max(0,
						Math.min(255, Math.round((this.faceAlphas[group] & 0xFF) + x)));
			}

			this.clearCaches();
			return;
		}

		if (bodyPart == 0) {
			ModelData.sceneOffsetX = 0f;
			ModelData.sceneOffsetY = 0f;
			ModelData.sceneOffsetZ = 0f;

			int g = 0;

			for (final int group : matrix) {
				if (group >= this.frameOffsets.length) {
					continue;
				}

				final int[] verts = this.frameOffsets[group];

				for (int v = 0; v < verts.length; v++) {
					final int vertex = verts[v];
					ModelData.sceneOffsetX += this.vertexX[vertex];
					ModelData.sceneOffsetY += this.getY(vertex);
					ModelData.sceneOffsetZ += this.getZ(vertex);
					g++;
				}
			}

			// g counts vertices, not groups. Two vertices at x 10 and 30 with an x offset of 5
			// give a pivot x of 25.
			if (g > 0) {
				ModelData.sceneOffsetX = ModelData.sceneOffsetX / g + x;
				ModelData.sceneOffsetY = ModelData.sceneOffsetY / g + y;
				ModelData.sceneOffsetZ = ModelData.sceneOffsetZ / g + z;
			} else {
				ModelData.sceneOffsetX = x;
				ModelData.sceneOffsetY = y;
				ModelData.sceneOffsetZ = z;
			}
		} else if (bodyPart == 1) {
			for (final int group : matrix) {
				if (group >= this.frameOffsets.length) {
					continue;
				}

				final int[] verts = this.frameOffsets[group];

				for (int v = 0; v < verts.length; v++) {
					final int vertex = verts[v];
					this.vertexX[vertex] += x;
					this.setY(vertex, this.getY(vertex) + y);
					this.setZ(vertex,
							this.getZ(vertex) + z);
				}
			}
		} else if (bodyPart == 2) {
			// Angles are masked to 0..2047 to index the sine and cosine tables, and an angle of 0
			// skips that axis. Each rotation truncates the coordinates to integers.
			final int ax = (int) x & 0x7FF;
			final int ay = (int) y & 0x7FF;
			final int az = (int) z & 0x7FF;

			for (final int group : matrix) {
				if (group >= this.frameOffsets.length) {
					continue;
				}

				final int[] verts = this.frameOffsets[group];

				for (int v = 0; v < verts.length; v++) {
					final int vertex = verts[v];

					this.vertexX[vertex] -= ModelData.sceneOffsetX;
					this.setY(vertex, this.getY(vertex) - ModelData.sceneOffsetY);
					this.setZ(vertex, this.getZ(vertex) - ModelData.sceneOffsetZ);

					// Fixed-point rotations about the pivot, in z, x, y order
					if (az != 0) {
						final float sin = TextureRaster.sinTable[az];
						final float cos = TextureRaster.cosTable[az];

						// Both rotated values are computed before either is stored, so the second
						// still uses the original coordinate.
						final int xx = (int) (this.vertexX[vertex] * cos + this.getY(vertex) * sin) >> 16;
						final int yy = (int) (this.getY(vertex) * cos - this.vertexX[vertex] * sin) >> 16;

						this.setY(vertex, yy);
						this.vertexX[vertex] = xx;
					}

					if (ax != 0) {
						final float sin = TextureRaster.sinTable[ax];
						final float cos = TextureRaster.cosTable[ax];

						final int yy = (int) (this.getY(vertex) * cos - this.getZ(vertex) * sin) >> 16;
						final int zz = (int) (this.getZ(vertex) * cos + this.getY(vertex) * sin) >> 16;

						this.setZ(vertex, zz);
						this.setY(vertex, yy);
					}

					if (ay != 0) {
						final float sin = TextureRaster.sinTable[ay];
						final float cos = TextureRaster.cosTable[ay];

						final int xx = (int) (this.vertexX[vertex] * cos + this.getZ(vertex) * sin) >> 16;
						final int zz = (int) (this.getZ(vertex) * cos - this.vertexX[vertex] * sin) >> 16;

						this.setZ(vertex, zz);
						this.vertexX[vertex] = xx;
					}

					this.vertexX[vertex] += ModelData.sceneOffsetX;
					this.setY(vertex, this.getY(vertex) + ModelData.sceneOffsetY);
					this.setZ(vertex, this.getZ(vertex) + ModelData.sceneOffsetZ);
				}
			}
		} else if (bodyPart == 3) {
			for (final int group : matrix) {
				if (group >= this.frameOffsets.length) {
					continue;
				}

				final int[] verts = this.frameOffsets[group];

				for (int v = 0; v < verts.length; v++) {
					final int vertex = verts[v];

					this.vertexX[vertex] -= ModelData.sceneOffsetX;
					this.setY(vertex, this.getY(vertex) - ModelData.sceneOffsetY);
					this.setZ(vertex, this.getZ(vertex) - ModelData.sceneOffsetZ);
					// 128 means unchanged: x 256 moves a vertex 10 from the pivot to 20.
					this.vertexX[vertex] = this.vertexX[vertex] * x / 128f;
					this.setY(vertex, this.getY(vertex) * y / 128f);
					this.setZ(vertex, this.getZ(vertex) * z / 128f);
					this.vertexX[vertex] += ModelData.sceneOffsetX;
					this.setY(vertex, this.getY(vertex) + ModelData.sceneOffsetY);
					this.setZ(vertex, this.getZ(vertex) + ModelData.sceneOffsetZ);
				}
			}
		} else if (bodyPart == 5) {
			if (this.faceGroupIndex == null || this.faceAlphas == null) {
				return;
			}

			for (final int group : matrix) {
				if (group >= this.faceGroupIndex.length) {
					continue;
				}

				final int[] faces = this.faceGroupIndex[group];

				for (int f = 0; f < faces.length; f++) {
					final int face = faces[f] & 0xFFFF;
					// Each unit of x is eight steps, so x 2 adds 16 before clamping to 0..255.
					this.faceAlphas[face] += Math.round(8f * x);

					if (this.faceAlphas[face] < 0) {
						this.faceAlphas[face] = 0;
					} else if (this.faceAlphas[face] > 255) {
						this.faceAlphas[face] = 255;
					}
				}
			}
		}
	}

	/**
	 * Returns anchorIndex when it is non-negative, otherwise the low 32 bits of a tagged stamp,
	 * and -1 for any other stamp.
	 */
	public int getLabelId() {
		if (this.anchorIndex >= 0) {
			return this.anchorIndex;
		}

		final long lbits = this.createdStamp;

		if ((lbits & 0xFF80000000000000L) == 0x4C00000000000000L) {
			return (int) lbits;
		}

		return -1;
	}

	/**
	 * Replays an animation's steps in order; each step's frameIndices entry picks a type from the
	 * modelInfo buffer and a group list from its data. It returns false when there are no frame
	 * groups, no animation or no modelInfo. A disabled model reports true without any change.
	 */
	public final boolean animate(final int byte2int16, final boolean hasAlpha) {
		if (!this.enabled) {
			return true;
		}

		if (this.frameOffsets == null) {
			return false;
		}

		final AnimationCache animation = AnimationCache.getAnimationCopy(byte2int16);
		if (animation == null) {
			return false;
		}

		final CallbackQueue popup = animation.modelInfo;
		if (popup == null) {
			return false;
		}

		// Zeroing the pivot makes rotate or scale steps that come before any type 0 step pivot on
		// the origin rather than on a previous run's pivot.
		ModelData.sceneOffsetX =
				ModelData.sceneOffsetY = ModelData.sceneOffsetZ = 0f;
		int byte0intval = 0;
		for (; byte0intval < animation.frameCount; byte0intval++) {
			final int index = animation.frameIndices[byte0intval];
			this.applyAnimation(((int[]) popup.buffer)[index],
					((int[][]) popup.data)[index],
					animation.xOffsets[byte0intval],
					animation.yOffsets[byte0intval],
					animation.zOffsets[byte0intval]);
		}

		return true;
	}

    /**
     * Applies the job only when every guard passes; any mismatch returns without touching
     * boneLinks.
     */
    public final void applyLightmap(byte data[])
    {
        ExpiredJob job = (ExpiredJob)itemMetalMaterials.get(modelId);
        if(job == null || data == null)
            return;
        if(job.triangleCount != triangleCount)
            return;
        if(boneLinks != null && boneLinks.length != triangleCount)
            return;
        // 75 is also the value written into boneLinks below.
        if(FaceFlags.isBlocked(75) || FaceFlags.isSuppressed(75))
            return;
        try
        {
            // Only applied when the SHA-256 of the data matches the expected hash
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte byteHash[] = digest.digest(data);
            StringBuilder builder = new StringBuilder(64);
            // Writes each digest byte as two lowercase hex digits, high nibble first: 0xA3 gives
            // 10 then 3, so "a3". The 32 bytes fill the 64-character builder, so job.hash must be
            // lowercase hex to match.
            int k = byteHash.length;
            for(int l = 0; l < k; l++)
            {
                byte hashByte = byteHash[l];
                builder.append(Character.forDigit((hashByte & 255) >>> 4, 16));
                builder.append(Character.forDigit(hashByte & 15, 16));
            }

            String hash = builder.toString();
            if(!hash.equals(job.hash))
                return;
            boolean hasExpectedFace = false;
            // job.expected is indexed by face. Integer.MIN_VALUE entries are ignored, and every
            // other entry must equal resolveFace for that face.
            for(int expectedIndex = 0; expectedIndex < job.expected.length; expectedIndex++)
            {
                int expectedModelId = job.expected[expectedIndex];
                if(expectedModelId == 0x80000000)
                    continue;
                hasExpectedFace = true;
                if(resolveFace(expectedIndex, true) != expectedModelId)
                    return;
            }

            // A job whose entries are all Integer.MIN_VALUE changes nothing.
            if(!hasExpectedFace)
                return;
            if(boneLinks == null)
            {
                boneLinks = new int[triangleCount];
                Arrays.fill(boneLinks, 0x80000000);
            }
            // This runs only after all checks pass, so either every targeted face gets 75 or none
            // does.
            for(int targetIndex = 0; targetIndex < job.expected.length; targetIndex++)
                if(job.expected[targetIndex] != 0x80000000)
                    boneLinks[targetIndex] = 75;

        }
        catch(NoSuchAlgorithmException e)
        {
            // Without a SHA-256 provider the model stays unchanged.
            return;
        }
    }

    public final void computeLighting(int ambient, int specularPower, int lightX, int lightY, int lightZ, boolean flag)
    {
        // scale is the light vector's length times specularPower/256. For light (0,0,256) and
        // specularPower 256, the result is 256. A zero scale makes the flat-face and baking
        // divisions fail, so it must be nonzero.
        int scale = (int)Math.sqrt(lightX * lightX + lightY * lightY + lightZ * lightZ);
        scale = scale * specularPower >> 8;
        if(altTypesA == null)
        {
            altTypesA = new int[triangleCount];
            altTypesB = new int[triangleCount];
            altTypesC = new int[triangleCount];
        }
        // Existing accumulators are added to, not reset, so a second call without an intervening
        // bake sums the normals twice.
        if(parts == null)
        {
            parts = new Rect[vertexCount];
            for(int i = 0; i < vertexCount; i++)
                parts[i] = new Rect();

        }
        for(int face = 0; face < triangleCount; face++)
        {
            int a = faceVertexA[face];
            int b = faceVertexB[face];
            int c = faceVertexC[face];

            // The start vertex is truncated before subtracting, the result is offset by 1 and
            // truncated, and >>2 divides by 4, rounding down. Taking x values of 10.7 and 2.9
            // gives 10.7-2+1=9.7, then 9, then 2.
            int dx = (int)(vertexX[b] - (int)vertexX[a] + 1.0F);
            dx >>= 2;

            int dy = (int)(getY(b) - (int)getY(a) + 1.0F);
            dy >>= 2;

            int dz = (int)(getZ(b) - (int)getZ(a) + 1.0F);
            dz >>= 2;

            int ix = (int)(vertexX[c] - (int)vertexX[a] + 1.0F);
            ix >>= 2;
            int iy = (int)(getY(c) - (int)getY(a) + 1.0F);
            iy >>= 2;
            int iz = (int)(getZ(c) - (int)getZ(a) + 1.0F);
            iz >>= 2;

            // Face normal from the cross product of two edges
            int vx = dy * iz - iy * dz;
            int vy = dz * ix - dx * iz;
            int vz = dx * iy - ix * dy;
            // Halves all three components together until each lies within ±8192. This keeps the
            // direction and keeps the sum of squares below int overflow, since 3·8192² is about
            // 201 million.
            for(; vx > 8192 || vy > 8192 || vz > 8192 || vx < -8192 || vy < -8192 || vz < -8192; vz >>= 1)
            {
                vx >>= 1;
                vy >>= 1;
            }

            int vw = (int)Math.sqrt(vx * vx + vy * vy + vz * vz);
            // A degenerate face gives length 0, which is forced to 1 so the division below stays
            // defined and the normal stays zero.
            if(vw <= 0)
                vw = 1;
            // Scales the normal to a length of about 256; (0,0,5000) becomes (0,0,256).
            vx = (vx * 256) / vw;
            vy = (vy * 256) / vw;
            vz = (vz * 256) / vw;
            // For smooth faces, adding the normal to all three corners makes a shared vertex
            // average the normals of its neighbouring faces.
            if(vertexGroups == null || (vertexGroups[face] & 1) == 0)
            {
                Rect part = parts[a];
                part.sumX += vx;
                part.sumY += vy;
                part.sumZ += vz;
                part.count++;
                part = parts[b];
                part.sumX += vx;
                part.sumY += vy;
                part.sumZ += vz;
                part.count++;
                part = parts[c];
                part.sumX += vx;
                part.sumY += vy;
                part.sumZ += vz;
                part.count++;
            } else
            {
                int intensity = lightX * vx + lightY * vy + lightZ * vz;
                // Flat faces divide the dot product by 1.5·scale. With normal and light both
                // (0,0,256) and scale 256, that gives 65536/384 = 170, plus ambient.
                intensity = intensity / (scale / 2 + scale) + ambient;
                altTypesA[face] = scaleColor(attrA[face], intensity);
            }
        }
        // Baking consumes parts; the other branch keeps a copy of the sums for later.
        if(flag)
            bakeVertexColors(ambient, scale, lightX, lightY, lightZ);
        else
        {
            // Each accumulator is copied into a new Rect, so later changes to parts do not reach
            // faceColorSets.
            faceColorSets = new Rect[vertexCount];
            for(int j = 0; j < vertexCount; j++)
            {
                Rect rect = parts[j];
                faceColorSets[j] = new Rect();
                faceColorSets[j].sumX = rect.sumX;
                faceColorSets[j].sumY = rect.sumY;
                faceColorSets[j].sumZ = rect.sumZ;
                faceColorSets[j].count = rect.count;
            }

        }
        if(flag)
            computeScaledBounds(-1);
        else
            computeBounds();
    }

    /**
     * Compares only the low 16 bits of each face value but replaces the whole value. With src
     * 0x1234, 0x00031234 becomes dst. When attrA is null, the caches are left alone.
     */
    public final void replaceTexture(int src, int dst)
    {
        if(attrA == null)
            return;
        clearCaches();
        for(int i = 0; i < attrA.length; i++)
            if((attrA[i] & 0xffff) == src)
                attrA[i] = dst;

    }

    /**
     * Expects parts and the altTypes arrays to have been filled by computeLighting.
     */
    public final void bakeVertexColors(int ambient, int scale, int lightX, int lightY, int lightZ)
    {
        for(int k = 0; k < triangleCount; k++)
        {
            int a = faceVertexA[k];
            int b = faceVertexB[k];
            int c = faceVertexC[k];
            if(vertexGroups == null)
            {
                int typeA = attrA[k];
                Rect part = parts[a];
                // Dividing by scale·count averages the summed normals. Each vertex here belongs to
                // a smooth face counted in computeLighting, so count is at least 1.
                int intensity = (lightX * part.sumX + lightY * part.sumY + lightZ * part.sumZ) / (scale * part.count) + ambient;
                altTypesA[k] = scaleColor(typeA, intensity);
                part = parts[b];
                intensity = (lightX * part.sumX + lightY * part.sumY + lightZ * part.sumZ) / (scale * part.count) + ambient;
                altTypesB[k] = scaleColor(typeA, intensity);
                part = parts[c];
                intensity = (lightX * part.sumX + lightY * part.sumY + lightZ * part.sumZ) / (scale * part.count) + ambient;
                altTypesC[k] = scaleColor(typeA, intensity);
            } else
            if((vertexGroups[k] & 1) == 0)
            {
                int typeA = attrA[k];
                Rect part = parts[a];
                int i = (lightX * part.sumX + lightY * part.sumY + lightZ * part.sumZ) / (scale * part.count) + ambient;
                altTypesA[k] = scaleColor(typeA, i);
                part = parts[b];
                i = (lightX * part.sumX + lightY * part.sumY + lightZ * part.sumZ) / (scale * part.count) + ambient;
                altTypesB[k] = scaleColor(typeA, i);
                part = parts[c];
                i = (lightX * part.sumX + lightY * part.sumY + lightZ * part.sumZ) / (scale * part.count) + ambient;
                altTypesC[k] = scaleColor(typeA, i);
            }
        }

        // The next computeLighting allocates fresh accumulators.
        parts = null;
        faceColorSets = null;
    }

    /**
     * Sets type on faces whose value equals index or, for a non-negative index, whose low 16 bits
     * equal it. When scale is given, it also edits those faces' UV rows.
     */
    public final void setFaceTexture(int index, int type, float scale[])
    {
        clearCaches();
        // With no existing values, every face gets type and scale is ignored.
        if(boneLinks == null)
        {
            boneLinks = new int[triangleCount];
            Arrays.fill(boneLinks, type);
            return;
        }
        boolean copied = false;
        for(int i = 0; i < boneLinks.length; i++)
        {
            if(boneLinks[i] != index && (index < 0 || (boneLinks[i] & 0xffff) != index))
                continue;
            if(scale != null && faceTransforms != null)
            {
                if(!copied)
                {
                    // The outer array is cloned once, before the first edit, and each row is
                    // cloned before it changes, so the previous arrays are left untouched.
                    faceTransforms = (float[][])faceTransforms.clone();
                    copied = true;
                }
                if(i < faceTransforms.length)
                {
                    float uv[] = faceTransforms[i];
                    if(uv != null && uv.length >= 6)
                    {
                        // Missing scale entries default to 1, and scale[2] >= 1 turns on swapping.
                        float scaleU = scale.length <= 0 ? 1.0F : scale[0];
                        float scaleV = scale.length <= 1 ? 1.0F : scale[1];
                        boolean rotate = scale.length > 2 && scale[2] >= 1.0F;
                        if(rotate || scaleU != 1.0F || scaleV != 1.0F)
                        {
                            float scaled[] = (float[])uv.clone();
                            faceTransforms[i] = scaled;
                            if(rotate)
                            {
                                // Swaps each (u,v) pair while scaling: (0.2,0.8) with scaleU 2 and
                                // scaleV 1 becomes (1.6,0.2).
                                float p0 = scaled[0];
                                float p2 = scaled[2];
                                float p4 = scaled[4];
                                scaled[0] = scaled[1] * scaleU;
                                scaled[1] = p0 * scaleV;
                                scaled[2] = scaled[3] * scaleU;
                                scaled[3] = p2 * scaleV;
                                scaled[4] = scaled[5] * scaleU;
                                scaled[5] = p4 * scaleV;
                            } else
                            {
                                scaled[0] *= scaleU;
                                scaled[1] *= scaleV;
                                scaled[2] *= scaleU;
                                scaled[3] *= scaleV;
                                scaled[4] *= scaleU;
                                scaled[5] *= scaleV;
                            }
                        }
                    }
                }
            }
            // A matched face gets type even when its UV row is absent or unchanged.
            boneLinks[i] = type;
        }

    }

    /**
     * Decodes rawModelData into this instance. modelStart acts as the model id: it is stored,
     * passed to isLargeId to decide whether optional arrays exist, quoted in error messages and
     * checked for extra scaling. cachedModel receives the data and the counts. Throws
     * IllegalArgumentException on truncated unversioned data or on a face index outside the vertex
     * range.
     */
    public final void load(byte[] rawModelData, int modelStart, CachedModel cachedModel) {
        // Entries of the two texture-coordinate tables; only a versioned record with an info block
        // has any.
        int uvCount = 0;
        this.modelId = modelStart;
        // Seven cursors over the same array. Within each loop every cursor sits on a different
        // section, so all positions are set before a loop and reset between loops.
        ByteReader buffer = new ByteReader(rawModelData);
        ByteReader oData = new ByteReader(rawModelData);
        ByteReader pData = new ByteReader(rawModelData);
        ByteReader hData = new ByteReader(rawModelData);
        ByteReader tData = new ByteReader(rawModelData);
        ByteReader fData = new ByteReader(rawModelData);
        ByteReader rData = new ByteReader(rawModelData);
        // The header sits in the last 23 bytes of the data.
        buffer.position = rawModelData.length - 23;
        // Reading two ushorts and two bytes leaves the cursor at length - 17. The versioned path
        // counts on this position below.
        int vertexCount = buffer.readUnsignedShort();
        int triangleCount = buffer.readUnsignedShort();
        int texturedTriangleCount = buffer.readUnsignedByte();
        int typeCode = buffer.readUnsignedByte();
        // Bit 1 marks per-face type bytes, bit 8 marks the versioned layout, and bit 0x80 marks an
        // info block found relative to the end; no other bits are tested.
        int faceTypeBit = typeCode & 1;
        boolean hasFaceTypes;
        if (faceTypeBit == 1) {
            hasFaceTypes = true;
        } else {
            hasFaceTypes = false;
        }
        boolean priority;
        if ((typeCode & 8) == 8) {
            priority = true;
        } else {
            priority = false;
        }
        boolean useFaceTypes = faceTypeBit == 1;
        boolean hasInfo;
        if ((typeCode & 0x80) == 128) {
            hasInfo = true;
        } else {
            hasInfo = false;
        }
        // Running X coordinate shared by both paths. It starts at zero, so the first vertex's
        // delta is its absolute X.
        float previousX = 0.0F;
        // Any record without bit 8 takes this branch, which always ends in a return or a throw.
        // Code after it therefore runs only for the versioned layout.
        if (!priority) {
            // Layout without a version byte.
            buffer = new ByteReader(rawModelData);
            oData = new ByteReader(rawModelData);
            pData = new ByteReader(rawModelData);
            hData = new ByteReader(rawModelData);
            tData = new ByteReader(rawModelData);
            fData = new ByteReader(rawModelData);
            rData = new ByteReader(rawModelData);
            // The trailer is read again from scratch. The type byte is read once more, but only
            // its low bit is kept.
            buffer.position = rawModelData.length - 23;
            vertexCount = buffer.readUnsignedShort();
            triangleCount = buffer.readUnsignedShort();
            texturedTriangleCount = buffer.readUnsignedByte();
            // No version byte precedes these flags here, so they follow the type byte directly.
            boolean hasTriangleTypes = (buffer.readUnsignedByte() & 1) == 1;
            int priorityMode = buffer.readUnsignedByte();
            int alphaFlag = buffer.readUnsignedByte();
            int faceGroupFlag = buffer.readUnsignedByte();
            int boneLinkFlag = buffer.readUnsignedByte();
            int faceColorFlag = buffer.readUnsignedByte();
            int xDataLength = buffer.readUnsignedShort();
            int yDataLength = buffer.readUnsignedShort();
            int zDataLength = buffer.readUnsignedShort();
            int faceDataLength = buffer.readUnsignedShort();
            int boneWeightDataLength = buffer.readUnsignedShort();
            // Every break decode out of this block falls through to the incomplete-model
            // exception; the normal end returns.
            decode: {
                int simpleCount;
                int complexCount;
                int animatedCount;
                // Texture types fill the first texturedTriangleCount bytes of the data. Types 1 to
                // 3 each use one complex entry and type 2 also needs translation bytes, so these
                // counts size the texture sections. For example, types 0, 2, 1 give simple 1,
                // complex 2 and animated 1.
                if (texturedTriangleCount > 0) {
                    faceTypes = new byte[texturedTriangleCount];
                    buffer.position = 0;
                    simpleCount = 0;
                    complexCount = 0;
                    animatedCount = 0;
                    for (int index = 0; index < texturedTriangleCount; index++) {
                        // Stops with the incomplete-model exception once fewer than two bytes
                        // remain.
                        if (buffer.position >= buffer.payload.length - 1) {
                            break decode;
                        }
                        byte type = buffer.readByte();
                        faceTypes[index] = type;
                        if (type == 0) {
                            simpleCount++;
                        }
                        if (type >= 1 && type <= 3) {
                            complexCount++;
                        }
                        if (type == 2) {
                            animatedCount++;
                        }
                    }
                } else {
                    simpleCount = 0;
                    complexCount = 0;
                    animatedCount = 0;
                }
                // Offsets are running sums of section sizes in file order: type bytes, vertex flag
                // bytes, optional per-face types, face layouts, optional priorities, groups,
                // colors and alphas, then index data. For example, 2 textured faces, 10 vertices
                // and 4 triangles with triangle types put vertex groups at 12, layouts at 16 and
                // priorities at 20.
                int vertexGroupOffset = texturedTriangleCount + vertexCount;
                int faceLayoutOffset;
                if (hasTriangleTypes) {
                    faceLayoutOffset = vertexGroupOffset + triangleCount;
                } else {
                    faceLayoutOffset = vertexGroupOffset;
                }
                int attrDOffset = faceLayoutOffset + triangleCount;
                int offset;
                if (priorityMode == 255) {
                    offset = attrDOffset + triangleCount;
                } else {
                    offset = attrDOffset;
                }
                int faceGroupOffset = offset;
                if (faceGroupFlag == 1) {
                    offset += triangleCount;
                }
                int faceColorOffset = offset;
                if (faceColorFlag == 1) {
                    offset += vertexCount;
                }
                int faceAlphaOffset = offset;
                if (alphaFlag == 1) {
                    offset += triangleCount;
                }
                int faceIndexOffset = offset;
                // The index data length comes from the trailer. Bone links take two bytes per face
                // when present.
                int boneLinkOffset = faceIndexOffset + faceDataLength;
                int boneWeightOffset;
                if (boneLinkFlag == 1) {
                    boneWeightOffset = triangleCount * 2 + boneLinkOffset;
                } else {
                    boneWeightOffset = boneLinkOffset;
                }
                int attrAOffset = boneWeightOffset + boneWeightDataLength;
                // Two bytes per face for attrA come before the three coordinate streams, whose
                // lengths come from the trailer.
                int vertexXOffset = triangleCount * 2 + attrAOffset;
                int vertexYOffset = vertexXOffset + xDataLength;
                int vertexZOffset = vertexYOffset + yDataLength;
                int simpleTextureOffset = vertexZOffset + zDataLength;
                // Simple entries are three ushorts (6 bytes). Complex entries use 6 bytes in the
                // mapping section and 6 in the scale section, then one byte each for rotation and
                // direction, then the speed bytes.
                int complexTextureOffset = simpleCount * 6 + simpleTextureOffset;
                int complexSize = complexCount * 6;
                int textureScaleOffset = complexTextureOffset + complexSize;
                int textureRotationOffset = textureScaleOffset + complexSize;
                int textureDirectionOffset = textureRotationOffset + complexCount;
                int textureSpeedOffset = textureDirectionOffset + complexCount;
                // Face index, color, priority, alpha and group arrays stay local until the end of
                // the block. They only reach the fields after every index has been checked.
                allocateVertices(vertexCount);
                int[] vertexA = new int[triangleCount];
                int[] vertexB = new int[triangleCount];
                int[] vertexC = new int[triangleCount];
                int[] vertexColors;
                // When isLargeId(modelStart) holds and there is no color section, no color array
                // exists and the vertex loop reads no colors.
                if (isLargeId(modelStart) && faceColorFlag != 1) {
                    vertexColors = null;
                } else {
                    vertexColors = new int[vertexCount];
                }
                // Priorities and alphas always get an array; alphas stay zero unless the alpha
                // flag is set.
                int[] priorities = new int[triangleCount];
                int[] alphas = new int[triangleCount];
                int[] groups;
                if (isLargeId(modelStart) && faceGroupFlag != 1) {
                    groups = null;
                } else {
                    groups = new int[triangleCount];
                }
                if (faceColorFlag == 1) {
                    vertexColors = new int[vertexCount];
                }
                if (hasTriangleTypes) {
                    vertexGroups = new int[triangleCount];
                }
                if (priorityMode == 255) {
                    priorities = new int[triangleCount];
                }
                if (alphaFlag == 1) {
                    alphas = new int[triangleCount];
                }
                if (faceGroupFlag == 1) {
                    groups = new int[triangleCount];
                }
                if (boneLinkFlag == 1) {
                    boneLinks = new int[triangleCount];
                }
                // Weights are only created alongside links, because the face loop tests boneLinks
                // before it reads a weight.
                if (boneLinkFlag == 1 && texturedTriangleCount > 0) {
                    this.boneWeights = new int[triangleCount];
                }
                attrA = new int[triangleCount];
                int[] texScaleX;
                int[] texScaleY;
                int[] texScaleZ;
                byte[] texRotation;
                byte[] texDirection;
                byte[] texSpeed;
                byte[] texTransU;
                byte[] texTransV;
                // Arrays for a type are created only when some face needs them. Any face of type 1
                // to 3 makes complexCount positive and type 2 makes animatedCount positive, so the
                // texture loop never meets a null array.
                if (texturedTriangleCount > 0) {
                    attrE = new int[texturedTriangleCount];
                    attrF = new int[texturedTriangleCount];
                    this.attrG = new int[texturedTriangleCount];
                    if (complexCount > 0) {
                        texScaleX = new int[texturedTriangleCount];
                        texScaleY = new int[texturedTriangleCount];
                        texScaleZ = new int[texturedTriangleCount];
                        texRotation = new byte[texturedTriangleCount];
                        texDirection = new byte[texturedTriangleCount];
                        texSpeed = new byte[texturedTriangleCount];
                    } else {
                        texSpeed = null;
                        texScaleX = null;
                        texScaleY = null;
                        texScaleZ = null;
                        texRotation = null;
                        texDirection = null;
                    }
                    if (animatedCount > 0) {
                        texTransU = new byte[texturedTriangleCount];
                        texTransV = new byte[texturedTriangleCount];
                    } else {
                        texTransV = null;
                        texTransU = null;
                    }
                } else {
                    texTransV = null;
                    texScaleX = null;
                    texSpeed = null;
                    texScaleY = null;
                    texScaleZ = null;
                    texRotation = null;
                    texDirection = null;
                    texTransU = null;
                }
                // Vertex flag bytes start right after the texture type bytes.
                buffer.position = texturedTriangleCount;
                oData.position = vertexXOffset;
                pData.position = vertexYOffset;
                hData.position = vertexZOffset;
                tData.position = faceColorOffset;
                float previousY = 0.0F;
                float previousZ = 0.0F;
                // Bits 1, 2 and 4 of each vertex's flag byte say whether an X, Y or Z delta is
                // read. A missing delta is zero, so that coordinate repeats the previous one. For
                // example, previous X 10, flag 1 and delta -4 give X 6.
                for (int vertex = 0; vertex < vertexCount; vertex++) {
                    int flags = buffer.readUnsignedByte();
                    int dx;
                    if ((flags & 1) != 0) {
                        // Only the X stream is checked for running out; a short X stream ends with
                        // the incomplete-model exception.
                        if (oData.position >= oData.payload.length - 1) {
                            break decode;
                        }
                        dx = oData.readSmart();
                    } else {
                        dx = 0;
                    }
                    int dy = (flags & 2) != 0 ? pData.readSmart() : 0;
                    int dz;
                    if ((flags & 4) != 0) {
                        dz = hData.readSmart();
                    } else {
                        dz = 0;
                    }
                    vertexX[vertex] = previousX + dx;
                    setY(vertex, previousY + dy);
                    setZ(vertex, previousZ + dz);
                    previousX = vertexX[vertex];
                    // Running Y and Z are read back after the setters, so the next delta builds on
                    // whatever value was stored.
                    previousY = getY(vertex);
                    previousZ = getZ(vertex);
                    if (vertexColors != null) {
                        // Colors are one unsigned byte per vertex, read in vertex order.
                        vertexColors[vertex] = tData.readUnsignedByte();
                    }
                }
                // The second pass walks the faces with each cursor on its own per-face section, so
                // all of one face's attributes are read together.
                buffer.position = attrAOffset;
                oData.position = vertexGroupOffset;
                pData.position = attrDOffset;
                hData.position = faceAlphaOffset;
                tData.position = faceGroupOffset;
                fData.position = boneLinkOffset;
                rData.position = boneWeightOffset;
                for (int face = 0; face < triangleCount; face++) {
                    attrA[face] = buffer.readUnsignedShort();
                    if (hasTriangleTypes) {
                        vertexGroups[face] = oData.readByte();
                    }
                    if (priorityMode == 255) {
                        priorities[face] = pData.readByte();
                    }
                    if (alphaFlag == 1) {
                        // Alpha bytes are read signed and moved into 0 to 255, so a stored -1
                        // becomes 255.
                        int alpha = hData.readByte();
                        alphas[face] = alpha;
                        if (alpha < 0) {
                            alpha += 256;
                            alphas[face] = alpha;
                        }
                    }
                    if (faceGroupFlag == 1) {
                        groups[face] = tData.readUnsignedByte();
                    }
                    if (boneLinkFlag == 1) {
                        // Values are stored minus one, so a 0 in the data becomes -1, meaning no
                        // link.
                        boneLinks[face] = fData.readUnsignedShort() - 1;
                    }
                    int[] weights = this.boneWeights;
                    if (weights != null) {
                        // A weight byte is consumed only for linked faces, so the weight stream
                        // holds one byte per linked face. The value is lowered by one and narrowed
                        // to a byte: 0 becomes -1 and 200 becomes -57.
                        if (boneLinks[face] != -1) {
                            weights[face] = (byte) (rData.readUnsignedByte() - 1);
                        } else {
                            weights[face] = -1;
                        }
                    }
                }
                buffer.position = faceIndexOffset;
                oData.position = faceLayoutOffset;
                // Face indices are delta coded against the previous face.
                int last = 0;
                int c = 0;
                int a = 0;
                int b = 0;
                // Layout 1 builds a new triangle from three deltas. Layouts 2 and 3 keep two
                // earlier corners and add one new vertex, and layout 4 swaps a and b and adds one.
                // For example, from last 0, layout 1 with deltas 3, 1, 1 gives (3, 4, 5); then
                // layout 2 with delta 1 gives (3, 5, 6). Any other layout byte reads nothing and
                // leaves the face at zeros.
                for (int face = 0; face < triangleCount; face++) {
                    int layout = oData.readUnsignedByte();
                    if (layout == 1) {
                        a = buffer.readSmart() + last;
                        b = buffer.readSmart() + a;
                        last = buffer.readSmart() + b;
                        vertexA[face] = a;
                        vertexB[face] = b;
                        vertexC[face] = last;
                        c = last;
                    }
                    if (layout == 2) {
                        last += buffer.readSmart();
                        vertexA[face] = a;
                        vertexB[face] = c;
                        vertexC[face] = last;
                        b = c;
                        c = last;
                    }
                    if (layout == 3) {
                        last += buffer.readSmart();
                        vertexA[face] = c;
                        vertexB[face] = b;
                        vertexC[face] = last;
                        a = c;
                        c = last;
                    }
                    if (layout == 4) {
                        last = buffer.readSmart() + last;
                        vertexA[face] = b;
                        vertexB[face] = a;
                        vertexC[face] = last;
                        c = last;
                        int swap = b;
                        b = a;
                        a = swap;
                    }
                }
                // Every corner must index an existing vertex. The first bad face stops the whole
                // load, naming the model id and the face number.
                int face = 0;
                while (face < triangleCount) {
                    int indexA = vertexA[face];
                    if (indexA >= 0 && indexA < vertexCount) {
                        int indexB = vertexB[face];
                        if (indexB >= 0 && indexB < vertexCount) {
                            int indexC = vertexC[face];
                            if (indexC >= 0 && indexC < vertexCount) {
                                face++;
                                continue;
                            }
                        }
                    }
                    throw new IllegalArgumentException(StringUtil.format(modelStart, face, "Invalid 525 face indices: model ",
                            ", face "));
                }
                // Entries follow the order of the type bytes, and each type reads from its own
                // sections, so a simple entry moves only the simple cursor.
                buffer.position = simpleTextureOffset;
                oData.position = complexTextureOffset;
                pData.position = textureScaleOffset;
                hData.position = textureRotationOffset;
                tData.position = textureDirectionOffset;
                fData.position = textureSpeedOffset;
                for (int index = 0; index < texturedTriangleCount; index++) {
                    // Masking makes the type unsigned, so bytes above 127 match no branch and read
                    // nothing.
                    int type = faceTypes[index] & 0xff;
                    if (type == 0) {
                        attrE[index] = buffer.readUnsignedShort();
                        attrF[index] = buffer.readUnsignedShort();
                        this.attrG[index] = buffer.readUnsignedShort();
                    }
                    if (type == 1) {
                        attrE[index] = oData.readUnsignedShort();
                        attrF[index] = oData.readUnsignedShort();
                        this.attrG[index] = oData.readUnsignedShort();
                        texScaleX[index] = pData.readUnsignedShort();
                        texScaleY[index] = pData.readUnsignedShort();
                        texScaleZ[index] = pData.readUnsignedShort();
                        texRotation[index] = hData.readByte();
                        texDirection[index] = tData.readByte();
                        texSpeed[index] = fData.readByte();
                    }
                    // Type 2 takes two translation bytes from the speed stream right after its
                    // speed byte, so speed and translation data alternate per entry.
                    if (type == 2) {
                        attrE[index] = oData.readUnsignedShort();
                        attrF[index] = oData.readUnsignedShort();
                        this.attrG[index] = oData.readUnsignedShort();
                        texScaleX[index] = pData.readUnsignedShort();
                        texScaleY[index] = pData.readUnsignedShort();
                        texScaleZ[index] = pData.readUnsignedShort();
                        texRotation[index] = hData.readByte();
                        texDirection[index] = tData.readByte();
                        texSpeed[index] = fData.readByte();
                        texTransU[index] = fData.readByte();
                        texTransV[index] = fData.readByte();
                    }
                    if (type == 3) {
                        attrE[index] = oData.readUnsignedShort();
                        attrF[index] = oData.readUnsignedShort();
                        this.attrG[index] = oData.readUnsignedShort();
                        texScaleX[index] = pData.readUnsignedShort();
                        texScaleY[index] = pData.readUnsignedShort();
                        texScaleZ[index] = pData.readUnsignedShort();
                        texRotation[index] = hData.readByte();
                        texDirection[index] = tData.readByte();
                        texSpeed[index] = fData.readByte();
                    }
                }
                // A mode other than 255 means there is no per-face priority section, and every
                // face gets this one value.
                if (priorityMode != 255) {
                    for (int index = 0; index < triangleCount; index++) {
                        priorities[index] = priorityMode;
                    }
                }
                // CachedModel receives the source bytes and the three counts. The face arrays
                // become fields only now, after the index check.
                cachedModel.rawModelData = rawModelData;
                cachedModel.sizeX = vertexCount;
                cachedModel.sizeY = triangleCount;
                cachedModel.offsetX = texturedTriangleCount;
                this.faceColors = vertexColors;
                this.attrD = priorities;
                this.faceAlphas = alphas;
                faceGroups = groups;
                this.vertexCount = vertexCount;
                this.triangleCount = triangleCount;
                faceVertexA = vertexA;
                faceVertexB = vertexB;
                faceVertexC = vertexC;
                // Clearing each payload drops the readers' hold on the source array once decoding
                // is done.
                buffer.payload = null;
                oData.payload = null;
                pData.payload = null;
                hData.payload = null;
                tData.payload = null;
                fData.payload = null;
                rData.payload = null;
                return;
            }
            // Reached only through break decode, when the data runs out while reading type bytes
            // or X deltas.
            throw new IllegalArgumentException(StringUtil.concat("Incomplete 525 model: ", modelStart));
        }
        // Only versioned records get here. The counts are stored before any section is decoded, so
        // they stay even if a later read throws.
        cachedModel.rawModelData = rawModelData;
        cachedModel.sizeX = vertexCount;
        cachedModel.sizeY = triangleCount;
        cachedModel.offsetX = texturedTriangleCount;
        // Always true here, because unversioned records returned above. Stepping back 7 from
        // length - 17 lands on length - 24; reading one byte and skipping 6 puts the cursor back
        // at length - 17.
        if (priority) {
            // The format version sits just before the header.
            buffer.position -= 7;
            bindPose = buffer.readUnsignedByte();
            buffer.position += 6;
        }
        // These flags and section lengths have the same order and meaning as in the unversioned
        // trailer.
        int priorityMode = buffer.readUnsignedByte();
        int alphaFlag = buffer.readUnsignedByte();
        int faceGroupFlag = buffer.readUnsignedByte();
        int boneLinkFlag = buffer.readUnsignedByte();
        int faceColorFlag = buffer.readUnsignedByte();
        int xDataLength = buffer.readUnsignedShort();
        int yDataLength = buffer.readUnsignedShort();
        int zDataLength = buffer.readUnsignedShort();
        int faceDataLength = buffer.readUnsignedShort();
        int boneWeightDataLength = buffer.readUnsignedShort();
        // The bank arrays are cleared first, so an instance loaded again with no textured faces
        // ends with nulls, not old data.
        animIds = null;
        bankJ = null;
        bankG = null;
        bankI = null;
        bankH = null;
        bankF = null;
        bankE = null;
        bankD = null;
        int simpleCount;
        int complexCount;
        int animatedCount;
        if (texturedTriangleCount > 0) {
            faceTypes = new byte[texturedTriangleCount];
            int index = 0;
            buffer.position = 0;
            simpleCount = 0;
            complexCount = 0;
            animatedCount = 0;
            for (; index < texturedTriangleCount; index++) {
                byte[] types = faceTypes;
                types[index] = 0;
                byte type = buffer.readByte();
                types[index] = type;
                if (type == 0) {
                    simpleCount++;
                }
                if (type >= 1 && type <= 3) {
                    complexCount++;
                }
                if (type == 2) {
                    animatedCount++;
                }
            }
        } else {
            complexCount = 0;
            animatedCount = 0;
            simpleCount = 0;
        }
        int vertexGroupOffset = texturedTriangleCount + vertexCount;
        int afterVertexGroups;
        if (hasFaceTypes) {
            afterVertexGroups = vertexGroupOffset + triangleCount;
        } else {
            afterVertexGroups = vertexGroupOffset;
        }
        int faceLayoutOffset = typeCode == 1 ? afterVertexGroups + triangleCount : afterVertexGroups;
        int attrDOffset = faceLayoutOffset + triangleCount;
        int offset;
        if (priorityMode == 255) {
            offset = attrDOffset + triangleCount;
        } else {
            offset = attrDOffset;
        }
        int faceGroupOffset = offset;
        if (faceGroupFlag == 1) {
            offset += triangleCount;
        }
        int faceColorOffset = offset;
        if (faceColorFlag == 1) {
            offset += vertexCount;
        }
        int faceAlphaOffset = offset;
        int faceIndexOffset;
        if (alphaFlag == 1) {
            faceIndexOffset = offset + triangleCount;
        } else {
            faceIndexOffset = offset;
        }
        int boneLinkOffset = faceIndexOffset + faceDataLength;
        int boneWeightOffset;
        if (boneLinkFlag == 1) {
            boneWeightOffset = triangleCount * 2 + boneLinkOffset;
        } else {
            boneWeightOffset = boneLinkOffset;
        }
        int attrAOffset = boneWeightOffset + boneWeightDataLength;
        int vertexXOffset = triangleCount * 2 + attrAOffset;
        int vertexYOffset = vertexXOffset + xDataLength;
        int vertexZOffset = vertexYOffset + yDataLength;
        int simpleTextureOffset = vertexZOffset + zDataLength;
        int complexTextureOffset = simpleCount * 6 + simpleTextureOffset;
        int textureScaleOffset = complexCount * 6 + complexTextureOffset;
        // bindPose now holds the version byte read above.
        int version = bindPose;
        // Texture scale entries take 6, 7 or 9 bytes depending on the version.
        int textureRotationOffset = (version != 14 ? version >= 15 ? 9 : 6 : 7) * complexCount + textureScaleOffset;
        int textureDirectionOffset = textureRotationOffset + complexCount;
        int textureSpeedOffset = textureDirectionOffset + complexCount;
        // The texture data end comes from the animated and complex counts and the speed offset;
        // the skin offsets below are added to it.
        int textureDataEnd = StringUtil.scaledSum(animatedCount, 2, complexCount, textureSpeedOffset);
        // Without an info block these default to the data length; they are used only when
        // uvCount is positive.
        int skinOffset = rawModelData.length;
        int skinWeightAOffset = rawModelData.length;
        int skinWeightBOffset = rawModelData.length;
        if (hasInfo) {
            ByteReader info = new ByteReader(rawModelData);
            int dataLength = rawModelData.length;
            // The info block is found from the end: the signed byte at length - 27 adds extra
            // distance before length - 26. Its first ushort is uvCount, and the next two ushorts
            // are sizes added to the texture end to locate the skin section.
            info.position = dataLength - 26 - rawModelData[dataLength - 27];
            uvCount = info.readUnsignedShort();
            skinOffset = textureDataEnd + info.readUnsignedShort() + info.readUnsignedShort();
            // Skin layout: one count byte per vertex, then two bytes per bone for the first table,
            // then the second table.
            skinWeightAOffset = skinOffset + vertexCount;
            skinWeightBOffset = uvCount * 2 + skinWeightAOffset;
            info.payload = null;
        }
        allocateVertices(vertexCount);
        faceVertexA = new int[triangleCount];
        faceVertexB = new int[triangleCount];
        faceVertexC = new int[triangleCount];
        // Unlike the unversioned path, vertexGroups, priorities and alphas always get full-size
        // arrays here.
        this.faceColors = isLargeId(modelStart) && faceColorFlag != 1 ? null : new int[vertexCount];
        vertexGroups = new int[triangleCount];
        this.attrD = new int[triangleCount];
        this.faceAlphas = new int[triangleCount];
        faceGroups = isLargeId(modelStart) && faceGroupFlag != 1 ? null : new int[triangleCount];
        attrA = new int[triangleCount];
        if (faceColorFlag == 1) {
            this.faceColors = new int[vertexCount];
        }
        if (hasFaceTypes) {
            vertexGroups = new int[triangleCount];
        }
        if (priorityMode == 255) {
            this.attrD = new int[triangleCount];
        }
        if (boneLinkFlag == 1) {
            boneLinks = new int[triangleCount];
        }
        // Weights are also created when bones exist, even with no textured faces.
        if (boneLinkFlag == 1 && (texturedTriangleCount > 0 || uvCount > 0)) {
            this.boneWeights = new int[triangleCount];
        }
        if (texturedTriangleCount > 0) {
            attrE = new int[texturedTriangleCount];
            attrF = new int[texturedTriangleCount];
            this.attrG = new int[texturedTriangleCount];
            // Every bank array gets one slot per textured face whenever any textured face exists.
            if (texturedTriangleCount > 0) {
                bankD = new int[texturedTriangleCount];
                bankE = new int[texturedTriangleCount];
                bankF = new int[texturedTriangleCount];
                bankG = new int[texturedTriangleCount];
                bankH = new int[texturedTriangleCount];
                bankI = new int[texturedTriangleCount];
                bankJ = new int[texturedTriangleCount];
                animIds = new int[texturedTriangleCount];
            }
            if (animatedCount > 0) {
                bankJ = new int[texturedTriangleCount];
                animIds = new int[texturedTriangleCount];
            }
        }
        buffer.position = texturedTriangleCount;
        oData.position = vertexXOffset;
        pData.position = vertexYOffset;
        hData.position = vertexZOffset;
        tData.position = faceColorOffset;
        float previousY = 0.0F;
        float previousZ = 0.0F;
        // Same delta decoding as the unversioned path, but without the end-of-stream check on X.
        for (int vertex = 0; vertex < vertexCount; vertex++) {
            int flags = buffer.readUnsignedByte();
            int dx;
            if ((flags & 1) != 0) {
                dx = oData.readSmart();
            } else {
                dx = 0;
            }
            int dy;
            if ((flags & 2) != 0) {
                dy = pData.readSmart();
            } else {
                dy = 0;
            }
            int dz;
            if ((flags & 4) != 0) {
                dz = hData.readSmart();
            } else {
                dz = 0;
            }
            vertexX[vertex] = previousX + dx;
            setY(vertex, previousY + dy);
            setZ(vertex, previousZ + dz);
            previousX = vertexX[vertex];
            previousY = getY(vertex);
            previousZ = getZ(vertex);
            int[] colors = this.faceColors;
            if (colors != null) {
                colors[vertex] = tData.readUnsignedByte();
            }
        }
        // indexData becomes a running prefix of per-vertex counts: each vertex gets the total of the
        // counts before it, so counts 2, 0, 3 give 0, 2, 2.
        if (uvCount > 0) {
            buffer.position = skinOffset;
            oData.position = skinWeightAOffset;
            pData.position = skinWeightBOffset;
            indexData = new int[vertexCount];
            int running = 0;
            for (int vertex = 0; vertex < vertexCount; vertex++) {
                indexData[vertex] = running;
                running += buffer.readUnsignedByte();
            }
            // These per-face byte arrays are allocated here but not filled.
            colorBytes = new byte[triangleCount];
            colorBytes2 = new byte[triangleCount];
            alphaBytes = new byte[triangleCount];
            int count = uvCount;
            normals = new float[count];
            bakedScales = new float[count];
            // Each value is a signed short in 1/4096 units, so 2048 becomes 0.5 and -4096 becomes
            // -1.0.
            for (int index = 0; index < uvCount; index++) {
                normals[index] = oData.readShort() / 4096.0F;
                bakedScales[index] = pData.readShort() / 4096.0F;
            }
        }
        buffer.position = attrAOffset;
        oData.position = vertexGroupOffset;
        pData.position = attrDOffset;
        hData.position = faceAlphaOffset;
        tData.position = faceGroupOffset;
        fData.position = boneLinkOffset;
        rData.position = boneWeightOffset;
        // Attributes are decoded as in the unversioned path but straight into fields. useFaceTypes
        // is the same bit as hasFaceTypes.
        for (int face = 0; face < triangleCount; face++) {
            attrA[face] = buffer.readUnsignedShort();
            if (useFaceTypes) {
                vertexGroups[face] = oData.readByte();
            }
            if (priorityMode == 255) {
                this.attrD[face] = pData.readByte();
            }
            if (alphaFlag == 1) {
                this.faceAlphas[face] = hData.readByte();
                int[] alphas = this.faceAlphas;
                int alpha = alphas[face];
                if (alpha < 0) {
                    alpha += 256;
                    alphas[face] = alpha;
                }
            }
            if (faceGroupFlag == 1) {
                faceGroups[face] = tData.readUnsignedByte();
            }
            if (boneLinkFlag == 1) {
                boneLinks[face] = fData.readUnsignedShort() - 1;
            }
            int[] weights = this.boneWeights;
            if (weights != null) {
                if (boneLinks[face] != -1) {
                    weights[face] = (byte) (rData.readUnsignedByte() - 1);
                } else {
                    weights[face] = -1;
                }
            }
        }
        buffer.position = faceIndexOffset;
        oData.position = faceLayoutOffset;
        // Face indices are delta coded against the previous face.
        int last = 0;
        int c = 0;
        int a = 0;
        int b = 0;
        // Matches the unversioned index loop. Layout 4 stores the new corner in c before last,
        // which gives the same triangle.
        for (int face = 0; face < triangleCount; face++) {
            int layout = oData.readUnsignedByte();
            if (layout == 1) {
                a = buffer.readSmart() + last;
                b = buffer.readSmart() + a;
                last = buffer.readSmart() + b;
                faceVertexA[face] = a;
                faceVertexB[face] = b;
                faceVertexC[face] = last;
                c = last;
            }
            if (layout == 2) {
                last += buffer.readSmart();
                faceVertexA[face] = a;
                faceVertexB[face] = c;
                faceVertexC[face] = last;
                b = c;
                c = last;
            }
            if (layout == 3) {
                last += buffer.readSmart();
                faceVertexA[face] = c;
                faceVertexB[face] = b;
                faceVertexC[face] = last;
                a = c;
                c = last;
            }
            if (layout == 4) {
                c = buffer.readSmart() + last;
                faceVertexA[face] = b;
                faceVertexB[face] = a;
                faceVertexC[face] = c;
                int swap = b;
                b = a;
                a = swap;
                last = c;
            }
        }
        buffer.position = simpleTextureOffset;
        oData.position = complexTextureOffset;
        pData.position = textureScaleOffset;
        hData.position = textureRotationOffset;
        tData.position = textureDirectionOffset;
        fData.position = textureSpeedOffset;
        for (int index = 0; index < texturedTriangleCount; index++) {
            // Only large models keep one entry per textured face.
            int slot;
            // Other models write every entry into slot 0, so after the loop slot 0 holds the
            // values of the last complex face.
            if (!isLargeId(modelStart)) {
                slot = 0;
            } else {
                slot = index;
            }
            int type = faceTypes[index] & 0xff;
            if (type == 0) {
                attrE[index] = buffer.readUnsignedShort();
                attrF[index] = buffer.readUnsignedShort();
                this.attrG[index] = buffer.readUnsignedShort();
            }
            if (type == 1) {
                attrE[index] = oData.readUnsignedShort();
                attrF[index] = oData.readUnsignedShort();
                this.attrG[index] = oData.readUnsignedShort();
                // Before version 14 all three scale values are ushorts. Version 14 widens only the
                // middle one to a medium, and version 15 onward reads three mediums.
                if (bindPose < 15) {
                    bankD[slot] = pData.readUnsignedShort();
                    if (bindPose >= 14) {
                        bankI[slot] = pData.readMedium();
                    } else {
                        bankI[slot] = pData.readUnsignedShort();
                    }
                    bankF[slot] = pData.readUnsignedShort();
                } else {
                    bankD[slot] = pData.readMedium();
                    bankI[slot] = pData.readMedium();
                    bankF[slot] = pData.readMedium();
                }
                // Rotation, direction and speed bytes each come from their own section, in entry
                // order.
                bankG[slot] = hData.readByte();
                bankH[slot] = tData.readByte();
                bankE[slot] = fData.readByte();
            }
            if (type == 2) {
                attrE[index] = oData.readUnsignedShort();
                attrF[index] = oData.readUnsignedShort();
                this.attrG[index] = oData.readUnsignedShort();
                if (bindPose >= 15) {
                    bankD[slot] = pData.readMedium();
                    bankI[slot] = pData.readMedium();
                    bankF[slot] = pData.readMedium();
                } else {
                    bankD[slot] = pData.readUnsignedShort();
                    if (bindPose < 14) {
                        bankI[slot] = pData.readUnsignedShort();
                    } else {
                        bankI[slot] = pData.readMedium();
                    }
                    bankF[slot] = pData.readUnsignedShort();
                }
                bankG[slot] = hData.readByte();
                bankH[slot] = tData.readByte();
                bankE[slot] = fData.readByte();
                // Type 2 adds two more bytes from the speed stream, right after its speed byte.
                bankJ[slot] = fData.readByte();
                animIds[slot] = fData.readByte();
            }
            if (type == 3) {
                attrE[index] = oData.readUnsignedShort();
                attrF[index] = oData.readUnsignedShort();
                this.attrG[index] = oData.readUnsignedShort();
                if (bindPose < 15) {
                    bankD[slot] = pData.readUnsignedShort();
                    if (bindPose < 14) {
                        bankI[slot] = pData.readUnsignedShort();
                    } else {
                        bankI[slot] = pData.readMedium();
                    }
                    bankF[slot] = pData.readUnsignedShort();
                } else {
                    bankD[slot] = pData.readMedium();
                    bankI[slot] = pData.readMedium();
                    bankF[slot] = pData.readMedium();
                }
                bankG[slot] = hData.readByte();
                bankH[slot] = tData.readByte();
                bankE[slot] = fData.readByte();
            }
        }
        // Without a per-face priority section, every face gets the constant mode.
        if (priorityMode != 255) {
            for (int index = 0; index < triangleCount; index++) {
                this.attrD[index] = priorityMode;
            }
        }
        this.vertexCount = vertexCount;
        this.triangleCount = triangleCount;
        // auxCount records the textured face count; only this path sets it.
        auxCount = texturedTriangleCount;
        buffer.payload = null;
        oData.payload = null;
        pData.payload = null;
        hData.payload = null;
        tData.payload = null;
        fData.payload = null;
        rData.payload = null;
        // Every stored coordinate is scaled by a quarter, so 40 becomes 10. The loop covers
        // vertexCount * 3 entries of vertexX, so that array must hold at least that many floats.
        // The unversioned path returns before this step.
        for (int index = 0; index < this.vertexCount * 3; index++) {
            float[] coordinates = vertexX;
            coordinates[index] = (float) (coordinates[index] * 0.25);
        }
        // Two model ids get an extra stretch of 1.2 on the last axis, after the quarter scaling.
        if (modelStart == 546 || modelStart == 11225) {
            scaleXYZ(1.0F, 1.0F, 1.2F);
        }
    }

   /**
    * Decoding reads one shared byte array through five cursors, each moved to a section offset
    * taken from the definition, so those offsets must match the layout of the data. Optional
    * per-vertex and per-face arrays exist only when their section offset is non-negative, and the
    * later loops test the arrays for null rather than the offsets.
    */
   public final void loadFromDefinition(CachedModel definition) {
      this.loaded = false;
      this.vertexCount = definition.sizeX;
      this.triangleCount = definition.sizeY;
      this.auxCount = definition.offsetX;
      // Vertex storage is sized here, before the decode loop writes positions into it.
      this.allocateVertices(this.vertexCount);
      this.faceVertexA = new int[this.triangleCount];
      this.faceVertexB = new int[this.triangleCount];
      this.faceVertexC = new int[this.triangleCount];
      this.bankE = new int[this.auxCount];
      this.bankF = new int[this.auxCount];
      this.bankG = new int[this.auxCount];
      if (definition.scaleY >= 0) {
         this.faceColors = new int[this.vertexCount];
      }

      if (definition.rotationZ >= 0) {
         this.vertexGroups = new int[this.triangleCount];
      }

      if (definition.translateX >= 0) {
         this.attrD = new int[this.triangleCount];
      } else {
         // With no section, the negative offset encodes a count instead: -5 gives colorCount 4,
         // and the byte cast keeps only the low eight bits.
         this.cullMinZ = (byte)(-definition.translateX - 1);
      }

      if (definition.translateY >= 0) {
         this.faceAlphas = new int[this.triangleCount];
      }

      if (definition.translateZ >= 0) {
         this.faceGroups = new int[this.triangleCount];
      }

      // attrA is always allocated, since every face reads a four-byte int from the first cursor
      // below.
      this.attrA = new int[this.triangleCount];
      ByteReader vertexBuffer = new ByteReader(definition.rawModelData);
      vertexBuffer.position = 0;
      ByteReader deltaXBuffer = new ByteReader(definition.rawModelData);
      deltaXBuffer.position = definition.offsetY;
      ByteReader deltaYBuffer = new ByteReader(definition.rawModelData);
      deltaYBuffer.position = definition.offsetZ;
      ByteReader deltaZBuffer = new ByteReader(definition.rawModelData);
      deltaZBuffer.position = definition.scaleX;
      ByteReader triangleBuffer = new ByteReader(definition.rawModelData);
      triangleBuffer.position = definition.scaleY;
      float x = 0.0F;
      float y = 0.0F;
      float z = 0.0F;

      int deltaX;
      int deltaY;
      int deltaZ;
      // vertex positions are stored as deltas from the previous vertex
      for(int i = 0; i < this.vertexCount; ++i) {
         // Bits 0, 1 and 2 of the flag choose which axes read a signed short. Flag 5 (binary 101)
         // moves X and Z and keeps Y, so a previous x of 10 with delta 5 gives 15.
         int flag = vertexBuffer.readUnsignedByte();
         deltaX = (flag & 1) != 0 ? deltaXBuffer.readShort() : 0;
         deltaY = (flag & 2) != 0 ? deltaYBuffer.readShort() : 0;
         deltaZ = (flag & 4) != 0 ? deltaZBuffer.readShort() : 0;
         this.vertexX[i] = x + deltaX;
         this.setY(i, y + deltaY);
         this.setZ(i, z + deltaZ);
         // The running totals are read back from the stored values, so the next delta adds to
         // exactly what was stored.
         x = this.vertexX[i];
         y = this.getY(i);
         z = this.getZ(i);
         if (this.faceColors != null) {
            this.faceColors[i] = triangleBuffer.readUnsignedByte();
         }
      }

      // The same cursors are reused for the per-face sections, and each optional array consumes
      // one byte per face from its own section.
      vertexBuffer.position = definition.rotationY;
      deltaXBuffer.position = definition.rotationZ;
      deltaYBuffer.position = definition.translateX;
      deltaZBuffer.position = definition.translateY;
      triangleBuffer.position = definition.translateZ;

      for(int face = 0; face < this.triangleCount; ++face) {
         this.attrA[face] = vertexBuffer.readInt();
         if (this.vertexGroups != null) {
            int skinType = deltaXBuffer.readUnsignedByte();
            // The byte cast makes values above 127 negative, so 200 is stored as -56.
            this.vertexGroups[face] = (byte)skinType;
         }

         if (this.attrD != null) {
            this.attrD[face] = deltaYBuffer.readUnsignedByte();
         }

         if (this.faceAlphas != null) {
            this.faceAlphas[face] = deltaZBuffer.readUnsignedByte();
         }

         if (this.faceGroups != null) {
            this.faceGroups[face] = triangleBuffer.readUnsignedByte();
         }
      }

      vertexBuffer.position = definition.scaleZ;
      deltaXBuffer.position = definition.rotationX;
      int vertexIndex = 0;
      int v3 = 0;
      int v1 = 0;
      int v2 = 0;

      // each face either starts a new strip (type 1) or reuses vertices of the previous face
      for(int face = 0; face < this.triangleCount; ++face) {
         // Starting from vertexIndex 0, type 1 with shorts 3, 2, 1 gives the face (3, 5, 6). A
         // following type 2 that reads 1 gives (3, 6, 7), sharing vertices 3 and 6. Any type other
         // than 1 to 4 leaves the face at its zero default, while the cursor still advances by one
         // type byte.
         int type = deltaXBuffer.readUnsignedByte();
         if (type == 1) {
            v1 = vertexBuffer.readShort() + vertexIndex;
            v2 = vertexBuffer.readShort() + v1;
            vertexIndex = vertexBuffer.readShort() + v2;
            this.faceVertexA[face] = v1;
            this.faceVertexB[face] = v2;
            this.faceVertexC[face] = vertexIndex;
            v3 = vertexIndex;
         }

         if (type == 2) {
            vertexIndex += vertexBuffer.readShort();
            this.faceVertexA[face] = v1;
            this.faceVertexB[face] = v3;
            this.faceVertexC[face] = vertexIndex;
            v2 = v3;
            v3 = vertexIndex;
         }

         if (type == 3) {
            vertexIndex += vertexBuffer.readShort();
            this.faceVertexA[face] = v3;
            this.faceVertexB[face] = v2;
            this.faceVertexC[face] = vertexIndex;
            v1 = v3;
            v3 = vertexIndex;
         }

         // Type 4 reads only a new third vertex, then swaps v1 and v2 for the faces that follow.
         if (type == 4) {
            v3 = vertexBuffer.readShort() + vertexIndex;
            this.faceVertexA[face] = v2;
            this.faceVertexB[face] = v1;
            this.faceVertexC[face] = v3;
            vertexIndex = v3;
            int v5 = v2;
            v2 = v1;
            v1 = v5;
         }
      }

      vertexBuffer.position = definition.ambient;

      // Each aux entry takes twelve bytes: three ints stored into bankE, bankF and bankG in that
      // order.
      for(int i = 0; i < this.auxCount; ++i) {
         this.bankE[i] = vertexBuffer.readInt();
         this.bankF[i] = vertexBuffer.readInt();
         this.bankG[i] = vertexBuffer.readInt();
      }

      // Clearing the cursor buffers drops their references to the raw array once decoding ends;
      // the definition's own reference is untouched.
      vertexBuffer.payload = null;
      deltaXBuffer.payload = null;
      deltaYBuffer.payload = null;
      deltaZBuffer.payload = null;
      triangleBuffer.payload = null;
   }

   /**
    * Scans every vertex for the X and Z minimum and maximum, the largest negative Y (kept as a
    * positive animLength), the largest positive Y (maxY), and the largest squared horizontal
    * distance. With zero vertices, the min fields keep 999999 and 99999 and the max fields keep
    * -999999 and -99999.
    */
   public final void computeBounds() {
      this.animLength = 0;
      this.anchorX = 0;
      this.maxY = 0;
      this.effectCount = 999999;
      this.frameCount = -999999;
      this.boundsFlags = -99999;
      this.bendW = 99999;

      for(int i = 0; i < this.vertexCount; ++i) {
         int x = (int)this.vertexX[i];
         int y = (int)this.getY(i);
         int z = (int)this.getZ(i);
         if (x < this.effectCount) {
            this.effectCount = x;
         }

         if (x > this.frameCount) {
            this.frameCount = x;
         }

         if (z < this.bendW) {
            this.bendW = z;
         }

         if (z > this.boundsFlags) {
            this.boundsFlags = z;
         }

         if (-y > this.animLength) {
            this.animLength = -y;
         }

         if (y > this.maxY) {
            this.maxY = y;
         }

         int distSq = x * x + z * z;
         if (distSq > this.anchorX) {
            this.anchorX = distSq;
         }
      }

      // A vertex at x 3, z 4 gives 25 and a radius of 5. With animLength 12, anchorY is 13, and
      // anchorZ adds the radius toward maxY, so maxY 0 makes it 18.
      this.anchorX = (int)Math.sqrt((double)this.anchorX);
      this.anchorY = (int)Math.sqrt((double)(this.animLength * this.animLength + this.anchorX * this.anchorX));
      this.anchorZ = this.anchorY + (int)Math.sqrt((double)(this.maxY * this.maxY + this.anchorX * this.anchorX));
   }

   /**
    * Refreshes the attachment lights only when overlays exist and the quality level is at least 1,
    * and each attachment is also filtered by its own minimum quality. Positions come from baked
    * frame samples in atlasData rather than from the model's vertices.
    */
   public final void renderAttachments(BakedFrame atlasData, int haloType, int roomOffsetY, int originX, int yaw, long modelKey, int wallX, int wallZ, int screenQuality) {
      if (this.hasOverlays() && QualitySettings.level >= 1) {
         // The mask wraps any yaw into 0 to 2047, the table index range, so 2049 behaves as 1.
         int yn = yaw & 2047;
         int sin = TextureRaster.sinTable[yn];
         int cos = TextureRaster.cosTable[yn];
         LightGrid glow = LightGrid.INSTANCE;

         for(int idx = 0; idx < this.attachments.size(); ++idx) {
            ModelAttachment defn = (ModelAttachment)this.attachments.get(idx);
            if (defn != null && defn.getMinQuality() <= QualitySettings.level) {
               int faceIdx = defn.getDefaultId();
               if (defn.isIndexed()) {
                  if (this.faceGroupIndex == null && this.faceGroups != null) {
                     this.buildVertexIndexes();
                  }

                  int row = defn.getRow();
                  int col = defn.getColumn();
                  // When the row is in range but lacks the column, the loop below scans forward. A
                  // starting row out of range leaves the default id in place.
                  if (this.faceGroupIndex != null && row >= 0 && row < this.faceGroupIndex.length) {
                     int[] rowArr = this.faceGroupIndex[row];
                     if (rowArr != null && col >= 0 && col < rowArr.length) {
                        faceIdx = rowArr[col];
                     } else {
                        // try up to 32 following rows for one that holds the column
                        for(int step = 0; step < 32; ++step) {
                           ++row;
                           if (row >= 0 && row < this.faceGroupIndex.length) {
                              rowArr = this.faceGroupIndex[row];
                              if (rowArr != null && col >= 0 && col < rowArr.length) {
                                 faceIdx = rowArr[col];
                                 break;
                              }
                           }
                        }
                     }
                  }
               }

               // Integer.MIN_VALUE marks an attachment with no position; it is skipped, and later
               // attachments still run.
               if (faceIdx != Integer.MIN_VALUE) {
                  float px = 0.0F;
                  float py = 0.0F;
                  float pz = 0.0F;
                  int alpha = -1;
                  boolean needOffset = true;
                  Transform2D nt = null;
                  if (defn.usesTransform()) {
                     nt = this.getRootNode();
                  }

                  // A root node overrides both the sample position and the attachment's own
                  // offsets.
                  if (nt != null) {
                     py = this.getFaceDepth(nt);
                     px = nt.cosAngle;
                     pz = nt.sinAngle;
                     needOffset = false;
                  } else if (faceIdx >= 0) {
                     FaceSample nodeCoords = atlasData.findNodeFrame(faceIdx);
                     if (nodeCoords == null) {
                        if (defn.isIndexed()) {
                           // An indexed attachment whose face has no sample is skipped. A
                           // non-indexed one continues at the origin plus its offsets.
                           continue;
                        }
                     } else {
                        px = nodeCoords.x * 0.25F;
                        py = nodeCoords.y * 0.25F;
                        pz = nodeCoords.z * 0.25F;
                        if (defn.usesAlpha()) {
                           // Sample alpha runs from 0 to 1, so 0.5 gives 128; averaged with an
                           // atlasData.offsetX of 64, it gives 96. A zero result falls back to
                           // offsetX further down.
                           alpha = Math.round(nodeCoords.alpha * 255.0F);
                           if (alpha > 0) {
                              alpha = Math.round((alpha + atlasData.offsetX) * 0.5F);
                           }
                        }
                     }
                  } else if (faceIdx == -2) {
                     float edge = edgeBlend(atlasData.scaleX, atlasData.offsetY, atlasData.scaleY, screenQuality);
                     py -= edge;
                     needOffset = false;
                  }

                  if (needOffset) {
                     px += defn.getOffsetX();
                     pz += defn.getOffsetY();
                     py += defn.getOffsetZ();
                  }

                  if (defn.usesAlpha() && alpha <= 0) {
                     alpha = Math.round(atlasData.offsetX);
                  }

                  float localX = px;
                  // Yaw 0 skips the rotation; the 1.5258789E-5 factor is 1/65536 and scales the
                  // products of the table values.
                  if (yn != 0) {
                     localX = StringUtil.mix(px, (float)cos, pz * (float)sin, 1.5258789E-5F);
                     pz = RotationMath.rotate(px, (float)sin, pz * (float)cos, 1.5258789E-5F);
                  }

                  int paletteOverride = this.getFaceColor(faceIdx);
                  // The light key is built from the model key, the attachment index, the base
                  // position and the yaw, so each attachment updates its own entry in the grid.
                  LightSource light = glow.updateLight(this.computeKey(modelKey, idx, haloType, roomOffsetY, originX, yn), (float)haloType + localX, (float)roomOffsetY + py, (float)originX + pz, wallX, defn.getLightFor(paletteOverride), wallZ);
                  defn.applyTo(light, paletteOverride, defn.usesAlpha() ? alpha : -1);
                  defn.updateTransform(light, haloType, roomOffsetY, originX, sin, cos);
               }
            }
         }

      }
   }

   /**
    * Works like computeBounds but multiplies vertices by the scale fields, and keeps only the Y
    * extents and the horizontal radius. Models with 16 or more vertices sample every fourth
    * vertex, so a 40-vertex model reads indices 0, 4, …, 36, and the bounds can miss the vertices
    * in between.
    */
   public final void computeScaledBounds(int minY) {
      this.animLength = 0;
      this.anchorX = 0;
      this.maxY = 0;
      int step = this.vertexCount < 16 ? 1 : 4;

      for(int i = 0; i < this.vertexCount; i += step) {
         int x = (int)(this.vertexX[i] * this.scaleX);
         int y = (int)(this.getY(i) * this.scaleZ);
         int z = (int)(this.getZ(i) * this.scaleY);
         if (-y > this.animLength) {
            this.animLength = -y;
         }

         if (y > this.maxY) {
            this.maxY = y;
         }

         int distSq = z * z + x * x;
         if (distSq > this.anchorX) {
            this.anchorX = distSq;
         }
      }

      // Adding 0.99 before truncating rounds most fractions up: a radius of 5.2 becomes 6, while
      // an exact 5.0 stays 5.
      double dist = Math.sqrt((double)this.anchorX) + 0.99D;
      this.anchorX = (int)dist;
      dist = Math.sqrt((double)(this.animLength * this.animLength + this.anchorX * this.anchorX)) + 0.99D;
      this.anchorY = (int)dist;
      dist = Math.sqrt((double)(this.maxY * this.maxY + this.anchorX * this.anchorX)) + 0.99D;
      this.anchorZ = this.anchorY + (int)dist;
      // For minY from 8349 to 8366, animLength is replaced by 450 after the radii are computed, so
      // anchorY still reflects the measured value.
      if (minY >= 8349 && minY <= 8366) {
         this.animLength = 450;
      }

   }

   /**
    * Face positions here come from the model's own triangles rather than baked samples. Edge
    * anchoring uses the extents left by computeBounds or computeScaledBounds, so one of those must
    * run first.
    */
   public final void renderAttachmentsScaled(int wallCenterX, int wallCenterZ, int originX, int yaw, long modelKey, int wallX, int wallZ, int screenQuality) {
      if (this.hasOverlays() && QualitySettings.level >= 1) {
         int yn = yaw & 2047;
         int sin = TextureRaster.sinTable[yn];
         int cos = TextureRaster.cosTable[yn];
         LightGrid glow = LightGrid.INSTANCE;

         for(int idx = 0; idx < this.attachments.size(); ++idx) {
            ModelAttachment defn = (ModelAttachment)this.attachments.get(idx);
            if (defn != null && defn.getMinQuality() <= QualitySettings.level) {
               int faceIdx = defn.getDefaultId();
               if (defn.isIndexed()) {
                  if (this.faceGroupIndex == null && this.faceGroups != null) {
                     this.buildVertexIndexes();
                  }

                  int row = defn.getRow();
                  if (this.faceGroupIndex != null && row >= 0 && row < this.faceGroupIndex.length) {
                     int col = defn.getColumn();
                     int[] rowArr = this.faceGroupIndex[row];
                     if (rowArr != null && col >= 0 && col < rowArr.length) {
                        faceIdx = rowArr[col];
                     } else {
                        // A missing column does not scan further rows here; it marks the
                        // attachment as unresolved.
                        faceIdx = Integer.MIN_VALUE;
                     }
                  }
               }

               // Returning ends the whole pass, so attachments after an unresolved one are not
               // updated in this call.
               if (faceIdx == Integer.MIN_VALUE) {
                  return;
               }

               // Face ids at or beyond triangleCount are skipped. Negative ids go on to the
               // root-node, -2 or offset-only paths.
               if (faceIdx < this.triangleCount) {
                  float px = 0.0F;
                  float py = 0.0F;
                  float pz = 0.0F;
                  boolean needOffset = true;
                  Transform2D nt = null;
                  if (defn.usesTransform()) {
                     nt = this.getRootNode();
                  }

                  if (nt != null) {
                     py = this.getFaceDepth(nt);
                     px = nt.cosAngle;
                     pz = nt.sinAngle;
                     needOffset = false;
                  } else if (faceIdx >= 0) {
                     if (this.faceVertexA == null || this.faceVertexB == null || this.faceVertexC == null) {
                        continue;
                     }

                     int v1 = this.faceVertexA[faceIdx];
                     int v2 = this.faceVertexB[faceIdx];
                     int v3 = this.faceVertexC[faceIdx];
                     // Faces whose vertices fall outside the vertex range are skipped rather than
                     // read.
                     if (v1 < 0 || v1 >= this.vertexCount || v2 < 0 || v2 >= this.vertexCount || v3 < 0 || v3 >= this.vertexCount) {
                        continue;
                     }

                     // centre of the face, scaled down by a further quarter
                     px = (this.vertexX[v1] + this.vertexX[v2] + this.vertexX[v3]) * 0.083333336F;
                     py = (this.getY(v1) + this.getY(v2) + this.getY(v3)) * 0.083333336F;
                     pz = (this.getZ(v1) + this.getZ(v2) + this.getZ(v3)) * 0.083333336F;
                  } else if (faceIdx == -2) {
                     float edge = edgeBlend(this.animLength, this.maxY, this.anchorX, screenQuality);
                     py -= edge;
                     needOffset = false;
                  }

                  if (needOffset) {
                     px += defn.getOffsetX();
                     pz += defn.getOffsetY();
                     py += defn.getOffsetZ();
                  }

                  float localX = px;
                  if (yn != 0) {
                     localX = StringUtil.mix(px, (float)cos, pz * (float)sin, 1.5258789E-5F);
                     pz = RotationMath.rotate(px, (float)sin, pz * (float)cos, 1.5258789E-5F);
                  }

                  int paletteOverride = this.getFaceColor(faceIdx);
                  long key = this.computeKey(modelKey, idx, wallCenterX, wallCenterZ, originX, yn);
                  int color = -1;
                  // Alpha here comes from fogStart rather than from a sample alpha.
                  if (defn.usesAlpha()) {
                     float fA = 255.0F;
                     if (this.fogStart >= 0.0F) {
                        fA *= this.fogStart;
                     }

                     color = Math.round(fA);
                  }

                  LightSource light = glow.updateLight(key, (float)wallCenterX + localX, (float)wallCenterZ + py, (float)originX + pz, wallX, defn.getLightFor(paletteOverride), wallZ);
                  defn.applyTo(light, paletteOverride, color);
                  defn.updateTransform(light, wallCenterX, wallCenterZ, originX, sin, cos);
               }
            }
         }

      }
   }

    /**
     * Fills faceTransforms when the cached model has none, otherwise adopts the cached rows. A
     * second call on the same instance finds faceTransforms set, prints a message and returns with
     * groupList empty. In the cached branch groupList is rebuilt from boneLinks rather than from
     * resolveFace regions, so its contents depend on which branch ran.
     */
    public final void applyRecolor(int layerId, CachedModel cachedModel) {
        groupList.clear();
        if (faceTransforms != null) {
            System.out.println("uv already calced");
            return;
        }
        if (cachedModel.transforms == null) {
            // The chained assignment makes the cache and this instance share one array, so every
            // row written below is visible through cachedModel.transforms.
            cachedModel.transforms = faceTransforms = new float[triangleCount][6];
            // Both are built the first time a face needs projection and then reused for every
            // later face in this call.
            TextureMapping table = null;
            int[] recolorMap = null;

            for (int face = 0; face < triangleCount; face++) {
                int group = (vertexGroups != null && face < vertexGroups.length) ? vertexGroups[face] : 0;
                int va = faceVertexA[face];
                int vb = faceVertexB[face];
                int vc = faceVertexC[face];
                // Without boneWeights every face uses slot 0.
                int weightSlot = boneWeights == null ? 0 : boneWeights[face];
                // Negative slots other than the -1 sentinel are masked into 0..255, so -2 becomes
                // 254 while -1 keeps its meaning.
                if (weightSlot < 0 && weightSlot != -1) {
                    weightSlot &= 255;
                }

                // These layer-specific rewrites happen before coordinates are computed and change
                // the arrays in place, so the new values persist after the call.
                if (layerId == 10253 || layerId == 10247) {
                    if (attrA[face] == 37798) {
                        attrA[face] = 64192;
                        if (boneLinks != null) {
                            boneLinks[face] = 91;
                        }
                        if (altTypesA != null) {
                            altTypesA[face] = 64192;
                            altTypesB[face] = 64192;
                            altTypesC[face] = 64192;
                        }
                        faceAlphas[face] = 210;
                    } else if (attrA[face] == 64192 || attrA[face] == 64178) {
                        faceAlphas[face] = 50;
                    } else {
                        boneLinks[face] = 1389;
                    }
                } else if (layerId == 44733) {
                    if (face == 1973) {
                        faceAlphas[face] = 255;
                    }
                } else if (layerId == 56224) {
                    if (attrA[face] >= 43086) {
                        faceAlphas[face] = 80;
                    }
                } else if (layerId == 65558 || layerId == 65560) {
                    // Allocated on first use and sized to the face count, so entries for faces not
                    // yet reached stay zero.
                    if (boneLinks == null) {
                        boneLinks = new int[triangleCount];
                    }
                    boneLinks[face] = 91;
                } else if (layerId >= 65518 && !isLargeId(layerId)) {
                    if (boneLinks == null) {
                        boneLinks = new int[triangleCount];
                    }
                    boneLinks[face] = 91;
                }

                // Uses the slot before the sentinel reset below, so slot -1 always yields 16, as
                // does a slot past the end of faceTypes.
                byte faceTypeBase = (faceTypes != null && weightSlot < faceTypes.length && weightSlot != -1)
                        ? faceTypes[weightSlot]
                        : 16;

                // Regions below -1 are made positive, so -1500 becomes 1500 and falls in the
                // recolor range; -1 and zero are kept.
                int recolorRegion = resolveFace(face, TextureRaster.highDetail);
                if (recolorRegion < -1) {
                    recolorRegion *= -1;
                }
                boolean inRecolorRange = recolorRegion >= 1429 && recolorRegion < 2048;
                // Taken before the sentinel slots are reset, so a face in 1429..2047 with slot -1
                // or 255 keeps the default coordinates even though its slot becomes 0.
                boolean missingBone = inRecolorRange && (boneWeights == null || weightSlot == -1 || weightSlot == 255);

                // The linear search keeps the list free of duplicates, at a cost that grows with
                // the number of distinct regions.
                if (groupList.indexOf(Integer.valueOf(recolorRegion)) == -1) {
                    groupList.add(Integer.valueOf(recolorRegion));
                }
                if (recolorRegion > 0) {
                    FaceFlags.isSmooth(recolorRegion);
                }
                // From here on, sentinel slots act as slot 0 with type 16.
                if (weightSlot == 255 || weightSlot == -1) {
                    faceTypeBase = 16;
                    weightSlot = 0;
                }

                // Defaults of (0,1), (1,1) and (0,0) stand whenever no path below replaces them,
                // for example when missingBone is set.
                float uA = 0.0f;
                float vA = 1.0f;
                float uB = 1.0f;
                float vB = 1.0f;
                float uC = 0.0f;
                float vC = 0.0f;
                // Set when the face still needs a projection from the texture mapping table.
                boolean needsProjection = false;

                if (!missingBone && weightSlot != -1 && weightSlot != 255) {
                    // A slot under 32765 with mode zero takes the derived path; otherwise
                    // coordinates are read from the explicit per-vertex tables.
                    if (weightSlot < 32765 && formatVersion == 0) {
                        // Type 0 builds a planar basis from a reference triangle of three slot
                        // vertices, and the face's corners are measured relative to the first
                        // reference vertex.
                        if (faceTypeBase == 0 && attrE != null && weightSlot < attrE.length) {
                            int idx0 = attrE[weightSlot];
                            int idx1 = attrF[weightSlot];
                            int idx2 = attrG[weightSlot];
                            // A reference index at or past baseVertexCount is replaced by the
                            // matching corner of the face itself.
                            if (idx0 >= baseVertexCount) {
                                idx0 = va;
                            }
                            if (idx1 >= baseVertexCount) {
                                idx1 = vb;
                            }
                            if (idx2 >= baseVertexCount) {
                                idx2 = vc;
                            }
                            float baseUx = vertexX[idx0];
                            float baseUy = getY(idx0);
                            float baseUz = getZ(idx0);
                            float uxA = vertexX[idx1] - baseUx;
                            float uyA = getY(idx1) - baseUy;
                            float uzA = getZ(idx1) - baseUz;
                            float uxB = vertexX[idx2] - baseUx;
                            float uyB = getY(idx2) - baseUy;
                            float uzB = getZ(idx2) - baseUz;
                            float uxA2 = vertexX[va] - baseUx;
                            float uyA2 = getY(va) - baseUy;
                            float uzA2 = getZ(va) - baseUz;
                            float uxB2 = vertexX[vb] - baseUx;
                            float uyB2 = getY(vb) - baseUy;
                            float uzB2 = getZ(vb) - baseUz;
                            float uxC = vertexX[vc] - baseUx;
                            float uyC = getY(vc) - baseUy;
                            float uzC = getZ(vc) - baseUz;

                            // n is the reference normal, edge one cross edge two; p, edge two
                            // cross n, lies in the plane at right angles to edge two, so p·d /
                            // p·e1 is 1 at the second reference vertex and 0 at the third.
                            // Collinear reference vertices make n zero and invA infinite.
                            float nx = uyA * uzB - uzA * uyB;
                            float ny = uzA * uxB - uxA * uzB;
                            float nz = uxA * uyB - uyA * uxB;
                            float px = uyB * nz - uzB * ny;
                            float py = uzB * nx - uxB * nz;
                            float pz = uxB * ny - uyB * nx;
                            float invA = 1.0f / (px * uxA + py * uyA + pz * uzA);
                            float UA = StringUtil.mix(pz, uzA2, py * uyA2 + px * uxA2, invA);
                            float UB = StringUtil.mix(pz, uzB2, py * uyB2 + px * uxB2, invA);
                            float UC = StringUtil.mix(pz, uzC, py * uyC + px * uxC, invA);

                            // a, edge one cross n, mirrors p for the second axis: a·d / a·e2 is 1
                            // at the third reference vertex and 0 at the second.
                            float ax = uyA * nz - uzA * ny;
                            float ay = uzA * nx - nz * uxA;
                            float az = uxA * ny - uyA * nx;
                            float invB = 1.0f / (ax * uxB + ay * uyB + az * uzB);
                            float V0 = StringUtil.mix(az, uzA2, uyA2 * ay + uxA2 * ax, invB);
                            float V1 = StringUtil.mix(az, uzB2, uyB2 * ay + uxB2 * ax, invB);
                            float V2 = StringUtil.mix(az, uzC, ay * uyC + ax * uxC, invB);

                            if (!inRecolorRange && recolorRegion > 0 && FaceFlags.isSmooth(recolorRegion)) {
                                // Smooth faces swap the u and v axes.
                                uA = V0;
                                vA = UA;
                                uB = V1;
                                vB = UB;
                                uC = V2;
                                vC = UC;
                            } else if (!inRecolorRange && (recolorRegion <= 0 || !FaceFlags.isOverlay(recolorRegion)
                                    || recolorRegion == 11)) {
                                // Non-positive regions, non-overlay regions and region 11 flip
                                // both axes, so a computed (0.25, 0.1) becomes (0.75, 0.9).
                                uA = 1.0f - UA;
                                uB = 1.0f - UB;
                                uC = 1.0f - UC;
                                vA = 1.0f - V0;
                                vB = 1.0f - V1;
                                vC = 1.0f - V2;
                            } else {
                                // Faces in the recolor range also reach this branch but skip the
                                // clamp and keep unclamped values.
                                if (!inRecolorRange) {
                                    // Overlay faces keep their coordinates within [0, 1].
                                    if (UA < 0.0f) {
                                        UA = 0.0f;
                                    }
                                    if (UA > 1.0f) {
                                        UA = 1.0f;
                                    }
                                    if (UB < 0.0f) {
                                        UB = 0.0f;
                                    }
                                    if (UB > 1.0f) {
                                        UB = 1.0f;
                                    }
                                    if (UC < 0.0f) {
                                        UC = 0.0f;
                                    }
                                    if (UC > 1.0f) {
                                        UC = 1.0f;
                                    }
                                    if (V0 < 0.0f) {
                                        V0 = 0.0f;
                                    }
                                    if (V0 > 1.0f) {
                                        V0 = 1.0f;
                                    }
                                    if (V1 < 0.0f) {
                                        V1 = 0.0f;
                                    }
                                    if (V1 > 1.0f) {
                                        V1 = 1.0f;
                                    }
                                    if (V2 < 0.0f) {
                                        V2 = 0.0f;
                                    }
                                    if (V2 > 1.0f) {
                                        V2 = 1.0f;
                                    }
                                }
                                // Both kinds of face then keep u as computed and flip v.
                                uA = UA;
                                uB = UB;
                                uC = UC;
                                vA = 1.0f - V0;
                                vB = 1.0f - V1;
                                vC = 1.0f - V2;
                            }
                        } else {
                            // Types of 4 or more reuse the same reference-triangle basis with the
                            // slot masked to its low byte but store U and V unflipped; types 1 to
                            // 3 and bytes of 128 or more, which read as negative, keep the
                            // defaults.
                            if (faceTypeBase >= 4 && attrE != null) {
                                weightSlot &= 255;
                                if (weightSlot < attrE.length) {
                                    int idx0 = attrE[weightSlot];
                                    int idx1 = attrF[weightSlot];
                                    int idx2 = attrG[weightSlot];
                                    if (idx0 >= baseVertexCount) {
                                        idx0 = va;
                                    }
                                    if (idx1 >= baseVertexCount) {
                                        idx1 = vb;
                                    }
                                    if (idx2 >= baseVertexCount) {
                                        idx2 = vc;
                                    }
                                    float baseUx = vertexX[idx0];
                                    float baseUy = getY(idx0);
                                    float baseUz = getZ(idx0);
                                    float uxA = vertexX[idx1] - baseUx;
                                    float uyA = getY(idx1) - baseUy;
                                    float uzA = getZ(idx1) - baseUz;
                                    float uxB = vertexX[idx2] - baseUx;
                                    float uyB = getY(idx2) - baseUy;
                                    float uzB = getZ(idx2) - baseUz;
                                    float uxA2 = vertexX[va] - baseUx;
                                    float uyA2 = getY(va) - baseUy;
                                    float uzA2 = getZ(va) - baseUz;
                                    float uxB2 = vertexX[vb] - baseUx;
                                    float uyB2 = getY(vb) - baseUy;
                                    float uzB2 = getZ(vb) - baseUz;
                                    float uxC = vertexX[vc] - baseUx;
                                    float uyC = getY(vc) - baseUy;
                                    float uzC = getZ(vc) - baseUz;

                                    float nx = uyA * uzB - uzA * uyB;
                                    float ny = uzA * uxB - uxA * uzB;
                                    float nz = uxA * uyB - uyA * uxB;
                                    float px = uyB * nz - uzB * ny;
                                    float py = uzB * nx - uxB * nz;
                                    float pz = uxB * ny - uyB * nx;
                                    float invA = 1.0f / (px * uxA + py * uyA + pz * uzA);
                                    float UA = StringUtil.mix(pz, uzA2, py * uyA2 + px * uxA2, invA);
                                    float UB = StringUtil.mix(pz, uzB2, py * uyB2 + px * uxB2, invA);
                                    float UC = StringUtil.mix(pz, uzC, py * uyC + px * uxC, invA);

                                    float ax = uyA * nz - uzA * ny;
                                    float ay = uzA * nx - nz * uxA;
                                    float az = uxA * ny - uyA * nx;
                                    float invB = 1.0f / (ax * uxB + ay * uyB + az * uzB);
                                    float V0 = StringUtil.mix(az, uzA2, ay * uyA2 + uxA2 * ax, invB);
                                    float V1 = StringUtil.mix(az, uzB2, uyB2 * ay + uxB2 * ax, invB);
                                    float V2 = StringUtil.mix(az, uzC, ay * uyC + ax * uxC, invB);

                                    uA = UA;
                                    uB = UB;
                                    uC = UC;
                                    vA = V0;
                                    vB = V1;
                                    vC = V2;
                                }
                            }
                            // Every face on this branch is marked for projection, including those
                            // that kept the defaults; projection overwrites them only when a
                            // coefficient row exists.
                            needsProjection = true;
                        }
                    } else {
                        // Each corner reads its coordinates at the vertex's base index plus the
                        // face's unsigned offset; for example, indexData 40 plus offset 3 reads
                        // entry 43 of floatData for u and of vertexWeights for v.
                        int offsetA = colorBytes[face] & 0xFF;
                        int offsetB = colorBytes2[face] & 0xFF;
                        int offsetC = alphaBytes[face] & 0xFF;
                        int ia = offsetA + indexData[va];
                        int ib = offsetB + indexData[vb];
                        int ic = offsetC + indexData[vc];
                        uA = normals[ia];
                        vA = bakedScales[ia];
                        uB = normals[ib];
                        vB = bakedScales[ib];
                        uC = normals[ic];
                        vC = bakedScales[ic];
                    }
                }

                if (needsProjection) {
                    byte[] types = faceTypes;
                    if (types != null && types.length != auxCount) {
                        auxCount = types.length;
                    }
                    // Projection needs slots and a non-empty type table; otherwise the coordinates
                    // chosen above stand.
                    if (boneWeights != null && auxCount > 0) {
                        if (recolorMap == null) {
                            // The identity map is capped at 16384 entries and never negative, so
                            // 20000 faces give entries 0..16383.
                            int mapLen = Math.max(0, Math.min(triangleCount, 16384));
                            recolorMap = new int[mapLen];
                            for (int x = 0; x < mapLen; x++) {
                                recolorMap[x] = x;
                            }
                            table = TextureMapping.build(this, recolorMap);
                        }

                        // Scratch arrays are allocated per face: uv receives each projected
                        // corner, and us and vs collect all three corners.
                        float[] uv = new float[2];
                        float[] us = new float[3];
                        float[] vs = new float[3];
                        // Slots past the lookup's length fall back to slot 0.
                        if (weightSlot >= ((int[]) table.c).length) {
                            weightSlot = 0;
                        }
                        if (weightSlot <= 0) {
                            weightSlot &= 255;
                        }
                        int id = weightSlot;
                        // Corner positions are scaled by 4 before projection.
                        float x0 = vertexX[va] * 4.0f;
                        float y0 = getY(va) * 4.0f;
                        float z0 = getZ(va) * 4.0f;
                        float x1 = vertexX[vb] * 4.0f;
                        float y1 = getY(vb) * 4.0f;
                        float z1 = getZ(vb) * 4.0f;
                        float x2 = vertexX[vc] * 4.0f;
                        float y2 = getY(vc) * 4.0f;
                        float z2 = getZ(vc) * 4.0f;
                        int aa = ((int[]) table.c)[id];
                        int ab = ((int[]) table.d)[id];
                        int ac = ((int[]) table.a)[id];
                        float[] coeffs = ((float[][]) table.b)[id];
                        // Absent banks give flags 1 and slope 1.0, so bit 0 is set by default.
                        int flags = bankH == null ? 1 : bankH[id];
                        float slope = bankE == null ? 1.0f : bankE[id] / 256.0f;
                        // Regions 61, 62 and 1187 use projectSpherical; every other region uses
                        // projectPlanar.
                        int mode = 2;
                        if (recolorRegion == 61 || recolorRegion == 62 || recolorRegion == 1187) {
                            mode = 3;
                        }
                        // With no coefficient row for the slot, the face keeps the coordinates
                        // chosen before projection.
                        if (coeffs != null) {
                            if (mode == 1) {
                                float wrap = bankF == null ? 1.0f : (short) bankF[id] / 1024.0f;
                                UvProjector.projectCylindrical(aa, coeffs, flags, slope, ab, y0, wrap, ac, z0, uv, x0);
                                us[0] = uv[0];
                                vs[0] = uv[1];
                                UvProjector.projectCylindrical(aa, coeffs, flags, slope, ab, y1, wrap, ac, z1, uv, x1);
                                us[1] = uv[0];
                                vs[1] = uv[1];
                                UvProjector.projectCylindrical(aa, coeffs, flags, slope, ab, y2, wrap, ac, z2, uv, x2);
                                us[2] = uv[0];
                                vs[2] = uv[1];
                                float hw = wrap / 2.0f;
                                if ((flags & 1) == 0) {
                                    if (us[1] - us[0] > hw) {
                                        us[1] -= wrap;
                                    } else if (us[0] - us[1] > hw) {
                                        us[1] += wrap;
                                    }
                                    if (us[2] - us[0] > hw) {
                                        us[2] -= wrap;
                                    } else if (us[0] - us[2] > hw) {
                                        us[2] += wrap;
                                    }
                                } else {
                                    if (vs[1] - vs[0] > hw) {
                                        vs[1] -= wrap;
                                    } else if (vs[0] - vs[1] > hw) {
                                        vs[1] += wrap;
                                    }
                                    if (vs[2] - vs[0] > hw) {
                                        vs[2] -= wrap;
                                    } else if (vs[0] - vs[2] > hw) {
                                        vs[2] += wrap;
                                    }
                                }
                            } else if (mode == 2) {
                                float swirl = bankJ == null ? 0.0f : bankJ[id] / 256.0f;
                                float zoom = bankJ == null ? 0.0f : animIds[id] / 256.0f;
                                float dx0 = x1 - x0;
                                float dy0 = y1 - y0;
                                float dz0 = z1 - z0;
                                float dx1 = x2 - x0;
                                float dy1 = y2 - y0;
                                float dz1 = z2 - z0;
                                // Normal of the scaled face is rotated by the first nine
                                // coefficients taken as a row-major 3 by 3 matrix, so the row
                                // needs at least nine entries.
                                float nX = dy0 * dz1 - dy1 * dz0;
                                float nY = dz0 * dx1 - dz1 * dx0;
                                float nZ = dx0 * dy1 - dx1 * dy0;
                                float ux = nX * coeffs[0] + nY * coeffs[1] + nZ * coeffs[2];
                                float uy = nX * coeffs[3] + nY * coeffs[4] + nZ * coeffs[5];
                                float uz = nX * coeffs[6] + nY * coeffs[7] + nZ * coeffs[8];
                                // Dividing by -0.15625 is multiplying by -6.4, which reverses each
                                // component's sign before selectAxis reduces the three values to
                                // the int passed to each corner's projection.
                                float sx = ux / -0.15625f;
                                float sy = uy / -0.15625f;
                                float sz = uz / -0.15625f;
                                int top = UvProjector.selectAxis(sx, sy, sz);
                                // All three corners use the same axis value, so a face is never
                                // split across axes.
                                UvProjector.projectPlanar(top, uv, flags, ab, ac, x0, aa, coeffs, zoom, z0, y0, slope, swirl);
                                us[0] = uv[0];
                                vs[0] = uv[1];
                                UvProjector.projectPlanar(top, uv, flags, ab, ac, x1, aa, coeffs, zoom, z1, y1, slope, swirl);
                                us[1] = uv[0];
                                vs[1] = uv[1];
                                UvProjector.projectPlanar(top, uv, flags, ab, ac, x2, aa, coeffs, zoom, z2, y2, slope, swirl);
                                us[2] = uv[0];
                                vs[2] = uv[1];
                            } else if (mode == 3) {
                                UvProjector.projectSpherical(uv, aa, x0, ab, z0, y0, coeffs, ac, flags, slope);
                                us[0] = uv[0];
                                vs[0] = uv[1];
                                UvProjector.projectSpherical(uv, aa, x1, ab, z1, y1, coeffs, ac, flags, slope);
                                us[1] = uv[0];
                                vs[1] = uv[1];
                                UvProjector.projectSpherical(uv, aa, x2, ab, z2, y2, coeffs, ac, flags, slope);
                                us[2] = uv[0];
                                vs[2] = uv[1];
                                // Seam step: a corner more than half a unit from the first is
                                // shifted by one so the face does not stretch across the texture;
                                // for us of 0.95 and 0.05 the difference is 0.9, so the second
                                // becomes 1.05.
                                if ((flags & 1) == 0) {
                                    if (us[1] - us[0] > 0.5f) {
                                        us[1] -= 1.0f;
                                    } else if (us[0] - us[1] > 0.5f) {
                                        us[1] += 1.0f;
                                    }
                                    if (us[2] - us[0] > 0.5f) {
                                        us[2] -= 1.0f;
                                    } else if (us[0] - us[2] > 0.5f) {
                                        us[2] += 1.0f;
                                    }
                                } else {
                                    if (vs[1] - vs[0] > 0.5f) {
                                        vs[1] -= 1.0f;
                                    } else if (vs[0] - vs[1] > 0.5f) {
                                        vs[1] += 1.0f;
                                    }
                                    if (vs[2] - vs[0] > 0.5f) {
                                        vs[2] -= 1.0f;
                                    } else if (vs[0] - vs[2] > 0.5f) {
                                        vs[2] += 1.0f;
                                    }
                                }
                            }

                            // Projected corners replace any values set earlier for this face.
                            uA = us[0];
                            uB = us[1];
                            uC = us[2];
                            vA = vs[0];
                            vB = vs[1];
                            vC = vs[2];
                        }
                    }

                }

                // Only layers accepted by isLargeId get this guard; there, infinite or NaN values,
                // such as those from a degenerate reference triangle, become the default triangle,
                // while other layers store them unchanged.
                if (isLargeId(layerId)) {
                    if (!Float.isFinite(uA) || !Float.isFinite(vA) || !Float.isFinite(uB) || !Float.isFinite(vB) || !Float.isFinite(uC) || !Float.isFinite(vC)) {
                        uC = 0.0f;
                        vC = 0.0f;
                        vB = 1.0f;
                        uB = 1.0f;
                        uA = 0.0f;
                        vA = 1.0f;
                    }
                }

                // Each face's row is written in place into the shared array in corner order A, B,
                // C.
                float[] out = faceTransforms[face];
                out[0] = uA;
                out[1] = vA;
                out[2] = uB;
                out[3] = vB;
                out[4] = uC;
                out[5] = vC;
            }
            return;
        }

        // Cached path: the shared rows are adopted without recomputing and without applying the
        // layer rewrites above.
        faceTransforms = cachedModel.transforms;
        if (boneLinks != null) {
            // Negative ids are skipped and duplicates added once, so here groupList holds
            // boneLinks values rather than regions.
            for (int id : boneLinks) {
                if (id < 0) {
                    continue;
                }
                if (groupList.indexOf(Integer.valueOf(id)) == -1) {
                    groupList.add(Integer.valueOf(id));
                }
            }
        }
    }

	/**
	 * Returns whether to draw this frame and stores the answer in enabled. Plane 2, a map that
	 * isn't ready, or uid -1 always draw. Otherwise the distance band decides how many ticks are
	 * skipped: 22 or more beyond the base skips 2 of every 3 ticks, then 14 skips 1 of 2, 8 skips
	 * 1 of 3, 4 skips 1 of 4, the base itself 1 of 5, and nearer never.
	 */
	public final boolean checkVisible(long uid, int x, int y, int plane) {
		if (plane == 2 || !GameClient.mapLoaded || uid == -1) {
			this.enabled = true;
			return true;
		}
		// Far models are skipped on some frames, the farther the more often.
		int sightRange = GameClient.hoverTarget != null || GameClient.instance.menuOpen || !GameClient.activeTerrainBuilder.isReady() ? -200 : 0;
		int dx = (GameClient.localPlayer.worldX - 6) >> 7;
		int dy = (GameClient.localPlayer.worldY - 6) >> 7;
		int dist = (int) Math.sqrt(Math.pow(x - dx, 2) + Math.pow(y - dy, 2));
		if (dist >= sightRange + 22) {
			if (GameClient.frameTick % 3 <= 1) {
				this.enabled = false;
				return false;
			}
		} else if (dist >= sightRange + 14) {
			if (GameClient.frameTick % 2 == 0) {
				this.enabled = false;
				return false;
			}
		} else if (dist >= sightRange + 8) {
			if (GameClient.frameTick % 3 == 0) {
				this.enabled = false;
				return false;
			}
		} else if (dist >= sightRange + 4) {
			if (GameClient.frameTick % 4 == 0) {
				this.enabled = false;
				return false;
			}
		} else if (dist >= sightRange) {
			if (GameClient.frameTick % 5 == 0) {
				this.enabled = false;
				return false;
			}
		}
		this.enabled = true;
		return true;
	}

	/**
	 * Rotates the vertices with the 16-bit fixed-point sine/cosine tables of {@link TextureRaster}, projects them
	 * to screen coordinates, sorts the front-facing triangles into depth buckets by their average depth and
	 * draws them back to front through {@link #rasterizeFace(int, int)}.
	 */
	public final void projectAndSort(int screenX, int screenY, int yaw, int roll, int pitch, int originX, int originY, int originZ) {
		this.visible = false;
		int sinLookup = TextureRaster.sinTable[0];
		int cosLookup = TextureRaster.cosTable[0];
		int sinLookup2 = TextureRaster.sinTable[yaw];
		int cosLookup2 = TextureRaster.cosTable[yaw];
		int sinLookup3 = TextureRaster.sinTable[roll];
		int cosLookup3 = TextureRaster.cosTable[roll];
		int sinLookup4 = TextureRaster.sinTable[pitch];
		int cosLookup4 = TextureRaster.cosTable[pitch];
		// Origin depth after the pitch rotation; subtracting it leaves depthZ relative to the
		// model's origin.
		int lookupResult = originZ * cosLookup4 + originY * sinLookup4 >> 16;
		if (depthZ == null) {
			return;
		}
		// Each vertex is turned by roll in the x-y plane and by yaw in the x-z plane, then offset
		// by the origin and turned by pitch. Products are 16-bit fixed point, so >> 16 returns to
		// whole units.
		for (int i = 0; i < vertexCount; i++) {
			int cachedVertexX = (int) this.vertexX[i];
			int cachedVertexY = (int) getY(i);
			int cachedVertexZ = (int) getZ(i);
			if (roll != 0) {
				int tmpY = cachedVertexX * cosLookup3 + cachedVertexY * sinLookup3 >> 16;
				cachedVertexY = cachedVertexY * cosLookup3 - cachedVertexX * sinLookup3 >> 16;
				cachedVertexX = tmpY;
			}
			if (yaw != 0) {
				int tmpX = cachedVertexX * cosLookup2 + cachedVertexZ * sinLookup2 >> 16;
				cachedVertexZ = cachedVertexZ * cosLookup2 - cachedVertexX * sinLookup2 >> 16;
				cachedVertexX = tmpX;
			}
			cachedVertexX += originX;
			cachedVertexY += originY;
			cachedVertexZ += originZ;
			int projectedY = cachedVertexY * cosLookup4 - cachedVertexZ * sinLookup4 >> 16;
			int depthFixed = cachedVertexZ * cosLookup4 + cachedVertexY * sinLookup4;
			float depthFraction = depthFixed / 65536.0F;
			int z = depthFixed >> 16;
			float[] depths = depthZ[0];
			// Vertices past the scratch arrays' length are not projected.
			if (i < depths.length) {
				depths[i] = z - lookupResult;
				if (this.visible) {
					depthW[0][i] = depthFraction;
				} else {
					depthW[0][i] = 200000.0F;
				}
				if (z != 0) {
					if (z == 0) {
						z = -20000;
					}
					// Perspective divide with a focal scale of 512: a vertex at x 100 and depth
					// 1024 lands 51200 / 1024 = 50 pixels right of screenX.
					colorTable[0][i] = (cachedVertexX << 9) / z + screenX;
					normalTable[0][i] = (projectedY << 9) / z + screenY;
					faceTable[0][i] = cachedVertexX;
					textureV[0][i] = projectedY;
					sortedFaces[0][i] = z;
				}
			}
		}
		// Models using too many depth buckets are not drawn; models with too many triangles only
		// log their count.
		if (this.anchorZ < faceCapacity) {
			if (this.triangleCount < bucketCapacity) {
				for (int i = 0; i < this.anchorZ; i++) {
					depthBucketCounts[0][i] = 0;
				}
				// First pass: every front-facing triangle goes into a bucket chosen by its average
				// relative depth plus anchorY.
				for (int i = 0; i < this.triangleCount; i++) {
					if (this.vertexGroups != null && i >= this.vertexGroups.length) {
						break;
					}
					if (this.vertexGroups != null && this.vertexGroups[i] == -1) {
						continue;
					}
					int vtx0 = this.faceVertexA[i];
					int vtx1 = this.faceVertexB[i];
					int vtx2 = this.faceVertexC[i];
					float x0 = colorTable[0][vtx0];
					float y0 = normalTable[0][vtx0];
					float x1 = colorTable[0][vtx1];
					float y1 = normalTable[0][vtx1];
					float x2 = colorTable[0][vtx2];
					float y2 = normalTable[0][vtx2];
					// Signed area of the projected triangle; a zero or negative winding culls it.
					if ((y2 - y1) * (x0 - x1) - (x2 - x1) * (y0 - y1) <= 0.0F) {
						continue;
					}
					// Example: vertex depths 10, 20 and 30 average to 20, so with anchorY 100 the
					// triangle goes to bucket 120.
					int depthIdx = (int) (depthZ[0][vtx0] + depthZ[0][vtx1] + depthZ[0][vtx2]) / 3 + this.anchorY;
					if (depthIdx >= 0) {
						int[] counts = depthBucketCounts[0];
						int nearIdx = counts[depthIdx];
						if (nearIdx >= 0) {
							if (depthBucketCounts.length <= 0 || depthIdx < 0 || depthIdx >= counts.length) {
								throw new IllegalStateException("model depth bucket is outside the prepared range: " + depthIdx + "/" + ((depthBucketCounts.length > 0) ? depthBucketCounts[0].length : 0));
							}
							int[] bucket = boneTable[0][depthIdx];
							if (nearIdx >= bucket.length) {
								if (bucket.length >= bucketCapacity) {
									throw new IllegalStateException("model depth bucket exceeds triangle capacity: " + bucket.length);
								}

								// Capacity doubles and never exceeds defaultWaterFlags; a bucket
								// of 4 receiving its fifth triangle grows to max(5, 8) = 8.
								bucket = Arrays.copyOf(bucket, Math.min(bucketCapacity, Math.max(nearIdx + 1, bucket.length * 2)));
								boneTable[0][depthIdx] = bucket;
							}
							bucket[nearIdx] = i;
							depthBucketCounts[0][depthIdx] = nearIdx + 1;
						}
					}
				}
				// Second pass: buckets are walked far to near and triangles are redistributed into
				// 12 slots by attrD, so each slot keeps far-to-near order.
				if (this.attrD != null) {
					for (int slot = 0; slot < 12; slot++) {
						boneCounts[slot] = 0;
						animationOffsets[slot] = 0;
					}
					for (int depth = this.anchorZ - 1; depth >= 0; depth--) {
						int count = depthBucketCounts[0][depth];
						if (count <= 0) continue;
						int[] bucket = boneTable[0][depth];
						int objslice = 0;
						while (objslice < count) {
							int triangle = bucket[objslice];
							if (triangle >= this.attrD.length) break;
							int objtype = this.attrD[triangle];
							int index = boneCounts[objtype]++;
							if (objtype >= bucketFaces.length) break;
							int[] bucketArray = bucketFaces[objtype];
							if (index >= bucketArray.length) break;
							bucketArray[index] = triangle;
							// Slots below 10 only add to depth sums; slots 10 and 11 record each
							// triangle's depth so they can be interleaved with the others.
							if (objtype < 10) {
								animationOffsets[objtype] += depth;
							} else if (objtype == 10) {
								boneIndices[index] = depth;
							} else {
								animationIndices[index] = depth;
							}
							objslice++;
						}
					}
					// Each average is zero when both slots are empty. Example: depth sums 300 and
					// 100 over 2 and 2 triangles give 400 / 4 = 100.
					int totalBoneFaces = boneCounts[1] > 0 || boneCounts[2] > 0 ? (animationOffsets[1] + animationOffsets[2]) / (boneCounts[1] + boneCounts[2]) : 0;
					int totalAnimationFaces = boneCounts[3] > 0 || boneCounts[4] > 0 ? (animationOffsets[3] + animationOffsets[4]) / (boneCounts[3] + boneCounts[4]) : 0;
					int localFaceDataCount = boneCounts[6] > 0 || boneCounts[8] > 0 ? (animationOffsets[6] + animationOffsets[8]) / (boneCounts[6] + boneCounts[8]) : 0;
					// Slot 10 triangles are drained first, then slot 11; -1000 marks both as
					// exhausted.
					int bucketSlot = 10;
					int[] bones = bucketFaces[bucketSlot];
					int[] faceToBoneIndices = boneIndices;
					if (boneCounts[bucketSlot] == 0) {
						bucketSlot = 11;
						bones = bucketFaces[11];
						faceToBoneIndices = animationIndices;
					}
					int nextDepth;
					if (boneCounts[bucketSlot] > 0) {
						nextDepth = faceToBoneIndices[0];
					} else {
						nextDepth = -1000;
					}
					int bucketIndex2 = 0;
					// Slots 0 to 9 are drawn in order. Before slots 0, 3 and 5, pending slot 10/11
					// triangles deeper than the matching average are drawn, which places them
					// behind the nearer groups.
					for (int i = 0; i < 10; i++) {
						while (i == 0 && nextDepth > totalBoneFaces) {
							this.rasterizeFace(bones[bucketIndex2++], 0);
							// When slot 10 runs out, drawing switches once to slot 11 and the
							// index restarts at zero.
							if (bucketIndex2 == boneCounts[bucketSlot] && bones != bucketFaces[11]) {
								bucketSlot = 11;
								bones = bucketFaces[11];
								bucketIndex2 = 0;
								faceToBoneIndices = animationIndices;
							}
							if (bucketIndex2 < boneCounts[bucketSlot]) {
								nextDepth = faceToBoneIndices[bucketIndex2];
							} else {
								nextDepth = -1000;
							}
						}
						while (i == 3 && nextDepth > totalAnimationFaces) {
							this.rasterizeFace(bones[bucketIndex2++], 0);
							if (bucketIndex2 == boneCounts[bucketSlot] && bones != bucketFaces[11]) {
								bucketSlot = 11;
								bones = bucketFaces[11];
								bucketIndex2 = 0;
								faceToBoneIndices = animationIndices;
							}
							if (bucketIndex2 < boneCounts[bucketSlot]) {
								nextDepth = faceToBoneIndices[bucketIndex2];
							} else {
								nextDepth = -1000;
							}
						}
						while (i == 5 && nextDepth > localFaceDataCount) {
							this.rasterizeFace(bones[bucketIndex2++], 0);
							if (bucketIndex2 == boneCounts[bucketSlot] && bones != bucketFaces[11]) {
								bucketSlot = 11;
								bones = bucketFaces[11];
								bucketIndex2 = 0;
								faceToBoneIndices = animationIndices;
							}
							if (bucketIndex2 < boneCounts[bucketSlot]) {
								nextDepth = faceToBoneIndices[bucketIndex2];
							} else {
								nextDepth = -1000;
							}
						}
						int slotCount = boneCounts[i];
						int[] slotFaces = bucketFaces[i];
						for (int face = 0; face < slotCount && face < slotFaces.length; face++) {
							this.rasterizeFace(slotFaces[face], 0);
						}
					}
					// Any slot 10/11 triangles still pending are drawn after all ten slots.
					while (nextDepth != -1000) {
						this.rasterizeFace(bones[bucketIndex2++], 0);
						if (bucketIndex2 == boneCounts[bucketSlot] && bones != bucketFaces[11]) {
							bucketSlot = 11;
							bones = bucketFaces[11];
							bucketIndex2 = 0;
							faceToBoneIndices = animationIndices;
						}
						if (bucketIndex2 < boneCounts[bucketSlot]) {
							nextDepth = faceToBoneIndices[bucketIndex2];
						} else {
							nextDepth = -1000;
						}
					}
				} else {
					// Without attrD, buckets are drawn strictly from the farthest to the nearest.
					for (int depth = this.anchorZ - 1; depth >= 0; depth--) {
						int bucketSize = depthBucketCounts[0][depth];
						if (bucketSize > 0) {
							int[] bucket = boneTable[0][depth];
							for (int objslice = 0; objslice < bucketSize && objslice < bucket.length; objslice++) {
								this.rasterizeFace(bucket[objslice], 0);
							}
						}
					}
				}
			} else {
				System.out.println("model triangle count: " + this.triangleCount + "/" + bucketCapacity);
			}
		}
	}

	/**
	 * Culls the model against the viewport using its bounding radius, queues it for picking when the cursor
	 * lies within its projected bounds and submits it to the terrain renderer.
	 * Clip flags: bit 0 = too close to the camera, bits 1 to 4 = beyond one of the viewport edges.
	 */
	public final void renderModel(int pitch, int yaw, int plane, int orientation, int pitchSin, int pitchCos,
			int yawSin, int yawCos, int x, int y, int z, long uid, int objectId, boolean force) {
		// forceDraw stays set once any call passes force.
		if (force) {
			this.forceDraw = true;
		}
		// Both uid bits 29 and 30 set with no object id: the radius is raised to at least 24.
		if ((int) (uid >> 29 & 3L) == 3 && objectId <= 0) {
			if (this.anchorX < 24) {
				this.anchorX = 24;
			}
		} else if (objectId > 0) {
			int[] bounds = (int[]) bufferPool.get(objectId);
			if (bounds != null) {
				if (bounds[0] != -1) {
					this.anchorX = bounds[0];
				}
				if (bounds[1] != -1) {
					this.animLength = bounds[1];
				}
			} else if (this.anchorX <= 128 || this.animLength <= 128) {
				if (this.triangleCount <= 2) {
					this.anchorX = 128;
				} else if (this.anchorX < 64) {
					this.anchorX = 64;
				}
			}
		}
		int viewCenterX = TextureRaster.centerX;
		int viewCenterY = TextureRaster.centerY;
		boundsCheck: {
			// Missing bounds are computed here. If the vertex data can't support that, the bounds
			// are copied from bakedCarrier, computing the carrier's own first where its data
			// allows. Failing both, the model is reported once and not drawn.
			if (this.anchorX == 0 && !loaded) {
				if (vertexCount > 0) {
					if (vertexX == null || baseVertexCount < vertexCount
							|| vertexX.length < baseVertexCount * 3) {
						ModelData carrier = bakedCarrier;
						if (carrier != null) {
							if (carrier.anchorX == 0 && !carrier.loaded) {
								if (carrier.vertexCount > 0) {
									if (carrier.vertexX != null
											&& carrier.baseVertexCount >= carrier.vertexCount
											&& carrier.vertexX.length >= carrier.baseVertexCount * 3) {
										carrier.computeScaledBounds(-1);
									}
								} else {
									carrier.computeScaledBounds(-1);
								}
							}
							if (carrier.anchorX > 0 || carrier.animLength > 0) {
								this.animLength = carrier.animLength;
								this.animLength = carrier.animLength;
								this.anchorX = carrier.anchorX;
								this.maxY = carrier.maxY;
								this.anchorY = carrier.anchorY;
								this.anchorZ = carrier.anchorZ;
								break boundsCheck;
							}
						}
						String reportKey = "bounds:" + objectId + ':' + modelId + ':' + vertexCount + ':' + triangleCount + ':' + (bakedCarrier != null);
						if (reportedBounds.add(reportKey)) {
							System.err.println("[Model.renderModel] skipped missing-cpu-geometry phase=bounds objectId=" + objectId + " modelId=" + modelId + " uid=" + uid + " vertices=" + vertexCount + " triangles=" + triangleCount + " verticesLen=" + baseVertexCount + " bakedCarrier=" + (bakedCarrier != null));
						}
						return;
					}
				}
				this.computeScaledBounds(-1);
			}
		}
		// Radii above 50 round down to a multiple of 50, so 137 becomes 100.
		int radius = this.anchorX;
		if (radius > 50) {
			radius = radius / 50 * 50;
		}
		int clipX = SoftwareCanvas.halfWidth;
		int clipY = SoftwareCanvas.halfHeight;
		// Outside large view the clip window grows by 64 on each axis.
		if (!GameClient.largeView) {
			clipX += 64;
			clipY += 64;
		}
		// Non-deferred rendering submits at once with clip flags 0 and skips both culling and
		// picking.
		if (GameClient.isRendering() && !deferred) {
			TerrainRenderer.submitTile(this, Camera.offsetX + x, Camera.offsetY + y, Camera.offsetZ + z, orientation, uid, force, 1.0F, pitch, yaw, plane, 0, objectId);
			return;
		}
		// Depth of the model centre after yaw then pitch. Adding the radius scaled by pitch gives
		// the divisor for the clip tests, and 0 becomes 1 so the division is defined.
		int rotatedZ = z * yawCos - x * yawSin >> 16;
		int depth = rotatedZ * pitchCos + y * pitchSin >> 16;
		int depthRadius = radius * pitchCos >> 16;
		int nearDepth = depth + depthRadius;
		if (nearDepth == 0) {
			nearDepth = 1;
		}
		int clipFlags;
		int onScreen;
		// At 30 or less the model counts as too close: bit 0 is set and it is not on screen.
		if (nearDepth <= 30) {
			clipFlags = 1;
			onScreen = 0;
		} else {
			clipFlags = 0;
			onScreen = 1;
		}
		int rotatedX = x * yawCos + z * yawSin >> 16;
		int shift = GameClient.projectionShift;
		// Edges are scaled by projectionShift before dividing by depth, giving screen offsets from
		// the viewport centre.
		int leftEdge = rotatedX - radius << shift;
		int screenLeft = leftEdge / nearDepth;
		if (screenLeft >= clipX) {
			clipFlags |= 2;
			onScreen = 0;
		}
		int rightEdge = rotatedX + radius << shift;
		int screenRight = rightEdge / nearDepth;
		if (screenRight <= -clipX) {
			clipFlags |= 4;
			onScreen = 0;
		}
		int rotatedY = y * pitchCos - rotatedZ * pitchSin >> 16;
		int heightRadius = radius * pitchSin >> 16;
		int bottomEdge = rotatedY + heightRadius << shift;
		int screenBottom = bottomEdge / nearDepth;
		if (screenBottom <= -clipY) {
			clipFlags |= 8;
			onScreen = 0;
		}
		// The top edge also includes animLength scaled by pitch, so a tall model stays in view
		// while its base is below the window.
		int topEdge = rotatedY - (heightRadius + (this.animLength * pitchCos >> 16)) << shift;
		int screenTop = topEdge / nearDepth;
		if (screenTop >= clipY) {
			clipFlags |= 0x10;
			onScreen = 0;
		}
		picking: {
			if (uid > 0L) {
				// farDepth is the depth minus the radius term. The edge on the side the model lies
				// toward is recomputed with it, changing the box used only for picking.
				int farDepth = depth - depthRadius;
				if (farDepth == 0) {
					farDepth = 1;
				}
				if (rotatedX > 0) {
					screenRight = rightEdge / farDepth;
				} else {
					screenLeft = leftEdge / farDepth;
				}
				if (rotatedY > 0) {
					screenBottom = bottomEdge / farDepth;
				} else {
					screenTop = topEdge / farDepth;
				}
				// Cursor position relative to the viewport centre; the box test excludes its
				// borders.
				int cursorX = centerX - viewCenterX;
				int cursorY = centerY - viewCenterY;
				boolean samePlane = GameClient.focusTarget == null || plane == GameClient.focusPlane;
				boolean underCursor = cursorX > screenLeft && cursorX < screenRight && cursorY > screenTop && cursorY < screenBottom;
				if (samePlane && underCursor && onScreen != 0 && deferred && objectId != -1 && GameClient.isRendering()) {
					DistanceKey cacheKey = new DistanceKey(uid, objectId, plane);
					// Keys whose bits 29 and 30 read 2 are not queued when their level is negative
					// or bit 50 is set.
					if ((cacheKey.getKey() >> 29 & 3L) == 2L) {
						if (cacheKey.getLevel() < 0) {
							break picking;
						}
						long key = cacheKey.getKey();
						Map cache = SceneObjectManager.terrainCache;
						if ((key >> 50 & 1L) == 1L) {
							break picking;
						}
					}
					LinkedList linkedlist = pendingRemoval;
					synchronized (linkedlist) {
						// contains uses equals, so duplicates are rejected only as far as
						// DistanceKey defines equality.
						if (linkedlist.size() < 32 && !linkedlist.contains(cacheKey)) {
							linkedlist.add(cacheKey);
						}
					}
				}
			}
		}
		// hidden suppresses the submission, but only after picking has had its chance to queue the
		// model.
		if (hidden) {
			return;
		}
		if (GameClient.isRendering()) {
			TerrainRenderer.submitTile(this, Camera.offsetX + x, Camera.offsetY + y, Camera.offsetZ + z, orientation, uid, force, 1.0F, pitch, yaw, plane, clipFlags, objectId);
		}
	}

	/**
	 * Throws any Throwable unchecked: the cast to the type parameter is erased, so checked
	 * exceptions pass without being declared, and the RuntimeException return type lets callers
	 * write throw rethrow(e).
	 */
	private static <T extends Throwable> RuntimeException rethrow(
			Throwable throwable) throws T {
		throw (T) throwable;
	}
}
