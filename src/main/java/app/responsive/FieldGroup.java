/*
 * One runtime field group of the post-link overlay: the group id (1..6, read through
 * Enums.ordinal) and the first slot, last slot and step that WidgetSet.checkShape compares as
 * width, height and depth.
 */
package app.responsive;

public final class FieldGroup {
    public final int groupId;
    public final int width;
    public final int height;
    public final int depth;

    public FieldGroup(int groupId, int width, int height, int depth) {
        this.groupId = groupId;
        this.width = width;
        this.height = height;
        this.depth = depth;
    }
}
