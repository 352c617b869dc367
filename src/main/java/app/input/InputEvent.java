/*
 * Immutable record of one input event: its type, group, slot, count, timestamp and repeat flag,
 * plus the WorldMap listener it concerns. All fields are final and set only by the constructor.
 * The static accessors return one field of the event passed in, so a null event throws
 * NullPointerException.
 */
package app.input;

import app.worldmap.WorldMap;

public final class InputEvent {
  public final int type;
  public final int group;
  public final int slot;
  public final int count;
  public final long timestamp;
  public final boolean repeating;
  public final WorldMap listener;

  public InputEvent(int type, int group, int slot, int count, long timestamp, boolean repeating,
      WorldMap listener) {
    this.type = type;
    this.group = group;
    this.slot = slot;
    this.count = count;
    this.timestamp = timestamp;
    this.repeating = repeating;
    this.listener = listener;
  }

  /**
   * Static accessors let callers read fields through a method reference or function value instead
   * of direct field access.
   */
  public static int getType(InputEvent event) {
    return event.type;
  }

  public static int getGroup(InputEvent event) {
    return event.group;
  }

  public static long getTimestamp(InputEvent event) {
    return event.timestamp;
  }

  public static WorldMap getListener(InputEvent event) {
    return event.listener;
  }

  public static boolean isRepeating(InputEvent event) {
    return event.repeating;
  }

  public static int getSlot(InputEvent event) {
    return event.slot;
  }

  public static int getCount(InputEvent event) {
    return event.count;
  }
}
