/*
 * Holds the arguments for ResponsiveLayouts.buildWidgetRange and runs it only when run is called, so
 * the build can be deferred, for example behind a SidecarSupplier. Every field is stored exactly
 * as passed, so the arrays and map are shared with the caller.
 */
package app.responsive;

import app.journal.Widget;

import java.util.LinkedHashMap;

public final class SidecarBuildTask implements IoSupplier {

	public final SpriteState[] slots;
	public final int widgetCount;
	public final int presentCount;
	public final FontSidecar sidecar;
	public final SpriteBindings cache;
	public final LinkedHashMap pending;
	public final Widget[] fonts;

	public SidecarBuildTask(SpriteState[] slots, int widgetCount, int presentCount, FontSidecar sidecar,
			SpriteBindings cache, LinkedHashMap pending, Widget[] fonts) {
		this.slots = slots;
		this.widgetCount = widgetCount;
		this.presentCount = presentCount;
		this.sidecar = sidecar;
		this.cache = cache;
		this.pending = pending;
		this.fonts = fonts;
	}

	@Override
	public final Object run() {
		return ResponsiveLayouts.buildWidgetRange(slots, widgetCount, presentCount, sidecar, cache, pending, fonts);
	}
}
