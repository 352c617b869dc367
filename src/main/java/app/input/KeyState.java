/*
 * The record of one touch, made at touch-down with its point in type and group: ListTask kind 7
 * fills it on the client thread (the world map under it as callback, repeat while the modifier
 * key is held, active once filled), and the move and release tasks read it. enabled and repeat
 * start true and the other flags start false; a world map under the touch is dragged while enabled.
 */
package app.input;

import app.worldmap.WorldMap;

public final class KeyState {
  public boolean pressed;
  public WorldMap callback;
  public boolean handled;
  public boolean cancelled;
  public boolean enabled = true;
  public boolean repeat = true;
  public boolean active;
  public boolean moved;
  public final int type;
  public final int group;

  public KeyState(int type, int group) {
    this.type = type;
    this.group = group;
  }
}
