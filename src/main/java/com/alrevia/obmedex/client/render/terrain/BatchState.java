/*
 * Per-batch scratch state: a reusable LightBuffer, an entry list with initial capacity 16, the
 * last key seen and a dirty flag.
 */
package com.alrevia.obmedex.client.render.terrain;

import app.render2.LightBuffer;

import java.util.ArrayList;

public final class BatchState {
    public final LightBuffer scratch = new LightBuffer();
    public final ArrayList entries = new ArrayList(16);
    public int lastKey = Integer.MIN_VALUE;
    public boolean dirty;

    public BatchState() {
    }
}
