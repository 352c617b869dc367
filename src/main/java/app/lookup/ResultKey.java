/*
 * A map key made of an index and a sub-index (DeviceKeyUtil.putAndCreate); two keys with the same
 * pair are equal, so a new key finds the value stored under an earlier one.
 */
package app.lookup;

public final class ResultKey {
    public final int idx;
    public final int subIdx;

    public ResultKey(int idx, int subIdx) {
        this.idx = idx;
        this.subIdx = subIdx;
    }

    @Override
    public final boolean equals(Object other) {
        return other instanceof ResultKey && ((ResultKey) other).idx == idx && ((ResultKey) other).subIdx == subIdx;
    }

    @Override
    public final int hashCode() {
        return idx * 31 + subIdx;
    }
}
