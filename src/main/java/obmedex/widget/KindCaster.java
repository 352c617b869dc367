/*
 * Returns its argument unchanged, cast to ArchiveDescriptor when kind is 0 and to
 * PayloadDescriptor otherwise. A mismatched object throws ClassCastException.
 */
package obmedex.widget;

import java.util.function.Function;

public final class KindCaster implements Function {
    public final int kind;

    public KindCaster(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object apply(Object obj) {
        switch (this.kind) {
            case 0:
                return (ArchiveDescriptor) obj;
            default:
                return (PayloadDescriptor) obj;
        }
    }
}
