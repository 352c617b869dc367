/*
 * Records six global render settings at construction, and isCurrent reports whether all six still
 * match. Any mismatch means work started under this snapshot is stale.
 */
package com.alrevia.obmedex.client.render.terrain;

import app.loop.TextureRaster;
import java.lang.ref.WeakReference;
import app.journal.GameClient;
import definitions.ModelTable;
import app.render2.SceneObjectManager;

/** Capture of the cross-thread fields read before an async mesh build. */
public final class MeshSlot {
  public final boolean sceneEnabled;
  public final boolean renderFlag;
  public final boolean gameHasHm;
  public final long configStamp;
  /**
   * Weak references don't keep an old config or model table alive. Once one is collected, get()
   * returns null and matches only if the live value is also null.
   */
  public final WeakReference configRef;
  public final WeakReference modelTableRef;

  public MeshSlot() {
    this.sceneEnabled = SceneObjectManager.enabled;
    this.renderFlag = TextureRaster.highDetail;
    // Stored as a yes/no, so going from 2 to 3 shadow cascades doesn't make the slot stale, but
    // going from 1 to 0 does.
    this.gameHasHm = GameClient.shadowCascades > 0;
    this.configStamp = TextureRaster.generation;
    this.configRef = new WeakReference<>(TextureRaster.colorTable);
    this.modelTableRef = new WeakReference<>(ModelTable.entries);
  }

  /**
   * A slot captures settings and holds no mesh, so it is never empty (ChunkData.hasRenderable
   * then decides by the captured scene setting and the terrain).
   */
  public boolean isEmpty() {
    return false;
  }

  public static boolean renderFlag(MeshSlot slot) {
    return slot.renderFlag;
  }

  public boolean isCurrent() {
    return sceneEnabled == SceneObjectManager.enabled
        && renderFlag == TextureRaster.highDetail
        && gameHasHm == (GameClient.shadowCascades > 0)
        && configStamp == TextureRaster.generation
        && configRef.get() == TextureRaster.colorTable
        && modelTableRef.get() == ModelTable.entries;
  }
}
