package com.taldafen.client.render.particle;

import com.badlogic.gdx.math.Vector3;

/**
 * Config-time parametric offset, distinct from
 * {@link OffsetStrategy} (the spawn scatter). Receives the
 * current particle progress [0..1] and two stable per-particle
 * random factors, returns an offset added to the particle's
 * position each tick.
 */
@FunctionalInterface
public interface OffsetFunction {

    /**
     * @param progress 0..1 lifetime fraction
     * @param rndA     stable per-particle random [0..1)
     * @param rndB     stable per-particle random [0..1)
     * @return offset added to the particle's position
     */
    Vector3 offset(double progress, double rndA, double rndB);
}
