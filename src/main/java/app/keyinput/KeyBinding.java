/*
 * Binding record with a fixed id and group and mutable state; a new binding starts enabled and
 * repeating, inactive, with a null target.
 */
package app.keyinput;

import app.worldmap.WorldMap;

public final class KeyBinding {
   public final int id;
   public final int group;
   public boolean enabled = true;
   public boolean repeating = true;
   public WorldMap target;
   public boolean active;

   public KeyBinding(int id, int group) {
      this.id = id;
      this.group = group;
   }
}
