/*
 * Mutable state of one pooled cache connection: fetch queues, sockets, reader, flow-control window
 * and nanoTime stamps, which the monitor task reads and updates under the pool's lock.
 */
package app.cache2;

import java.net.Socket;
import java.util.ArrayDeque;
import java.util.HashMap;

public final class CacheConnection
{
	public final ArrayDeque<CacheFetch> queue = new ArrayDeque<>();
	public final HashMap<String, ArrayDeque<CacheFetch>> fetchesByPath = new HashMap<>();
	public final boolean secure;
	public Socket primarySocket;
	public Socket secondarySocket;
	public CacheSocketReader reader;
	public CacheFetch activeFetch;
	/**
	 * Halved on a fetch timeout but never below 1, and raised by 16, up to limit, once throttling
	 * ends.
	 */
	public int window;
	public int retries;
	public boolean throttled;
	public int inFlight;
	public long connectedAt;
	public long lastWrite;
	public long lastRead;
	public long timeoutAt;
	public long idleSince;
	public long windowStart;
	public double rate;
	public double smoothedRate;
	public long stalledSince;
	public final int limit;

	public CacheConnection(int window, int limit, boolean secure)
	{
		this.secure = secure;
		this.window = window;
		this.limit = limit;
	}
}
