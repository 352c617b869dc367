/*
 * Holds an id, a size and a label, plus volatile cached values that the static setters fill in.
 * getValues returns the cached array when it has elements and the shared empty array otherwise.
 * The count is stored separately and is never derived from the array.
 */
package app.journal;

/** Cached values per id, falling back to a shared array when none are cached. */
public final class ModelBuffer {
    public final int id;
    public final int width;
    public final int height;
    public final String label;

    /**
     * The fourth int is discarded; the label is kept.
     */
    public ModelBuffer(int id, int width, int height, int ignored, String label) {
        this(id, width, height, label);
    }

    public ModelBuffer(int id, int width, int height) {
        this(id, width, height, null);
    }

    public ModelBuffer(int id, int width, int height, String label) {
        this.id = id;
        this.width = width;
        this.height = height;
        this.label = label;
    }

    public volatile int[] cachedValues;
    public volatile int cachedCount;
    public volatile int[] emptyValues = GameClient.EMPTY_VALUES;
    /**
     * Stays -1 until setCachedKey stores a key.
     */
    public volatile int cachedKey = -1;

    public static int countOf(ModelBuffer buffer) {
        return buffer.cachedCount;
    }

    public static void setEmptyValues(ModelBuffer buffer, int[] values) {
        buffer.emptyValues = values;
    }

    public static void setCachedValues(ModelBuffer buffer, int[] values) {
        buffer.cachedValues = values;
    }

    public static void setCachedCount(ModelBuffer buffer, int count) {
        buffer.cachedCount = count;
    }

    public static void setCachedKey(ModelBuffer buffer, int key) {
        buffer.cachedKey = key;
    }

    public int[] getValues() {
        int[] value = cachedValues;
        // A null or zero-length cache both fall back, so the result is null only if emptyValues
        // was set to null.
        if (value == null || value.length <= 0) {
            value = emptyValues;
        }

        return value;
    }

    public int getCount() {
        return cachedCount;
    }

}
