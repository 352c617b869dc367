/*
 * Measures the given object, which must be a String, as its text width in the held font.
 */
package app.responsive;

import render.text.Font;

import java.util.function.ToIntFunction;

public final class FontIndexFunction implements ToIntFunction {

	public final Font font;

	public FontIndexFunction(Font font) {
		this.font = font;
	}

	@Override
	public final int applyAsInt(Object text) {
		return font.textWidth((String) text);
	}
}
