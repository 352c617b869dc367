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
import pool.BufferPool;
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
    public static final BufferPool bufferPool = new BufferPool(6);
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
    public LoadingEntry rootNode;
    public AsyncTask animation;
    public boolean dirty;
    public int bindPose;
    public int[] animIds;
    public int pendingFaces;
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
    public ColorProvider animation2;
    public boolean forceDraw;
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
    public byte[] textureTypes;
    public int[] textureCoordinates;
    public int[] faceTextures;
    public int modelId;
    public int animType;
    public float modelScaleX;
    public float modelScaleY;
    public float modelScaleZ;
    public int anchorX;
    public int anchorY;
    public int anchorZ;
    public int frameIndexB;
    public int bufferLength;
    public FloatBuffer vertexBuffer;
    public float[] vertexX;
    public boolean loaded;
    public int texturedFaceCount;
    public int faceGroupCount;
    public int formatVersion;
    public int vertexCount;
    public int triangleCount;
    public int[] faceRenderTypes;
    public int[] faceVertexA;
    public int[] faceVertexB;
    public int[] faceVertexC;
    public int[] faceColors;
    public int[] facePriorities;
    public int[] faceAlphas;
    public int[] vertexGroups;
    public int[] faceGroups;
    public int[] texturedFaceA;
    public int[] texturedFaceB;
    public int[] texturedFaceC;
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
    public int[] bankK;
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
    public int[][] edgeTable;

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
        int modelId = definition.aliasId;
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
        this.textureTypes = null;
        this.textureCoordinates = null;
        this.faceTextures = null;
        this.modelId = modelId;
        this.animType = 0;
        this.modelScaleX = 1.0f;
        this.modelScaleY = 1.0f;
        this.modelScaleZ = 1.0f;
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
            // and 8; the first goes straight into vertexX and the other two go through setVertexU
            // and setVertexV.
            for (int vertex = 0; vertex < this.vertexCount; vertex++) {
                int offset = vertex * 3;
                float[] vertices = decoded.vertices;
                this.vertexX[vertex] = vertices[offset];
                setVertexU(vertex, vertices[offset + 1]);
                setVertexV(vertex, vertices[offset + 2]);
            }
            // These arrays are assigned, not copied, so the instance and the decoded object share
            // them.
            this.faceRenderTypes = decoded.faceRenderTypes;
            this.faceVertexA = decoded.faceVertexA;
            this.faceVertexB = decoded.faceVertexB;
            this.faceVertexC = decoded.faceVertexC;
            this.faceColors = decoded.faceColors;
            this.facePriorities = decoded.facePriorities;
            this.textureCoordinates = decoded.textureCoordinates;
            this.faceTextures = decoded.faceTextures;
            this.faceAlphas = decoded.faceAlphas;
            this.vertexGroups = null;
            this.faceGroups = null;
            this.faceGroupCount = 0;
            this.textureTypes = null;
            this.texturedFaceA = null;
            this.texturedFaceB = null;
            this.texturedFaceC = null;
            // Counts and faceMaterials are written back onto the definition, so it matches what
            // was decoded.
            definition.vertexCount = this.vertexCount;
            definition.triangleCount = this.triangleCount;
            definition.texturedFaceCount = 0;
            definition.faceMaterials = decoded.faceMaterials;
            // per-model placement adjustments
            if (this.formatVersion >= 1) {
                if (modelId == 9500) {
                    nudge(1.0f, 0.0f, 0.0f);
                }
            } else if (modelId == 36844) {
                // Multiplies vertexX by 9 and writes nine times getVertexScale's value back
                // through setVertexV.
                for (int vertex = 0; vertex < this.vertexCount; vertex++) {
                    this.vertexX[vertex] *= 9.0f;
                    setVertexV(vertex, getVertexScale(vertex) * 9.0f);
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
                setVertexV(vertex, getVertexScale(vertex) * 9.0f);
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
            this.faceGroupCount = 0;
            this.faceGroups = null;
            this.visible = false;
        }
        int[] faceTextures = this.faceTextures;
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
}
