package app.launcher;

/* The library roles of app.launcher.SpriteRegistry: copies of libGDX's Android backend classes
 * AndroidXKeyboardHeightProvider (activity ctor, attach, close: an insets listener on the content view)
 * and PredictiveBackHandler (context ctor: back dispatcher and callback), with the host binding they
 * implemented. No file of the program creates or calls them (libGDX's own classes do this work), so
 * they were moved out of SpriteRegistry as they stood. Left out of the build. */

import android.view.View;

import com.alrevia.obmedex.client.android.AndroidLauncher;

import app.base.BuildListener;
import app.host.HostBinding;
import app.view.InsetsSupport;

public final class InsetsBackBinding implements HostBinding {
	public final Object data;
	public Object host;
	public Object contentView;

	public InsetsBackBinding(AndroidLauncher activity) {
		this.data = activity;
	}

	public InsetsBackBinding(GameContext context) {
		this.host = context;
		this.data = context.activity.getOnBackInvokedDispatcher();
		this.contentView = new BackCallback(this);
	}

	@Override
	public void attach() {
		AndroidLauncher launcher = (AndroidLauncher) this.data;
		// Requires data to hold the activity; the root content view is kept so that close can
		// later clear the listener on the same view.
		this.contentView = launcher.findViewById(android.R.id.content);
		InsetsSupport.setInsetsListener((View) this.contentView, new BuildListener(this));
	}

	@Override
	public void setHost(GameContext context) { this.host = context; }

	@Override
	public void close() {
		View view = (View) this.contentView;
		if (view != null) {
			InsetsSupport.setInsetsListener(view, null);
		}
		this.host = null;
	}
}
