/*
 * Allocates arrays of a requested size for an IntFunction caller, with the element type picked by
 * the kind fixed at construction.
 */
package app.journal;

import com.alrevia.obmedex.client.model.definition.IdentityKit;

import java.util.function.IntFunction;

/** Array allocators selected by kind. */
public final class ArrayFactory implements IntFunction<Object> {
    static final int KIT = 0;
    public final int kind;

    public ArrayFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public Object apply(int size) {
        return switch (kind) {
            case KIT -> IdentityKit.newArray(size);
            // Any kind other than KIT gets an Integer array.
            default -> new Integer[size];
        };
    }
}
