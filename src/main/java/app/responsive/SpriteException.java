/*
 * A checked I/O error for sprite resolution. Because it extends IOException, handlers for
 * IOException also catch it.
 */
package app.responsive;

import java.io.IOException;

public final class SpriteException extends IOException {
    public SpriteException(String s) { super(s); }
    public SpriteException(String s, Throwable cause) { super(s, cause); }
}
