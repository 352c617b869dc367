/*
 * A particle effect: the sprite frames its particles pick from, where they appear around the
 * spawn point (scatter, offset, base and spread), how fast an attached emitter spawns them (speed,
 * per frame) and how they move (rate). emitters holds the effects by id, the id being the position
 * of the effect's name in app.particle.NameTable; load fills it once. The tree holds no emitter
 * data, so the one effect NameTable names, bonfire_ember (the ember SpotAnimDef attaches to a spot
 * animation), is a plain one: one frame, a small disc of spawn points, a slow rise.
 */
package snow;

import app.math.Vector3;
import app.particle.NameTable;

import java.util.Random;

public final class ParticleEmitter {
    /** Particles the shared pool (gfx.buffer.WidgetArchive) allocates up front. */
    public static final int maxParticles = 4096;
    public static final Random random = new Random();
    /** The effect whose particles WidgetArchive.killExcess trims; none while null. */
    public static ParticleEmitter capped;
    public static ParticleEmitter[] emitters;
    public static boolean loaded;

    public final int[] frames;
    public final PositionGenerator scatter;
    public final Vector3 offset;
    public final Vector3 base;
    public final float spread;
    public final float speed;
    public final float rate;
    /** Frame sequence of an animated effect, null for a still one. */
    public final int[] animation;

    public ParticleEmitter(int[] frames, PositionGenerator scatter, Vector3 offset, Vector3 base, float spread,
            float speed, float rate, int[] animation) {
        this.frames = frames;
        this.scatter = scatter;
        this.offset = offset;
        this.base = base;
        this.spread = spread;
        this.speed = speed;
        this.rate = rate;
        this.animation = animation;
    }

    /** A uniform value in [min, max). */
    public static float randomRange(float min, float max) {
        return min + random.nextFloat() * (max - min);
    }

    public static synchronized void load() {
        if (loaded) {
            return;
        }
        ParticleEmitter[] table = new ParticleEmitter[1];
        table[NameTable.lookup("bonfire_ember", 0)] = new ParticleEmitter(new int[] { 0 },
                new RandomPositionGenerator(new Vector3(0.0F, 0.0F, 0.0F), 16.0F, 0), new Vector3(0.0F, 0.0F, 0.0F),
                new Vector3(0.0F, 0.0F, 0.0F), 2.0F, 0.4F, 1.0F, null);
        emitters = table;
        loaded = true;
    }
}
