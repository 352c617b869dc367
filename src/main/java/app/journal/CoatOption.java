/*
 * Holds one labelled option's text, position and styles. A font style above 12 or an alignment
 * above 5 is reset to 0.
 */
package app.journal;

public final class CoatOption {
	public final String name;
	public final String tooltip;
	public final int x;
	public final int y;
	public final int fontStyle;

	public CoatOption(String name, int x, int y, int fontStyle, int alignment, String tooltip) {
		this.name = name;
		this.tooltip = tooltip;
		this.x = x;
		this.y = y;
		// Negative values are not clamped and are kept unchanged.
		int style = fontStyle > 12 ? 0 : fontStyle;
		this.fontStyle = style;
		int clampedAlignment = alignment > 5 ? 0 : alignment;
		this.alignment = clampedAlignment;
	}

	public final int alignment;
}
