/*
 * Immutable key of three strings (name, variant, revision). Its equals and hashCode both use all
 * three fields, so equal keys hash alike in maps and sets. A null in any field makes both methods
 * throw NullPointerException.
 */
package app.responsive;

public final class DepthComparator {

  public final String name;

  public final String variant;

  public final String revision;

  public DepthComparator(String name, String variant, String revision) {
    this.name = name;
    this.variant = variant;
    this.revision = revision;
  }

  @Override
  public final boolean equals(Object candidate) {
    if (this == candidate) {
      return true;
    }
    if (!(candidate instanceof DepthComparator)) {
      return false;
    }
    DepthComparator that = (DepthComparator) candidate;
    return name.equals(that.name) && variant.equals(that.variant) && revision.equals(that.revision);
  }

  @Override
  public final int hashCode() {
    int result = name.hashCode();
    result = 31 * result + variant.hashCode();
    result = 31 * result + revision.hashCode();
    // The trailing + 0 adds nothing, so the result is the combined hash of the three fields times
    // 31.
    return 31 * result + 0;
  }
}
