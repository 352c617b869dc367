/*
 * Holds a water shader program and the buffers and values fed to its uniforms. Every setter writes
 * only when a program is set and the named uniform is present, so a shader without a given uniform
 * is skipped without error. preprocessShader fills in fixed sizes for the client placeholders in
 * shader source and can inline the shared globals file.
 */
package com.alrevia.obmedex.client.render.terrain;

import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import glsl.BaseHolder;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import app.model.CloudEntry;
import app.model.ShipWorld;

public final class WaterShaderUniforms {
   public ShaderProgram shaderProgram;
   public float impactScale = 12.0F;
   public float rippleScale = 2.0F;
   public float flowScale = 1.0F;
   public final float[] flowBuffer = new float[32];
   public final float[] impactBuffer = new float[8];
   public final float[] rippleBuffer = new float[8];
   public final float[] lightBuffer = new float[32];
   public final float[] spotBuffer = new float[96];
   public final float[] colorBuffer = new float[96];
   public double lightX;
   public double lightY;
   public float lightZ;
   public float lightW;
   public boolean waterfallActive;
   public int waterfallFrame;

   public final void setWaterfallImpact(boolean enabled) {
      // Writes only on a state change, and records the new state only once the uniform has been
      // written.
      if (this.waterfallActive != enabled && this.shaderProgram != null && this.shaderProgram.hasUniform("WaterfallImpact")) {
         this.shaderProgram.setUniformf("WaterfallImpact", 2912.4844F, 3005.015F, 26.4F, enabled ? 3.09375F : 0.0F);
         this.waterfallActive = enabled;
      }
   }

   public final void setFloat(float value, String name) {
      // uniformLocation with false is used as an existence check; a negative location skips the
      // write.
      if (this.shaderProgram != null && this.shaderProgram.fetchUniformLocation(name, false) >= 0) {
         this.shaderProgram.setUniformf(name, value);
      }
   }

   public final void setInt(String name, int value) {
      if (this.shaderProgram != null && this.shaderProgram.fetchUniformLocation(name, false) >= 0) {
         this.shaderProgram.setUniformi(name, value);
      }
   }

   public final void setVec3(String name, float x, float y, float z) {
      if (this.shaderProgram != null && this.shaderProgram.fetchUniformLocation(name, false) >= 0) {
         this.shaderProgram.setUniformf(name, x, y, z);
      }
   }

   public final void setLightPosition(String name, ShipWorld world, CloudEntry light) {
      if (this.shaderProgram != null && this.shaderProgram.fetchUniformLocation(name, false) >= 0) {
         // A null light sends the fixed value (0, 0, 1, 0).
         if (light == null) {
            this.shaderProgram.setUniformf(name, 0.0F, 0.0F, 1.0F, 0.0F);
         } else {
            // x, y and strength come interpolated from the world; the radius comes straight from the
            // light.
            this.shaderProgram.setUniformf(name, world.interpolatedSwellX(light), world.interpolatedSwellY(light), light.radius, world.interpolatedSwellStrength(light));
         }
      }
   }

   public static String preprocessShader(String source, boolean src2) {
      if (source == null) {
         return null;
      } else {
         // Sets the flow buffer size to 64 and both light limits to 256; globals are inlined only
         // when src2 is true, and a missing globals file is replaced with nothing.
         String preprocessed = source.replace("#define WATER_FLOW_BUFFER XXX_FROM_CLIENT", "#define WATER_FLOW_BUFFER 64");
         if (src2) {
            String globals = readResource("/assets/shaders/globals.glsl");
            preprocessed = preprocessed.replace("#define GLOBALS", globals == null ? "" : globals);
         }

         preprocessed = preprocessed.replace("#define MAX_LIGHTS XXX_FROM_CLIENT", "#define MAX_LIGHTS 256");
         preprocessed = preprocessed.replace("#define MAX_LIGHTS_VBO XXX_FROM_CLIENT", "#define MAX_LIGHTS_VBO 256");
         return BaseHolder.normalize(preprocessed);
      }
   }

   public static String readResource(String path) {
      // Returns null when the resource is missing or any read fails; lines are joined with '\n',
      // so the result always ends with a newline.
      try (InputStream in = WaterShaderUniforms.class.getResourceAsStream(path)) {
         if (in == null) {
            return null;
         }

         StringBuilder out = new StringBuilder(4096);
         try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for(String line = reader.readLine(); line != null; line = reader.readLine()) {
               out.append(line).append('\n');
            }
         }

         return out.toString();
      } catch (Exception e) {
         return null;
      }
   }

   public static float impactStrength(float x, float y, float z) {
      // Returns 8.8 for points inside a fixed axis-aligned box and 0 everywhere else.
      if (Math.abs(x - 2912.4844F) < 7.09375F && y > 3004.855F && y < 3009.015F && Math.abs(z - 26.4F) < 34.0F) {
         return 8.8F;
      }

      return 0.0F;
   }
}
