package obmedex.widget;

import java.io.IOException;

/** Runtime boundary failure for sprite binding construction and resolution. */
public final class SpriteException extends IOException {
    /**
     * Checked IOException; inside futures it is wrapped in CompletionException.
     */
    public SpriteException(String message) { super(message); }
    public SpriteException(String message, Throwable cause) { super(message, cause); }
}
