/*
 * Buffer whose pixel array is allocated only when GraphicsDisplay is not enabled, and whose
 * drawGraphics publishes queued libgdx and interface-model frames instead of copying pixels.
 */
package com.taldafen.client.view.graphics;

import com.taldafen.client.ObmedexGdxBridge;
import com.taldafen.client.model.Client;
import com.taldafen.client.render.terrain.InterfaceModelRenderer;
import com.taldafen.client.view.opengl.GraphicsDisplay;

public class ProducingGraphicsBuffer extends GraphicsBuffer {

    @Override
    public void init(int w, int h, boolean reset) {
        // Delegates with the fourth flag false; the third flag is not read by the four-argument
        // init.
        init(w, h, reset, false);
    }

    @Override
    public void init(int w, int h, boolean someUnusedThing, boolean someOtherThing) {
        width = w;
        height = h;
        // When GraphicsDisplay.enabled is true, the existing array is kept as it is, so it may be
        // null on first use or sized for earlier dimensions.
        if (!GraphicsDisplay.enabled) {
            pixels = new int[width * height + 1];
        }
        initDrawingArea();
    }

    @Override
    public void drawGraphics(int y, int x) {
        // The x and y arguments are not used.
        if (GraphicsDisplay.libgdxOwned && !Client.frameInProgress) {
            // Publish the queued 2D and interface model frames while no
            // client frame is in progress.
            ObmedexGdxBridge.LibgdxDrawQueue.publishFrame();
            InterfaceModelRenderer.publishFrame();
        }
    }
}
