/*
 * Holder pairing a slot number with a name and sprite, as queued by
 * DefinitionLoader.classifyCombatIcon.
 */
package obmedex.widget;

public final class SlotEntry {
   public final int slot;
   public final String name;
   public final SpriteDescriptor sprite;

   public SlotEntry(int slot, String name, SpriteDescriptor sprite) {
      this.slot = slot;
      this.name = name;
      this.sprite = sprite;
   }
}
