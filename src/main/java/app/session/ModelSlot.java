/*
 * One login card's chat-head state, kept by LoginScreen per character name while its card is
 * drawn: the widget that carries the head's animation frame and the mesh last built for it.
 */
package app.session;

import app.journal.Widget;
import com.alrevia.obmedex.client.render.terrain.TerrainMeshData;

public final class ModelSlot {

  public final Widget widget = new Widget();
  public TerrainMeshData buffer;

  public ModelSlot(int id) {
    widget.id = id;
  }
}
