/*
 * A buffer of 16-bit values with a fixed capacity and a current count, as CallbackQueue's
 * int-capacity role keeps one: write replaces the contents, getBuffer exposes them, release frees
 * the native memory.
 */
package app.render;

import java.nio.ShortBuffer;

public interface DeviceKeyService {
    void reset();

    void write(short[] samples, int numSamples);

    int getMaxCount();

    void flush();

    void rewind();

    int getCount();

    void release();

    ShortBuffer getBuffer();
}
