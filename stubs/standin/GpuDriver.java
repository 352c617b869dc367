/*
 * Stand-in for the GPU driver, which the host (Robolectric) does not have: EGL and the GL10 object
 * that a GLSurfaceView hands its renderer. It lets the renderer's code run and draws nothing. EGL
 * offers one RGBA8888 config with a 16-bit depth buffer and no context object; GL10 answers glGetString with an OpenGL
 * ES 3.0 stand-in and ignores every other call. javax.microedition.khronos.egl.EGLContext in stubs/
 * hands this EGL out in place of the native one; the GL thread's part (surface created, changed, frames) is played by the caller.
 */
package standin;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

public final class GpuDriver {
   public static final String VERSION = "OpenGL ES 3.0 stand-in";
   public static final String RENDERER = "Obmedex stand-in GPU";

   public static final EGLDisplay DISPLAY = new EGLDisplay() { };
   public static final EGLConfig CONFIG = new EGLConfig() { };
   public static final EGLSurface SURFACE = new EGLSurface() { };

   /** The one GL object; every call other than glGetString returns its type's zero. */
   public static final GL10 GL = (GL10) Proxy.newProxyInstance(GpuDriver.class.getClassLoader(),
         new Class<?>[]{GL10.class}, (proxy, method, args) -> {
            if (method.getName().equals("glGetString")) return glString((Integer) args[0]);
            return zero(method.getReturnType());
         });

   public static final EGL10 EGL = (EGL10) Proxy.newProxyInstance(GpuDriver.class.getClassLoader(),
         new Class<?>[]{EGL10.class}, (proxy, method, args) -> {
            switch (method.getName()) {
               case "eglGetDisplay":
               case "eglGetCurrentDisplay":
                  return DISPLAY;
               case "eglGetCurrentSurface":
               case "eglCreateWindowSurface":
               case "eglCreatePbufferSurface":
                  return SURFACE;
               case "eglGetError":
                  return EGL10.EGL_SUCCESS;
               case "eglChooseConfig":
               case "eglGetConfigs":
                  EGLConfig[] configs = (EGLConfig[]) args[args.length - 3];
                  if (configs != null && configs.length > 0) configs[0] = CONFIG;
                  ((int[]) args[args.length - 1])[0] = 1;
                  return true;
               case "eglGetConfigAttrib":
                  ((int[]) args[3])[0] = configAttrib((Integer) args[2]);
                  return true;
               case "eglQueryString":
                  return "";
               default:
                  // Every other EGL call succeeds.
                  return method.getReturnType() == boolean.class ? Boolean.TRUE : zero(method.getReturnType());
            }
         });

   private GpuDriver() {
   }

   public static String glString(int name) {
      switch (name) {
         case GL10.GL_VERSION: return VERSION;
         case GL10.GL_RENDERER: return RENDERER;
         case GL10.GL_VENDOR: return "Obmedex";
         case GL10.GL_EXTENSIONS: return "";
         default: return null;
      }
   }

   public static int configAttrib(int attribute) {
      switch (attribute) {
         case EGL10.EGL_RED_SIZE:
         case EGL10.EGL_GREEN_SIZE:
         case EGL10.EGL_BLUE_SIZE:
         case EGL10.EGL_ALPHA_SIZE:
            return 8;
         case EGL10.EGL_DEPTH_SIZE:
            return 16;
         default:
            return 0;
      }
   }

   private static Object zero(Class<?> type) {
      if (type == boolean.class) return false;
      if (type == int.class) return 0;
      if (type == float.class) return 0f;
      if (type == long.class) return 0L;
      if (type == short.class) return (short) 0;
      if (type == byte.class) return (byte) 0;
      if (type == double.class) return 0d;
      if (type == char.class) return (char) 0;
      return null;
   }
}
