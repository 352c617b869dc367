/*
 * Abstract class with no members, so it cannot be instantiated directly.
 */
package app.encoding;

public abstract class RoundingModeMap {
}
