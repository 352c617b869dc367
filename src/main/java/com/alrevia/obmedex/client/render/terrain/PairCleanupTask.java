/*
 * Runnable that logs a queued SceneRequest's reason, generation, time in queue and heap use. It
 * then clears the request's scene unless told to keep it, and finally runs the map loader if one
 * is set.
 */
package com.alrevia.obmedex.client.render.terrain;

/** Logs and runs the cleanup of a queued scene request. */
public final class PairCleanupTask implements Runnable {
  public final SceneRequest request;
  public final boolean keepCompatibilityScene;

  public PairCleanupTask(SceneRequest request, boolean keepCompatibilityScene) {
    this.request = request;
    this.keepCompatibilityScene = keepCompatibilityScene;
  }

  @Override
  public final void run() {
    System.out.println(
        "[SceneLifecycle] pairCleanupStart reason="
            + request.reason
            + " generation="
            + request.state.generation
            + " queuedMs="
            + (System.currentTimeMillis() - request.queuedAt)
            + " keepCompatibilityScene="
            + keepCompatibilityScene
            + " heapUsedMiB="
            + ((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1_048_576L));
    if (!keepCompatibilityScene) {
      // The clear runs before the loader, so the load never sees the old scene.
      request.state.clearScene();
    }
    if (request.mapLoader != null) {
      request.mapLoader.load();
    }
  }
}
