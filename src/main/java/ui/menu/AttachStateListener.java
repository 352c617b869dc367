/*
 * On detach of the watched view, removes the owner's global layout listener, then unregisters
 * itself so it runs only once. Mode 0 treats the owner as a MenuHost and any other mode as a
 * Diagnostics. Attaching does nothing.
 */
package ui.menu;

import android.view.View;
import android.view.ViewTreeObserver;

import menu.MenuHost;

public final class AttachStateListener implements View.OnAttachStateChangeListener {
	public final ChunkSource owner;
	public final int mode;

	public AttachStateListener(ChunkSource owner, int mode) {
		this.mode = mode;
		this.owner = owner;
	}

	@Override
	public final void onViewAttachedToWindow(View view) {
		switch (mode) {
		}
	}

	@Override
	public final void onViewDetachedFromWindow(View view) {
		switch (this.mode) {
			case 0: {
				MenuHost listShownTracker = (MenuHost) this.owner;
				ViewTreeObserver observer = listShownTracker.treeObserver;
				if (observer != null) {
					// A dead observer cannot remove listeners, so the view's current observer
					// replaces it before removal.
					if (!observer.isAlive()) {
						listShownTracker.treeObserver = view.getViewTreeObserver();
					}
					listShownTracker.treeObserver.removeGlobalOnLayoutListener(listShownTracker.layoutListener);
				}
				view.removeOnAttachStateChangeListener(this);
				return;
			}
			default: {
				Diagnostics spinnerHider = (Diagnostics) this.owner;
				ViewTreeObserver observer = spinnerHider.treeObserver;
				if (observer != null) {
					// Same replacement of a dead observer as in mode 0.
					if (!observer.isAlive()) {
						spinnerHider.treeObserver = view.getViewTreeObserver();
					}
					spinnerHider.treeObserver.removeGlobalOnLayoutListener(spinnerHider.layoutListener);
				}
				view.removeOnAttachStateChangeListener(this);
				return;
			}
		}
	}

	private final void detachNoop(View view) {
	}

	private final void attachNoop(View view) {
	}
}
