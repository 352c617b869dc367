package app.cache.contiguous;

import net.jpountz.lz4.LZ4Factory;

/**
 * Holds the pure-Java LZ4 factory.
 */
public abstract class SafeLz4Holder {

    /**
     * Pure-Java path, so no native LZ4 library is needed.
     */
    public static final LZ4Factory factory = LZ4Factory.safeInstance();
}
