/*
 * Part of the GPU driver stand-in (see GpuDriver): Robolectric's own GLES20 shadow, which leaves
 * glGetString empty, with the strings the stand-in GPU reports, its compile and link status
 * (every shader compiles and every program links) also for the IntBuffer calls libGDX makes, and
 * names for the buffers and renderbuffers asked for, and the capabilities glEnable turns on.
 * Registered in robolectric.properties (shadows=).
 */
package standin;

import android.opengl.GLES20;

import java.nio.IntBuffer;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

@Implements(GLES20.class)
public class ShadowGles20 extends ShadowGLES20 {
   private static int names;
   private static final Set<Integer> enabled = ConcurrentHashMap.newKeySet();

   @Implementation
   protected static String glGetString(int name) {
      return GpuDriver.glString(name);
   }

   @Implementation
   protected static void glGetShaderiv(int shader, int pname, IntBuffer params) {
      if (pname == GLES20.GL_COMPILE_STATUS) params.put(params.position(), GLES20.GL_TRUE);
   }

   @Implementation
   protected static void glGetProgramiv(int program, int pname, IntBuffer params) {
      if (pname == GLES20.GL_LINK_STATUS) params.put(params.position(), GLES20.GL_TRUE);
   }

   @Implementation
   protected static void glGenBuffers(int n, int[] buffers, int offset) {
      for (int i = 0; i < n; i++) buffers[offset + i] = ++names;
   }

   @Implementation
   protected static void glGenRenderbuffers(int n, int[] renderbuffers, int offset) {
      glGenBuffers(n, renderbuffers, offset);
   }

   @Implementation
   protected static void glEnable(int cap) {
      enabled.add(cap);
   }

   @Implementation
   protected static void glDisable(int cap) {
      enabled.remove(cap);
   }

   @Implementation
   protected static boolean glIsEnabled(int cap) {
      return enabled.contains(cap);
   }
}
