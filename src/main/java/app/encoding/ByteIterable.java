/*
 * An Iterable subtype that declares no members of its own.
 */
package app.encoding;

public interface ByteIterable extends Iterable {
}
