/*
 * Immutable record of a kind code and three int values. The constructor rejects kind 0 with
 * IllegalArgumentException and any kind outside 1 to 6 with NullPointerException, so every built
 * instance has kind 1 to 6.
 */
package obmedex.widget;

public final class FieldIntent {

  public final int kind;

  public final int primary;

  public final int secondary;

  public final int tertiary;

  public FieldIntent(int kind, int primary, int secondary, int tertiary) {
    if (kind == 0) {
      throw new IllegalArgumentException("runtime field intent kind is null");
    }
    this.kind = kind;
    switch (kind) {
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
        this.primary = primary;
        this.secondary = secondary;
        this.tertiary = tertiary;
        return;
      default:
        throw new NullPointerException();
    }
  }
}
