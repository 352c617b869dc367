/*
 * Abstract base whose constructor passes nulls and a zero to the superclass.
 */
package app.options;

public abstract class DefaultClientOptions extends com.google.android.gms.common.internal.a_2 {

    protected DefaultClientOptions() {
        super(null, null, 0, null, null, null);
    }
}
