/*
 * Runs DeviceStatusMonitor under Robolectric, mostly against a launcher activity that is built but
 * never created, with a monitor the test makes itself that writes through a LogLineConsumer into a
 * fresh DeferredLogStream. The tests drive the monitor directly (startSampling, stopSampling, the
 * frame calls) or through battery broadcasts, then read its fields, its network state and the text
 * left in the stream's buffer. Work the monitor hands to its handler is only checked after
 * awaitHandler returns, so each step that queues work is followed by that wait.
 */
package app.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;
import android.os.Looper;

import app.runtime2.RenderOptions;

import com.alrevia.obmedex.client.android.AndroidLauncher;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class DeviceStatusMonitorTest {
    private AndroidLauncher launcher;
    private DeferredLogStream log;
    private DeviceStatusMonitor monitor;

    @Before
    public void setUp() {
        // get() without setup() skips onCreate and onResume, so the launcher starts no monitor of
        // its own and the one made below is the only one.
        launcher = Robolectric.buildActivity(AndroidLauncher.class).get();
        // This stream is given no sink, so every logged line stays in its buffer, where logText
        // finds it.
        log = new DeferredLogStream();
        monitor = new DeviceStatusMonitor(launcher, new LogLineConsumer(log));
    }

    @After
    public void tearDown() {
        // Waiting on the handler after close lets queued work finish before the next test builds
        // its own monitor.
        monitor.close();
        monitor.awaitHandler();
    }

    private String logText() {
        // The buffer is copied while holding the stream's lock.
        synchronized (log) {
            return log.buffer.toString(StandardCharsets.UTF_8);
        }
    }

    /**
     * Delivering the broadcast needs the main looper idled; the monitor's handler work then needs
     * awaitHandler. The temperature extra is in tenths of a degree, so 315 is reported as 31.5.
     */
    private void sendBattery(int level, int scale, int plugged) {
        launcher.getApplicationContext().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra("level", level).putExtra("scale", scale).putExtra("plugged", plugged)
            .putExtra("status", BatteryManager.BATTERY_STATUS_CHARGING).putExtra("temperature", 315));
        shadowOf(Looper.getMainLooper()).idle();
        monitor.awaitHandler();
    }

    @Test
    public void batteryBroadcastReachesTheMonitorTheLauncherStarted() {
        System.setProperty("obmedex.launcher.attached", "true");
        // The monitor from setUp is closed first; reassigning the field makes tearDown close the
        // launcher's monitor instead.
        monitor.close();
        // onCreate makes the monitor and onResume starts its sampling, as Android runs the activity.
        monitor = Robolectric.buildActivity(AndroidLauncher.class).setup().get().lifecycle;
        monitor.awaitHandler();
        assertTrue(monitor.started);
        assertTrue(monitor.receiverRegistered);

        sendBattery(2, 3, 2);

        // Level 2 of scale 3 is 66.67 %, and the expected 67 shows it is rounded to nearest rather
        // than cut to 66.
        assertEquals(67, monitor.batteryPercent);
        RenderOptions state = monitor.getNetworkState();
        // While sampling, the network state carries the battery percent as its maxLevel.
        assertEquals(67, state.maxLevel);
        assertTrue(state.linear);
        assertTrue(monitor.describeBattery().contains("deviceBatteryStatus=charging deviceBatteryTempC=31.5"));
    }

    @Test
    public void stoppedMonitorIgnoresBatteryAndForgetsNetworkState() {
        monitor.startSampling();
        monitor.awaitHandler();
        sendBattery(50, 100, 1);
        monitor.stopSampling();
        monitor.awaitHandler();

        // Stopping clears started, unregisters the receiver, resets the network state to
        // RenderOptions.DEFAULT and logs a pause event.
        assertFalse(monitor.started);
        assertFalse(monitor.receiverRegistered);
        assertSame(RenderOptions.DEFAULT, monitor.getNetworkState());
        assertTrue(logText().contains("[AndroidBattery] event=pause"));
        // With no receiver registered, this broadcast is never seen, so the 50 from before
        // stopping remains.
        sendBattery(10, 100, 0);
        assertEquals(50, monitor.batteryPercent);
    }

    @Test
    public void networkStateFollowsTheActiveNetwork() {
        ConnectivityManager connectivity =
            launcher.getApplicationContext().getSystemService(ConnectivityManager.class);
        // The active network is shown as validated Wi-Fi, which the asserts below expect to give
        // mode 3 with clamped set.
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);

        monitor.startSampling();
        monitor.awaitHandler();

        assertEquals(3, monitor.getNetworkState().mode);
        assertTrue(monitor.getNetworkState().clamped);
    }

    @Test
    public void aFifteenSecondWindowOfFramesWritesOnePerformanceReport() {
        monitor.startSampling();
        monitor.awaitHandler();
        // Three frames give two intervals between them. Frame 1's 120 ms interval counts over 50
        // and over 100 ms but not over 250. Its false second argument leaves worldCallbacks at 2
        // of 3. Frame 2's 15 s old window start makes it write the report.
        for (int frame = 0; frame < 3; frame++) {
            monitor.refreshSamplingState();
            monitor.recordOverlay(1_000_000L, 2_000_000L, 3_000_000L);
            if (frame == 1) {
                // The previous frame began 120 ms earlier: one hitch.
                monitor.frameStats.lastFrameStartNanos -= 120_000_000L;
            } else if (frame == 2) {
                // The window began 15 s ago.
                monitor.frameStats.windowStartNanos -= 15_000_000_000L;
            }
            monitor.finishSample(true, frame != 1);
        }
        monitor.awaitHandler();

        String text = logText();
        assertTrue(text, text.contains("[AndroidPerf] "));
        assertTrue(text, text.contains(" renderCallbacks=3 worldCallbacks=2 intervals=2 "));
        assertTrue(text, text.contains(" over50ms=1 over100ms=1 over250ms=0 "));
        assertTrue(text, text.contains(" hudSamples=3 "));
        // After the report the counters are reset, but the last frame is kept so the next interval
        // is measured from it.
        assertFalse(monitor.reporting.get());
        assertEquals(0, monitor.frameStats.frames);
        assertTrue(monitor.frameStats.hasLastFrame);
    }

    @Test
    public void samplesOfAnEndedGenerationAreDropped() {
        monitor.startSampling();
        monitor.refreshSamplingState();
        monitor.stopSampling();
        monitor.frameStats.windowStartNanos -= 15_000_000_000L;
        // The sample began before stopSampling and ends after it, so it is discarded: no report
        // despite the expired window, and no last frame kept.
        monitor.finishSample(true, true);
        monitor.awaitHandler();

        assertEquals(0, monitor.frameStats.frames);
        assertFalse(monitor.frameStats.hasLastFrame);
        assertFalse(logText().contains("[AndroidPerf]"));
    }
}
