package com.alrevia.obmedex.client.render.terrain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.graphics.GL30;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.utils.GdxNativesLoader;

import java.lang.reflect.Proxy;
import java.nio.IntBuffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The interface draw queue over a GL that compiles every shader; draws are counted by TerrainAtlas. */
@RunWith(RobolectricTestRunner.class)
public class InterfacePrimitiveRendererTest {
    /**
     * Ids come from the glCreate and glGen calls. The counter is shared by all stubs and never
     * reset, so each object gets a distinct non-zero id.
     */
    static int nextId = 1;
    /**
     * The stub reads this on every status query, and gpu sets it back to true before each test.
     */
    static boolean compiles = true;

    /**
     * Handles any interface method. equals and hashCode go by identity. Status queries write 1 or
     * 0 into slot 0 of the third argument's IntBuffer. Width and height report 1920 by 1080.
     * Everything else returns zero, false, an empty string or null, by return type.
     */
    static Object stub(Class<?> type) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            String name = method.getName();
            if (name.equals("equals")) return proxy == args[0];
            if (name.equals("hashCode")) return System.identityHashCode(proxy);
            if (name.equals("glGetShaderiv") || name.equals("glGetProgramiv")) {
                ((IntBuffer) args[2]).put(0, compiles ? 1 : 0);
                return null;
            }
            if (name.startsWith("glCreate") || name.startsWith("glGen")) return nextId++;
            if (name.equals("getWidth")) return 1920;
            if (name.equals("getHeight")) return 1080;
            Class<?> r = method.getReturnType();
            if (r == int.class) return 0;
            if (r == long.class) return 0L;
            if (r == float.class) return 0f;
            if (r == boolean.class) return false;
            return r == String.class ? "" : null;
        });
    }

    /**
     * JUnit makes a new instance for each test, so each test gets a fresh renderer.
     */
    InterfacePrimitiveRenderer renderer = new InterfacePrimitiveRenderer();

    @Before
    public void gpu() {
        // Loads the native code that Pixmap needs, while the GL calls go to the stubs.
        GdxNativesLoader.load();
        compiles = true;
        Gdx.app = (Application) stub(Application.class);
        Gdx.graphics = (Graphics) stub(Graphics.class);
        Gdx.gl = Gdx.gl20 = Gdx.gl30 = (GL30) stub(GL30.class);
        // Counting starts from zero in each test.
        TerrainAtlas.countDrawCalls = true;
        TerrainAtlas.drawCallCount = 0;
    }

    @After
    public void release() {
        renderer.dispose();
        TerrainAtlas.countDrawCalls = false;
    }

    /**
     * A 2 by 2 texture for the quads. The pixmap is freed once the texture has been made from it.
     */
    static Texture texture() {
        Pixmap pixmap = new Pixmap(2, 2, Pixmap.Format.RGBA8888);
        try {
            return new Texture(pixmap);
        } finally {
            pixmap.dispose();
        }
    }

    @Test
    public void queuedTextDrawsOneCallPerRunOfTheSameTexture() {
        Texture a = texture();
        Texture b = texture();
        renderer.begin(new Matrix4(), 960, 540);
        // With batching on, quads wait in the queue until end.
        renderer.batching = true;
        renderer.drawRect(a, 0, 0, 8, 8, -1, true);
        renderer.drawRect(a, 8, 0, 8, 8, -1, true);
        renderer.drawRect(b, 16, 0, 8, 8, -1, true);
        assertEquals(3, renderer.queuedQuads);
        assertEquals(0, TerrainAtlas.drawCallCount);
        renderer.end();
        // The two quads on texture a form one run and the one on b another, so end flushes two
        // draws and empties the queue.
        assertEquals(2, TerrainAtlas.drawCallCount);
        assertEquals(0, renderer.queuedQuads);
    }

    @Test
    public void clipDropsOutsideQuadsAndTrimsCrossingOnes() {
        Texture a = texture();
        renderer.begin(new Matrix4(), 960, 540);
        renderer.setClip(0, 0, 50, 50);
        // This quad lies wholly past the clip, at 60, so it is dropped without a draw.
        renderer.drawRect(a, 60, 60, 10, 10, -1, false);
        assertEquals(0, TerrainAtlas.drawCallCount);
        // x 40..60 cut at 50: the right edge and its u stop halfway.
        renderer.drawRect(a, 40, 0, 20, 10, -1, false);
        assertEquals(1, TerrainAtlas.drawCallCount);
        assertEquals(50f, renderer.quadVerts[12], 0f);
        // The quad's u runs from 0 to 1 over x 40 to 60, so at the cut it is (50 - 40) / 20 = 0.5.
        assertEquals(0.5f, renderer.quadVerts[16], 1e-6f);
        // y is flipped: top 0 of a 540-high view lies at GL y 540.
        assertEquals(540f, renderer.quadVerts[7], 0f);
        renderer.end();
    }

    @Test
    public void withoutACompiledShaderNothingDraws() {
        compiles = false;
        renderer.begin(new Matrix4(), 960, 540);
        // A failed compile leaves the renderer inactive, and later draws are ignored.
        assertFalse(renderer.active);
        renderer.drawRect(texture(), 0, 0, 8, 8, -1, false);
        assertEquals(0, TerrainAtlas.drawCallCount);
    }

    @Test
    public void scissorOfAnEmptyClipHasNoArea() {
        // Only the fifth argument differs between the two calls: 100 gives a scissor with area,
        // and 0 gives an empty one, reported as false.
        assertTrue(InterfacePrimitiveRenderer.applyScissor(2f, 2f, 10, 20, 100, 50, 600));
        assertFalse(InterfacePrimitiveRenderer.applyScissor(2f, 2f, 10, 20, 0, 50, 600));
    }
}
