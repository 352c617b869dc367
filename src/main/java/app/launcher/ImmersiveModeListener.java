/*
 * Posts a TaskRunnable of kind 4 to the launcher's handler on every system UI visibility change,
 * so the follow-up work runs on that handler's thread.
 */
package app.launcher;

import android.view.View;

import com.alrevia.obmedex.client.android.AndroidLauncher;

import app.scene.TaskRunnable;

public final class ImmersiveModeListener implements View.OnSystemUiVisibilityChangeListener {
   public final AndroidLauncher launcher;

   public ImmersiveModeListener(AndroidLauncher launcher) {
      this.launcher = launcher;
   }

   @Override
   public final void onSystemUiVisibilityChange(int visibility) {
      this.launcher.handler.post(new TaskRunnable(4, this));
   }
}
