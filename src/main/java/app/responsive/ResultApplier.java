/*
 * Applies a finished pixel fetch to a sprite, or asks the sprite to retry for this request.
 */
package app.responsive;

import app.sprite.WidgetSprite;
import obmedex.widget.PayloadDescriptor;

import java.util.function.BiConsumer;

public final class ResultApplier implements BiConsumer {

	public final WidgetSprite sprite;
	public final long requestId;

	public ResultApplier(WidgetSprite sprite, long requestId) {
		this.sprite = sprite;
		this.requestId = requestId;
	}

	@Override
	public final void accept(Object result, Object error) {
		PayloadDescriptor option = (PayloadDescriptor) result;
		Throwable throwable = (Throwable) error;
		// An exception, a null result or an empty (blank) payload all lead to a retry and leave the
		// raster unchanged.
		if (throwable != null || option == null || option.empty) {
			sprite.scheduleRetry(requestId);
			return;
		}
		int w = option.height;
		int h = option.depth;
		int[] px = option.values.clone();
		boolean alpha = option.flagged;
		// The lock and the current-request check stop a stale, superseded request from overwriting
		// a newer raster or clearing the retry state.
		synchronized (sprite) {
			if (sprite.isPendingRequest(requestId)) {
				sprite.setRgbaRaster(w, h, alpha, px);
				sprite.fetching = false;
				sprite.retryLevel = 0;
				sprite.retryDeadlineNanos = 0L;
			}
		}
	}
}
