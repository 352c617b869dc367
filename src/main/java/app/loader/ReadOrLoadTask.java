/*
 * Runs one of two jobs as a Callable, chosen by the constructor that built it. Mode 0 checks
 * whether a session still caches a region and may complete a MapRegionLoader. Mode 1 reads bytes
 * from a stream into a buffer. The fields are typed Object and are cast back inside call()
 * according to mode.
 */
package app.loader;

import app.scene.MapRegionLoader;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;

public final class ReadOrLoadTask implements Callable {
	public final Object target;
	public final Object payload;
	public final int start;
	public final int length;
	public final int mode;

	/**
	 * In this mode start and length are the two arguments later passed to regionQueued.
	 */
	public ReadOrLoadTask(OnDemandFetcher target, int start, int length, MapRegionLoader payload) {
		this.mode = 0;
		this.target = target;
		this.start = start;
		this.length = length;
		this.payload = payload;
	}

	public ReadOrLoadTask(InputStream target, byte[] payload, int start, int length) {
		this.mode = 1;
		this.target = target;
		this.payload = payload;
		this.start = start;
		this.length = length;
	}

	@Override
	public final Object call() throws IOException {
		switch (mode) {
			case 0: {
				boolean cached = ((OnDemandFetcher) target).regionQueued(start, length);
				MapRegionLoader loader = (MapRegionLoader) payload;
				// The loader is completed only when the region is cached and used memory has
				// reached the limit. In every other case the same loader is returned untouched.
				if (cached && OnDemandFetcher.usedMemory() >= OnDemandFetcher.memoryLimit()) {
					loader.complete();
					return loader;
				}
				return loader;
			}
			default:
				// Boxes the count returned by InputStream.read, which is -1 at the end of the
				// stream.
				return ((InputStream) target).read((byte[]) payload, start, length);
		}
	}
}
