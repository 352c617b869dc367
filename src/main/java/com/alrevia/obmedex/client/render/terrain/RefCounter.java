/*
 * Counts holders of a shared value and reports on the last release whether the value noted while
 * held differs from the one last applied.
 */
package com.alrevia.obmedex.client.render.terrain;

public final class RefCounter {
    public int refCount;
    public int pendingValue;
    public int lastValue;

    /**
     * Mode 1 starts both values at -1; every other mode starts them at 0.
     */
    public RefCounter(int mode) {
        if (mode == 1) {
            this.lastValue = -1;
            this.pendingValue = -1;
        }
    }

    public void retain() {
        if (this.refCount++ == 0) {
            this.pendingValue = -1;
        }
    }

    /**
     * Example in mode 1: retain, setPendingValue(3), release returns true and lastValue becomes 3.
     * A release with nothing noted sets lastValue to -1.
     */
    public boolean release() {
        if (this.refCount <= 0) {
            return false;
        }
        --this.refCount;
        if (this.refCount != 0) {
            return false;
        }
        boolean shouldRebuild = this.pendingValue >= 0 && this.pendingValue != this.lastValue;
        this.lastValue = this.pendingValue;
        return shouldRebuild;
    }

    /**
     * Values set while nothing is held are ignored.
     */
    public void setPendingValue(int value) {
        if (this.refCount > 0) {
            this.pendingValue = value;
        }
    }
}
