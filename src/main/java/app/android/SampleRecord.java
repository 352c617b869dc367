package app.android;

/** Immutable sample handed to a deferred {@link DeviceStatusMonitor} report. */
public record SampleRecord(
	long sampleTime, int level, int count, int temperature, int inputPower,
	int chargeTimeRemaining, int voltage, long batteryCurrent,
	int temperatureTimestamp, int cpuCount, int cpuFailure,
	long memoryStartTime, long batteryProperty, int batteryLink,
	WorldSample benchmarkLeft, TimingSample benchmarkRight,
	TimingRecord benchmarkSplits) {}
