/*
 * Casts the value to PayloadInfo when kind is 0 and to PayloadDescriptor (the decoded pixels) for
 * any other kind, throwing ClassCastException on a mismatch.
 */
package app.responsive;

import obmedex.widget.PayloadDescriptor;
import java.util.function.Function;

// Casts the argument to the type selected by kind.
public final class CastFunction implements Function {
    public final int kind;

    public CastFunction(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object apply(Object value) {
        switch (kind) {
            case 0:
                return (PayloadInfo) value;
            default:
                return (PayloadDescriptor) value;
        }
    }
}
