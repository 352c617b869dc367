/*
 * Bundles a render state, an optional map loader and a reason string with the time the request was
 * created.
 */
package com.alrevia.obmedex.client.render.terrain;

import render.RenderState;
import app.scene.MapRegionLoader;

/** One immutable scene request with its queue timestamps. */
public final class SceneRequest {
  public final RenderState state;
  public final MapRegionLoader mapLoader;
  public final String reason;
  public final long sceneStamp;
  public final boolean isSceneApply;
  public final long queuedAt;
  public long lastTouched;

  public SceneRequest(
      RenderState state, MapRegionLoader mapLoader, String reason, long sceneStamp) {
    this.state = state;
    this.mapLoader = mapLoader;
    this.reason = reason;
    this.sceneStamp = sceneStamp;
    // True only when the reason is exactly "sceneApply" and the state was already loaded at
    // construction; a null reason gives false.
    this.isSceneApply = "sceneApply".equals(reason) && state.sceneLoaded;
    this.queuedAt = System.currentTimeMillis();
    // Starts equal to queuedAt; of the timing fields, only lastTouched may change afterward.
    this.lastTouched = queuedAt;
  }
}
