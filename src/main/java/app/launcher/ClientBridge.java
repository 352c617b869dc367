/*
 * The game's Android application: the activity base that AndroidLauncher fills in onCreate (the
 * renderer, input, audio, files, net, clipboard and the game listener) and that serves them as
 * libGDX's Application to the rest of the client. Its lifecycle passes pause, resume and destroy to
 * the renderer as requests for the GL thread, and starts and stops input, audio and the keyboard
 * height monitor with the activity.
 */
package app.launcher;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.view.Window;

import app.input.FrameRenderer;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.ApplicationLogger;
import com.badlogic.gdx.Audio;
import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.LifecycleListener;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.backends.android.AndroidApplicationBase;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.backends.android.AndroidAudio;
import com.badlogic.gdx.backends.android.AndroidClipboard;
import com.badlogic.gdx.backends.android.AndroidFiles;
import com.badlogic.gdx.backends.android.AndroidInput;
import com.badlogic.gdx.backends.android.AndroidPreferences;
import com.badlogic.gdx.backends.android.DefaultAndroidAudio;
import com.badlogic.gdx.backends.android.DefaultAndroidInput;
import com.badlogic.gdx.backends.android.keyboardheight.KeyboardHeightProvider;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Clipboard;
import com.badlogic.gdx.utils.SnapshotArray;

public class ClientBridge extends Activity implements AndroidApplicationBase {
   public ObmedexGlRenderer renderer;
   public AndroidInput gameContext;
   public AndroidAudio configuredServices;
   public AndroidFiles defaultServices;
   public Net alternateServices;
   public AndroidClipboard buildListener;
   /**
    * The game listener. Its create, resize, pause and resume run inlined in the renderer, so no
    * ApplicationListener object stands for it.
    */
   public FrameRenderer game;
   public Handler handler;
   public boolean firstResume = true;
   public final Array<Runnable> runnables = new Array<>();
   public final Array<Runnable> executedRunnables = new Array<>();
   public final SnapshotArray<LifecycleListener> lifecycleListeners = new SnapshotArray<>(LifecycleListener.class);
   public int logLevel = Application.LOG_INFO;
   public ApplicationLogger logger;
   public boolean immersiveMode;
   public KeyboardHeightProvider keyboardMonitor;

   @Override
   protected void onPause() {
      this.renderer.pause();
      this.gameContext.onPause();
      if (this.isFinishing()) {
         this.renderer.clearManagedCaches();
         this.renderer.destroy();
      }
      this.renderer.onPauseGLSurfaceView();
      super.onPause();
      this.keyboardMonitor.setKeyboardHeightObserver(null);
   }

   @Override
   protected void onResume() {
      Gdx.app = this;
      Gdx.input = this.gameContext;
      Gdx.audio = this.configuredServices;
      Gdx.files = this.defaultServices;
      Gdx.graphics = this.renderer;
      Gdx.net = this.alternateServices;
      this.gameContext.onResume();
      this.renderer.onResumeGLSurfaceView();
      // The first resume follows onCreate, where the renderer starts itself on its first surface.
      if (!this.firstResume) {
         this.renderer.resume();
      } else {
         this.firstResume = false;
      }
      this.configuredServices.resume();
      super.onResume();
      // libGDX's input observes keyboard heights only to move its own native text field, which the
      // game does not use (its soft keyboard is app.android.SoftKeyboard), and that observer needs
      // libGDX's AndroidApplication as its host; this bridge is none, so no observer is set.
      this.renderer.glView.post(() -> this.keyboardMonitor.start());
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      this.keyboardMonitor.close();
   }

   @Override
   public ApplicationListener getApplicationListener() {
      return null;
   }

   @Override
   public Graphics getGraphics() {
      return this.renderer;
   }

   @Override
   public Audio getAudio() {
      return this.configuredServices;
   }

   @Override
   public AndroidInput getInput() {
      return this.gameContext;
   }

   @Override
   public Files getFiles() {
      return this.defaultServices;
   }

   @Override
   public Net getNet() {
      return this.alternateServices;
   }

   @Override
   public void log(String tag, String message) {
      if (this.logLevel >= LOG_INFO) this.logger.log(tag, message);
   }

   @Override
   public void log(String tag, String message, Throwable exception) {
      if (this.logLevel >= LOG_INFO) this.logger.log(tag, message, exception);
   }

   @Override
   public void error(String tag, String message) {
      if (this.logLevel >= LOG_ERROR) this.logger.error(tag, message);
   }

   @Override
   public void error(String tag, String message, Throwable exception) {
      if (this.logLevel >= LOG_ERROR) this.logger.error(tag, message, exception);
   }

   @Override
   public void debug(String tag, String message) {
      if (this.logLevel >= LOG_DEBUG) this.logger.debug(tag, message);
   }

   @Override
   public void debug(String tag, String message, Throwable exception) {
      if (this.logLevel >= LOG_DEBUG) this.logger.debug(tag, message, exception);
   }

   @Override
   public void setLogLevel(int logLevel) {
      this.logLevel = logLevel;
   }

   @Override
   public int getLogLevel() {
      return this.logLevel;
   }

   @Override
   public void setApplicationLogger(ApplicationLogger logger) {
      this.logger = logger;
   }

   @Override
   public ApplicationLogger getApplicationLogger() {
      return this.logger;
   }

   @Override
   public ApplicationType getType() {
      return ApplicationType.Android;
   }

   @Override
   public int getVersion() {
      return Build.VERSION.SDK_INT;
   }

   @Override
   public long getJavaHeap() {
      return Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
   }

   @Override
   public long getNativeHeap() {
      return Debug.getNativeHeapAllocatedSize();
   }

   @Override
   public Preferences getPreferences(String name) {
      return new AndroidPreferences(this.getSharedPreferences(name, Context.MODE_PRIVATE));
   }

   @Override
   public Clipboard getClipboard() {
      return this.buildListener;
   }

   /** Queues the runnable for the GL thread, which runs it at the start of its next frame. */
   @Override
   public void postRunnable(Runnable runnable) {
      synchronized (this.runnables) {
         this.runnables.add(runnable);
         this.renderer.requestRendering();
      }
   }

   @Override
   public void exit() {
      this.handler.post(this::finish);
   }

   @Override
   public void addLifecycleListener(LifecycleListener listener) {
      synchronized (this.lifecycleListeners) {
         this.lifecycleListeners.add(listener);
      }
   }

   @Override
   public void removeLifecycleListener(LifecycleListener listener) {
      synchronized (this.lifecycleListeners) {
         this.lifecycleListeners.removeValue(listener, true);
      }
   }

   @Override
   public Context getContext() {
      return this;
   }

   @Override
   public Array<Runnable> getRunnables() {
      return this.runnables;
   }

   @Override
   public Array<Runnable> getExecutedRunnables() {
      return this.executedRunnables;
   }

   @Override
   public SnapshotArray<LifecycleListener> getLifecycleListeners() {
      return this.lifecycleListeners;
   }

   @Override
   public Window getApplicationWindow() {
      return this.getWindow();
   }

   @Override
   public void useImmersiveMode(boolean use) {
      this.immersiveMode = use;
      if (use) {
         // Hides the status and navigation bars; they come back for a moment on a swipe.
         this.getWindow().getDecorView().setSystemUiVisibility(5894);
      }
   }

   @Override
   public Handler getHandler() {
      return this.handler;
   }

   @Override
   public AndroidAudio createAudio(Context context, AndroidApplicationConfiguration config) {
      return new DefaultAndroidAudio(context, config);
   }

   @Override
   public AndroidInput createInput(Application activity, Context context, Object view, AndroidApplicationConfiguration config) {
      return new DefaultAndroidInput(activity, context, view, config);
   }
}
