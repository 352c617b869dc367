/*
 * Maps a string value to its index in the wrapped font by casting it and delegating to
 * Font.indexOf.
 */
package obmedex.widget;

import render.text.Font;
import java.util.function.ToIntFunction;

public final class FontIndexFunction implements ToIntFunction {
    public final Font font;

    public FontIndexFunction(Font font) {
        this.font = font;
    }

    @Override
    public final int applyAsInt(Object value) {
        return font.indexOf((String) value);
    }
}
