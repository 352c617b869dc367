/*
 * Adapts the bundled GLSL ES 3.00 shader sources to the GL in use. On OpenGL ES, a shader that
 * states "precision highp float;" also gets highp ints and mediump 2D and array samplers; on
 * desktop OpenGL, ES version lines become "#version 330" and float precision statements go.
 */
package glsl;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.glutils.GLVersion;

public final class BaseHolder {
    private BaseHolder() {
    }

    public static String normalize(String source) {
        if (source == null) {
            return null;
        }
        GLVersion version = Gdx.graphics != null ? Gdx.graphics.getGLVersion() : null;
        if (version == null || version.getType() == GLVersion.Type.GLES) {
            return source.replace("precision highp float;",
                    "precision highp float;\n"
                            + "precision highp int;\n"
                            + "precision mediump sampler2D;\n"
                            + "precision mediump sampler2DArray;");
        }
        return source
                .replace("#version 300 es", "#version 330")
                .replace("#version 310 es", "#version 330")
                .replace("#version 320 es", "#version 330")
                .replace("precision highp float;", "")
                .replace("precision mediump float;", "");
    }
}
