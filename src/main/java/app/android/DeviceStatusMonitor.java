/*
 * Collects device status (battery, network, thermal, memory) and per-frame render timing, then
 * periodically writes a formatted performance log line and, when a telemetry segment covers the
 * window, stores a telemetry checkpoint. The sampling thread brackets each frame with
 * refreshSamplingState and finishSample, and the record methods add stage timings into the shared
 * frameStats accumulator. Once a window reaches 15 s, finishSample copies the stats into immutable
 * records and posts them to a dedicated handler thread, where reportPerf adds process-wide
 * readings and writes the log. An event generation counter, odd while sampling, is shared across
 * threads so that samples and reports from an ended generation are dropped. pause and close remove
 * registrations and end sampling.
 */
package app.android;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Trace;

import com.alrevia.obmedex.client.android.AndroidLauncher;
import com.alrevia.obmedex.client.render.terrain.GlStateCache;
import com.alrevia.obmedex.client.render.terrain.ShadowMap;
import com.alrevia.obmedex.client.render.terrain.TerrainAtlas;

import account.LogClient;
import account.ChunkStats;

import app.base.StringUtil;
import app.buffer.JsonNode;
import app.journal.GameClient;
import app.launcher.ObmedexGlRenderer;
import app.mesh.BakeParams;
import app.runtime2.RenderOptions;
import app.runtime2.SeasonHelper;
import app.scene.TaskRunnable;
import app.tasks.ListTask;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.glutils.GLVersion;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Each instance starts its own HandlerThread in the constructor. close never stops that thread
 * directly: it only posts release work to it, so the work runs after tasks already queued.
 */
public final class DeviceStatusMonitor implements AutoCloseable {
    /**
     * Once the span from a window's first sampled frame to the current frame reaches this many
     * nanoseconds, finishSample emits a report.
     */
    private static final long PERF_REPORT_NANOS = 15_000_000_000L;
    // Longest report window that is still attributed to a telemetry segment.
    private static final long MAX_SEGMENT_WINDOW_NANOS = 120_000_000_000L;
    /**
     * Minimum uptime spacing between thermal headroom polls in reportPerf.
     */
    static final long THERMAL_REPORT_MS = 10_000L;

    // Odd event generations mean sampling is active.
    private static final int SAMPLING = 1;

    /**
     * Runs every task posted through handler. It is started in the constructor before the Handler
     * is built on its looper.
     */
    public final HandlerThread deviceThread =
        new HandlerThread("Obmedex-DeviceStatus");
    public final Context appContext;
    public final ConnectivityManager connectivityManager;
    public final WifiManager wifiManager;
    public final PowerManager powerManager;
    public final BatteryManager batteryManager;
    /**
     * Receives every finished log line through accept, from both reportPerf and logEvent.
     */
    public final LogLineConsumer logSink;
    public final Handler handler;
    /**
     * Volatile because start, stop and close write it while the sampling thread and the device
     * thread read it. Every change of sampling state adds exactly one, so each sampling session
     * gets its own odd number.
     */
    public volatile int eventGeneration;
    /**
     * The generation last seen by refreshSamplingState. Samples and record calls count only while
     * this still equals eventGeneration.
     */
    public int lastGeneration;

    /**
     * Always replaced as a whole, never mutated, so a reader of this volatile field sees one
     * consistent snapshot. It returns to DEFAULT on pause.
     */
    public volatile RenderOptions networkState = RenderOptions.DEFAULT;
    public boolean started;
    public boolean receiverRegistered;
    public NetworkListener networkCallback;
    /**
     * Generation of the previous report. reportPerf computes process CPU and uptime deltas only
     * when the next report carries the same generation.
     */
    public int foregroundGeneration;
    public long lastReportUptimeMs;
    public long lastCpuTimeNanos;
    /**
     * Keeps at most one report in flight. finishSample claims it with compareAndSet and clears it
     * here only when the post is refused.
     */
    public final AtomicBoolean reporting = new AtomicBoolean();
    public boolean sampling;
    public long samplingStartNanos;
    public long samplingStartCpuNanos;
    public final HistogramStats frameStats = new HistogramStats();

    /**
     * Battery fields start as sentinels (-1, UNKNOWN, MIN_VALUE) that print as "unavailable" until
     * onBatteryChanged sees an intent.
     */
    public int batteryPercent = -1;
    public int batteryPlugged = -1;
    public int batteryStatus = BatteryManager.BATTERY_STATUS_UNKNOWN;
    public int batteryTempTenths = Integer.MIN_VALUE;
    public boolean batteryAbsent;
    /**
     * Starts one interval in the past so that the first eligible report, at any non-negative
     * uptime, passes the spacing check and polls.
     */
    public long lastThermalPollMs = -THERMAL_REPORT_MS;
    public final BatteryReceiver batteryReceiver = new BatteryReceiver(this);
    /**
     * pause removes any pending posts of this runnable from handler.
     */
    public final TaskRunnable pollRunnable =
        new TaskRunnable(8, this);

    /**
     * getSystemService may return null for any of the four managers, so every use checks for null
     * or catches failures.
     */
    public DeviceStatusMonitor(AndroidLauncher owner, LogLineConsumer logSink) {
        appContext = owner.getApplicationContext();
        connectivityManager = appContext.getSystemService(ConnectivityManager.class);
        wifiManager = appContext.getSystemService(WifiManager.class);
        powerManager = appContext.getSystemService(PowerManager.class);
        batteryManager = appContext.getSystemService(BatteryManager.class);
        this.logSink = logSink;
        // The thread must be started before getLooper, which waits for the looper to be prepared;
        // otherwise no Handler could be built on it.
        deviceThread.start();
        handler = new Handler(deviceThread.getLooper());
        synchronized (SeasonHelper.class) {
            SeasonHelper.provider = this;
        }
    }

    /**
     * Returns without any effect until started is set. The state is computed into locals and
     * published in one write at the end. When connectivity is null, transport stays 1. Any
     * RuntimeException while reading the active network resets the locals to the "unknown" state.
     */
    public static void updateNetworkState(DeviceStatusMonitor monitor) {
        if (!monitor.started) {
            return;
        }
        // Transport codes: 1 none/unknown, 2 no active network, 3 wifi, 4 cellular, 5 other.
        int transport = 1;
        boolean validated = false;
        // Stays at -127 whenever no Wi-Fi connection info can be read.
        int rssi = -127;
        NetworkCapabilities capabilities = null;
        try {
            final ConnectivityManager connectivity = monitor.connectivityManager;
            if (connectivity != null) {
                final Network activeNetwork = connectivity.getActiveNetwork();
                if (activeNetwork == null) {
                    transport = 2;
                } else {
                    capabilities = connectivity.getNetworkCapabilities(activeNetwork);
                    if (capabilities != null) {
                        validated = capabilities.hasCapability(
                            NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                    }
                }
            }
        } catch (RuntimeException ignored) {
            capabilities = null;
            transport = 1;
            validated = false;
        }
        // Transport is refined only when capabilities were read, so codes 1 and 2 pass through
        // unchanged.
        if (capabilities != null) {
            try {
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    transport = 3;
                    WifiInfo info = null;
                    // From API 31 the Wi-Fi info comes from the capabilities' transport info. On
                    // older levels, or when that info is not a WifiInfo, the code falls back to
                    // WifiManager.getConnectionInfo.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                            && capabilities.getTransportInfo() instanceof WifiInfo) {
                        info = (WifiInfo) capabilities.getTransportInfo();
                    } else {
                        final WifiManager wifi = monitor.wifiManager;
                        if (wifi != null) {
                            info = wifi.getConnectionInfo();
                        }
                    }
                    if (info != null) {
                        rssi = info.getRssi();
                    }
                } else {
                    transport = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                        ? 4 : 5;
                }
            } catch (RuntimeException ignored) {
            }
        }
        // A failure partway through classification keeps what was set so far, e.g. transport 3
        // with rssi -127. An unknown plug state of -1 yields false for the plugged flag.
        monitor.networkState = new RenderOptions(monitor.batteryPercent, transport, rssi, true,
            monitor.batteryPlugged > 0, validated);
    }

    /**
     * Negative values are the common "unavailable" sentinel, so -1 prints "unavailable" while 0
     * prints "0".
     */
    public static String formatOptionalLong(long value) {
        return value < 0 ? "unavailable" : Long.toString(value);
    }

    /**
     * Returns true only when a section was actually begun, so a caller must pair endTrace only
     * with a true result. The SDK check runs first because Trace.isEnabled exists only from API
     * 29.
     */
    public static boolean beginTrace(String name) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || !Trace.isEnabled()) {
            return false;
        }
        Trace.beginSection(name);
        return true;
    }

    public static void endTrace() {
        Trace.endSection();
    }

    public static void putLong(JsonNode object, String field, long value) {
        object.put(new JsonNode(value), field);
    }

    /**
     * Negative values mean "not measured" and leave the field out entirely.
     */
    public static void putLongIfSet(JsonNode object, String field, long value) {
        if (value >= 0) {
            putLong(object, field, value);
        }
    }

    /**
     * Truncating per-frame average in microseconds, e.g. 45,000,000 ns over 30 frames gives
     * 1,500,000 ns, which is 1500 µs. The field is skipped when frames is zero, which avoids
     * dividing by zero, or when the total is negative.
     */
    public static void putPerFrameMicros(JsonNode object, String field,
                                   long totalNanos, int frames) {
        if (frames > 0 && totalNanos >= 0) {
            putLong(object, field, totalNanos / frames / 1_000L);
        }
    }

    /**
     * An even generation becomes odd, e.g. 4 becomes 5. A generation that is already odd stays
     * unchanged, so repeated calls keep the same session. The posted task receives the generation
     * read after the bump.
     */
    public void startSampling() {
        if ((eventGeneration & SAMPLING) == 0) {
            eventGeneration++;
        }
        final int generation = eventGeneration;
        handler.post(new TaskRunner(
            this, generation, 0));
    }

    /**
     * An odd generation becomes even, e.g. 5 becomes 6. An even one stays, so stopping twice does
     * not start a new generation.
     */
    public void stopSampling() {
        if ((eventGeneration & SAMPLING) != 0) {
            eventGeneration++;
        }
        handler.post(new ReleaseTask(this, 0));
    }

    /**
     * Reads the volatile generation once so that the parity test and lastGeneration agree. A
     * changed generation clears frameStats, so one window never mixes sessions. The start
     * timestamps are taken only when the new generation is odd.
     */
    public void refreshSamplingState() {
        final int state = eventGeneration;
        if (lastGeneration != state) {
            lastGeneration = state;
            frameStats.reset(false);
        }
        sampling = (state & SAMPLING) != 0;
        if (sampling) {
            samplingStartNanos = System.nanoTime();
            // Debug.threadCpuTimeNanos can return a negative value where thread CPU time is
            // unsupported. finishSample then skips CPU accounting for this sample.
            samplingStartCpuNanos = Debug.threadCpuTimeNanos();
        }
    }

    /**
     * Builds the battery part of a log line from the fields cached by onBatteryChanged, plus a live
     * charge-counter read. A missing manager, an absent battery or a failed read leaves
     * Long.MIN_VALUE, which prints "unavailable" because it is negative.
     */
    public String describeBattery() {
        long chargeCounter = Long.MIN_VALUE;
        if (!batteryAbsent && batteryManager != null) {
            try {
                chargeCounter = batteryManager.getLongProperty(
                    BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER);
            } catch (RuntimeException ignored) {
                chargeCounter = Long.MIN_VALUE;
            }
        }
        final int percent = batteryAbsent ? -1 : batteryPercent;
        final int plugged = batteryPlugged;
        final int tempTenths = batteryTempTenths;
        final String status;
        switch (batteryStatus) {
            case BatteryManager.BATTERY_STATUS_CHARGING:
                status = "charging";
                break;
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
                status = "discharging";
                break;
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                status = "not_charging";
                break;
            case BatteryManager.BATTERY_STATUS_FULL:
                status = "full";
                break;
            default:
                status = "unavailable";
                break;
        }
        // Plug state -1 prints "unavailable", 0 prints false and any positive value prints true. A
        // temperature of 315 tenths prints "31.5".
        return "deviceBatteryPercent=" + formatOptionalLong(percent)
            + " devicePowerPlugged="
            + (plugged < 0 ? "unavailable" : Boolean.toString(plugged > 0))
            + " deviceBatteryStatus=" + status
            + " deviceBatteryTempC="
            + (tempTenths != Integer.MIN_VALUE
                ? String.format(Locale.ROOT, "%.1f", tempTenths / 10.0) : "unavailable")
            + " deviceBatteryChargeCounterUAh=" + formatOptionalLong(chargeCounter);
    }

    /**
     * Closes a sample begun by refreshSamplingState. When apiThirtyTwo is false or the generation
     * changed mid-frame, the sample is discarded and hasLastFrame is cleared, so no interval is
     * measured across the gap.
     */
    public void finishSample(boolean apiThirtyTwo, boolean frameCallback) {
        if (!sampling) {
            return;
        }
        sampling = false;
        if (!apiThirtyTwo || lastGeneration != eventGeneration) {
            frameStats.hasLastFrame = false;
            return;
        }
        final long nowNanos = System.nanoTime();
        // Thread CPU time is read only when the start reading was valid. Otherwise the CPU delta
        // is -1 and is not accumulated.
        long cpuNanos = samplingStartCpuNanos < 0
            ? -1 : Debug.threadCpuTimeNanos();
        final long startNanos = samplingStartNanos;
        final long wallNanos = nowNanos - startNanos;
        final long cpuDeltaNanos = cpuNanos >= 0 ? cpuNanos - samplingStartCpuNanos : -1;
        // The first frame of each window anchors the window start at this frame's start time.
        if (frameStats.frames++ == 0) {
            frameStats.windowStartNanos = startNanos;
        }
        if (frameCallback) {
            frameStats.worldCallbacks++;
        }
        frameStats.renderWallNanos += wallNanos;
        if (cpuDeltaNanos >= 0) {
            frameStats.renderCpuNanos += cpuDeltaNanos;
            frameStats.renderCpuSamples++;
        }
        if (frameStats.hasLastFrame) {
            // Interval between consecutive frame starts. 16,700,000 ns goes to bucket 17 and
            // exactly 16,000,000 ns to bucket 16. Zero or negative intervals go to bucket 0, and 2
            // s goes to the overflow bucket 1001.
            final long intervalNanos = startNanos - frameStats.lastFrameStartNanos;
            // Millisecond buckets rounded up; the last bucket collects everything above 1000 ms.
            final int bucket = (int) Math.min(1001L,
                (Math.max(0L, intervalNanos) + 999_999L) / 1_000_000L);
            frameStats.buckets[bucket]++;
            frameStats.intervals++;
            frameStats.maxIntervalNanos = Math.max(frameStats.maxIntervalNanos, intervalNanos);
            // All thresholds are strict, so an interval of exactly 50 ms does not count as a
            // hitch.
            if (intervalNanos > 50_000_000L) {
                frameStats.over50ms++;
            }
            if (intervalNanos > 100_000_000L) {
                frameStats.over100ms++;
            }
            if (intervalNanos > 250_000_000L) {
                frameStats.over250ms++;
            }
        }
        frameStats.lastFrameStartNanos = startNanos;
        frameStats.hasLastFrame = true;
        // Measured from the first sampled frame's start to now, e.g. 300 frames at about 50 ms
        // span roughly 15 s and trigger a report.
        final long windowNanos = nowNanos - frameStats.windowStartNanos;
        // When a previous report still holds the guard, stats keep accumulating and the window
        // simply grows until a later frame can claim it.
        if (windowNanos >= PERF_REPORT_NANOS
            && reporting.compareAndSet(false, true)) {
            // Every value is copied into immutable records before the reset, so the device thread
            // never reads frameStats while this thread keeps writing to it.
            final int generation = lastGeneration;
            final int frames = frameStats.frames;
            final int presented = frameStats.worldCallbacks;
            final int intervals = frameStats.intervals;
            final int p50 = frameStats.percentileBucket(50);
            final int p95 = frameStats.percentileBucket(95);
            final int p99 = frameStats.percentileBucket(99);
            final long maxNanos = frameStats.maxIntervalNanos;
            final int over50ms = frameStats.over50ms;
            final int over100ms = frameStats.over100ms;
            final int over250ms = frameStats.over250ms;
            final long renderWallNanos = frameStats.renderWallNanos;
            final long renderCpuNanos = frameStats.renderCpuNanos;
            final int renderCpuSamples = frameStats.renderCpuSamples;
            final WorldSample world = new WorldSample(
                frameStats.worldSamples, frameStats.framePrepareNanos,
                frameStats.sceneSetupTargetsNanos, frameStats.mainSceneNanos,
                frameStats.waterSurfaceNanos, frameStats.compositeNanos,
                frameStats.hudDrawNanos, frameStats.uploadNanos
            );
            final TimingSample target = new TimingSample(
                frameStats.targetSamples, frameStats.targetAdmissionNanos,
                frameStats.targetTerrainQueuesNanos, frameStats.targetShadowsNanos,
                frameStats.targetWaterPassesNanos, frameStats.targetSceneFboNanos
            );
            final TimingRecord hudRecord = new TimingRecord(
                frameStats.hudSamples, frameStats.hudSpritesNanos,
                frameStats.hudModelsNanos, frameStats.hudTextNanos
            );
            final SampleRecord sample = new SampleRecord(
                windowNanos, frames, presented, intervals, p50, p95, p99,
                maxNanos, over50ms, over100ms, over250ms,
                renderWallNanos, renderCpuNanos, renderCpuSamples,
                world, target, hudRecord
            );
            final long windowStartNanos = frameStats.windowStartNanos;
            // Window counters are cleared only after every value the report needs has been copied.
            frameStats.reset(true);
            // Segment context is captured only while a telemetry segment covers this window.
            SegmentRecord segment = null;
            // Telemetry is read once into a local so that the null check, the activity check and
            // the stored segment all refer to the same object.
            LogClient segmentTelemetry = GameClient.telemetryEnabled ? GameClient.logClient : null;
            if (segmentTelemetry != null
                    && segmentTelemetry.isActiveAt(windowStartNanos)
                    && windowNanos <= MAX_SEGMENT_WINDOW_NANOS) {
                final ObmedexGlRenderer currentActivity = (ObmedexGlRenderer) Gdx.graphics;
                final GLVersion glInfo = currentActivity != null
                    ? currentActivity.glInfo : null;
                // A missing or blank renderer name leaves the family as "unknown".
                String renderer = glInfo != null ? glInfo.getRendererString() : "";
                String family = "unknown";
                if (renderer != null && !renderer.trim().isEmpty()) {
                    String lower = renderer.toLowerCase(Locale.ROOT);
                    // Matching is case-insensitive and checked in order: software rasterizers
                    // first, then vendor names. For the vendor with numbered series, the regex
                    // requires the first digit after its name to be 6, 7 or 8, followed by two
                    // more digits. For example a model "640" maps to the 6xx family, while "540"
                    // falls to the _other value.
                    family = lower.contains("swiftshader")
                        || lower.contains("llvmpipe")
                        || lower.contains("softpipe") ? "software"
                        : lower.contains("adreno")
                            ? (lower.matches(".*adreno[^0-9]*6[0-9]{2}.*") ? "adreno_6xx"
                            : lower.matches(".*adreno[^0-9]*7[0-9]{2}.*") ? "adreno_7xx"
                            : lower.matches(".*adreno[^0-9]*8[0-9]{2}.*") ? "adreno_8xx"
                            : "adreno_other")
                            : lower.contains("mali") || lower.contains("immortalis")
                                ? "mali"
                                : lower.contains("xclipse") ? "xclipse"
                                : lower.contains("powervr") ? "powervr"
                                : lower.contains("tegra") ? "tegra" : "other";
                }
                final int apiLevel = Build.VERSION.SDK_INT;
                final int requestedFps = GameClient.fpsSetting;
                final int effectiveFps = GlStateCache.capFrameRate(requestedFps, true);
                final int shadowCascades = ShadowMap.getConfiguredCascades();
                final int waterLevel = GameClient.waterQuality;
                // When batchDraws is off the scale is reported as 100. Otherwise defaultAlpha
                // 0.75f rounds to 75.
                final int renderScalePct = GlStateCache.batchDraws
                    ? Math.round(GlStateCache.defaultAlpha * 100.0f) : 100;
                segment = new SegmentRecord(
                        segmentTelemetry, windowStartNanos, nowNanos,
                        new ProbeKey(
                            family, apiLevel, effectiveFps,
                            shadowCascades,
                            waterLevel, renderScalePct));
            }
            // Slot counts are taken from framebufferCounts before the pool lock and passed to
            // StatusRecord in this order.
            int terrainPools = TerrainAtlas.framebufferCounts[2];
            int eyePools = TerrainAtlas.framebufferCounts[1];
            int waterPools = TerrainAtlas.framebufferCounts[5];
            int meshPools = TerrainAtlas.framebufferCounts[6];
            int pipelines = TerrainAtlas.framebufferCounts[3];
            int worldMeshes = TerrainAtlas.meshCount;
            final String uploadStatus;
            // Baked texture rows are read under the pool lock.
            synchronized (TerrainAtlas.poolLock) {
                StringBuilder rows = new StringBuilder();
                long bakedBytes = 0L;
                for (final BakeParams set : (ArrayList<BakeParams>) TerrainAtlas.sizedPools) {
                    // Each allocated pool counts width × rowCount × 12 bytes and an unallocated
                    // pool counts 0. For example width 256 with 64 rows gives 196,608 bytes. Rows
                    // read as "width:used/total" joined by commas, e.g. "256:10/64,512:3/32".
                    long texels = set.allocated
                        ? (long)set.width * set.rowCount * 12L : 0L;
                    bakedBytes += texels;
                    if (rows.length() != 0) {
                        rows.append(',');
                    }
                    rows.append(set.width).append(':');
                    // Each pool's used-row set is also read under that pool's own monitor while
                    // the outer pool lock is still held.
                    synchronized (set) {
                        rows.append(set.rowsByKey.size());
                    }
                    rows.append('/').append(set.rowCount);
                }
                uploadStatus = "bakedTextureBytes=" + bakedBytes
                        + " bakedRowsByWidth=" + (rows.length() == 0 ? "none" : rows.toString());
            }
            final StatusRecord status = new StatusRecord(
                terrainPools, eyePools,
                waterPools, meshPools, pipelines, worldMeshes, uploadStatus
            );
            // A refused post would otherwise leave the guard set forever and block all later
            // reports.
            if (!handler.post(new DeferredCall(
                this, generation, sample, status, segment))) {
                // The report was not queued; release the one-in-flight guard.
                reporting.set(false);
            }
        }
    }

    /**
     * Adds each argument to a per-window total and counts one sample. Calls outside an active
     * sample of the current generation are dropped. The report later divides each total by that
     * sample count.
     */
    public void recordSceneTargets(long apiThirtyTwo, long processThirtyTwo,
                                   long offscreenThirtyTwo, long event,
                                   long thirtyTwoBit) {
        if (!sampling || lastGeneration != eventGeneration) {
            return;
        }
        frameStats.targetSamples++;
        frameStats.targetAdmissionNanos += apiThirtyTwo;
        frameStats.targetTerrainQueuesNanos += processThirtyTwo;
        frameStats.targetShadowsNanos += offscreenThirtyTwo;
        frameStats.targetWaterPassesNanos += event;
        frameStats.targetSceneFboNanos += thirtyTwoBit;
    }

    /**
     * Same gating as the other record methods. The totals and their sample count feed the
     * world-stage averages in the report.
     */
    public void recordFrame(long mutex, long offscreenEq,
                                  long waterSampling, long waterUniforms,
                                  long waterPasses, long heightFog,
                                  long waterSurface) {
        if (!sampling || lastGeneration != eventGeneration) {
            return;
        }
        frameStats.worldSamples++;
        frameStats.framePrepareNanos += mutex;
        frameStats.sceneSetupTargetsNanos += offscreenEq;
        frameStats.mainSceneNanos += waterSampling;
        frameStats.waterSurfaceNanos += waterUniforms;
        frameStats.compositeNanos += waterPasses;
        frameStats.hudDrawNanos += heightFog;
        frameStats.uploadNanos += waterSurface;
    }

    /**
     * Same gating. The totals feed the per-sample HUD averages, which are printed only when at
     * least one sample was counted.
     */
    public void recordOverlay(long glassSample, long portal, long weather) {
        if (!sampling || lastGeneration != eventGeneration) {
            return;
        }
        frameStats.hudSamples++;
        frameStats.hudSpritesNanos += glassSample;
        frameStats.hudModelsNanos += portal;
        frameStats.hudTextNanos += weather;
    }

    /**
     * Combines a snapshot from finishSample with process-wide readings taken now. Process CPU and
     * uptime deltas are computed only when the previous report had the same generation, so the
     * first report of a session prints "unavailable". For example, a previous report at 100,000 ms
     * uptime and this one at 115,200 ms gives 15,200.
     */
    public void reportPerf(int generation, SampleRecord sample, StatusRecord status,
                            SegmentRecord segment) {
        final long reportUptimeMs = SystemClock.uptimeMillis();
        long cpuNanos = android.os.Process.getElapsedCpuTime();
        boolean continuous = foregroundGeneration == generation;
        final long processCpuWindowNanos = continuous ? cpuNanos - lastCpuTimeNanos : -1;
        final long processUptimeWindowMs = continuous
            ? reportUptimeMs - lastReportUptimeMs : -1;
        // The baseline moves before the generation check, so even a report that is later dropped
        // resets the deltas for the next one.
        foregroundGeneration = generation;
        lastReportUptimeMs = reportUptimeMs;
        lastCpuTimeNanos = cpuNanos;
        int pssKiB = -1;
        String graphicsKiB = null;
        try {
            // Any failure here leaves PSS at -1 and the graphics stat null, and both print as
            // "unavailable".
            final Debug.MemoryInfo memory = new Debug.MemoryInfo();
            Debug.getMemoryInfo(memory);
            pssKiB = memory.getTotalPss();
            graphicsKiB = memory.getMemoryStat("summary.graphics");
        } catch (RuntimeException ignored) {
            graphicsKiB = null;
        }
        int thermalStatus = -1;
        // getCurrentThermalStatus exists only from API 29. -1 means not read.
        if (powerManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                thermalStatus = powerManager.getCurrentThermalStatus();
            } catch (RuntimeException ignored) {
                thermalStatus = -1;
            }
        }
        // Thermal headroom is polled at most once per THERMAL_REPORT_MS; NaN means unavailable.
        float thermalHeadroom = Float.NaN;
        // Polled only from API 30, and at most once per interval. A skipped poll keeps NaN, which
        // prints "unavailable".
        if (powerManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
            && reportUptimeMs - lastThermalPollMs >= THERMAL_REPORT_MS) {
            lastThermalPollMs = reportUptimeMs;
            try {
                thermalHeadroom = SystemStats.thermalHeadroom(powerManager);
            } catch (RuntimeException ignored) {
                thermalHeadroom = Float.NaN;
            }
        }
        final Runtime runtime = Runtime.getRuntime();
        final long totalHeap = runtime.totalMemory();
        final long javaHeap = totalHeap - runtime.freeMemory();
        final long elapsedRealtimeMs = SystemClock.elapsedRealtime();
        // Drop reports whose sampling generation has already ended.
        if (generation != eventGeneration) {
            return;
        }
        // Percentiles above 1000 mean the overflow bucket and print ">1000". The wall-time average
        // divides by frames, which is at least 1 because finishSample counted the triggering
        // frame. World stages print a zero count when empty, while the target and HUD blocks are
        // left out entirely when empty.
        logSink.accept(String.format(
            Locale.ROOT,
            "[AndroidPerf] uptimeMs=%d elapsedRealtimeMs=%d windowMs=%d renderCallbacks=%d worldCallbacks=%d intervals=%d intervalP50Ms=%s intervalP95Ms=%s intervalP99Ms=%s "
                + "intervalMaxMs=%.2f over50ms=%d over100ms=%d over250ms=%d renderWorkWallAvgMs=%.2f "
                + "renderThreadCpuAvgMs=%s renderThreadCpuSamples=%d processCpuMs=%s processCpuWindowMs=%s "
                + "javaHeapUsedKiB=%d javaHeapCommittedKiB=%d javaHeapMaxKiB=%d nativeHeapAllocatedKiB=%d "
                + "pssKiB=%s androidGraphicsKiB=%s thermalStatus=%s thermalHeadroom=%s %s "
                + "glSpriteTextures=%d glGlyphTextures=%d glTextureArrays=%d "
                + "glBakedAnimationTextures=%d glFramebuffers=%d glWorldMeshes=%d %s "
                + "gpuTiming=system-trace-if-supported %s",
            reportUptimeMs,
            elapsedRealtimeMs,
            sample.windowNanos / 1_000_000L,
            sample.frames,
            sample.presentedFrames,
            sample.intervals,
            sample.p50 > 1000 ? ">1000" : formatOptionalLong(sample.p50),
            sample.p95 > 1000 ? ">1000" : formatOptionalLong(sample.p95),
            sample.p99 > 1000 ? ">1000" : formatOptionalLong(sample.p99),
            sample.maxNanos / 1_000_000.0,
            sample.over50ms,
            sample.over100ms,
            sample.over250ms,
            sample.renderWallNanos / (double) sample.frames / 1_000_000.0,
            sample.renderCpuSamples == 0
                ? "unavailable"
                : String.format(
                    Locale.ROOT,
                    "%.2f",
                    sample.renderCpuNanos / (double) sample.renderCpuSamples / 1_000_000.0
                ),
            sample.renderCpuSamples,
            formatOptionalLong(processCpuWindowNanos),
            formatOptionalLong(processUptimeWindowMs),
            javaHeap / 1024L,
            totalHeap / 1024L,
            runtime.maxMemory() / 1024L,
            Debug.getNativeHeapAllocatedSize() / 1024L,
            formatOptionalLong(pssKiB > 0 ? pssKiB : -1L),
            graphicsKiB == null || graphicsKiB.equals("0")
                ? "unavailable" : graphicsKiB,
            formatOptionalLong(thermalStatus),
            Float.isFinite(thermalHeadroom)
                ? String.format(Locale.ROOT, "%.3f", thermalHeadroom) : "unavailable",
            describeBattery(),
            status.rendererForegroundEvents,
            status.appSurfaceForegroundEvents,
            status.surfaceGenerationMax,
            status.surfaceWarmStarts,
            status.surfaceApiMin,
            status.surfaceApiMax,
            status.surfaceSdks,
            (sample.world.frames == 0
                ? "worldStageSamples=0"
                : String.format(
                    Locale.ROOT,
                    "worldStageSamples=%d framePrepareWallAvgMs=%.2f sceneSetupTargetsWallAvgMs=%.2f mainSceneDrawWallAvgMs=%.2f "
                        + "waterSurfaceWallAvgMs=%.2f sceneCompositeWallAvgMs=%.2f hudDrawWallAvgMs=%.2f textureUploadDrainWallAvgMs=%.2f",
                    sample.world.frames,
                    sample.world.frameNanos / (sample.world.frames * 1_000_000.0),
                    sample.world.sceneTargetsNanos / (sample.world.frames * 1_000_000.0),
                    sample.world.mainNanos / (sample.world.frames * 1_000_000.0),
                    sample.world.waterNanos / (sample.world.frames * 1_000_000.0),
                    sample.world.compositeNanos / (sample.world.frames * 1_000_000.0),
                    sample.world.hudNanos / (sample.world.frames * 1_000_000.0),
                    sample.world.uploadNanos / (sample.world.frames * 1_000_000.0)
                ))
            + (sample.target.frames == 0
                ? "" : String.format(
                    Locale.ROOT,
                    " targetSetupSamples=%d targetSetupAdmissionWallAvgMs=%.2f "
                        + "targetTerrainQueuesWallAvgMs=%.2f targetShadowsWallAvgMs=%.2f "
                        + "targetWaterPassesWallAvgMs=%.2f targetSceneFboWallAvgMs=%.2f",
                    sample.target.frames,
                    sample.target.admissionNanos / (sample.target.frames * 1_000_000.0),
                    sample.target.terrainQueueNanos / (sample.target.frames * 1_000_000.0),
                    sample.target.shadowNanos / (sample.target.frames * 1_000_000.0),
                    sample.target.waterNanos / (sample.target.frames * 1_000_000.0),
                    sample.target.appFboNanos / (sample.target.frames * 1_000_000.0)
                ))
            + (sample.hud.frames == 0
                ? ""
                : String.format(
                    Locale.ROOT,
                    " hudSamples=%d hudSpritesWallAvgMs=%.2f hudModelsWallAvgMs=%.2f hudTextWallAvgMs=%.2f",
                    sample.hud.frames,
                    sample.hud.spriteNanos / (sample.hud.frames * 1_000_000.0),
                    sample.hud.modelNanos / (sample.hud.frames * 1_000_000.0),
                    sample.hud.textNanos / (sample.hud.frames * 1_000_000.0)
                ))
        ));
        // Only report to telemetry while the captured segment is still the current one.
        if (segment != null && segment.telemetry.isActiveAt(segment.startNanos)
                && generation == eventGeneration
                && (GameClient.telemetryEnabled ? GameClient.logClient : null) == segment.telemetry) {
            // The checkpoint is built from the probe captured when the window closed, not from
            // settings read now.
            final ProbeKey probe = segment.precision;
            final JsonNode fields = new JsonNode(1);
            fields.put(new JsonNode(probe.family), "gpu_family");
            putLong(fields, "android_api", probe.apiLevel);
            putLong(fields, "fps_cap", probe.fpsCap);
            putLong(fields, "shadow_quality", probe.shadowQuality);
            putLong(fields, "water_quality", probe.waterQuality);
            putLong(fields, "render_scale_pct", probe.renderScalePct);
            putLong(fields, "window_ms", sample.windowNanos / 1_000_000L);
            putLong(fields, "frames", sample.frames);
            putLong(fields, "world_draw_frames", sample.world.frames);
            putLong(fields, "intervals", sample.intervals);
            // A negative percentile from the histogram would be left out instead of being written.
            putLongIfSet(fields, "frame_p50_ms", sample.p50);
            putLongIfSet(fields, "frame_p95_ms", sample.p95);
            putLongIfSet(fields, "frame_p99_ms", sample.p99);
            // Whole milliseconds, truncated, e.g. 249,900,000 ns becomes 249.
            putLong(fields, "frame_max_ms", sample.maxNanos / 1_000_000L);
            putLong(fields, "hitches_50ms", sample.over50ms);
            putLong(fields, "hitches_100ms", sample.over100ms);
            putLong(fields, "hitches_250ms", sample.over250ms);
            putPerFrameMicros(fields, "render_wall_us", sample.renderWallNanos,
                        sample.frames);
            putPerFrameMicros(fields, "render_cpu_us", sample.renderCpuNanos,
                        sample.renderCpuSamples);
            putPerFrameMicros(fields, "frame_prepare_us", sample.world.frameNanos,
                        sample.world.frames);
            putPerFrameMicros(fields, "main_scene_us", sample.world.mainNanos,
                        sample.world.frames);
            putPerFrameMicros(fields, "water_surface_us", sample.world.waterNanos,
                        sample.world.frames);
            putPerFrameMicros(fields, "composite_us", sample.world.compositeNanos,
                        sample.world.frames);
            putPerFrameMicros(fields, "hud_us", sample.world.hudNanos,
                        sample.world.frames);
            putPerFrameMicros(fields, "upload_us", sample.world.uploadNanos,
                        sample.world.frames);
            putPerFrameMicros(fields, "scene_admission_us", sample.target.admissionNanos,
                        sample.target.frames);
            putPerFrameMicros(fields, "terrain_queues_us", sample.target.terrainQueueNanos,
                        sample.target.frames);
            putPerFrameMicros(fields, "shadow_submit_us", sample.target.shadowNanos,
                        sample.target.frames);
            putPerFrameMicros(fields, "water_targets_us", sample.target.waterNanos,
                        sample.target.frames);
            putPerFrameMicros(fields, "scene_fbo_us", sample.target.appFboNanos,
                        sample.target.frames);
            // KiB to MiB by truncation, e.g. 524,288 KiB becomes 512. A non-positive PSS is left
            // out.
            putLongIfSet(fields, "pss_mib", pssKiB > 0 ? pssKiB / 1024 : -1L);
            putLongIfSet(fields, "java_heap_mib", javaHeap / 1024L / 1024L);
            // The graphics stat arrives as text. A non-numeric value, or a value of zero or less,
            // leaves -1, so the field is omitted.
            long graphicsMib = -1L;
            if (graphicsKiB != null) {
                try {
                    long parsedKiB = Long.parseLong(graphicsKiB);
                    if (parsedKiB > 0) {
                        graphicsMib = parsedKiB / 1024L;
                    }
                } catch (NumberFormatException ignored) {
                    graphicsMib = -1L;
                }
            }
            putLongIfSet(fields, "graphics_mib", graphicsMib);
            putLongIfSet(fields, "thermal_status", thermalStatus);
            // Battery fields are added only once onBatteryChanged has supplied known values.
            if (batteryTempTenths != Integer.MIN_VALUE) {
                putLong(fields, "battery_temp_tenths_c", batteryTempTenths);
            }
            if (batteryPlugged >= 0) {
                putLong(fields, "plugged", batteryPlugged > 0 ? 1L : 0L);
            }
            final LogClient telemetry = segment.telemetry;
            final ModeCheck visible = new ModeCheck(
                this, generation, segment);
            // The checkpoint is stored only while the segment is still active and the check built
            // just above returns true. It goes to the telemetry object captured with the segment.
            if (telemetry.isActiveAt(segment.startNanos) && visible.getAsBoolean()) {
                telemetry.pendingPerformance.set(new ChunkStats(
                    fields, segment.startNanos, segment.endNanos, visible));
            }
        }
    }

    /**
     * Posts a task carrying a one-count latch and waits until the latch reaches zero or 500 ms
     * pass, whichever comes first. A timeout is not reported to the caller. A refused post returns
     * at once. An interrupt ends the wait and restores the thread's interrupt flag.
     */
    public void awaitHandler() {
        final CountDownLatch handled = new CountDownLatch(1);
        if (!handler.post(new ListTask(
                this, handled, 9))) {
            return;
        }
        try {
            // Bounded wait for the device thread to run the queued task.
            handled.await(500, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Battery event line tagged with the current foreground generation and elapsed realtime, sent
     * to the same sink as the performance lines.
     */
    public void logEvent(String event) {
        final String line = StringUtil.startBuilder("[AndroidBattery] event=", event,
                " foregroundGeneration=").append(foregroundGeneration)
            .append(" elapsedRealtimeMs=").append(SystemClock.elapsedRealtime())
            .append(" ").append(describeBattery()).toString();
        logSink.accept(line);
    }

    /**
     * A null intent keeps all previous values. The percentage rounds to nearest, e.g. level 2 at
     * scale 3 gives (1 + 200) / 3 = 67. A missing level or a non-positive scale stores -1.
     */
    public void onBatteryChanged(Intent intent) {
        if (intent == null) {
            return;
        }
        final int level = intent.getIntExtra("level", -1);
        final int scale = intent.getIntExtra("scale", -1);
        if (level >= 0 && scale > 0) {
            final long scaleLong = scale;
            // Rounded percentage, capped at 100.
            batteryPercent = (int) Math.min(100L, (scaleLong / 2L + level * 100L) / scaleLong);
        } else {
            batteryPercent = -1;
        }
        batteryPlugged = intent.getIntExtra("plugged", -1);
        final boolean present = intent.getBooleanExtra("present", true);
        batteryAbsent = !present;
        // With no battery present, status and temperature fall back to their unknown sentinels
        // even if the intent carries values.
        batteryStatus = present
            ? intent.getIntExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN)
            : BatteryManager.BATTERY_STATUS_UNKNOWN;
        batteryTempTenths = !batteryAbsent
            ? intent.getIntExtra("temperature", Integer.MIN_VALUE) : Integer.MIN_VALUE;
    }

    public RenderOptions getNetworkState() {
        return networkState;
    }

    /**
     * Logs only when the monitor was started. Clearing started makes updateNetworkState return
     * early. Unregistering ignores IllegalArgumentException, which is raised when the receiver or
     * callback is not registered, and the flags are cleared either way so a later pause repeats
     * nothing.
     */
    public void pause() {
        if (started) {
            logEvent("pause");
        }
        started = false;
        handler.removeCallbacks(pollRunnable);
        if (receiverRegistered) {
            try {
                appContext.unregisterReceiver(batteryReceiver);
            } catch (IllegalArgumentException ignored) {
            }
            receiverRegistered = false;
        }
        final NetworkListener callback = networkCallback;
        if (callback != null) {
            try {
                connectivityManager.unregisterNetworkCallback(callback);
            } catch (IllegalArgumentException ignored) {
            }
            networkCallback = null;
        }
        // Readers see the default network state again until a new refresh runs after a restart.
        networkState = RenderOptions.DEFAULT;
    }

    /**
     * Uses the same parity rule as stopSampling, so in-flight reports of the ended session are
     * dropped when reportPerf checks the generation.
     */
    @Override
    public void close() {
        // End any active sampling generation, then release on the device thread.
        if ((eventGeneration & SAMPLING) != 0) {
            eventGeneration++;
        }
        handler.post(new ReleaseTask(
            this, 1));
    }
}
