/*
 * One runtime text edit of archive-22: the slot, the identity the widget there must keep (id,
 * parentId, width, height) and its two texts.
 */
package app.responsive;

public final class TextSlotEntry {
    public final int slot;
    public final int id;
    public final int parentId;
    public final int width;
    public final int height;
    public final String disabledMessage;
    public final String enabledMessage;

    public TextSlotEntry(int slot, int id, int parentId, int width, int height, String disabledMessage, String enabledMessage) {
        this.slot = slot;
        this.id = id;
        this.parentId = parentId;
        this.width = width;
        this.height = height;
        this.disabledMessage = disabledMessage;
        this.enabledMessage = enabledMessage;
    }
}
