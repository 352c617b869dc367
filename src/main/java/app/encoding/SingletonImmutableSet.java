/*
 * An immutable collection that holds exactly one element. Its size is always 1, and contains,
 * hashCode and toString all defer to that element.
 */
package app.encoding;

import app.base.StringUtil;

import java.util.Iterator;

public final class SingletonImmutableSet extends ImmutableCollection {
	public final transient Object element;

	public SingletonImmutableSet(Object obj) {
		this.element = obj;
	}

	@Override
	public final int copyIntoArray(Object[] dest) {
		// Writes only slot 0 of dest and returns 1, the number of slots written, so dest needs a
		// length of at least 1.
		dest[0] = this.element;
		return 1;
	}

	@Override
	public final boolean contains(Object obj) {
		return this.element.equals(obj);
	}

	@Override
	public final ReadOnlyIterator readOnlyIterator() {
		return new SingletonIterator(this.element);
	}

	@Override
	public final ImmutableList createAsList() {
		Object[] elements = new Object[] { this.element };
		// the list may not hold null elements
		for (int i = 0; i < 1; i++) {
			ReadOnlyListIterator emptyIterator = ImmutableList.EMPTY_ITERATOR;
			if (elements[i] == null) {
				throw new NullPointerException(StringUtil.appendInt("at index ", i));
			}
		}
		// Reached only when the element is non-null. The list is built over a fresh one-slot
		// array, so no caller holds that array.
		return ImmutableList.fromArray(1, elements);
	}

	@Override
	public final int hashCode() {
		return this.element.hashCode();
	}

	@Override
	public final Iterator iterator() {
		return new SingletonIterator(this.element);
	}

	@Override
	public final int size() {
		return 1;
	}

	@Override
	public final String toString() {
		return StringUtil.concat("[", this.element.toString(), "]");
	}
}
