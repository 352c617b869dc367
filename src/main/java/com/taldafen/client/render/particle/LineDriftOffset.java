package com.taldafen.client.render.particle;

import com.badlogic.gdx.math.Vector3;

import java.util.Random;

/**
 * Square scatter — 2D random within a horizontal square footprint.
 * {@code (rndX, rndY, anchor.z)} where rndX/Y each span
 * {@code [anchor - halfWidth, anchor + halfWidth]}.
 */
public class LineDriftOffset implements OffsetStrategy {

    private final Vector3 anchor;
    private final float halfWidth;

    public LineDriftOffset(Vector3 anchor, float halfWidth) {
        this.anchor = new Vector3(anchor);
        this.halfWidth = halfWidth;
    }

    @Override
    public Vector3 scatter(Random rng) {
        // (u - 0.5) * 2 lies in [-1, 1), so each axis lands in [anchor - halfWidth, anchor +
        // halfWidth). With halfWidth 1536 that is +/-1536 units.
        float dx = anchor.x + (rng.nextFloat() - 0.5f) * 2f * halfWidth;
        float dy = anchor.y + (rng.nextFloat() - 0.5f) * 2f * halfWidth;
        return new Vector3(dx, dy, anchor.z);
    }

    @Override public float radius() { return halfWidth; }
}
