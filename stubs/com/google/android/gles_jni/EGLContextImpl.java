/*
 * Part of the GPU driver stand-in (see standin.GpuDriver). EGL10's constants build one of these
 * when the interface loads; the host's own class reaches for native GL at that point, which
 * Robolectric does not have. This one holds the handle and hands out the stand-in GL.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext {
   long mEGLContext;

   public EGLContextImpl(long context) {
      this.mEGLContext = context;
   }

   @Override
   public GL getGL() {
      return standin.GpuDriver.GL;
   }
}
