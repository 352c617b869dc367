/*
 * Pauses the launcher's audio when the game pauses and releases it when the game is destroyed.
 * AndroidLauncher registers one in onCreate; the renderer calls it on the GL thread.
 */
package app.launcher;

import com.badlogic.gdx.LifecycleListener;

public final class LifecycleHook implements LifecycleListener {
   public final ClientBridge launcher;

   public LifecycleHook(ClientBridge launcher) {
      this.launcher = launcher;
   }

   @Override
   public void pause() {
      this.launcher.configuredServices.pause();
   }

   @Override
   public void resume() {
   }

   @Override
   public void dispose() {
      this.launcher.configuredServices.dispose();
   }
}
