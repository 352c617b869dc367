/*
 * Runs one of two deferred jobs chosen by constructor. Mode 0 refreshes an entry's presenter and
 * then dispatches an item. Mode 1 opens an HTTP connection and streams the response into the
 * fetcher registered for the request in the worker's cache. On failure it stores an empty result
 * through the fetcher given at construction.
 */
package ui.menu;

import app.encoding.SessionStore;
import app.client.WorldCatalogLoader;
import app.launcher.RequestDispatcher;
import app.net.AuthServiceClient;
import http.HttpRequest;
import menu.MenuHost;
import menu.MenuItemModel;
import menu.MenuModel;

import java.net.HttpURLConnection;

public final class DeferredTask implements Runnable {
	public final Object owner;
	public final Object key;
	public final Object item;
	public final Object target;
	public final int mode;

	public DeferredTask(AuthServiceClient owner, MenuEntry entry, MenuItemModel item, MenuModel popup) {
		this.mode = 0;
		this.owner = owner;
		this.key = entry;
		this.item = item;
		this.target = popup;
	}

	public DeferredTask(RequestDispatcher owner, boolean cancel, HttpRequest request, HttpURLConnection conn, WorldCatalogLoader request1) {
		this.mode = 1;
		this.owner = owner;
		this.key = request;
		this.item = conn;
		this.target = request1;
	}

	@Override
	public final void run() {
		switch (this.mode) {
			case 0: {
				MenuEntry entry = (MenuEntry) this.key;
				if (entry != null) {
					AuthServiceClient source = (AuthServiceClient) this.owner;
					((MenuHost) source.value).busy = true;
					entry.presenter.refresh(false);
					((MenuHost) source.value).busy = false;
				}
				MenuItemModel item = (MenuItemModel) this.item;
				// The item is dispatched with action 4 only when it is enabled and has a submenu.
				// The entry check before it does not affect this.
				if (item.isEnabled() && item.hasSubMenu()) {
					((MenuModel) this.target).dispatchItem(item, null, 4);
					return;
				}
				return;
			}
			default:
				RequestDispatcher worker = (RequestDispatcher) this.owner;
				HttpURLConnection conn = (HttpURLConnection) this.item;
				HttpRequest entry = (HttpRequest) this.key;
				try {
					conn.connect();
					SessionStore stream = new SessionStore(conn);
					try {
						WorldCatalogLoader request;
						synchronized (worker) {
							// The lookup holds the worker's monitor. A null result means no
							// fetcher is registered, so the stream is not read.
							request = (WorldCatalogLoader) worker.listeners.get(entry);
						}
						if (request != null) {
							request.loadCatalog(stream);
						}
					} finally {
						// Releases the request and disconnects whether or not the fetch succeeds.
						worker.removeRequest(entry);
						conn.disconnect();
					}
				} catch (Exception ignored) {
					// Any exception from connecting, reading or lookup lands here. The catch
					// disconnects, records an empty result and releases the request.
					conn.disconnect();
					WorldCatalogLoader request = (WorldCatalogLoader) this.target;
					try {
						request.storeFallback();
					} finally {
						worker.removeRequest(entry);
					}
				}
		}
	}
}
