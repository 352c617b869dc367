/*
 * Holds sixteen WidgetSprite references in named fields beside a separate array field; nothing in
 * the class links the array to the named fields, so callers assign each one.
 */
package app.session;

import app.sprite.WidgetSprite;

public final class ControlGroup {
  public WidgetSprite slot1;
  public WidgetSprite slot2;
  public WidgetSprite slot3;
  public WidgetSprite slot4;
  public WidgetSprite slot5;
  public WidgetSprite slot6;
  public WidgetSprite slot7;
  public WidgetSprite slot8;
  public WidgetSprite slot9;
  public WidgetSprite slot10;
  public WidgetSprite slot11;
  public WidgetSprite slot12;
  public WidgetSprite slot13;
  public WidgetSprite slot14;
  public WidgetSprite slot15;
  public WidgetSprite slot16;
  public WidgetSprite[] slots;
}
