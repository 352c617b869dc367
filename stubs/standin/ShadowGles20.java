/*
 * Part of the GPU driver stand-in (see GpuDriver): Robolectric's own GLES20 shadow, which leaves
 * glGetString empty, with the strings the stand-in GPU reports. Registered in
 * robolectric.properties (shadows=).
 */
package standin;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

@Implements(GLES20.class)
public class ShadowGles20 extends ShadowGLES20 {
   @Implementation
   protected static String glGetString(int name) {
      return GpuDriver.glString(name);
   }
}
