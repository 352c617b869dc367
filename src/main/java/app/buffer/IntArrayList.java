/*
 * Growable list of primitive ints held in a public array plus a count. add appends, addFirst
 * inserts at index 0, and get, equals, hashCode and toString read only the first size slots, so
 * spare capacity never affects their results.
 */
package app.buffer;

import app.passkey.GlConstants;

public final class IntArrayList {
    /**
     * Both constructors set this to true, so addFirst shifts the existing values and equals and
     * hashCode compare contents.
     */
    public final boolean ordered;
    /**
     * Slots from index size up to the array length are spare capacity and hold leftover or zero
     * values.
     */
    public int[] elements;
    public int size;

    /**
     * Gives room for 16 values before the first grow.
     */
    public IntArrayList() {
        this(16);
    }

    public IntArrayList(int capacity) {
        this.ordered = true;
        this.elements = new int[capacity];
    }

    /**
     * Grows only when the array is full, to 1.75 times size with a minimum of 8. So 16 grows to 28
     * and 0 grows to 8, and the copy keeps the first size values.
     */
    public final void add(int value) {
        int[] items = this.elements;
        if (this.size == items.length) {
            items = new int[Math.max(8, (int) ((float) this.size * 1.75F))];
            System.arraycopy(this.elements, 0, items, 0, Math.min(this.size, items.length));
            this.elements = items;
        }

        items[this.size++] = value;
    }

    public final int get(int index) {
        // Indices from size up to the array length are rejected even though the array has slots
        // there.
        if (index >= this.size) {
            throw new IndexOutOfBoundsException(
                    GlConstants.newBuilderIntStrings(index, "index can't be >= size: ", " >= ").append(this.size).toString());
        } else {
            return this.elements[index];
        }
    }

    /**
     * Grows by the same rule as add. It then moves every value up one slot with an overlapping
     * System.arraycopy, which copies as if through a temporary buffer, so [5, 6] with 4 added
     * becomes [4, 5, 6].
     */
    public final void addFirst(int value) {
        if (this.size < 0) {
            throw new IndexOutOfBoundsException("index can't be > size: 0 > " + this.size);
        }

        int[] items = this.elements;
        if (this.size == items.length) {
            items = new int[Math.max(8, (int) ((float) this.size * 1.75F))];
            System.arraycopy(this.elements, 0, items, 0, Math.min(this.size, items.length));
            this.elements = items;
        }

        if (this.ordered) {
            System.arraycopy(items, 0, items, 1, this.size);
        } else {
            items[this.size] = items[0];
        }

        ++this.size;
        items[0] = value;
    }

    @Override
    public final boolean equals(Object other) {
        if (other == this) {
            return true;
        } else if (!this.ordered) {
            return false;
        } else if (!(other instanceof IntArrayList)) {
            return false;
        } else {
            IntArrayList list = (IntArrayList) other;
            if (!list.ordered) {
                return false;
            } else if (this.size != list.size) {
                return false;
            } else {
                int[] items = this.elements;
                int[] otherItems = list.elements;

                for (int i = 0; i < this.size; ++i) {
                    if (items[i] != otherItems[i]) {
                        return false;
                    }
                }

                return true;
            }
        }
    }

    @Override
    public final int hashCode() {
        if (!this.ordered) {
            return super.hashCode();
        } else {
            // Folds values as hash * 31 + value, starting from 1, so [1, 2] gives (31 + 1) * 31 +
            // 2 = 994. Lists that equals treats as equal always get equal hashes.
            int[] items = this.elements;
            int count = this.size;
            int hash = 1;

            for (int i = 0; i < count; ++i) {
                hash = hash * 31 + items[i];
            }

            return hash;
        }
    }

    @Override
    public final String toString() {
        if (this.size == 0) {
            return "[]";
        } else {
            int[] items = this.elements;
            StringBuilder builder = new StringBuilder(32);
            builder.append('[');
            builder.append(items[0]);

            for (int i = 1; i < this.size; ++i) {
                builder.append(", ");
                builder.append(items[i]);
            }

            builder.append(']');
            return builder.toString();
        }
    }
}
