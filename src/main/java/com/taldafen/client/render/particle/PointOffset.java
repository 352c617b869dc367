package com.taldafen.client.render.particle;

import com.badlogic.gdx.math.Vector3;

import java.util.Random;

/**
 * Offset strategy with zero radius: every scatter returns a copy of the
 * fixed anchor point.
 */
public class PointOffset implements OffsetStrategy {

    private final Vector3 anchor;

    public PointOffset(Vector3 anchor) {
        // The anchor is copied so later changes to the caller's vector cannot move it.
        this.anchor = new Vector3(anchor);
    }

    @Override
    public Vector3 scatter(Random rng) {
        // A fresh copy is returned each call, so callers may modify the result.
        return new Vector3(anchor);
    }

    @Override
    public float radius() {
        return 0f;
    }
}
