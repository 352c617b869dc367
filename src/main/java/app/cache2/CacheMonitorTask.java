package app.cache2;

import java.net.SocketTimeoutException;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

// Runs one of the pool's background jobs, chosen by mode.
public final class CacheMonitorTask implements Runnable
{
	public final int mode;
	public final CacheSocketPool owner;

	public CacheMonitorTask(CacheSocketPool owner, int mode)
	{
		this.mode = mode;
		this.owner = owner;
	}

	/**
	 * Mode 0 drives the background connection's write loop, mode 1 pumps the queues, and any other
	 * mode runs the timeout watchdog.
	 */
	public final void run()
	{
		switch (mode)
		{
			case 0:
			{
				CacheSocketPool owner = this.owner;
				owner.writeLoop(owner.background);
				break;
			}
			case 1:
			{
				CacheSocketPool.pumpQueues(owner);
				break;
			}
			default:
			{
				final CacheConnection[] connections = new CacheConnection[2];
				final CacheSocketPool owner = this.owner;
				connections[0] = owner.foreground;
				connections[1] = owner.background;
				long lastStateProbe = System.nanoTime();
				while (owner.running && !Thread.currentThread().isInterrupted())
				{
					try
					{
						// Polled outside the lock; a change wakes every waiter.
						final boolean paused =
							owner.readyCheck.getAsBoolean();
						synchronized (owner.lock)
						{
							if (owner.paused != paused)
							{
								owner.paused = paused;
								owner.lock.notifyAll();
							}

							final long now = System.nanoTime();
							// lastStateProbe is a deadline. Comparing by subtraction stays correct
							// if nanoTime wraps. Probes run every quarter second.
							final boolean stateProbe = now - lastStateProbe >= 0;
							if (stateProbe) lastStateProbe = now + CacheSocketPool.QUARTER_SECOND_NANOS;

							for (int index = 0; index < 2; index++)
							{
								CacheConnection conn = connections[index];
								// An idle connection starts its rate
								// measurement afresh.
								if (conn.inFlight == 0 && now - conn.windowStart > CacheSocketPool.ONE_SECOND_NANOS)
								{
									conn.smoothedRate = 0;
									conn.rate = 0;
									conn.idleSince = 0;
									conn.lastRead = 0;
								}
								owner.updateRate(conn, now, false);
								// A throttled connection regains window slots
								// once enough time has passed since its last
								// timeout.
								if (conn.throttled && now - conn.timeoutAt >= CacheSocketPool.ONE_SECOND_NANOS)
								{
									// Slots come back sixteen at a time, up to limit. For example,
									// window 4 with limit 16 becomes 16.
									conn.window = Math.min(conn.limit, conn.window + 16);
									conn.timeoutAt = now;
									conn.throttled = false;
									owner.lock.notifyAll();
								}
								if (!stateProbe) continue;

								// Progress checks need a reader and no
								// recorded stall.
								if (conn.reader == null || conn.stalledSince != 0)
								{
									continue;
								}

								long waitingSince = now;
								for (ArrayDeque<CacheFetch> requests : (Collection<ArrayDeque<CacheFetch>>) conn.fetchesByPath.values())
								{
									for (CacheFetch fetch : requests)
									{
										// waitingSince ends as the oldest progress time across all
										// queued fetches. The connection-wide check below uses it.
										waitingSince = Math.min(waitingSince, fetch.lastProgress);
										// Only the head of a queue can be the
										// response the reader is receiving.
										long lastProgress = 0;
										if (requests.peekFirst() == fetch
											&& fetch.path.equals(conn.reader.pendingPath))
										{
											lastProgress = conn.reader.lastProgressTime;
										}
										// A fetch without progress for the
										// timeout is failed over and the
										// connection's window halved.
										if (!fetch.fromCache
											&& now - Math.max(fetch.lastProgress, lastProgress) >= CacheSocketPool.FIVE_SECONDS_NANOS)
										{
											fetch.error = new SocketTimeoutException(
												"no response progress for "
													+ fetch.path + " for 5000ms; fallback=HTTPS");
											owner.pendingByKey.remove(fetch.path, fetch);
											owner.makeReady(fetch);
											// Halving never drops below one slot: 8 becomes 4, and
											// 1 stays 1.
											conn.window = Math.max(1, conn.window / 2);
											conn.timeoutAt = now;
											conn.throttled = true;
										}
									}
								}
								// A connection with requests in flight and no
								// progress for the timeout fails as a whole.
								if (conn.inFlight > 0
									&& now - Math.max(waitingSince, conn.reader.lastActivity) >= CacheSocketPool.FIVE_SECONDS_NANOS)
								{
									owner.failLane(conn, conn.reader,
										new SocketTimeoutException("no cache response progress for 5000ms"));
								}
							}

							// Waiting releases the lock, and notifyAll ends the wait early. The
							// timeout is kept positive because a non-positive one returns without
							// waiting.
							TimeUnit.NANOSECONDS.timedWait(owner.lock, Math.max(1, lastStateProbe - System.nanoTime()));
						}
					}
					catch (InterruptedException interruption)
					{
						// Restore the interrupt flag and end the watchdog.
						Thread.currentThread().interrupt();
						return;
					}
				}
				break;
			}
		}
	}

}
