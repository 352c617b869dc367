/*
 * Mutable camera values (offsets, scale, speed, time) plus a dirty flag, with no behaviour of its
 * own.
 */
package com.alrevia.obmedex.client.render.terrain;

public final class CameraState {
    public float offsetX;
    public float offsetY;
    public float scale;
    public float speed;
    public float time;
    public boolean dirty;

    public CameraState() {
    }
}
