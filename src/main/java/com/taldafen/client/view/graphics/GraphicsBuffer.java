/*
 * Base for pixel buffers that hold a width, a height and a package-visible int array;
 * initDrawingArea hands all three to DrawingArea so later drawing targets this buffer.
 */
package com.taldafen.client.view.graphics;

import com.taldafen.client.view.DrawingArea;

public abstract class GraphicsBuffer {

    public int height;

    int[] pixels;

    public int width;

    public boolean isGameBuffer = false;

    protected GraphicsBuffer() {
    }

    /**
     * Must run only after pixels, width and height are set, as both subclasses do at the end of
     * init.
     */
    public void initDrawingArea() {
        DrawingArea.initDrawingArea(height, width, pixels);
    }

    public int[] pixels() {
        return pixels;
    }

    public abstract void drawGraphics(int y, int x);

    public abstract void init(int w, int h, boolean mode);

    public abstract void init(int w, int h, boolean mode, boolean someOtherThing);

}
