package com.taldafen.client.render.particle;

import com.badlogic.gdx.math.Vector3;

import java.util.Random;

/**
 * 2D polar scatter — picks a random angle and scales each axis by
 * its own random draw, so points cluster toward the centre of the
 * disk rather than covering it uniformly.
 *
 * <p>Output {@code (anchor.x + dx, anchor.y + dy, anchor.z)} — the disk
 * lies in XY, normal on world Z.</p>
 */
public class DiskScatterOffset implements OffsetStrategy {

    private final Vector3 anchor;
    private final float radius;

    public DiskScatterOffset(Vector3 anchor, float radius) {
        this.anchor = new Vector3(anchor);
        this.radius = radius;
    }

    @Override
    public Vector3 scatter(Random rng) {
        // Theta lies in [0, 2π); nextFloat stays below 1, so the full turn is never reached.
        double theta = rng.nextFloat() * Math.PI * 2.0;
        // Each axis gets its own random scale, biasing samples
        // toward the inside of the disk.
        float dx = (float) Math.cos(theta) * radius * rng.nextFloat();
        // Both axis factors are at most 1, so the offset length never exceeds radius. Points
        // always land inside the disk, and Z is never jittered.
        float dy = (float) Math.sin(theta) * radius * rng.nextFloat();
        return new Vector3(anchor.x + dx, anchor.y + dy, anchor.z);
    }

    @Override public float radius() { return radius; }
}
