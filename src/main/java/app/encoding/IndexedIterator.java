/*
 * Walks a VertexHashTable's bytes by position through internalByteAt, from 0 up to the size read
 * at construction.
 */
package app.encoding;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class IndexedIterator implements Iterator {
	public int index;

	public final int size;
	public final VertexHashTable source;

	public IndexedIterator(VertexHashTable source) {
		this.source = source;
		this.index = 0;
		this.size = source.size();
	}

	public final boolean hasNext() {
		return this.index < this.size;
	}

	public final Object next() {
		int current = this.index;
		// Past the end, next throws NoSuchElementException and leaves index unchanged, so hasNext
		// stays false.
		if (current < this.size) {
			this.index = current + 1;
			return this.source.internalByteAt(current);
		} else {
			throw new NoSuchElementException();
		}
	}

	public final void remove() {
		throw new UnsupportedOperationException();
	}
}
