package app.cache.contiguous;

import net.jpountz.lz4.LZ4Factory;

/**
 * Holds the {@link LZ4Factory}, preferring the fastest instance the platform supports and falling back to the pure-Java one.
 */
public abstract class Lz4FactoryHolder {

    /**
     * The factory chosen once when this class is initialized.
     */
    public static final LZ4Factory factory;

    /**
     * Picks the fastest factory, or the pure-Java instance when loading the faster binding fails.
     */
    static {
        LZ4Factory created;
        try {
            // fastestInstance can fail with a LinkageError when the native binding cannot load;
            // the pure-Java instance then keeps compression available.
            created = LZ4Factory.fastestInstance();
        } catch (LinkageError ignored) {
            created = LZ4Factory.safeInstance();
        }
        factory = created;
    }
}
