/*
 * Mutable per-key state: type and group are fixed at construction, while enabled and repeatable
 * start true and the other flags start false.
 */
package app.input;

import app.worldmap.WorldMap;

public final class KeyState {
  public boolean pressed;
  public WorldMap listener;
  public boolean handled;
  public boolean cancelled;
  public boolean enabled = true;
  public boolean repeatable = true;
  public final int type;
  public final int group;

  public KeyState(int type, int group) {
    this.type = type;
    this.group = group;
  }
}
