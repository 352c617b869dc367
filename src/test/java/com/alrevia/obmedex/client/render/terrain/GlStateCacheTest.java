/*
 * Checks the frame-rate cap of GlStateCache under two SeasonHelper states. Also checks that a
 * viewport set before applyDefaults must be set again before it can be written out.
 */
package com.alrevia.obmedex.client.render.terrain;

import static org.junit.Assert.assertEquals;

import app.runtime2.SeasonHelper;

import java.nio.IntBuffer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GlStateCacheTest {
    /**
     * Both fields are static, so they are put back for later tests.
     */
    @After
    public void reset() {
        SeasonHelper.state = 0;
        GlStateCache.viewportDirty = false;
    }

    @Test
    public void frameRateIsCappedAndLowerWithoutVsync() {
        SeasonHelper.state = 2;
        // In state 2, a request of 0 gives 60, 5000 is cut to 1000, and 144 without vsync drops to
        // 30. State 1 gives 60 for the same request.
        assertEquals(60, GlStateCache.capFrameRate(0, true));
        assertEquals(1000, GlStateCache.capFrameRate(5000, true));
        assertEquals(30, GlStateCache.capFrameRate(144, false));
        SeasonHelper.state = 1;
        assertEquals(60, GlStateCache.capFrameRate(144, false));
    }

    @Test(expected = IllegalStateException.class)
    public void viewportMustBeSetAgainForANewContext() {
        GlStateCache.setViewport(0, 0, 10, 10);
        GlStateCache.applyDefaults();
        GlStateCache.writeViewport(IntBuffer.allocate(4));
    }
}
