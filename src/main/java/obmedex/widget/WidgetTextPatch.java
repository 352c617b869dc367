/*
 * Copies name and suffix text from an archive loader's list of TextEdit records onto runtime
 * widget definitions. applyWithFallback tries the live group first. If that throws IOException and
 * a separate bundled group exists, it logs the reason, sets source to "bundled" and applies the
 * bundled group instead.
 */
package obmedex.widget;

import app.client.WidgetDefinition;
import java.io.IOException;
import java.util.List;

public final class WidgetTextPatch {
	public final ArchiveLoader2 bundledGroup;
	public final ArchiveLoader2 liveGroup;
	public String source;

	public WidgetTextPatch(ArchiveLoader2 bundledGroup, ArchiveLoader2 liveGroup, String source) {
		this.bundledGroup = bundledGroup;
		this.liveGroup = liveGroup;
		this.source = source;
	}

	public final int applyWithFallback(WidgetDefinition[] widgets) throws IOException {
		try {
			return applyTexts(widgets, liveGroup);
		} catch (IOException e) {
			// When both groups are the same there is nothing to fall back to, so the error
			// propagates. An IOException from the bundled retry also propagates.
			if (liveGroup == bundledGroup) {
				throw e;
			}
			System.err.println(
					"[BOOT] live Obmedex runtime widget text did not match the pinned generation; using bundled labels: "
							+ e.getMessage());
			source = "bundled";
			return applyTexts(widgets, bundledGroup);
		}
	}

	@SuppressWarnings("unchecked")
	public static int applyTexts(WidgetDefinition[] widgets, ArchiveLoader2 group) throws IOException {
		// The loader's payload is expected to be a List of TextEdit.
		List<TextEdit> list = (List<TextEdit>) group.payload;
		// Every edit is validated before any widget is written. A mismatch therefore leaves all
		// widgets unchanged, and the bundled retry starts from the same state as the live attempt.
		for (TextEdit edit : list) {
			int slot = edit.slot;
			if (slot < 0 || slot >= widgets.length) {
				throw new IOException("runtime widget text slot is out of range: " + slot);
			}
			WidgetDefinition widget = widgets[slot];
			// A target must be a type-4 widget whose uid, parentId, width and height all match the
			// edit.
			if (widget == null || widget.uid != edit.uid || widget.parentId != edit.parentId || widget.type != 4
					|| widget.width != edit.width || widget.height != edit.height) {
				throw new IOException("runtime widget identity changed at archive-22 slot " + slot);
			}
		}

		for (TextEdit edit : list) {
			WidgetDefinition widget = widgets[edit.slot];
			widget.name = edit.name;
			widget.suffix = edit.suffix;
		}
		// The result is the number of edits applied. Edits for the same slot each count, and the
		// later one wins.
		return list.size();
	}
}
