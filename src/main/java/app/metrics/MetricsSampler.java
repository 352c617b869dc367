/*
 * Polls source's mouseX and mouseY every 50 ms on the thread calling run, storing them at the same
 * index of vSamples and wSamples under lock; readers should take lock before reading sampleCount
 * and the arrays.
 */
package app.metrics;

import app.journal.GameClient;

/**
 * Samples the client's last mouse position every 50 ms while running,
 * keeping up to 500 samples.
 */
public final class MetricsSampler implements Runnable {
	private static final int MAX_SAMPLES = 500;
	private static final int INTERVAL_MS = 50;

	public final int[] vSamples = new int[MAX_SAMPLES];
	public final int[] wSamples = new int[MAX_SAMPLES];
	public int sampleCount;
	public final Object lock = new Object();
	public GameClient source;

	public MetricsSampler(GameClient source) {
		this.source = source;
	}

	public boolean running = true;

	@Override
	public final void run() {
		while (running) {
			synchronized (lock) {
				// Once 500 samples are stored, later passes record nothing but keep sleeping.
				if (sampleCount < MAX_SAMPLES) {
					vSamples[sampleCount] = source.mouseX;
					wSamples[sampleCount] = source.mouseY;
					sampleCount++;
				}
			}
			try {
				// Any exception from sleep, including interruption, is ignored, so only clearing
				// running ends the loop.
				Thread.sleep(INTERVAL_MS);
			} catch (Exception e) {
			}
		}
	}
}
