/*
 * Declares the operations both index-buffer classes share: setting and reading indices, counts,
 * binding, invalidating and dispose.
 */
package gfx.buffer;

import com.badlogic.gdx.utils.Disposable;

import java.nio.ShortBuffer;

public interface IndexData extends Disposable {
    void invalidate();

    void setIndices(short[] arr, int count);

    int getMaxIndexCount();

    void bind();

    void unbind();

    int getIndexCount();

    ShortBuffer getBuffer();
}
