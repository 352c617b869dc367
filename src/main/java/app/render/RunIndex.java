/*
 * Keeps a cloned byte array beside the packed long entries and derives uniqueKeys: the high 32
 * bits of each run of consecutive entries that share them. One pass sizes the array and a second
 * fills it. High words 5, 5, 7, 5 give keys 5, 7, 5.
 */
package app.render;

public final class RunIndex {
    public final byte[] data;
    public final long[] entries;
    public final int[] uniqueKeys;

    public RunIndex(byte[] bytes, long[] packed) {
        this.data = (byte[]) bytes.clone();
        this.entries = packed;
        // Counts runs of equal high words, then stores each run's key.
        int previous = -1;
        int count = 0;
        for (long entry : packed) {
            int key = (int) (entry >>> 32);
            if (key != previous) {
                count++;
                previous = key;
            }
        }
        this.uniqueKeys = new int[count];
        int next = 0;
        int last = -1;
        for (long entry : packed) {
            int key = (int) (entry >>> 32);
            if (key != last) {
                int[] keys = this.uniqueKeys;
                last = key;
                next++;
                keys[next - 1] = last;
            }
        }
    }
}
