/*
 * Binary searches the first size elements of an ascending int or long array. Each returns the
 * index of a match, or the bitwise complement of the insertion point when the value is absent.
 */
package app.arrays;

import app.util.Assertions;


public abstract class BinarySearch {
    public static final int[] EMPTY_INTS = new int[0];
    public static final Object[] EMPTY_OBJECTS = new Object[0];

    /**
     * Only indices 0..size-1 are read, so size 0 returns ~0, which is -1. Example: searching 5 in
     * {1,3,7} moves low to 2, then high to 1, and returns ~2, which is -3.
     */
    public static final int binarySearchInt(int[] array, int size, int value) {
        Assertions.checkNotNull(array, "array");
        int high = size - 1;
        int low = 0;
        while (low <= high) {
            // The + binds tighter than >>>, so this is (low + high) >>> 1. The unsigned shift
            // keeps the midpoint right even if the sum overflows.
            int mid = low + high >>> 1;
            int midValue = array[mid];
            if (midValue < value) {
                low = mid + 1;
                continue;
            }
            // This is reached only when midValue is at least value, so <= here means equal.
            if (midValue <= value) return mid;
            high = mid - 1;
        }
        // not found: encoded insertion point
        return ~ low;
    }

    public static final int binarySearchLong(long[] array, int size, long value) {
        Assertions.checkNotNull(array, "array");
        int high = size - 1;
        int low = 0;
        while (low <= high) {
            int mid = low + high >>> 1;
            long midValue = array[mid];
            if (Long.compare(midValue, value) < 0) {
                low = mid + 1;
                continue;
            }
            if (Long.compare(midValue, value) <= 0) return mid;
            high = mid - 1;
        }
        // not found: encoded insertion point
        return ~ low;
    }
}
