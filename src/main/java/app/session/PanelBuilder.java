/*
 * Accumulates TileEntry items for one login-screen panel; each add method builds a rectangle from
 * the frame's rowHeight, x or width plus its own type code, then passes everything to addItem.
 * Every item stores the same cursor rectangle, which starts as origin, a Rect at 0,0 sized by the
 * constructor's left and top values.
 */
package app.session;

import account.LoginName;
import account.LoginScreen;
import account.TileEntry;
import app.ui.Rect;
import layout.Frame;

import java.util.ArrayList;

public final class PanelBuilder {
  public final LoginScreen owner;
  public final ArrayList<TileEntry> items = new ArrayList<>();
  public final Rect origin;
  public final Frame layout;
  public final boolean masked;
  public Rect cardArea;
  public Rect worldArea;
  public Rect cursor;

  public PanelBuilder(
      LoginScreen owner,
      Frame pressure,
      int left,
      int top,
      boolean controlsLocked) {
    this.owner = owner;
    layout = pressure;
    cursor = origin = new Rect(0, 0, left, top);
    masked = controlsLocked;
  }

  /**
   * Places a text entry; a hidden value is shown as asterisks and the label stands in for an empty one.
   */
  public void addField(
      String id,
      String label,
      String value,
      int x,
      int y,
      int w,
      int size,
      boolean disabled) {
    // A disabled value is masked with one asterisk per character, so "abc" becomes "***"; the
    // regex dot does not match line terminators.
    value = disabled ? value.replaceAll(".", "*") : value;
    String display = value.isEmpty() ? label : value;
    Rect bounds = new Rect(x, y, w, layout.rowHeight);
    // fg is 0 when the label stands in for an empty value and 1 for real text; the size argument
    // is the field index compared with focusedField and handed to RefreshTask.
    int fg = value.isEmpty() ? 0 : 1;
    boolean fs = owner.focusedField == size;
    Runnable ed = new RefreshTask(this, size, disabled);
    addItem(id, display, bounds, 5, fg, "", masked, fs, ed, null);
  }

  public void addButton(
      String id,
      String label,
      int x,
      int y,
      int w,
      int fg,
      String summary,
      boolean disabled,
      boolean consumed,
      Runnable onClick) {
    // A masked builder forces every button disabled, whatever the caller passes.
    disabled = disabled || masked;
    addItem(
        id, label, new Rect(x, y, w, layout.rowHeight),
        4, fg, summary, disabled, consumed, onClick, null);
  }

  public void addHeading(String label, int y) {
    int hh = 26;
    // Headings span the frame less 16 px on each side and are 26 px tall.
    int xx = layout.x + 16;
    int ww = layout.width - 32;
    int variant = 3;
    addItem("heading", label, new Rect(xx, y, ww, hh), variant, 0, "", false, false, null, null);
  }

  public void addLabel(int x, int y, int w, int h, int size, String text) {
    // The key includes the current item count, so each label key is unique within this builder.
    addItem(
        "label:" + items.size(), text, new Rect(x, y, w, h), 2, size, "", false, false, null, null);
  }

  /** Creates an item anchored to the current cursor and appends it to the panel. */
  public void addItem(
      String key,
      String label,
      Rect rect,
      int type,
      int value,
      String summary,
      boolean disabled,
      boolean consumed,
      Runnable onClick,
      LoginName acct) {
    items.add(
        new TileEntry(
            key, label, rect, cursor, type, value, summary, disabled, consumed, onClick, acct));
  }

}
