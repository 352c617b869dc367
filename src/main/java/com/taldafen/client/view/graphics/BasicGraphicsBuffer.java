/*
 * Keeps a plain CPU pixel array for software drawing: init allocates it, sizes the buffer and
 * points the drawing area at it, while drawGraphics does nothing.
 */
package com.taldafen.client.view.graphics;

public class BasicGraphicsBuffer extends GraphicsBuffer {

    @Override
    public void init(int w, int h, boolean reset) {
        // One int per pixel plus one extra slot.
        pixels = new int[w * h + 1];
        height = h;
        width = w;
        initDrawingArea();
    }

    @Override
    public void init(int w, int h, boolean mode, boolean someOtherThing) {
        // When the fourth flag is true, the call returns without allocating or resizing anything.
        if (!someOtherThing) {
            init(w, h, mode);
        }
    }

    @Override
    public void drawGraphics(int y, int x) {
        // does nothing. Used by other implementations
    }

}
