/*
 * Immutable record of one input event: a key code, an x/y position, a width, a duration, a repeat
 * flag and an attached WorldMap. The static getters each read one field from the event passed in.
 */
package app.keyinput;

import world.map.WorldMap;

public final class InputEvent {
  public final int keyCode;
  public final int width;
  public final int x;
  public final WorldMap sprite;
  public final boolean repeat;
  public final long duration;
  public final int y;

  /**
   * The parameter order (x, y, width, duration, repeat, sprite) differs from the field declaration
   * order, so callers must follow this signature.
   */
  public InputEvent(int keyCode, int x, int y, int width, long duration, boolean repeat, WorldMap sprite) {
    this.keyCode = keyCode;
    this.x = x;
    this.y = y;
    this.width = width;
    this.duration = duration;
    this.repeat = repeat;
    this.sprite = sprite;
  }

  /**
   * Each static getter dereferences its argument, so a null event throws NullPointerException.
   */
  public static int getKeyCode(InputEvent event) {
    return event.keyCode;
  }

  public static int getX(InputEvent event) {
    return event.x;
  }

  public static long getDuration(InputEvent event) {
    return event.duration;
  }

  public static WorldMap getSprite(InputEvent event) {
    return event.sprite;
  }

  public static boolean isRepeat(InputEvent event) {
    return event.repeat;
  }

  public static int getY(InputEvent event) {
    return event.y;
  }

  public static int getWidth(InputEvent event) {
    return event.width;
  }
}
