/*
 * Maps a slot index to a sidecar widget by taking the registry's sprite state at that index and
 * the game widget's font and sprite index. Every mode runs the same steps, so mode does not change
 * the result. gameWidgets must have a non-null entry at each index requested.
 */
package app.responsive;

import app.journal.Widget;

import java.util.function.IntFunction;

public final class FontBindingMapper implements IntFunction {
	public final int mode;
	public final PostLinkRuntime runtime;
	public final Widget[] gameWidgets;

	public FontBindingMapper(PostLinkRuntime runtime, Widget[] gameWidgets, int mode) {
		this.mode = mode;
		this.runtime = runtime;
		this.gameWidgets = gameWidgets;
	}

	@Override
	public final Object apply(int i) {
		switch (mode) {
			case 0: {
				SpriteState state = runtime.registry.widgetAt(i);
				Widget widget = gameWidgets[i];
				return ResponsiveLayouts.createWidget(state, widget.font, widget.spriteIndex);
			}
			case 1: {
				SpriteState state = runtime.registry.widgetAt(i);
				Widget widget = gameWidgets[i];
				return ResponsiveLayouts.createWidget(state, widget.font, widget.spriteIndex);
			}
			default: {
				SpriteState state = runtime.registry.widgetAt(i);
				Widget widget = gameWidgets[i];
				return ResponsiveLayouts.createWidget(state, widget.font, widget.spriteIndex);
			}
		}
	}
}
