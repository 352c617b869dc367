package app.android;

/** Immutable sample handed to a deferred {@link DeviceStatusMonitor} report. */
public final class SampleRecord {
	public final long windowNanos;
	public final int frames, presentedFrames, intervals, p50, p95, p99;
	public final long maxNanos;
	public final int over50ms, over100ms, over250ms;
	public final long renderWallNanos, renderCpuNanos;
	public final int renderCpuSamples;
	public final WorldSample world;
	public final TimingSample target;
	public final TimingRecord hud;

	public SampleRecord(
		long windowNanos, int frames, int presentedFrames, int intervals, int p50,
		int p95, int p99, long maxNanos,
		int over50ms, int over100ms, int over250ms,
		long renderWallNanos, long renderCpuNanos, int renderCpuSamples,
		WorldSample world, TimingSample target,
		TimingRecord hud) {
		this.windowNanos = windowNanos;
		this.frames = frames;
		this.presentedFrames = presentedFrames;
		this.intervals = intervals;
		this.p50 = p50;
		this.p95 = p95;
		this.p99 = p99;
		this.maxNanos = maxNanos;
		this.over50ms = over50ms;
		this.over100ms = over100ms;
		this.over250ms = over250ms;
		this.renderWallNanos = renderWallNanos;
		this.renderCpuNanos = renderCpuNanos;
		this.renderCpuSamples = renderCpuSamples;
		this.world = world;
		this.target = target;
		this.hud = hud;
	}
}
