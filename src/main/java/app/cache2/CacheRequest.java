/*
 * Describes one asset request keyed by its transport path. setPath or attachSource may replace the
 * path only until the request is admitted or done, and equality and hashing use nothing but the
 * path.
 */
package app.cache2;

import app.base.StringUtil;

import app.cache.AssetRef;
import app.cache.contiguous.CacheFile;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class CacheRequest
{
	public String path = null;
	public final int group;
	public final int index;
	public final boolean cacheable;
	public final CacheFile listener;
	public final boolean prefetch;
	public boolean strict = false;
	public AtomicInteger attempts;
	public AssetRef source;
	public Object tag;
	public final AtomicBoolean admitted = new AtomicBoolean();
	public final AtomicBoolean done;
	public final CompletableFuture future;

	/**
	 * Builds the path from group and index with the cache/ prefix; future stays null in this form.
	 */
	public CacheRequest(int group, int index, boolean cacheable, boolean prefetch, CacheFile listener) {
		this.prefetch = prefetch;
		this.done = new AtomicBoolean(false);
		this.future = null;
		this.group = group;
		this.index = index;
		this.path = StringUtil.format(group, index, "cache/", "/");
		this.cacheable = cacheable;
		this.listener = listener;
	}

	/**
	 * Takes an explicit path, is always treated as prefetch, and gets a fresh future, with group
	 * and index both 0.
	 */
	public CacheRequest(String path, boolean cacheable) {
		this.group = 0;
		this.index = 0;
		this.cacheable = cacheable;
		this.path = path;
		this.listener = null;
		this.prefetch = true;
		this.done = new AtomicBoolean(false);
		this.future = new CompletableFuture();
	}

	/** Attaches an opaque source descriptor before admission. */
	public final void attachSource(AssetRef source) {
		if (this.admitted.get() || this.done.get()) {
			throw new IllegalStateException("request already admitted");
		}
		this.source = source;
		// A null source is stored but leaves the current path in place; otherwise the source's key
		// becomes the path and goes through setPath's checks.
		if (source != null) {
			setPath(source.key());
		}
	}

	/** Overrides the transport path before admission. */
	public final void setPath(String path) {
		if (this.admitted.get() || this.done.get()) {
			throw new IllegalStateException("request already admitted");
		}
		if (path == null || path.isEmpty()) {
			throw new IllegalArgumentException("empty cache path");
		}
		this.path = path;
	}

	@Override
	public final boolean equals(Object obj) {
		// Two requests with the same path are equal whatever their group, index or flags, and two
		// null paths also match.
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		CacheRequest other = (CacheRequest) obj;

		if (path == null) {
			if (other.path != null) return false;
		} else if (!path.equals(other.path))
			return false;

		return true;
	}

	@Override
	public final int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((path == null) ? 0 : path.hashCode());
		return result;
	}
}
