package app.loader;

import java.util.HashMap;

/**
 * Thread-local that supplies either a fresh map or a one-element int array,
 * depending on its kind.
 */
public final class ScratchLocal extends ThreadLocal {
    public final int kind;

    public ScratchLocal(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object initialValue() {
        // Kind 0 gives a HashMap. Every other kind gives int[1]. Each thread gets its own
        // instance.
        switch (this.kind) {
            case 0:
                return new HashMap<Object, Object>();
            default:
                return new int[1];
        }
    }
}
