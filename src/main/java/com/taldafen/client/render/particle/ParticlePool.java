package com.taldafen.client.render.particle;

import com.badlogic.gdx.math.Vector3;

/**
 * Particle pool with a fixed cap on how many particles can be
 * alive at once. Above the cap the pool refuses new spawns
 * (silently dropping them) but never cancels existing particles.
 *
 * <p>Pool is packed: {@code particles[0..activeCount)} are all
 * alive. Spawn appends at the end + bumps the count; tick walks
 * the active range in-place, swap-removing expired slots, so
 * inactive particles always live past {@link #activeCount}.
 *
 * <p>Default cap is {@link ParticleConfig#poolCap()}.
 */
public class ParticlePool {

    private final Particle[] particles;
    private final int capacity;
    private int activeCount = 0;
    private int spawnSeq = 0;

    public ParticlePool(int capacity) {
        this.capacity = capacity;
        // A negative capacity throws here, and zero builds a pool that refuses every spawn.
        this.particles = new Particle[capacity];
        // Pre-allocate Particle shells so spawn doesn't hit the
        // heap each frame. The init() call rewrites them.
        for (int i = 0; i < capacity; i++) {
            particles[i] = new Particle();
        }
    }

    public ParticlePool() {
        this(ParticleConfig.poolCap());
    }

    public int capacity()    { return capacity; }
    public int activeCount() { return activeCount; }

    /** Particle slot exposed for renderer iteration. {@code 0..activeCount}. */
    public Particle at(int i) { return particles[i]; }

    /**
     * Spawn one particle if there's headroom. Returns the slot
     * index on success, -1 when the config is null or the cap is reached.
     */
    public int spawn(ParticleConfig cfg, Vector3 worldPos, float scale) {
        if (cfg == null) return -1;
        if (activeCount >= capacity) return -1;
        int slot = activeCount;
        // spawnSeq is an int and wraps negative after 2^31 spawns.
        particles[slot].init(cfg, worldPos, spawnSeq++, scale);
        activeCount++;
        // The returned slot is only valid until the next tick, which may move the particle to a
        // lower index.
        return slot;
    }

    /** Convenience: spawn without scale. Default scale = 1. */
    public int spawn(ParticleConfig cfg, Vector3 worldPos) {
        return spawn(cfg, worldPos, 1.0f);
    }

    /** Convenience: spawn from a registry id. */
    public int spawnById(int configId, Vector3 worldPos) {
        return spawn(ParticleConfig.byId(configId), worldPos, 1.0f);
    }

    /**
     * Advance every alive particle one tick. Walks the active range
     * in place; expired particles get swapped to the tail and
     * {@link #activeCount} is decremented accordingly.
     */
    public int tick(double dt) {
        int write = 0;
        for (int read = 0; read < activeCount; read++) {
            Particle p = particles[read];
            // Survivors keep their relative order. Swapping rather than copying the reference
            // keeps every shell distinct, so a later init never overwrites a live particle.
            if (p.update(dt)) {
                if (write != read) {
                    // Swap the dead slot's contents into the live
                    // frontier — moving the Particle reference is
                    // O(1) and avoids wiping the pool.
                    Particle tmp = particles[write];
                    particles[write] = p;
                    particles[read] = tmp;
                }
                write++;
            }
        }
        // Slots from here up hold expired or stale shells that the next spawns reinitialise.
        activeCount = write;
        return activeCount;
    }

    /** Drop every live particle. */
    public void clear() { activeCount = 0; }
}
