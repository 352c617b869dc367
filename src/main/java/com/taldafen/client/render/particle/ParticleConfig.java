package com.taldafen.client.render.particle;

import com.badlogic.gdx.math.Vector3;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Per-emitter particle config. Built-in configs are registered by
 * name and stored in a static array indexed by particle id.
 */
public class ParticleConfig {

    private static final Map<String, ParticleConfig> REGISTRY = new HashMap<>();
    /**
     * Slot i holds the config whose index is i. It is sized to the registered count plus 256, and
     * the extra slots stay null.
     */
    private static ParticleConfig[] indexed = null;
    private static int nextIndex = 0;
    private static boolean initialised = false;

    /** Shared RNG for scatter and sprite frame picks. */
    public static final Random RNG = new Random(System.currentTimeMillis());

    /** Default pool cap. Tunable via {@link #setPoolCap}. */
    private static int poolCap = 4096;

    // -- Config fields --

    private float startSize            = 100;
    private float endSize              = 100;
    private int   startColorRgb        = -1;
    private int   endColorRgb          = -1;
    private float sizeMultiplier       = 1.0f;
    private Vector3 spawnBaseOffset    = new Vector3(0, 0, 0);
    private Vector3 velocity           = new Vector3(0, 0, 0);
    private float lifetimeTicks        = 1;
    private float brightnessStart      = 1.0f;
    private float brightnessScale      = 1.0f;
    private float brightnessEnd        = 0.9f;
    public boolean stickToGround       = false;
    private int[] spriteFrameIds       = new int[]{848};
    private Vector3 driftAnchor        = new Vector3(0, 0, 0);

    /** Scatter strategy used at spawn. */
    private OffsetStrategy scatter     = new PointOffset(new Vector3(0, 0, 0));

    /**
     * Optional parametric motion — applied per tick to the
     * particle's position. {@code null} = constant velocity only.
     */
    private OffsetFunction motion      = null;

    /** Half-width of the +/- random scatter cube, in gameplay units. */
    private float scatterCube          = 1.5f;

    /** Id assigned by {@link #init}. */
    private int index                  = 0;

    public ParticleConfig() {}

    /** Copy-constructor. */
    public ParticleConfig(ParticleConfig src) {
        // Vectors are deep-copied, while scatter, motion and the frame-id array are shared by
        // reference. index is not copied, so the copy starts at index 0.
        this.stickToGround      = src.stickToGround;
        this.endSize            = src.endSize;
        this.startSize          = src.startSize;
        this.brightnessEnd      = src.brightnessEnd;
        this.brightnessScale    = src.brightnessScale;
        this.endColorRgb        = src.endColorRgb;
        this.startColorRgb      = src.startColorRgb;
        this.velocity           = new Vector3(src.velocity);
        this.spawnBaseOffset    = new Vector3(src.spawnBaseOffset);
        this.driftAnchor        = new Vector3(src.driftAnchor);
        this.lifetimeTicks      = src.lifetimeTicks;
        this.scatterCube        = src.scatterCube;
        this.brightnessStart    = src.brightnessStart;
        this.scatter            = src.scatter;
        this.spriteFrameIds     = src.spriteFrameIds;
        this.motion             = src.motion;
        this.sizeMultiplier     = src.sizeMultiplier;
    }

    // -- Static registry --

    /**
     * Populates the registry with the built-in emitters and assigns
     * each one an id.
     */
    public static void init() {
        // Clearing first lets init run again. Each run builds new config objects and reassigns
        // every id.
        REGISTRY.clear();

        OffsetFunction spiral = new OffsetFunction() {
            @Override
            public Vector3 offset(double progress, double rndA, double rndB) {
                // Distance from column centre — between 1u and 3u,
                // picked per particle by rndB.
                double radius = 1.0 + rndB * 2.0;
                // The angle advances with progress from a per-particle start picked by rndA,
                // so the particle circles the column.
                double angle  = (float) (Math.PI * (rndA + progress) * 2.0);
                float  ox     = (float) (Math.cos(angle) * radius);
                float  oy     = (float) (Math.sin(angle) * radius);
                return new Vector3(ox, oy, 0);
            }
        };

        // Snow / rain — each size is its own registry entry.
        for (int sz = 24; sz <= 72; sz += 24) {
            float fsz = sz;
            REGISTRY.put("snow_flakes_" + sz,                 makeSnow(fsz, spiral));
            REGISTRY.put("snow_flakes_" + sz + "x" + sz,      makeRain(fsz, spiral));
            REGISTRY.put("rain_" + sz,                        makeSnow(fsz, spiral));
            REGISTRY.put("rain_" + sz + "x" + sz,             makeRain(fsz, spiral));
        }
        // Other ambient emitters.
        REGISTRY.put("snow_flakes_ge", makeSnow(48, spiral));

        REGISTRY.put("smoke",  makeSmoke());
        REGISTRY.put("sparks", makeSpark());
        REGISTRY.put("sparkle", makeSparkle());

        // Build indexed cache + assign node ids.
        indexed = new ParticleConfig[REGISTRY.size() + 256];
        nextIndex = 0;
        // Ids follow HashMap iteration order, not insertion order, so adding or renaming a key can
        // change every id.
        for (ParticleConfig cfg : REGISTRY.values()) {
            cfg.index = nextIndex;
            indexed[nextIndex] = cfg;
            nextIndex++;
        }
        initialised = true;
    }

    /** True after {@link #init} has populated the registry. */
    public static boolean isInitialised() { return initialised; }

    /** Number of registered configs. */
    public static int registeredCount() { return REGISTRY.size(); }

    /** Look up a built-in emitter's id from its name, or -1. */
    public static short idOf(String name) {
        // Runs init lazily on the first lookup. Ids are narrowed to short, and -1 means an unknown
        // name.
        if (!initialised) init();
        ParticleConfig cfg = REGISTRY.get(name);
        return cfg == null ? -1 : (short) cfg.index;
    }

    /** Look up a config by node id, or null. */
    public static ParticleConfig byId(int id) {
        // Out-of-range ids and the unused slots past the registered count both yield null. Before
        // init, every id yields null.
        if (indexed == null || id < 0 || id >= indexed.length) return null;
        return indexed[id];
    }

    // -- Built-in emitter factories --

    private static ParticleConfig makeSnow(float particleSize, OffsetFunction motion) {
        ParticleConfig c = new ParticleConfig();
        c.scatterCube = 1f;
        c.velocity = new Vector3(0, 0, 30f);
        c.spawnBaseOffset = new Vector3(0, 0, 30);
        c.lifetimeTicks = 45;
        // Pure white.
        c.startColorRgb = 0xFFFFFF;
        c.endColorRgb   = 0xFFFFFF;
        c.startSize = 80;
        c.endSize   = 64;
        // Picks one of the two sprites per spawn.
        c.spriteFrameIds = new int[]{828, 1258};
        // Brightness scales with the disk area; pi/4 accounts for
        // the circular rather than square footprint.
        float disk = 64f * particleSize;
        // Worked example for particleSize 24: disk = 1536, (1536 / 128)^2 = 144, times 0.0025 =
        // 0.36, times pi/4 gives about 0.283.
        c.brightnessStart = (float) Math.pow(disk / 128f, 2)
                * 0.0025f * 0.7853982f;
        // The scatter centre is offset by -1250 on Z, and disk is used directly as the scatter
        // radius.
        c.scatter = new DiskScatterOffset(
                new Vector3(0, 0, -1250), disk);
        c.motion = motion;
        return c;
    }

    private static ParticleConfig makeRain(float particleSize, OffsetFunction motion) {
        ParticleConfig c = new ParticleConfig();
        c.scatterCube = 1f;
        c.velocity = new Vector3(0, 0, 30f);
        c.spawnBaseOffset = new Vector3(0, 0, 30);
        c.lifetimeTicks = 45;
        // Pure white.
        c.startColorRgb = 0xFFFFFF;
        c.endColorRgb   = 0xFFFFFF;
        c.startSize = 80;
        c.endSize   = 64;
        // Same two frame ids as snow.
        c.spriteFrameIds = new int[]{828, 1258};
        // Brightness scales with the square footprint's area.
        float line = 64f * particleSize;
        // For particleSize 24, line = 1536 and brightnessStart = 144 * 0.0025 = 0.36, with no pi/4
        // factor.
        c.brightnessStart = (float) Math.pow(line / 128f, 2) * 0.0025f;
        c.scatter = new LineDriftOffset(
                new Vector3(0, 0, -1250), line);
        c.motion = motion;
        return c;
    }

    private static ParticleConfig makeSmoke() {
        ParticleConfig c = new ParticleConfig();
        c.scatterCube = 2f;
        c.endSize = 7;
        c.startColorRgb = 0xFFFFFF;
        c.endColorRgb   = 0xFFFFFF;
        c.brightnessStart = 0.1f;
        c.startSize = 30;
        c.endSize   = 15;
        c.spriteFrameIds = new int[]{890};
        c.sizeMultiplier = 2.25f;
        c.lifetimeTicks = 30;
        return c;
    }

    private static ParticleConfig makeSpark() {
        ParticleConfig c = new ParticleConfig();
        c.scatterCube = 2f;
        c.endSize = 8;
        c.startColorRgb = 0xFFFFFF;
        c.endColorRgb   = 0xFFFFFF;
        c.brightnessStart = 0.2f;
        c.startSize = 100;
        c.endSize   = 75;
        c.spriteFrameIds = new int[]{858};
        c.brightnessEnd = 0.5f;
        c.sizeMultiplier = 0.5f;
        c.lifetimeTicks = 100;
        return c;
    }

    private static ParticleConfig makeSparkle() {
        ParticleConfig c = new ParticleConfig();
        // Only brightness end, sprite frame, sizes and lifetime are
        // set; everything else keeps the base defaults.
        c.brightnessEnd = 0.25f;
        c.spriteFrameIds = new int[]{857};
        c.startSize = 100;
        c.endSize   = 33;
        c.lifetimeTicks = 33;
        return c;
    }

    // -- Pool cap --

    public static int poolCap() { return poolCap; }
    /**
     * Only pools built afterwards with the no-argument constructor pick this up. A cap of 0 gives
     * a pool that refuses every spawn, and a negative cap fails when that pool allocates its
     * array.
     */
    public static int setPoolCap(int cap) {
        poolCap = cap;
        return cap;
    }

    // -- Accessors --

    public float startSize()        { return startSize; }
    public float endSize()          { return endSize; }
    public float brightnessStart()  { return brightnessStart; }
    public float brightnessEnd()    { return brightnessEnd; }
    public float brightnessScale()  { return brightnessScale; }
    public float lifetimeTicks()    { return lifetimeTicks; }
    public float sizeMultiplier()   { return sizeMultiplier; }
    public int startColorRgb()      { return startColorRgb; }
    public int endColorRgb()        { return endColorRgb; }
    public Vector3 velocity()       { return velocity; }
    public OffsetFunction motion()  { return motion; }
    public OffsetStrategy scatter() { return scatter; }
    public int index()              { return index; }

    /** Resolve a frame id for one spawn — uniform random pick. */
    public int spriteFrameId() {
        // Throws if spriteFrameIds is empty; every built-in config sets at least one id.
        return spriteFrameIds[RNG.nextInt(spriteFrameIds.length)];
    }

    /** Spawn position: {@code spawnBaseOffset} plus a random jitter within +/- {@code scatterCube}. */
    public Vector3 jitteredSpawn() {
        float w = scatterCube;
        return new Vector3(spawnBaseOffset.x + rand(-w, w),
                           spawnBaseOffset.y + rand(-w, w),
                           spawnBaseOffset.z + rand(-w, w));
    }

    /** Random value in [low, high], in whole steps from {@code low}. */
    private static float rand(float low, float high) {
        // Adding 1 before truncating makes high reachable. With w 1.5, mSize is 4, so results are
        // -1.5, -0.5, 0.5 or 1.5; with w 1 they are -1, 0 or 1.
        float mSize = high - low + 1;
        return (int) (Math.random() * mSize) + low;
    }
}
