package com.taldafen.client.render;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;

/**
 * Helpers that adapt shader sources to the active GL backend.
 *
 * <p>On GLES backends the {@code precision highp float;} line is extended with explicit default
 * precisions for {@code int}, {@code sampler2D} and {@code sampler2DArray}. On desktop the ES
 * version directives are rewritten to {@code #version 330} and the float precision lines are
 * removed.
 */
public final class ShaderPreprocess {

    private ShaderPreprocess() {}

    /** True when a GLES (Android/iOS) context is active. */
    public static boolean isGles() {
        // Gdx.app is null before a libGDX application exists, so that case takes the desktop
        // rewrite.
        return Gdx.app != null
                && (Gdx.app.getType() == Application.ApplicationType.Android
                     || Gdx.app.getType() == Application.ApplicationType.iOS);
    }

    /**
     * Final version/precision fix-up applied to a shader source right before it is compiled.
     * Returns null for a null source.
     */
    public static String versionAndPrecision(String out) {
        if (out == null) return null;
        // String.replace rewrites every exact match. On GLES only the literal highp float line
        // gains the extra defaults; a source with only a mediump float line is returned unchanged.
        if (isGles()) {
            // Add default precisions for int and sampler types next to the float precision line.
            return out.replace(
                "precision highp float;",
                "precision highp float;\n"
                + "precision highp int;\n"
                + "precision mediump sampler2D;\n"
                + "precision mediump sampler2DArray;");
        } else {
            // Desktop: map ES version directives to 330 and strip the float precision lines.
            return out.replace("#version 300 es", "#version 330")
                      .replace("#version 310 es", "#version 330")
                      .replace("#version 320 es", "#version 330")
                      .replace("precision highp float;", "")
                      .replace("precision mediump float;", "");
        }
    }
}
