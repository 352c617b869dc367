/*
 * Creates daemon threads at priority 4, each named with the next number from a shared counter so
 * that no two names repeat.
 */
package app.worldmap;

import java.util.concurrent.ThreadFactory;

public final class WorldMapThreadFactory implements ThreadFactory {
	@Override
	public final Thread newThread(Runnable runnable) {
		Thread thread = new Thread(runnable, "orbis-world-map-" + ThreadContextHolder.threadCounter.incrementAndGet());
		thread.setDaemon(true);
		thread.setPriority(4);
		return thread;
	}
}
