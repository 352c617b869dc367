/*
 * Turns a press-and-drag on a host view into touches forwarded to a popup's list. While idle,
 * onTouch schedules tap and long-press runnables on down and cancels them on up or cancel. A move
 * outside the view's slop-extended bounds opens the popup through showPopup. Once active, each
 * event is shifted into the list view's coordinates and forwarded until the list rejects it or the
 * gesture ends. Mode 0 anchors on an action menu item view and mode 1 on an Actor's menu host.
 * Detaching from the window resets the state.
 */
package ui.menu;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.appcompat.view.menu.ActionMenuItemView;

import ui.widget.ExpandableView;
import ui.widget.PanelSnapshot;
import ui.widget.Actor;
import ui.widget.PopupMenuHost;
import ui.widget.MenuItemData;

public final class ForwardingTouchListener implements View.OnTouchListener, View.OnAttachStateChangeListener {
	public final View hostView;
	public final float touchSlop;
	public View anchor;
	public PanelSnapshot tapRunnable;
	public PanelSnapshot longPressRunnable;
	public boolean active;
	public final int tapTimeout;
	public int pointerId;
	public final int longPressTimeout;
	public final int[] screenOffset = new int[2];
	public int mode;

	public ForwardingTouchListener(View view) {
		this.hostView = view;
		view.setLongClickable(true);
		view.addOnAttachStateChangeListener(this);
		this.touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
		this.tapTimeout = ViewConfiguration.getTapTimeout();
		// Uses the midpoint of the long-press and tap timeouts. For example, 500 and 100 give 300.
		this.longPressTimeout = (ViewConfiguration.getLongPressTimeout() + this.tapTimeout) / 2;
	}

	public ForwardingTouchListener(ActionMenuItemView view) {
		this((View) view);
		this.mode = 0;
		this.anchor = view;
	}

	public ForwardingTouchListener(Actor actor, Actor view) {
		this(view);
		this.mode = 1;
		this.anchor = actor;
	}

	/**
	 * Removes both runnables posted on down. Either one may still be null if no down has occurred.
	 */
	public final void cancelPending() {
		PanelSnapshot runnable = this.longPressRunnable;
		View host = this.hostView;
		if (runnable != null) {
			host.removeCallbacks(runnable);
		}
		PanelSnapshot pending = this.tapRunnable;
		if (pending != null) {
			host.removeCallbacks(pending);
		}
	}

	/**
	 * Returns null when the anchor has no item data or no popup.
	 */
	public final ChunkSource getPopup() {
		switch (this.mode) {
			case 0: {
				ActionMenuItemView view = (ActionMenuItemView) this.anchor;
				SpriteRegistry data = view.l;
				ChunkSource result = null;
				if (data != null) {
					ExplorationVoyage popup = ((MenuItemData) data).data.popup;
					if (popup != null) {
						result = popup.getPopup();
					}
				}
				return result;
			}
			default: {
				ExplorationVoyage popup = ((Actor) this.anchor).menu.popup;
				if (popup != null) {
					return popup.getPopup();
				}
				return null;
			}
		}
	}

	/**
	 * Mode 0 reports success only if invoking the item worked and a popup is now showing. Mode 1
	 * reports success after every show().
	 */
	public final boolean showPopup() {
		switch (this.mode) {
			case 0: {
				ActionMenuItemView view = (ActionMenuItemView) this.anchor;
				MenuItemHandler menu = view.j;
				if (menu != null && menu.invokeItem(view.g)) {
					RenderContext popup = getPopup();
					return popup != null && popup.isShowing();
				}
				return false;
			}
			default:
				((Actor) this.anchor).menu.show();
				return true;
		}
	}

	@Override // android.view.View.OnTouchListener
	public final boolean onTouch(View view, MotionEvent motionEvent) {
		boolean wasActive = this.active;
		boolean handled;
		View hostView = this.hostView;
		if (wasActive) {
			RenderContext popup = getPopup();
			if (popup != null && popup.isShowing()) {
				ExpandableView listView = (ExpandableView) popup.getListView();
				if (listView != null && listView.isShown()) {
					// A copy of the event is shifted from host-view coordinates to screen
					// coordinates, then into the list's. For example, with the host at (10,200)
					// and the list at (0,300), a local (5,5) becomes (15,-95).
					MotionEvent forwarded = MotionEvent.obtainNoHistory(motionEvent);
					int[] location = this.screenOffset;
					hostView.getLocationOnScreen(location);
					forwarded.offsetLocation(location[0], location[1]);
					listView.getLocationOnScreen(location);
					forwarded.offsetLocation(-location[0], -location[1]);
					boolean onForwardedEvent = listView.forwardTouch(forwarded, this.pointerId);
					forwarded.recycle();
					int actionMasked = motionEvent.getActionMasked();
					// Actions 1 and 3 are up and cancel. Forwarding stays active only while the
					// list accepts events and the gesture continues.
					boolean notUpOrCancel = actionMasked != MotionEvent.ACTION_UP && actionMasked != MotionEvent.ACTION_CANCEL;
					if (onForwardedEvent && notUpOrCancel) {
						this.active = true;
						return true;
					}
				}
			}
			// forwarding ended: keep it going only while the popup could not be closed
			boolean dismissedPopup;
			switch (this.mode) {
				case 1: {
					PopupMenuHost menu = ((Actor) this.anchor).menu;
					if (menu.pending != null) {
						dismissedPopup = false;
						break;
					}
					menu.prepare();
					dismissedPopup = true;
					break;
				}
				default: {
					RenderContext popup2 = getPopup();
					if (popup2 != null && popup2.isShowing()) {
						popup2.dismiss();
					}
					dismissedPopup = true;
					break;
				}
			}
			// Only mode 1 with a pending menu yields true, so active stays set and the next event
			// tries forwarding again.
			handled = !dismissedPopup;
		} else {
			handled = false;
			if (hostView.isEnabled()) {
				int actionMasked = motionEvent.getActionMasked();
				switch (actionMasked) {
					case MotionEvent.ACTION_DOWN:
						// Action 0 is down. The first pointer is remembered, and both runnables
						// are created once and reused for later presses.
						this.pointerId = motionEvent.getPointerId(0);
						if (this.tapRunnable == null) {
							this.tapRunnable = new PanelSnapshot(this, 0);
						}
						hostView.postDelayed(this.tapRunnable, this.tapTimeout);
						if (this.longPressRunnable == null) {
							this.longPressRunnable = new PanelSnapshot(this, 1);
						}
						hostView.postDelayed(this.longPressRunnable, this.longPressTimeout);
						break;
					case MotionEvent.ACTION_UP:
						cancelPending();
						break;
					case MotionEvent.ACTION_MOVE:
						// Action 2 is move. Moves are tracked only for the pointer seen on down
						// and ignored if it is gone.
						int pointerIndex = motionEvent.findPointerIndex(this.pointerId);
						if (pointerIndex >= 0) {
							float x = motionEvent.getX(pointerIndex);
							float y = motionEvent.getY(pointerIndex);
							float slop = this.touchSlop;
							// The bounds are widened by the slop on every side. For example, slop
							// 8 and width 100 accept x in [-8,108).
							if (!(x >= -slop && y >= -slop && x < (hostView.getRight() - hostView.getLeft()) + slop && y < (hostView.getBottom() - hostView.getTop()) + slop)) {
								cancelPending();
								// Stops the parent from intercepting, so later events of this
								// gesture keep reaching the listener.
								hostView.getParent().requestDisallowInterceptTouchEvent(true);
								if (showPopup()) {
									handled = true;
								}
							}
						}
						break;
					case MotionEvent.ACTION_CANCEL:
						cancelPending();
						break;
				}
			}
			if (handled) {
				long uptimeMillis = SystemClock.uptimeMillis();
				// A synthetic cancel (action 3) makes the host drop its own pressed or click
				// handling once the popup has taken over.
				MotionEvent obtain = MotionEvent.obtain(uptimeMillis, uptimeMillis, MotionEvent.ACTION_CANCEL, 0.0f, 0.0f, 0);
				hostView.onTouchEvent(obtain);
				obtain.recycle();
			}
		}
		this.active = handled;
		// Returning true for the event that ends forwarding also consumes the final up or cancel.
		return handled || wasActive;
	}

	@Override // android.view.View.OnAttachStateChangeListener
	public final void onViewAttachedToWindow(View view) {
	}

	@Override // android.view.View.OnAttachStateChangeListener
	public final void onViewDetachedFromWindow(View view) {
		// Clears forwarding and the tracked pointer so a later attach starts idle.
		this.active = false;
		this.pointerId = -1;
		PanelSnapshot runnable = this.tapRunnable;
		if (runnable != null) {
			this.hostView.removeCallbacks(runnable);
		}
	}
}
