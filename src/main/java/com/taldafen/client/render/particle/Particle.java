package com.taldafen.client.render.particle;

import com.badlogic.gdx.math.Vector3;

/**
 * Single live particle state.
 *
 * <p>Only carries the data the sprite renderer needs:
 *
 * <ul>
 * <li>{@link #position}        — world / local position in gameplay units</li>
 * <li>{@link #velocity}        — per-tick velocity (multiplied by {@code dt} each update)</li>
 * <li>{@link #brightness}      — current size, interpolated from the config's start/end size</li>
 * <li>{@link #renderSize}      — sprite size from the brightness curve</li>
 * <li>{@link #elapsed}         — ticks since spawn</li>
 * <li>{@link #spriteFrameId}   — per-particle frame resolved at spawn</li>
 * </ul>
 */
public class Particle {

    /** Time accumulator — increments by {@code dt} each update. */
    public double elapsed = 0;

    /** Current world-space position. */
    public Vector3 position;

    /** Per-tick velocity. {@code position += velocity * dt}. */
    public Vector3 velocity;

    /** Size — grows / shrinks per the config's start/end size. */
    public double brightness;

    /** Sprite size after the brightness curve and per-particle scale. */
    public double renderSize;

    /** Per-particle world scale multiplier. */
    public double scale = 1.0;

    /** Resolved atlas frame id, picked once at spawn from the config's pool. */
    public int spriteFrameId;

    /** Stable per-particle random, used by parametric motion functions. */
    public double rndA = 0, rndB = 0;

    /** Owning config — lets the update loop reach the lifetime / size curves. */
    public ParticleConfig config = null;

    /** Sequence number at spawn. */
    public int seqId;

    /** Set true by {@link #update} when the particle's lifetime ran out. */
    public boolean expired = false;

    /** Hydrate the particle for a fresh spawn. */
    public void init(ParticleConfig cfg, Vector3 worldPos, int sequence, float scaleIn) {
        this.config = cfg;
        this.seqId = sequence;
        this.spriteFrameId = cfg.spriteFrameId();
        this.scale = scaleIn;
        this.elapsed = 0;
        this.expired = false;
        Vector3 jitter = cfg.scatter().scatter(ParticleConfig.RNG);
        this.position = new Vector3(jitter).add(worldPos);
        // Copied so no live particle shares or mutates the config's vector.
        this.velocity = new Vector3(cfg.velocity());
        this.renderSize = cfg.brightnessStart() * scaleIn;
        this.brightness = cfg.startSize();
        // rndA/rndB are only refreshed when motion is set. Otherwise a reused shell keeps its old
        // values, which update never reads.
        if (cfg.motion() != null) {
            this.rndA = (float) Math.random();
            this.rndB = (float) Math.random();
        }
    }

    /** Apply one tick of movement / curves. Returns true if still alive. */
    public boolean update(double dt) {
        // A shell that was never initialised reports dead instead of dereferencing a null config.
        if (config == null) {
            return false;
        }
        elapsed += dt;
        // Expiry is tested before moving. With lifetime 45 and dt 1, the particle moves on 44
        // updates and expires on the 45th, so progress stays below 1.
        if (elapsed >= config.lifetimeTicks()) {
            expired = true;
            return false;
        }
        position.mulAdd(velocity, (float) dt);

        double progress = elapsed / config.lifetimeTicks();

        // Size curve (linear interp start..end)
        double sizeSpan = config.endSize() - config.startSize();
        // Equal start and end sizes leave brightness at the value set in init.
        if (sizeSpan != 0) {
            brightness = config.startSize() + progress * sizeSpan;
        }

        // Render size from brightness curve. With a flat curve the
        // size stays constant, then fades out over the last fifth
        // of the lifetime.
        float bSpan = config.brightnessEnd() - config.brightnessStart();
        // Spans within 0.01 count as flat. In the fade branch the factor (1 - progress) * 5 is 1
        // at progress 0.8 and 0 at progress 1.
        if (Math.abs(bSpan) > 0.01f) {
            renderSize = (config.brightnessStart() + bSpan * progress) * scale;
        } else if (progress > 0.8f) {
            renderSize = config.brightnessStart() * (1.0 - progress) * 5.0 * scale;
        } else {
            renderSize = config.brightnessStart() * scale;
        }

        // Parametric motion (only when configured).
        if (config.motion() != null) {
            // The offset is added every tick rather than replacing the position, and it is not
            // scaled by dt.
            Vector3 off = config.motion().offset(progress, rndA, rndB);
            position.add(off.x, off.y, off.z);
        }

        return true;
    }

    /** Render size, which already includes the per-particle scale. */
    public double finalSize() {
        return renderSize;
    }
}
