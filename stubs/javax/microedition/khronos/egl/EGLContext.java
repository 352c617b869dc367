/*
 * Part of the GPU driver stand-in (see standin.GpuDriver). The host's own EGLContext reaches for
 * native EGL, which Robolectric does not have, as soon as the class loads; this one hands out the
 * stand-in EGL instead.
 */
package javax.microedition.khronos.egl;

import javax.microedition.khronos.opengles.GL;

public abstract class EGLContext {
   public static EGL getEGL() {
      return standin.GpuDriver.EGL;
   }

   public abstract GL getGL();
}
