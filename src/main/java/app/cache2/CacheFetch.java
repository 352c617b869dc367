/*
 * Tracks one path's fetch on a connection: the requests waiting on it, its progress stamps, and
 * its outcome as data or an IOException.
 */
package app.cache2;

import java.io.IOException;
import java.util.ArrayList;

public final class CacheFetch
{
	public final String path;
	public final CacheRequest request;
	public final ArrayList<CacheRequest> waiters = new ArrayList<>();
	public final long startTime;
	public CacheConnection connection;
	public boolean fromCache;
	public boolean closing;
	public boolean stored;
	public boolean cancelled;
	public boolean finished;
	/**
	 * The monitor compares this nanoTime stamp with the current time and fails the fetch over
	 * after five seconds without progress, unless fromCache is set.
	 */
	public long lastProgress;
	public long lastBytes;
	public boolean failed;
	public byte[] data;
	public IOException error;
	// A copy keeps its request instead of listing it as a waiter.
	public final boolean copy;

	public CacheFetch(CacheRequest request, long startTime, CacheConnection connection)
	{
		this(request, startTime, connection, false);
	}

	public CacheFetch(CacheRequest request, long startTime, CacheConnection connection, boolean copy)
	{
		this.path = request.path;
		this.startTime = startTime;
		this.connection = connection;
		this.request = copy ? request : null;
		this.copy = copy;
		this.closing = request.cacheable;
		if (!copy) this.waiters.add(request);
	}
}
