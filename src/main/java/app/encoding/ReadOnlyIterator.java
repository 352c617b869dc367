/*
 * Base iterator whose remove always throws UnsupportedOperationException and cannot be overridden.
 */
package app.encoding;

import java.util.Iterator;

public abstract class ReadOnlyIterator implements Iterator {
	@Override
	public final void remove() {
		throw new UnsupportedOperationException();
	}
}
