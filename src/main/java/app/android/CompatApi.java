/*
 * Static methods that each forward one call to a newer platform or widget API: copying and setting
 * window insets, the search auto-complete input mode, popup clipping and touch-modal settings, and
 * executor-based service binding.
 */
package app.android;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Insets;
import android.view.WindowInsets;
import android.widget.PopupWindow;

import androidx.appcompat.widget.SearchView;

import java.util.concurrent.Executor;

/** Static wrappers around newer platform APIs. */
public abstract class CompatApi {
	public static WindowInsets.Builder newInsetsBuilder(WindowInsets insets) {
		return new WindowInsets.Builder(insets);
	}

	public static void setSystemWindowInsets(WindowInsets.Builder builder, Insets value) {
		builder.setSystemWindowInsets(value);
	}

	public static void setStableInsets(WindowInsets.Builder builder, Insets value) {
		builder.setStableInsets(value);
	}

	public static void setAutoCompleteInputMode(SearchView.SearchAutoComplete input) {
		input.setInputMethodMode(1); // INPUT_METHOD_NEEDED
	}

	public static void setClippedToScreen(PopupWindow popup) {
		popup.setIsClippedToScreen(true);
	}

	public static void setTouchModal(PopupWindow popup) {
		// Passes false, so the popup is set to not be touch-modal.
		popup.setTouchModal(false);
	}

	public static boolean bindServiceCompat(Context context, Intent service, Executor executor, ServiceConnection connection) {
		// Uses the bindService overload that takes an Executor, with a fixed flag value, and
		// returns the platform's result unchanged.
		return context.bindService(service, 4225, executor, connection);
	}
}
