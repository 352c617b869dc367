package com.taldafen.client.render.particle;

import com.badlogic.gdx.math.Vector3;

import java.util.Random;

/**
 * Spawn scatter — given a random source, produce one jittered
 * spawn offset. Distinct from {@link OffsetFunction} (parametric
 * over progress) — this picks the <em>starting</em> position.
 *
 * <p>Implementations:
 * <ul>
 *   <li>{@link DiskScatterOffset} — flat disk parallel to the XY
 *       plane.</li>
 *   <li>{@link LineDriftOffset} — square scatter parallel to the
 *       XY plane.</li>
 * </ul>
 */
public interface OffsetStrategy {

    /**
     * Produce a spawn offset.
     *
     * @param rng random source
     * @return spawn offset vector
     */
    Vector3 scatter(Random rng);

    /**
     * Scatter extent in world units.
     */
    float radius();
}
